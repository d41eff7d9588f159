/*
 * Shows one project's details and its passwords, all held in shared Constantes fields, and turns
 * taps into server calls made through MainActivity or through Retrofit services. NotifyData stores
 * the project, shows the action buttons the user's permission id allows, and rebuilds the whole
 * password list. When the scroll view reaches its exact bottom, loadNextPage fetches the next page
 * and updatePasswords appends only the new rows. Screens opened from here are added on the back
 * stack, and each back stack change redraws this one. Clicks are ignored until NotifyData has run
 * once.
 */
package com.brilazo.tpm;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import co.lujun.androidtagview.TagContainerLayout;

import com.brilazo.tpm.Items.Item_Detall_Password;
import com.brilazo.tpm.Items.Item_Detall_Project;
import com.brilazo.tpm.Items.Item_Password;
import com.brilazo.tpm.Items.Item_Reason;
import com.brilazo.tpm.adapter.Adapter_ActivePassword;
import com.brilazo.tpm.adapter.AutoResizeTextView;
import com.brilazo.tpm.webservice.ErrorUtils;
import com.brilazo.tpm.webservice.ServiceGenerator;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One listener, onClick, serves the toolbar buttons, the notes row and the buttons inside the add
 * dialog, and tells them apart by view id. Every password row builds its own anonymous listeners
 * instead, each bound to that row's index in the shared list.
 */
public class Fragment_DetallProject extends Fragment implements View.OnClickListener {

    public Adapter_ActivePassword adapter;
    /**
     * relTotal is the content that ShowProgressbar hides by setting its alpha to 0 and that
     * NotifyData later fades in; it is also the layout parent passed when rows are inflated.
     * linearInflate holds the password rows and their separators, and NotifyData empties it before
     * every full rebuild.
     */
    public LinearLayout relTotal, linearInflate;
    /**
     * Every button here except back starts GONE in onCreateView and becomes visible only through
     * ActionsPermissions or showUnarchived.
     */
    ImageView btn_back, btn_edit, btn_eliminar, btn_addnew, btn_archived, btn_security;
    RelativeLayout relinternalID, relmanaged, relcreated, relupdated, relnotas,avirel;
    TextView txt_internalID, txt_managed, txt_created, txt_updated, txt_notas, txt_name;
    TextView value_internalID, value_managed, value_created, value_updated, value_notas, value_name, btn_expand, txtHeader;
    ImageView btn_fav;
    ScrollView scrollpasswords;
    /**
     * True while the notes show in full. The relnotas branch of onClick flips it between full text
     * and a single line.
     */
    boolean isTextViewClicked = false;
    /**
     * The add dialog built when btn_addnew is tapped, kept in a field so the popup_newpass,
     * popup_newsubproject and popup_cancel branches of onClick can close it. Each new btn_addnew
     * tap replaces it.
     */
    Dialog dialog;
    View view;
    /**
     * The host activity, cast once in onCreateView, so this fragment has to be placed in a
     * MainActivity. Typefaces, favorites, opening a password's detail, keyboard handling and dp
     * conversion all go through it.
     */
    MainActivity p;
    AVLoadingIndicatorView progressBar;
    LayoutInflater inflaterService;
    /**
     * Set by ShowProgressbar(true) at the moment it hides relTotal. NotifyData reads it to remove
     * the spinner and fade the content in, and otherwise just sets the alpha to 1.
     */
    boolean ShowProgress = false;
    /**
     * Id of the user's permission on this project, read from the project in NotifyData.
     * ActionsPermissions compares it with 30 and 60.
     */
    int permission = 0;
    /**
     * Becomes true at the end of the first NotifyData call. onClick, the project favorite button
     * and the row taps check it and ignore input until then.
     */
    boolean isVisible = false;
    /**
     * Marks that the notes have been measured. The layout listener in NotifyData sets it and
     * nothing clears it, so the measuring happens once per fragment instance, even if NotifyData
     * runs many times.
     */
    boolean firstload = false;
    /**
     * Number of the last page asked for. The scroll handler raises it before calling loadNextPage,
     * so the first request sent from this fragment is for page 2. A failed request lowers it
     * again.
     */
    int page = 1;

    /**
     * Set once a page comes back empty or null. From then on, reaching the bottom sends no more
     * requests for this fragment instance.
     */
    boolean lastPage = false;
    /**
     * True while a page request is in flight, so the stream of scroll events fired at the bottom
     * starts only one request. Every reply and every failure in loadNextPage clears it.
     */
    boolean loadingPage = false;
    /**
     * Kept in a field so onDestroyView can remove the exact instance that onCreateView added.
     */
    FragmentManager.OnBackStackChangedListener backStackListener;


