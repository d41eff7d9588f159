/*
 * Searches projects on the server and lists the matches, with an inner adapter that draws each
 * row's name, manager, update date, favourite star and tags. A search starts either from the
 * keyboard's search action or, on creation, from a term stored in MainActivity.termSearch. Search
 * clears the rows and enqueues a Retrofit call. The callbacks apply a reply only while the term it
 * was sent for still equals stringterm, so stringterm must be set before Search is called. The
 * fragment and adapter share the items list until a reply replaces it, which is why every change
 * goes through setListItems before notifyDataSetChanged.
 */
package com.brilazo.tpm;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.lujun.androidtagview.TagContainerLayout;

import com.brilazo.tpm.Items.Item_Project;
import com.brilazo.tpm.webservice.ErrorUtils;
import com.brilazo.tpm.webservice.ServiceGenerator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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
 * List screen that searches projects on the server. The last submitted term is kept in stringterm
 * so replies for an older term can be dropped. Cancel, or a failed search, clears it.
 */
public class Fragment_Search_Project extends ListFragment implements View.OnClickListener,TextView.OnEditorActionListener  {

    View view;
    MainActivity p;
    EditText value_search;
    ImageView btn_cancel, btn_back;
    /**
     * Handed to the adapter at creation; onResponse points this field at the response body, so the
     * adapter must be given the new list again after each reply.
     */
    List<Item_Project> items = new ArrayList<Item_Project>();
    Adapter_ActiveProjectIn adapter;
    /**
     * Last submitted term, starting empty; it decides whether a new request is needed and whether
     * a reply is still wanted.
     */
    String stringterm = "";
    TextView no_results;
    /**
     * Becomes true at the end of onCreateView; onClick ignores taps until then.
     */
    boolean isVisible = false;


    public View onCreateView( LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_search, container, false);
        p = (MainActivity) getActivity();

