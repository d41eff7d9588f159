/*
 * Shows the project hierarchy as an expandable tree of rows inside this fragment. Top-level items
 * come from the shared list Constantes.items_menu. inflateItem builds a row for each of them, and
 * inflateSubItem recursively builds the children that are already loaded. When a collapsed node
 * without children is tapped, GetMenuItem fetches its children from the menu service. The first
 * build starts 400 ms after the first layout pass. The refresh button runs Refresh, which spins
 * the icon, clears everything in UpdateMenu, refetches the top level in GetRootMenuItem and lets
 * refreshData rebuild the tree or report the error. The flags finishrefresh and isLoadingSubMenu
 * serialize refreshes and child fetches.
 */
package com.brilazo.tpm;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.johnkil.print.PrintView;
import com.brilazo.tpm.Items.Item_Menu;
import com.brilazo.tpm.webservice.APIError;
import com.brilazo.tpm.webservice.ErrorUtils;
import com.brilazo.tpm.webservice.ServiceGenerator;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Fragment_ProjectsTree extends Fragment {

    /**
     * Container for the top-level rows. Every build task empties it before adding rows again.
     */
    LinearLayout inflateroot;
    LayoutInflater layoutInflater;
    View view;
    /**
     * Host activity, cast in onCreateView. It supplies typefaces, dp conversion, the shared
     * progress dialog and detail navigation, so no method here may run before onCreateView.
     */
    MainActivity p;
    RelativeLayout relTotal;
    /**
     * Set on the first global layout so the initial build starts once per view. onDestroyView
     * resets it so a recreated view builds again.
     */
    boolean isVisible = false;
    /**
     * Latest build task. refreshData replaces it on every rebuild, and no other code reads it.
     */
    protected InitTaskInflateViews inflateViewsTask;
    /**
     * Kept so that click listeners can pass this fragment to p.GetProjectDetalle.
     */
    Fragment_ProjectsTree projectsFragment;
    ImageView btn_refresh;
    /**
     * Starts as 20 and is replaced with the value from MainActivity.getPixelsfromDp in onCreateView. It
     * is the extra indent for each row below level 5.
     */
    int paddingLeft = 20;
    /**
     * Rows deeper than this get no count label and no arrow, so a row at level 40 can still expand
     * but its level 41 children cannot.
     */
    int limitLevel = 40;
    /**
     * Allows a single child fetch at a time across the whole tree. An arrow tap sets it.
     * stopLoadingSubMenu clears it on an empty or failed fetch, and the last fetched child clears
     * it in inflateSubItem.
     */
    boolean isLoadingSubMenu = false;
    /**
     * False while a refresh runs. During that time the spin animation keeps looping and refresh
     * clicks are ignored. InitTaskInflateViews.onPostExecute sets it true again, and so does
     * refreshData(false).
     */
    boolean finishrefresh = false;

    public Fragment_ProjectsTree() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        view = inflater.inflate(R.layout.fragment_projects_tree, container, false);
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        p = (MainActivity)getActivity();
        projectsFragment=this;
        TextView txtHeader = (TextView) view.findViewById(R.id.txtHeader);
        txtHeader.setTypeface(p.getTipoMedium());
        // Resetting to 20 first means a recreated view converts 20 again. Without it, the pixel
        // value left in the field by the previous conversion would be converted a second time.
        paddingLeft = 20;
        paddingLeft = p.getPixelsfromDp(paddingLeft);
        Log.v("PutDatos", "paddingLeft= " + paddingLeft);

        relTotal = (RelativeLayout) view.findViewById(R.id.relTotalProjectstree);

        inflateroot = (LinearLayout)view.findViewById(R.id.inflateroot);
        layoutInflater = (LayoutInflater)p.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewTreeObserver vto = relTotal.getViewTreeObserver();

        // Waits until relTotal has been laid out before starting the build. isVisible blocks
        // further layout callbacks that arrive before the listener is removed.
        vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener () {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout () {

                if(!isVisible) {
                    isVisible = true;
                    // Start inflating the tree shortly after the first layout pass
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            inflateViewsTask = new InitTaskInflateViews();
                            // From Honeycomb on, executeOnExecutor lets this task run in parallel
                            // with other AsyncTasks. Older versions only offer execute.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                inflateViewsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
                            } else {
                                inflateViewsTask.execute(p);
                            }
                        }
                    }, 400);
                    // removeGlobalOnLayoutListener is the pre-Jelly-Bean name of the same removal
                    // method. Removing the listener stops the callbacks on later layout passes.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        relTotal.getViewTreeObserver ().removeGlobalOnLayoutListener (this);
                    } else {
                        relTotal.getViewTreeObserver ().removeOnGlobalLayoutListener (this);
                    }
                }
            }
        });
        btn_refresh=(ImageView)view.findViewById(R.id.btn_refresh);
        ImageView menuHeader=(ImageView)view.findViewById(R.id.menuHeader);

        // Hides the soft keyboard before asking the activity to open its side menu.
        menuHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                p.hideSoftKeyboard();
                p.openCloseMenu(true);
            }
        });
        return view;
    }

    /**
     * Builds one row per top-level item in list order. Each row queues its own attach on the UI
     * thread, so rows appear in the same order. With an empty list inflateroot simply stays empty.
     * It is called from InitTaskInflateViews.doInBackground.
     */
    private void loadMenu()
    {
        Log.v("PutDatos", "loadMenu");
        for (final Item_Menu item:Constantes.items_menu) {

            inflateItem(item);

        }


    }

    /**
     * Builds one child row for inflateParent and queues its attach on the UI thread. Inside that
     * runnable the row's already loaded children are built into its own inflateSubItems container.
     * aviParent, arrowViewParent and last are only set by GetMenuItem. When last is true, the
     * final child of a fetched batch opens the parent and ends the load. Recursive calls pass
     * nulls and false, so only the fetched level completes a load.
     */
    private void inflateSubItem(final Item_Menu item, final Item_Menu parentItem, final LinearLayout inflateParent,
                                final AVLoadingIndicatorView aviParent, final PrintView arrowViewParent,
                                final boolean last)
    {
        final RelativeLayout convertView = (RelativeLayout)layoutInflater.inflate(R.layout.projects_tree_element, inflateParent, false);
        final LinearLayout inflateSubView = (LinearLayout)convertView.findViewById(R.id.inflateSubItems);
        final PrintView arrowView=(PrintView)convertView.findViewById(R.id.arrow);
        TextView tvValue = (TextView)convertView.findViewById(R.id.node_value);
        tvValue.setTypeface(p.getTipoLight());
        TextView qtt=(TextView)convertView.findViewById(R.id.qtt);
        qtt.setTypeface(p.getTipoLight());
        ImageView tipo1=(ImageView)convertView.findViewById(R.id.tipo1);
        ImageView tipo2=(ImageView)convertView.findViewById(R.id.tipo2);
        final AVLoadingIndicatorView avi = (AVLoadingIndicatorView)convertView.findViewById(R.id.avi);


        ImageView imgselector = (ImageView)convertView.findViewById(R.id.imgselector);

        // Below level 5 each nested row adds inflateroot's left padding plus paddingLeft to its
        // parent's indent. From level 5 on it adds nothing, so deep branches stop moving right.
        // For example, with root padding 0 and paddingLeft 40 px, a level 3 child adds 40 px and a
        // level 5 child adds 0 px.
        if (item.getLevel() <5) {
            convertView.setPadding(inflateroot.getPaddingLeft() + paddingLeft,0,0,0);
        }
        // Level modulo 8 picks one of eight circle drawables, so colours repeat every eight
        // levels. For example, level 9 gives 1 and therefore circle_level2. A negative level gives
        // a negative remainder and falls to the default.
        int level=item.getLevel() % 8;
        Log.v("Level", "LEvel= " + level);
        switch (level) {
            case 0:
                imgselector.setBackgroundResource(R.drawable.circle_level1);
                break;
            case 1:
                imgselector.setBackgroundResource(R.drawable.circle_level2);
                break;
            case 2:
                imgselector.setBackgroundResource(R.drawable.circle_level3);
                break;
            case 3:
                imgselector.setBackgroundResource(R.drawable.circle_level4);
                break;
            case 4:
                imgselector.setBackgroundResource(R.drawable.circle_level5);
                break;
            case 5:
                imgselector.setBackgroundResource(R.drawable.circle_level6);
                break;
            case 6:
                imgselector.setBackgroundResource(R.drawable.circle_level7);
                break;
            case 7:
                imgselector.setBackgroundResource(R.drawable.circle_level8);
                break;
            default:
                imgselector.setBackgroundResource(R.drawable.circle_level1);
                break;
        }
        // A parent shows "own (branch)" when both counts are positive, only its own count when
        // that alone is positive, and " (branch)" when only the branch count is. For example, 3
        // and 12 give "3 (12)" and 0 and 5 give " (5)". A leaf shows its own count only. INVISIBLE
        // keeps the label's space, so rows stay aligned.
        if (item.getLevel() <= limitLevel) {
            if (item.getHas_children().equals("true")) {

                if (item.getNum_pwds() > 0 || item.getNum_pwds_branch() > 0) {

                    qtt.setVisibility(View.VISIBLE);
                    if (item.getNum_pwds() > 0 && item.getNum_pwds_branch() > 0) {
                        qtt.setText(item.getNum_pwds() + " (" + item.getNum_pwds_branch() + ")");
                    } else if (item.getNum_pwds() > 0) {
                        qtt.setText("" + item.getNum_pwds());
                    } else {
                        qtt.setText(" (" + item.getNum_pwds_branch() + ")");
                    }

                } else {
                    qtt.setVisibility(View.INVISIBLE);
                }

            } else {

                if (item.getNum_pwds() > 0) {
                    qtt.setVisibility(View.VISIBLE);
                    qtt.setText("" + item.getNum_pwds());
                } else {
                    qtt.setVisibility(View.INVISIBLE);
                }
            }
        }else {
            qtt.setVisibility(View.INVISIBLE);
        }
        if(item.getArchived().equals("true"))
        {
            tipo1.setImageResource(R.drawable.btn_archived_on);
        }
        else
        {
            tipo1.setImageResource(0);
        }

        if(item.getFavorite().equals("true"))
        {
            tipo2.setImageResource(R.drawable.btn_favourites_on);
        }
        else
        {
            tipo2.setImageResource(0);
        }
        tvValue.setText(item.getName());

        // These values are raw pixels and are not converted from dp.
        arrowView.setPadding(20, 10, 10, 10);
        // Leaves and rows beyond limitLevel get no arrow and no listener. Otherwise the arrow and
        // the child container follow item.isActive. Because the flag lives on the Item_Menu,
        // expansion survives a rebuild from the same list.
        if (!item.getHas_children().equals("true")) {
            arrowView.setVisibility(View.INVISIBLE);
            arrowView.setOnClickListener(null);
            avi.setVisibility(View.INVISIBLE);
            avi.hide();
        } else {
            if (item.getLevel() > limitLevel) {
                arrowView.setVisibility(View.INVISIBLE);
                arrowView.setOnClickListener(null);
                avi.setVisibility(View.INVISIBLE);
                avi.hide();
            }else {
                arrowView.setVisibility(View.VISIBLE);
                avi.setVisibility(View.INVISIBLE);
                avi.hide();
                if (item.isActive()) {
                    inflateSubView.setVisibility(View.VISIBLE);

                    arrowView.setIconText(p.getResources().getString(R.string.ic_keyboard_arrow_up));
                } else {
                    inflateSubView.setVisibility(View.GONE);
                    arrowView.setIconText(p.getResources().getString(R.string.ic_keyboard_arrow_down));
                }
                // A tap collapses an open node. If children are already loaded, it expands at
                // once. Otherwise it starts a fetch, showing the spinner in place of the arrow. If
                // another fetch is running, the tap does nothing. The node becomes active only
                // when its last child is attached.
                arrowView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (item.isActive()) {
                            item.setActive(false);
                            inflateSubView.setVisibility(View.GONE);
                            arrowView.setIconText(p.getResources().getString(R.string.ic_keyboard_arrow_down));
                        } else {
                            if (item.getListItemsMenu().size() > 0) {
                                item.setActive(true);
                                inflateSubView.setVisibility(View.VISIBLE);
                                arrowView.setIconText(p.getResources().getString(R.string.ic_keyboard_arrow_up));
                            } else {
                                if (!isLoadingSubMenu) {
                                    isLoadingSubMenu = true;
                                    arrowView.setVisibility(View.INVISIBLE);
                                    avi.setVisibility(View.VISIBLE);
                                    avi.show();
                                    GetMenuItem(item, inflateSubView, avi, arrowView);

                                }
                            }
                        }
                    }
                });
            }
        }
        // Rows are clickable unless the role is "Read only". A click stores the id in the shared
        // Constantes.idDetall, then asks the activity for the project's details and calls its
        // project reload.
        if(!Constantes.UserRole.equals("Read only")) {
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Constantes.idDetall = item.getId();

                    p.GetProjectDetalle(Constantes.idDetall, false, projectsFragment);
                    p.getProjectsWithoutMove(false);
                }
            });
        }

        // The view is added inside a UI-thread runnable because this method also runs from the
        // build task's background thread. The children are built inside the same runnable, so a
        // parent row is attached before its subtree.
        p.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                inflateParent.addView(convertView);
                // Only the final child of a fetched batch opens the parent container, marks
                // parentItem active and turns its arrow up. When a spinner was passed, it also
                // hides the spinner and releases isLoadingSubMenu.
                if(last)
                {
                    inflateParent.setVisibility(View.VISIBLE);
                    if(parentItem!=null) parentItem.setActive(true);
                    if(arrowViewParent!=null) {
                        arrowViewParent.setIconText(p.getResources().getString(R.string.ic_keyboard_arrow_up));
                        arrowViewParent.setVisibility(View.VISIBLE);
                    }
                    if(aviParent!=null) {
                        aviParent.setVisibility(View.INVISIBLE);
                        aviParent.hide();
                        isLoadingSubMenu = false;
                    }
                }

                // Each child queues its own runnable, so a loaded subtree is attached level by
                // level from the top.
                if (item.getListItemsMenu() != null && item.getListItemsMenu().size() > 0) {
                    for (Item_Menu subitem : item.getListItemsMenu()) {
                        inflateSubItem(subitem, item, inflateSubView, null, null, false);
                    }
                }

            }
        });

    }

    /**
     * Top-level counterpart of inflateSubItem. It adds the row to inflateroot, applies no extra
     * padding and no limitLevel check, and takes no completion arguments. Its arrow still fetches
     * children through GetMenuItem like any other expandable row.
     */
    private void inflateItem(final Item_Menu item)
    {
        final RelativeLayout convertView = (RelativeLayout)layoutInflater.inflate(R.layout.projects_tree_element, inflateroot, false);
        final LinearLayout inflateSubView = (LinearLayout)convertView.findViewById(R.id.inflateSubItems);
        final PrintView arrowView=(PrintView)convertView.findViewById(R.id.arrow);
        TextView tvValue = (TextView)convertView.findViewById(R.id.node_value);
        tvValue.setTypeface(p.getTipoLight());
        TextView qtt=(TextView)convertView.findViewById(R.id.qtt);
        qtt.setTypeface(p.getTipoLight());
        ImageView tipo1=(ImageView)convertView.findViewById(R.id.tipo1);
        ImageView tipo2=(ImageView)convertView.findViewById(R.id.tipo2);
        final AVLoadingIndicatorView avi = (AVLoadingIndicatorView)convertView.findViewById(R.id.avi);


        ImageView imgselector = (ImageView)convertView.findViewById(R.id.imgselector);
        Log.v("Level", "Padding inflateroot= " + inflateroot.getPaddingLeft());

        int level=item.getLevel() % 8;
        Log.v("Level", "LEvel= " + level);
        switch (level)
        {
            case 0:
                imgselector.setBackgroundResource(R.drawable.circle_level1);
                break;
            case 1:
                imgselector.setBackgroundResource(R.drawable.circle_level2);
                break;
            case 2:
                imgselector.setBackgroundResource(R.drawable.circle_level3);
                break;
            case 3:
                imgselector.setBackgroundResource(R.drawable.circle_level4);
                break;
            case 4:
                imgselector.setBackgroundResource(R.drawable.circle_level5);
                break;
            case 5:
                imgselector.setBackgroundResource(R.drawable.circle_level6);
                break;
            case 6:
                imgselector.setBackgroundResource(R.drawable.circle_level7);
                break;
            case 7:
                imgselector.setBackgroundResource(R.drawable.circle_level8);
                break;
            default:
                imgselector.setBackgroundResource(R.drawable.circle_level1);
                break;
        }

        // Uses the same count rule as the child rows. For example, 2 own and 0 branch gives "2".
        if (item.getHas_children().equals("true")) {


            if(item.getNum_pwds()>0 || item.getNum_pwds_branch()>0) {

                qtt.setVisibility(View.VISIBLE);
                if (item.getNum_pwds() > 0 && item.getNum_pwds_branch() > 0) {
                    qtt.setText(item.getNum_pwds() + " (" + item.getNum_pwds_branch()+")");
                } else {
                    if (item.getNum_pwds() > 0) {
                        qtt.setText("" + item.getNum_pwds());
                    } else {
                        qtt.setText(" (" + item.getNum_pwds_branch()+")");
                    }
                }
            }
            else
            {
                qtt.setVisibility(View.INVISIBLE);
            }

        } else {
            if(item.getNum_pwds()>0) {
                qtt.setVisibility(View.VISIBLE);
                qtt.setText("" + item.getNum_pwds());
            }
            else
            {
                qtt.setVisibility(View.INVISIBLE);
            }
        }

        if(item.getArchived().equals("true"))
        {
            tipo1.setImageResource(R.drawable.btn_archived_on);
        }
        else
        {
            tipo1.setImageResource(0);
        }

        if(item.getFavorite().equals("true"))
        {
            tipo2.setImageResource(R.drawable.btn_favourites_on);
        }
        else
        {
            tipo2.setImageResource(0);
        }
        tvValue.setText(item.getName());

        arrowView.setPadding(20, 10, 10, 10);
        if (!item.getHas_children().equals("true")) {
            arrowView.setVisibility(View.INVISIBLE);
            arrowView.setOnClickListener(null);
            avi.setVisibility(View.INVISIBLE);
            avi.hide();
        } else {

            arrowView.setVisibility(View.VISIBLE);
            avi.setVisibility(View.INVISIBLE);
            avi.hide();
            if (item.isActive())
            {
                inflateSubView.setVisibility(View.VISIBLE);

                arrowView.setIconText(p.getResources().getString(R.string.ic_keyboard_arrow_up));
            }
            else
            {
                inflateSubView.setVisibility(View.GONE);
                arrowView.setIconText(p.getResources().getString(R.string.ic_keyboard_arrow_down));
            }
            arrowView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(item.isActive())
                    {
                        item.setActive(false);
                        inflateSubView.setVisibility(View.GONE);
                        arrowView.setIconText(p.getResources().getString(R.string.ic_keyboard_arrow_down));
                    }
                    else
                    {
                        if(item.getListItemsMenu().size()>0) {
                            item.setActive(true);
                            inflateSubView.setVisibility(View.VISIBLE);
                            arrowView.setIconText(p.getResources().getString(R.string.ic_keyboard_arrow_up));
                        }
                        else 
                        {
                            if(!isLoadingSubMenu) {
                                isLoadingSubMenu = true;
                                arrowView.setVisibility(View.INVISIBLE);
                                avi.setVisibility(View.VISIBLE);
                                avi.show();
                                GetMenuItem(item, inflateSubView, avi, arrowView);
                            }
                        }
                    }
                }
            });
        }
        if(!Constantes.UserRole.equals("Read only")) {
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Constantes.idDetall = item.getId();

                    p.GetProjectDetalle(Constantes.idDetall, false, projectsFragment);
                    p.getProjectsWithoutMove(false);
                }
            });
        }
        // Attaches the top-level row first, then builds its already loaded children into the row's
        // own container.
        p.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                inflateroot.addView(convertView);
                if (item.getListItemsMenu() != null && item.getListItemsMenu().size() > 0) {
                    for (Item_Menu subitem : item.getListItemsMenu()) {
                        inflateSubItem(subitem, item, inflateSubView, null, null, false);
                    }
                }
            }
        });


    }


    /**
     * Marks every descendant of item inactive, depth first. It recurses into each child before
     * clearing that child's flag, and item itself keeps its flag.
     */
    private void setAllSubItemsNotActive(Item_Menu item)
    {
        for (Item_Menu itemMenu : item.getListItemsMenu()) {
            if (item.getListItemsMenu() != null && item.getListItemsMenu().size() > 0) {

                setAllSubItemsNotActive(itemMenu);
            }
            itemMenu.setActive(false);
        }
    }

    // Restores the arrow and unlocks sub-menu loading when no children could be loaded
    private void stopLoadingSubMenu(AVLoadingIndicatorView avi, PrintView arrowView)
    {
        avi.setVisibility(View.INVISIBLE);
        avi.hide();
        arrowView.setVisibility(View.VISIBLE);
        isLoadingSubMenu = false;
    }

    /**
     * Fetches the children of item by id, using the credentials stored in Constantes. Each child's
     * level is set to the parent's level plus one, so indent, colour and limitLevel apply to it.
     * The list is stored on item so later taps expand it without a fetch, and each child is then
     * inflated. An empty reply, an HTTP error or a failure releases the lock and leaves the list
     * empty, so the next tap retries.
     */
    private void GetMenuItem(final Item_Menu item, final LinearLayout inflateSubItems, final AVLoadingIndicatorView avi,
                             final PrintView arrowView)
    {
        Log.i("GroupView", "GetMenuItem item.name= " + item.getName());
        Log.i("GroupView", "GetMenuItem item.id= " + item.getId());
        Constantes.MenuService service =
                ServiceGenerator.createService(Constantes.MenuService.class, Constantes.loginuser, Constantes.loginpassword);
        // The numeric id is turned into the path string by concatenating it with an empty string.
        Call<List<Item_Menu>> call = service.GetMenu(item.getId() + "");
        call.enqueue(new Callback<List<Item_Menu>>() {
            @Override
            public void onResponse(Call<List<Item_Menu>> call, Response<List<Item_Menu>> response) {
                Log.i("GroupView", "GetMenuItem= " + response.raw().toString());
                if (response.isSuccessful()) {
                    List<Item_Menu> items = response.body();
                    if(items!=null && items.size()>0) {
                        Log.i("GroupView", "items.size()= " + items.size());
                        for (Item_Menu subitem: items) {
                            subitem.setLevel(item.getLevel() + 1);
                        }
                        item.setListItemsMenu(items);

                        // Only the last index passes true. For example, with 3 children, indices 0
                        // and 1 pass false and index 2 passes true and finishes the load.
                        for (int i = 0; i < items.size(); i++) {
                            if (i == items.size() - 1) {
                                inflateSubItem(items.get(i), item, inflateSubItems, avi, arrowView, true);
                            } else {
                                inflateSubItem(items.get(i), item, inflateSubItems, avi, arrowView, false);
                            }
                        }
                    }
                    else
                    {
                        stopLoadingSubMenu(avi, arrowView);
                    }
                } else {
                    // The error body is parsed only to log its message.
                    APIError error = ErrorUtils.parseError(response);
                    Log.i("GetMenuItem", "error message= " + error.message());
                    stopLoadingSubMenu(avi, arrowView);
                }
            }

            @Override
            public void onFailure(Call<List<Item_Menu>> call, Throwable t) {
                Log.i("GetMenuItem", "Error= " + t.getMessage());
                stopLoadingSubMenu(avi, arrowView);
            }
        });

    }
    /**
     * Removes the button's listener, then spins the icon from 360 to 0 degrees in 300 ms with
     * linear timing. The set's end listener replays a fresh rotation until finishrefresh is true,
     * so the spin lasts until the reload ends and its current turn completes. UpdateMenu then
     * starts the reload.
     */
    void Refresh()
    {
        // Without a listener, taps during a refresh do nothing. The button is re-armed by
        // InitTaskInflateViews.onPostExecute or by refreshData(false).
        btn_refresh.setOnClickListener(null);
        finishrefresh = false;
        final AnimatorSet eliceSet = new AnimatorSet();
        final TimeInterpolator inter=new LinearInterpolator();

        ValueAnimator rotateElice  = ObjectAnimator.ofFloat(btn_refresh, "rotation",  360, 0);
        rotateElice.setDuration(300);
        rotateElice.setInterpolator(inter);
        eliceSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if(!finishrefresh) {
                    final TimeInterpolator inter = new LinearInterpolator();

                    ValueAnimator rotateElice = ObjectAnimator.ofFloat(btn_refresh, "rotation", 360, 0);
                    rotateElice.setDuration(300);
                    rotateElice.setInterpolator(inter);
                    eliceSet.play(rotateElice);
                    eliceSet.start();
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) {

            }
            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        eliceSet.play(rotateElice);
        eliceSet.start();
        UpdateMenu update = new UpdateMenu();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The cast passes a null varargs array unambiguously to executeOnExecutor.
            update.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[])null);
        } else {
            update.execute();
        }
    }
    /**
     * Requests the top level with parent id "0" and replaces the shared Constantes.items_menu with
     * the reply. The expansion flags of the old items go with them. A successful reply, even an
     * empty one, calls refreshData(true). An HTTP error or a network failure calls
     * refreshData(false).
     */
    public  void GetRootMenuItem() {
        Log.i("Loading","GetRootMenuItem");
        Constantes.MenuService service =
                ServiceGenerator.createService(Constantes.MenuService.class, Constantes.loginuser, Constantes.loginpassword);
        Call<List<Item_Menu>> call = service.GetMenu("0");
        call.enqueue(new Callback<List<Item_Menu>>() {
            @Override
            public void onResponse(Call<List<Item_Menu>> call, Response<List<Item_Menu>> response) {
                Log.i("login", response.raw().toString());
                if (response.isSuccessful()) {
                    Log.i("Loading","onResponse isSuccessful");
                    Constantes.items_menu  = response.body();

                    if(Constantes.items_menu!=null && Constantes.items_menu.size()>0)
                    {
                        Log.i("Loading","GetRootMenuItem items.size()= " + Constantes.items_menu.size());

                        refreshData(true);

                    }
                    else
                    {
                        // A null body is kept as an empty list, so the rebuild and the next
                        // reload's clear have a list to work on.
                        if (Constantes.items_menu == null) {
                            Constantes.items_menu = new ArrayList<Item_Menu>();
                        }
                        refreshData(true);
                    }
                } else {
                    Log.i("Loading","onResponse error");
                    Log.i("error message", ErrorUtils.parseError(response).message());
                    refreshData(false);
                }
            }

            @Override
            public void onFailure(Call<List<Item_Menu>> call, Throwable t) {
                Log.i("Loading","onFailure error");
                Log.d("Error", "" + t.getMessage());
                refreshData(false);
            }

        });

    }
    /**
     * On true, starts a new build task that clears inflateroot and rebuilds it from
     * Constantes.items_menu. On false, shows a toast, ends the spin loop, dismisses the dialog and
     * re-arms the refresh button. UpdateMenu has already cleared the list and the rows, so after a
     * failed reload the tree stays empty until a refresh succeeds.
     */
    public void refreshData(boolean correcte)
    {

        if(correcte) {
            inflateViewsTask = new InitTaskInflateViews();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                inflateViewsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
            } else {
                inflateViewsTask.execute(p);
            }
        }
        else
        {
            Toast.makeText(p,"Error loading menu",Toast.LENGTH_SHORT).show();
            finishrefresh = true;
            p.progress.dismiss();
            btn_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("MenuVisible","finishrefresh= "+finishrefresh);
                    if(finishrefresh) Refresh();
                }
            });
        }

    }
    /**
     * First step of a refresh. Up to KitKat it shows a progress dialog, then it clears the shared
     * list and the root rows on the UI thread before the fetch starts.
     */
    class UpdateMenu extends AsyncTask<String, String, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("Menu","onPreExecute");
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                p.progress = ProgressDialog.show(p, "", "Loading Menu", true);
                p.progress.show();
            }
            // The clear runs before GetRootMenuItem swaps in the new list, so rows removed from
            // the server do not linger.
            Constantes.items_menu.clear();
            inflateroot.removeAllViews();

        }
        @Override
        protected Integer doInBackground(String... params) {

            // GetRootMenuItem only enqueues the call and returns. This task therefore ends before
            // the reply arrives, and refreshData drives the rest of the refresh.
            GetRootMenuItem();

            return null;
        }
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);


        }

    }
    /**
     * Empties the root container, makes sure a progress dialog is showing and builds every row
     * through loadMenu. It then dismisses the dialog, sets finishrefresh and re-arms the refresh
     * button. Both the first build and every successful refresh use it.
     */
    protected class InitTaskInflateViews extends AsyncTask<Context, Integer, Boolean>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            inflateroot.removeAllViews();
            // A new dialog is created only when the current one is not showing, so a dialog opened
            // by UpdateMenu is reused. p.progress must already exist here.
            if(!p.progress.isShowing()) p.progress = ProgressDialog.show(p, "", "Loading Data", true);
            Log.v("PutDatos","InitTaskInflateViews");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Boolean doInBackground(Context... params) {

            loadMenu();
            return true;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            p.progress.dismiss();
            // Setting finishrefresh stops the spin loop after its current turn and makes the next
            // tap call Refresh.
            finishrefresh = true;
            btn_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("MenuVisible","finishrefresh= "+finishrefresh);
                    if(finishrefresh) Refresh();
                }
            });
        }
    }
    /**
     * Recursively detaches backgrounds and images from a view tree and empties each ViewGroup
     * after its children have been handled. A null view does nothing, and errors thrown while
     * clearing are swallowed so the walk continues.
     */
    public static void unbindDrawables(View view) {
        if(view!=null) {
            try {
                if (view.getBackground() != null) {
                    try {
                        Log.v("Unbind", "view.getBackground()");
                        // Clearing the callback drops the drawable's reference back to this view.
                        view.getBackground().setCallback(null);
                        // setBackground exists from Jelly Bean on. Earlier versions use
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            view.setBackground(null);
                        } else {
                            view.setBackgroundDrawable(null);
                        }
                    } catch (NoSuchMethodError e) {
                    }

                }
                // The image is cleared as a bitmap, a drawable and a resource, so none of the
                // three kinds stays set.
                if (view instanceof ImageView) {
                    (((ImageView) view)).setImageBitmap(null);
                    (((ImageView) view)).setImageDrawable(null);
                    (((ImageView) view)).setImageResource(0);
                }
            } catch (Exception e) {
            }
            // No children are removed inside this loop, so the indices stay stable while it
            // recurses.
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                // AdapterView's children belong to its adapter, and calling removeAllViews on it
                // throws UnsupportedOperationException.
                if (!(view instanceof AdapterView)) {
                    ((ViewGroup) view).removeAllViews();
                }
            }
        }
    }
    /**
     * Releases the drawables of the whole fragment view. Resetting isVisible lets a recreated view
     * trigger the build again on its first layout.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.v("PutDatos", "onDestroyView");
        if(view!=null) unbindDrawables(view);
        isVisible = false;
    }
}
