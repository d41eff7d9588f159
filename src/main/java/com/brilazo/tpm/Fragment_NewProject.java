/*
 * Builds a form for creating a project under parent_id, taken from the fragment arguments, where 0
 * means a root project. onCreateView binds the views and calls CustomTags, which turns text typed
 * in the tag field into removable chips kept in step with liststringtags. Saving copies the name,
 * notes, comma-joined tags and parent_id into itemnew, and CreateProject posts it asynchronously.
 * On success the host MainActivity opens the new project's detail and refreshes the project list.
 * Clicks are ignored until isVisible is set at the end of onCreateView.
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
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cunoraz.tagview.Tag;
import com.cunoraz.tagview.TagView;
import com.brilazo.tpm.Items.Item_ProjectNew;
import com.brilazo.tpm.Items.Item_id;
import com.brilazo.tpm.webservice.APIError;
import com.brilazo.tpm.webservice.ErrorUtils;
import com.brilazo.tpm.webservice.ServiceGenerator;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Fragment_NewProject extends Fragment implements View.OnClickListener {

    /**
     * Host activity, cast in onCreateView. Every keyboard, typeface, navigation and refresh call
     * goes through it, so this fragment has to be shown inside a MainActivity.
     */
    MainActivity p;
    View view;
    /**
     * 0 marks a root project, and is also the value when the argument is missing. It chooses the
     * header text and what the back button refreshes.
     */
    int parent_id;

    ImageView btn_back;
    ImageView btn_cancelar;
    ImageView btn_save;
    TextView txtHeader;
    TextView txt_name;
    EditText value_name;
    TextView txt_notas;
    EditText value_notas;
    TextView txt_tags;
    EditText value_tags;
    RelativeLayout reltags;
    RelativeLayout relnotas;
    RelativeLayout relname;
    /**
     * Tag texts in the same order as the chips in tagGroup, so a chip's delete position is also
     * its index in this list.
     */
    List<String> liststringtags;
    /**
     * A single request body shared by every save. Each save overwrites its fields before sending.
     */
    Item_ProjectNew itemnew = new Item_ProjectNew();
    TagView tagGroup;

    /**
     * Set only after every view is bound, so onClick never reaches a field that is still null.
     */
    boolean isVisible = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container,savedInstanceState);

        view = inflater.inflate(R.layout.fragment_editproject, container, false);

        p = (MainActivity) getActivity();

        // getArguments() must not be null, so the fragment has to be created with an arguments
        // bundle.
        parent_id = getArguments().getInt("parent_id", 0);

        Log.i("PutDatos", "parent_id= " + parent_id);

        btn_back = (ImageView) view.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        txtHeader = (TextView) view.findViewById(R.id.txtHeader);

        if (parent_id == 0) {
            txtHeader.setText("New Root Project");
        } else {

            txtHeader.setText("New Project");
        }


        txt_name = (TextView) view.findViewById(R.id.txt_name);
        value_name = (EditText) view.findViewById(R.id.value_name);
        // Focus and the keyboard are requested one second after the view is built, from the view's
        // message queue rather than at once.
        value_name.postDelayed(new Runnable() {

            @Override
            public void run() {
                value_name.requestFocus();
                p.showKeyboard(value_name);
            }

        }, 1000);

        txt_notas = (TextView) view.findViewById(R.id.txt_notas);
        value_notas = (EditText) view.findViewById(R.id.value_notas);
        txt_tags = (TextView) view.findViewById(R.id.txt_tags);
        value_tags = (EditText) view.findViewById(R.id.value_tags);
        btn_cancelar = (ImageView) view.findViewById(R.id.btn_cancel);
        reltags = (RelativeLayout) view.findViewById(R.id.reltags);
        relnotas = (RelativeLayout) view.findViewById(R.id.relnotas);
        relname = (RelativeLayout) view.findViewById(R.id.relname);
        reltags.setOnClickListener(this);
        relnotas.setOnClickListener(this);
        relname.setOnClickListener(this);
        btn_save = (ImageView) view.findViewById(R.id.btn_save);
        btn_save.setOnClickListener(this);
        btn_cancelar.setOnClickListener(this);
        txtHeader.setTypeface(p.getTipoMedium());
        txt_name.setTypeface(p.getTipoLight());
        txt_tags.setTypeface(p.getTipoLight());
        value_tags.setTypeface(p.getTipoLight());
        value_name.setTypeface(p.getTipoLight());
        txt_notas.setTypeface(p.getTipoLight());
        value_notas.setTypeface(p.getTipoLight());
        // Name and notes show a Done action on the keyboard. The tag field has no IME option set
        // and relies on its own Enter handling in CustomTags.
        value_notas.setImeOptions(EditorInfo.IME_ACTION_DONE);
        value_name.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Must run after value_tags and txt_tags are bound, because it attaches listeners to them
        // and changes their visibility.
        CustomTags();

        isVisible = true;

        return view;
    }

    @Override
    public void onClick(View v) {
        if (isVisible) {

            switch (v.getId()) {
                case R.id.btn_back:

                    p.hideKeyboard(value_name);
                    p.hideKeyboard(value_tags);
                    p.hideKeyboard(value_notas);

                    // For a root project the project list is refreshed before the menu opens. For
                    // a child project the menu only opens.
                    if (parent_id == 0) {

                        p.getProjectsWithoutMove(false);
                        p.openCloseMenu(true);

                    } else {
                        p.openCloseMenu(true);
                    }

                    break;


                case R.id.relname:

                    p.showKeyboard(value_name);
                    break;

                case R.id.relnotas:

                    p.showKeyboard(value_notas);
                    break;

                case R.id.reltags:

                    p.showKeyboard(value_tags, 0);

                    break;

                case R.id.btn_save:

                    p.hideSoftKeyboard();

                    // Tags are read from liststringtags, not from value_tags. Text still typed in
                    // the tag field is sent only if it had already become a chip.
                    itemnew.setName(value_name.getText().toString());
                    itemnew.setNotes(value_notas.getText().toString());

                    // Each tag gets "," appended and the last character is then dropped, so
                    // ["a","b"] gives "a,b". No tags gives "".
                    String tagmodificats = "";
                    if (liststringtags != null) {
                        for (int i = 0; i < liststringtags.size(); i++) {
                            tagmodificats += liststringtags.get(i) + ",";
                        }
                    }
                    if (tagmodificats.length() > 0) {
                        tagmodificats = tagmodificats.substring(0, tagmodificats.length() - 1);
                    }
                    Log.d("Tags", tagmodificats);
                    itemnew.setTags(tagmodificats);
                    // A root project is sent with parent_id 0.
                    itemnew.setParent_id(parent_id);
                    CreateProject();

                    break;
                case R.id.btn_cancel:

                    // Cancel pops this form when the back stack has an entry. Otherwise it asks
                    // the activity to reload the projects.
                    if (p.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        p.getSupportFragmentManager().popBackStack();
                    } else {
                        p.getProjects(false);

                    }
                    break;

            }
        }
    }

    /**
     * Hides the chip row, starts an empty tag list and wires the two listeners that turn tag-field
     * text into chips. It runs on every onCreateView, so the list is reset whenever the view is
     * rebuilt.
     */
    void CustomTags() {

        tagGroup = (TagView) view.findViewById(R.id.tag_group);
        tagGroup.setVisibility(View.INVISIBLE);
        liststringtags = new ArrayList<>();

        // When the tag field loses focus, its text becomes a new tag
        value_tags.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Losing focus with empty text adds nothing. Example: typing "work" and leaving
                // the field adds "work" to liststringtags, shows a chip, hides the txt_tags label
                // and clears the field.
                if (!hasFocus && value_tags.getText().toString().length() > 0) {
                    txt_tags.setVisibility(View.GONE);
                    tagGroup.setVisibility(View.VISIBLE);
                    liststringtags.add(value_tags.getText().toString());

                    Tag tag = new Tag(value_tags.getText().toString());
                    tag.radius = 0f;
                     tag.isDeletable = true;
                    tag.deleteIcon = "X";
                    tag.layoutColor = Color.parseColor("#0057aa");

                    // Set again for each new tag, and each copy does the same removal. Removing
                    // the same position from the view and from the list keeps the two aligned.
                    // When no chips remain, the label comes back in place of the empty row.
                    tagGroup.setOnTagDeleteListener(new TagView.OnTagDeleteListener() {
                        @Override
                        public void onTagDeleted(final TagView view, Tag tag, int position) {
                            view.remove(position);
                            liststringtags.remove(position);
                            if (tagGroup.getTags().size() == 0) {
                                tagGroup.setVisibility(View.INVISIBLE);
                                txt_tags.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    tagGroup.addTag(tag);
                    // Clearing the field means a later focus loss without new text adds no
                    // duplicate chip.
                    value_tags.setText("");
                }
            }
        });

        value_tags.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                boolean handled = false;

                // Enter refocuses the field so the typed text is turned into a tag
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    Log.d("coma","coma");
                     // Dropping focus fires the focus listener with hasFocus false, which makes
                     // the chip. Taking focus back leaves the field ready for the next tag.
                     // Returning true consumes Enter, so no newline is typed.
                     v.clearFocus();
                    v.requestFocus();
                    handled = true;
                }

                return handled;

            }
        });

    }

    /**
     * Sends itemnew with the stored login credentials through an enqueued Retrofit call. On
     * Android, Retrofit delivers the callbacks on the main thread, so they can show toasts and
     * call into the activity.
     */
    void CreateProject() {

        Constantes.ProjectNewService service = ServiceGenerator.createService(
                Constantes.ProjectNewService.class, Constantes.loginuser, Constantes.loginpassword);
        Call<Item_id> call = service.ProjectNew(itemnew);

        Log.i("PutDatos", call.request().toString());
        call.enqueue(new Callback<Item_id>() {
            @Override
            public void onResponse(Call<Item_id> call, Response<Item_id> response) {


                Log.i("PutDatos", "onResponse");

                if (response.isSuccessful()) {

                    // The reply carries the new id as a string. It is parsed, stored as the
                    // current detail id and opened, and then the project list is refreshed.
                    int idcreated = Integer.parseInt(response.body().getId());

                    Constantes.idDetall = idcreated;
                    p.GetProjectDetalle(idcreated, false, null);
                    p.getProjectsWithoutMove(false);

                } else {

                    // An error reply is decoded by ErrorUtils and its message is logged and shown.
                    // The form stays open for another try.
                    APIError error = ErrorUtils.parseError(response);
                    Log.i("PutDatos", error.message());
                    Toast.makeText(p, error.message(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Item_id> call, Throwable t) {

                // A network failure is shown, and the form stays open.
                Log.d("Error", "" + t.getMessage());
                Toast.makeText(p, "" + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