        btn_back = (ImageView) view.findViewById(R.id.btn_back);
        btn_cancel = (ImageView) view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);
        btn_back.setOnClickListener(this);

        no_results = (TextView) view.findViewById(R.id.no_results);
        no_results.setTypeface(p.getTipoLight());
        no_results.setText(p.getString(R.string.no_project));

        value_search = (EditText) view.findViewById(R.id.value_search);
        value_search.setTypeface(p.getTipoLight());
        value_search.setOnEditorActionListener(this);
        // Focus and the soft keyboard are requested 300 ms later, giving the new view time to
        // attach before the keyboard is asked for.
        value_search.postDelayed(new Runnable() {
            @Override
            public void run() {
                value_search.requestFocus();
                InputMethodManager imm = (InputMethodManager) p.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(value_search, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);
        value_search.setHint("Search Projects");

        // Returning false passes every key event on to the default handling, so this listener
        // changes nothing.
        value_search.setOnKeyListener( new View.OnKeyListener()
        {
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                return false;
            }
        } );

        adapter = new Adapter_ActiveProjectIn(getActivity(),items);
        setListAdapter(adapter);

        // Replays the term kept on MainActivity; stringterm is set first so the reply passes the
        // current-term check in the callbacks.
        if (MainActivity.termSearch.length() > 0) {

            try {
                stringterm = MainActivity.termSearch;
                Search(MainActivity.termSearch);
            }catch (Exception e1) {
                Log.d("searchproject", e1.getMessage());
            }
            // Setting the text here does not fire onEditorAction, so no second request is sent for
            // the restored term.
            value_search.setText(MainActivity.termSearch);
        }

        isVisible = true;
        return view;
    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Only the search action is handled; returning false leaves the editor's default handling
        // in place.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            no_results.setVisibility(View.GONE);
            p.hideKeyboard(value_search);

            // A request is sent only for non-empty text that differs from the last term, so
            // submitting "alpha" twice sends one request. Empty text after a search, with
            // stringterm "alpha" and text "", falls to the else branch, which clears the rows and
            // stores "". Repeating the same non-empty term does nothing beyond hiding the
            // no-results text.
            if (value_search.getText().toString().length() > 0 && !stringterm.equals(value_search.getText().toString())) {
                try {
                    stringterm = value_search.getText().toString();
                    Search(value_search.getText().toString());
                }catch (Exception e) {
                    Log.d("Searchproject", e.getMessage());
                }
                stringterm =  value_search.getText().toString();

            } else {
                if (!stringterm.equals(value_search.getText().toString())) {
                    items.clear();
                    adapter.setListItems(items);
                    stringterm = value_search.getText().toString();
                    getListView().invalidate();
                    adapter.notifyDataSetChanged();
                }
            }
        }
        return false;
    }




    @Override
    public void onClick(View v) {

        // Cancel empties the text, term and rows; since stringterm becomes "", a reply still in
        // flight for the old term is dropped.
        if (isVisible) {
            switch (v.getId()) {
                case R.id.btn_cancel:
                    value_search.setText("");
                    stringterm = "";
                    items.clear();
                    adapter.setListItems(items);
                    getListView().invalidate();
                    adapter.notifyDataSetChanged();

                    break;

                case R.id.btn_back:
                    p.hideSoftKeyboard();
                    // Clearing the shared term keeps the next opening of this screen from
                    // replaying the old search.
                    MainActivity.termSearch = "";
                    p.openCloseMenu(true);
                    break;
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Read-only users cannot open a project's detail, so the tap does nothing for them; the id
        // is also stored on Constantes before the detail request.
        if (!Constantes.UserRole.equals("Read only")) {

            Constantes.idDetall = items.get(position).getId();
            p.GetProjectDetalle(Constantes.idDetall, false, null);

        }

    }


    /**
     * The term is final so the callbacks can compare it with stringterm when the reply arrives.
     * The rows are emptied at once, so old matches vanish while the request is pending.
     */
    void Search(final String term){

        items.clear();
        adapter.setListItems(items);
        adapter.notifyDataSetChanged();

        String termencoded = "";
        try {
            // The term is URL-encoded as UTF-8 before it goes to the service; for example "a b"
            // becomes "a+b".
            termencoded = URLEncoder.encode(term, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        // A service is built per search with the stored login credentials; enqueue runs the
        // request asynchronously and the callbacks run later.
        final Constantes.ProjectsDetallSearchService service = ServiceGenerator.createService(Constantes.ProjectsDetallSearchService.class, Constantes.loginuser, Constantes.loginpassword);
        Call<List<Item_Project>> call = service.ProjectSearch(termencoded);

        call.enqueue(new Callback<List<Item_Project>>() {
            @Override
            public void onResponse(Call<List<Item_Project>> call, Response<List<Item_Project>> response) {
                Log.i("SearchProject", response.raw().toString());

                if (response.isSuccessful()) {
                    // ignore responses for a term that is no longer the current one
                    if (stringterm.equals(term)) {

                        // The old list is emptied before the field is pointed at the response
                        // body, because the adapter may still hold that old list.
                        items.clear();
                        items = response.body();

                        // Zero matches shows the no-results text; the rows are then set again
                        // below with the same empty list.
                        if (items.size() == 0) {
                            items.clear();
                            adapter.setListItems(items);
                            adapter.notifyDataSetChanged();
                            no_results.setVisibility(View.VISIBLE);
                        }

                        // getListView throws an IllegalStateException when the fragment's content
                        // view does not exist, for example after the screen was closed; the catch
                        // swallows it.
                        try {
                            getListView().invalidate();
                            adapter.setListItems(items);
                            adapter.notifyDataSetChanged();
                            Log.i("SearchPassword", "notifyDataSetChanged= ");
                        }catch (Exception  e1){
                        }

                    }
                }else {
                    // An unsuccessful HTTP status for the current term is shown the same way as zero
                    // matches, and the term is forgotten so it can be searched again.
                    try {
                        if (stringterm.equals(term)) {
                            stringterm = "";
                            items.clear();
                            adapter.setListItems(items);
                            adapter.notifyDataSetChanged();
                            no_results.setVisibility(View.VISIBLE);
                        }
                    }catch (Exception  e){

                    }
                    // Logs the message that ErrorUtils parses from the failed response.
                    Log.i("error message", ErrorUtils.parseError(response).message());
                }

            }

            @Override
            public void onFailure(Call<List<Item_Project>> call, Throwable t) {
                // Network or parse failures for the current term also end in an empty list with
                // the no-results text, and forget the term.
                try {
                    if (stringterm.equals(term)) {
                        stringterm = "";
                        items.clear();
                        adapter.setListItems(items);
                        adapter.notifyDataSetChanged();
                        no_results.setVisibility(View.VISIBLE);
                    }
                }catch (Exception  e1) {

                }
                Log.d("Error", "" + t.getMessage());
            }
        });



    }





    ///////////////////////////////// ADAPTER /////////////////////////////////////
    ///////////////////////////////// ADAPTER /////////////////////////////////////
    ///////////////////////////////// ADAPTER /////////////////////////////////////
    public class Adapter_ActiveProjectIn extends BaseAdapter {

        Context context;
        /**
         * Rows shown; swapped by setListItems, so it may differ from the fragment's items field
         * between calls.
         */
        List<Item_Project> rowItem;
        MainActivity p;


        /**
         * The context is cast to MainActivity, so the adapter must be created with that activity.
         */
        public Adapter_ActiveProjectIn(Context context, List<Item_Project> items) {
            this.context = context;
            rowItem = items;
            p = (MainActivity) context;
        }

        /**
         * Only swaps the reference; callers must call notifyDataSetChanged for the list to redraw.
         */
        public void setListItems(List<Item_Project> list) {
            rowItem = list;
        }

        @Override
        public int getCount() {
            // A null list, such as a null response body, counts as zero rows.
            return rowItem == null ? 0 : rowItem.size();

        }

        @Override
        public Object getItem(int position) {
            try {
                return rowItem.get(position);
            } catch (Exception e) {
                // An out-of-range position yields a boxed 0 instead of throwing.
                return 0;
            }
        }

        @Override
        public long getItemId(int position) {
            try {
                // Uses the row's index in the list; for an out-of-range position getItem returns
                // 0, which indexOf does not find, giving -1.
                return rowItem.indexOf(getItem(position));
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * Holder for the list items.
         */
        class ViewHolder {
            public TextView project_name;
            public TextView txt_user, txt_updated;
            public RelativeLayout relmanaged, relupdated;
            public ImageView fav;
            public TagContainerLayout relTags;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final Item_Project item = rowItem.get(position);

            ViewHolder holder = null;
            // Views are inflated once and their children cached in a ViewHolder tag; recycled rows
            // reuse the holder and are overwritten below.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.adapter_activeproject, null);

                p = (MainActivity) context;
                holder.project_name = (TextView) convertView.findViewById(R.id.project_name);
                holder.txt_user = (TextView) convertView.findViewById(R.id.txt_user);

                holder.txt_updated = (TextView) convertView.findViewById(R.id.txt_updated);

                holder.fav = (ImageView) convertView.findViewById(R.id.btn_fav);
                holder.relmanaged = (RelativeLayout) convertView.findViewById(R.id.relmanaged);
                holder.relupdated = (RelativeLayout) convertView.findViewById(R.id.relupdated);

                holder.relTags = (TagContainerLayout) convertView.findViewById(R.id.relTags);

                holder.project_name.setTypeface(p.getTipoSemiBold());
                holder.txt_user.setTypeface(p.getTipoLight());
                holder.txt_updated.setTypeface(p.getTipoLight());

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();

            }


            holder.project_name.setText(item.getName());
            holder.txt_updated.setText(item.getUpdated_on());
            // The manager object is read without a null check, so each project is expected to
            // carry one.
            holder.txt_user.setText("Managed by " + item.getManaged_by().getName());

            try {
                // The input pattern uses hh, a 12-hour clock field. If parsing fails, the raw
                // updated_on text set just above stays on screen.
                SimpleDateFormat formatin = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", new Locale("en", "US"));
                SimpleDateFormat formatout = new SimpleDateFormat("MMM dd, yyyy", new Locale("en", "US"));
                Date date = formatin.parse(item.getUpdated_on());

                holder.txt_updated.setText("Updated " +formatout.format(date));

            } catch (ParseException e) {
                e.printStackTrace();
            }



            // Favourite is kept as the string "true" or "false", not as a boolean.
            if (item.getFavorite().equals("true")) {
                holder.fav.setImageResource(R.drawable.btn_favourites_on);

            } else {
                holder.fav.setImageResource(R.drawable.btn_favourites_off);
            }

            final ViewHolder finalHolder = holder;

            // SE HA PULSADO EN LA IMAGEN DE FAVORITOS
            holder.fav.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The tap asks MainActivity to change the favourite on the server, then flips
                    // the flag and the star locally at once, without waiting for a reply.
                    if (item.getFavorite().equals("true")) {
                        p.UnsetFavoriteProject("" + item.getId());
                        item.setFavorite("false");
                        rowItem.get(position).setFavorite("false");
                        finalHolder.fav.setImageResource(R.drawable.btn_favourites_off);

                    } else {

                        p.setFavoriteProject("" + item.getId());
                        item.setFavorite("true");
                        rowItem.get(position).setFavorite("true");
                        finalHolder.fav.setImageResource(R.drawable.btn_favourites_on);
                    }
                }
            });


            List<String> tags = new ArrayList<String>();

            // Tags arrive as one comma-separated string; "red,blue" gives two chips, and since
            // split does not trim, "red, blue" gives "red" and " blue". The chip bar is hidden
            // when the string is null or empty.
            if  (item.getTags() != null && item.getTags().length() > 0) {
                holder.relTags.setVisibility(View.VISIBLE);

                String stringArray[] = item.getTags() .split(",");
                for (int i = 0; i < stringArray.length; i++) {
                    tags.add(stringArray[i]);
                }

                holder.relTags.setTagTypeface(p.getTipoLight());
                holder.relTags.setGravity(Gravity.CENTER_VERTICAL);
                holder.relTags.setTagBdDistance(3f);
                holder.relTags.setTagVerticalPadding(p.getPixelsfromDp(7));
                holder.relTags.setTagHorizontalPadding(p.getPixelsfromDp(7));
                holder.relTags.setTags(tags);


            } else {
                holder.relTags.setVisibility(View.GONE);
            }

            return convertView;
        }

    }


}
