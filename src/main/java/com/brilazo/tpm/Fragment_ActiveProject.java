/*
 * Shows one paged list of projects drawn from the shared list Constantes.items_project, with the
 * header and the next-page request chosen by MainActivity.tipo ("Active", "Favorite" or
 * "Archived"). onCreateView binds the views and gives the shared list to the adapter.
 * onViewCreated adds a scroll listener that, when scrolling stops on the last row, raises page and
 * calls the matching load method. Each load method sends a Retrofit request with the stored login
 * and hands a successful body to addAdapterPage, which appends rows or marks the last page.
 * NotifyAdapter replaces the whole list from outside, and the flags loadingPage, lastPage and
 * loaded keep requests and retries from repeating.
 */
package com.brilazo.tpm;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilazo.tpm.Items.Item_Project;
import com.brilazo.tpm.adapter.Adapter_ActiveProject;
import com.brilazo.tpm.webservice.ErrorUtils;
import com.brilazo.tpm.webservice.ServiceGenerator;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Fragment_ActiveProject extends ListFragment implements View.OnClickListener {

    /**
     * Root view from onCreateView; ShowProgressbar looks up no_results in it again.
     */
    View view;
    TextView txtHeader, no_results;
    ImageView menuHeader, buscarHeader;
    /**
     * Host activity, cast from getActivity() in onCreateView; supplies typefaces, strings, the
     * fragment manager, navigation and project detail loading.
     */
    MainActivity p;
    Adapter_ActiveProject adapterProjects;
    /**
     * avirel is the overlay made visible around each page load and hidden again on every outcome.
     */
    RelativeLayout avirel, relTotal;
    AVLoadingIndicatorView progressBar;
    /**
     * The next request uses page + 1, because the counter is raised just before each load and
     * lowered again when that page fails.
     */
    int page = 1;
    /**
     * Set only by addAdapterPage when a page comes back null or empty and never cleared in this
     * class, so after that no more pages are requested by this fragment instance.
     */
    boolean lastPage = false;
    /**
     * Set by NotifyAdapter; a pending ShowProgressbar retry checks it and stops.
     */
    boolean loaded = false;
    /**
     * Set while a page request is on its way, so a second stop at the bottom sends no other one.
     */
    boolean loadingPage = false;
    /**
     * Kept in a field so onDestroyView removes the same instance that was added.
     */
    FragmentManager.OnBackStackChangedListener backStackListener;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_activeproject, container, false);
        p = (MainActivity) getActivity();
        relTotal = (RelativeLayout) view.findViewById(R.id.relTotal);
        menuHeader = (ImageView) view.findViewById(R.id.menuHeader);
        menuHeader.setOnClickListener(this);
        avirel = (RelativeLayout) view.findViewById(R.id.avirel);

        txtHeader = (TextView) view.findViewById(R.id.txtHeader);
        txtHeader.setTypeface(p.getTipoMedium());

        buscarHeader = (ImageView) view.findViewById(R.id.buscarHeader);
        buscarHeader.setOnClickListener(this);
        no_results = (TextView) view.findViewById(R.id.no_results);
        no_results.setTypeface(p.getTipoLight());
        no_results.setText(p.getString(R.string.no_project));
        no_results.setVisibility(View.GONE);
        // Any other value of tipo leaves the header text as set by the layout.
        if (MainActivity.tipo.equals("Active")) {
            txtHeader.setText("Active Projects");
        } else if (MainActivity.tipo.equals("Favorite")) {
            txtHeader.setText("Favorite Projects");
        } else if (MainActivity.tipo.equals("Archived")) {
            txtHeader.setText("Archived Projects");
        }

        // The adapter is given the shared list; appends and clears made on that list elsewhere are
        // announced with notifyDataSetChanged.
        adapterProjects = new Adapter_ActiveProject(getActivity(), Constantes.items_project);
        setListAdapter(adapterProjects);

        progressBar = (AVLoadingIndicatorView) view.findViewById(R.id.avi);
        // Registered on the activity's manager, so returning from a pushed screen redraws rows
        // whose fields were edited there in place; removed in onDestroyView. Errors here are only
        // printed.
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                try {
                    //Refresh the list when a project detail is loaded
                    if (Constantes.item_detall_project != null) {
                        adapterProjects.notifyDataSetChanged();
                    }

                } catch (Exception e) {
                    System.out.println("" + e);

                }
            }
        };
        p.getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
        // A null list and an empty list both show the empty message; otherwise it stays hidden as
        // set above.
        if (Constantes.items_project == null) {
            no_results.setVisibility(View.VISIBLE);
        } else if (Constantes.items_project.size() == 0) {
            no_results.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this the activity's manager would keep calling the listener, and with it this
        // adapter, after the view is gone.
        p.getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            // With threshold 1 and 20 rows, a load starts once the last visible position is 19 or
            // more, that is when the final row is on screen.
            int threshold = 1;

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int count = getListView().getCount();

                // Checking only when scrolling comes to rest gives at most one check per stop,
                // rather than one per frame as onScroll would.
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (getListView().getLastVisiblePosition() >= count
                            - threshold && !lastPage && !loadingPage && Constantes.items_project != null) {

                        // Both values are changed before the request is sent; every response and
                        // failure path in the load methods clears loadingPage again.
                        loadingPage = true;
                        // From the starting value of 1, the first stop at the bottom asks for page
                        // 2.
                        page = page + 1;
                        if (MainActivity.tipo.equals("Active")) {
                            loadNextPageActive();
                        } else if (MainActivity.tipo.equals("Favorite")) {
                            loadNextPageFavorite();
                        } else if (MainActivity.tipo.equals("Archived")) {
                            loadNextPageArchived();
                        }


                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

    }

    /**
     * Shows the overlay and requests page `page` of active projects with the stored credentials.
     * Only a successful response appends rows; any other outcome hides the overlay and lowers the
     * counter again, so the next stop at the bottom asks for the same page.
     */
    private void loadNextPageActive() {
        // Any exception while showing the overlay is ignored, so it never keeps the request from
        // being sent.
        try {
            if (progressBar != null) {
                avirel.setVisibility(View.VISIBLE);
                progressBar.smoothToShow();
            }
        } catch (Exception e) {
        }

        // A service object is built for each request from the stored credentials.
        Constantes.ProjectServicePagination ProjectService =
                ServiceGenerator.createService(Constantes.ProjectServicePagination.class, Constantes.loginuser, Constantes.loginpassword);

        Call<List<Item_Project>> call = ProjectService.basicProjectPagination(page);
        call.enqueue(new Callback<List<Item_Project>>() {
            @Override
            public void onResponse(Call<List<Item_Project>> call, Response<List<Item_Project>> response) {
                Log.i("project", response.raw().toString());
                // Cleared before the outcome is checked, so the next stop at the bottom may
                // request again whatever happened.
                loadingPage = false;
                if (response.isSuccessful()) {
                    // addAdapterPage hides the overlay on both of its branches.
                    addAdapterPage(response.body());
                } else {
                    // Lowering the counter makes the next stop at the bottom ask for the same page
                    // number again.
                    page--;
                    Log.i("error message", ErrorUtils.parseError(response).message()
                    );
                    try {
                        if (progressBar != null) {
                            avirel.setVisibility(View.GONE);
                            progressBar.smoothToHide();
                        }
                    } catch (Exception e) {
                    }

                }
            }

            @Override
            public void onFailure(Call<List<Item_Project>> call, Throwable t) {
                Log.d("Error", "" + t.getMessage());
                loadingPage = false;
                page--;
                try {
                    if (progressBar != null) {
                        avirel.setVisibility(View.GONE);
                        progressBar.smoothToHide();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Same steps as loadNextPageActive, but asks the favorite-projects pagination service for page
     * `page`.
     */
    private void loadNextPageFavorite() {
        try {
            if (progressBar != null) {
                avirel.setVisibility(View.VISIBLE);
                progressBar.smoothToShow();
            }
        } catch (Exception e) {
        }

        Constantes.FavoriteProjectPaginationService ProjectService =
                ServiceGenerator.createService(Constantes.FavoriteProjectPaginationService.class,
                        Constantes.loginuser, Constantes.loginpassword);

        Call<List<Item_Project>> call = ProjectService.favoriteProjectPagination(page);
        call.enqueue(new Callback<List<Item_Project>>() {
            @Override
            public void onResponse(Call<List<Item_Project>> call, Response<List<Item_Project>> response) {
                Log.i("project", response.raw().toString());
                loadingPage = false;
                if (response.isSuccessful()) {
                    addAdapterPage(response.body());
                } else {
                    page--;
                    Log.i("error message", ErrorUtils.parseError(response).message()
                    );
                    try {
                        if (progressBar != null) {
                            avirel.setVisibility(View.GONE);
                            progressBar.smoothToHide();
                        }
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Item_Project>> call, Throwable t) {
                Log.d("Error", "" + t.getMessage());
                loadingPage = false;
                page--;
                try {
                    if (progressBar != null) {
                        avirel.setVisibility(View.GONE);
                        progressBar.smoothToHide();
                    }
                } catch (Exception e) {
                }
            }
        });


    }

    /**
     * Same steps as loadNextPageActive, but asks the archived-projects pagination service for page
     * `page`.
     */
    private void loadNextPageArchived() {
        try {
            if (progressBar != null) {
                avirel.setVisibility(View.VISIBLE);
                progressBar.smoothToShow();
            }
        } catch (Exception e) {
        }

        Constantes.ArchivedProjectPaginationService ProjectService =
                ServiceGenerator.createService(Constantes.ArchivedProjectPaginationService.class,
                        Constantes.loginuser, Constantes.loginpassword);

        Call<List<Item_Project>> call = ProjectService.archivedProjectPagination(page);
        call.enqueue(new Callback<List<Item_Project>>() {
            @Override
            public void onResponse(Call<List<Item_Project>> call, Response<List<Item_Project>> response) {
                Log.i("project", response.raw().toString());
                loadingPage = false;
                if (response.isSuccessful()) {
                    addAdapterPage(response.body());
                } else {
                    page--;
                    Log.i("error message", ErrorUtils.parseError(response).message()
                    );
                    try {
                        if (progressBar != null) {
                            avirel.setVisibility(View.GONE);
                            progressBar.smoothToHide();
                        }
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Item_Project>> call, Throwable t) {
                Log.d("Error", "" + t.getMessage());
                loadingPage = false;
                page--;
                try {
                    if (progressBar != null) {
                        avirel.setVisibility(View.GONE);
                        progressBar.smoothToHide();
                    }
                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * Can be called before onCreateView has bound progressBar. In that case it retries every 100
     * ms until the view exists, unless NotifyAdapter has filled the list by then, and then shows the
     * indicator and hides the empty message.
     */
    public void ShowProgressbar() {
        if (progressBar != null) {
            progressBar.smoothToShow();
            // The empty message is bound, styled and hidden again here before the indicator is
            // shown.
            no_results = (TextView) view.findViewById(R.id.no_results);
            no_results.setTypeface(p.getTipoLight());
            no_results.setText(p.getString(R.string.no_project));
            no_results.setVisibility(View.GONE);

        } else {
            // The Handler uses the calling thread's looper, so the retry runs on that thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Each pass posts at most one new runnable, so one call starts one retry
                    // chain.
                    if (!loaded)
                        ShowProgressbar();
                }
            }, 100);
        }
    }

    /**
     * Appends one server page to the shared list and refreshes the adapter; a null or empty page
     * sets lastPage instead. The overlay is hidden in both cases, and nothing happens before
     * onCreateView has built the adapter. Relies on Constantes.items_project being non-null, which
     * the scroll listener checks before any load. Example: a page of 10 rows after 20 loaded rows
     * gives 30 rows; a page of 0 rows ends paging.
     */
    public void addAdapterPage(List<Item_Project> newitems) {
        if (adapterProjects != null) {
            if (newitems != null && newitems.size() > 0) {
                Constantes.items_project.addAll(newitems);
                adapterProjects.notifyDataSetChanged();

                try {
                    if (progressBar != null) {
                        avirel.setVisibility(View.GONE);
                        progressBar.smoothToHide();
                    }
                } catch (Exception e) {
                }
            } else {
                lastPage = true;
                try {
                    if (progressBar != null) {
                        avirel.setVisibility(View.GONE);
                        progressBar.smoothToHide();
                    }
                } catch (Exception e) {
                }
            }
        }


    }

    /**
     * Replaces the shared list's contents with newitems, reusing the list object when it exists
     * and creating it otherwise; newitems must not be null, since addAll is called on it. Sets
     * loaded so a pending ShowProgressbar retry stops, and shows the empty message for zero rows.
     * page and lastPage are left as they are. Does nothing before onCreateView has built the
     * adapter.
     */
    public void NotifyAdapter(List<Item_Project> newitems) {
        Log.i("Missatge", "NotifyAdapter List<Item_Project> newitems");
        if (adapterProjects != null) {
            if (Constantes.items_project != null) {
                Constantes.items_project.clear();
            } else {
                Constantes.items_project = new ArrayList<>();
            }
            loaded = true;
            Constantes.items_project.addAll(newitems);
            adapterProjects.notifyDataSetChanged();
            progressBar.smoothToHide();
            if (Constantes.items_project.size() == 0)
                no_results.setVisibility(View.VISIBLE);
            else
                no_results.setVisibility(View.GONE);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (!Constantes.UserRole.equals("Read only")) {
            Constantes.idDetall = Constantes.items_project.get(position).getId();
            p.GetProjectDetalle(Constantes.idDetall, false, null);
        }
    }

    public void hideKeyboard(View view) {
        // Hides the soft keyboard for the window that holds the given view.
        InputMethodManager inputMethodManager = (InputMethodManager) p.getSystemService(p.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.menuHeader: {
                // The menu button opens the side menu through the activity.
                p.openCloseMenu(true);
                break;
            }
            case R.id.buscarHeader: {
                // The search screen is added over this one and pushed on the back stack, so Back
                // returns here and fires the back-stack listener that redraws the list.
                FragmentTransaction ft = p.getSupportFragmentManager().beginTransaction();
                ft.add(R.id.fragment_content, new Fragment_Search_Project()).addToBackStack("search_project").commit();
                break;
            }
        }
    }
}