    /**
     * Inflates the layout, looks up the views and wires their clicks to this fragment. No project
     * data is shown here; that waits for NotifyData, and the action buttons stay hidden until it
     * runs ActionsPermissions.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.d("GetPass", "Fragment_DetallProject");
        view = inflater.inflate(R.layout.fragment_detallproject, container, false);
        p = (MainActivity) getActivity();
        // The activity's inflater service is what NotifyData and updatePasswords use to inflate
        // each password row.
        inflaterService = (LayoutInflater) p.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        relTotal = (LinearLayout) view.findViewById(R.id.relTotal);
        scrollpasswords = (ScrollView) view.findViewById(R.id.scrollpasswords);
        linearInflate = (LinearLayout) view.findViewById(R.id.linearInflate);
        relnotas = (RelativeLayout) view.findViewById(R.id.relnotas);
        relnotas.setOnClickListener(this);
        avirel = (RelativeLayout) view.findViewById(R.id.avirel);
        btn_back = (ImageView) view.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_edit = (ImageView) view.findViewById(R.id.btn_edit);
        btn_edit.setOnClickListener(this);
        btn_addnew = (ImageView) view.findViewById(R.id.btn_addnew);
        btn_addnew.setOnClickListener(this);
        btn_eliminar = (ImageView) view.findViewById(R.id.btn_eliminar);
        btn_eliminar.setOnClickListener(this);
        btn_security = (ImageView) view.findViewById(R.id.btn_security);
        btn_security.setOnClickListener(this);
        btn_archived = (ImageView) view.findViewById(R.id.btn_archived);
        btn_archived.setOnClickListener(this);

        relinternalID = (RelativeLayout) view.findViewById(R.id.relinternalID);
        relmanaged = (RelativeLayout) view.findViewById(R.id.relmanaged);
        relcreated = (RelativeLayout) view.findViewById(R.id.relcreated);
        relupdated = (RelativeLayout) view.findViewById(R.id.relupdated);
        txt_internalID = (TextView) view.findViewById(R.id.txt_internalID);
        value_internalID = (TextView) view.findViewById(R.id.value_internalID);
        txt_managed = (TextView) view.findViewById(R.id.txt_managed);
        value_managed = (TextView) view.findViewById(R.id.value_managed);
        txt_created = (TextView) view.findViewById(R.id.txt_created);
        value_created = (TextView) view.findViewById(R.id.value_created);
        txt_updated = (TextView) view.findViewById(R.id.txt_updated);
        value_updated = (TextView) view.findViewById(R.id.value_updated);


        //las acciones se cargaran una vez se compruebe los permisos del proyecto
        btn_edit.setVisibility(View.GONE);
        btn_addnew.setVisibility(View.GONE);
        btn_security.setVisibility(View.GONE);
        btn_archived.setVisibility(View.GONE);
        btn_eliminar.setVisibility(View.GONE);

        //FUENTES
        txtHeader = (TextView) view.findViewById(R.id.txtHeader);
        txt_name = (TextView) view.findViewById(R.id.txt_name);
        value_name = (TextView) view.findViewById(R.id.value_name);
        txtHeader.setTypeface(p.getTipoMedium());
        txt_name.setTypeface(p.getTipoMedium());
        value_name.setTypeface(p.getTipoSemiBold());

        txt_notas = (TextView) view.findViewById(R.id.txt_notas);
        txt_notas.setTypeface(p.getTipoMedium());
        value_notas = (TextView) view.findViewById(R.id.value_notas);
        value_notas.setTypeface(p.getTipoLight());

        txt_internalID.setTypeface(p.getTipoMedium());
        value_internalID.setTypeface(p.getTipoLight());
        txt_managed.setTypeface(p.getTipoMedium());
        value_managed.setTypeface(p.getTipoLight());
        txt_created.setTypeface(p.getTipoMedium());
        value_created.setTypeface(p.getTipoLight());
        txt_updated.setTypeface(p.getTipoMedium());
        value_updated.setTypeface(p.getTipoLight());

        // Shown only while the notes are collapsed and run past one line. It takes no click of its
        // own here; the surrounding relnotas row receives the tap.
        btn_expand = (TextView) view.findViewById(R.id.btn_expand);

        progressBar = (AVLoadingIndicatorView) view.findViewById(R.id.avi);
        // Fragments opened from here (edit project, new password, new sub-project) are added on
        // top of this one. A back stack change is therefore the point where this screen is redrawn
        // from the shared project; the listener is removed in onDestroyView. Any exception while
        // redrawing is printed and dropped.
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                try{
                    // A back stack change can come before any project was loaded; in that case the
                    // shared project is null and nothing is redrawn.
                    if(Constantes.item_detall_project!=null) {
                        NotifyData(Constantes.item_detall_project);
                    }
                }
                catch (Exception ex){
                    System.out.println(""+ex);
                }

            }
        };
        p.getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

        // Runs after every scroll of the password list and asks for the next page when the
        // content's bottom edge meets the bottom of the visible area.
        scrollpasswords.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if(scrollpasswords != null){
                    // Child 0 is the ScrollView's single content view. This local shadows the
                    // fragment's view field.
                    View view = scrollpasswords.getChildAt(0);
                    // Distance in pixels between the content's bottom and the visible bottom.
                    // Example: content bottom 2400, scroll view height 900 and scrollY 1500 give
                    // 2400 - (900 + 1500) = 0, so a page is requested; at scrollY 1490 diff is 10
                    // and nothing happens. Only an exact 0 triggers paging.
                    int diff = (view.getBottom() - (scrollpasswords.getHeight() + scrollpasswords.getScrollY()));

                    // Four checks must all pass: not past the last page, no request already in
                    // flight, a shared password list exists, and it holds at least one entry. An
                    // empty list therefore never starts paging.
                    if (diff == 0) {
                        // your pagination code
                        if(!lastPage) {
                            if(!loadingPage){
                                if(Constantes.items_password_project!=null) {
                                    if (Constantes.items_password_project.size() > 0) {
                                        Log.v("DetallProject", "Scroll is bottom");
                                        // loadingPage is raised before the increment and the call,
                                        // so further scroll events arriving at the bottom while
                                        // the request runs fail the loadingPage check above.
                                        // Example: page 1 becomes 2 and page 2 is requested.
                                        loadingPage = true;
                                        page++;
                                        loadNextPage();
                                    }
                                }
                            }
                        }
                    }
                }

            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener is registered on the activity's FragmentManager, which outlives this view.
        // Removing it here stops back stack changes from calling NotifyData for a fragment whose
        // view is gone.
        p.getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    /**
     * Shows the spinner and hides the content by setting relTotal's alpha to 0. If the spinner
     * view is not there yet, the call is posted again every 100 ms with the same argument. Passing
     * false never hides anything; hiding is done by NotifyData and loadNextPage.
     */
    public void ShowProgressbar(final boolean showprogress) {
        if (progressBar != null) {
            if (showprogress) {
                avirel.setVisibility(View.VISIBLE);
                progressBar.smoothToShow();
                relTotal.setAlpha(0);
                ShowProgress = true;
            }
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    ShowProgressbar(showprogress);
                }
            }, 100);
        }
    }

    /**
     * Stores body as the shared project and redraws the screen from it: action buttons, archive
     * and favorite icons, header fields, tags, and one row per entry already in
     * Constantes.items_password_project. The rows come from that shared list, not from body, so
     * the list must be filled before this call. When the view does not exist yet, the call retries
     * every 10 ms with the same body.
     */
    public void NotifyData(final Item_Detall_Project body) {
        if (view != null) {
            Constantes.item_detall_project = body;

            // getUser_permission() must not be null. ActionsPermissions only turns buttons
            // visible, which is why the archived check after the row loop can still hide add, edit
            // and delete.
            permission = Constantes.item_detall_project.getUser_permission().getId();
            ActionsPermissions();
            Log.i("Project_Permission", "" + Constantes.item_detall_project.getUser_permission().getId());

            // A null archived value is treated like "false"; only the exact string "true" shows
            // the archived icon.
            if (Constantes.item_detall_project.getArchived() != null) {
                if (Constantes.item_detall_project.getArchived().equals("true")) {
                    btn_archived.setImageResource(R.drawable.btn_archived_on);
                } else {
                    btn_archived.setImageResource(R.drawable.btn_archived_off);
                }
            } else {
                btn_archived.setImageResource(R.drawable.btn_archived_off);
            }

            // Looked up again on every call and given a fresh listener, which replaces the
            // previous one.
            btn_fav = (ImageView) view.findViewById(R.id.btn_fav);

            if (Constantes.item_detall_project.getFavorite().equals("true")) {
                btn_fav.setImageResource(R.drawable.btn_favourites_on);
            } else {
                btn_fav.setImageResource(R.drawable.btn_favourites_off);
            }

            // Toggles the project favorite on the server through MainActivity, then mirrors the
            // new value in the shared detail and in the matching entry of
            // Constantes.items_project, whose index p.FindIdProject returns for this id. The icon
            // changes at once, without waiting for any reply.
            btn_fav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isVisible) {
                        if (Constantes.item_detall_project.getFavorite().equals("true")) {
                            p.UnsetFavoriteProject("" + Constantes.item_detall_project.getId());
                            Constantes.item_detall_project.setFavorite("false");
                            Constantes.items_project.get(p.FindIdProject(Constantes.item_detall_project.getId())).setFavorite("false");
                            btn_fav.setImageResource(R.drawable.btn_favourites_off);
                        } else {
                            p.setFavoriteProject("" + Constantes.item_detall_project.getId());
                            Constantes.item_detall_project.setFavorite("true");
                            Constantes.items_project.get(p.FindIdProject(Constantes.item_detall_project.getId())).setFavorite("true");
                            btn_fav.setImageResource(R.drawable.btn_favourites_on);
                        }
                    }
                }
            });

            value_name.setText(Constantes.item_detall_project.getName());

            // Each value goes to p.ComprovarText together with its text view and its row. The
            // created and updated lines join the date text and the user name with " by ".
            p.ComprovarText(Constantes.item_detall_project.getNotes(), value_notas, relnotas);
            p.ComprovarText(Constantes.item_detall_project.getManaged_by().getName(), value_managed, relmanaged);
            p.ComprovarText(Constantes.item_detall_project.getCreated_on() + " by " + Constantes.item_detall_project.getCreated_by().getName(), value_created, relcreated);
            p.ComprovarText(Constantes.item_detall_project.getUpdated_on() + " by " + Constantes.item_detall_project.getUpdated_by().getName(), value_updated, relupdated);
            p.ComprovarText("" + Constantes.item_detall_project.getId(), value_internalID, relinternalID);

            // Every row is rebuilt from the start of the shared list, so rows appended by earlier
            // pages are drawn again here rather than kept.
            linearInflate.removeAllViews();

            // Builds one row per password. Each listener below reads its item by index finalI from
            // the shared list when clicked, not when built, so the list has to keep its order
            // while these rows are on screen.
            for (int i = 0; i < Constantes.items_password_project.size(); i++) {
                // Inflated with relTotal as layout parent but not attached (false), so its layout
                // params are made for a LinearLayout; it is added to linearInflate at the end of
                // the loop body.
                LinearLayout relAdapter = (LinearLayout) inflaterService.inflate(R.layout.adapter_activepassword_project, relTotal, false);
                final int finalI = i;

                TextView updated_password = (TextView) relAdapter.findViewById(R.id.updated_password);

                TextView project_name = (TextView) relAdapter.findViewById(R.id.project_name);
                ImageView img_archived = (ImageView) relAdapter.findViewById(R.id.img_archived);


                TextView titulo_password = (TextView) relAdapter.findViewById(R.id.titulo_password);
                AutoResizeTextView txt_access = (AutoResizeTextView) relAdapter.findViewById(R.id.txt_access);
                TextView txt_user = (TextView) relAdapter.findViewById(R.id.txt_user);
                TextView txt_mail = (TextView) relAdapter.findViewById(R.id.txt_mail);
                final TextView txt_key = (TextView) relAdapter.findViewById(R.id.txt_key);
                final TextView txt_key2 = (TextView) relAdapter.findViewById(R.id.txt_key2);
                final TextView btn_show = (TextView) relAdapter.findViewById(R.id.btn_show);
                final TextView btn_show2 = (TextView) relAdapter.findViewById(R.id.btn_show2);
                TextView txt_notes = (TextView) relAdapter.findViewById(R.id.txt_notes);
                TextView txt_date = (TextView) relAdapter.findViewById(R.id.txt_date);
                final TextView alert_expired = (TextView) relAdapter.findViewById(R.id.alert_expired);

                ImageView locked = (ImageView) relAdapter.findViewById(R.id.btn_locked);
                ImageView copy_password = (ImageView) relAdapter.findViewById(R.id.copy_password);
                RelativeLayout relaccess = (RelativeLayout) relAdapter.findViewById(R.id.relaccess);
                RelativeLayout relusername = (RelativeLayout) relAdapter.findViewById(R.id.relusername);
                RelativeLayout relmail = (RelativeLayout) relAdapter.findViewById(R.id.relmail);
                RelativeLayout relkey = (RelativeLayout) relAdapter.findViewById(R.id.relkey);
                RelativeLayout relnotes = (RelativeLayout) relAdapter.findViewById(R.id.relnotas);
                RelativeLayout reldate = (RelativeLayout) relAdapter.findViewById(R.id.reldate);
                RelativeLayout rel_btn_show = (RelativeLayout) relAdapter.findViewById(R.id.rel_btn_show);
                final RelativeLayout rel_txt_key = (RelativeLayout) relAdapter.findViewById(R.id.rel_txt_key);

                updated_password.setTypeface(p.getTipoLight());
                project_name.setTypeface(p.getTipoSemiBold());
                titulo_password.setTypeface(p.getTipoSemiBold());
                txt_access.setTypeface(p.getTipoLight());
                txt_user.setTypeface(p.getTipoLight());
                txt_mail.setTypeface(p.getTipoLight());
                txt_key.setTypeface(p.getTipoLight());
                txt_key2.setTypeface(p.getTipoLight());
                btn_show.setTypeface(p.getTipoLight());
                btn_show2.setTypeface(p.getTipoLight());
                txt_notes.setTypeface(p.getTipoLight());
                txt_date.setTypeface(p.getTipoLight());
                alert_expired.setTypeface(p.getTipoMedium());
                TagContainerLayout mTagContainerLayout = (TagContainerLayout) relAdapter.findViewById(R.id.relTags);
                final ImageView fav = (ImageView) relAdapter.findViewById(R.id.btn_fav);
                // When the row shows "Hide", the password is already in txt_key and is copied from
                // there. Otherwise it is fetched with fromCopyToClipboard true, which copies it
                // without revealing it in the row.
                copy_password.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(btn_show.getText().equals("Hide")) {
                            ClipboardManager clipboardaccess = (ClipboardManager) p.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clipaccess = ClipData.newPlainText("DetallPassowrdAccess", txt_key.getText().toString());
                            clipboardaccess.setPrimaryClip(clipaccess);
                            Toast.makeText(p, "Text Copied to Clipboard", Toast.LENGTH_SHORT).show();
                        }
                        else{
                            GetPasswordDetalle(Constantes.items_password_project.get(finalI), finalI, txt_key, txt_key2, rel_txt_key, btn_show, btn_show2,true);
                        }
                    }
                });
                // Same toggle as the project favorite, for this password: a server call through p,
                // the shared item updated, and the icon swapped at once.
                fav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Constantes.items_password_project.get(finalI).getFavorite().equals("true")) {
                            p.UnsetFavoritePassword("" + Constantes.items_password_project.get(finalI).getId());
                            Constantes.items_password_project.get(finalI).setFavorite("false");
                            fav.setImageResource(R.drawable.btn_favourites_off);
                        } else {
                            p.setFavoritePassword("" + Constantes.items_password_project.get(finalI).getId());
                            Constantes.items_password_project.get(finalI).setFavorite("true");
                            fav.setImageResource(R.drawable.btn_favourites_on);
                        }
                    }
                });

                List<String> tags = new ArrayList<String>();
                titulo_password.setText(Constantes.items_password_project.get(finalI).getName());
                // The raw updated_on text is set first. The formatted text further down replaces
                // it only when parsing succeeds, so on a ParseException this raw value stays on
                // screen.
                updated_password.setText(Constantes.items_password_project.get(finalI).getUpdated_on());
                project_name.setVisibility(View.GONE);

                // The access row opens a browser on tap only when its text, in lowercase, matches
                // Patterns.WEB_URL. Otherwise any click listener is cleared, which matters because
                // the row view is inflated fresh.
                if (p.ComprovarText(Constantes.items_password_project.get(finalI).getAccess_info(), txt_access, relaccess)) {
                    if (Patterns.WEB_URL.matcher(Constantes.items_password_project.get(finalI).getAccess_info().toLowerCase()).matches()) {
                        relaccess.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String url = Constantes.items_password_project.get(finalI).getAccess_info();
                                if (!url.toLowerCase().startsWith("https://") && !url.toLowerCase().startsWith("http://")){
                                    url = "http://" + url;
                                }
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                p.startActivity(i);
                            }
                        });


                    } else {
                        relaccess.setOnClickListener(null);
                    }
                }
                p.ComprovarText(Constantes.items_password_project.get(finalI).getUsername(), txt_user, relusername);
                p.ComprovarText(Constantes.items_password_project.get(finalI).getEmail(), txt_mail, relmail);

                p.ComprovarText(Constantes.items_password_project.get(finalI).getNotes_snippet(), txt_notes, relnotes);

                // The expiry banner is only decided when p.ComprovarText returns true for the
                // expiry date; otherwise the banner keeps its inflated state.
                if(p.ComprovarText(Constantes.items_password_project.get(finalI).getExpiry_date(), txt_date, reldate)){

                    try {

                        // Status "0" hides the banner, "1" shows "Expires today", "2" shows
                        // "Expired" and "3" shows "Will expire soon" in its own colour. Any other
                        // value leaves the banner as inflated. A null status makes the String
                        // switch throw a NullPointerException, which the catch turns into a hidden
                        // banner.
                        switch (Constantes.items_password_project.get(finalI).getExpiry_status()) {
                            case "0":
                                alert_expired.setVisibility(View.GONE);
                                break;
                            case "1":
                                alert_expired.setText("Expires today");
                                alert_expired.setVisibility(View.VISIBLE);
                                alert_expired.setBackgroundColor(Color.parseColor("#DA283F"));
                                break;
                            case "2":
                                alert_expired.setText("Expired");
                                alert_expired.setVisibility(View.VISIBLE);
                                alert_expired.setBackgroundColor(Color.parseColor("#DA283F"));
                                break;
                            case "3":
                                alert_expired.setText("Will expire soon");
                                alert_expired.setBackgroundColor(Color.parseColor("#f89406"));
                                alert_expired.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                    catch (Exception ex)
                    {
                        alert_expired.setVisibility(View.GONE);
                    }
                }

                // These calls run after ComprovarText and set the same four values on the text
                // views once more.
                txt_user.setText(Constantes.items_password_project.get(finalI).getUsername());
                txt_mail.setText(Constantes.items_password_project.get(finalI).getEmail());
                txt_notes.setText(Constantes.items_password_project.get(finalI).getNotes_snippet());
                txt_date.setText(Constantes.items_password_project.get(finalI).getExpiry_date());

                // Tags arrive as one comma-separated string. "a,b,c" becomes the three tags a, b
                // and c, each piece kept exactly as split, spaces included. A null or empty string
                // hides the tag container.
                if (Constantes.items_password_project.get(finalI).getTags() != null && Constantes.items_password_project.get(finalI).getTags().length() > 0) {
                    mTagContainerLayout.setVisibility(View.VISIBLE);
                    String[] tagsarr = Constantes.items_password_project.get(finalI).getTags().split(",");
                    for (int j = 0; j < tagsarr.length; j++) {
                        tags.add(tagsarr[j]);
                    }
                    mTagContainerLayout.setTagTypeface(p.getTipoLight());
                    mTagContainerLayout.setGravity(Gravity.CENTER_VERTICAL);
                    mTagContainerLayout.setTagBdDistance(3f);
                    mTagContainerLayout.setTagVerticalPadding(p.getPixelsfromDp(7));
                    mTagContainerLayout.setTagHorizontalPadding(p.getPixelsfromDp(7));
                    mTagContainerLayout.setTags(tags);
                } else {
                    mTagContainerLayout.setVisibility(View.GONE);
                }

                try {
                    // Reads the text as year-month-day followed by hh:mm:ss in the US English
                    // locale, and writes it as abbreviated month name, two-digit day and
                    // four-digit year after "Updated ".
                    SimpleDateFormat formatin = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", new Locale("en", "US"));
                    SimpleDateFormat formatout = new SimpleDateFormat("MMM dd, yyyy", new Locale("en", "US"));
                    Date date = formatin.parse(Constantes.items_password_project.get(finalI).getUpdated_on());

                    updated_password.setText("Updated " + formatout.format(date));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Only the exact string "false" hides the lock icon; any other value, including
                // "true", shows it.
                if (Constantes.items_password_project.get(finalI).getLocked().equals("false")) {
                    locked.setVisibility(View.GONE);
                } else {
                    locked.setVisibility(View.VISIBLE);
                }


                if (Constantes.items_password_project.get(finalI).getFavorite().equals("true")) {
                    fav.setImageResource(R.drawable.btn_favourites_on);
                } else {
                    fav.setImageResource(R.drawable.btn_favourites_off);
                }

                // Visibility is stored on the shared item, so a redraw brings each row back in the
                // state it was left in. A hidden row keeps no password text in its views.
                if (Constantes.items_password_project.get(finalI).isShownPassword() == false) {
                    txt_key.setVisibility(View.GONE);
                    txt_key2.setVisibility(View.GONE);
                    rel_txt_key.setVisibility(View.GONE);
                    btn_show.setText("Show");
                    btn_show2.setText("Show");
                    txt_key.setText("");
                    txt_key2.setText("");
                } else {
                    txt_key.setVisibility(View.VISIBLE);
                    txt_key2.setVisibility(View.VISIBLE);
                    rel_txt_key.setVisibility(View.VISIBLE);
                    txt_key.setText(Constantes.items_password_project.get(finalI).getPassword());
                    txt_key2.setText(Constantes.items_password_project.get(finalI).getPassword());
                    btn_show.setText("Hide");
                    btn_show2.setText("Hide");
                }
                // If the item has no password yet, it is fetched and revealed by
                // GetPasswordDetalle. Once it is stored on the item, taps toggle between shown and
                // hidden locally with no further request.
                rel_btn_show.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("GetPass", "" + Constantes.items_password_project.get(finalI).getId());
                        if (Constantes.items_password_project.get(finalI).getPassword() == null) {
                            // Kept false until the fetch succeeds; GetPasswordDetalle sets it true
                            // only when a non-empty password arrives.
                            Constantes.items_password_project.get(finalI).setShownPassword(false);
                            Log.d("GetPass", "GetPasswordDetalle");
                            GetPasswordDetalle(Constantes.items_password_project.get(finalI), finalI, txt_key, txt_key2, rel_txt_key, btn_show, btn_show2,false);
                        } else {
                            if (Constantes.items_password_project.get(finalI).isShownPassword()) {
                                Constantes.items_password_project.get(finalI).setShownPassword(false);
                                txt_key.setVisibility(View.GONE);
                                txt_key2.setVisibility(View.GONE);
                                rel_txt_key.setVisibility(View.GONE);
                                btn_show.setText("Show");
                                btn_show2.setText("Show");
                                txt_key.setText("");
                                txt_key2.setText("");
                            } else {
                                Constantes.items_password_project.get(finalI).setShownPassword(true);
                                txt_key.setVisibility(View.VISIBLE);
                                txt_key2.setVisibility(View.VISIBLE);
                                rel_txt_key.setVisibility(View.VISIBLE);
                                txt_key.setText(Constantes.items_password_project.get(finalI).getPassword());
                                txt_key2.setText(Constantes.items_password_project.get(finalI).getPassword());
                                btn_show.setText("Hide");
                                btn_show2.setText("Hide");
                            }
                        }
                    }
                });

                // Opens the password's detail through MainActivity.GetPasswordDetalle after
                // setting the static tipo, returnTo and Constantes.idDetall values that code
                // outside this class reads. A locked password needs a reason: one already stored
                // for this id is reused, otherwise a dialog asks for it first.
                relAdapter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isVisible) {
                            MainActivity.tipo = "project";
                            MainActivity.returnTo = "project_detalle";
                            Constantes.idDetall = Constantes.items_password_project.get(finalI).getId();
                            // Created on first use so the reason entered below can be added to it.
                            if (Constantes.list_reasons == null) {
                                Constantes.list_reasons = new ArrayList<Item_Reason>();
                            }
                            if (Constantes.items_password_project.get(finalI).getLocked().equals("true")) {
                                if (p.SearchReason(Constantes.items_password_project.get(finalI).getId()) == null) {

                                    android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    View view = getActivity().getLayoutInflater().inflate(R.layout.popup_newreason, null);
                                    final EditText editreason = (EditText) view.findViewById(R.id.value_user);

                                    // Focus and the forced soft keyboard are posted to run 300 ms
                                    // later, after the dialog built below has been shown.
                                    editreason.postDelayed(new Runnable() {
                                        public void run() {
                                            editreason.requestFocus();
                                            InputMethodManager imm = (InputMethodManager) p.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.showSoftInput(editreason, InputMethodManager.SHOW_FORCED);
                                        }
                                    }, 300);

                                    TextView titulo_password = (TextView) view.findViewById(R.id.titulo_password);
                                    titulo_password.setText(Constantes.items_password_project.get(finalI).getName());
                                    RelativeLayout relreason = (RelativeLayout) view.findViewById(R.id.relreason);
                                    relreason.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            p.showKeyboard(editreason);
                                        }
                                    });

                                    builder.setView(view)
                                            .setPositiveButton("UNLOCK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // A text that p.ComprovarTextIsSet rejects only
                                                    // shows "Bad reason" and opens nothing. An accepted
                                                    // one opens the detail and is stored against
                                                    // Constantes.idDetall, this row's id, so
                                                    // SearchReason finds it next time and later locked
                                                    // fetches send it.
                                                    if (p.ComprovarTextIsSet(editreason.getText().toString())) {
                                                        p.GetPasswordDetalle(Constantes.items_password_project.get(finalI).getId(), false, editreason.getText().toString());
                                                        dialog.dismiss();
                                                        Item_Reason reason = new Item_Reason();
                                                        reason.setId_Password(Constantes.idDetall);
                                                        reason.setReason(editreason.getText().toString());
                                                        Constantes.list_reasons.add(reason);
                                                    } else {
                                                        Toast.makeText(p, "Bad reason", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            })
                                            .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });

                                    builder.create();
                                    builder.show();
                                } else {
                                    // A reason stored earlier for this password is sent again
                                    // without asking.
                                    p.GetPasswordDetalle(Constantes.items_password_project.get(finalI).getId(), false, p.SearchReason(Constantes.items_password_project.get(finalI).getId()));
                                }
                            } else {
                                // Passwords that are not locked open with a null reason.
                                p.GetPasswordDetalle(Constantes.items_password_project.get(finalI).getId(), false, null);
                            }
                        }
                    }
                });

                linearInflate.addView(relAdapter);

                // A 1 dp separator follows every row except the last one of the list. Example:
                // three rows get separators after rows 0 and 1 only. The separator object is
                // created on every pass but added only in that case.
                RelativeLayout separator = new RelativeLayout(p);
                separator.setBackgroundResource(R.color.AzulClaroFondo);
                if(i<Constantes.items_password_project.size()-1){
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, p.getPixelsfromDp(1));
                    separator.setLayoutParams(params);
                    linearInflate.addView(separator);
                }
            }

            // Runs after ActionsPermissions, so an archived project hides add, edit and delete
            // whatever the permission. Security and archive stay as ActionsPermissions left them.
            if(Constantes.item_detall_project.getArchived()!=null){
                if(Constantes.item_detall_project.getArchived().equals("true")){
                    btn_addnew.setVisibility(View.GONE);
                    btn_edit.setVisibility(View.GONE);
                    btn_eliminar.setVisibility(View.GONE);
                }
            }
            // The project's own tags follow the same split-and-show rule as the tags of each row.
            TagContainerLayout mTagContainerLayout = (TagContainerLayout) view.findViewById(R.id.containerTags);

            List<String> tags = new ArrayList<String>();
            if (Constantes.item_detall_project.getTags() != null && Constantes.item_detall_project.getTags().length() > 0) {
                mTagContainerLayout.setVisibility(View.VISIBLE);
                String[] tagsarr = Constantes.item_detall_project.getTags().split(",");
                for (int i = 0; i < tagsarr.length; i++) {
                    tags.add(tagsarr[i]);
                }
                mTagContainerLayout.setTagTypeface(p.getTipoLight());
                mTagContainerLayout.setGravity(Gravity.CENTER_VERTICAL);
                mTagContainerLayout.setTagBdDistance(3f);
                mTagContainerLayout.setTagVerticalPadding(p.getPixelsfromDp(7));
                mTagContainerLayout.setTagHorizontalPadding(p.getPixelsfromDp(7));
                mTagContainerLayout.setTags(tags);
            } else {
                mTagContainerLayout.setVisibility(View.GONE);
            }

            // firstload makes this run once. The notes are laid out with no line limit to count
            // their lines, then collapsed to one line, and the expand label is shown only when
            // there is more than one line. Later NotifyData calls do not measure again, and each
            // listener removes itself once the measuring is done.
            ViewTreeObserver vto = relTotal.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                public void onGlobalLayout() {
                    if (Constantes.item_detall_project != null && !firstload) {
                        firstload = true;
                        value_notas.setMaxLines(Integer.MAX_VALUE);
                        int maxtext = value_notas.getLineCount();
                        // Example: notes that wrap to four lines give a count of 4, so the expand
                        // label appears and the notes collapse to one line. Only a count of
                        // exactly 1 hides the label.
                        if (maxtext == 1) {
                            btn_expand.setVisibility(View.GONE);
                        } else {
                            btn_expand.setVisibility(View.VISIBLE);
                            value_notas.setMaxLines(1);
                        }
                    }
                    if (firstload) {
                        relTotal.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
            // When ShowProgressbar had hidden the content, the spinner is removed and relTotal
            // fades from alpha 0 to 1. Otherwise the content is simply made opaque.
            if (ShowProgress) {
                avirel.setVisibility(View.GONE);
                progressBar.smoothToHide();
                ShowProgress = false;
                fadein(relTotal);
            } else {
                relTotal.setAlpha(1);
            }
        } else {
            // The Handler is bound to the calling thread's looper, and the same body is posted
            // again every 10 ms until onCreateView has set view.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    NotifyData(body);
                }
            }, 10);
        }
        // Set on both branches, so clicks are accepted from the first call on, even while the
        // redraw is still waiting for the view.
        isVisible = true;
    }

    /**
     * Fetches one password from the server and either copies it to the clipboard
     * (fromCopyToClipboard true) or stores it on the item and reveals it in the given row views.
     * The views passed in are the ones captured by the row that was tapped.
     */
    private void GetPasswordDetalle(final Item_Password item, final int pos_actual, final TextView txt_key, final TextView txt_key2, final RelativeLayout rel_txt_key, final TextView btn_show, final TextView btn_show2, final boolean fromCopyToClipboard) {
        Constantes.PasswordDetalleService service =
                ServiceGenerator.createService(Constantes.PasswordDetalleService.class, Constantes.loginuser, Constantes.loginpassword);

        Call<Item_Detall_Password> call;
        // Only "true" counts as locked. The reason sent is whatever p.SearchReason returns for the
        // id, which may be null when none was stored.
        if (item.getLocked().equals("true")) {
            call = service.PasswordDetalleLocked(p.SearchReason(item.getId()), "" + item.getId());
        } else {
            call = service.PasswordDetalle("" + item.getId());
        }
        call.enqueue(new Callback<Item_Detall_Password>() {
            @Override
            public void onResponse(Call<Item_Detall_Password> call, Response<Item_Detall_Password> response) {
                Log.i("login", response.raw().toString());
                if (response.isSuccessful()) {
                    // The whole reply is also kept in the shared Constantes.item_detall_password.
                    Constantes.item_detall_password = response.body();
                    Log.i("GetPasswordDetalle", "password received");
                    // The copy path neither stores the password on the item nor changes the row.
                    // The row still shows "Show", so the next copy fetches the password again.
                    if(fromCopyToClipboard){
                        if(!Constantes.item_detall_password.getPassword().equals("")) {
                            ClipboardManager clipboardaccess = (ClipboardManager) p.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clipaccess = ClipData.newPlainText("DetallPassowrdAccess", Constantes.item_detall_password.getPassword());
                            clipboardaccess.setPrimaryClip(clipaccess);
                            Toast.makeText(p, "Text Copied to Clipboard", Toast.LENGTH_SHORT).show();
                        }
                        else{
                            Toast.makeText(p, "There is no password", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        // An empty password only shows a toast; the row stays hidden and
                        // shownPassword stays false.
                        if (Constantes.item_detall_password.getPassword().equals("")) {
                            Toast.makeText(p, "There is no password", Toast.LENGTH_SHORT).show();
                        } else {
                            Log.d("GetPass", "item.setPassword");
                            // Storing the password on the item is what lets later show and hide
                            // taps work without a request.
                            item.setPassword(Constantes.item_detall_password.getPassword());
                            item.setShownPassword(true);
                            txt_key.setVisibility(View.VISIBLE);
                            txt_key2.setVisibility(View.VISIBLE);
                            rel_txt_key.setVisibility(View.VISIBLE);
                            txt_key.setText(item.getPassword());
                            txt_key2.setText(item.getPassword());
                            btn_show.setText("Hide");
                            btn_show2.setText("Hide");
                        }
                    }
                } else {
                    // error case
                    Log.i("error message", ErrorUtils.parseError(response).message());
                }
            }

            // Network failures are only logged; the row stays as it was.
            @Override
            public void onFailure(Call<Item_Detall_Password> call, Throwable t) {
                // something went completely south (like no internet connection)
                Log.d("Error", "" + t.getMessage());
            }
        });
    }

    /*Muestra el boton de Edit project si el permission es Admin ó boton Add Project si el permission es USER
    Muestra el boton de Security si el permission es Admin*/

    private void ActionsPermissions() {
        // Example: 30 or 40 shows only add; 60 shows add, edit, security, delete and archive;
        // anything below 30 changes nothing. Buttons are only turned visible here, never hidden.
        if (permission >= 30) {
            btn_addnew.setVisibility(View.VISIBLE);
            if (permission == 60) {
                btn_edit.setVisibility(View.VISIBLE);
                btn_security.setVisibility(View.VISIBLE);
                btn_eliminar.setVisibility(View.VISIBLE);
                btn_archived.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Handles every view whose listener is this fragment, including the three buttons inside the
     * add dialog. Nothing happens before isVisible is set.
     */
    @Override
    public void onClick(View v) {
        Log.d("OnlickDetallProject", "" + v.getId());
        if (isVisible) {

            switch (v.getId()) {
                case R.id.relnotas:
                    // Collapsing shows the expand label again only when the notes still count more
                    // than one line.
                    if (isTextViewClicked) {
                        //This will shrink textview to 1 line if it is expanded.
                        value_notas.setMaxLines(1);
                        isTextViewClicked = false;
                        if(value_notas.getLineCount()>1) {
                            btn_expand.setVisibility(View.VISIBLE);
                        }
                    } else {
                        //This will expand the textview
                        value_notas.setMaxLines(Integer.MAX_VALUE);
                        isTextViewClicked = true;
                        btn_expand.setVisibility(View.GONE);
                    }
                    break;
                case R.id.btn_back:
                    p.hideSoftKeyboard();
                    p.openCloseMenu(true);
                    break;
                case R.id.btn_edit:
                    // The edit fragment is added over this one, not in its place, and put on the
                    // back stack. Popping it fires backStackListener, which redraws from the
                    // shared project.
                    p.getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, new Fragment_EditProject())
                            .addToBackStack("edit_project").commit();

                    break;
                case R.id.btn_security:
                    // MainActivity receives the project id as text, with true as the second
                    // argument.
                    p.getProjectSecurity(""+Constantes.item_detall_project.getId(),true);
                    break;

                case R.id.btn_eliminar:
                    // Deleting needs a YES in this dialog; EliminarProject then sends the request.
                    android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(p);
                    adb.setMessage("Delete Project?");
                    adb.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @SuppressLint("NewApi")
                        public void onClick(DialogInterface dialog, int which) {
                            EliminarProject();
                            dialog.dismiss();
                        }
                    });
                    adb.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //Action for "Cancel".
                            dialog.dismiss();
                        }
                    });

                    adb.show();
                    break;

                case R.id.btn_addnew:
                    // A new untitled dialog every time. Its inner buttons get this fragment as
                    // listener, so their clicks come back to the popup_ cases below.
                    dialog = new Dialog(p);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.popup_newpass);

                    RelativeLayout newpass = (RelativeLayout) dialog.findViewById(R.id.popup_newpass);
                    // The new password entry is clickable only when the project's create-passwords
                    // value is exactly "true"; otherwise it is hidden.
                    if (Constantes.item_detall_project.getUser_can_create_passwords().equals("true")) {
                        newpass.setOnClickListener(this);
                    }
                    else{
                        newpass.setVisibility(View.GONE);
                    }
                    TextView newsubproject = (TextView) dialog.findViewById(R.id.popup_newsubproject);
                    // Only the three listed role names, compared exactly, can add a sub-project.
                    // For any other role the whole entry row is hidden.
                    if(Constantes.UserRole.equals("Admin") || Constantes.UserRole.equals("IT") || Constantes.UserRole.equals("Project Manager")) {
                        newsubproject.setOnClickListener(this);
                    }
                    else{
                        RelativeLayout rel_newsubproject = (RelativeLayout) dialog.findViewById(R.id.rel_newsubproject);
                        rel_newsubproject.setVisibility(View.GONE);
                    }
                    TextView btnCancel = (TextView) dialog.findViewById(R.id.popup_cancel);
                    btnCancel.setOnClickListener(this);

                    dialog.show();

                    break;
                case R.id.btn_archived:
                    // Both archiving and unarchiving are confirmed first. The icon switches as
                    // soon as YES is pressed, before the server answers. A null archived value
                    // counts as not archived, so archiving is offered.
                    if(Constantes.item_detall_project.getArchived()!=null) {
                        if (Constantes.item_detall_project.getArchived().equals("true")) {
                            android.support.v7.app.AlertDialog.Builder adbarchive = new android.support.v7.app.AlertDialog.Builder(p);
                            adbarchive.setMessage("Unarchive Project?");
                            adbarchive.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                @SuppressLint("NewApi")
                                public void onClick(DialogInterface dialog, int which) {
                                    btn_archived.setImageResource(R.drawable.btn_archived_off);
                                    UnArchiveProject();
                                    dialog.dismiss();
                                }
                            });
                            adbarchive.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //Action for "Cancel".
                                    dialog.dismiss();
                                }
                            });

                            adbarchive.show();
                        }
                        else{
                            android.support.v7.app.AlertDialog.Builder adbarchive = new android.support.v7.app.AlertDialog.Builder(p);
                            adbarchive.setMessage("Archive Project?");
                            adbarchive.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                @SuppressLint("NewApi")
                                public void onClick(DialogInterface dialog, int which) {
                                    btn_archived.setImageResource(R.drawable.btn_archived_on);
                                    ArchiveProject();
                                    dialog.dismiss();
                                }
                            });
                            adbarchive.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //Action for "Cancel".
                                    dialog.dismiss();
                                }
                            });

                            adbarchive.show();
                        }
                    }
                    else{
                        android.support.v7.app.AlertDialog.Builder adbarchive = new android.support.v7.app.AlertDialog.Builder(p);
                        adbarchive.setMessage("Archive Project?");
                        adbarchive.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            @SuppressLint("NewApi")
                            public void onClick(DialogInterface dialog, int which) {
                                btn_archived.setImageResource(R.drawable.btn_archived_on);
                                ArchiveProject();
                                dialog.dismiss();
                            }
                        });
                        adbarchive.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //Action for "Cancel".
                                dialog.dismiss();
                            }
                        });

                        adbarchive.show();
                    }

                    break;
                case R.id.popup_newpass:
                    Bundle bundlepass = new Bundle( );
                    // The new password fragment gets the project id as parent_id and goes on the
                    // back stack, so closing it redraws this screen. The add dialog is cancelled.
                    bundlepass.putInt("parent_id", Constantes.item_detall_project.getId());
                    Fragment_NewPassword fragment_newPassword = new Fragment_NewPassword();
                    fragment_newPassword.setArguments(bundlepass);
                    p.getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, fragment_newPassword).addToBackStack("new_pass").commit();
                    dialog.cancel();
                    break;

                case R.id.popup_newsubproject:
                    Bundle bundle = new Bundle( );
                    // Same as the new password case: parent_id is this project's id, and the entry
                    // is added on the back stack.
                    bundle.putInt("parent_id", Constantes.item_detall_project.getId());
                    Fragment_NewProject fragment_newProject = new Fragment_NewProject();
                    fragment_newProject.setArguments(bundle);
                    p.getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, fragment_newProject).addToBackStack("new_subproject").commit();
                    dialog.cancel();
                    break;
                case R.id.popup_cancel:
                    dialog.cancel();
                    break;
                default:
                    break;
            }

            // Runs after every handled click while isVisible is true.
            linearInflate.invalidate();
        }
    }

    /**
     * A successful archive reply, a plain 204 in onResponse or a 204 with a body length in
     * onFailure, marks the shared project archived and hides delete, add and edit.
     */
    void ArchiveProject() {

        // The project id is sent as a string; the reply body is not read.
        Constantes.ProjectSetArchivedService archiveService =
                ServiceGenerator.createService(Constantes.ProjectSetArchivedService.class, Constantes.loginuser, Constantes.loginpassword);

        Call<Item_Detall_Project> callarchive = archiveService.ProjectSetArchived("" + Constantes.item_detall_project.getId());
        callarchive.enqueue(new Callback<Item_Detall_Project>() {
            @Override
            public void onResponse(Call<Item_Detall_Project> call, Response<Item_Detall_Project> response) {
                Log.i("Archive", response.raw().toString());
                if (response.isSuccessful()) {
                    showArchived();
                } else {
                    // error case
                    Log.i("error message", ErrorUtils.parseError(response).message());
                }
            }

            @Override
            public void onFailure(Call<Item_Detall_Project> call, Throwable t) {
                // a 204 response with a body length also ends up here
                Log.i("Archive", "" + t.getMessage());
                // String.valueOf turns a null message into "null", so a failure without a message
                // never counts as success.
                if (String.valueOf(t.getMessage()).contains("204")) {
                    showArchived();
                }
            }
        });
    }

    /**
     * What a successful archive reply does: the toast, the shared project marked archived, and
     * delete, add and edit hidden.
     */
    void showArchived() {
        // Touches a toast, the shared project and views, so it needs the main thread and an
        // attached fragment. Retrofit on Android delivers enqueue callbacks on the main thread.
        Toast.makeText(p, "Project Archived", Toast.LENGTH_SHORT).show();
        // Only the shared project's flag changes here; the archive icon was already switched when
        // YES was pressed.
        Constantes.item_detall_project.setArchived("true");
        btn_eliminar.setVisibility(View.GONE);
        btn_addnew.setVisibility(View.GONE);
        btn_edit.setVisibility(View.GONE);
    }

    /**
     * A successful unarchive reply, in onResponse or as a 204 in onFailure, marks the shared
     * project unarchived and shows delete, add and edit again.
     */
    void UnArchiveProject() {

        // The unarchive request works like ArchiveProject: the project id as a string, with the
        // reply body ignored.
        Constantes.ProjectUnSetArchivedService archiveService =
                ServiceGenerator.createService(Constantes.ProjectUnSetArchivedService.class, Constantes.loginuser, Constantes.loginpassword);

        Call<Item_Detall_Project> callarchive = archiveService.ProjectUnSetArchived("" + Constantes.item_detall_project.getId());
        callarchive.enqueue(new Callback<Item_Detall_Project>() {
            @Override
            public void onResponse(Call<Item_Detall_Project> call, Response<Item_Detall_Project> response) {
                Log.i("login", response.raw().toString());
                if (response.isSuccessful()) {
                    showUnarchived();
                } else {
                    // error case
                    Log.i("error message", ErrorUtils.parseError(response).message());
                }
            }

            @Override
            public void onFailure(Call<Item_Detall_Project> call, Throwable t) {
                // a 204 response with a body length also ends up here
                Log.d("Error", "" + t.getMessage());
                if (String.valueOf(t.getMessage()).contains("204")) {
                    showUnarchived();
                }
            }
        });
    }

    /**
     * What a successful unarchive reply does: the toast, the shared project marked unarchived, and
     * delete, add and edit shown again.
     */
    void showUnarchived() {
        Toast.makeText(p, "Project Unarchived", Toast.LENGTH_SHORT).show();
        // Security and archive buttons are left as they are.
        Constantes.item_detall_project.setArchived("false");
        btn_eliminar.setVisibility(View.VISIBLE);
        btn_addnew.setVisibility(View.VISIBLE);
        btn_edit.setVisibility(View.VISIBLE);
    }

    /**
     * A confirmed delete, in onResponse or as a 204 in onFailure, reloads the projects with
     * p.getProjects(false).
     */
    void EliminarProject() {

        Constantes.ProjectDeleteService service =
                ServiceGenerator.createService(Constantes.ProjectDeleteService.class, Constantes.loginuser, Constantes.loginpassword);

        // After a confirmed delete, the project list is reloaded through p.getProjects(false).
        // This fragment does not close itself here or clear the shared project.
        Call<Item_Detall_Project> call = service.ProjectDelete("" + Constantes.item_detall_project.getId());
        call.enqueue(new Callback<Item_Detall_Project>() {
            @Override
            public void onResponse(Call<Item_Detall_Project> call, Response<Item_Detall_Project> response) {
                Log.i("login", response.raw().toString());
                if (response.isSuccessful()) {
                    Toast.makeText(p, "Project Deleted", Toast.LENGTH_SHORT).show();
                    p.getProjects(false);
                } else {
                    // error case
                    Log.i("error message", ErrorUtils.parseError(response).message());
                }
            }

            @Override
            public void onFailure(Call<Item_Detall_Project> call, Throwable t) {
                // a 204 response with a body length also ends up here
                Log.d("Error", "" + t.getMessage());
                // Same 204 rule as the archive calls: a null message becomes "null" and is
                // ignored.
                if (String.valueOf(t.getMessage()).contains("204")) {
                    Toast.makeText(p, "Project Deleted", Toast.LENGTH_SHORT).show();
                    p.getProjects(false);
                }
            }
        });
    }

    void fadein(View view) {

        // Alpha goes from 0 to 1 over 500 ms and slows toward the end. NotifyData calls this after
        // the spinner was shown.
        ObjectAnimator fadein = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f);
        fadein.setDuration(500);
        DecelerateInterpolator decelerate = new DecelerateInterpolator();
        fadein.setInterpolator(decelerate);
        fadein.start();
    }

    /**
     * Appends the next page of the current project's passwords to the shared list and renders only
     * the new rows. Every reply clears loadingPage. An empty or null body also sets lastPage, so
     * reaching the bottom no longer asks the server. A failed page lowers page again, so the next
     * time the bottom is reached the same page is asked for.
     */
    public void loadNextPage() {
        // Unlike ShowProgressbar, this shows the spinner without hiding the list. Any exception
        // from these views is dropped.
        try{
            if (progressBar != null) {
                avirel.setVisibility(View.VISIBLE);
                progressBar.smoothToShow();
            }
        }
        catch (Exception ex){}

        Constantes.ProjectDetallePasswordServicePagination passService =
                ServiceGenerator.createService(Constantes.ProjectDetallePasswordServicePagination.class, Constantes.loginuser, Constantes.loginpassword);

        // Sends the current value of page for the shared project. Only the scroll handler and this
        // method's callbacks change page, and loadingPage keeps the scroll handler from changing
        // it while this runs.
        Call<List<Item_Password>> callpass = passService.ProjectPasswordDetallePagination("" + Constantes.item_detall_project.getId(),page);
        callpass.enqueue(new Callback<List<Item_Password>>() {
            @Override
            public void onResponse(Call<List<Item_Password>> call, Response<List<Item_Password>> response) {
                Log.i("GetProjectDetalle", response.raw().toString());
                if (response.isSuccessful()) {
                    List<Item_Password> newitems= response.body();
                    if(newitems!=null && newitems.size()>0){
                        // Example: 20 rows are loaded and 20 new ones arrive. sizeActual is 20,
                        // the list grows to 40, and updatePasswords draws rows 20 to 39 only.
                        int sizeActual = Constantes.items_password_project.size();
                        Constantes.items_password_project.addAll(newitems);
                        updatePasswords(sizeActual);
                        try{
                            if (progressBar != null) {
                                avirel.setVisibility(View.GONE);
                                progressBar.smoothToHide();
                            }
                        }
                        catch (Exception ex){}
                        loadingPage = false;
                    }
                    else{
                        // An empty or null page ends paging; lastPage is never reset in this
                        // class.
                        lastPage = true;
                        loadingPage = false;
                        try{
                            if (progressBar != null) {
                                avirel.setVisibility(View.GONE);
                                progressBar.smoothToHide();
                            }
                        }
                        catch (Exception ex){}
                    }
                } else {
                    loadingPage = false;
                    // Example: page was raised to 3 for this request. An error brings it back to
                    // 2, and the next bottom scroll asks for page 3 again.
                    page--;
                    // error case
                    Log.i("error message", ErrorUtils.parseError(response).message());
                    try{
                        if (progressBar != null) {
                            avirel.setVisibility(View.GONE);
                            progressBar.smoothToHide();
                        }
                    }
                    catch (Exception ex){}
                }
            }

            @Override
            public void onFailure(Call<List<Item_Password>> call, Throwable t) {
                // something went completely south (like no internet connection)
                Log.d("Error", "" + t.getMessage());
                // Same rollback as a server error, so the same page is asked for next time.
                loadingPage = false;
                page--;
                try{
                    if (progressBar != null) {
                        avirel.setVisibility(View.GONE);
                        progressBar.smoothToHide();
                    }
                }
                catch (Exception ex){}
            }
        });
    }

    /**
     * Appends rows for the shared list from position to its end without clearing linearInflate,
     * building each row and its listeners the same way as the loop in NotifyData. position is the
     * list's size before the new page was added.
     */
    private void updatePasswords(int position) {

        for (int i = position; i < Constantes.items_password_project.size(); i++) {
            LinearLayout relAdapter = (LinearLayout) inflaterService.inflate(R.layout.adapter_activepassword_project, relTotal, false);

            // Indexes stay absolute in the shared list, so the listeners of appended rows read the
            // right items.
            final int finalI = i;

            TextView updated_password = (TextView) relAdapter.findViewById(R.id.updated_password);

            TextView project_name = (TextView) relAdapter.findViewById(R.id.project_name);
            ImageView img_archived = (ImageView) relAdapter.findViewById(R.id.img_archived);


            TextView titulo_password = (TextView) relAdapter.findViewById(R.id.titulo_password);
            AutoResizeTextView txt_access = (AutoResizeTextView) relAdapter.findViewById(R.id.txt_access);
            TextView txt_user = (TextView) relAdapter.findViewById(R.id.txt_user);
            TextView txt_mail = (TextView) relAdapter.findViewById(R.id.txt_mail);
            final TextView txt_key = (TextView) relAdapter.findViewById(R.id.txt_key);
            final TextView txt_key2 = (TextView) relAdapter.findViewById(R.id.txt_key2);
            final TextView btn_show = (TextView) relAdapter.findViewById(R.id.btn_show);
            final TextView btn_show2 = (TextView) relAdapter.findViewById(R.id.btn_show2);
            TextView txt_notes = (TextView) relAdapter.findViewById(R.id.txt_notes);
            TextView txt_date = (TextView) relAdapter.findViewById(R.id.txt_date);
            final TextView alert_expired = (TextView) relAdapter.findViewById(R.id.alert_expired);

            ImageView locked = (ImageView) relAdapter.findViewById(R.id.btn_locked);
            ImageView copy_password = (ImageView) relAdapter.findViewById(R.id.copy_password);
            RelativeLayout relaccess = (RelativeLayout) relAdapter.findViewById(R.id.relaccess);
            RelativeLayout relusername = (RelativeLayout) relAdapter.findViewById(R.id.relusername);
            RelativeLayout relmail = (RelativeLayout) relAdapter.findViewById(R.id.relmail);
            RelativeLayout relkey = (RelativeLayout) relAdapter.findViewById(R.id.relkey);
            RelativeLayout relnotes = (RelativeLayout) relAdapter.findViewById(R.id.relnotas);
            RelativeLayout reldate = (RelativeLayout) relAdapter.findViewById(R.id.reldate);
            RelativeLayout rel_btn_show = (RelativeLayout) relAdapter.findViewById(R.id.rel_btn_show);
            final RelativeLayout rel_txt_key = (RelativeLayout) relAdapter.findViewById(R.id.rel_txt_key);

            updated_password.setTypeface(p.getTipoLight());
            project_name.setTypeface(p.getTipoSemiBold());
            titulo_password.setTypeface(p.getTipoSemiBold());
            txt_access.setTypeface(p.getTipoLight());
            txt_user.setTypeface(p.getTipoLight());
            txt_mail.setTypeface(p.getTipoLight());
            txt_key.setTypeface(p.getTipoLight());
            txt_key2.setTypeface(p.getTipoLight());
            btn_show.setTypeface(p.getTipoLight());
            btn_show2.setTypeface(p.getTipoLight());
            txt_notes.setTypeface(p.getTipoLight());
            txt_date.setTypeface(p.getTipoLight());
            alert_expired.setTypeface(p.getTipoMedium());
            TagContainerLayout mTagContainerLayout = (TagContainerLayout) relAdapter.findViewById(R.id.relTags);
            final ImageView fav = (ImageView) relAdapter.findViewById(R.id.btn_fav);
            copy_password.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // As in NotifyData, "Hide" on the row means the password is on screen and is
                    // copied directly.
                    if(btn_show.getText().equals("Hide")) {
                        ClipboardManager clipboardaccess = (ClipboardManager) p.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipaccess = ClipData.newPlainText("DetallPassowrdAccess", txt_key.getText().toString());
                        clipboardaccess.setPrimaryClip(clipaccess);
                        Toast.makeText(p, "Text Copied to Clipboard", Toast.LENGTH_SHORT).show();
                    }
                    else{
                        GetPasswordDetalle(Constantes.items_password_project.get(finalI), finalI, txt_key, txt_key2, rel_txt_key, btn_show, btn_show2,true);
                    }
                }
            });
            fav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Constantes.items_password_project.get(finalI).getFavorite().equals("true")) {
                        p.UnsetFavoritePassword("" + Constantes.items_password_project.get(finalI).getId());
                        Constantes.items_password_project.get(finalI).setFavorite("false");
                        fav.setImageResource(R.drawable.btn_favourites_off);
                    } else {
                        p.setFavoritePassword("" + Constantes.items_password_project.get(finalI).getId());
                        Constantes.items_password_project.get(finalI).setFavorite("true");
                        fav.setImageResource(R.drawable.btn_favourites_on);
                    }
                }
            });

            List<String> tags = new ArrayList<String>();
            titulo_password.setText(Constantes.items_password_project.get(finalI).getName());
            updated_password.setText(Constantes.items_password_project.get(finalI).getUpdated_on());
            project_name.setVisibility(View.GONE);

            // The access row only becomes a browser link when its text, in lowercase, matches
            // Patterns.WEB_URL.
            if (p.ComprovarText(Constantes.items_password_project.get(finalI).getAccess_info(), txt_access, relaccess)) {
                if (Patterns.WEB_URL.matcher(Constantes.items_password_project.get(finalI).getAccess_info().toLowerCase()).matches()) {
                    relaccess.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String url = Constantes.items_password_project.get(finalI).getAccess_info();
                            if (!url.toLowerCase().startsWith("https://") && !url.toLowerCase().startsWith("http://")){
                                url = "http://" + url;
                            }
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            p.startActivity(i);
                        }
                    });


                } else {
                    relaccess.setOnClickListener(null);
                }
            }
            p.ComprovarText(Constantes.items_password_project.get(finalI).getUsername(), txt_user, relusername);
            p.ComprovarText(Constantes.items_password_project.get(finalI).getEmail(), txt_mail, relmail);

            p.ComprovarText(Constantes.items_password_project.get(finalI).getNotes_snippet(), txt_notes, relnotes);

            if(p.ComprovarText(Constantes.items_password_project.get(finalI).getExpiry_date(), txt_date, reldate)){

                try {

                    // Status strings "0" to "3" pick the banner; a null status throws in the
                    // switch, and the catch hides the banner.
                    switch (Constantes.items_password_project.get(finalI).getExpiry_status()) {
                        case "0":
                            alert_expired.setVisibility(View.GONE);
                            break;
                        case "1":
                            alert_expired.setText("Expires today");
                            alert_expired.setVisibility(View.VISIBLE);
                            alert_expired.setBackgroundColor(Color.parseColor("#DA283F"));
                            break;
                        case "2":
                            alert_expired.setText("Expired");
                            alert_expired.setVisibility(View.VISIBLE);
                            alert_expired.setBackgroundColor(Color.parseColor("#DA283F"));
                            break;
                        case "3":
                            alert_expired.setText("Will expire soon");
                            alert_expired.setBackgroundColor(Color.parseColor("#f89406"));
                            alert_expired.setVisibility(View.VISIBLE);
                            break;
                    }
                }
                catch (Exception ex)
                {
                    alert_expired.setVisibility(View.GONE);
                }
            }

            txt_user.setText(Constantes.items_password_project.get(finalI).getUsername());
            txt_mail.setText(Constantes.items_password_project.get(finalI).getEmail());
            txt_notes.setText(Constantes.items_password_project.get(finalI).getNotes_snippet());
            txt_date.setText(Constantes.items_password_project.get(finalI).getExpiry_date());

            if (Constantes.items_password_project.get(finalI).getTags() != null && Constantes.items_password_project.get(finalI).getTags().length() > 0) {
                mTagContainerLayout.setVisibility(View.VISIBLE);
                String[] tagsarr = Constantes.items_password_project.get(finalI).getTags().split(",");
                for (int j = 0; j < tagsarr.length; j++) {
                    tags.add(tagsarr[j]);
                }
                mTagContainerLayout.setTagTypeface(p.getTipoLight());
                mTagContainerLayout.setGravity(Gravity.CENTER_VERTICAL);
                mTagContainerLayout.setTagBdDistance(3f);
                mTagContainerLayout.setTagVerticalPadding(p.getPixelsfromDp(7));
                mTagContainerLayout.setTagHorizontalPadding(p.getPixelsfromDp(7));
                mTagContainerLayout.setTags(tags);
            } else {
                mTagContainerLayout.setVisibility(View.GONE);
            }

            try {
                // On a ParseException, the raw updated_on text set above stays.
                SimpleDateFormat formatin = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", new Locale("en", "US"));
                SimpleDateFormat formatout = new SimpleDateFormat("MMM dd, yyyy", new Locale("en", "US"));
                Date date = formatin.parse(Constantes.items_password_project.get(finalI).getUpdated_on());

                updated_password.setText("Updated " + formatout.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (Constantes.items_password_project.get(finalI).getLocked().equals("false")) {
                locked.setVisibility(View.GONE);
            } else {
                locked.setVisibility(View.VISIBLE);
            }


            if (Constantes.items_password_project.get(finalI).getFavorite().equals("true")) {
                fav.setImageResource(R.drawable.btn_favourites_on);
            } else {
                fav.setImageResource(R.drawable.btn_favourites_off);
            }

            if (Constantes.items_password_project.get(finalI).isShownPassword() == false) {
                txt_key.setVisibility(View.GONE);
                txt_key2.setVisibility(View.GONE);
                rel_txt_key.setVisibility(View.GONE);
                btn_show.setText("Show");
                btn_show2.setText("Show");
                txt_key.setText("");
                txt_key2.setText("");
            } else {
                txt_key.setVisibility(View.VISIBLE);
                txt_key2.setVisibility(View.VISIBLE);
                rel_txt_key.setVisibility(View.VISIBLE);
                txt_key.setText(Constantes.items_password_project.get(finalI).getPassword());
                txt_key2.setText(Constantes.items_password_project.get(finalI).getPassword());
                btn_show.setText("Hide");
                btn_show2.setText("Hide");
            }
            rel_btn_show.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("GetPass", "" + Constantes.items_password_project.get(finalI).getId());
                    // A null password means it was never fetched for this item; otherwise the
                    // toggle happens locally.
                    if (Constantes.items_password_project.get(finalI).getPassword() == null) {
                        Constantes.items_password_project.get(finalI).setShownPassword(false);
                        Log.d("GetPass", "GetPasswordDetalle");
                        GetPasswordDetalle(Constantes.items_password_project.get(finalI), finalI, txt_key, txt_key2, rel_txt_key, btn_show, btn_show2,false);
                    } else {
                        if (Constantes.items_password_project.get(finalI).isShownPassword()) {
                            Constantes.items_password_project.get(finalI).setShownPassword(false);
                            txt_key.setVisibility(View.GONE);
                            txt_key2.setVisibility(View.GONE);
                            rel_txt_key.setVisibility(View.GONE);
                            btn_show.setText("Show");
                            btn_show2.setText("Show");
                            txt_key.setText("");
                            txt_key2.setText("");
                        } else {
                            Constantes.items_password_project.get(finalI).setShownPassword(true);
                            txt_key.setVisibility(View.VISIBLE);
                            txt_key2.setVisibility(View.VISIBLE);
                            rel_txt_key.setVisibility(View.VISIBLE);
                            txt_key.setText(Constantes.items_password_project.get(finalI).getPassword());
                            txt_key2.setText(Constantes.items_password_project.get(finalI).getPassword());
                            btn_show.setText("Hide");
                            btn_show2.setText("Hide");
                        }
                    }
                }
            });

            relAdapter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isVisible) {
                        MainActivity.tipo = "project";
                        MainActivity.returnTo = "project_detalle";
                        Constantes.idDetall = Constantes.items_password_project.get(finalI).getId();
                        if (Constantes.list_reasons == null) {
                            Constantes.list_reasons = new ArrayList<Item_Reason>();
                        }
                        // Locked passwords need a reason before opening; a stored one is reused.
                        if (Constantes.items_password_project.get(finalI).getLocked().equals("true")) {
                            if (p.SearchReason(Constantes.items_password_project.get(finalI).getId()) == null) {

                                android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                View view = getActivity().getLayoutInflater().inflate(R.layout.popup_newreason, null);
                                final EditText editreason = (EditText) view.findViewById(R.id.value_user);

                                editreason.postDelayed(new Runnable() {
                                    public void run() {
                                        editreason.requestFocus();
                                        InputMethodManager imm = (InputMethodManager) p.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(editreason, InputMethodManager.SHOW_FORCED);
                                    }
                                }, 300);

                                TextView titulo_password = (TextView) view.findViewById(R.id.titulo_password);
                                titulo_password.setText(Constantes.items_password_project.get(finalI).getName());
                                RelativeLayout relreason = (RelativeLayout) view.findViewById(R.id.relreason);
                                relreason.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        p.showKeyboard(editreason);
                                    }
                                });

                                builder.setView(view)
                                        .setPositiveButton("UNLOCK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                // An accepted reason is saved against
                                                // Constantes.idDetall, the id set above for this
                                                // row.
                                                if (p.ComprovarTextIsSet(editreason.getText().toString())) {
                                                    p.GetPasswordDetalle(Constantes.items_password_project.get(finalI).getId(), false, editreason.getText().toString());
                                                    dialog.dismiss();
                                                    Item_Reason reason = new Item_Reason();
                                                    reason.setId_Password(Constantes.idDetall);
                                                    reason.setReason(editreason.getText().toString());
                                                    Constantes.list_reasons.add(reason);
                                                } else {
                                                    Toast.makeText(p, "Bad reason", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        })
                                        .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });

                                builder.create();
                                builder.show();
                            } else {
                                p.GetPasswordDetalle(Constantes.items_password_project.get(finalI).getId(), false, p.SearchReason(Constantes.items_password_project.get(finalI).getId()));
                            }
                        } else {
                            p.GetPasswordDetalle(Constantes.items_password_project.get(finalI).getId(), false, null);
                        }
                    }
                }
            });

            linearInflate.addView(relAdapter);

            RelativeLayout separator = new RelativeLayout(p);
            separator.setBackgroundResource(R.color.AzulClaroFondo);
            // The size check uses the whole list. Within an appended page, every row gets a
            // separator after it except the list's final row.
            if(i<Constantes.items_password_project.size()-1){
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, p.getPixelsfromDp(1));
                separator.setLayoutParams(params);
                linearInflate.addView(separator);
            }
        }

    }
}
