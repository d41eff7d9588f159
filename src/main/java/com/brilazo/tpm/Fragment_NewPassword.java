/*
 * Builds the form for a new password entry under the project whose id arrives as the 'parent_id'
 * argument, and sends it to a web service through Retrofit when saved. onCreateView finds every
 * view, sets typefaces and registers this fragment as the click listener for each row and button,
 * so a single onClick switches on the view id. Tags typed into value_tags become deletable chips
 * in a TagView and are mirrored in liststringtags, which the save branch joins with commas. The
 * expiry date comes from the nested DatePickerFragment, which writes into the static value_expire,
 * so that field must be set by onCreateView before a date is chosen and is cleared in
 * onDestroyView. Password generation fills both password fields from a service reply so they match
 * when saved.
 */
package com.brilazo.tpm;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cunoraz.tagview.Tag;
import com.cunoraz.tagview.TagView;
import com.brilazo.tpm.Items.GeneratePassword;
import com.brilazo.tpm.Items.Item_PasswordNew;
import com.brilazo.tpm.Items.Item_id;
import com.brilazo.tpm.webservice.APIError;
import com.brilazo.tpm.webservice.ErrorUtils;
import com.brilazo.tpm.webservice.ServiceGenerator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements View.OnClickListener so one onClick serves every row, icon and button registered in
 * onCreateView, with the branch chosen by view id.
 */
public class Fragment_NewPassword extends Fragment implements View.OnClickListener {

    View view;
    /**
     * Id of the project the new entry belongs to; shown as text in value_project, and the save
     * branch reads it back by parsing that text, not from this field.
     */
    int parent_id;
    /**
     * Gate for onClick; it is set true only at the end of onCreateView and is not reset anywhere
     * in this class.
     */
    boolean isVisible = false;
    TextView txtHeader, txt_name, txt_project, txt_access, txt_user,
            txt_email, txt_password, txt_password_validate, txt_expire,
            txt_notas, txt_tags,btn_show, value_project;
    // Static so that DatePickerFragment can write the chosen date; cleared in onDestroyView
    static TextView value_expire;
    EditText value_name, value_access, value_user,
            value_email, value_password, value_password_validate, value_notas,
            value_tags;
    RelativeLayout relname, relproject, relaccess, relusername, relemail,
            relPassword, relexpire, relnotas, reltags,rel_btn_show;
    ImageView btn_back, btn_save, btn_cancel, btn_generatepassword;
    MainActivity p;
    TagView tagGroup;

    /**
     * Tag texts in the order they were added, kept index-aligned with the chips in tagGroup so
     * that a delete at a position removes the matching entry from both; created in CustomTags.
     */
    List<String> liststringtags;

