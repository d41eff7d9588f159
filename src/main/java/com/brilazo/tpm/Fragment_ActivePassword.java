/*
 * Shows the passwords of the kind named by MainActivity.tipo ("Active", "Favorite" or "Archived")
 * in a list backed by the shared list Constantes.items_password through Adapter_ActivePassword.
 * The first page arrives through NotifyAdapter, which replaces the shared list's contents.
 * ShowProgressbar may be called before the view exists, and it retries until the view does. When
 * scrolling stops at the end of the list, the next page is requested from the matching Retrofit
 * service; page, loadingPage and lastPage keep requests from overlapping or running on forever,
 * and addAdapterPage appends each result. Tapping a row opens its detail through MainActivity,
 * asking first for a reason when the entry is locked and SearchReason returns null for its id.
 */
package com.brilazo.tpm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilazo.tpm.Items.Item_Password;
import com.brilazo.tpm.Items.Item_Reason;
import com.brilazo.tpm.adapter.Adapter_ActivePassword;
import com.brilazo.tpm.webservice.ErrorUtils;
import com.brilazo.tpm.webservice.ServiceGenerator;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Fragment_ActivePassword extends ListFragment implements View.OnClickListener {

    View view;
    MainActivity p;
    TextView txtHeader;
    ImageView menuHeader;
    ImageView buscarHeader;
    TextView no_results;
    Adapter_ActivePassword adapter;
    AVLoadingIndicatorView progressBar;
    RelativeLayout avirel;
    /**
     * Number of the page most recently requested. It starts at 1, is raised before each
     * scroll-triggered request and is lowered again when that request fails.
     */
    int page = 1;
    /**
     * Set by addAdapterPage when a page comes back null or empty. Once true, the scroll listener
     * requests nothing more, and nothing in this class sets it back to false.
     */
    boolean lastPage = false;
    /**
     * Set by NotifyAdapter. It ends the retry loop in ShowProgressbar.
     */
    boolean loaded = false;
    /**
     * True from the moment the scroll listener starts a request until its onResponse or onFailure
     * runs, so only one page request is pending at a time.
     */
    boolean loadingPage = false;
    private FragmentManager.OnBackStackChangedListener backStackListener;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        view = inflater.inflate(
                R.layout.fragment_activepassword, container, false);
        // The hosting activity must be a MainActivity, or this cast throws a ClassCastException;
        // every later call to p relies on it.
        p = (MainActivity)getActivity();

        menuHeader = (ImageView) view.findViewById(R.id.menuHeader);
        menuHeader.setOnClickListener(this);
        buscarHeader = (ImageView) view.findViewById(R.id.buscarHeader);
        buscarHeader.setOnClickListener(this);
        avirel = (RelativeLayout) view.findViewById(R.id.avirel);
        no_results = (TextView)view.findViewById(R.id.no_results);
        no_results.setTypeface(p.getTipoLight());
        no_results.setText(p.getString(R.string.no_password));
        no_results.setVisibility(View.GONE);
        txtHeader = (TextView) view.findViewById(R.id.txtHeader);
        txtHeader.setTypeface(p.getTipoMedium());
        // Any tipo other than the three known values leaves txtHeader with whatever text the
        // layout gives it.
        if(MainActivity.tipo.equals("Active"))
            txtHeader.setText("Active Passwords");
        else if(MainActivity.tipo.equals("Favorite"))
            txtHeader.setText("Favorite Passwords");
        else if(MainActivity.tipo.equals("Archived"))
            txtHeader.setText("Archived Passwords");
        // The adapter is built over Constantes.items_password. Later steps change that list and
        // call notifyDataSetChanged rather than building a new adapter each time.
        adapter = new Adapter_ActivePassword(getActivity(),
                Constantes.items_password,this);
        setListAdapter(adapter);
        progressBar = (AVLoadingIndicatorView)view.findViewById(R.id.avi);

        // Rebuilds the adapter whenever the back stack changes, e.g. when the search fragment
        // added in onClick is removed. Any exception is printed and otherwise ignored. The
        // listener is removed again in onDestroyView.
        backStackListener =
                new FragmentManager.OnBackStackChangedListener() {
                    public void onBackStackChanged() {
                        try{
                            // When the shared list is null, the existing adapter is simply set
                            // again.
                            if(Constantes.items_password != null) {
                                adapter = new Adapter_ActivePassword(p,
                                        Constantes.items_password, getParentFragment());
                            }
                            setListAdapter(adapter);
                        }catch (Exception e){
                            System.out.println(""+e);
                        }
                    }
                };
        p.getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

        // no_results was hidden above and becomes visible here only when the shared list is null
        // or has no entries.
        if(Constantes.items_password == null)
            no_results.setVisibility(View.VISIBLE);
        else{
            if(Constantes.items_password!=null &&
                    Constantes.items_password.size() == 0)
                no_results.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addOnBackStackChangedListener in onCreateView, so a fragment whose view is
        // gone gets no more back-stack callbacks.
        p.getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The scroll listener is attached here rather than in onCreateView, because getListView
        // needs the fragment's view to exist already.
        this.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int threshold = 1;
                int count = getListView().getCount();
                if (scrollState == SCROLL_STATE_IDLE) {
                    // With threshold 1 and 20 rows, this fires once the last visible position
                    // reaches 19, i.e. the final row is on screen. It is checked only when
                    // scrolling comes to rest, only while lastPage is false and no page is loading.
                    if (getListView().getLastVisiblePosition() >= count
                            - threshold && !lastPage && !loadingPage) {
                        // The list is grown by appending to Constantes.items_password, so no load
                        // starts while that list is null.
                        if(Constantes.items_password != null) {
                            // page is raised before the request, so when page starts at 1 the
                            // first scroll-triggered load asks for page 2. page is lowered again
                            // when a request fails, so the next scroll asks for it once more.
                            loadingPage = true;
                            page++;
                            if (MainActivity.tipo.equals("Active"))
                                loadNextPageActive();
                            else if (MainActivity.tipo.equals("Favorite"))
                                loadNextPageFavorite();
                            else if (MainActivity.tipo.equals("Archived"))
                                loadNextPageArchived();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Shows the loading overlay, builds the active-password service with the stored login
     * credentials and enqueues an asynchronous request for the current page. Both callbacks clear
     * loadingPage; only success hands data on.
     */
    private void loadNextPageActive(){
        Log.v("ActivePasswords", "loadNextPageActive");
        try{
            // Errors while showing the overlay are caught and ignored, so the request is sent even
            // then.
            if(progressBar != null) {
                avirel.setVisibility(View.VISIBLE);
                progressBar.smoothToShow();
            }
        }catch (Exception ex){}
        Constantes.ActivePasswordPaginationService PasswordService =
                ServiceGenerator.createService(Constantes.ActivePasswordPaginationService.class,
                        Constantes.loginuser, Constantes.loginpassword);
        Call<List<Item_Password>> call = PasswordService.activePasswordPagination(page);
        call.enqueue(new Callback<List<Item_Password>>() {
            @Override
            public void onResponse(Call<List<Item_Password>> call, Response<List<Item_Password>> response) {
                Log.i("ActivePasswords", response.raw().toString());
                // Cleared before the branch, so the next scroll at the end can start a request
                // whatever the outcome.
                loadingPage = false;
                if (response.isSuccessful()) {
                    // addAdapterPage also hides the overlay. A null body counts as an empty page
                    // there and ends pagination.
                    addAdapterPage(response.body());
                } else {
                    // Undoes the increment from the scroll listener. If page was raised to 3 and
                    // the request is refused, page drops back to 2, and the next scroll asks for 3
                    // again.
                    page--;
                    Log.i("error message",
                            ErrorUtils.parseError(response).message());
                    try{
                        if(progressBar != null) {
                            avirel.setVisibility(View.GONE);
                            progressBar.smoothToHide();
                        }
                    }catch (Exception ex){}
                }
            }
            @Override
            public void onFailure(Call<List<Item_Password>> call, Throwable t) {
                loadingPage = false;
                // As in onResponse, a failed call returns page to its previous value, so that page
                // number is requested again later.
                page--;
                Log.d("Error", "" + t.getMessage());
                try{
                    if(progressBar != null) {
                        avirel.setVisibility(View.GONE);
                        progressBar.smoothToHide();
                    }
                }catch (Exception ex){}
            }
        });
    }

    /**
     * Works like loadNextPageActive but calls the favorite-password pagination service. The
     * overlay, page and loadingPage are handled in the same way.
     */
    private void loadNextPageFavorite(){
        try{
            if(progressBar != null) {
                avirel.setVisibility(View.VISIBLE);
                progressBar.smoothToShow();
            }
        }catch (Exception ex){}
        Constantes.FavoritePasswordPaginationService PasswordService =
                ServiceGenerator.createService(Constantes.FavoritePasswordPaginationService.class,
                        Constantes.loginuser, Constantes.loginpassword);
        Call<List<Item_Password>> call = PasswordService.favoritePasswordPagination(page);
        call.enqueue(new Callback<List<Item_Password>>() {
            @Override
            public void onResponse(Call<List<Item_Password>> call, Response<List<Item_Password>> response) {
                Log.i("project", response.raw().toString());
                loadingPage = false;
                if (response.isSuccessful()) {
                    addAdapterPage(response.body());
                } else {
                    page--;
                    Log.i("error message",
                            ErrorUtils.parseError(response).message());
                    try{
                        if(progressBar != null) {
                            avirel.setVisibility(View.GONE);
                            progressBar.smoothToHide();
                        }
                    }catch (Exception ex){}
                }
            }
            @Override
            public void onFailure(Call<List<Item_Password>> call, Throwable t) {
                loadingPage = false;
                page--;
                Log.d("Error", "" + t.getMessage());
                try{
                    if(progressBar != null) {
                        avirel.setVisibility(View.GONE);
                        progressBar.smoothToHide();
                    }
                }catch (Exception ex){}
            }
        });
    }

    /**
     * Works like loadNextPageActive but calls the archived-password pagination service. The
     * overlay, page and loadingPage are handled in the same way.
     */
    private void loadNextPageArchived(){
        try{
            if(progressBar != null) {
                avirel.setVisibility(View.VISIBLE);
                progressBar.smoothToShow();
            }
        }catch (Exception ex){}
        Constantes.ArchivedPasswordPaginationService PasswordService =
                ServiceGenerator.createService(Constantes.ArchivedPasswordPaginationService.class,
                        Constantes.loginuser, Constantes.loginpassword);
        Call<List<Item_Password>> call = PasswordService.archivedPasswordPagination(page);
        call.enqueue(new Callback<List<Item_Password>>() {
            @Override
            public void onResponse(Call<List<Item_Password>> call, Response<List<Item_Password>> response) {
                Log.i("project", response.raw().toString());
                loadingPage = false;
                if (response.isSuccessful()) {
                    addAdapterPage(response.body());
                }else {
                    page--;
                    Log.i("error message",
                            ErrorUtils.parseError(response).message());
                    try{
                        if(progressBar != null) {
                            avirel.setVisibility(View.GONE);
                            progressBar.smoothToHide();
                        }
                    }catch (Exception ex){}
                }
            }
            @Override
            public void onFailure(Call<List<Item_Password>> call, Throwable t) {
                loadingPage = false;
                page--;
                Log.d("Error", "" + t.getMessage());
                try{
                    if(progressBar != null) {
                        avirel.setVisibility(View.GONE);
                        progressBar.smoothToHide();
                    }
                }catch (Exception ex){}
            }
        });
    }

    /**
     * Appends one fetched page, or marks the end of pagination when the page is null or empty. For
     * example, a list of 20 rows becomes 40 rows after a page of 20, while an empty page sets
     * lastPage. If adapter is null, nothing happens and the overlay stays shown.
     */
    public void addAdapterPage(List<Item_Password> newitems){
        if(adapter != null) {
            Log.i("ActivePasswords", "Size retornat! = "+(newitems != null ? newitems.size() : 0));
            if(newitems != null && newitems.size()>0) {
                // Appended to the shared list in place, so the rows already shown keep their
                // positions and the new ones follow them.
                Constantes.items_password.addAll(newitems);
                adapter.notifyDataSetChanged();
                try{
                    if(progressBar != null) {
                        avirel.setVisibility(View.GONE);
                        progressBar.smoothToHide();
                    }
                }catch (Exception ex){}
            }else{
                lastPage = true;
                try{
                    if(progressBar != null) {
                        avirel.setVisibility(View.GONE);
                        progressBar.smoothToHide();
                    }
                }catch (Exception ex){}
            }
        }
    }
    /**
     * Stores the tapped entry's id in Constantes.idDetall, which the dialog's UNLOCK handler reads
     * later. It then opens the detail directly, or after asking for a reason.
     */
    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        super.onListItemClick(l, v, position, id);

        Constantes.idDetall = Constantes.items_password.get(position).getId();
        if(Constantes.list_reasons == null)
            Constantes.list_reasons = new ArrayList<>();
        // The locked flag is a string, and only the exact value "true" counts as locked. Any other
        // value, including "false", goes straight to GetPasswordDetalle with a null reason.
        if(Constantes.items_password.get(position).getLocked().equals("true")) {
            // A null result means no reason is on hand for this id, so the user is asked for one
            // in a dialog.
            if(p.SearchReason(Constantes.items_password.get(position).getId()) == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Get the layout inflater
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View reasonView = inflater.inflate(R.layout.popup_newreason, null);
                final EditText editreason = (EditText) reasonView.findViewById(R.id.value_user);
                // Focus and the keyboard are requested 300 ms later instead of at once.
                editreason.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        editreason.requestFocus();
                        p.showKeyboard(editreason);
                    }
                }, 300);
                TextView titulo_password = (TextView) reasonView.findViewById(R.id.titulo_password);
                titulo_password.setText(Constantes.items_password.get(position).getName());
                RelativeLayout relreason = (RelativeLayout) reasonView.findViewById(R.id.relreason);
                relreason.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        p.showKeyboard(editreason);
                    }
                });
                // Set the layout for the dialog
                builder.setView(reasonView)
                        .setPositiveButton("UNLOCK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Only text accepted by ComprovarTextIsSet unlocks the entry.
                                // Otherwise a toast is shown and nothing is fetched or stored.
                                if(p.ComprovarTextIsSet(editreason.getText().toString())) {
                                    p.GetPasswordDetalle(Constantes.idDetall,false,editreason.getText().toString());
                                    dialog.dismiss();
                                    // The accepted reason is stored in Constantes.list_reasons
                                    // together with the password id, after the detail request has
                                    // been sent.
                                    Item_Reason reason = new Item_Reason();
                                    reason.setId_Password(Constantes.idDetall);
                                    reason.setReason(editreason.getText().toString());
                                    Constantes.list_reasons.add(reason);
                                }else
                                    Toast.makeText(p,"Bad reason",Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.create();
                builder.show();
            }else{
                // The entry is locked but SearchReason already has a reason for it, so that reason
                // is passed on without asking again.
                p.GetPasswordDetalle(Constantes.idDetall,false,
                        p.SearchReason(Constantes.items_password.get(position).getId()));
            }
        }else
            p.GetPasswordDetalle(Constantes.idDetall,false,null);
    }
    /**
     * Until onCreateView has set progressBar, this posts itself again every 100 ms. It keeps
     * retrying for as long as progressBar stays null and NotifyAdapter has not filled the list.
     */
    public void ShowProgressbar(){
        // Once the view exists, the spinner is shown and no_results is reset to hidden with its
        // font and text.
        if(progressBar != null) {
            progressBar.smoothToShow();
            no_results = (TextView) view.findViewById(R.id.no_results);
            no_results.setTypeface(p.getTipoLight());
            no_results.setText(p.getString(R.string.no_password));
            no_results.setVisibility(View.GONE);
        }else {
            // The Handler is bound to the calling thread's Looper, so the retry runs on that same
            // thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The loop ends once NotifyAdapter has set loaded. Otherwise the method calls
                    // itself, which shows the spinner if progressBar now exists or schedules
                    // another try 100 ms later.
                    if(!loaded)
                        ShowProgressbar();
                }
            }, 100);
        }
    }
    /**
     * Replaces the shared list's contents with newitems, which must not be null because addAll
     * would throw. page and lastPage are left as they are. Nothing happens while adapter is null,
     * that is, before onCreateView has run.
     */
    public void NotifyAdapter(List<Item_Password> newitems){
        if(adapter != null) {
            loaded = true;
            Constantes.items_password.clear();
            Constantes.items_password.addAll(newitems);
            adapter.notifyDataSetChanged();
            // No null check is needed here, because a non-null adapter means onCreateView has run,
            // and it sets progressBar.
            progressBar.smoothToHide();
            // clear() has already been called on the list, so it is not null at this point.
            // no_results is shown only for an empty result and is hidden otherwise.
            if(Constantes.items_password == null)
                no_results.setVisibility(View.VISIBLE);
            else{
                if(Constantes.items_password!=null &&
                        Constantes.items_password.size() == 0)
                    no_results.setVisibility(View.VISIBLE);
                else
                    no_results.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.menuHeader:
                p.openCloseMenu(true);
                break;
            case R.id.buscarHeader:
                // Adds the search fragment over the content area and records it on the back stack
                // as "search_password". Adding or popping it fires backStackListener, which
                // rebuilds the adapter.
                p.getSupportFragmentManager().beginTransaction().add(
                        R.id.fragment_content,
                        new Fragment_Search_Password()).addToBackStack("search_password").
                        commit();
                break;
        }
    }
}
