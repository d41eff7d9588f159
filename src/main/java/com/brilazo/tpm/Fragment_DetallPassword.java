/*
 * Shows the password entry held in Constantes.item_detall_password and acts on it: copy,
 * favourite, lock or unlock, edit, security view and delete. onCreateView binds the views, keeps
 * the content transparent and the edit, lock, security and delete buttons hidden, and registers a
 * back-stack listener that renders the shared entry again. NotifyData fills every row from that
 * entry, works out the user's permission from Constantes.items_security, lets ActionsPermissions
 * reveal buttons, and rebuilds the custom-field rows through AsignarCustomsFields then
 * InflateCustomsFields. ShowProgressbar and NotifyData may be called before the view exists, and
 * each reposts itself on a Handler until it does. onClick ignores taps until NotifyData has run
 * once, and actions on a locked entry with no reason in Constantes.list_reasons first ask for one;
 * DeletePassword sends the delete with Retrofit and asks again for a reason when the server
 * answers that the password is locked.
 */
package com.brilazo.tpm;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.lujun.androidtagview.TagContainerLayout;

import com.brilazo.tpm.Items.Item_Detall_Password;
import com.brilazo.tpm.Items.Item_Reason;
import com.brilazo.tpm.webservice.APIError;
import com.brilazo.tpm.webservice.ErrorUtils;
import com.brilazo.tpm.webservice.ServiceGenerator;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Fragment_DetallPassword extends Fragment implements View.OnClickListener {
	/**
	 * Container for the custom-field rows; InflateCustomsFields empties it and fills it again on
	 * every render, so it holds only views built here.
	 */
	LinearLayout inflateLayout;
	MainActivity activity;
	View view;
	AVLoadingIndicatorView progressBar;
	LinearLayout relContingut;
	/**
	 * Row containers, each passed to activity.ComprovarText or ComprovarPassword together with the
	 * value view it holds; relnotas also receives taps that expand or collapse the notes.
	 */
	RelativeLayout relemail, relPassword, relexpire, relname, relproject, relaccess, relusername, relnotas,
			relinternalID, relmanaged, relcreated, relupdated, reltags;
	ImageView btn_back;
	ImageView btn_edit;
	ImageView btn_locked;
	ImageView img_archived;
	ImageView btn_copy;
	ImageView btn_fav;
	ImageView btn_security;
	ImageView btn_eliminar;
	TextView txtHeader;
	TextView alert_expired;
	ImageView copy_access,copy_user,copy_email,copy_password;
	TextView txt_name;
	TextView value_name;
	TextView txt_project;
	TextView value_project;
	TextView txt_access;
	TextView value_access;
	TextView txt_user;
	TextView value_user;
	TextView txt_email;
	TextView value_email;
	TextView txt_password;
	TextView btn_password;
	TextView value_password;
	TextView txt_expire;
	TextView value_expire;
	TextView txt_internalID;
	TextView value_internalID;
	TextView txt_managed;
	TextView value_managed;
	TextView txt_created;
	TextView value_created;
	TextView txt_updated;
	TextView value_updated;
	TextView txt_notas;
	TextView value_notas;
	TextView btn_expand;
	/**
	 * True while the notes show in full. The relnotas tap flips it together with the max line
	 * count of value_notas and the visibility of btn_expand, so the three stay in step.
	 */
	boolean isTextViewClicked = false;
	/**
	 * Set by ShowProgressbar(true) and cleared by NotifyData. While it is set, the next render
	 * hides the spinner and fades the content in instead of showing it at once.
	 */
	boolean ShowProgress = false;
	/**
	 * Becomes true at the end of the first NotifyData call, even one that only posted a retry.
	 * From then on onClick handles taps and ShowProgressbar(true) has no effect.
	 */
	boolean isVisible = false;


	/**
	 * Rebuilt from the entry on every render. It holds only the custom fields that are not null,
	 * in field order, and is read both by InflateCustomsFields and by the copy-all action.
	 */
	List<Item_Detall_Password.Custom_field> customs_fields = new ArrayList<>();
	/**
	 * Permission id of the current user for this entry, compared against 10, 20 and 30 in
	 * ActionsPermissions. It starts at 0, is forced to 0 for the "Read only" role, and keeps its
	 * earlier value when no security entry matches the user.
	 */
	int permission=0;
	/**
	 * Held in a field so that onDestroyView removes the same instance that onCreateView added.
	 */
	private FragmentManager.OnBackStackChangedListener backStackListener;

	/**
	 * Fragments need a public no-argument constructor so the framework can create them again. All
	 * data arrives later through NotifyData and the Constantes fields.
	 */
	public Fragment_DetallPassword() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.fragment_detallpassword, container, false);
		// The fragment works only inside MainActivity, and any other host fails on this cast.
		// Almost every action below goes through methods of that activity.
		activity = (MainActivity) getActivity();

		relContingut = (LinearLayout) view.findViewById(R.id.relContingut);
		// The content stays invisible until NotifyData either sets alpha to 1 or fades it in, so
		// the empty layout never shows.
		relContingut.setAlpha(0f);
		progressBar = (AVLoadingIndicatorView) view.findViewById(R.id.avi);

		btn_edit = (ImageView) view.findViewById(R.id.btn_edit);
		btn_edit.setOnClickListener(this);

		btn_back = (ImageView) view.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		btn_locked = (ImageView) view.findViewById(R.id.btn_locked);
		btn_locked.setOnClickListener(this);
		btn_copy = (ImageView) view.findViewById(R.id.btn_copy);
		btn_copy.setOnClickListener(this);

		btn_fav = (ImageView) view.findViewById(R.id.btn_fav);
		btn_fav.setOnClickListener(this);

		img_archived= (ImageView) view.findViewById(R.id.img_archived);

		copy_access = (ImageView) view.findViewById(R.id.copy_access);
		copy_access.setOnClickListener(this);
		copy_user= (ImageView) view.findViewById(R.id.copy_user);
		copy_user.setOnClickListener(this);
		copy_email= (ImageView) view.findViewById(R.id.copy_email);
		copy_email.setOnClickListener(this);
		copy_password= (ImageView) view.findViewById(R.id.copy_password);
		copy_password.setOnClickListener(this);


		btn_security = (ImageView) view.findViewById(R.id.btn_security);
		btn_security.setOnClickListener(this);

		btn_eliminar = (ImageView) view.findViewById(R.id.btn_eliminar);
		btn_eliminar.setOnClickListener(this);

		// These four buttons start hidden. ActionsPermissions only ever makes them visible, so
		// this is the one place that resets them for a new view.
		btn_edit.setVisibility(View.GONE);
		btn_locked.setVisibility(View.GONE);
		btn_security.setVisibility(View.GONE);
		btn_eliminar.setVisibility(View.GONE);

		inflateLayout = (LinearLayout) view.findViewById(R.id.InflateLayout);

		btn_expand = (TextView) view.findViewById(R.id.btn_expand);
		txt_name = (TextView) view.findViewById(R.id.txt_name);
		value_name = (TextView) view.findViewById(R.id.value_name);
		txt_project = (TextView) view.findViewById(R.id.txt_project);
		value_project = (TextView) view.findViewById(R.id.value_project);
		txt_access = (TextView) view.findViewById(R.id.txt_access);
		value_access = (TextView) view.findViewById(R.id.value_access);

		txtHeader = (TextView) view.findViewById(R.id.txtHeader);
		txt_user = (TextView) view.findViewById(R.id.txt_user);
		value_user = (TextView) view.findViewById(R.id.value_user);

		relemail = (RelativeLayout) view.findViewById(R.id.relemail);
		relPassword = (RelativeLayout) view.findViewById(R.id.relPassword);
		relexpire = (RelativeLayout) view.findViewById(R.id.relexpire);
		relname = (RelativeLayout) view.findViewById(R.id.relname);
		relproject = (RelativeLayout) view.findViewById(R.id.relproject);
		relaccess = (RelativeLayout) view.findViewById(R.id.relaccess);
		relusername = (RelativeLayout) view.findViewById(R.id.relusername);
		relnotas = (RelativeLayout) view.findViewById(R.id.relnotas);
		// Only the notes row is tappable. The other rows get click listeners in NotifyData, or
		// none at all.
		relnotas.setOnClickListener(this);
		relinternalID = (RelativeLayout) view.findViewById(R.id.relinternalID);
		relmanaged = (RelativeLayout) view.findViewById(R.id.relmanaged);
		relcreated = (RelativeLayout) view.findViewById(R.id.relcreated);
		relupdated = (RelativeLayout) view.findViewById(R.id.relupdated);
		reltags = (RelativeLayout) view.findViewById(R.id.reltags);

		txt_email = (TextView) view.findViewById(R.id.txt_email);
		value_email = (TextView) view.findViewById(R.id.value_email);
		txt_password = (TextView) view.findViewById(R.id.txt_password);

		txt_password = (TextView) view.findViewById(R.id.txt_password);
		btn_password = (TextView) view.findViewById(R.id.btn_password);
		value_password = (TextView) view.findViewById(R.id.value_password);
		txt_expire = (TextView) view.findViewById(R.id.txt_expire);
		value_expire = (TextView) view.findViewById(R.id.value_expire);
		txt_internalID = (TextView) view.findViewById(R.id.txt_internalID);
		value_internalID = (TextView) view.findViewById(R.id.value_internalID);
		txt_managed = (TextView) view.findViewById(R.id.txt_managed);
		value_managed = (TextView) view.findViewById(R.id.value_managed);
		txt_created = (TextView) view.findViewById(R.id.txt_created);
		value_created = (TextView) view.findViewById(R.id.value_created);
		txt_updated = (TextView) view.findViewById(R.id.txt_updated);
		value_updated = (TextView) view.findViewById(R.id.value_updated);
		txt_notas = (TextView) view.findViewById(R.id.txt_notas);
		value_notas = (TextView) view.findViewById(R.id.value_notas);
		alert_expired = (TextView) view.findViewById(R.id.alert_expired);


		// The activity supplies the fonts: Medium for labels and the header, SemiBold for the
		// name, Light for values.
		txtHeader.setTypeface(activity.getTipoMedium());
		txt_name.setTypeface(activity.getTipoMedium());
		value_name.setTypeface(activity.getTipoSemiBold());
		txt_project.setTypeface(activity.getTipoMedium());
		value_project.setTypeface(activity.getTipoLight());
		txt_access.setTypeface(activity.getTipoMedium());
		value_access.setTypeface(activity.getTipoLight());

		txt_email.setTypeface(activity.getTipoMedium());
		value_email.setTypeface(activity.getTipoLight());
		txt_password.setTypeface(activity.getTipoMedium());
		value_password.setTypeface(activity.getTipoLight());
		btn_password.setTypeface(activity.getTipoLight());
		txt_expire.setTypeface(activity.getTipoMedium());
		value_expire.setTypeface(activity.getTipoLight());
		txt_internalID.setTypeface(activity.getTipoMedium());
		value_internalID.setTypeface(activity.getTipoLight());
		txt_managed.setTypeface(activity.getTipoMedium());
		value_managed.setTypeface(activity.getTipoLight());
		txt_created.setTypeface(activity.getTipoMedium());
		value_created.setTypeface(activity.getTipoLight());
		txt_updated.setTypeface(activity.getTipoMedium());
		value_updated.setTypeface(activity.getTipoLight());
		txt_notas.setTypeface(activity.getTipoMedium());
		value_notas.setTypeface(activity.getTipoLight());

		txt_user.setTypeface(activity.getTipoMedium());
		value_user.setTypeface(activity.getTipoLight());
		alert_expired.setTypeface(activity.getTipoMedium());

		// For the "Read only" role NotifyData also forces permission to 0, so ActionsPermissions
		// leaves these buttons hidden.
		if (Constantes.UserRole.equals("Read only")) {
			btn_edit.setVisibility(View.GONE);
			btn_eliminar.setVisibility(View.GONE);
			btn_security.setVisibility(View.GONE);
			btn_locked.setVisibility(View.GONE);
		}


		// Renders the shared entry again whenever the back stack changes, for example when the
		// edit screen added under "detall_password" is popped. That is how edits show up here
		// without a new call from outside. Any exception during that render is printed and
		// swallowed, so a bad entry leaves the old values on screen. It is removed in onDestroyView.
		backStackListener = new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				Log.i("Copy","addOnBackStackChangedListener onBackStackChanged");
				try {
					if (Constantes.item_detall_password!=null) {
						NotifyData(Constantes.item_detall_password);
					}
				} catch (Exception e) {
					System.out.println(""+e);
				}
			}
		};
		// The listener is registered on the activity's fragment manager, so it fires for
		// back-stack changes made anywhere in the activity, not just those started here.
		activity.getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		activity.getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
	}


	/**
	 * Only true has any effect, and only before NotifyData has run: it shows the spinner and hides
	 * the content until NotifyData fades it in. Until the view exists, a call with true repeats
	 * every 100 ms.
	 */
	public void ShowProgressbar(final boolean showprogress) {
		if (progressBar != null) {
			if (showprogress && !isVisible) {
				ShowProgress = true;
				progressBar.smoothToShow();
				relContingut.setAlpha(0f);
			}
		} else if (showprogress) {
			// new Handler() binds to the looper of the calling thread, so the retry runs on the
			// thread that made the first call, normally the UI thread.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ShowProgressbar(showprogress);
				}
			}, 100);
		}

	}

	/**
	 * Renders body into every row. When the view does not exist yet, it reposts itself after 10 ms
	 * with the same body. It first stores body as the shared entry, and the click handlers and the
	 * back-stack listener later read that shared field rather than body.
	 */
	public void NotifyData(final Item_Detall_Password body) {
		Log.i("Copy","NotifyData");
		if (view != null) {
			Log.i("Copy","view != null");
			// Everything below reads Constantes.item_detall_password rather than body, so this
			// assignment has to come first.
			Constantes.item_detall_password = body;

			// The loop does not stop at the first match: if several security entries belong to
			// Constantes.idUsuari, the last one sets permission. For example, entries with
			// permission ids 10 and then 30 leave 30.
			if(Constantes.UserRole.equals("Read only")){
				permission=0;
			}else{
				for(int i=0;i<Constantes.items_security.size();i++){
					if(Constantes.items_security.get(i).getUser().getId()==Constantes.idUsuari) {
						permission=Constantes.items_security.get(i).getPermision().getId();
					}
				}
			}
			Log.i("Password_idUsuari", "" + Constantes.idUsuari);
			Log.i("Password_Permission", "" + permission);

			//Favorit
			if (Constantes.item_detall_password.getFavorite().equals("true")) {
				btn_fav.setImageResource(R.drawable.btn_favourites_on);
			} else {
				btn_fav.setImageResource(R.drawable.btn_favourites_off);
			}

			//Locked
			if (Constantes.item_detall_password.getLocked().equals("true")) {
				btn_locked.setImageResource(R.drawable.btn_lock_on);
			} else {
				btn_locked.setImageResource(R.drawable.btn_lock_off);
			}
			//Permission
			ActionsPermissions();

			//Name
			activity.ComprovarText(Constantes.item_detall_password.getName(), value_name, relname);
			//Proyecto

			activity.ComprovarText(Constantes.item_detall_password.getProject().getName(), value_project, relproject);
			// A new listener is set on every render and replaces the previous one, so it always
			// acts on the current shared entry.
			relproject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!Constantes.UserRole.equals("Read only")) {
						// This overwrites the shared Constantes.idDetall with a project id. This
						// class reads the password id from item_detall_password instead.
						Constantes.idDetall = Constantes.item_detall_password.getProject().getId();
						activity.GetProjectDetalle(Constantes.idDetall, false, null);
						activity.getProjectsWithoutMove(false);
					}
				}
			});

			//AccessInfo
			activity.ComprovarText(Constantes.item_detall_password.getAccess_info(), value_access, relaccess);

			// The match is done on the lower-cased text, so "Example.com/Login" is tested as
			// "example.com/login". Access info that does not match gets no listener set in this
			// render.
			if(Patterns.WEB_URL.matcher(Constantes.item_detall_password.getAccess_info().toLowerCase()).matches()){
				relaccess.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = Constantes.item_detall_password.getAccess_info();
						if (!url.toLowerCase().startsWith("https://") && !url.toLowerCase().startsWith("http://")) {
							url = "http://" + url;
						}
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						activity.startActivity(i);
					}
				});
			}
			//Username
			activity.ComprovarText(Constantes.item_detall_password.getUsername(), value_user, relusername);
			//Email
			activity.ComprovarText(Constantes.item_detall_password.getEmail(), value_email, relemail);

			//Managed
			activity.ComprovarText(Constantes.item_detall_password.getManaged_by().getName(), value_managed, relmanaged);

			//Created
			activity.ComprovarText(Constantes.item_detall_password.getCreated_on()+" by "+Constantes.item_detall_password.getCreated_by().getName(), value_created, relcreated);
			//Updated
			activity.ComprovarText(Constantes.item_detall_password.getUpdated_on()+" by "+Constantes.item_detall_password.getUpdated_by().getName(), value_updated, relupdated);
			//Notes
			activity.ComprovarText(Constantes.item_detall_password.getNotes(), value_notas, relnotas);
			//Internal ID
			activity.ComprovarText("" + Constantes.item_detall_password.getId(), value_internalID, relinternalID);
            //password
			activity.ComprovarPassword(Constantes.item_detall_password.getPassword(), value_password, btn_password, relPassword);
			//Expiry
			if (activity.ComprovarText(Constantes.item_detall_password.getExpiry_date(), value_expire, relexpire))
			{
				Log.i("Days", Constantes.item_detall_password.getName() + " value_expire " + value_expire);
				Log.i("Days", " item_detall_password.getExpiry_status()= " + value_expire);

				try {

					// A switch on a null String throws NullPointerException, which the catch below
					// turns into a hidden alert. A status outside "0" to "3" matches no case and
					// leaves the alert unchanged.
					switch (Constantes.item_detall_password.getExpiry_status()) {
						case "0":
							alert_expired.setVisibility(View.GONE);
							break;
						case "1":
							alert_expired.setText("Expires today");
							alert_expired.setVisibility(View.VISIBLE);
							// Today and expired use the same red background; "will expire soon"
							// uses orange.
							alert_expired.setBackgroundColor(Color.parseColor("#DA283F"));
							break;
						case "2":
							alert_expired.setText("Expired");
							alert_expired.setVisibility(View.VISIBLE);
							alert_expired.setBackgroundColor(Color.parseColor("#DA283F"));
							break;
						case "3":
							alert_expired.setText("Will expire soon");
							alert_expired.setBackgroundColor(Color.parseColor("#f89406"));
							alert_expired.setVisibility(View.VISIBLE);
							break;
					}

				} catch (Exception e) {
					alert_expired.setVisibility(View.GONE);
				}
			}
			//CustomsFields
			AsignarCustomsFields();
			InflateCustomsFields();

			//Tags
			TagContainerLayout mTagContainerLayout = (TagContainerLayout) view.findViewById(R.id.containerTags);

			// The tags are a single comma-separated string. split keeps spaces and drops trailing
			// empty pieces, so "a, b," yields the tags "a" and " b".
			List<String> tags = new ArrayList<>();
			if (Constantes.item_detall_password.getTags() != null) {
				if (Constantes.item_detall_password.getTags().length() > 0) {
				reltags.setVisibility(View.VISIBLE);
				mTagContainerLayout.setVisibility(View.VISIBLE);
				String[] tagsarr = Constantes.item_detall_password.getTags().split(",");
				for (int i = 0; i < tagsarr.length; i++) {
					tags.add(tagsarr[i]);
				}

				mTagContainerLayout.setTagTypeface(activity.getTipoLight());
				mTagContainerLayout.setGravity(Gravity.CENTER_VERTICAL);
				mTagContainerLayout.setTagBdDistance(3);
				mTagContainerLayout.setTagVerticalPadding(activity.getPixelsfromDp(7));
				mTagContainerLayout.setTagHorizontalPadding(activity.getPixelsfromDp(7));

				mTagContainerLayout.setTags(tags);
				} else {
					reltags.setVisibility(View.GONE);
				}
			}else{reltags.setVisibility(View.GONE);}

	// This runs after ActionsPermissions, so in the "Archived" list the edit, delete and lock
	// buttons stay hidden whatever the permission. Moving it above that call would let them
	// reappear.
	if(MainActivity.tipo.equals("Archived")) {
		btn_edit.setVisibility(View.GONE);
		btn_eliminar.setVisibility(View.GONE);
		btn_locked.setVisibility(View.GONE);
	}

			if(Constantes.item_detall_password.getArchived().equals("true")) {
				img_archived.setVisibility(View.VISIBLE);
			}else {img_archived.setVisibility(View.GONE);}

			// Only a render that follows ShowProgressbar(true) fades in, over 500 ms. Any other
			// render sets alpha to 1 at once, including the first render when no spinner was
			// requested.
			if (ShowProgress) {
				progressBar.smoothToHide();
				ShowProgress = false;
				fadein(relContingut);

			}else {
				relContingut.setAlpha(1f);
			}

		} else {

			// Until onCreateView has set view, the call is retried every 10 ms with the captured
			// body.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					NotifyData(body);
				}
			}, 10);
		}
		// This sits outside the if/else, so even a call that only scheduled a retry enables
		// onClick.
		isVisible = true;


	}

	/**
	 * Shows buttons by threshold: security at 10 or more (not for "Read only"), edit and security
	 * at 20 or more, delete and lock only at exactly 30. So 20 gives edit and security, 25 still
	 * gives only those two, and 30 gives all four. It never hides a button.
	 */
	private void ActionsPermissions() {
		if(permission >=10 && !Constantes.UserRole.equals("Read only")){
			btn_security.setVisibility(View.VISIBLE);
		}
		if(permission >=20){
			btn_edit.setVisibility(View.VISIBLE);
			btn_security.setVisibility(View.VISIBLE);
		}
		if(permission ==30){
			btn_eliminar.setVisibility(View.VISIBLE);
			btn_locked.setVisibility(View.VISIBLE);

		}
		}

	/**
	 * Animates alpha from 0 to 1 over 500 ms with deceleration. It starts from 0 whatever the
	 * current alpha is.
	 */
	void fadein(View view) {
		ObjectAnimator fadein = ObjectAnimator.ofFloat(view, "alpha", 0, 1).setDuration(500);
		fadein.setInterpolator(new DecelerateInterpolator());
		fadein.start();
	}

	/**
	 * Builds one row per entry in customs_fields. Fields whose type is not "Password" get a label,
	 * the value and a copy icon. "Password" fields get a label, a hidden value, a "Show" button
	 * and a copy icon, and are then handed to ComprovarPassword. Relative positions use ids from
	 * activity.hash of a name plus the list index, so rows do not share ids.
	 */
	void InflateCustomsFields() {
		inflateLayout.removeAllViews();
		for (int i = 0; i < customs_fields.size(); i++) {
			// The type is compared exactly, so only the string "Password" takes the masked branch.
			if (!customs_fields.get(i).getType().equals("Password")) {
				final RelativeLayout relemail = new RelativeLayout(activity);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(activity.getPixelsfromDp(15), activity.getPixelsfromDp(5), activity.getPixelsfromDp(5),
						activity.getPixelsfromDp(5));
				relemail.setLayoutParams(params);

				TextView tituloemail = new TextView(activity);
				// The label gets its id before the BELOW rule at the next step refers to it, and
				// the same applies to valor_email before the copy icon's RIGHT_OF rule.
				tituloemail.setId(activity.hash("txt_email" + i));
				tituloemail.setText(customs_fields.get(i).getLabel());
				tituloemail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				tituloemail.setTypeface(activity.getTipoMedium());
				relemail.addView(tituloemail);

				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params1.addRule(RelativeLayout.BELOW, activity.hash("txt_email" + i));
				final TextView valoremail = new TextView(activity);
				valoremail.setText(customs_fields.get(i).getData());
				valoremail.setId(activity.hash("valor_email" + i));
				valoremail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				valoremail.setTypeface(activity.getTipoLight());
				valoremail.setTextColor(activity.getResources().getColor(R.color.AzulOscuroTipo));
				relemail.addView(valoremail, params1);

				ImageView copyemail = new ImageView(activity);
				LinearLayout.LayoutParams paramsimg = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				paramsimg.setMargins(0, activity.getPixelsfromDp(15), 0, 0);

				RelativeLayout.LayoutParams paramsImg1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				paramsImg1.addRule(RelativeLayout.RIGHT_OF, activity.hash("valor_email" + i));
				paramsImg1.setMargins(0, activity.getPixelsfromDp(5), 0, 0);
				copyemail.setLayoutParams(paramsimg);
				copyemail.setImageResource(R.drawable.btn_copy_blue);
				copyemail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ClipboardManager clipboardaccess = (ClipboardManager) activity.getSystemService(Context.
								CLIPBOARD_SERVICE);
						// The listener copies the current text of the value view it captured, so
						// each copy icon copies the value of its own row.
						ClipData clipaccess = ClipData.newPlainText("DetallPassowrdCustomField", valoremail.getText().toString());
						clipboardaccess.setPrimaryClip(clipaccess);
						Toast.makeText(activity, "Text Copied to Clipboard", Toast.LENGTH_SHORT).show();
					}
				});
				relemail.addView(copyemail, paramsImg1);


				inflateLayout.addView(relemail);

			}else {
				RelativeLayout relpasscustom = new RelativeLayout(activity);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(activity.getPixelsfromDp(15), activity.getPixelsfromDp(5), activity.getPixelsfromDp(5),
						activity.getPixelsfromDp(5));
				relpasscustom.setLayoutParams(params);

				TextView titulopass = new TextView(activity);
				titulopass.setId(activity.hash("txt_pass" + i));
				titulopass.setText(customs_fields.get(i).getLabel());
				titulopass.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				titulopass.setTypeface(activity.getTipoMedium());
				relpasscustom.addView(titulopass);

				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params1.addRule(RelativeLayout.BELOW, activity.hash("txt_pass" + i));
				final TextView valorpass = new TextView(activity);

				valorpass.setText(customs_fields.get(i).getData());
				valorpass.setId(activity.hash("valor_pass" + i));
				valorpass.setPadding(activity.getPixelsfromDp(5), activity.getPixelsfromDp(5), activity.getPixelsfromDp(5),
						activity.getPixelsfromDp(5));
				valorpass.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				valorpass.setTypeface(activity.getTipoLight());
				// The value starts GONE. ComprovarPassword gets the value view and the Show button
				// only after the row has been added to the container.
				valorpass.setVisibility(View.GONE);

				valorpass.setBackgroundColor(activity.getResources().getColor(R.color.GrisFondo));

				relpasscustom.addView(valorpass, params1);

				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params2.addRule(RelativeLayout.BELOW, activity.hash("txt_pass" + i));
				params2.addRule(RelativeLayout.RIGHT_OF, activity.hash("valor_pass" + i));


				TextView btn_show = new TextView(activity);
				btn_show.setText("Show");
				btn_show.setPadding(activity.getPixelsfromDp(5), activity.getPixelsfromDp(5), activity.getPixelsfromDp(5),
						activity.getPixelsfromDp(5));
				btn_show.setId(activity.hash("btn_show" + i));
				btn_show.setTextColor(Color.parseColor("#ffffff"));
				btn_show.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				btn_show.setTypeface(activity.getTipoLight());
				btn_show.setBackgroundColor(activity.getResources().getColor(R.color.AzulOscuroTipo));

				relpasscustom.addView(btn_show, params2);


				ImageView copypass = new ImageView(activity);
				LinearLayout.LayoutParams paramsimg = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				paramsimg.setMargins(0, activity.getPixelsfromDp(15), 0, 0);

				RelativeLayout.LayoutParams paramsImg1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				// The copy icon is placed right of the Show button and aligned to its bottom. Its
				// bottom margin is the negative of getPixelsfromDp(3), so it reaches slightly
				// below the button.
				paramsImg1.addRule(RelativeLayout.RIGHT_OF, activity.hash("btn_show" + i));
				paramsImg1.addRule(RelativeLayout.ALIGN_BOTTOM, activity.hash("btn_show" + i));
				paramsImg1.setMargins(0, 0, 0, activity.getPixelsfromDp(3)*-1);
				copypass.setLayoutParams(paramsimg);
				copypass.setImageResource(R.drawable.btn_copy_blue);
				copypass.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ClipboardManager clipboardpassword = (ClipboardManager) activity.getSystemService(Context.
								CLIPBOARD_SERVICE);
						ClipData clippassword = ClipData.newPlainText("DetallPassowrdCustomPassword", valorpass.getText().toString());
						clipboardpassword.setPrimaryClip(clippassword);
						Toast.makeText(activity, "Text Copied to Clipboard", Toast.LENGTH_SHORT).show();
					}
				});
				relpasscustom.addView(copypass, paramsImg1);


				inflateLayout.addView(relpasscustom);
				activity.ComprovarPassword(customs_fields.get(i).getData(),valorpass,btn_show,relpasscustom);
			}

		}
	}

	/**
	 * Clears the list first so that repeated renders do not stack duplicates, then appends the
	 * non-null fields 1 to 10 in order. If only fields 1 and 4 are set, the list holds two entries
	 * at indices 0 and 1, and those indices, not the field numbers, are what InflateCustomsFields
	 * uses in its view ids.
	 */
	void AsignarCustomsFields() {
		customs_fields.clear();
		if (Constantes.item_detall_password.getCustom_field1() != null) {
			customs_fields.add(Constantes.item_detall_password.getCustom_field1());
		}
		if (Constantes.item_detall_password.getCustom_field2() != null) {
			customs_fields.add(Constantes.item_detall_password.getCustom_field2());
		}
		if (Constantes.item_detall_password.getCustom_field3() != null) {
			customs_fields.add(Constantes.item_detall_password.getCustom_field3());
		}
		if (Constantes.item_detall_password.getCustom_field4() != null) {
			customs_fields.add(Constantes.item_detall_password.getCustom_field4());
		}
		if (Constantes.item_detall_password.getCustom_field5() != null) {
			customs_fields.add(Constantes.item_detall_password.getCustom_field5());
		}
		if (Constantes.item_detall_password.getCustom_field6() != null) {
			customs_fields.add(Constantes.item_detall_password.getCustom_field6());
		}
		if (Constantes.item_detall_password.getCustom_field7() != null) {
			customs_fields.add(Constantes.item_detall_password.getCustom_field7());
		}
		if (Constantes.item_detall_password.getCustom_field8() != null) {
			customs_fields.add(Constantes.item_detall_password.getCustom_field8());
		}
		if (Constantes.item_detall_password.getCustom_field9() != null) {
			customs_fields.add(Constantes.item_detall_password.getCustom_field9());
		}
		if (Constantes.item_detall_password.getCustom_field10() != null) {
			customs_fields.add(Constantes.item_detall_password.getCustom_field10());
		}

	}


	@Override
	public void onClick(View v) {
		if (isVisible) {
			switch (v.getId()) {
				case R.id.btn_locked:
					// A locked entry offers to unlock and an unlocked one offers to lock. Either
					// way the confirmation dialog comes first.
					if (Constantes.item_detall_password.getLocked().equals("true")) {
						AlertDialog.Builder adb = new AlertDialog.Builder(activity);
						adb.setMessage("Unlock Password?");
						adb.setPositiveButton("YES", new DialogInterface.OnClickListener() {
							@Override
							@SuppressLint("NewApi")
							public void onClick(DialogInterface dialog, int which) {
								// When a reason for this id is already stored, the else branch
								// reuses it without asking. Otherwise the reason popup collects
								// one.
								if (activity.SearchReason(Constantes.item_detall_password.getId()) == null) {
									android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());

									LayoutInflater inflater = getActivity().getLayoutInflater();
									View view = inflater.inflate(R.layout.popup_newreason, null);
									final EditText editreason = (EditText) view.findViewById(R.id.value_user);
									// Focus and the soft keyboard are requested after 300 ms, so
									// they happen once the dialog shown below is on screen.
									editreason.postDelayed(new Runnable() {
										@Override
										public void run() {
											editreason.requestFocus();
											InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
											imm.showSoftInput(editreason, InputMethodManager.SHOW_IMPLICIT);
										}
									}, 300);

									TextView titulo_password = (TextView) view.findViewById(R.id.titulo_password);
									titulo_password.setText(Constantes.item_detall_password.getName());
									RelativeLayout relreason = (RelativeLayout) view.findViewById(R.id.relreason);
									relreason.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											activity.showKeyboard(editreason);
										}
									});
									builder.setView(view)
											.setPositiveButton("UNLOCK", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int id) {

													// The local state switches to unlocked right after
													// the request is sent, without waiting for its
													// result. The reason is stored in
													// Constantes.list_reasons under this password's id. A reason
													// that fails ComprovarTextIsSet only shows a toast,
													// and the dialog still closes, because AlertDialog
													// buttons dismiss it after the listener runs.
													if (activity.ComprovarTextIsSet(editreason.getText().toString())) {
														activity.UnLockPassword(Constantes.item_detall_password.getId(), editreason.getText().toString());
														Constantes.items_password.get(activity.FindIdPassword(Constantes.item_detall_password.getId())).setLocked("false");
														Constantes.item_detall_password.setLocked("false");

														btn_locked.setImageResource(R.drawable.btn_lock_off);
														dialog.dismiss();
														Item_Reason reason = new Item_Reason();
														reason.setId_Password(Constantes.item_detall_password.getId());
														reason.setReason(editreason.getText().toString());
														Constantes.list_reasons.add(reason);
													} else
														Toast.makeText(activity, "Bad reason", Toast.LENGTH_SHORT).show();
												}
											})
											.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.dismiss();
												}
											});
									builder.create();
									builder.show();
								} else {

									// The stored reason is sent again, and the local flags and
									// icon switch to unlocked without waiting for the request.
									activity.UnLockPassword(Constantes.item_detall_password.getId(), activity.SearchReason(Constantes.item_detall_password.getId()));
									btn_locked.setImageResource(R.drawable.btn_lock_off);

									Constantes.items_password.get(activity.FindIdPassword(Constantes.item_detall_password.getId())).setLocked("false");
									Constantes.item_detall_password.setLocked("false");
								}
								// The confirmation closes on both paths. On the popup path, the
								// popup shown above stays open for input.
								dialog.dismiss();
							}
						});
						adb.setNegativeButton("NO", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						adb.show();
					} else {
						AlertDialog.Builder adb = new AlertDialog.Builder(activity);
						adb.setMessage("Lock Password?");
						adb.setPositiveButton("YES", new DialogInterface.OnClickListener() {
							@Override
							@SuppressLint("NewApi")
							public void onClick(DialogInterface dialog, int which) {
								// Locking needs no reason. The request is sent and the local state
								// switches to locked at once.
								activity.LockPassword(Constantes.item_detall_password.getId());

								btn_locked.setImageResource(R.drawable.btn_lock_on);
								Constantes.item_detall_password.setLocked("true");
								Constantes.items_password.get(activity.FindIdPassword(Constantes.item_detall_password.getId())).setLocked("true");
								dialog.dismiss();
							}
						});
						adb.setNegativeButton("NO", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						adb.show();
					}
					break;
				case R.id.btn_fav:
					// Favourite state is read from item_detall_password and written to it and to
					// the items_password entry of the same id.
					if (Constantes.item_detall_password.getFavorite().equals("true")) {
						activity.UnsetFavoritePassword("" + Constantes.item_detall_password.getId());
						Constantes.item_detall_password.setFavorite("false");
						Constantes.items_password.get(activity.FindIdPassword(Constantes.item_detall_password.getId())).setFavorite("false");
						btn_fav.setImageResource(R.drawable.btn_favourites_off);
					} else {
						activity.setFavoritePassword("" + Constantes.item_detall_password.getId());
						Constantes.item_detall_password.setFavorite("true");
						Constantes.items_password.get(activity.FindIdPassword(Constantes.item_detall_password.getId())).setFavorite("true");
						btn_fav.setImageResource(R.drawable.btn_favourites_on);
					}
					break;
				// Copies whatever value_password currently displays, as ComprovarPassword left it,
				// not the entry's password field. The copy-all action reads the field itself.
				case R.id.copy_password:
					ClipboardManager clipboardpassword = (ClipboardManager) activity.getSystemService(Context.
							CLIPBOARD_SERVICE);
					ClipData clippassword = ClipData.newPlainText("DetallPassowrdPassword", value_password.getText().toString());
					clipboardpassword.setPrimaryClip(clippassword);
					Toast.makeText(activity, "Text Copied to Clipboard", Toast.LENGTH_SHORT).show();

					break;
				case R.id.relnotas:
					if (isTextViewClicked) {
						//Collapse the notes back to a single line
						value_notas.setMaxLines(1);
						isTextViewClicked = false;
						btn_expand.setVisibility(View.VISIBLE);
					} else {
						//Expand the notes to their full length
						value_notas.setMaxLines(Integer.MAX_VALUE);
						isTextViewClicked = true;
						btn_expand.setVisibility(View.GONE);
					}

					break;
				// Hides the soft keyboard before handing control back to the activity's menu.
				case R.id.btn_back:
					activity.hideSoftKeyboard();
					activity.openCloseMenu(true);
					break;
				case R.id.btn_edit:

					// A reason is requested only when the entry is locked and no reason for it is
					// stored yet. Once one is stored, later edit, security or delete taps go
					// straight through.
					if (activity.SearchReason(Constantes.item_detall_password.getId()) == null
							&& activity.IsLockedPassword(Constantes.item_detall_password.getId())) {
						android.app.AlertDialog.Builder builder1 = new android.app.AlertDialog.Builder(getActivity());
						LayoutInflater inflater = getActivity().getLayoutInflater();
						View view = inflater.inflate(R.layout.popup_newreason, null);
						final EditText editreason = (EditText) view.findViewById(R.id.value_user);
						editreason.postDelayed(new Runnable() {
							@Override
							public void run() {
								editreason.requestFocus();
								InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.showSoftInput(editreason, InputMethodManager.SHOW_IMPLICIT);
							}
						}, 300);

						TextView titulo_password = (TextView) view.findViewById(R.id.titulo_password);
						titulo_password.setText(Constantes.item_detall_password.getName());
						RelativeLayout relreason = (RelativeLayout) view.findViewById(R.id.relreason);
						relreason.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								activity.showKeyboard(editreason);
							}
						});
						builder1.setView(view)
								.setPositiveButton("UNLOCK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {

										if (activity.ComprovarTextIsSet(editreason.getText().toString())) {
											Item_Reason reason = new Item_Reason();
											reason.setId_Password(Constantes.item_detall_password.getId());
											reason.setReason(editreason.getText().toString());
											Constantes.list_reasons.add(reason);
											// The edit screen is added over fragment_content
											// rather than replacing it, under the back-stack name
											// "detall_password". Popping it fires
											// backStackListener, which renders the entry again
											// with any changes.
											activity.getSupportFragmentManager().beginTransaction().
													add(R.id.fragment_content, new Fragment_EditPassword()).addToBackStack("detall_password").commit();
											dialog.dismiss();
										} else
											Toast.makeText(activity, "Bad reason", Toast.LENGTH_SHORT).show();
									}
								})
								.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
						builder1.create();
						builder1.show();


					} else {
						activity.getSupportFragmentManager().beginTransaction().
								add(R.id.fragment_content, new Fragment_EditPassword()).addToBackStack("detall_password").commit();
					}
					break;
				case R.id.btn_copy:
					ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

					// Builds a plain-text summary. For name "Mail", username "bob" and password
					// "pw" with the rest empty, the text is "Mail\n\nUsername : bob\nPassword :
					// pw\n". Custom fields are added without the ComprovarTextIsSet check, and
					// notes come last after a blank line.
					String copy_fields = "";
					if (activity.ComprovarTextIsSet(Constantes.item_detall_password.getName())) {
						copy_fields = copy_fields + Constantes.item_detall_password.getName() + "\n\n";
					}
					if (activity.ComprovarTextIsSet(Constantes.item_detall_password.getAccess_info())) {
						copy_fields = copy_fields + "Access : " + Constantes.item_detall_password.getAccess_info() + "\n";
					}
					if (activity.ComprovarTextIsSet(Constantes.item_detall_password.getUsername())) {
						copy_fields = copy_fields + "Username : " + Constantes.item_detall_password.getUsername() + "\n";
					}
					if (activity.ComprovarTextIsSet(Constantes.item_detall_password.getEmail())) {
						copy_fields = copy_fields + "Email : " + Constantes.item_detall_password.getEmail() + "\n";
					}
					if (activity.ComprovarTextIsSet(Constantes.item_detall_password.getPassword())) {
						copy_fields = copy_fields + "Password : " + Constantes.item_detall_password.getPassword() + "\n";
					}
					if (activity.ComprovarTextIsSet(Constantes.item_detall_password.getExpiry_date())) {
						// The expiry line ends with the marker from GetStatusDate; status "2", for
						// example, adds "*Expired*" after the date.
						copy_fields = copy_fields + "Expiry date : " + Constantes.item_detall_password.getExpiry_date() + " "+GetStatusDate()+"\n";
					}
					for (int i = 0; i < customs_fields.size(); i++) {
						copy_fields = copy_fields + customs_fields.get(i).getLabel() + " : " + customs_fields.get(i).getData() + "\n";
					}
					if (activity.ComprovarTextIsSet(Constantes.item_detall_password.getNotes())) {
						copy_fields = copy_fields + "\nNotes\n\n" + Constantes.item_detall_password.getNotes();
					}


					ClipData clip = ClipData.newPlainText("DetallPassowrdTotal", copy_fields);

					clipboard.setPrimaryClip(clip);
					Toast.makeText(activity, "All the fields copied to clipboard", Toast.LENGTH_SHORT).show();
					break;
				case R.id.btn_security:
					if (activity.SearchReason(Constantes.item_detall_password.getId()) == null
							&& activity.IsLockedPassword(Constantes.item_detall_password.getId())) {
						android.app.AlertDialog.Builder builder1 = new android.app.AlertDialog.Builder(getActivity());
						LayoutInflater inflater = getActivity().getLayoutInflater();
						View view = inflater.inflate(R.layout.popup_newreason, null);
						final EditText editreason = (EditText) view.findViewById(R.id.value_user);
						editreason.postDelayed(new Runnable() {
							@Override
							public void run() {
								editreason.requestFocus();
								InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.showSoftInput(editreason, InputMethodManager.SHOW_IMPLICIT);
							}
						}, 300);

						TextView titulo_password = (TextView) view.findViewById(R.id.titulo_password);
						titulo_password.setText(Constantes.item_detall_password.getName());
						RelativeLayout relreason = (RelativeLayout) view.findViewById(R.id.relreason);
						relreason.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								activity.showKeyboard(editreason);
							}
						});
						builder1.setView(view)
								.setPositiveButton("UNLOCK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {

										if (activity.ComprovarTextIsSet(editreason.getText().toString())) {
											Item_Reason reason = new Item_Reason();
											reason.setId_Password(Constantes.item_detall_password.getId());
											reason.setReason(editreason.getText().toString());
											Constantes.list_reasons.add(reason);
											// The reason is stored before the security request, so
											// the activity can find it through the same list.
											activity.getPasswordSecurity("" + Constantes.item_detall_password.getId(), true);
											dialog.dismiss();
										} else
											Toast.makeText(activity, "Bad reason", Toast.LENGTH_SHORT).show();
									}
								})
								.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
						builder1.create();
						builder1.show();
					} else {
						activity.getPasswordSecurity("" + Constantes.item_detall_password.getId(), true);
					}

					break;
				case R.id.btn_eliminar:

					if (activity.SearchReason(Constantes.item_detall_password.getId()) == null
							&& activity.IsLockedPassword(Constantes.item_detall_password.getId())) {
						android.app.AlertDialog.Builder builder1 = new android.app.AlertDialog.Builder(getActivity());
						LayoutInflater inflater = getActivity().getLayoutInflater();
						View view = inflater.inflate(R.layout.popup_newreason, null);
						final EditText editreason = (EditText) view.findViewById(R.id.value_user);
						editreason.postDelayed(new Runnable() {
							@Override
							public void run() {
								editreason.requestFocus();
								InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.showSoftInput(editreason, InputMethodManager.SHOW_IMPLICIT);
							}
						}, 300);

						TextView titulo_password = (TextView) view.findViewById(R.id.titulo_password);
						titulo_password.setText(Constantes.item_detall_password.getName());
						RelativeLayout relreason = (RelativeLayout) view.findViewById(R.id.relreason);
						relreason.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								activity.showKeyboard(editreason);
							}
						});
						builder1.setView(view)
								.setPositiveButton("UNLOCK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {

										// The reason is stored before the delete confirmation, so
										// it stays in Constantes.list_reasons even if the user
										// then answers NO.
										if (activity.ComprovarTextIsSet(editreason.getText().toString())) {
											dialog.dismiss();
											Item_Reason reason = new Item_Reason();
											reason.setId_Password(Constantes.item_detall_password.getId());
											reason.setReason(editreason.getText().toString());
											Constantes.list_reasons.add(reason);

											AlertDialog.Builder adb = new AlertDialog.Builder(activity);
											adb.setMessage("Delete Password?");
											adb.setPositiveButton("YES", new DialogInterface.OnClickListener() {
												@Override
												@SuppressLint("NewApi")
												public void onClick(DialogInterface dialog, int which) {
													DeletePassword();
													dialog.dismiss();
												}
											});
											adb.setNegativeButton("NO", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											});
											adb.show();
										} else
											Toast.makeText(activity, "Bad reason", Toast.LENGTH_SHORT).show();
									}
								})
								.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
						builder1.create();
						builder1.show();
					} else {

						AlertDialog.Builder adb = new AlertDialog.Builder(activity);
						adb.setMessage("Delete Password?");
						adb.setPositiveButton("YES", new DialogInterface.OnClickListener() {
							@Override
							@SuppressLint("NewApi")
							public void onClick(DialogInterface dialog, int which) {
								DeletePassword();
								dialog.dismiss();
							}
						});
						adb.setNegativeButton("NO", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						adb.show();
					}
					break;
				case R.id.copy_access:

					ClipboardManager clipboardaccess = (ClipboardManager) activity.getSystemService(Context.
							CLIPBOARD_SERVICE);
					ClipData clipaccess = ClipData.newPlainText("DetallPasswordAccess", value_access.getText().toString());
					clipboardaccess.setPrimaryClip(clipaccess);
					Toast.makeText(activity, "Text Copied to Clipboard", Toast.LENGTH_SHORT).show();
					break;
				case R.id.copy_user:

					ClipboardManager clipboarduser = (ClipboardManager) activity.getSystemService(Context.
							CLIPBOARD_SERVICE);
					ClipData clipuser = ClipData.newPlainText("DetallPassowrdUser", value_user.getText().toString());
					clipboarduser.setPrimaryClip(clipuser);
					Toast.makeText(activity, "Text Copied to Clipboard", Toast.LENGTH_SHORT).show();
					break;
				case R.id.copy_email:

					ClipboardManager clipboardmail = (ClipboardManager) activity.getSystemService(Context.
							CLIPBOARD_SERVICE);
					ClipData clipmail = ClipData.newPlainText("DetallPassowrdEmail", value_email.getText().toString());
					clipboardmail.setPrimaryClip(clipmail);
					Toast.makeText(activity, "Text Copied to Clipboard", Toast.LENGTH_SHORT).show();
					break;
			}

		}
	}

	/**
	 * Maps the expiry status to the marker used in the copy-all text: "1", "2" and "3" give
	 * "*Expires today*", "*Expired*" and "*Will expire soon*". "0" and any other value give "".
	 */
	private String GetStatusDate() {
		String result="";
		switch (Constantes.item_detall_password.getExpiry_status()) {

			case "0":
				result="";
				break;
			case "1":
				result="*Expires today*";
				break;
			case "2":
				result="*Expired*";
				break;
			case "3":
				result="*Will expire soon*";
				break;
		}
		return result;
	}

	void DeletePassword() {
		// The id is captured once, so the callbacks and any retry act on this entry even if the
		// shared entry changes meanwhile.
		final int id = Constantes.item_detall_password.getId();
		// The service is built with the stored login credentials. The choice of call below depends
		// only on whether a reason is stored for this id.
		Constantes.PasswordDeleteService service =
				ServiceGenerator.createService(Constantes.PasswordDeleteService.class, Constantes.loginuser, Constantes.loginpassword);
		Call<Item_Detall_Password> call;
		// A password with a stored unlock reason is deleted through the call that carries it.
		if (activity.SearchReason(id) != null) {
			call = service.PasswordDeleteLocked(activity.SearchReason(id),
					"" + id);
		} else {
			call = service.PasswordDelete("" + id);
		}
		call.enqueue(new Callback<Item_Detall_Password>() {
			@Override
			public void onResponse(Call<Item_Detall_Password> call, Response<Item_Detall_Password> response) {
				Log.i("login", response.raw().toString());
				if (!response.isSuccessful()) {
					APIError error = ErrorUtils.parseError(response);
					Log.i("error message", error.message());

					// Only this exact server message leads to a reason prompt or a retry. Any
					// other error message is only logged.
					if (error.message().equals("No permission to view password security data (the password is locked, you need to send the X-Unlock-Reason header to unlock it)")) {

						if (activity.SearchReason(id) == null) {
							android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
							LayoutInflater inflater = getActivity().getLayoutInflater();
							View view = inflater.inflate(R.layout.popup_newreason, null);
							final EditText editreason = (EditText) view.findViewById(R.id.value_user);
							editreason.postDelayed(new Runnable() {
								@Override
								public void run() {
									editreason.requestFocus();
									InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.showSoftInput(editreason, InputMethodManager.SHOW_IMPLICIT);
								}
							}, 300);

							TextView titulo_password = (TextView) view.findViewById(R.id.titulo_password);
							// The title is hidden here, unlike the other reason popups, which show
							// the entry's name.
							titulo_password.setVisibility(View.INVISIBLE);
							RelativeLayout relreason = (RelativeLayout) view.findViewById(R.id.relreason);
							relreason.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									activity.showKeyboard(editreason);
								}
							});
							builder.setView(view)
									.setPositiveButton("UNLOCK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int idd) {

											// The reason is stored first, so the retry in
											// DeletePassword sends it.
											if (activity.ComprovarTextIsSet(editreason.getText().toString())) {
												Item_Reason reason = new Item_Reason();
												reason.setId_Password(id);
												reason.setReason(editreason.getText().toString());
												Constantes.list_reasons.add(reason);

												// The list entry is flagged as locked.
												Constantes.items_password.get(activity.FindIdPassword(id)).setLocked("true");

												DeletePassword();
												dialog.dismiss();

											} else
												Toast.makeText(activity, "Bad reason", Toast.LENGTH_SHORT).show();

										}

									})
									.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
							builder.create();
							builder.show();

						} else {
							// A reason is stored at this point, so this retry takes the
							// PasswordDeleteLocked path above.
							DeletePassword();
							Constantes.items_password.get(activity.FindIdPassword(id)).setLocked("true");

						}
					}

				} else {
					// A successful response shows the toast and reloads the password list through
					// the activity.
					Toast.makeText(activity, "Password Deleted", Toast.LENGTH_SHORT).show();
					activity.GetPasswords(false, true);
				}
			}

			// A deletion is reported, and the list reloaded, on a successful onResponse (a plain
			// 204) and when the failure message contains "204" (a 204 with a body length). Any
			// other failure is only logged.
			@Override
			public void onFailure(Call<Item_Detall_Password> call, Throwable t) {
				Log.d("Error", "" + t.getMessage());
				// String.valueOf turns a null message into "null", so the check never throws.
				if (String.valueOf(t.getMessage()).contains("204")) {


					Toast.makeText(activity, "Password Deleted", Toast.LENGTH_SHORT).show();
					activity.GetPasswords(false, true);
				}
			}
		});

	}

}