    /**
     * Date dialog for the expiry row, created once per view in onCreateView and shown again on
     * each tap of relexpire.
     */
    DialogFragment picker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_newpassword, container, false);
        p = (MainActivity) getActivity();

        // The fragment must be created with an arguments Bundle; if it lacks the 'parent_id' key
        // the id defaults to 0.
        parent_id = getArguments().getInt("parent_id", 0);

        btn_back = (ImageView) view.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        txtHeader = (TextView) view.findViewById(R.id.txtHeader);

        txt_name = (TextView) view.findViewById(R.id.txt_name);
        value_name = (EditText) view.findViewById(R.id.value_name);
        txt_project = (TextView) view.findViewById(R.id.txt_project);
        value_project = (TextView) view.findViewById(R.id.value_project);
        txt_access = (TextView) view.findViewById(R.id.txt_access);
        value_access = (EditText) view.findViewById(R.id.value_access);
        txt_user = (TextView) view.findViewById(R.id.txt_user);
        value_user = (EditText) view.findViewById(R.id.value_user);
        txt_email = (TextView) view.findViewById(R.id.txt_email);
        value_email = (EditText) view.findViewById(R.id.value_email);
        txt_password = (TextView) view.findViewById(R.id.txt_password);
        txt_password_validate = (TextView) view
                .findViewById(R.id.txt_password_validate);
        value_password = (EditText) view.findViewById(R.id.value_password);
        value_password_validate = (EditText) view
                .findViewById(R.id.value_password_validate);
        txt_expire = (TextView) view.findViewById(R.id.txt_expire);
        value_expire = (TextView) view.findViewById(R.id.value_expire);
        txt_notas = (TextView) view.findViewById(R.id.txt_notas);
        value_notas = (EditText) view.findViewById(R.id.value_notas);
        txt_tags = (TextView) view.findViewById(R.id.txt_tags);
        btn_show = (TextView) view.findViewById(R.id.btn_show);
        value_tags = (EditText) view.findViewById(R.id.value_tags);

        btn_save = (ImageView) view.findViewById(R.id.btn_save);
        btn_save.setOnClickListener(this);
        btn_cancel = (ImageView) view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);

        relname = (RelativeLayout) view.findViewById(R.id.relname);
        relproject = (RelativeLayout) view.findViewById(R.id.relproject);
        relaccess = (RelativeLayout) view.findViewById(R.id.relaccess);
        relusername = (RelativeLayout) view.findViewById(R.id.relusername);
        relemail = (RelativeLayout) view.findViewById(R.id.relemail);
        relPassword = (RelativeLayout) view.findViewById(R.id.relPassword);
        relexpire = (RelativeLayout) view.findViewById(R.id.relexpire);
        relnotas = (RelativeLayout) view.findViewById(R.id.relnotas);
        reltags = (RelativeLayout) view.findViewById(R.id.reltags);
        rel_btn_show = (RelativeLayout) view.findViewById(R.id.rel_btn_show);

        btn_generatepassword = (ImageView) view
                .findViewById(R.id.btn_generatepassword);
        btn_generatepassword.setOnClickListener(this);

        relname.setOnClickListener(this);
        rel_btn_show.setOnClickListener(this);
        relproject.setOnClickListener(this);
        relaccess.setOnClickListener(this);
        relusername.setOnClickListener(this);
        relemail.setOnClickListener(this);
        relPassword.setOnClickListener(this);
        relexpire.setOnClickListener(this);
        relnotas.setOnClickListener(this);
        reltags.setOnClickListener(this);

        // Applied to every editable field except value_tags, whose focus changes are handled
        // separately in CustomTags.
        p.SetOcultarTeclado(value_name);
        p.SetOcultarTeclado(value_access);
        p.SetOcultarTeclado(value_user);
        p.SetOcultarTeclado(value_email);
        p.SetOcultarTeclado(value_password);
        p.SetOcultarTeclado(value_password_validate);
        p.SetOcultarTeclado(value_notas);

        // Labels use the medium typeface and entered values the light one; txt_tags and btn_show
        // are the labels that use light instead.
        txtHeader.setTypeface(p.getTipoMedium());

        txt_name.setTypeface(p.getTipoMedium());
        value_name.setTypeface(p.getTipoLight());
        value_name.setImeOptions(EditorInfo.IME_ACTION_DONE);
        txt_project.setTypeface(p.getTipoMedium());
        value_project.setTypeface(p.getTipoLight());
        txt_access.setTypeface(p.getTipoMedium());
        value_access.setTypeface(p.getTipoLight());
        txt_user.setTypeface(p.getTipoMedium());
        value_user.setTypeface(p.getTipoLight());
        txt_email.setTypeface(p.getTipoMedium());
        value_email.setTypeface(p.getTipoLight());
        txt_password.setTypeface(p.getTipoMedium());
        txt_password_validate.setTypeface(p.getTipoMedium());

        value_password_validate.setTypeface(p.getTipoLight());

        value_password.setTypeface(p.getTipoLight());
        txt_expire.setTypeface(p.getTipoMedium());
        value_expire.setTypeface(p.getTipoLight());
        txt_notas.setTypeface(p.getTipoMedium());
        value_notas.setTypeface(p.getTipoLight());
        txt_tags.setTypeface(p.getTipoLight());
        value_tags.setTypeface(p.getTipoLight());
        btn_show.setTypeface(p.getTipoLight());

        // Shown as plain digits because the save branch passes this text to Integer.parseInt; the
        // concatenation with an empty string turns the int into that text.
        value_project.setText(parent_id + "");

        picker = new DatePickerFragment();
        // Must run after view and value_tags are set, because CustomTags looks up tag_group in
        // view and attaches its listeners to value_tags.
        CustomTags();

        // Focuses the name field and opens the keyboard one second after creation; posting through
        // value_name runs the code on the UI thread.
        value_name.postDelayed(new Runnable() {
            public void run() {
                value_name.requestFocus();
                p.showKeyboard(value_name);
            }
        }, 1000);

        // Set last, so taps reach onClick only after every field and listener above exists.
        isVisible = true;

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets go of the closed form's view; the next onCreateView sets it again.
        value_expire = null;
    }

    @Override
    public void onClick(View v) {
        // Taps arriving before onCreateView has finished fall through with no action.
        if (isVisible) {
            switch (v.getId()) {

                case R.id.relname:
                    p.showKeyboard(value_name);
                    break;
                // The project row has no action; value_project is a read-only TextView holding
                // parent_id.
                case R.id.relproject:
                    break;
                case R.id.relaccess:
                    p.showKeyboard(value_access);
                    break;
                case R.id.relusername:
                    p.showKeyboard(value_user);
                    break;
                case R.id.relemail:
                    p.showKeyboard(value_email);
                    break;
                case R.id.relPassword:
                    p.showKeyboard(value_password);
                    break;
                case R.id.relnotas:
                    p.showKeyboard(value_notas);
                    break;
                case R.id.relexpire:

                    // Shows the same DatePickerFragment each time; its onDateSet writes the result
                    // through the static value_expire rather than through this instance.
                    picker.show(getFragmentManager(), "datePicker");

                    break;

                case R.id.btn_generatepassword:
                    GeneratePassword();
                    break;

                case R.id.reltags:
                    p.showKeyboard(value_tags, 0);
                    break;
                case R.id.btn_back:
                    p.hideSoftKeyboard();
                    p.openCloseMenu(true);
                    break;
                // Cancel steps back one entry when the activity's fragment back stack has any;
                // with an empty back stack it calls getProjects(false) on the activity instead.
                case R.id.btn_cancel:
                    p.hideSoftKeyboard();
                    if (p.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        p.getSupportFragmentManager().popBackStack();
                    } else {
                        p.getProjects(false);
                    }
                    break;
                case R.id.rel_btn_show:

                    // The button label holds the toggle state: "Hide" means the passwords are
                    // currently visible, so a tap masks both fields and switches the label to
                    // "Show", and any other label reveals them and switches it to "Hide".
                    if (btn_show.getText().toString().equals("Hide")) {
                        btn_show.setText("Show");
                        // text + password (hidden)
                        value_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        value_password_validate.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    } else {
                        btn_show.setText("Hide");
                        // text + visible password
                        value_password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        value_password_validate.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        // Only the reveal branch reapplies the light typeface to both password
                        // fields after changing their input type.
                        value_password.setTypeface(p.getTipoLight());
                        value_password_validate.setTypeface(p.getTipoLight());

                    }

                    break;
                case R.id.btn_save:

                    p.hideSoftKeyboard();

                    // The entry is built and sent only when both password fields hold identical
                    // text; two empty fields also count as matching.
                    if (value_password.getText().toString()
                            .equals(value_password_validate.getText().toString())) {
                        Item_PasswordNew item_PasswordNew = new Item_PasswordNew();
                        item_PasswordNew.setName(value_name.getText().toString());
                        item_PasswordNew.setNotes(value_notas.getText().toString());
                        // Parses the displayed project id; this holds because onCreateView wrote
                        // parent_id there as digits, and it would throw NumberFormatException for
                        // non-numeric text.
                        item_PasswordNew.setParent_id(Integer.parseInt(value_project
                                .getText().toString()));
                        item_PasswordNew.setAccess_info(value_access.getText()
                                .toString());
                        item_PasswordNew.setUsername(value_user.getText().toString());
                        item_PasswordNew.setEmail(value_email.getText().toString());
                        item_PasswordNew.setPassword(value_password.getText()
                                .toString());
                        // The expiry is the yyyy-MM-dd text written by DatePickerFragment, or
                        // whatever value_expire already shows if no date was picked.
                        item_PasswordNew.setExpiry_date(value_expire.getText()
                                .toString());
                        // Joins tags with commas: for the list [work, mail] the loop builds
                        // "work,mail," and the trailing comma is cut, giving "work,mail"; with no
                        // tags the string stays empty and the cut is skipped.
                        String tagmodificats = "";
                        for (int i = 0; i < liststringtags.size(); i++) {
                            tagmodificats += liststringtags.get(i) + ",";
                        }
                        if (tagmodificats.length() > 0) {
                            tagmodificats = tagmodificats.substring(0, tagmodificats.length() - 1);
                        }
                        item_PasswordNew.setTags(tagmodificats);

                        CreatePassword(item_PasswordNew);

                    } else {
                        Toast.makeText(
                                p,
                                "The Password field does not match the Repeat password field.",//las passwords no concuerdan
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Asks the generate service, authenticated with the stored login credentials, for a new
     * password and writes it into both password fields so the save check sees them match. A
     * non-success reply is parsed by ErrorUtils and only logged, and a network failure is only
     * logged, so the user sees no change in either case.
     */
    private void GeneratePassword() {

        Constantes.GeneratePasswordService service = ServiceGenerator
                .createService(
                        Constantes.GeneratePasswordService.class,
                        Constantes.loginuser,
                        Constantes.loginpassword
                );

        Call<GeneratePassword> call = service.GeneratePassword();

        call.enqueue(new Callback<GeneratePassword>() {
            @Override
            public void onResponse(Call<GeneratePassword> call, Response<GeneratePassword> response) {
                if (response.isSuccessful()) {
                    GeneratePassword gen_pass = new GeneratePassword();
                    gen_pass = response.body();
                    // Retrofit on Android delivers these callbacks on the main thread, which is
                    // why the fields can be set directly here.
                    value_password.setText(gen_pass.getPassword());
                    value_password_validate.setText(gen_pass.getPassword());
                } else {
                    APIError error = ErrorUtils.parseError(response);
                    Log.i("error message", error.message());
                }
            }

            @Override
            public void onFailure(Call<GeneratePassword> call, Throwable t) {

                Log.d("Error", "" + t.getMessage());
            }
        });

    }

    /**
     * Sends the new entry. On success it hides the keyboard and opens the created entry by its
     * returned id. A server error shows the server's message in a toast, a network failure its
     * own.
     */
    void CreatePassword(Item_PasswordNew item) {

        Constantes.PasswordNewService service = ServiceGenerator
                .createService(
                        Constantes.PasswordNewService.class,
                        Constantes.loginuser,
                        Constantes.loginpassword
                );


        Call<Item_id> call = service.PasswordNew(item);

        // Logs the outgoing request line before the call is queued.
        Log.i("PutDatos", call.request().toString());

        call.enqueue(new Callback<Item_id>() {

            @Override
            public void onResponse(Call<Item_id> call, Response<Item_id> response) {

                if (response.isSuccessful()) {
                    Log.i("PutDatos", "response.isSuccessful()");
                    p.hideSoftKeyboard();
                    // The server returns the new id as a string; it is parsed to int, stored in
                    // Constantes.idDetall and passed on to open that entry's detail.
                    int idpasswordcreated = Integer.parseInt(response.body().getId());

                    Constantes.idDetall = idpasswordcreated;
                    p.GetPasswordDetalle(idpasswordcreated, false, null);

                } else {
                    APIError error = ErrorUtils.parseError(response);
                    Log.i("PutDatos", "error message= " + error.message());
                    Toast.makeText(p,
                            error.message(),
                            Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Call<Item_id> call, Throwable t) {

                Log.i("Error", "" + t.getMessage());
                Toast.makeText(p, "" + t.getMessage(), Toast.LENGTH_SHORT).show();

            }
        });

    }

    /**
     * A static nested class so the framework can recreate the dialog without an enclosing fragment
     * instance; because it has no reference to the form, it reaches the expiry field through the
     * static value_expire.
     */
    public static class DatePickerFragment extends DialogFragment implements
            DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, the same convention DatePickerDialog uses, so the
            // value passes through unchanged.
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Write the chosen date into the expiry field as yyyy-MM-dd

            Calendar c = Calendar.getInstance();
            // Only year, month and day are replaced; the time of day stays at the current time but
            // is not part of the printed format. The month is still zero-based here, as
            // Calendar.set expects.
            c.set(year, month, day);

            // "MM" prints the month one-based and zero-padded, so month 0 from the dialog appears
            // as 01 and month 11 as 12.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            String formattedDate = sdf.format(c.getTime());

            // value_expire is null once onDestroyView has run, so this write depends on the form's
            // view still existing when the date is set.
            value_expire.setText(formattedDate);
        }
    }

    /**
     * Turns text typed into value_tags into deletable chips. When the field loses focus with
     * non-empty text, the text is appended to liststringtags, a matching Tag is added to tagGroup
     * and the field is cleared; pressing Enter forces that loss of focus. The txt_tags label is
     * hidden while chips exist and shown again when the last chip is deleted.
     */
    void CustomTags() {

        tagGroup = (TagView) view.findViewById(R.id.tag_group);

        // INVISIBLE, unlike GONE, keeps the chip area's space in the layout while no tags exist.
        tagGroup.setVisibility(View.INVISIBLE);

        liststringtags = new ArrayList<>();

        value_tags.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Empty text adds nothing, so losing focus on an empty field never creates a
                    // blank tag; repeated texts are each added as separate tags.
                    if (value_tags.getText().toString().length() > 0) {

                        txt_tags.setVisibility(View.GONE);
                        tagGroup.setVisibility(View.VISIBLE);

                        liststringtags.add(value_tags.getText().toString());

                        Tag tag = new Tag(value_tags.getText().toString());
                        tag.radius = 0f;
                        tag.isDeletable = true;
                        tag.deleteIcon = "X";
                        tag.layoutColor = Color.parseColor("#0057aa");

                        // A delete removes the chip and the list entry at the same position, which
                        // keeps both in step only because every tag is appended to both in the
                        // same order.
                        tagGroup.setOnTagDeleteListener(new TagView.OnTagDeleteListener() {
                            @Override
                            public void onTagDeleted(final TagView view,
                                                     final Tag tag, final int position) {
                                view.remove(position);

                                liststringtags.remove(position);

                                // When the last chip is removed, the chip area is hidden and the
                                // label restored, undoing the switch made when the first tag was
                                // added.
                                if (tagGroup.getTags().size() == 0) {
                                    tagGroup.setVisibility(View.INVISIBLE);
                                    txt_tags.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                        tagGroup.addTag(tag);

                        // Clearing the field stops the same text from becoming a second tag on the
                        // next loss of focus.
                        value_tags.setText("");

                    }
                }
            }
        });

        value_tags.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // onKey is called for both the down and the up event of Enter; the first pass
                // creates the tag and clears the field, so the second finds it empty and adds
                // nothing.
                boolean handle = false;
                // Enter: drop and regain focus so the focus listener turns the text into a tag
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    Log.d("coma", "coma");
                    v.clearFocus();
                    v.requestFocus();
                    handle = true;
                }
                // Returning true consumes Enter so the EditText does not also handle it; any other
                // key returns false and goes through normally.
                return handle;
            }
        });

    }

    /**
     * Makes the same generate request as the no-argument GeneratePassword, but writes the reply
     * into the two EditTexts the caller passes and confirms success with a toast. Errors and
     * failures are only logged, leaving both fields unchanged.
     */
    void GeneratePassword(final EditText pass, final EditText validate) {

        Constantes.GeneratePasswordService service = ServiceGenerator.createService(
                Constantes.GeneratePasswordService.class,
                Constantes.loginuser,
                Constantes.loginpassword
        );

        Call<GeneratePassword> call = service.GeneratePassword();

        call.enqueue(new Callback<GeneratePassword>() {
            @Override
            public void onResponse(Call<GeneratePassword> call, Response<GeneratePassword> response) {
                if (response.isSuccessful()) {
                    GeneratePassword gen_pass = new GeneratePassword();
                    gen_pass = response.body();
                    pass.setText(gen_pass.getPassword());
                    validate.setText(gen_pass.getPassword());

                    Toast.makeText(p, "Password generated!", Toast.LENGTH_SHORT)
                            .show();

                } else {
                    APIError error = ErrorUtils.parseError(response);
                    Log.i("error message", error.message());
                }
            }

            @Override
            public void onFailure(Call<GeneratePassword> call, Throwable t) {

                Log.d("Error", "" + t.getMessage());
            }
        });
    }

}
