/*
 * Shows who has access to a project or a password, with MainActivity.securityFrom choosing which.
 * Header text comes from Constantes.item_detall_project or Constantes.item_detall_password, which
 * must be filled before this screen opens. The list adapter wraps the shared
 * Constantes.items_security list. NotifyAdapter refills that list in place and hides the loading
 * indicator, while ShowProgressbar shows the indicator and keeps retrying until the view exists.
 */
package com.brilazo.tpm;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilazo.tpm.Items.Item_Detall_Project;
import com.brilazo.tpm.Items.Item_Security_User;
import com.brilazo.tpm.adapter.Adapter_Security;
import com.brilazo.tpm.webservice.ServiceGenerator;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Fragment_Security extends ListFragment implements View.OnClickListener {

    View view;
    MainActivity p;

    TextView project_name, titulo_password, txtHeader;
    ImageView btn_back;
    Adapter_Security adapter;
    AVLoadingIndicatorView progressBar;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_security, container, false);
        p = (MainActivity) getActivity();

        project_name = (TextView) view.findViewById(R.id.project_name);
        titulo_password = (TextView) view.findViewById(R.id.titulo_password);
        project_name.setTypeface(p.getTipoLight());
        titulo_password.setTypeface(p.getTipoMedium());

        // Only the exact value "project" picks the project header; any other value is treated as a
        // password.
        if (MainActivity.securityFrom.equals("project")) {

            titulo_password.setText(Constantes.item_detall_project.getName());

            // Parent id 0 means the project sits at the root, so no request is made.
            if (Constantes.item_detall_project.getParent_id() == 0) {
                project_name.setText("In: Root");

            } else {
                // The parent is fetched, since items_project may hold only favourite or archived
                // projects.
                Constantes.ProjectDetalleService parentService =
                        ServiceGenerator.createService(Constantes.ProjectDetalleService.class, Constantes.loginuser, Constantes.loginpassword);
                // On failure or a non-success status the parent label is never set.
                parentService.ProjectDetalle("" + Constantes.item_detall_project.getParent_id()).enqueue(new Callback<Item_Detall_Project>() {
                    @Override
                    public void onResponse(Call<Item_Detall_Project> call, Response<Item_Detall_Project> response) {
                        if (response.isSuccessful()) {
                            project_name.setText("In: " + response.body().getName());
                        }
                    }

                    @Override
                    public void onFailure(Call<Item_Detall_Project> call, Throwable t) {
                    }
                });
            }

            LinearLayout relnombre = (LinearLayout) view.findViewById(R.id.relnombre);
            relnombre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the name returns to the previous screen only if the back stack has
                    // an entry.
                    if (p.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        p.getSupportFragmentManager().popBackStack();
                    }
                }
            });


        } else {

            titulo_password.setText(Constantes.item_detall_password.getName());
            project_name.setText(Constantes.item_detall_password.getProject().getName());

            titulo_password.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    p.GetPasswordDetalle(Constantes.item_detall_password.getId(), false, null);

                }
            });

            project_name.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Read-only users cannot jump to the project.
                    if (!Constantes.UserRole.equals("Read only")) {
                        p.GetProjectDetalle(Constantes.item_detall_password.getProject().getId(), false, null);
                    }
                }
            });
        }

        // The adapter is given the shared list object itself, so NotifyAdapter's in-place refill
        // is seen without a new adapter.
        adapter = new Adapter_Security(getActivity(), Constantes.items_security);
        setListAdapter(adapter);

        btn_back = (ImageView) view.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);


        progressBar = (AVLoadingIndicatorView) view.findViewById(R.id.avi);
        return view;
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_back:
                p.hideSoftKeyboard();
                p.openCloseMenu(true);
                break;
        }

    }


    /**
     * progressBar is null until onCreateView has run. Until then the call re-posts itself every
     * 100 ms on the calling thread's Looper, which new Handler() requires.
     */
    public void ShowProgressbar(){

        if (progressBar != null) {
            progressBar.smoothToShow();
        } else {
            // view not created yet, retry shortly
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ShowProgressbar();
                }
            }, 100);
        }

    }

    /**
     * If the view is not yet created, the adapter is null and the new items are dropped. Otherwise
     * clear followed by addAll keeps the same list instance the adapter holds.
     */
    public void NotifyAdapter(List<Item_Security_User> newitems){
        if (adapter != null){
            Constantes.items_security.clear();
            Constantes.items_security.addAll(newitems);
            adapter.notifyDataSetChanged();
            progressBar.smoothToHide();
        }
    }






}
