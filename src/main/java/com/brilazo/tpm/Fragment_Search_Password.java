/*
 * Lets the user search passwords by a term and open one of the results. Pressing the keyboard's
 * search action calls Search, which URL-encodes the term, queries the service asynchronously and
 * either fills the items list behind Adapter_ActivePassword or shows no_results. Tapping a result
 * opens its detail through MainActivity. A locked password first needs a reason, asked for in a
 * dialog and appended to Constantes.list_reasons. A term left in MainActivity.termSearch is
 * searched again when the view is created. A back-stack listener is registered in onCreateView and
 * removed in onDestroyView.
 */
package com.brilazo.tpm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilazo.tpm.Items.Item_Password;
import com.brilazo.tpm.Items.Item_Reason;
import com.brilazo.tpm.adapter.Adapter_ActivePassword;
import com.brilazo.tpm.webservice.APIError;
import com.brilazo.tpm.webservice.ErrorUtils;
import com.brilazo.tpm.webservice.ServiceGenerator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Password search list. Stringterm holds the last term sent, which is used to skip repeat searches
 * and to discard responses to older ones. Cancel, or a failed search, clears it.
 */
public class Fragment_Search_Password extends ListFragment implements View.OnClickListener,
        TextView.OnEditorActionListener {

    /**
     * Host activity, cast in onCreateView. Keyboard, typeface, detail and reason calls all go
     * through it.
     */
    MainActivity p;

    View view;

    ImageView btn_back;
    ImageView btn_cancel;
    TextView no_results;
    EditText value_search;

    /**
     * Backs the adapter. Search replaces this list with the response body, so the adapter is given
     * the current list through setListItems each time it changes.
     */
    List<Item_Password> items = new ArrayList<>();

    Adapter_ActivePassword adapter;
    String Stringterm = "";
    /**
     * Set only after every view is bound, so onClick never touches a field that is still null.
     */
    boolean isVisible = false;
    private FragmentManager.OnBackStackChangedListener backStackListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.fragment_search, container, false);

        p = (MainActivity) getActivity();

        btn_back = (ImageView) view.findViewById(R.id.btn_back);
        btn_cancel = (ImageView) view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        no_results = (TextView) view.findViewById(R.id.no_results);
        no_results.setTypeface(p.getTipoLight());
        no_results.setText(p.getString(R.string.no_password));
        value_search = (EditText) view.findViewById(R.id.value_search);
        value_search.setTypeface(p.getTipoLight());
        value_search.setHint("Search Passwords");
        value_search.setOnEditorActionListener(this);

        // Focus and the soft keyboard are requested 300 ms later, from the view's message queue.
        value_search.postDelayed(new Runnable() {
            @Override
            public void run() {
                value_search.requestFocus();
                InputMethodManager imm = (InputMethodManager) p.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(value_search, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);

        // Returns false for every key, so all keys get normal handling. Searching is driven only
        // by onEditorAction.
        value_search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });


        // Built with this fragment as its third argument. The back-stack listener rebuilds it with
        // getParentFragment() instead.
        adapter = new Adapter_ActivePassword(getActivity(), items, this);
        setListAdapter(adapter);
        // Registered on the activity's fragment manager, so it fires when the back stack changes,
        // for example when the user returns from a detail screen. It then sets the list adapter
        // again. The listener is removed again in onDestroyView.
        backStackListener =
                        new FragmentManager.OnBackStackChangedListener() {
                            @Override
                            public void onBackStackChanged() {
                                try {
                                    // A new adapter is built only when Constantes.items_password
                                    // is non-null; otherwise the existing one is set again. Either
                                    // way it wraps the current items list. Any exception is
                                    // printed, not thrown.
                                    if (Constantes.items_password != null) {
                                        adapter = new Adapter_ActivePassword(p,
                                                items, Fragment_Search_Password.this.getParentFragment());
                                    }
                                    setListAdapter(adapter);
                                } catch (Exception e) {
                                    System.out.println("" + e);
                                }
                            }
                        };
        p.getSupportFragmentManager()
                .addOnBackStackChangedListener(backStackListener);

        // Restores a term kept from an earlier visit; the back button empties it. Stringterm is
        // set before Search so the reply passes the current-term check, and the field is then
        // refilled with the term.
        if (MainActivity.termSearch.length() > 0) {
            try {
                Stringterm = MainActivity.termSearch;
                Search(MainActivity.termSearch);
            } catch (Exception e) {
                Log.d("searchpassword", e.getMessage());
            }
            value_search.setText(MainActivity.termSearch);
        }

        isVisible = true;

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        p.getSupportFragmentManager()
                .removeOnBackStackChangedListener(backStackListener);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action is handled. False is returned in every case, so the action is
        // never reported as consumed.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {

            no_results.setVisibility(View.GONE);
            p.hideKeyboard(value_search);
            // A new, non-empty term starts a request. Resubmitting the same term does nothing,
            // unless it was cleared by cancel or a failed search.
            if (value_search.getText().toString().length() > 0
                    && !Stringterm.equals(value_search.getText().toString())) {
                try {
                    Stringterm = value_search.getText().toString();
                    Search(value_search.getText().toString());
                } catch (Exception e) {
                    Log.d("searchpassword", e.getMessage());
                }

                Stringterm = value_search.getText().toString();

            } else if (!Stringterm.equals(value_search.getText().toString())) {
                items.clear();
                adapter.setListItems(items);
                Stringterm = value_search.getText().toString();

                getListView().invalidate();
                adapter.notifyDataSetChanged();

            }
            return false;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (isVisible) {

            switch (v.getId()) {
                case R.id.btn_back:

                    p.hideSoftKeyboard();
                    // Emptying termSearch means the next search screen starts with no term to
                    // restore.
                    MainActivity.termSearch = "";
                    p.openCloseMenu(true);
                    break;
                case R.id.btn_cancel:

                    value_search.setText("");
                    // Forgetting the term also makes any reply still in flight fail the term check
                    // in Search, so it cannot refill the list.
                    Stringterm = "";

                    items.clear();
                    adapter.setListItems(items);
                    getListView().invalidate();
                    adapter.notifyDataSetChanged();

                    break;

            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The chosen id is stored globally. The unlock handler in the dialog reads it from there
        // rather than from position.
        Constantes.idDetall = items.get(position).getId();

        // Created on demand so the dialog can add the first reason.
        if (Constantes.list_reasons == null) {
            Constantes.list_reasons = new ArrayList<>();
        }

        // Locked is compared with the string "true". Any other value opens the detail directly
        // with no reason.
        if (items.get(position).getLocked().equals("true")) {

            // Locked passwords need a reason; ask for one unless already given
            if (p.SearchReason(items.get(position).getId()) == null) {


                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View reasonView = inflater.inflate(R.layout.popup_newreason, null);
                final EditText editreason = (EditText) reasonView.findViewById(R.id.value_user);
                editreason.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        editreason.requestFocus();
                        p.showKeyboard(editreason);
                    }

                }, 300);


                TextView titulo_password = (TextView) reasonView
                        .findViewById(R.id.titulo_password);
                titulo_password.setText(items.get(position).getName());
                final RelativeLayout relreason = (RelativeLayout) reasonView.findViewById(R.id.relreason);
                relreason.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        p.showKeyboard(editreason);
                    }
                });

                builder.setView(reasonView)
                        // Add action buttons
                        .setPositiveButton("UNLOCK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog,
                                                        int id) {

                                        // A reason rejected by p.ComprovarTextIsSet only shows a
                                        // toast. Nothing is requested or stored.
                                        if (p.ComprovarTextIsSet(editreason.getText()
                                                .toString())) {

                                            // The detail is requested with the typed reason. That
                                            // reason is then appended to Constantes.list_reasons,
                                            // tied to the password id.
                                            p.GetPasswordDetalle(Constantes.idDetall,
                                                    false, editreason.getText()
                                                            .toString());

                                            dialog.dismiss();

                                            Item_Reason reason = new Item_Reason();
                                            reason
                                                    .setId_Password(Constantes.idDetall);
                                            reason.setReason(editreason.getText()
                                                    .toString());

                                            Constantes.list_reasons.add(reason);


                                        } else {

                                            Toast.makeText(p, "Bad reason",
                                                    Toast.LENGTH_SHORT).show();
                                        }

                                    }
                                })
                        .setNegativeButton("CANCEL",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.dismiss();
                                    }
                                });
                builder.create();
                builder.show();

            } else {

                // A reason already known for this password goes straight into the detail request.
                p
                        .GetPasswordDetalle(Constantes.idDetall, false,
                                p.SearchReason(items.get(position).getId()));

            }

        } else {

            p.GetPasswordDetalle(Constantes.idDetall, false, null);

        }


    }


    /**
     * Empties the list at once, so old results disappear while the request runs. It encodes the
     * term in UTF-8 form encoding, so "my mail" becomes "my+mail", and queries the service with
     * the login credentials. The callbacks compare the captured term with Stringterm to decide
     * whether the reply is still wanted.
     */
    void Search(final String term) {

        items.clear();
        adapter.setListItems(items);
        adapter.notifyDataSetChanged();

        String termencoded = "";
        try {
            termencoded = URLEncoder.encode(term, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        Constantes.PasswordDetallSearchService service = ServiceGenerator.createService(
                Constantes.PasswordDetallSearchService.class, Constantes.loginuser, Constantes.loginpassword);
        Call<List<Item_Password>> call = service.PasswordSearch(termencoded);

        call.enqueue(new Callback<List<Item_Password>>() {
            @Override
            public void onResponse(Call<List<Item_Password>> call, Response<List<Item_Password>> response) {


                Log.i("SearchPassword", response.raw().toString());

                if (response.isSuccessful()) {
                    Log.i("SearchPassword", "response.isSuccessful()");
                    // Ignore responses to searches that are no longer current
                    if (term.equals(Stringterm)) {
                        items.clear();
                        // The body list itself becomes items and is handed to the adapter below.
                        items = response.body();
                        Log.i("SearchPassword", "items.size()= " + items.size());

                        // An empty result shows no_results. The block after it still runs and sets
                        // the same empty list.
                        if (items.size() == 0) {
                            items.clear();
                            adapter.setListItems(items);
                            adapter.notifyDataSetChanged();
                            no_results.setVisibility(View.VISIBLE);
                        }

                        // getListView can throw once the fragment's view is gone when the reply
                        // arrives. Any exception here is swallowed.
                        try {
                            getListView().invalidate();
                            adapter.setListItems(items);
                            adapter.notifyDataSetChanged();
                            Log.i("SearchPassword", "notifyDataSetChanged= ");
                        } catch (Exception e) {

                        }

                    }

                } else {

                    // As on success, only a reply to the current search clears the list and shows
                    // no_results. It also forgets the term, so the same term can be searched again.
                    if (term.equals(Stringterm)) {
                        Stringterm = "";
                        try {
                            items.clear();
                            adapter.setListItems(items);
                            adapter.notifyDataSetChanged();
                            no_results.setVisibility(View.VISIBLE);
                        } catch (Exception e) {

                        }
                    }
                    // The error body is parsed for every failed reply, current or not, and its
                    // message is only logged.
                    APIError error = ErrorUtils.parseError(response);
                    Log.i("error message", error.message());


                }
            }

            @Override
            public void onFailure(Call<List<Item_Password>> call, Throwable t) {

                // Handled as an error reply: only for the current search, which is then forgotten.
                if (term.equals(Stringterm)) {
                    Stringterm = "";
                    try {
                        items.clear();
                        adapter.setListItems(items);
                        adapter.notifyDataSetChanged();
                        no_results.setVisibility(View.VISIBLE);
                    } catch (Exception e) {

                    }
                }
                Log.d("Error", "" + t.getMessage());
            }
        });


    }

}
