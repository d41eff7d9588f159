/*
 * Edits the name, notes and tags of the project held in Constantes.item_detall_project and sends
 * them to the server. onCreateView fills the fields from that project, and CustomTags turns its
 * comma-separated tags into deletable chips kept in step with liststringtags. On Save the new
 * values are written into the detail item, its row in Constantes.items_project and the matching
 * password rows before PutProject sends the update. restoreShared puts the saved old values back
 * when the update fails, while a successful reply pops this screen so the project list's
 * back-stack listener can redraw.
 */
package com.brilazo.tpm;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cunoraz.tagview.Tag;
import com.cunoraz.tagview.TagView;
import com.brilazo.tpm.Items.Item_ProjectEdit;
import com.brilazo.tpm.webservice.ErrorUtils;
import com.brilazo.tpm.webservice.ServiceGenerator;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Fragment_EditProject extends Fragment implements View.OnClickListener {

    TextView txtHeader;
    TextView txt_name, txt_notas, txt_tags;
    EditText value_name, value_notas, value_tags;
    ImageView btn_back, btn_save, btn_cancelar;
    /**
     * Pieces of the stored tag string after splitting on commas and trimming.
     */
    String[] listtags;
    /**
     * Tag texts in chip order; the delete listeners remove by the same position, so it must stay
     * aligned with the chips in tagGroup.
     */
    List<String> liststringtags;
    TagView tagGroup;
    LinearLayout relTotal;
    View view;
    MainActivity p;
    AVLoadingIndicatorView progressBar;
    RelativeLayout relnotas, reltags, relname;
    /**
     * Request body for the update, filled again on each Save.
     */
    Item_ProjectEdit itemedit = new Item_ProjectEdit();
    /**
     * Set at the end of onCreateView; onClick ignores all taps until then.
     */
    boolean isVisible = false;
    boolean ShowProgress = false;
    /**
     * The project's name, notes and tags as they were before Save, put back if the update fails.
     */
    String oldName, oldNotes, oldTags;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_editproject, container, false);
        p = (MainActivity) getActivity();

        btn_back = (ImageView) view.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        relTotal = (LinearLayout) view.findViewById(R.id.relTotal);
        progressBar = (AVLoadingIndicatorView) view.findViewById(R.id.avi);

        txtHeader = (TextView) view.findViewById(R.id.txtHeader);

        txt_name = (TextView) view.findViewById(R.id.txt_name);
        value_name = (EditText) view.findViewById(R.id.value_name);

        txt_notas = (TextView) view.findViewById(R.id.txt_notas);
        value_notas = (EditText) view.findViewById(R.id.value_notas);

        reltags = (RelativeLayout) view.findViewById(R.id.reltags);
        reltags.setOnClickListener(this);

        relnotas = (RelativeLayout) view.findViewById(R.id.relnotas);
        relnotas.setOnClickListener(this);

        relname = (RelativeLayout) view.findViewById(R.id.relname);
        relname.setOnClickListener(this);

        txt_tags = (TextView) view.findViewById(R.id.txt_tags);
        value_tags = (EditText) view.findViewById(R.id.value_tags);

        btn_save = (ImageView) view.findViewById(R.id.btn_save);
        btn_save.setOnClickListener(this);
        btn_cancelar = (ImageView) view.findViewById(R.id.btn_cancel);
        btn_cancelar.setOnClickListener(this);

        txtHeader.setTypeface(p.getTipoMedium());
        txt_name.setTypeface(p.getTipoLight());
        value_name.setTypeface(p.getTipoLight());

        txt_notas.setTypeface(p.getTipoLight());
        value_notas.setTypeface(p.getTipoLight());

        txt_tags.setTypeface(p.getTipoLight());
        value_tags.setTypeface(p.getTipoLight());

        CustomTags();

        // Requires Constantes.item_detall_project to be set before this screen is created.
        value_name.setText(Constantes.item_detall_project.getName());
        value_notas.setText(Constantes.item_detall_project.getNotes());
        isVisible = true;
        return view;
    }

    /**
     * Builds the chips from the project's stored tag string and wires the tag field: text becomes
     * a new chip when the field loses focus, and Enter forces that focus change.
     */
    void CustomTags() {
        tagGroup = (TagView) view.findViewById(R.id.tag_group);
        liststringtags = new ArrayList<>();


        // A null or empty tag string shows the placeholder text instead of chips.
        if (Constantes.item_detall_project.getTags() != null && Constantes.item_detall_project.getTags().length() > 0) {

            txt_tags.setVisibility(View.GONE);
            tagGroup.setVisibility(View.VISIBLE);

            // Pieces are trimmed, so spaces around commas do not become part of the tag.
            listtags = Constantes.item_detall_project.getTags().split(",");

            // Example: "a, b" splits into "a" and " b", which trim to "a" and "b" and become two
            // chips and two list entries.
            for (int i = 0; i < listtags.length; i++) {
                listtags[i] = listtags[i].trim();
                liststringtags.add(listtags[i]);
                final Tag tag = new Tag(listtags[i]);
                tag.radius = 0;
                tag.isDeletable = true;
                tag.deleteIcon = "X";
                tag.layoutColor = Color.parseColor("#0057aa");

                // The listener belongs to the whole view, so setting it in each pass just replaces
                // it with the same behaviour.
                tagGroup.setOnTagDeleteListener(new TagView.OnTagDeleteListener() {
                    @Override
                    public void onTagDeleted(TagView view, Tag tag, int position) {
                        // Removing at the same position from the view and the list keeps them
                        // aligned.
                        view.remove(position);
                        liststringtags.remove(position);
                    }
                });
                tagGroup.addTag(tag);
            }

        } else {
            tagGroup.setVisibility(View.INVISIBLE);
            txt_tags.setVisibility(View.VISIBLE);
        }


        // Leaving the field with text in it appends one chip after the existing ones; the text is
        // neither trimmed nor split on commas.
        value_tags.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    if (value_tags.getText().toString().length() > 0) {
                        txt_tags.setVisibility(View.GONE);
                        tagGroup.setVisibility(View.VISIBLE);
                        liststringtags.add(value_tags.getText().toString());
                        final Tag tag = new Tag(value_tags.getText().toString());
                        tag.radius = 0;
                        tag.isDeletable = true;
                        tag.deleteIcon = "X";
                        tag.layoutColor = Color.parseColor("#0057aa");


                        // Replaces the earlier delete listener and also shows the placeholder
                        // again once the last chip is deleted.
                        tagGroup.setOnTagDeleteListener(new TagView.OnTagDeleteListener() {
                            @Override
                            public void onTagDeleted(TagView view, Tag tag, int position) {
                                view.remove(position);
                                liststringtags.remove(position);
                                if (tagGroup.getTags().size() == 0) {
                                    tagGroup.setVisibility(View.INVISIBLE);
                                    txt_tags.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        tagGroup.addTag(tag);
                        // Clearing the field stops a later focus loss from adding the same text
                        // again.
                        value_tags.setText("");
                    }
                }
            }
        });

        value_tags.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Enter key: drop and retake focus so the typed text is added as a tag
                if ((keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    Log.d("coma","coma");
                    v.clearFocus();
                    v.requestFocus();
                    return true;
                }
                // Other keys reach the field as usual.
                return false;
            }
        });

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Taps on the three row layouts only open the keyboard for their field, and btn_back opens
        // the side menu rather than leaving the screen.
        if (isVisible) {
            switch (v.getId()) {
                case R.id.relnotas: {//MOSTRAR TECLADO
                    p.showKeyboard(value_notas);
                    break;
                }
                case R.id.btn_back: {
                    p.hideSoftKeyboard();
                    p.openCloseMenu(true);
                    break;
                }
                case R.id.relname: {//MOSTRAR TECLADO
                    p.showKeyboard(value_name);
                    break;
                }

                case R.id.reltags: {//MOSTRAR TECLADO
                    p.showKeyboard(value_tags, 0);
                    break;
                }
                case R.id.btn_save: {
                    p.hideSoftKeyboard();
                    // Old values are captured before anything is overwritten, so restoreShared can
                    // undo each change made below.
                    oldName = Constantes.item_detall_project.getName();
                    oldNotes = Constantes.item_detall_project.getNotes();
                    oldTags = Constantes.item_detall_project.getTags();
                /*Input Detall*/
                    itemedit.setName(value_name.getText().toString());
                    // FindIdProject gives the row index of the project in the shared list. The list
                    // is updated before the request and restoreShared puts it back if the request
                    // fails.
                    Constantes.items_project.get(p.FindIdProject(Constantes.item_detall_project.getId()))
                            .setName(value_name.getText().toString());

                    Constantes.item_detall_project.setName(value_name.getText().toString());
                    // Password rows are only touched when that list has been loaded.
                    if (Constantes.items_password != null) {
                        setProjectNameInPasswords(value_name.getText().toString());
                    }
                    // Notes are stored only on the detail item; the list row keeps its own notes.
                    itemedit.setNotes(value_notas.getText().toString());
                    Constantes.item_detall_project.setNotes(value_notas.getText().toString());

                    String tagmodificats = "";
                    if (liststringtags != null) {
                        for (int i = 0; i < liststringtags.size(); i++) {
                            // For tags "a" and "b" this builds "a,b,", and dropping the last
                            // character gives "a,b".
                            tagmodificats = tagmodificats + liststringtags.get(i) + ",";
                        }
                    }
                    // With no tags the empty string is sent as the new tag value.
                    if (tagmodificats.length() > 0) {
                        tagmodificats = tagmodificats.substring(0, tagmodificats.length() - 1);
                    }
                    Log.d("Tags", tagmodificats);
                    itemedit.setTags(tagmodificats);
                    Constantes.item_detall_project.setTags(tagmodificats);
                    Constantes.items_project.get(p.FindIdProject(Constantes.item_detall_project.getId())).setTags(tagmodificats);

                    // Hidden again on every reply.
                    progressBar.smoothToShow();
                    PutProject(Constantes.item_detall_project.getId());

                    break;
                }
                // Cancel only leaves the screen; nothing shared has been changed before Save.
                case R.id.btn_cancel: {//CANCELAR LOS DATOS MODIFICADOS
                    p.hideSoftKeyboard();
                    p.getSupportFragmentManager().popBackStack();
                    break;
                }
            }
        }
    }

    /**
     * Sends itemedit for the project id, passed as a string, with the stored login. A successful
     * response, or a failure whose message contains "204", hides the indicator and pops this
     * screen. A non-successful response or any other failure rolls back the shared items and keeps
     * the form open, with a toast only in the failure case.
     */
    void PutProject(final int id_actual) {
        Constantes.ProjectEditService service =
                ServiceGenerator.createService(Constantes.ProjectEditService.class, Constantes.loginuser, Constantes.loginpassword);


        Call<Item_ProjectEdit> call = service.ProjectEdit(id_actual + "", itemedit);
        Log.i("PutDatos", call.request().toString());
        call.enqueue(new Callback<Item_ProjectEdit>() {
            @Override
            public void onResponse(Call<Item_ProjectEdit> call, Response<Item_ProjectEdit> response) {
                if (!response.isSuccessful()) {

                    // The parsed error is only logged; the user is shown no message for this case.
                    Log.i("error message", ErrorUtils.parseError(response).message()

                    );
                    restoreShared();
                    progressBar.smoothToHide();
                } else {
                    progressBar.smoothToHide();
                    p.getSupportFragmentManager().popBackStack();
                }
            }

            @Override
            public void onFailure(Call<Item_ProjectEdit> call, Throwable t) {
                Log.d("Error", "" + t.getMessage());
                // A failure whose message contains "204" is a successful update and closes the
                // screen, as a successful response does; any other failure keeps the form open.
                if (String.valueOf(t.getMessage()).contains("204")) {
                    progressBar.smoothToHide();
                    p.getSupportFragmentManager().popBackStack();
                } else {
                    restoreShared();
                    progressBar.smoothToHide();
                    Toast.makeText(p, "" + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });


    }

    /**
     * Puts the shared copies that Save changed back as they were, after a failed update.
     */
    void restoreShared() {
        // The row index is looked up again for each change, so the project must still be in the
        // shared list. The list row's notes are not restored because Save never changed them.
        Constantes.items_project.get(p.FindIdProject(Constantes.item_detall_project.getId())).setName(oldName);
        Constantes.items_project.get(p.FindIdProject(Constantes.item_detall_project.getId())).setTags(oldTags);
        if (Constantes.items_password != null) {
            setProjectNameInPasswords(oldName);
        }
        Constantes.item_detall_project.setName(oldName);
        Constantes.item_detall_project.setNotes(oldNotes);
        Constantes.item_detall_project.setTags(oldTags);
    }

    /**
     * Gives every loaded password row of this project the project name given.
     */
    void setProjectNameInPasswords(String name) {
        // Scans the whole list; every row whose project has this id is renamed, and the project
        // objects are changed in place.
        for (int i = 0; i < Constantes.items_password.size(); i++) {
            if (Constantes.items_password.get(i).getProject().getId() == Constantes.item_detall_project.getId()) {
                Constantes.items_password.get(i).getProject().setName(name);
            }
        }
    }
}
