/*
 * Binds password entries from a shared list to recyclable rows, each showing the name, project,
 * access info, username, email, notes, expiry, tags, a lock marker and a favorite toggle. getView
 * fills a cached ViewHolder and attaches listeners that change the row items directly and then
 * call notifyDataSetChanged to rebind. A password that has not been loaded yet is fetched through
 * GetPasswordDetalle, either to show it in the row or only to copy it. The fetch result also goes
 * into the shared Constantes.item_detall_password. The row can navigate to project detail through
 * MainActivity, which the constructor needs as its context.
 */
package com.brilazo.tpm.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.lujun.androidtagview.TagContainerLayout;

import com.brilazo.tpm.Constantes;
import com.brilazo.tpm.Fragment_ActivePassword;
import com.brilazo.tpm.Fragment_DetallProject;
import com.brilazo.tpm.Items.Item_Detall_Password;
import com.brilazo.tpm.Items.Item_Password;
import com.brilazo.tpm.MainActivity;
import com.brilazo.tpm.R;
import com.brilazo.tpm.webservice.ErrorUtils;
import com.brilazo.tpm.webservice.ServiceGenerator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Backs both the active-password list and the project detail screen; frag tells the two apart
 * after a password fetch.
 */
public class Adapter_ActivePassword extends BaseAdapter {
	private Activity context;
	/**
	 * Listeners index into this list by position and change its items in place (favorite,
	 * password, shown flag), so it must stay in the order the rows were bound with.
	 */
	private List<Item_Password> rowItem;
	private MainActivity mainActivity;
    /**
     * Package-visible and true by default; it chooses which layout is inflated and whether the
     * project name row is bound.
     */
    boolean ShowProj_name = true;
    /**
     * Checked only after a successful show-password fetch, to decide whether the project detail's
     * hand-built rows need rebuilding.
     */
    private Fragment frag;

    /**
     * The context is cast to MainActivity here, so passing any other Activity throws
     * ClassCastException; the typefaces, dp conversion, text helpers and navigation all come from
     * it.
     */
    public Adapter_ActivePassword(Activity context, List<Item_Password> rowItem,
                                  Fragment frag) {
        this.context = context;
        this.rowItem = rowItem;
        this.mainActivity=(MainActivity) context;
        this.frag=frag;

    }

    /**
     * Only swaps the reference; the caller must call notifyDataSetChanged for the rows to show the
     * new list.
     */
    public void setListItems(List<Item_Password> rowItem) {
        this.rowItem = rowItem;
    }

