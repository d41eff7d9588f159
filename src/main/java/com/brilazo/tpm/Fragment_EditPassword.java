/*
 * Edits one cached password entry, Constantes.item_detall_password, in a dialog fragment hosted by
 * MainActivity. onCreateView binds and fills the form, works out the user's permission, then
 * builds the tag chips and the custom field rows. Every edit in those rows is written straight
 * back into its customs_field entry. Saving copies accepted values into passwordupdate and the
 * cached lists, lets ComprovarCustoms fill the ten custom slots, then calls PutPassword, which
 * sends the field definitions and chains to UpdatePassword for the entry data. Both requests
 * repeat with an unlock reason when the server asks for one, and the nested DatePickerFragment
 * writes picked dates into the static value_expire.
 */
package com.brilazo.tpm;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cunoraz.tagview.Tag;
import com.cunoraz.tagview.TagView;
import com.google.gson.Gson;
import com.brilazo.tpm.Items.GeneratePassword;
import com.brilazo.tpm.Items.Item_Definition_Custom_Fields;
import com.brilazo.tpm.Items.Item_Detall_Password;
import com.brilazo.tpm.Items.Item_PasswordEdit;
import com.brilazo.tpm.Items.Item_Reason;
import com.brilazo.tpm.webservice.APIError;
import com.brilazo.tpm.webservice.ErrorUtils;
import com.brilazo.tpm.webservice.ServiceGenerator;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Fragment_EditPassword extends DialogFragment implements View.OnClickListener,TextView.OnEditorActionListener {
    /**
     * The host activity, cast in onCreateView and used throughout for typefaces, keyboard
     * handling, dp conversion, view id hashing and lookups into the cached password lists. It
     * stays null until onCreateView has run.
     */
    MainActivity p;
    View view;
    TextView txtHeader,txt_name,txt_project,txt_access,txt_user,txt_email,txt_password,txt_password_validate,txt_expire,txt_notas,btn_show, txt_tags;
    EditText value_name;
    TextView value_project;
    EditText value_access;
    EditText value_user;
    EditText value_email;
    EditText value_password,value_password_validate;
    EditText value_notas,value_tags;
    ImageView btn_back,btn_save,btn_cancel;
    /**
     * Row containers around each input. onCreateView routes their taps to onClick, which opens the
     * keyboard on the matching field, so a tap anywhere in a row focuses its input.
     */
    RelativeLayout relemail,relname,relproject,relaccess,relusername,relPassword,rel_btn_show,relexpire,relnotas,reltags;
    LinearLayout relTotal;
    /**
     * Loading indicator shown when a save starts. The request chain hides it when it ends,
     * smoothly on completion or at once before an unlock-reason dialog.
     */
    AVLoadingIndicatorView progressBar;
    ImageView btn_generatepassword;
    //DatePicker
    static TextView value_expire;
    /**
     * One picker per onCreateView, reused for every tap on the expiry row. Its Calendar keeps the
     * last date set into it between openings.
     */
    DatePickerFragment picker;
    /**
     * Set to true only as the last step of onCreateView. onClick, the add-field row and the
     * add-field popup ignore taps while it is false.
     */
    boolean isVisible = false;
    //TagView
    TagView tagGroup;
    /**
     * Texts of the chips in tagGroup, kept in the same order so that a delete by position removes
     * the matching text. On save the list is joined with commas and becomes the entry's tags.
     */
    List<String> liststringtags;
    /**
     * Raw result of splitting the stored tags on commas. It is used only while the initial chips
     * are built.
     */
    String [] listtags;
    //Custom Fields
    LinearLayout inflateLayout,inflateLayoutAdd;
    /**
     * Label and type for each of the ten custom slots, filled by ComprovarCustoms and sent as the
     * body of the PutPassword request. A slot that ComprovarCustoms skips keeps whatever this
     * object held before.
     */
    Item_Definition_Custom_Fields definition_custom_fields=new Item_Definition_Custom_Fields();
    /**
     * Gives access to the static expiry field, which is null after onDestroyView has run.
     */
    public TextView getValue_expire(){
        return value_expire;
    }
    /**
     * Permission id decided in onCreateView: 0 for a read-only role, the current user's id from
     * items_security, or 30 when items_security is null. Only the value 30 shows the "New Custom
     * Field" row.
     */
    int permission = 0;
    /**
     * Custom fields in slot order: first the non-null ones loaded by AsignarCustomsdatas, then
     * those added through the popup. ComprovarCustoms saves list index j to slot j+1, and the row
     * listeners keep each entry's data in step with its text fields.
     */
    List<Item_Detall_Password.Custom_field>  customs_field=new ArrayList<>();
    /**
     * Request body for UpdatePassword. Save sets the fields that pass their checks, plus the
     * password, expiry date, tags and the custom data slots chosen by ComprovarCustoms. A field
     * that save does not set keeps its earlier value.
     */
    Item_PasswordEdit passwordupdate = new Item_PasswordEdit();
    /**
     * Number of custom fields: the loaded ones counted by AsignarCustomsdatas plus each one added
     * through the popup. It gates the add row at 10, and it is appended to the names passed to
     * p.hash to build view ids.
     */
    int totalcustoms=0;
    /**
     * The add-field popup, held in a field so the OK and Cancel listeners inside it can dismiss
     * it.
     */
    Dialog dialog;
    boolean ShowProgress = false;
    /**
     * Builds the form: inflates the layout, binds views, sends every tappable view to onClick,
     * sets typefaces, attaches the e-mail checks and fills each input from
     * Constantes.item_detall_password. After working out permission it calls CustomTags,
     * AsignarCustomsdatas and InflateCustomsFields in that order. InflateCustomsFields reads
     * customs_field, totalcustoms and permission, so both earlier steps must have run first.
     * isVisible turns on last, so onClick stays inert while the view is still being built.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view= inflater.inflate(R.layout.fragment_editpassword, container, false);
        // The cast requires the host to be MainActivity; any other activity throws
        // ClassCastException here.
        p=(MainActivity) getActivity();
        p.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); //set SOFT_INPUT_ADJUST_RESIZE to make layout smaller on keyboard popup
        btn_back=(ImageView)view.findViewById(R.id.btn_back);
        btn_save=(ImageView)view.findViewById(R.id.btn_save);
        btn_cancel=(ImageView)view.findViewById(R.id.btn_cancel);
        // These taps and the row taps below all go to this class's onClick, which dispatches on
        // the view id.
        btn_back.setOnClickListener(this);
        btn_save.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        relTotal=(LinearLayout)view.findViewById((R.id.relTotal));
        progressBar=(AVLoadingIndicatorView)view.findViewById(R.id.avi);
        txtHeader=(TextView)view.findViewById(R.id.txtHeader);
        txt_name=(TextView)view.findViewById(R.id.txt_name);
        value_name=(EditText) view.findViewById(R.id.value_name);
        txt_project=(TextView)view.findViewById(R.id.txt_project);
        value_project=(TextView) view.findViewById(R.id.value_project);
        txt_access =(TextView)view.findViewById(R.id.txt_access);
        value_access=(EditText)view.findViewById(R.id.value_access);
        txt_user =(TextView)view.findViewById(R.id.txt_user);
        value_user=(EditText)view.findViewById(R.id.value_user);
        txt_email=(TextView)view.findViewById(R.id.txt_email);
        value_email=(EditText)view.findViewById(R.id.value_email);
        txt_password=(TextView)view.findViewById(R.id.txt_password);
        txt_password_validate=(TextView)view.findViewById(R.id.txt_password_validate);
        value_password=(EditText)view.findViewById(R.id.value_password);
        value_password_validate=(EditText)view.findViewById(R.id.value_password_validate);
        txt_expire=(TextView)view.findViewById(R.id.txt_expire);
        // value_expire is static so that DatePickerFragment can write the picked date into it.
        // Each run of onCreateView points it at the current view, and onDestroyView clears it.
        value_expire=(TextView)view.findViewById(R.id.value_expire);
        txt_notas=(TextView)view.findViewById(R.id.txt_notas);
        value_notas=(EditText)view.findViewById(R.id.value_notas);
        relname=(RelativeLayout) view.findViewById(R.id.relname);
        relproject=(RelativeLayout) view.findViewById(R.id.relproject);
        relaccess=(RelativeLayout) view.findViewById(R.id.relaccess);
        relusername=(RelativeLayout) view.findViewById(R.id.relusername);
        relemail=(RelativeLayout) view.findViewById(R.id.relemail);
        relPassword=(RelativeLayout) view.findViewById(R.id.relPassword);
        rel_btn_show=(RelativeLayout) view.findViewById(R.id.rel_btn_show);
        relexpire=(RelativeLayout) view.findViewById(R.id.relexpire);
        relnotas=(RelativeLayout) view.findViewById(R.id.relnotas);
        reltags=(RelativeLayout) view.findViewById(R.id.reltags);
        btn_show=(TextView)view.findViewById(R.id.btn_show);
        btn_generatepassword=(ImageView)view.findViewById(R.id.btn_generatepassword);
        btn_generatepassword.setOnClickListener(this);
        // Row taps only move focus and the keyboard to the row's field, through p.showKeyboard in
        // onClick.
        relname.setOnClickListener(this);
        relproject.setOnClickListener(this);
        relaccess.setOnClickListener(this);
        relusername.setOnClickListener(this);
        relemail.setOnClickListener(this);
        relPassword.setOnClickListener(this);
        rel_btn_show.setOnClickListener(this);
        relexpire.setOnClickListener(this);
        relnotas.setOnClickListener(this);
        reltags.setOnClickListener(this);
        inflateLayout=(LinearLayout)view.findViewById(R.id.InflateLayout);
        inflateLayoutAdd=(LinearLayout)view.findViewById(R.id.InflateLayoutAdd);
        txt_tags =(TextView)view.findViewById(R.id.txt_tags);
        value_tags=(EditText) view.findViewById(R.id.value_tags);
        //Set tipograffias
        txtHeader.setTypeface(p.getTipoMedium());
        txt_name.setTypeface(p.getTipoMedium());
        value_name.setTypeface(p.getTipoLight());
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
        value_password.setTypeface(p.getTipoLight());
        value_password_validate.setTypeface(p.getTipoLight());
        txt_expire.setTypeface(p.getTipoMedium());
        value_expire.setTypeface(p.getTipoLight());
        txt_notas.setTypeface(p.getTipoMedium());
        value_notas.setTypeface(p.getTipoLight());
        btn_show.setTypeface(p.getTipoLight());
        txt_tags.setTypeface(p.getTipoLight());
        value_tags.setTypeface(p.getTipoLight());
        //Ocultar teclat
        p.SetOcultarTeclado(value_name);
        p.SetOcultarTeclado(value_access);
        p.SetOcultarTeclado(value_user);
        p.SetOcultarTeclado(value_password);
        p.SetOcultarTeclado(value_password_validate);
        p.SetOcultarTeclado(value_notas);
        // Checks the main e-mail when it loses focus. An invalid address only shows a toast and
        // keeps the text. A valid one clears focus, hides the keyboard and records in
        // p.showkeyboard that the keyboard is hidden.
        value_email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    if (!p.isEmailValid(value_email.getText().toString())) {
                        Toast.makeText(p, "Invalid e-mail address", Toast.LENGTH_SHORT).show();
                    } else {
                        Log.i("HIDE KEYBOARD","edituser");
                        value_email.clearFocus();
                        p.hideKeyboard(v);
                        p.showkeyboard=false;
                    }
                }
            }
        });
        // Shows a Done key on the keyboard. Pressing it goes to onEditorAction, which runs the
        // same check as the focus listener above.
        value_email.setImeOptions(EditorInfo.IME_ACTION_DONE);
        value_email.setOnEditorActionListener(this);
        //Introduir dades text dels input
        value_name.setText(Constantes.item_detall_password.getName());
        value_project.setText(Constantes.item_detall_password.getProject().getName());
        value_access.setText(Constantes.item_detall_password.getAccess_info());
        value_user.setText(Constantes.item_detall_password.getUsername());
        value_email.setText(Constantes.item_detall_password.getEmail());
        value_password.setText(Constantes.item_detall_password.getPassword());
        // The confirmation starts with the same password, so saving without touching either field
        // passes the match check in onClick.
        value_password_validate.setText(Constantes.item_detall_password.getPassword());
        value_expire.setText(Constantes.item_detall_password.getExpiry_date());
        value_notas.setText(Constantes.item_detall_password.getNotes());
        picker = new DatePickerFragment();
        //Mirar permis d'aquest usuari sobre el projecte
        if(Constantes.UserRole.equals("Read only")){
            permission = 0;
        }else {
            if(Constantes.items_security!=null) {
                for (int i = 0; i < Constantes.items_security.size(); i++) {
                    if(Constantes.items_security.get(i).getUser().getId()==Constantes.idUsuari) {
                        permission = Constantes.items_security.get(i).getPermision().getId();
                    }
                }
            }else{
                permission = 30;
            }
        }
        Log.i("EditPassword", "Permission= " + permission);
        //Inflate TagView
        CustomTags();
        // Loads the custom fields before they are inflated, since InflateCustomsFields iterates
        // customs_field and compares totalcustoms, both filled here.
        AsignarCustomsdatas();
        InflateCustomsFields();
        isVisible = true;
        return view;
    }
    /**
     * Puts the window back to SOFT_INPUT_ADJUST_NOTHING, undoing the ADJUST_RESIZE that
     * onCreateView set, so other screens of the activity are not resized by the keyboard.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        p.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // Lets go of the closed form's view; the next onCreateView sets it again.
        value_expire = null;
    }
    /**
     * Handles the Done action for value_email. An invalid address shows a toast, keeps focus and
     * returns true, so the action is consumed and the keyboard stays. A valid one clears focus,
     * hides the keyboard and returns false, letting the default handling run. Any other action
     * falls through with false.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (!p.isEmailValid(value_email.getText().toString())) {
                Toast.makeText(p, "Invalid e-mail address", Toast.LENGTH_SHORT).show();
                value_email.requestFocus();
                handled = true;
            } else {
                Log.i("HIDE KEYBOARD", "edituser");
                value_email.clearFocus();
                p.hideKeyboard(v);
                p.showkeyboard = false;
            }
        }
        return handled;
    }
    /**
     * Shows the stored tags as deletable chips and lets the user add more through value_tags. A
     * tag is committed when value_tags loses focus with text in it, and the Enter key forces that
     * loss of focus. Every change to the chips is mirrored in liststringtags, which save turns
     * back into the comma-separated string.
     */
    void CustomTags(){
        tagGroup = (TagView) view.findViewById(R.id.tag_group);
        liststringtags=new ArrayList<>();
        // A null or empty tag string shows the txt_tags placeholder instead of the chip view.
        if(Constantes.item_detall_password.getTags()!=null && Constantes.item_detall_password.getTags().length() > 0){
            txt_tags.setVisibility(View.GONE);
            tagGroup.setVisibility(View.VISIBLE);
            // Splits on bare commas without trimming. So "a,b" gives the chips "a" and "b", while
            // "a, b" gives "a" and " b".
            listtags=Constantes.item_detall_password.getTags().split(",");
            for (int i=0;i<listtags.length;i++){

                liststringtags.add(listtags[i]);
                Tag tag = new Tag(listtags[i]);
                tag.radius = 0f;
                tag.isDeletable = true;
                tag.deleteIcon="X";
                tag.layoutColor = Color.parseColor("#0057aa");
                // The delete listener is set again on each pass with the same body, so the last
                // one stands. It removes the chip and the text at the same position, which keeps
                // both lists aligned.
                tagGroup.setOnTagDeleteListener(new TagView.OnTagDeleteListener() {
                    @Override
                    public void onTagDeleted(final TagView view, Tag tag, int position) {
                        view.remove(position);
                        liststringtags.remove(position);
                    }
                });
                tagGroup.addTag(tag);
            }
        }else{
            tagGroup.setVisibility(View.INVISIBLE);
            txt_tags.setVisibility(View.VISIBLE);
        }

        // Commits typed text as a new chip when value_tags loses focus. The text is appended to
        // both liststringtags and the chip view, and the input is cleared. The delete listener set
        // here replaces the earlier one and also brings back the placeholder once no chips remain.
        value_tags.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Blank input adds nothing. The same text entered twice gives two chips and two
                // list entries.
                if(hasFocus==false && value_tags.getText().toString().length()>0) {
                    txt_tags.setVisibility(View.GONE);
                    tagGroup.setVisibility(View.VISIBLE);
                    liststringtags.add(value_tags.getText().toString());
                    Tag tag = new Tag(value_tags.getText().toString());
                    tag.radius = 0f;
                    tag.isDeletable = true;
                    tag.deleteIcon="X";
                    tag.layoutColor = Color.parseColor("#0057aa");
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
                    // Clearing the input means that a second loss of focus with nothing typed adds
                    // no chip.
                    value_tags.setText("");
                }
            }
        });
        // Enter commits a tag: clearFocus fires the focus listener above, which adds the chip, and
        // requestFocus returns the cursor for the next tag. Returning true keeps the Enter from
        // reaching the field. The listener sees both the down and the up key events, and on the
        // second pass the input is already empty.
        value_tags.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    Log.d("coma","coma");
                    v.clearFocus();
                    v.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });
    }
    /**
     * Builds one row per entry in customs_field inside inflateLayout. An entry of type "Password"
     * gets a masked field, a masked "Repeat" field, a Show/Hide toggle and a generate icon; any
     * other type gets a single-line text field. Each field writes its text back to its entry
     * through setData. Afterwards, with totalcustoms below 10 and permission 30, it adds the "New
     * Custom Field" row to inflateLayoutAdd, whose popup appends further entries and rows.
     */
    void InflateCustomsFields(){
        for(int i=0; i < customs_field.size(); i++)
        {
            // The type text picks the row layout, so getType() must not be null for any loaded
            // entry.
            if(customs_field.get(i).getType().equals("Password")){
                // finalI lets the listeners reach this row's entry. Index i stays valid because
                // entries are only ever appended to customs_field.
                final int finalI = i;
                final String data = customs_field.get(i).getData();
                RelativeLayout relpassword = new RelativeLayout(p);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(p.getPixelsfromDp(15),p.getPixelsfromDp(5),p.getPixelsfromDp(15),p.getPixelsfromDp(5));
                relpassword.setLayoutParams(params);
                TextView titulopassword =new TextView(p);
                // p.hash turns a name plus a suffix into the view id that the BELOW and LEFT_OF
                // rules refer to. All password rows built in this loop use totalcustoms as the
                // suffix, but each row is its own RelativeLayout, and RelativeLayout resolves
                // those rules among its own children.
                titulopassword.setId(p.hash("txt_password"+totalcustoms));
                titulopassword.setText(customs_field.get(i).getLabel());
                titulopassword.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
                titulopassword.setTypeface(p.getTipoMedium());
                relpassword.addView(titulopassword);
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Negative 4dp margins pull the borderless field up and outward, closer to the
                // label above it.
                params1.setMargins(p.getPixelsfromDp(-4),p.getPixelsfromDp(-4),p.getPixelsfromDp(-4),p.getPixelsfromDp(-4));
                params1.addRule(RelativeLayout.BELOW,p.hash("txt_password"+totalcustoms));
                final EditText valorpassword = new EditText(p);

                // The watcher copies every text change into this row's entry, whether typed,
                // pasted or set in code. The key listener below copies the text again on each key
                // event.
                valorpassword.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {}
                    public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        customs_field.get(finalI).setData(valorpassword.getText().toString());
                    }
                });
                // The hint shows only while the field is empty.
                valorpassword.setHint("New Custom Field");
                valorpassword.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        customs_field.get(finalI).setData(valorpassword.getText().toString());
                        return false;
                    }
                });
                // This id is what places the repeat label below the field.
                valorpassword.setId(p.hash("value_password"+totalcustoms));
                valorpassword.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                valorpassword.setSingleLine(true);
                valorpassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // The watcher is already attached, so this setText runs onTextChanged and writes
                // the shown text back into the entry.
                valorpassword.setText(data);
                valorpassword.setTypeface(p.getTipoLight());
                // Before Jelly Bean only the deprecated setBackgroundDrawable exists. Either call
                // removes the field's default underline background.
                if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
                    valorpassword.setBackgroundDrawable(null);
                }else{valorpassword.setBackground(null);}
                valorpassword.setTextColor(getResources().getColor(R.color.AzulOscuroTipo));
                relpassword.addView(valorpassword,params1);
                //Confirmació de password
                TextView titulopasswordvalidacio = new TextView(p);
                titulopasswordvalidacio.setId(p.hash("txt_passwordvalidacio"+totalcustoms));
                titulopasswordvalidacio.setText("Repeat "+customs_field.get(i).getLabel());
                titulopasswordvalidacio.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
                titulopasswordvalidacio.setTypeface(p.getTipoMedium());
                RelativeLayout.LayoutParams params1txtvalidacio = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // The repeat label sits below the first field and the repeat field below that
                // label, giving a vertical stack of label, field, label, field.
                params1txtvalidacio.addRule(RelativeLayout.BELOW, p.hash("value_password"+totalcustoms));
                relpassword.addView(titulopasswordvalidacio,params1txtvalidacio);
                RelativeLayout.LayoutParams params1validacio = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params1validacio.setMargins(p.getPixelsfromDp(-4),p.getPixelsfromDp(-4),p.getPixelsfromDp(-4),p.getPixelsfromDp(-4));
                params1validacio.addRule(RelativeLayout.BELOW,p.hash("txt_passwordvalidacio"+totalcustoms));
                final EditText valorpasswordvalidacio = new EditText(p);
                valorpasswordvalidacio.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {}
                    public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Both fields write to the same entry, so the one edited last supplies the
                        // value that ComprovarCustoms saves.
                        customs_field.get(finalI).setData(valorpasswordvalidacio.getText().toString());
                    }
                });
                valorpasswordvalidacio.setHint("New Custom Field");
                valorpasswordvalidacio.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        customs_field.get(finalI).setData(valorpasswordvalidacio.getText().toString());
                        return false;
                    }
                });
                // On losing focus, compares the two fields. A mismatch only shows "Invalid
                // password" and the text stays as typed; a match clears focus and hides the
                // keyboard.
                valorpasswordvalidacio.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(!hasFocus) {
                            if (!valorpasswordvalidacio.getText().toString().equals(valorpassword.getText().toString())) {
                                Toast.makeText(p, "Invalid password", Toast.LENGTH_SHORT).show();
                            } else {
                                Log.i("HIDE KEYBOARD","edituser");
                                valorpasswordvalidacio.clearFocus();
                                p.hideKeyboard(v);
                                p.showkeyboard=false;
                            }
                        }
                    }
                });
                valorpasswordvalidacio.setId(p.hash("value_passwordvalidate"+totalcustoms));
                valorpasswordvalidacio.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                valorpasswordvalidacio.setSingleLine(true);
                valorpasswordvalidacio.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                valorpasswordvalidacio.setText(data);
                valorpasswordvalidacio.setTypeface(p.getTipoLight());
                if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
                    valorpasswordvalidacio.setBackgroundDrawable(null);
                }else{valorpasswordvalidacio.setBackground(null);}
                valorpasswordvalidacio.setTextColor(getResources().getColor(R.color.AzulOscuroTipo));
                relpassword.addView(valorpasswordvalidacio,params1validacio);
                //Visibilitat password
                RelativeLayout relshow = new RelativeLayout(p);
                // The toggle box is pinned to the right edge and given an id, so the generate icon
                // can be placed LEFT_OF it.
                relshow.setId(p.hash("relshow"+totalcustoms));
                relshow.setBackgroundColor(getResources().getColor(R.color.AzulOscuroTipo));
                RelativeLayout.LayoutParams paramsshow = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                paramsshow.setMargins(p.getPixelsfromDp(0),
                        p.getPixelsfromDp(3),
                        p.getPixelsfromDp(0),
                        p.getPixelsfromDp(3));
                paramsshow.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                relshow.setLayoutParams(paramsshow);
                final TextView txt_show = new TextView(p);
                txt_show.setId(p.hash("txtshow"+totalcustoms));
                txt_show.setPadding(p.getPixelsfromDp(5),p.getPixelsfromDp(5),p.getPixelsfromDp(5),p.getPixelsfromDp(5));
                txt_show.setText("Show");
                txt_show.setGravity(Gravity.CENTER);
                txt_show.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                txt_show.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                txt_show.setTypeface(p.getTipoLight());
                txt_show.setTextColor(Color.parseColor("#ffffff"));
                relshow.addView(txt_show);
                RelativeLayout.LayoutParams params_imggenerate = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params_imggenerate.addRule(RelativeLayout.LEFT_OF,p.hash("relshow"+totalcustoms));
                ImageView btn_generate = new ImageView(p);
                btn_generate.setImageResource(R.drawable.btn_settings);
                btn_generate.setPadding(p.getPixelsfromDp(0),
                        p.getPixelsfromDp(0),
                        p.getPixelsfromDp(5),
                        p.getPixelsfromDp(0));
                btn_generate.setLayoutParams(params_imggenerate);
                btn_generate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Generation only runs when p.ComprovarTextIsSet reports the first field
                        // as not set; otherwise a toast asks the user to delete it first. The
                        // generated value fills both fields.
                        if(!p.ComprovarTextIsSet(valorpassword.getText().toString()))
                            GeneratePassword(valorpassword, valorpasswordvalidacio);
                        else
                            Toast.makeText(p, "You need to delete the current password if you want to generate a new one", Toast.LENGTH_SHORT).show();
                    }
                });
                relshow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The label text holds the state: "Hide" means the text is currently
                        // visible. Showing switches to the visible-password variation, and the
                        // typeface is applied again because changing the input type can replace
                        // it.
                        if(txt_show.getText().toString().equals("Hide")){
                            txt_show.setText("Show");
                            valorpassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            valorpasswordvalidacio.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        }else{
                            txt_show.setText("Hide");
                            valorpassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            valorpasswordvalidacio.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            valorpassword.setTypeface(p.getTipoLight());
                            valorpasswordvalidacio.setTypeface(p.getTipoLight());
                        }
                    }
                });
                relpassword.addView(relshow);
                relpassword.addView(btn_generate);
                // A tap on the row's free space opens the keyboard on the first password field.
                relpassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        p.showKeyboard(valorpassword);
                    }
                });
                inflateLayout.addView(relpassword);
            }else{
                // Rows for other types hold one field, and their ids are suffixed with the list
                // index i.
                RelativeLayout relemail = new RelativeLayout(p);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(p.getPixelsfromDp(15),p.getPixelsfromDp(5),p.getPixelsfromDp(5),p.getPixelsfromDp(5));
                relemail.setLayoutParams(params);
                TextView tituloemail =new TextView(p);
                tituloemail.setId(p.hash("txt_email"+i));
                tituloemail.setText(customs_field.get(i).getLabel());
                tituloemail.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
                tituloemail.setTypeface(p.getTipoMedium());
                relemail.addView(tituloemail);
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params1.setMargins(p.getPixelsfromDp(-4),p.getPixelsfromDp(-4),p.getPixelsfromDp(-4),p.getPixelsfromDp(-4));
                params1.addRule(RelativeLayout.BELOW,p.hash("txt_email"+i));
                final EditText valoremail = new EditText(p);
                final int finalI1 = i;
                valoremail.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {}
                    public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        customs_field.get(finalI1).setData(valoremail.getText().toString());
                    }
                });
                // As in password rows, the watcher is attached before the stored text is set, so
                // the text passes through setData again.
                valoremail.setText(customs_field.get(i).getData());
                valoremail.setId(p.hash("valor_email"+i));
                valoremail.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                valoremail.setSingleLine(true);
                valoremail.setTypeface(p.getTipoLight());
                if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
                    valoremail.setBackgroundDrawable(null);
                }else{valoremail.setBackground(null);}
                valoremail.setTextColor(getResources().getColor(R.color.AzulOscuroTipo));
                relemail.addView(valoremail,params1);
                relemail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        p.showKeyboard(valoremail);
                    }
                });
                inflateLayout.addView(relemail);
            }
        }
        // The "New Custom Field" row appears only when fewer than 10 fields were loaded and
        // permission is exactly 30. It is hidden once the tenth field has been added.
        if(totalcustoms<10 && permission == 30){
            Log.i("EditPassword", "totalcustoms < 10 && permission == 30");
            // Builds the "New Custom Field" row with a plus icon and a label. This local relemail
            // shadows the field of the same name.
            RelativeLayout relemail = new RelativeLayout(p);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(p.getPixelsfromDp(15),p.getPixelsfromDp(5),p.getPixelsfromDp(5),p.getPixelsfromDp(5));
            relemail.setLayoutParams(params);
            // Opens the popup that asks for a label and a type for a new field. Like onClick, it
            // is wrapped in the isVisible check.
            relemail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if(isVisible) {
                        dialog = new Dialog(p);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.popup_customfield);
                        // valorspinner is never shown. It only holds the text of the spinner's
                        // current choice so that OK can read it. The spinner reports its initial
                        // selection, position 0, once it is laid out, so the type starts as
                        // "Text".
                        final TextView valorspinner = new TextView(p);
                        final EditText newpass = (EditText) dialog.findViewById(R.id.popup_newpass);
                        final Spinner newsubproject = (Spinner) dialog.findViewById(R.id.popup_newsubproject);
                        // Six types are offered. "Password" gets the two-field password row,
                        // "E-mail" gets a field with address checks, and the rest get a plain
                        // single-line field. The chosen text is stored unchanged as the entry's
                        // type.
                        String[] datos = {"Text", "Encrypted text", "E-mail", "Password", "Notes", "Encrypted notes"};
                        ArrayAdapter<String> adaptador = new ArrayAdapter<>(p, android.R.layout.simple_spinner_dropdown_item, datos);
                        newsubproject.setAdapter(adaptador);
                        newsubproject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                                valorspinner.setText("" + parent.getItemAtPosition(position));
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                        TextView btnCancel = (TextView) dialog.findViewById(R.id.popup_cancel);
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        TextView btnOK = (TextView) dialog.findViewById(R.id.popup_ok);
                        btnOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Counts the new field first, then uses the new count as its
                                // position. With 3 fields loaded, OK makes totalcustoms 4 and the
                                // entry lands at index 3, because customs_field and totalcustoms
                                // grow together. At 10 the add row is hidden, so an eleventh field
                                // cannot be requested. The label text is taken as typed, even when
                                // empty.
                                if (isVisible) {
                                    totalcustoms++;
                                    final int pos = totalcustoms;
                                    if (totalcustoms == 10) {
                                        inflateLayoutAdd.setVisibility(View.GONE);
                                    }
                                    // The new entry's data stays null until its field is edited.
                                    // ComprovarCustoms skips entries with null data, so an added
                                    // field left untouched changes no slot.
                                    customs_field.add(new Item_Detall_Password.Custom_field());
                                    customs_field.get(pos - 1).setLabel(newpass.getText().toString());
                                    customs_field.get(pos - 1).setType(valorspinner.getText().toString());
                                    // Builds the same password row as for loaded fields, but no
                                    // text is set, so nothing reaches the entry until the user
                                    // types.
                                    if (valorspinner.getText().toString().equals("Password")) {
                                        RelativeLayout relpassword = new RelativeLayout(p);
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT);
                                        params.setMargins(p.getPixelsfromDp(15), p.getPixelsfromDp(5), p.getPixelsfromDp(5), p.getPixelsfromDp(15));
                                        relpassword.setLayoutParams(params);
                                        TextView titulopassword = new TextView(p);
                                        // Added rows use the updated totalcustoms as the id
                                        // suffix, which is above every suffix used for the loaded
                                        // rows.
                                        titulopassword.setId(p.hash("txt_password" + totalcustoms));
                                        titulopassword.setText(newpass.getText().toString());
                                        titulopassword.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                                        titulopassword.setTypeface(p.getTipoMedium());
                                        relpassword.addView(titulopassword);
                                        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT);
                                        params1.setMargins(p.getPixelsfromDp(-4), p.getPixelsfromDp(-4), p.getPixelsfromDp(-4), p.getPixelsfromDp(-4));
                                        params1.addRule(RelativeLayout.BELOW, p.hash("txt_password" + totalcustoms));
                                        final EditText valorpassword = new EditText(p);
                                        valorpassword.addTextChangedListener(new TextWatcher() {
                                            public void afterTextChanged(Editable s) {
                                            }

                                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                            }

                                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                // pos - 1 is the index of the entry created when OK
                                                // was pressed.
                                                customs_field.get(pos - 1).setData(valorpassword.getText().toString());
                                            }
                                        });
                                        valorpassword.setHint("New Custom Field");
                                        valorpassword.setOnKeyListener(new View.OnKeyListener() {
                                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                                customs_field.get(pos - 1).setData(valorpassword.getText().toString());
                                                return false;
                                            }
                                        });
                                        valorpassword.setId(p.hash("value_password" + totalcustoms));
                                        valorpassword.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                        valorpassword.setSingleLine(true);
                                        valorpassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                        valorpassword.setTypeface(p.getTipoLight());
                                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            valorpassword.setBackgroundDrawable(null);
                                        } else {
                                            valorpassword.setBackground(null);
                                        }
                                        valorpassword.setTextColor(getResources().getColor(R.color.AzulOscuroTipo));
                                        relpassword.addView(valorpassword, params1);
                                        //Confirmació de password
                                        TextView titulopasswordvalidacio = new TextView(p);
                                        titulopasswordvalidacio.setId(p.hash("txt_passwordvalidacio" + totalcustoms));
                                        titulopasswordvalidacio.setText("Repeat " + newpass.getText().toString());
                                        titulopasswordvalidacio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                                        titulopasswordvalidacio.setTypeface(p.getTipoMedium());
                                        RelativeLayout.LayoutParams params1txtvalidacio = new RelativeLayout.LayoutParams(
                                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT);
                                        params1txtvalidacio.addRule(RelativeLayout.BELOW, p.hash("value_password" + totalcustoms));
                                        relpassword.addView(titulopasswordvalidacio, params1txtvalidacio);
                                        RelativeLayout.LayoutParams params1validacio = new RelativeLayout.LayoutParams(
                                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT);
                                        params1validacio.setMargins(p.getPixelsfromDp(-4), p.getPixelsfromDp(-4), p.getPixelsfromDp(-4), p.getPixelsfromDp(-4));
                                        params1validacio.addRule(RelativeLayout.BELOW, p.hash("txt_passwordvalidacio" + totalcustoms));
                                        final EditText valorpasswordvalidacio = new EditText(p);
                                        valorpasswordvalidacio.addTextChangedListener(new TextWatcher() {
                                            public void afterTextChanged(Editable s) {
                                            }

                                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                            }

                                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                customs_field.get(pos - 1).setData(valorpasswordvalidacio.getText().toString());
                                            }
                                        });
                                        valorpasswordvalidacio.setHint("New Custom Field");
                                        valorpasswordvalidacio.setOnKeyListener(new View.OnKeyListener() {
                                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                                customs_field.get(pos - 1).setData(valorpasswordvalidacio.getText().toString());
                                                return false;
                                            }
                                        });
                                        valorpasswordvalidacio.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                            @Override
                                            public void onFocusChange(View v, boolean hasFocus) {
                                                if (!hasFocus) {
                                                    if (!valorpasswordvalidacio.getText().toString().equals(valorpassword.getText().toString())) {
                                                        Toast.makeText(p, "Invalid password", Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        Log.i("HIDE KEYBOARD", "edituser");
                                                        valorpasswordvalidacio.clearFocus();
                                                        p.hideKeyboard(v);
                                                        p.showkeyboard = false;
                                                    }
                                                }
                                            }
                                        });
                                        valorpasswordvalidacio.setId(p.hash("valor_email" + totalcustoms));
                                        valorpasswordvalidacio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                        valorpasswordvalidacio.setSingleLine(true);
                                        valorpasswordvalidacio.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                        valorpasswordvalidacio.setTypeface(p.getTipoLight());
                                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            valorpasswordvalidacio.setBackgroundDrawable(null);
                                        } else {
                                            valorpasswordvalidacio.setBackground(null);
                                        }
                                        valorpasswordvalidacio.setTextColor(getResources().getColor(R.color.AzulOscuroTipo));
                                        relpassword.addView(valorpasswordvalidacio, params1validacio);
                                        //Visibilitat password
                                        RelativeLayout relshow = new RelativeLayout(p);
                                        relshow.setId(p.hash("relshow" + totalcustoms));
                                        relshow.setBackgroundColor(getResources().getColor(R.color.AzulOscuroTipo));
                                        RelativeLayout.LayoutParams paramsshow = new RelativeLayout.LayoutParams(
                                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT);
                                        paramsshow.setMargins(p.getPixelsfromDp(0),
                                                p.getPixelsfromDp(3),
                                                p.getPixelsfromDp(0),
                                                p.getPixelsfromDp(3));
                                        paramsshow.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                        relshow.setLayoutParams(paramsshow);
                                        final TextView txt_show = new TextView(p);
                                        txt_show.setId(p.hash("txtshow" + totalcustoms));
                                        txt_show.setPadding(p.getPixelsfromDp(5), p.getPixelsfromDp(5), p.getPixelsfromDp(5), p.getPixelsfromDp(5));
                                        txt_show.setText("Show");
                                        txt_show.setGravity(Gravity.CENTER);
                                        txt_show.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                                        txt_show.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                        txt_show.setTypeface(p.getTipoLight());
                                        txt_show.setTextColor(Color.parseColor("#ffffff"));
                                        relshow.addView(txt_show);
                                        RelativeLayout.LayoutParams params_imggenerate = new RelativeLayout.LayoutParams(
                                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT);
                                        params_imggenerate.addRule(RelativeLayout.LEFT_OF, p.hash("relshow" + totalcustoms));
                                        ImageView btn_generate = new ImageView(p);
                                        btn_generate.setImageResource(R.drawable.btn_settings);
                                        btn_generate.setPadding(p.getPixelsfromDp(0),
                                                p.getPixelsfromDp(0),
                                                p.getPixelsfromDp(5),
                                                p.getPixelsfromDp(0));
                                        btn_generate.setLayoutParams(params_imggenerate);
                                        btn_generate.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (!p.ComprovarTextIsSet(valorpassword.getText().toString()))
                                                    GeneratePassword(valorpassword, valorpasswordvalidacio);
                                                else
                                                    Toast.makeText(p, "You need to delete the current password if you want to generate a new one", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        relshow.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (txt_show.getText().toString().equals("Hide")) {
                                                    txt_show.setText("Show");
                                                    valorpassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                                    valorpasswordvalidacio.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                                } else {
                                                    txt_show.setText("Hide");
                                                    valorpassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                                                    valorpasswordvalidacio.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                                                    valorpassword.setTypeface(p.getTipoLight());
                                                    valorpasswordvalidacio.setTypeface(p.getTipoLight());
                                                }
                                            }
                                        });
                                        relpassword.addView(relshow);
                                        relpassword.addView(btn_generate);
                                        relpassword.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                p.showKeyboard(valorpassword);
                                            }
                                        });
                                        // The popup closes before the row is appended to
                                        // inflateLayout, below the rows already there.
                                        dialog.dismiss();
                                        inflateLayout.addView(relpassword);
                                    } else {
                                        RelativeLayout relemail = new RelativeLayout(p);
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT);
                                        params.setMargins(p.getPixelsfromDp(15), p.getPixelsfromDp(5), p.getPixelsfromDp(5), p.getPixelsfromDp(5));
                                        relemail.setLayoutParams(params);
                                        TextView tituloemail = new TextView(p);
                                        tituloemail.setId(p.hash("txt_email" + totalcustoms));
                                        tituloemail.setText(newpass.getText().toString());
                                        tituloemail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                                        tituloemail.setTypeface(p.getTipoMedium());
                                        relemail.addView(tituloemail);
                                        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT);
                                        params1.setMargins(p.getPixelsfromDp(-4), p.getPixelsfromDp(-4), p.getPixelsfromDp(-4), p.getPixelsfromDp(-4));
                                        params1.addRule(RelativeLayout.BELOW, p.hash("txt_email" + totalcustoms));
                                        final EditText valoremail = new EditText(p);
                                        valoremail.addTextChangedListener(new TextWatcher() {
                                            public void afterTextChanged(Editable s) {
                                            }

                                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                            }

                                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                customs_field.get(pos - 1).setData(valoremail.getText().toString());
                                            }
                                        });
                                        // An "E-mail" field gets the same checks as the main
                                        // e-mail: validation when it loses focus and on the Done
                                        // key, where an invalid address keeps focus and consumes
                                        // the action.
                                        if (valorspinner.getText().toString().equals("E-mail")) {
                                            valoremail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                @Override
                                                public void onFocusChange(View v, boolean hasFocus) {
                                                    if (!hasFocus) {
                                                        if (!p.isEmailValid(valoremail.getText().toString())) {
                                                            Toast.makeText(p, "Invalid e-mail address", Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            Log.i("HIDE KEYBOARD", "edituser");
                                                            valoremail.clearFocus();
                                                            p.hideKeyboard(v);
                                                            p.showkeyboard = false;
                                                        }
                                                    }
                                                }
                                            });
                                            valoremail.setImeOptions(EditorInfo.IME_ACTION_DONE);
                                            valoremail.setSingleLine();
                                            valoremail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                @Override
                                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                                    boolean handled = false;
                                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                                        if (!p.isEmailValid(valoremail.getText().toString())) {
                                                            Toast.makeText(p, "Invalid e-mail address", Toast.LENGTH_SHORT).show();
                                                            valoremail.requestFocus();
                                                            handled = true;
                                                        } else {
                                                            Log.i("HIDE KEYBOARD", "edituser");
                                                            valoremail.clearFocus();
                                                            p.hideKeyboard(v);
                                                            p.showkeyboard = false;
                                                        }
                                                    }
                                                    return handled;
                                                }
                                            });
                                        }
                                        valoremail.setHint("New Custom Field");
                                        valoremail.setOnKeyListener(new View.OnKeyListener() {
                                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                                customs_field.get(pos - 1).setData(valoremail.getText().toString());
                                                return false;
                                            }
                                        });
                                        valoremail.setId(p.hash("valor_email" + totalcustoms));
                                        valoremail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                        valoremail.setSingleLine(true);
                                        valoremail.setTypeface(p.getTipoLight());
                                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            valoremail.setBackgroundDrawable(null);
                                        } else {
                                            valoremail.setBackground(null);
                                        }
                                        valoremail.setTextColor(getResources().getColor(R.color.AzulOscuroTipo));
                                        relemail.addView(valoremail, params1);
                                        relemail.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                p.showKeyboard(valoremail);
                                            }
                                        });
                                        dialog.dismiss();
                                        inflateLayout.addView(relemail);
                                    }
                                }
                            }
                        });
                        dialog.show();
                    }
                }
            });

            // The plus icon gets a fixed id so that the label can be placed RIGHT_OF it and on its
            // baseline.
            ImageView img_addcustom=new ImageView(p);
            img_addcustom.setImageResource(R.drawable.btn_mas2);
            img_addcustom.setId(p.hash("img_addcustom"));
            relemail.addView(img_addcustom);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_BASELINE, p.hash("img_addcustom"));
            layoutParams.addRule(RelativeLayout.RIGHT_OF, p.hash("img_addcustom"));
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            TextView textcustom = new TextView(p);
            textcustom.setText("New Custom Field");
            textcustom.setTypeface(p.getTipoLight());
            textcustom.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            textcustom.setLayoutParams(layoutParams);
            relemail.addView(textcustom, layoutParams);
            inflateLayoutAdd.addView(relemail);

        }
    }
    /**
     * Appends custom_field1 to custom_field10 of the detail item in slot order, skips the null
     * ones and counts each appended one in totalcustoms. Example: with slots 1 and 2 set and the
     * rest null, customs_field holds two entries at indices 0 and 1 and totalcustoms is 2.
     */
    void AsignarCustomsdatas(){
        if(Constantes.item_detall_password.getCustom_field1()!=null) {
            customs_field.add(Constantes.item_detall_password.getCustom_field1());
            totalcustoms++;
        }
        if(Constantes.item_detall_password.getCustom_field2()!=null){
            customs_field.add(Constantes.item_detall_password.getCustom_field2());
            totalcustoms++;
        }
        if(Constantes.item_detall_password.getCustom_field3()!=null){
            customs_field.add(Constantes.item_detall_password.getCustom_field3());
            totalcustoms++;
        }
        if(Constantes.item_detall_password.getCustom_field4()!=null){
            customs_field.add(Constantes.item_detall_password.getCustom_field4());
            totalcustoms++;
        }
        if(Constantes.item_detall_password.getCustom_field5()!=null){
            customs_field.add(Constantes.item_detall_password.getCustom_field5());
            totalcustoms++;
        }
        if(Constantes.item_detall_password.getCustom_field6()!=null){
            customs_field.add(Constantes.item_detall_password.getCustom_field6());
            totalcustoms++;
        }
        if(Constantes.item_detall_password.getCustom_field7()!=null){
            customs_field.add(Constantes.item_detall_password.getCustom_field7());
            totalcustoms++;
        }
        if(Constantes.item_detall_password.getCustom_field8()!=null){
            customs_field.add(Constantes.item_detall_password.getCustom_field8());
            totalcustoms++;
        }
        if(Constantes.item_detall_password.getCustom_field9()!=null){
            customs_field.add(Constantes.item_detall_password.getCustom_field9());
            totalcustoms++;
        }
        if(Constantes.item_detall_password.getCustom_field10()!=null){
            customs_field.add(Constantes.item_detall_password.getCustom_field10());
            totalcustoms++;
        }
    }
    /**
     * Asks the server for a generated password, using the stored login credentials. On success it
     * puts the value in both given fields so that the match check passes. Retrofit on Android runs
     * the callback on the main thread, so the fields can be set directly. An error response is
     * parsed and logged, and a failure only logs its message.
     */
    void GeneratePassword(final EditText pass, final EditText validate) {
        Constantes.GeneratePasswordService service = ServiceGenerator.createService(Constantes.GeneratePasswordService.class,
                Constantes.loginuser, Constantes.loginpassword);
        // The generator call takes no parameters.
        Call<GeneratePassword> call = service.GeneratePassword();
        call.enqueue(new Callback<GeneratePassword>() {
            @Override
            public void onResponse(Call<GeneratePassword> call, Response<GeneratePassword> response) {
                if (response.isSuccessful()) {
                    // The new object is replaced at once by the response body.
                    GeneratePassword gen_pass = new GeneratePassword();
                    gen_pass = response.body();
                    pass.setText(gen_pass.getPassword());
                    validate.setText(gen_pass.getPassword());
                    Toast.makeText(p, "Password generated!", Toast.LENGTH_SHORT).show();
                } else {
                    // parse the response body and log the error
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
     * Sends the custom field definitions for the entry with id pos_actual, with the stored unlock
     * reason when the entry is locked. The password data goes out in UpdatePassword. That is
     * reached from here when the response is successful, when it is unsuccessful and its message
     * is not the unlock-reason one, or when the call fails with "204" in its message. Any other
     * failure is shown in a toast and hides the progress bar.
     */
    void PutPassword(final int pos_actual){
        Log.i("Expired","PutPassword");
        Log.i("Copy","PutPassword");

        Constantes.UpdateCustomService service = ServiceGenerator.createService(Constantes.UpdateCustomService.class,
                Constantes.loginuser, Constantes.loginpassword);
        Call<Item_PasswordEdit> call;
        // p.IsLockedPassword decides the variant: a locked entry is sent through the call that
        // carries the stored reason from p.SearchReason.
        if(p.IsLockedPassword(pos_actual)){
            call = service.UpdateCustomLocked(p.SearchReason(pos_actual),""+pos_actual, definition_custom_fields);
        }else{
            call = service.UpdateCustom(""+pos_actual, definition_custom_fields);
        }
        // The definitions are serialized only for the log; the request itself was already built
        // above.
        Gson gson = new Gson();
        String definition = gson.toJson(definition_custom_fields);
        Log.i("Update_Custom", definition);
        Log.i("Update_Custom",call.request().toString());

        // Runs asynchronously, and the save continues inside these callbacks.
        call.enqueue(new Callback<Item_PasswordEdit>() {
            @Override
            public void onResponse(Call<Item_PasswordEdit> call, Response<Item_PasswordEdit> response) {
                Log.i("Expired","PutPassword onResponse");
                Log.i("Password", "onResponse correcte PutPassword response");

                if (response.isSuccessful()) {
                    Log.i("Expired","PutPassword onResponse correcte");
                    Item_PasswordEdit item = response.body();
                    // The body may be null, so the log guards it; nothing from it is used.
                    Log.i("Expired","item getExpiry_date()"+ (item == null ? null : item.getExpiry_date()));
                    UpdatePassword(pos_actual);

                } else {
                    Log.i("Expired","PutPassword onResponse no correcte");
                    APIError error = ErrorUtils.parseError(response);
                    Log.i("Expired","error message= "+error.message());
                    // The server wants an unlock reason. With no stored reason, the user is asked
                    // for one and the request repeats on UNLOCK. With a stored reason, the request
                    // repeats at once. Either way the entry in items_password is marked locked
                    // first, so the repeat carries the reason.
                    if(error.message().contains("X-Unlock-Reason header")) {
                        // With no stored reason, the progress bar is hidden at once and the reason
                        // dialog is built from popup_newreason.
                        if(p.SearchReason(pos_actual)==null) {
                            progressBar.hide();
                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            LayoutInflater inflater = getActivity().getLayoutInflater();
                            final View view = inflater.inflate(R.layout.popup_newreason, null);
                            final EditText editreason = (EditText) view.findViewById(R.id.value_user);
                            // Focus and the soft keyboard are requested 300 ms later, after
                            // builder.show() below has put the dialog on screen.
                            editreason.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    editreason.requestFocus();
                                    InputMethodManager imm = (InputMethodManager) p.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(editreason, InputMethodManager.SHOW_IMPLICIT);

                                }
                            }, 300);
                            TextView txtreason = (TextView) view.findViewById(R.id.titulo_password);
                            // The title in the reason layout is hidden.
                            txtreason.setVisibility(View.INVISIBLE);
                            RelativeLayout relreason=(RelativeLayout)view.findViewById(R.id.relreason);
                            relreason.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    p.showKeyboard(editreason);
                                }
                            });
                            builder.setView(view)
                                    .setPositiveButton("UNLOCK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, int idd) {
                                            // A blank reason only shows a toast and the dialog's
                                            // action ends there. An accepted reason is stored
                                            // under pos_actual and the entry marked locked before
                                            // the request repeats, so the repeat sends it.
                                            if (p.ComprovarTextIsSet(editreason.getText().toString())) {
                                                Item_Reason reason = new Item_Reason();
                                                reason.setId_Password(pos_actual);
                                                reason.setReason(editreason.getText().toString());
                                                Constantes.list_reasons.add(reason);
                                                // p.FindIdPassword maps the entry id to its index in
                                                // items_password. The entry must be there, because
                                                // get() with a negative index throws.
                                                Constantes.items_password.get(p.FindIdPassword(pos_actual)).setLocked("true");
                                                // Calls PutPassword again. With the entry now locked
                                                // and a reason stored, the repeat takes the locked
                                                // branch.
                                                PutPassword(pos_actual);
                                                dialog.dismiss();
                                            } else {
                                                Toast.makeText(p, "Bad reason", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    })
                                    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                        // Cancel only closes the dialog. The save ends here, with
                                        // the progress bar already hidden.
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.create();
                            builder.show();
                        }else{
                            // A reason is stored but the entry was not marked locked. It is marked
                            // now and the request repeats at once through the locked branch.
                            Constantes.items_password.get(p.FindIdPassword(pos_actual)).setLocked("true");
                            PutPassword(pos_actual);
                        }
                    }else{
                        // Any other server error still moves on to UpdatePassword, so the entry
                        // data is sent even after the definitions request was refused.
                        Log.i("Expired","UpdatePassword");
                        UpdatePassword(pos_actual);
                    }
                }
            }

            @Override
            public void onFailure(Call<Item_PasswordEdit> call, Throwable t) {
                Log.i("Password", "onFailure PutPassword response onFailure error= " + t.getMessage());
                Log.i("Error", "" + t.getMessage());
                // Only a failure whose message contains "204" moves on to UpdatePassword. Any
                // other failure stops the save at this step and is shown.
                if(String.valueOf(t.getMessage()).contains("204")){
                    UpdatePassword(pos_actual);
                }else {
                    // Concatenating with "" turns a null message into the text "null" instead of
                    // throwing.
                    Toast.makeText(p, "" + t.getMessage(), Toast.LENGTH_SHORT).show();
                    progressBar.smoothToHide();
                }
            }
        });
    }
    /**
     * Sends passwordupdate for the entry with id pos_actual, using the locked variant with the
     * stored reason when the entry is locked. The unlock-reason error is handled as in
     * PutPassword. Other server errors and failures are shown in a toast and hide the progress
     * bar. Success hides it and closes this screen.
     */
    private void UpdatePassword(final int pos_actual) {
        Log.i("Copy","UpdatePassword");
        Log.i("Expired","UpdatePassword");
        Constantes.PasswordEditService service = ServiceGenerator.createService(Constantes.PasswordEditService.class,
                Constantes.loginuser, Constantes.loginpassword);
        Call<Item_PasswordEdit> call2;
        // Same branching as in PutPassword: a locked entry goes out with the stored reason.
        if(p.IsLockedPassword(pos_actual)) {
             call2 = service.PasswordEditLocked(p.SearchReason(pos_actual),""+pos_actual, passwordupdate);
        }else{
             call2 = service.PasswordEdit(""+pos_actual, passwordupdate);
        }
        Log.i("Expired",call2.request().toString());
        call2.enqueue(new Callback<Item_PasswordEdit>() {
            @Override
            public void onResponse(Call<Item_PasswordEdit> call, Response<Item_PasswordEdit> response) {
                Log.i("Password", "onFailure UpdatePassword response correcte");
                if (response.isSuccessful()) {
                    Log.i("Expired","UpdatePassword response.isSuccessful()");
                    progressBar.smoothToHide();
                    // Popping the back stack closes this screen once the entry is saved.
                    p.getSupportFragmentManager().popBackStack();
                } else {
                    Log.i("Expired","UpdatePassword response no isSuccessful() else");
                    APIError error = ErrorUtils.parseError(response);
                    Log.i("Expired",error.message());
                    // The unlock-reason handling mirrors PutPassword, except that each repeat
                    // calls UpdatePassword, so the definitions are not sent again.
                    if(error.message().contains("X-Unlock-Reason header")) {
                        if(p.SearchReason(pos_actual)==null) {
                            progressBar.hide();
                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            LayoutInflater inflater = getActivity().getLayoutInflater();
                            final View view = inflater.inflate(R.layout.popup_newreason, null);
                            final EditText editreason = (EditText) view.findViewById(R.id.value_user);
                            editreason.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    editreason.requestFocus();
                                    InputMethodManager imm = (InputMethodManager) p.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(editreason, InputMethodManager.SHOW_IMPLICIT);

                                }
                            }, 300);
                            TextView txtreason = (TextView) view.findViewById(R.id.titulo_password);
                            txtreason.setVisibility(View.INVISIBLE);
                            RelativeLayout relreason=(RelativeLayout)view.findViewById(R.id.relreason);
                            relreason.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    p.showKeyboard(editreason);
                                }
                            });
                            builder.setView(view)
                                    .setPositiveButton("UNLOCK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, int idd) {
                                            // Stores the reason and marks the entry locked before
                                            // calling UpdatePassword again, so the repeat takes
                                            // the locked branch.
                                            if (p.ComprovarTextIsSet(editreason.getText().toString())) {
                                                Item_Reason reason = new Item_Reason();
                                                reason.setId_Password(pos_actual);
                                                reason.setReason(editreason.getText().toString());
                                                Constantes.list_reasons.add(reason);
                                                Constantes.items_password.get(p.FindIdPassword(pos_actual)).setLocked("true");
                                                UpdatePassword(pos_actual);
                                                dialog.dismiss();
                                            } else {
                                                Toast.makeText(p, "Bad reason", Toast.LENGTH_SHORT).show();
                                            }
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
                            // A stored reason exists, so the entry is only marked locked and the
                            // request repeats at once.
                            Constantes.items_password.get(p.FindIdPassword(pos_actual)).setLocked("true");
                            UpdatePassword(pos_actual);
                        }
                    }else {
                        // Any other server error stops the save: its message is shown and the
                        // progress bar hidden. The cached lists keep the values that were copied
                        // before the requests.
                        Toast.makeText(p, error.message(), Toast.LENGTH_SHORT).show();
                        progressBar.smoothToHide();
                    }
                }
            }

            @Override
            public void onFailure(Call<Item_PasswordEdit> call, Throwable t) {
                Log.i("Copy", "UpdatePassword onFailure");

                // A failure whose message mentions "204" hides the progress bar and closes this
                // screen by popping the back stack. Any other failure is shown.
                Log.i("Password", "onFailure UpdatePassword response onFailure error= " + t.getMessage());
                //Error 204 no content response
                if(String.valueOf(t.getMessage()).contains("204")){
                    new Fragment_DetallPassword().ShowProgressbar(false);
                    progressBar.smoothToHide();
                    p.getSupportFragmentManager().popBackStack();
                }else {
                    Toast.makeText(p, "" + t.getMessage(), Toast.LENGTH_SHORT).show();
                    progressBar.smoothToHide();
                }
            }
        });
    }
    /**
     * Reads a request body as text by writing it into an okio Buffer and reading it back as UTF-8.
     * A null body gives "", and an IOException while writing gives "did not work".
     */
    private String bodyToString(final RequestBody request){
        try {
            final RequestBody copy = request;
            final Buffer buffer = new Buffer();
            if(copy != null)
                copy.writeTo(buffer);
            else
                return "";
            return buffer.readUtf8();
        }
        catch (final IOException e) {
            return "did not work";
        }
    }
    /**
     * Dispatches by view id every tap wired in onCreateView, and does nothing until isVisible is
     * set.
     */
    @Override
    public void onClick(View v) {
        Log.d("Editpassword","Onclick");
        if(isVisible){
            switch (v.getId()) {
                case R.id.btn_back:
                    p.hideSoftKeyboard();
                    p.openCloseMenu(true);
                    break;
                case R.id.relname:
                    p.showKeyboard(value_name);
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
                case R.id.reltags:
                    p.showKeyboard(value_tags, 0);
                    break;
                case R.id.relnotas:
                    p.showKeyboard(value_notas);

                    break;
                // Show/Hide for the main password pair, using the label text as the state exactly
                // as the custom password rows do.
                case R.id.rel_btn_show:

                    if(btn_show.getText().toString().equals("Hide")){
                        btn_show.setText("Show");
                        value_password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        value_password_validate.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }else{
                        btn_show.setText("Hide");
                        value_password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        value_password_validate.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        value_password.setTypeface(p.getTipoLight());
                        value_password_validate.setTypeface(p.getTipoLight());
                    }
                    break;
                case R.id.relexpire:
                    // With no date in the field, the picker opens at its Calendar's current value:
                    // today when it was first created, or the last date set into it. With a date,
                    // setCalendar parses it first so the picker opens on that date.
                    if(value_expire==null||value_expire.getText().toString().equals("")){
                        picker.show(getFragmentManager(),"datePicker");
                    }else{
                        picker.setCalendar(value_expire.getText().toString());
                        picker.show(getFragmentManager(),"datePicker");

                    }

                    break;
                // Save runs only when the two password fields match. Name, access, username,
                // e-mail and notes are each copied into passwordupdate and the caches only when
                // p.ComprovarTextIsSet accepts them. The password and tags are always copied, and
                // a blank expiry clears the date. Then the custom slots are filled and the request
                // chain starts.
                case R.id.btn_save: {
                    Log.i("Expired","btn_save");
                    p.hideSoftKeyboard();
                    // The comparison is exact, including case and spaces.
                    if (value_password.getText().toString().equals(value_password_validate.getText().toString())) {
                        Log.i("Expired","value_password.getText().toString().equals(value_password_validate.getText().toString())");
                        // Each cache update looks up items_password by the detail item's id. That
                        // entry must exist, because a -1 index would make get() throw.
                        if (p.ComprovarTextIsSet(value_user.getText().toString())) {
                            passwordupdate.setUsername(value_user.getText().toString());
                            Constantes.item_detall_password.setUsername(value_user.getText().toString());
                            // Every accepted edit is mirrored into three cached copies: the detail
                            // item, the entry in items_password of the detail item's id, and
                            // the entry in items_password_project when FindIdPassword_Project
                            // returns an index above -1.
                            Constantes.items_password.get(p.FindIdPassword(Constantes.item_detall_password.getId())).setUsername(value_user.getText().toString());
                            int aux = p.FindIdPassword_Project(Constantes.item_detall_password.getId());
                            if(aux > -1){
                                Constantes.items_password_project.get(aux).setUsername(value_user.getText().toString());
                            }
                        }
                        if (p.ComprovarTextIsSet(value_access.getText().toString())) {
                            passwordupdate.setAccess_info(value_access.getText().toString());
                            Constantes.item_detall_password.setAccess_info(value_access.getText().toString());
                            Constantes.items_password.get(p.FindIdPassword(Constantes.item_detall_password.getId())).setAccess_info(value_access.getText().toString());
                            int aux = p.FindIdPassword_Project(Constantes.item_detall_password.getId());
                            if(aux > -1){
                                Constantes.items_password_project.get(aux).setAccess_info(value_access.getText().toString());
                            }
                        }
                        if (p.ComprovarTextIsSet(value_name.getText().toString())) {
                            passwordupdate.setName(value_name.getText().toString());
                            Constantes.item_detall_password.setName(value_name.getText().toString());
                            Constantes.items_password.get(p.FindIdPassword(Constantes.item_detall_password.getId())).setName(value_name.getText().toString());
                            int aux = p.FindIdPassword_Project(Constantes.item_detall_password.getId());
                            if(aux > -1){
                                Constantes.items_password_project.get(aux).setName(value_name.getText().toString());
                            }
                        }
                        if (p.ComprovarTextIsSet(value_email.getText().toString())) {
                            passwordupdate.setEmail(value_email.getText().toString());
                            Constantes.item_detall_password.setEmail(value_email.getText().toString());
                            Constantes.items_password.get(p.FindIdPassword(Constantes.item_detall_password.getId())).setEmail(value_email.getText().toString());
                            int aux = p.FindIdPassword_Project(Constantes.item_detall_password.getId());
                            if(aux > -1){
                                Constantes.items_password_project.get(aux).setEmail(value_email.getText().toString());
                            }
                        }
                        // The password is copied without a check, so a matching pair of empty
                        // fields sends an empty password.
                        passwordupdate.setPassword(value_password.getText().toString());
                        Constantes.item_detall_password.setPassword(value_password.getText().toString());
                        Constantes.items_password.get(p.FindIdPassword(Constantes.item_detall_password.getId())).setPassword(value_password.getText().toString());
                        int auxPas = p.FindIdPassword_Project(Constantes.item_detall_password.getId());
                        if(auxPas > -1){
                            Constantes.items_password_project.get(auxPas).setPassword(value_password.getText().toString());
                        }
                        // A set expiry date is copied to all three caches and then turned into an
                        // expiry status for them.
                        if (p.ComprovarTextIsSet(value_expire.getText().toString())) {
                            Log.i("Expired","ComprovarTextIsSet ");
                            Log.i("Expired","idDetall=  "+Constantes.idDetall);

                            passwordupdate.setExpiry_date(value_expire.getText().toString());
                            Constantes.item_detall_password.setExpiry_date(value_expire.getText().toString());
                            Log.i("Expired"," Constantes.item_detall_password expiredDate=  "+ Constantes.item_detall_password.getExpiry_date());

                            Constantes.items_password.get(p.FindIdPassword(Constantes.item_detall_password.getId())).setExpiry_date(value_expire.getText().toString());
                            Log.i("Expired"," Constantes.items_password expiredDate=  "+ Constantes.items_password.get(p.FindIdPassword(Constantes.item_detall_password.getId())).getExpiry_date());

                            int aux = p.FindIdPassword_Project(Constantes.item_detall_password.getId());
                            if(aux > -1){
                                Log.i("Expired","setExpiry_date=  "+value_expire.getText().toString());
                                Constantes.items_password_project.get(aux).setExpiry_date(value_expire.getText().toString());
                            }
                            else{
                                Log.i("Expired","ux ==-1");
                            }

                            // This is the same pattern DatePickerFragment writes, so a date picked
                            // there parses here.
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                            String datepassword = value_expire.getText().toString();
                            Log.i("Expired","datepassword= "+datepassword);
                            Date d1 = null;
                            try {
                                // A text that does not fit the pattern throws ParseException,
                                // which is caught below.
                                d1 = formatter.parse(datepassword);

                                //in milliseconds
                                Calendar today = Calendar.getInstance();
                                Calendar thatDay = Calendar.getInstance();
                                thatDay.setTime(d1);

                                // The parsed date is local midnight, but today carries the current
                                // time, so the day count is rounded up: with the clock at 15:00,
                                // tomorrow gives +9 hours and 1 day, today -15 hours and 0 days,
                                // and yesterday -39 hours and -1 day.
                                int days = (int) Math.ceil((thatDay.getTimeInMillis() - today.getTimeInMillis()) / (1000.0 * 60 * 60 * 24));
                                Log.i("Expired","today.getTimeInMillis()= "+today.getTimeInMillis());
                                Log.i("Expired","thatDay.getTimeInMillis()= "+thatDay.getTimeInMillis());
                                Log.i("Expired",Constantes.item_detall_password.getName()+" Dias "+days);
                                // The status comes from the day count: 0 gives "1", below 0 gives
                                // "2", 1 to 14 gives "3", and 15 or more gives "0". With the clock
                                // at 15:00, a date 14 days ahead is 13 days 9 hours away and
                                // rounds up to 14, giving "3". A date 15 days ahead rounds up to
                                // 15 and gives "0".
                                if(days==0){
                                    Constantes. item_detall_password.setExpiry_status("1");
                                    Constantes.items_password.get(p.FindIdPassword(Constantes.item_detall_password.getId())).setExpiry_status("1");
                                    int aux1 = p.FindIdPassword_Project(Constantes.item_detall_password.getId());
                                    if(aux1 > -1){
                                        Log.i("Expired","setExpiry_status=  1");
                                        Constantes.items_password_project.get(aux1).setExpiry_status("1");
                                    }

                                }
                                else if(days<0){
                                    Constantes.item_detall_password.setExpiry_status("2");
                                    Constantes.items_password.get(p.FindIdPassword(Constantes.item_detall_password.getId())).setExpiry_status("2");
                                    int aux1 = p.FindIdPassword_Project(Constantes.item_detall_password.getId());
                                    if(aux1 > -1){
                                        Log.i("Expired","setExpiry_status=  2");
                                        Constantes.items_password_project.get(aux1).setExpiry_status("2");
                                    }

                                }
                                else if(days>0 && days <15){
                                    Constantes.item_detall_password.setExpiry_status("3");
                                    Constantes.items_password.get(p.FindIdPassword(Constantes.item_detall_password.getId())).setExpiry_status("3");
                                    int aux1 = p.FindIdPassword_Project(Constantes.item_detall_password.getId());
                                    if(aux1 > -1){
                                        Log.i("Expired","setExpiry_status=  3");
                                        Constantes.items_password_project.get(aux1).setExpiry_status("3");
                                    }

                                }else{
                                    Constantes.item_detall_password.setExpiry_status("0");
                                    Constantes.items_password.get(p.FindIdPassword(Constantes.item_detall_password.getId())).setExpiry_status("0");
                                    int aux1 = p.FindIdPassword_Project(Constantes.item_detall_password.getId());
                                    if(aux1 > -1){
                                        Log.i("Expired","setExpiry_status=  0");
                                        Constantes.items_password_project.get(aux1).setExpiry_status("0");
                                    }

                                }
                            } catch (ParseException e) {
                                // An unparseable date leaves the status as it was, although the
                                // text itself has already been copied to passwordupdate and the
                                // caches.
                                Log.i("Days", "ParseException");
                                e.printStackTrace();
                            }
                        } else {
                            // A blank expiry clears the date in passwordupdate and in all three
                            // caches, and resets the status to "0".
                            Log.i("Expired","ComprovarTextIsSet no is set");
                            passwordupdate.setExpiry_date("");
                            Constantes.item_detall_password.setExpiry_date("");
                            Log.i("Expired"," Constantes.item_detall_password expiredDate=  "+ Constantes.item_detall_password.getExpiry_date());
                            Constantes.items_password.get(p.FindIdPassword(Constantes.item_detall_password.getId())).setExpiry_date("");
                            Log.i("Expired"," Constantes.items_password expiredDate=  "+ Constantes.items_password.get(p.FindIdPassword(Constantes.item_detall_password.getId())).getExpiry_date());
                            int aux1 = p.FindIdPassword_Project(Constantes.item_detall_password.getId());
                            if(aux1 > -1){
                                Log.i("Expired","setExpiry_date=  "+value_expire.getText().toString());
                                Constantes.items_password_project.get(aux1).setExpiry_date("");
                            }
                            else{
                                Log.i("Expired","ux ==-1");
                            }
                            Constantes.item_detall_password.setExpiry_status("0");
                            Constantes.items_password.get(p.FindIdPassword(Constantes.item_detall_password.getId())).setExpiry_status("0");
                            int aux = p.FindIdPassword_Project(Constantes.item_detall_password.getId());
                            if(aux > -1){
                                Log.i("Expired","setExpiry_status=  1");
                                Constantes.items_password_project.get(aux).setExpiry_status("0");
                            }


                        }
                        // Notes go in full to the detail item, but to the list entries only as
                        // their notes snippet.
                        if (p.ComprovarTextIsSet(value_notas.getText().toString())) {
                            passwordupdate.setNotes(value_notas.getText().toString());
                            Constantes.item_detall_password.setNotes(value_notas.getText().toString());
                            Constantes.items_password.get(p.FindIdPassword(Constantes.item_detall_password.getId())).setNotes_snippet(value_notas.getText().toString());
                            int aux = p.FindIdPassword_Project(Constantes.item_detall_password.getId());
                            if(aux > -1){
                                Constantes.items_password_project.get(aux).setNotes_snippet(value_notas.getText().toString());
                            }
                        }
                        // Joins the chip texts, each one followed by a comma.
                        String tagmodificats="";
                        if(liststringtags!=null) {
                            for (int i = 0; i < liststringtags.size(); i++) {
                                tagmodificats += liststringtags.get(i) + ",";
                            }
                        }
                        if(tagmodificats.length()>0){
                            // Each tag is followed by "," and only the final comma is cut. So
                            // ["a","b"] becomes "a,b", as CustomTags splits it when read back.
                            tagmodificats = tagmodificats.substring(0, tagmodificats.length() - 1);
                        }

                        Log.d("Tags",tagmodificats);
                        // Tags are always sent, so deleting every chip sends "" and clears the
                        // stored tags.
                        passwordupdate.setTags(tagmodificats);
                        Constantes.item_detall_password.setTags(tagmodificats);
                        Constantes.items_password.get(p.FindIdPassword(Constantes.item_detall_password.getId())).setTags(tagmodificats);
                        // Shown before the chain starts. The request callbacks hide it when they
                        // finish, or before asking for an unlock reason.
                        progressBar.smoothToShow();
                        // Must run before PutPassword, which sends definition_custom_fields, and
                        // before UpdatePassword, which sends the custom data set here in
                        // passwordupdate.
                        ComprovarCustoms();
                        // The request and the cached lists above use the detail item's own id.
                        PutPassword(Constantes.item_detall_password.getId());

                    } else {
                        // A mismatch stops the save before anything is copied or sent.
                        Toast.makeText(p, "The Password field does not match the Repeat password field.", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                // Cancel pops the back stack without sending anything.
                case R.id.btn_cancel:
                    p.getSupportFragmentManager().popBackStack();
                    break;
                // Same rule as the custom rows: generation only runs when the password field is
                // not set, and the result fills both main fields.
                case R.id.btn_generatepassword:
                    if(!p.ComprovarTextIsSet(value_password.getText().toString()))
                        GeneratePassword(value_password, value_password_validate);
                    else
                        Toast.makeText(p, "You need to delete the current password if you want to generate a new one", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
    /**
     * Moves customs_field into the ten slots, from index 0 into slot 1 up to index 9 into slot 10.
     * An entry with null data is skipped, so its slot in passwordupdate and
     * definition_custom_fields keeps any earlier value. Empty data clears the slot: the detail
     * item's field becomes null, and the data, label and type are sent as "". Any other entry is
     * stored in the detail item and its data, label and type are sent. Example: entries with data
     * "x" and "" set slot 1 and clear slot 2.
     */
    void ComprovarCustoms(){
        Log.i("Customs","ComprovarCustoms");
        Log.i("Customs","customs_field.size()= "+ customs_field.size());
        for(int j = 0; j< customs_field.size(); j++){
            Log.i("Customs","customs_field.get(j).getData() != null= "+ (customs_field.get(j).getData() != null));
            if(customs_field.get(j).getData() != null){
               // Indices above 9 match no case; the add row stops at 10 fields.
               switch (j) {
                    case 0:
                        // Empty data means the user emptied the field, so the slot is cleared
                        // instead of skipped.
                        if(customs_field.get(j).getData().equals("")){
                            Log.i("Customs", "remove custom field");
                            Constantes.item_detall_password.setCustom_field1(null);
                            passwordupdate.setCustom_data1("");
                            definition_custom_fields.setCustom_label1("");
                            definition_custom_fields.setCustom_type1("");
                        }else{
                            Constantes.item_detall_password.setCustom_field1(customs_field.get(j));
                            passwordupdate.setCustom_data1(customs_field.get(j).getData());
                            definition_custom_fields.setCustom_label1(customs_field.get(j).getLabel());
                            definition_custom_fields.setCustom_type1(customs_field.get(j).getType());
                        }
                        break;
                    case 1:
                        if(customs_field.get(j).getData().equals("")){
                            Log.i("Customs", "remove custom field");
                            Constantes.item_detall_password.setCustom_field2(null);
                            passwordupdate.setCustom_data2("");
                            definition_custom_fields.setCustom_label2("");
                            definition_custom_fields.setCustom_type2("");
                        }else{
                            Constantes.item_detall_password.setCustom_field2(customs_field.get(j));
                            passwordupdate.setCustom_data2(customs_field.get(j).getData());
                            definition_custom_fields.setCustom_label2(customs_field.get(j).getLabel());
                            definition_custom_fields.setCustom_type2(customs_field.get(j).getType());
                        }
                        break;
                    case 2:
                        if(customs_field.get(j).getData().equals("")){
                            Log.i("Customs", "remove custom field");
                            Constantes.item_detall_password.setCustom_field3(null);
                            passwordupdate.setCustom_data3("");
                            definition_custom_fields.setCustom_label3("");
                            definition_custom_fields.setCustom_type3("");
                        }else{
                            Constantes.item_detall_password.setCustom_field3(customs_field.get(j));
                            passwordupdate.setCustom_data3(customs_field.get(j).getData());
                            definition_custom_fields.setCustom_label3(customs_field.get(j).getLabel());
                            definition_custom_fields.setCustom_type3(customs_field.get(j).getType());
                        }
                        break;
                    case 3:
                        if(customs_field.get(j).getData().equals("")){
                            Log.i("Customs", "remove custom field");
                            Constantes.item_detall_password.setCustom_field4(null);
                            passwordupdate.setCustom_data4("");
                            definition_custom_fields.setCustom_label4("");
                            definition_custom_fields.setCustom_type4("");
                        }else{
                            Constantes.item_detall_password.setCustom_field4(customs_field.get(j));
                            passwordupdate.setCustom_data4(customs_field.get(j).getData());
                            definition_custom_fields.setCustom_label4(customs_field.get(j).getLabel());
                            definition_custom_fields.setCustom_type4(customs_field.get(j).getType());
                        }
                        break;
                    case 4:
                        if(customs_field.get(j).getData().equals("")){
                            Log.i("Customs", "remove custom field");
                            Constantes.item_detall_password.setCustom_field5(null);
                            passwordupdate.setCustom_data5("");
                            definition_custom_fields.setCustom_label5("");
                            definition_custom_fields.setCustom_type5("");
                        }else{
                            Constantes.item_detall_password.setCustom_field5(customs_field.get(j));
                            passwordupdate.setCustom_data5(customs_field.get(j).getData());
                            definition_custom_fields.setCustom_label5(customs_field.get(j).getLabel());
                            definition_custom_fields.setCustom_type5(customs_field.get(j).getType());

                        }
                        break;
                    case 5:
                        if(customs_field.get(j).getData().equals("")){
                            Log.i("Customs", "remove custom field");
                            Constantes.item_detall_password.setCustom_field6(null);
                            passwordupdate.setCustom_data6("");
                            definition_custom_fields.setCustom_label6("");
                            definition_custom_fields.setCustom_type6("");
                        }else{
                            Constantes.item_detall_password.setCustom_field6(customs_field.get(j));
                            passwordupdate.setCustom_data6(customs_field.get(j).getData());
                            definition_custom_fields.setCustom_label6(customs_field.get(j).getLabel());
                            definition_custom_fields.setCustom_type6(customs_field.get(j).getType());
                        }

                        break;
                    case 6:
                        if(customs_field.get(j).getData().equals("")){
                            Log.i("Customs", "remove custom field");
                            Constantes.item_detall_password.setCustom_field7(null);
                            passwordupdate.setCustom_data7("");
                            definition_custom_fields.setCustom_label7("");
                            definition_custom_fields.setCustom_type7("");
                        }else{
                            Constantes.item_detall_password.setCustom_field7(customs_field.get(j));
                            passwordupdate.setCustom_data7(customs_field.get(j).getData());
                            definition_custom_fields.setCustom_label7(customs_field.get(j).getLabel());
                            definition_custom_fields.setCustom_type7(customs_field.get(j).getType());
                        }

                        break;
                    case 7:
                        if(customs_field.get(j).getData().equals("")){
                            Log.i("Customs", "remove custom field");
                            Constantes.item_detall_password.setCustom_field8(null);
                            passwordupdate.setCustom_data8("");
                            definition_custom_fields.setCustom_label8("");
                            definition_custom_fields.setCustom_type8("");
                        }else{
                            Constantes.item_detall_password.setCustom_field8(customs_field.get(j));
                            passwordupdate.setCustom_data8(customs_field.get(j).getData());
                            definition_custom_fields.setCustom_label8(customs_field.get(j).getLabel());
                            definition_custom_fields.setCustom_type8(customs_field.get(j).getType());
                        }

                        break;
                    case 8:
                        if(customs_field.get(j).getData().equals("")){
                            Log.i("Customs", "remove custom field");
                            Constantes.item_detall_password.setCustom_field9(null);
                            passwordupdate.setCustom_data9("");
                            definition_custom_fields.setCustom_label9("");
                            definition_custom_fields.setCustom_type9("");
                        }else{
                            Constantes.item_detall_password.setCustom_field9(customs_field.get(j));
                            passwordupdate.setCustom_data9(customs_field.get(j).getData());
                            definition_custom_fields.setCustom_label9(customs_field.get(j).getLabel());
                            definition_custom_fields.setCustom_type9(customs_field.get(j).getType());
                        }
                        break;
                    case 9:
                        if(customs_field.get(j).getData().equals("")){
                            Log.i("Customs", "remove custom field");
                            Constantes.item_detall_password.setCustom_field10(null);
                            passwordupdate.setCustom_data10("");
                            definition_custom_fields.setCustom_label10("");
                            definition_custom_fields.setCustom_type10("");
                        }else{
                            Constantes.item_detall_password.setCustom_field10(customs_field.get(j));
                            passwordupdate.setCustom_data10(customs_field.get(j).getData());
                            definition_custom_fields.setCustom_label10(customs_field.get(j).getLabel());
                            definition_custom_fields.setCustom_type10(customs_field.get(j).getType());
                        }
                        break;
                }
            }
        }
    }

    /**
     * Date picker for the expiry row. Because it is static it cannot see the outer instance. It
     * reaches the form through the static value_expire, which must be non-null while it is open.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
    {
        /**
         * The date the dialog opens on: the moment this picker was created, or whatever
         * setCalendar last parsed. It is read each time onCreateDialog runs.
         */
        Calendar c = Calendar.getInstance();
        /**
         * Builds a DatePickerDialog from c, with this fragment receiving the picked date. Calendar
         * months count from 0, as DatePickerDialog expects, so the values pass straight through.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog piker = new DatePickerDialog(getActivity(), this,year, month,day);
            // Replaces the negative button with one labelled from R.string.cancelar that empties
            // the expiry field. So cancelling removes the date, and save then treats the expiry as
            // blank.
            piker.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancelar), new Dialog.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(which == Dialog.BUTTON_NEGATIVE){
                        value_expire.setText("");
                    }
                }
            });
            return piker;
        }

        /**
         * Writes the picked date into value_expire as yyyy-MM-dd, the pattern save parses.
         * DatePicker months count from 0 like Calendar, so they are passed to set unchanged.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month,int day) {

            // A local Calendar shadows field c, so picking a date does not move c. The next
            // opening still starts from c unless setCalendar runs first, which onClick does
            // whenever the field holds a date.
            Calendar c = Calendar.getInstance();
            c.set(year,month,day);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String formattedDate = sdf.format(c.getTime());
            value_expire.setText(formattedDate);
        }
        /**
         * Parses a yyyy-MM-dd text into c. A text that does not parse is ignored, and c keeps its
         * previous date.
         */
        void setCalendar(String stringdate){
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = sdf.parse(stringdate);
                c.setTime(date);
            } catch(ParseException e) {
            }
        }
    }
}