    @Override
    public int getCount() {
        // Expects rowItem to be non-null; getItem guards against null but this does not.
        return rowItem.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null or empty list instead of throwing, but an out-of-range position
        // on a non-empty list still throws.
        if (rowItem != null && rowItem.size() > 0) {
            return rowItem.get(position);
        }else
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Returns the index of the first element equal to the item at this position, so it equals
        // position unless an earlier element is equal; on an empty list getItem gives null and
        // indexOf returns -1.
        return rowItem.indexOf(getItem(position));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Item_Password item = rowItem.get(position);

        final ViewHolder holder;
        // The layout and the copy listener are set only when a row is first inflated, so changing
        // ShowProj_name affects new rows only. True gives adapter_activepassword, false gives
        // adapter_activepassword_project. The copy listener reads the row's position from the tag
        // set on every bind.
        if (convertView == null) {
            holder = new ViewHolder();
            mainActivity=(MainActivity) context;
            LayoutInflater mInflater = (LayoutInflater) mainActivity.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            if (ShowProj_name){
                convertView = mInflater.inflate(R.layout.adapter_activepassword, null);
            }else {
                convertView = mInflater.inflate(R.layout.adapter_activepassword_project, null);
            }

            holder.updated_password = (TextView) convertView.findViewById(R.id.updated_password);
            holder.project_name = (TextView) convertView.findViewById(R.id.project_name);
            holder.img_archived = (ImageView) convertView.findViewById(R.id.img_archived);
            holder.titulo_password = (TextView) convertView.findViewById(R.id.titulo_password);

            holder.txt_access = (AutoResizeTextView) convertView.findViewById(R.id.txt_access);
            holder.txt_user = (TextView) convertView.findViewById(R.id.txt_user);
            holder.txt_mail = (TextView) convertView.findViewById(R.id.txt_mail);
            holder.txt_key = (TextView) convertView.findViewById(R.id.txt_key);
            holder.txt_key2 = (TextView) convertView.findViewById(R.id.txt_key2);
            holder.btn_show = (TextView) convertView.findViewById(R.id.btn_show);
            holder.btn_show2 = (TextView) convertView.findViewById(R.id.btn_show2);
            holder.txt_notes = (TextView) convertView.findViewById(R.id.txt_notes);
            holder.txt_date = (TextView) convertView.findViewById(R.id.txt_date);
            holder.alert_expired = (TextView) convertView.findViewById(R.id.alert_expired);

            holder.locked = (ImageView) convertView.findViewById(R.id.btn_locked);

            holder.copy_password = (ImageView) convertView.findViewById(R.id.copy_password);
            // Bound once per inflated view, so the position comes from the tag refreshed on each
            // bind rather than from the captured position.
            holder.copy_password.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A "Hide" label means the password is already shown in txt_key, so that text
                    // is copied without a network call.
                    if (holder.btn_show.getText().equals("Hide")){

                        Log.i("Copy" ,"Hide");

                        ClipboardManager clipboardaccess = (ClipboardManager) mainActivity.getSystemService(mainActivity.CLIPBOARD_SERVICE);
                        ClipData clipaccess = ClipData.newPlainText("DetallPassowrdAccess", holder.txt_key.getText().toString());
                        clipboardaccess.setPrimaryClip(clipaccess);
                        Toast.makeText(mainActivity, "Text Copied to Clipboard", Toast.LENGTH_SHORT).show();

                    }else {
                        Log.i("Copy" ,"No Hide getPaswordDetalle" );

                        // Otherwise the password is fetched with fromCopyToClipboard true, which
                        // copies it from the response without storing it in the row or showing it.
                        GetPasswordDetalle(rowItem.get((Integer) v.getTag()),(Integer) v.getTag(),true);
                    }
                }
            });

            holder.relaccess = (RelativeLayout) convertView.findViewById(R.id.relaccess);
            holder.relusername = (RelativeLayout) convertView.findViewById(R.id.relusername);
            holder.relmail = (RelativeLayout) convertView.findViewById(R.id.relmail);
            holder.relkey = (RelativeLayout) convertView.findViewById(R.id.relkey);
            holder.relnotes = (RelativeLayout) convertView.findViewById(R.id.relnotas);
            holder.reldate = (RelativeLayout) convertView.findViewById(R.id.reldate);
            holder.rel_btn_show = (RelativeLayout) convertView.findViewById(R.id.rel_btn_show);
            holder.rel_txt_key = (RelativeLayout) convertView.findViewById(R.id.rel_txt_key);

            holder.updated_password.setTypeface(mainActivity.getTipoLight());
            holder.project_name.setTypeface(mainActivity.getTipoSemiBold());

            holder.titulo_password.setTypeface(mainActivity.getTipoSemiBold());

            holder.txt_access.setTypeface(mainActivity.getTipoLight());
            holder.txt_user.setTypeface(mainActivity.getTipoLight());
            holder.txt_mail.setTypeface(mainActivity.getTipoLight());
            holder.txt_key.setTypeface(mainActivity.getTipoLight());
            holder.txt_key2.setTypeface(mainActivity.getTipoLight());
            holder.btn_show.setTypeface(mainActivity.getTipoLight());
            holder.btn_show2.setTypeface(mainActivity.getTipoLight());
            holder.txt_notes.setTypeface(mainActivity.getTipoLight());
            holder.txt_date.setTypeface(mainActivity.getTipoLight());
            holder.alert_expired.setTypeface(mainActivity.getTipoMedium());

            holder.mTagContainerLayout = (TagContainerLayout) convertView.findViewById(R.id.relTags);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Refreshed on every bind so a recycled view's copy listener acts on the row now shown.
        holder.copy_password.setTag(position);

        // Unlike the fields above, the favorite listener is rebound on each call because it
        // captures this bind's item and position.
        holder.fav = (ImageView) convertView.findViewById(R.id.btn_fav);
        holder.fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Favorites are the strings "true"/"false"; MainActivity is notified first, then
                // both the captured item and the list element are updated and the icon is switched
                // right away without a rebind.
                if (item.getFavorite().equals("true")) {
                    mainActivity.UnsetFavoritePassword(item.getId() + "");
                    item.setFavorite("false");
                    rowItem.get(position).setFavorite("false");
                    holder.fav.setImageResource(R.drawable.btn_favourites_off);
                } else {
                    mainActivity.setFavoritePassword(item.getId() + "");
                    item.setFavorite("true");
                    rowItem.get(position).setFavorite("true");
                    holder.fav.setImageResource(R.drawable.btn_favourites_on);
                }
            }
        });

        List<String> tags = new ArrayList<String>();

        holder.titulo_password.setText(item.getName());
        holder.updated_password.setText(item.getUpdated_on());
        if (ShowProj_name){
            if (item.getLocked().equals("true")) {
                holder.project_name.setText(item.getProject().getName());
            } else {
                holder.project_name.setText(item.getProject().getName());
            }
            // Trimmed and lowercased, so " True " also shows the archived icon.
            String arch = item.getArchived();
            if (arch.trim().toLowerCase().equals("true")) {
                holder.img_archived.setVisibility(View.VISIBLE);
            } else {
                holder.img_archived.setVisibility(View.GONE);
            }
            holder.project_name.setVisibility(View.VISIBLE);
            holder.project_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Read-only users and items whose project id is 0 get no navigation.
                    if (!Constantes.UserRole.equals("Read only") && item.getProject().getId()!=0) {
                        Constantes.idDetall = item.getProject().getId();

                        // This keeps returnTo as "project" when it is already "project" and sets
                        // any other value to "password".
                        if (mainActivity.returnTo.equals("project")) {
                            mainActivity.returnTo = "project";
                        } else {
                            mainActivity.returnTo = "password";
                        }
                        mainActivity.GetProjectDetalle(Constantes.idDetall, false, null);
                        mainActivity.getProjectsWithoutMove(false);
                    }
                }
            });
        }else {
            holder.project_name.setVisibility(View.GONE);
        }
        // The access row is set up only when ComprovarTextAutoResize returns true; otherwise a
        // recycled view keeps the click listener from its earlier bind.
        if (mainActivity.ComprovarTextAutoResize(item.getAccess_info(), holder.txt_access, holder.relaccess)) {
            Pattern patron = Patterns.WEB_URL;
            // The value is lowercased before matching Patterns.WEB_URL; non-matching text gets a
            // null listener so recycled rows do not open an old link.
            if (patron.matcher(item.getAccess_info().toLowerCase()).matches()) {

                holder.relaccess.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = item.getAccess_info();

                        if (!url.toLowerCase().startsWith("https://") && !url.toLowerCase().startsWith("http://")) {
                            url = "http://" + url;
                        }
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        mainActivity.startActivity(i);
                    }
                });
            }else {
                holder.relaccess.setOnClickListener(null);
            }
        }
        mainActivity.ComprovarText(item.getUsername(), holder.txt_user, holder.relusername);
        mainActivity.ComprovarText(item.getEmail(), holder.txt_mail, holder.relmail);
        mainActivity.ComprovarText(item.getNotes_snippet(), holder.txt_notes, holder.relnotes);
        // The expiry badge is updated only when ComprovarText returns true for the expiry date.
        if (mainActivity.ComprovarText(item.getExpiry_date(), holder.txt_date, holder.reldate)) {

            try {
                Log.i("Days" ," item.getExpiry_status()= " + item.getExpiry_status());
                // Status "0" hides the badge, "1" and "2" show it in red, "3" shows it in orange;
                // any other value leaves the badge as the earlier bind set it.
                switch (item.getExpiry_status()) {
                    case "0":
                        holder.alert_expired.setVisibility(View.GONE);

                        break;
                    case "1":
                        holder.alert_expired.setText("Expires today");
                        holder.alert_expired.setVisibility(View.VISIBLE);
                        holder.alert_expired.setBackgroundColor(Color.parseColor("#DA283F"));

                        break;
                    case "2":
                        holder.alert_expired.setText("Expired");
                        holder.alert_expired.setVisibility(View.VISIBLE);
                        holder.alert_expired.setBackgroundColor(Color.parseColor("#DA283F"));


                        break;
                    case "3":
                        holder.alert_expired.setText("Will expire soon");
                        holder.alert_expired.setBackgroundColor(Color.parseColor("#f89406"));
                        holder.alert_expired.setVisibility(View.VISIBLE);

                        break;
                }
            }
            catch (Exception e){
                // A null status makes the string switch throw NullPointerException; it lands here
                // and the badge is hidden.
                holder.alert_expired.setVisibility(View.GONE);
            }

        }

        // These texts are set again after the ComprovarText calls, so the views always end up with
        // the raw item values.
        holder.txt_user.setText(item.getUsername());
        holder.txt_mail.setText(item.getEmail());
        holder.txt_notes.setText(item.getNotes_snippet());
        holder.txt_date.setText(item.getExpiry_date());

        // Tags are one comma-separated string: "work,mail" gives two tags; spaces are not trimmed,
        // so "work, mail" gives "work" and " mail".
        if (item.getTags() != null && item.getTags().length() > 0) {

            holder.mTagContainerLayout.setVisibility(View.VISIBLE);
            String[] tagsarr = item.getTags().split(",");
            for (int t = 0; t < tagsarr.length; t++) {
                tags.add(tagsarr[t]);
            }

            holder.mTagContainerLayout.setTagTypeface(mainActivity.getTipoLight());
            holder.mTagContainerLayout.setGravity(Gravity.CENTER_VERTICAL);

            holder.mTagContainerLayout.setTagBdDistance(3);
            holder.mTagContainerLayout.setTagVerticalPadding(mainActivity.getPixelsfromDp(7));
            holder.mTagContainerLayout.setTagHorizontalPadding(mainActivity.getPixelsfromDp(7));
            // A new list is built on each bind and passed in, replacing the tags a recycled view
            // showed before.
            holder.mTagContainerLayout.setTags(tags);
        } else {
            holder.mTagContainerLayout.setVisibility(View.GONE);
        }

        try{
            // Turns the server timestamp (yyyy-MM-dd hh:mm:ss) into "Updated MMM dd, yyyy"; hh is
            // the 1-12 hour field, but SimpleDateFormat is lenient by default so 13-23 still
            // parse.
            SimpleDateFormat formatin = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", new Locale("en", "US"));
            SimpleDateFormat formatout = new SimpleDateFormat("MMM dd, yyyy", new Locale("en", "US"));

            Date date  =formatin.parse(item.getUpdated_on());
            holder.updated_password.setText("Updated " + formatout.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (item.getLocked().equals("false"))holder.locked.setVisibility(View.GONE);else holder.locked.setVisibility(View.VISIBLE);

        if (item.getFavorite().equals("true"))holder.fav.setImageResource(R.drawable.btn_favourites_on);else holder.fav.setImageResource(R.drawable.btn_favourites_off);


        // Both key fields are cleared as well as hidden, so a recycled view never keeps another
        // row's password text.
        if (item.isShownPassword() == false) {
            holder.txt_key.setVisibility(View.GONE);
            holder.txt_key2.setVisibility(View.GONE);
            holder.rel_txt_key.setVisibility(View.GONE);
            holder.btn_show.setText("Show");
            holder.btn_show2.setText("Show");
            holder.txt_key.setText("");
            holder.txt_key2.setText("");
        } else {
            holder.txt_key.setVisibility(View.VISIBLE);
            holder.txt_key2.setVisibility(View.VISIBLE);
            holder.rel_txt_key.setVisibility(View.VISIBLE);
            holder.txt_key.setText(item.getPassword());
            holder.txt_key2.setText(item.getPassword());
            holder.btn_show.setText("Hide");
            holder.btn_show2.setText("Hide");
        }



        // Rebound each time with this bind's position; it only changes list state and lets the
        // rebind update the views.
        holder.rel_btn_show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("GetPass", item.getId()+"");

                // A null password means it has not been fetched yet; shown is reset to false first
                // so a failed or empty fetch leaves the row hidden.
                if (rowItem.get(position).getPassword() == null) {
                    rowItem.get(position).setShownPassword(false);
                    Log.d("GetPass", "GetPasswordDetalle");
                    GetPasswordDetalle(rowItem.get(position), position, false);
                } else {
                    // With the password already loaded, the button only flips the flag; no network
                    // call is made.
                    if (rowItem.get(position).isShownPassword()) {
                        rowItem.get(position).setShownPassword(false);
                    } else {
                        rowItem.get(position).setShownPassword(true);
                    }
                    notifyDataSetChanged();
                }
            }
        });

        return convertView;
    }

    /**
     * Locked items go through the locked endpoint with the reason stored for this password; others
     * use the plain one. The response is stored in the shared Constantes.item_detall_password, not
     * in the row.
     */
    private void GetPasswordDetalle(final Item_Password item, final int pos_actual, final boolean fromCopyToClipboard) {
        // The service is built with the stored login credentials on every call; no client is
        // cached in this adapter.
        Constantes.PasswordDetalleService service =
                ServiceGenerator.createService(Constantes.PasswordDetalleService.class,
                        Constantes.loginuser, Constantes.loginpassword);
        Call<Item_Detall_Password> call;

        // The row is looked up by pos_actual here, while the response is written to the item
        // argument; both refer to the same element when called from getView.
        if (rowItem.get(pos_actual).getLocked().equals("true")) {
            call = service.PasswordDetalleLocked(mainActivity.SearchReason(rowItem.get(pos_actual).getId()), rowItem.get(pos_actual).getId() + "");
        } else {
            call = service.PasswordDetalle(rowItem.get(pos_actual).getId() + "");
        }

        // enqueue runs the request in the background and delivers onResponse/onFailure on the main
        // thread, where touching views and the clipboard is allowed.
        call.enqueue(new Callback<Item_Detall_Password>() {
            @Override
            public void onResponse(Call<Item_Detall_Password> call, Response<Item_Detall_Password> response) {
                Log.i("login", response.raw().toString());

                // Non-2xx responses only log the message that ErrorUtils parses; the row and the
                // shared detail are left unchanged.
                if (response.isSuccessful()) {

                    Constantes.item_detall_password = response.body();
                    Log.i("GetPasswordDetalle", "password received");
                    if (fromCopyToClipboard){
                        // An empty password string gives a "There is no password" toast instead of
                        // copying an empty clip.
                        if (!Constantes.item_detall_password.getPassword().equals("")) {
                            //Copy to Clipboard Access
                            Log.i("Copy" ,"GetPasswordDetalle fromCopyToClipboard");
                            ClipboardManager clipboardaccess = (ClipboardManager) mainActivity.getSystemService(mainActivity.CLIPBOARD_SERVICE);
                            ClipData clipaccess = ClipData.newPlainText("DetallPassowrdAccess", Constantes.item_detall_password.getPassword());
                            clipboardaccess.setPrimaryClip(clipaccess);
                            Toast.makeText(mainActivity, "Text Copied to Clipboard", Toast.LENGTH_SHORT).show();

                        } else {

                            Toast.makeText(mainActivity, "There is no password", Toast.LENGTH_SHORT).show();
                        }

                    }else {
                        // The row gets the password and the shown flag only for a non-empty value;
                        // either way notifyDataSetChanged rebinds.
                        if (Constantes.item_detall_password.getPassword().equals("")) {
                            Toast.makeText(mainActivity, "There is no password", Toast.LENGTH_SHORT).show();
                        } else {
                            Log.d("GetPass", "item.setPassword");

                            item.setPassword(Constantes.item_detall_password.getPassword());
                            item.setShownPassword(true);
                        }
                        notifyDataSetChanged();

                        // In the active list the ListView rebinds from notifyDataSetChanged, so
                        // the branch only logs.
                        if (frag instanceof Fragment_ActivePassword) {
                            Log.d("GetPass", "final Active");
                        } else if (frag instanceof Fragment_DetallProject) {
                            Log.d("GetPass", "final Detall");
                            // The project detail screen adds the rows by hand, so rebuild them
                            ((Fragment_DetallProject) frag).linearInflate.removeAllViews();
                            // Each row is rebuilt with convertView null and parent null, forcing a
                            // fresh inflate, because these views are not recycled by a list.
                            int adapterCount = ((Fragment_DetallProject) frag).adapter.getCount();
                            for (int pos = 0; pos < adapterCount; pos++) {
                                View rowView = ((Fragment_DetallProject) frag).adapter.getView(pos, null, null);
                                (((Fragment_DetallProject) frag).linearInflate).addView(rowView);
                            }
                        }
                    }
                } else {
                    Log.i("error message", ErrorUtils.parseError(response).message());
                }
            }

            @Override
            public void onFailure(Call<Item_Detall_Password> call, Throwable t) {
                // Network failures are logged and shown in a toast; the row keeps its state.
                Log.d("Error", "" + t.getMessage());
                // The "" prefix keeps a null message from being passed on its own.
                Toast.makeText(mainActivity, "" + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Caches the row's child views on the root's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView updated_password;
        TextView project_name;
        TextView titulo_password;

        AutoResizeTextView txt_access;

        TextView txt_user, txt_mail, txt_key, txt_key2, btn_show, btn_show2, txt_notes, txt_date,alert_expired;

        RelativeLayout relaccess, relusername, relmail, relkey, relnotes, reldate, rel_btn_show, rel_txt_key;

        TagContainerLayout mTagContainerLayout;

        ImageView fav, locked, copy_password, img_archived;

    }

    public boolean isShowProj_name() {
        return ShowProj_name;
    }

    /**
     * Takes effect only on rows inflated after the call; rows already inflated keep their layout
     * until they are rebuilt.
     */
    public void setShowProj_name(boolean showProj_name) {
        ShowProj_name = showProj_name;
    }
}
