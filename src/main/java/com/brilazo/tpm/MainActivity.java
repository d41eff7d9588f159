/*
 * Hosts one screen, a content area with a left menu panel that slides in beside it, and the
 * helpers its fragments call. After a one-second splash it shows Fragment_Login. GetRootMenuItem
 * stores the top menu level and calls startApp, which installs the menu and the password list once
 * per activity. Each loader builds a Retrofit service with Constantes.loginuser and
 * Constantes.loginpassword, often swaps in a fresh fragment, and hands the asynchronous reply to
 * it, in most loaders only if that fragment is still the latest one created. Results and caches
 * live in static fields of Constantes and in this class's static fields.
 */
package com.brilazo.tpm;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.johnkil.print.PrintConfig;
import com.brilazo.tpm.Items.AppUtils;
import com.brilazo.tpm.Items.Item_Detall_Password;
import com.brilazo.tpm.Items.Item_Detall_Project;
import com.brilazo.tpm.Items.Item_Menu;
import com.brilazo.tpm.Items.Item_Password;
import com.brilazo.tpm.Items.Item_Project;
import com.brilazo.tpm.Items.Item_Reason;
import com.brilazo.tpm.Items.Item_Security_User;
import com.brilazo.tpm.adapter.AutoResizeTextView;
import com.brilazo.tpm.webservice.APIError;
import com.brilazo.tpm.webservice.ErrorUtils;
import com.brilazo.tpm.webservice.ServiceGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Keeps the fragments it created last (fragproj, fragpass, fragsecurity and the two detail
 * fragments) so that network replies, which arrive later on the main thread, can be matched to the
 * screen that asked for them.
 */
public class MainActivity extends FragmentActivity {


	/**
	 * The three containers from activity_main: the menu panel, the content area, and relContent,
	 * which slides with the content and is visible only while the menu is open.
	 */
	FrameLayout fragment_menu_left;
	FrameLayout fragment_content;
	RelativeLayout relContent;
	/**
	 * Overlay shown while the menu is open. A tap on it closes the menu, and its alpha fades
	 * between 0 and 1 with each slide.
	 */
	ImageView imageFront;
	Context context;
	SharedPreferences prefs;

	/**
	 * Counter changed only by GetMenuItem: it rises by one for each child request that call starts
	 * and falls by one for each successful reply it handles.
	 */
	private int contadorMenu;

	/**
	 * Loaded from assets once in onCreate and handed out through the getters below.
	 */
	Typeface tipoRegular,tipoSemiBold,tipoLight,tipoMedium;

	ProgressDialog progress;
	/**
	 * Toggle flag for both showKeyboard overloads. It is set when the keyboard is requested,
	 * cleared by the next call, and also cleared when a field prepared by SetOcultarTeclado loses
	 * focus.
	 */
	boolean showkeyboard=false;
	private boolean backtwice = false;
	/**
	 * Slide distance in pixels, taken from the menu panel's width. 0 means it has not been
	 * measured yet, and each slide method measures again in that case.
	 */
	int qttTranslate = 0;

	/**
	 * Static state read across the app. The loaders set tipo to Active, Favorite or Archived, and
	 * the security loaders set securityFrom to project or password.
	 */
	public static String tipo = "";
	public static String returnTo = "";
	public static String securityFrom;
	public static String termSearch = "";

	RelativeLayout relSplash;
	AppUtils appUtils = new AppUtils();
	TextView textSubmenu;
	/**
	 * Blocks a second slide while one runs. Each slide sets it when it starts and clears it in
	 * onAnimationEnd, so a tap during the 300 ms animation is ignored.
	 */
	boolean isAnimatingMenu = false;
	/**
	 * Makes startApp swap in its fragments only once, although two paths in this class call it.
	 */
	boolean appStarted = false;

	boolean goingFromProjects = false;

	/**
	 * Most recent fragments created by the loaders. A loader keeps a final copy and, on reply,
	 * compares it with the field, so a reply for a screen that a newer request has replaced is
	 * dropped.
	 */
	Fragment_ActiveProject fragproj;
	Fragment_ActivePassword fragpass;
	Fragment_DetallPassword fragment_detallPassword;
	Fragment_Security fragsecurity;
	Fragment_DetallProject fragment_detallProject;

	public static boolean isEmailValid(String email)

	{

		boolean isValid = false;



		if (email.length() == 0) {

			isValid = true;
		}

		else {

			String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";

			// CASE_INSENSITIVE lets the [A-Z]{2,4} ending also match lower-case endings such as
			// com.
			Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);

			Matcher matcher = pattern.matcher(email);

			if (matcher.matches()) {

				isValid = true;

			}

		}

		return isValid;
	}


	/**
	 * Binds the views, loads preferences and fonts, then starts the splash timer. getWidth returns
	 * 0 before the first layout pass, so the makeTamanys call here normally stores nothing, and
	 * openCloseMenu and closeMenuShowProjects measure again.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);


		// ADJUST_PAN pans the window to keep the focused field in view instead of resizing the
		// layout when the soft keyboard opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		appUtils.init(this);
		fragment_menu_left = (FrameLayout)findViewById(R.id.fragment_menu_left);
		fragment_content = (FrameLayout)findViewById(R.id.fragment_content);
		relContent = (RelativeLayout)findViewById(R.id.relcontent);
		imageFront = (ImageView)findViewById(R.id.frontclickable);
		imageFront.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openCloseMenu(false);
			}
		});
		context=this;
		// Private preference file named TPM, returned by getPrefs.
		prefs = getSharedPreferences(
				"TPM", Context.MODE_PRIVATE);

		// Registers the material icon font asset as the default for the Print library's icon
		// views.
		PrintConfig.initDefault(getAssets(), "fonts/material-icon-font.ttf");

		tipoRegular = Typeface.createFromAsset(getAssets(), "fonts/SF-Compact-Text-Regular.otf");
		tipoSemiBold = Typeface.createFromAsset(getAssets(), "fonts/SF-Compact-Text-Semibold.otf");
		tipoLight = Typeface.createFromAsset(getAssets(), "fonts/SF-Compact-Text-Light.otf");
		tipoMedium = Typeface.createFromAsset(getAssets(), "fonts/SF-Compact-Text-Medium.otf");
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		relSplash = (RelativeLayout)findViewById(R.id.relSplash);
		// showSplash only schedules the login screen, so onCreate returns at once and the splash
		// stays on screen for about a second.
		showSplash();
		makeTamanys();


	}

/**
 * Stores the menu panel's width as the slide distance only while none is stored. A width of 0
 * leaves qttTranslate at 0, so the next caller tries again.
 */
private void makeTamanys(){
	if(qttTranslate==0) {
		qttTranslate = fragment_menu_left.getWidth();
	}
}

	/**
	 * Slides the menu open (slide true) or closed (slide false) over 300 ms with a linear pace.
	 * Opening moves content and relContent right by qttTranslate, moves the menu from -20% of the
	 * distance to 0 and fades imageFront in. Closing plays the same moves in reverse. Example:
	 * with a 400 px menu, the menu starts at -80 px and the content ends at 400 px. A call while a
	 * slide is running does nothing.
	 */
	public void openCloseMenu(boolean slide){
		Log.v("Menu", "openCloseMenu");

		// On the first tap the layout has run, so the width is normally known by now.
		if(qttTranslate==0){
			makeTamanys();
		}
		if(!isAnimatingMenu) {
			isAnimatingMenu=true;
			if (slide) {

				// The keyboard is hidden before the content slides away, so it does not stay open
				// over the menu.
				hideSoftKeyboard();
				ObjectAnimator animV = ObjectAnimator.ofFloat(fragment_content, "translationX", 0, qttTranslate).setDuration(300);
				animV.setInterpolator(new LinearInterpolator());
				ObjectAnimator animVframe = ObjectAnimator.ofFloat(relContent, "translationX", 0, qttTranslate).setDuration(300);
				animVframe.setInterpolator(new LinearInterpolator());
				ObjectAnimator animVMenu = ObjectAnimator.ofFloat(fragment_menu_left, "translationX", -((int)(qttTranslate*0.2)), 0).setDuration(300);
				animVMenu.setInterpolator(new LinearInterpolator());
				ObjectAnimator animAlphaUp = ObjectAnimator.ofFloat(imageFront, "alpha", 0.f, 1.f).setDuration(300);
				animAlphaUp.setInterpolator(new LinearInterpolator());
				AnimatorSet animator = new AnimatorSet();
				// All four animators run together as one set, so one listener can track the whole
				// slide.
				animator.play(animV).with(animVframe).with(animAlphaUp).with(animVMenu);
				animator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
						// Overlay and relContent become visible when the slide starts, so the
						// fade-in and the slide can be seen.
						imageFront.setVisibility(View.VISIBLE);
						relContent.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// Another open or close can start only from here on.
						isAnimatingMenu=false;
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				});
				animator.start();
			} else {

				ObjectAnimator animV = ObjectAnimator.ofFloat(relContent, "translationX", qttTranslate, 0).setDuration(300);
				animV.setInterpolator(new LinearInterpolator());
				ObjectAnimator animVframe = ObjectAnimator.ofFloat(fragment_content, "translationX", qttTranslate, 0).setDuration(300);
				animVframe.setInterpolator(new LinearInterpolator());
				ObjectAnimator animVMenu = ObjectAnimator.ofFloat(fragment_menu_left, "translationX", 0, -((int)(qttTranslate*0.2))).setDuration(300);
				animVMenu.setInterpolator(new LinearInterpolator());
				ObjectAnimator animAlphaUp = ObjectAnimator.ofFloat(imageFront, "alpha", 1.f, 0.f).setDuration(300);
				animAlphaUp.setInterpolator(new LinearInterpolator());
				AnimatorSet animator = new AnimatorSet();
				animator.play(animV).with(animAlphaUp).with(animVframe).with(animVMenu);
				animator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// Hidden only after the slide ends, so the overlay stops taking taps once
						// the menu is fully closed.
						imageFront.setVisibility(View.GONE);
						relContent.setVisibility(View.GONE);
						isAnimatingMenu=false;
						hideSoftKeyboard();
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				});
				animator.start();
			}
		}
	}

	/**
	 * Plays the same closing slide as openCloseMenu(false), then replaces the content with
	 * Fragment_ProjectsTree when the animation ends. If a slide is already running, the call does
	 * nothing, and that includes skipping the fragment swap.
	 */
	public void closeMenuShowProjects(){
		Log.v("Menu", "openCloseMenu");
		if(qttTranslate==0){
			makeTamanys();
		}
		if(!isAnimatingMenu) {
			isAnimatingMenu=true;



				ObjectAnimator animV = ObjectAnimator.ofFloat(relContent, "translationX", qttTranslate, 0).setDuration(300);
				animV.setInterpolator(new LinearInterpolator());
				ObjectAnimator animVframe = ObjectAnimator.ofFloat(fragment_content, "translationX", qttTranslate, 0).setDuration(300);
				animVframe.setInterpolator(new LinearInterpolator());
				ObjectAnimator animVMenu = ObjectAnimator.ofFloat(fragment_menu_left, "translationX", 0, -((int)(qttTranslate*0.2))).setDuration(300);
				animVMenu.setInterpolator(new LinearInterpolator());
				ObjectAnimator animAlphaUp = ObjectAnimator.ofFloat(imageFront, "alpha", 1.f, 0.f).setDuration(300);
				animAlphaUp.setInterpolator(new LinearInterpolator());
				AnimatorSet animator = new AnimatorSet();
				animator.play(animV).with(animAlphaUp).with(animVframe).with(animVMenu);
				animator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						imageFront.setVisibility(View.GONE);
						relContent.setVisibility(View.GONE);
						isAnimatingMenu=false;
						hideSoftKeyboard();
						// The swap runs after the content is back in place. It is a plain replace
						// with no back stack entry, so Back does not return to the previous
						// content.
						getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, new Fragment_ProjectsTree()).commit();

					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				});
				animator.start();

		}
	}


	/**
	 * After one second, hides the splash layout and shows Fragment_Login in the content area.
	 * commitAllowingStateLoss does not throw if the activity state was saved during the delay, and
	 * the catch drops any other exception.
	 */
	private void showSplash(){
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				try{

				relSplash.setVisibility(View.GONE);
					getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, new Fragment_Login()).commitAllowingStateLoss();

				}catch (Exception e){}

			}
		}, 1000);
	}

	/**
	 * Accessors for the four fonts loaded in onCreate. A setter changes the font that later getter
	 * calls return.
	 */
	public Typeface getTipoRegular() {
		return tipoRegular;
	}

	public void setTipoRegular(Typeface tipoRegular) {
		this.tipoRegular = tipoRegular;
	}

	public Typeface getTipoSemiBold() {
		return tipoSemiBold;
	}

	public void setTipoSemiBold(Typeface tipoSemiBold) {
		this.tipoSemiBold = tipoSemiBold;
	}

	public Typeface getTipoLight() {
		return tipoLight;
	}

	public void setTipoLight(Typeface tipoLight) {
		this.tipoLight = tipoLight;
	}

	public Typeface getTipoMedium() {
		return tipoMedium;
	}

	public void setTipoMedium(Typeface tipoMedium) {
		this.tipoMedium = tipoMedium;
	}




	/**
	 * Hides the soft keyboard of the window that holds the given view, so any view attached to
	 * that window works.
	 */
	public void hideKeyboard(View vista) {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(vista.getWindowToken(), 0);
	}

	/**
	 * Works as a toggle. The first call focuses the field, sets its action key to Done and asks
	 * for the keyboard. The next call only clears the flag and shows nothing. Because
	 * SetOcultarTeclado also clears the flag on focus loss, the call after a focus loss shows the
	 * keyboard again.
	 */
	public void showKeyboard(EditText vista) {
		if (showkeyboard == false) {
			showkeyboard = true;
			vista.requestFocus();
			vista.setImeOptions(EditorInfo.IME_ACTION_DONE);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(vista,InputMethodManager.SHOW_IMPLICIT);
		} else {
			showkeyboard = false;
		}

	}

	/**
	 * Same toggle as showKeyboard(EditText), except that it leaves the field's IME options as they
	 * are.
	 */
	public void showKeyboard(EditText vista, int option) {
		if (showkeyboard == false) {
			showkeyboard = true;
			vista.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(vista,InputMethodManager.SHOW_IMPLICIT);
		} else {
			showkeyboard = false;
		}

	}

	/**
	 * Prepares an edit field. When it loses focus, the keyboard is hidden and the showKeyboard
	 * toggle reset. Its action key is set to Done. This replaces any focus listener the field
	 * already had.
	 */
	public void SetOcultarTeclado(final EditText edit){
		edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus){
					Log.v("HIDE KEYBOARD","edituser");
					edit.clearFocus();
					hideKeyboard(v);
					showkeyboard=false;




				}
			}
		});

		edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
	}

	//Ocultas la fila si no hay datos y si los hay los muestra.
	public boolean ComprovarText(String text, TextView txt_value, RelativeLayout rel){
		// Returns true only when the text was shown. Null and empty text both hide the row, while
		// text made only of spaces counts as set and is shown.
		boolean result = false;
		if (text!=null && !text.equals("")){
			txt_value.setText(text);
			rel.setVisibility(View.VISIBLE);
			result=true;

		}
		else {
			rel.setVisibility(View.GONE);

		}

		return result;
	}

	/**
	 * Same rule as ComprovarText, applied to an AutoResizeTextView: non-null, non-empty text is
	 * set and the row shown, otherwise the row is hidden and false returned.
	 */
	public boolean ComprovarTextAutoResize(String text,AutoResizeTextView txt_value, RelativeLayout rel){
		boolean result=false;
		if (text!=null && !text.equals("")){
			txt_value.setText(text);
			rel.setVisibility(View.VISIBLE);
			result=true;

		}
		else {
			rel.setVisibility(View.GONE);

		}
		return result;
	}

	/**
	 * True for any non-null, non-empty string. A single space also returns true, so the reason
	 * dialogs below accept a reason made only of spaces.
	 */
	public boolean ComprovarTextIsSet(String text){
		if (text!=null && !text.equals("")){
			return true;
		}
		else{
			return false;
		}
	}

	//Ocultas la fila si no hay datos y si los hay los muestra. Muestra el password, y el icono password
	public void ComprovarPassword(String text,final TextView txt_value,final TextView btn_password, RelativeLayout rel){
		// For non-empty text, sets the value, shows the row, and makes each tap on the row flip
		// between showing the value with the label Hide and hiding it with the label Show. The
		// toggle reads the button's current label, and any label other than Show takes the hide
		// branch. This method does not set the value's starting visibility.
		Log.i("Copy","ComprovarPassword");
		if (text!=null && !TextUtils.isEmpty(text)) {
			txt_value.setText(text);
			rel.setVisibility(View.VISIBLE);
			rel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (btn_password.getText().equals("Show")) {
						txt_value.setVisibility(View.VISIBLE);
						btn_password.setText("Hide");
					} else {
						txt_value.setVisibility(View.GONE);
						btn_password.setText("Show");
					}
				}
			});
		}
		else if(text==null){
			// Null and empty text both hide the row in one of these two branches, and no click
			// listener is added.
			Log.i("Copy","ComprovarPassword  rel.setVisibility(View.GONE)");
			rel.setVisibility(View.GONE);
		}
		else if(text!=null &&TextUtils.isEmpty(text)){
			Log.i("Copy","ComprovarPassword  rel.setVisibility(View.GONE)");
			rel.setVisibility(View.GONE);
		}

	}

	/**
	 * Converts dp to pixels with the display density and rounds to the nearest pixel by adding 0.5
	 * before the int cast. Example: 3 dp at density 2.625 gives 7.875, plus 0.5 is 8.375, returned
	 * as 8.
	 */
	public int getPixelsfromDp(int Dp) {

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float fpixels = metrics.density * Dp;
		return (int)(fpixels + 0.5f);
	}

	/**
	 * Puts Fragment_Menu_Left in the menu panel and Fragment_ActivePassword in the content area.
	 * Each uses its own transaction and neither goes on the back stack. GetRootMenuItem and the
	 * end of the level-2 menu chain both call it, and appStarted makes every call after the first
	 * do nothing.
	 */
	public void startApp(){
		if (!appStarted){
			Log.i("Loading","startApp");
			appStarted=true;
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_menu_left, new Fragment_Menu_Left()).commit();
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, new Fragment_ActivePassword()).commit();


		}
	}

	/**
	 * Does nothing when no view has focus, because there is no window token to pass.
	 */
	public void hideSoftKeyboard(){
		Log.v("keyBo","hideSoftKeyboard");
		if(getCurrentFocus()!=null) {
			InputMethodManager inputMethodManager = (InputMethodManager)
					MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Linear search of Constantes.items_project by id that returns the first matching index. No
	 * match, or an empty list, returns 0, the same value as a match at the first position.
	 */
	public int FindIdProject(int id){
		int result=0;
		for (int i=0;i<Constantes.items_project.size();i++){
			if (Constantes.items_project.get(i).getId()==id){
				result=i;
				break;
			}
		}

		return result;
	}

	/**
	 * Same search over Constantes.items_password, also returning 0 when nothing matches. The
	 * reason dialogs pass its result straight to get() to set the locked flag.
	 */
	public int FindIdPassword(int id){
		int result=0;
		for (int i=0;i<Constantes.items_password.size();i++){
			if (Constantes.items_password.get(i).getId()==id){
				result=i;
				break;
			}
		}

		return result;
	}



	/**
	 * Unlike the two searches above, this returns -1 when nothing matches or the list is null, and
	 * any exception during the scan is caught, leaving -1.
	 */
	public int FindIdPassword_Project(int id){
		int result=-1;
		try {
			if (Constantes.items_password_project != null) {
				for (int i = 0; i < Constantes.items_password_project.size(); i++) {
					if (Constantes.items_password_project.get(i).getId() == id) {
						result = i;
						break;
					}
				}
			}



		}catch (Exception e){}
		return result;
	}





	/**
	 * Returns the same font as getTipoRegular.
	 */
	public Typeface gettipoRegular() {
		return tipoRegular;
	}

	/**
	 * Computes the same polynomial as String.hashCode, h = 31 * h + char for each character, and
	 * int overflow wraps around. Example: ab gives 97, then 31 * 97 + 98 = 3105. An empty string
	 * gives 0, and null throws at length().
	 */
	public int hash(String s) {
		int h = 0;
		for (int i = 0; i < s.length(); i++) {
			h = 31 * h + s.charAt(i);
		}
		return h;
	}

	/**
	 * Back pops the fragment back stack when it has entries. With an empty stack, it asks for
	 * confirmation before finishing the activity. It returns true for every key code, so no key
	 * event is passed to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if((keyCode == KeyEvent.KEYCODE_BACK))
		{
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getSupportFragmentManager().popBackStack();
			}
			else {
				AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
				adb.setMessage("Are you sure you want to close the app?");
				adb.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					@SuppressLint("NewApi")
					@Override
					public void onClick(DialogInterface dialog, int which) {

						finish();
						dialog.dismiss();
					}
				});
				adb.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				adb.show();
			}
		}

		return true;
	}


	/**
	 * Loads the Active project list. It creates a new Fragment_ActiveProject, empties or creates
	 * the shared project list, shows the fragment with its progress bar, closes the menu if move
	 * is true, and then requests the list. The reply reaches NotifyAdapter only while fragproj is
	 * still this fragment. Error replies and failures are only logged.
	 */
	void getProjects(boolean move){

		fragproj = new Fragment_ActiveProject();
		// Final copy compared with fragproj on reply to tell whether this request is still the
		// latest one.
		final Fragment_ActiveProject fragment = fragproj;
		if (Constantes.items_project!=null){
			Constantes.items_project.clear();
		}
		else{
			Constantes.items_project = new ArrayList<>();
		}

		tipo="Active";
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, fragproj).commit();
		fragproj.ShowProgressbar();

		if(move)
			openCloseMenu(false);


		// Every service in this class is built like this, with the login user and password held in
		// Constantes at the moment of the call.
		Constantes.ProjectService ProjectService1 =
				ServiceGenerator.createService(Constantes.ProjectService.class,Constantes.loginuser,Constantes.loginpassword);

		Call<List<Item_Project>> call = ProjectService1.basicProject();
		call.enqueue(new Callback<List<Item_Project>>() {
			@Override
			public void onResponse(Call<List<Item_Project>> call, Response<List<Item_Project>> response) {
				Log.i( "project",response.raw().toString());
				if(response.isSuccessful()) {
					if(fragment == fragproj)
						fragproj.NotifyAdapter(response.body());
				}
				else {
					// Non-2xx replies are parsed by ErrorUtils and only logged, and the fragment
					// receives nothing.
					Log.i("error message",ErrorUtils.parseError(response).message());
				}




			}
			@Override
			public void onFailure(Call<List<Item_Project>> call, Throwable t) {
				Log.d("Error", "" + t.getMessage());

			}
		});
	}

	/**
	 * Refreshes Constantes.items_project without touching the shown screen. On success the shared
	 * list is replaced by the reply, each id is logged, tipo becomes Active, and the menu closes
	 * only then and only if move is true.
	 */
	public void getProjectsWithoutMove(final boolean move){
		Constantes.ProjectService ProjectService1 =
				ServiceGenerator.createService(Constantes.ProjectService.class,Constantes.loginuser,Constantes.loginpassword);

		Call<List<Item_Project>> call = ProjectService1.basicProject();
		call.enqueue(new Callback<List<Item_Project>>() {
			@Override
			public void onResponse(Call<List<Item_Project>> call, Response<List<Item_Project>> response) {
				Log.i( "project",response.raw().toString());
				if(response.isSuccessful()) {
					// The reference is replaced rather than filled, so anything still holding the
					// old list keeps its old contents.
					Constantes.items_project=response.body();
					for (int i=0;i<Constantes.items_project.size();i++){
						Log.i("Projects",""+Constantes.items_project.get(i).getId());
					}
					tipo="Active";
					if(move)
						openCloseMenu(false);
				}
				else {
					Log.i("error message",ErrorUtils.parseError(response).message());
				}




			}
			@Override
			public void onFailure(Call<List<Item_Project>> call, Throwable t) {
				Log.d("Error", "" + t.getMessage());

			}
		});
	}

	/**
	 * Same flow as getProjects, using the favorite endpoint and tipo Favorite. It always shows the
	 * new fragment and always closes the menu.
	 */
	void getProjectsFavorite(){

		fragproj = new Fragment_ActiveProject();
		final Fragment_ActiveProject fragment = fragproj;
		if (Constantes.items_project!=null){
			Constantes.items_project.clear();
		}
		else{
			Constantes.items_project = new ArrayList<>();
		}

		tipo="Favorite";
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, fragproj).commit();
		fragproj.ShowProgressbar();
			openCloseMenu(false);


		Constantes.ProjectFavoriteService ProjectService =
				ServiceGenerator.createService(Constantes.ProjectFavoriteService.class,Constantes.loginuser,Constantes.loginpassword);

		Call<List<Item_Project>> call = ProjectService.ProjectFavorite();
		call.enqueue(new Callback<List<Item_Project>>() {
			@Override
			public void onResponse(Call<List<Item_Project>> call, Response<List<Item_Project>> response) {
				Log.i( "project",response.raw().toString());
				if(response.isSuccessful()) {
					if(fragment == fragproj)
						fragproj.NotifyAdapter(response.body());
				}
				else {
					Log.i("error message",ErrorUtils.parseError(response).message());
				}




			}
			@Override
			public void onFailure(Call<List<Item_Project>> call, Throwable t) {
				Log.d("Error", "" + t.getMessage());

			}
		});
	}

	/**
	 * Marks a project as favorite on the server. The result is only logged and no local list
	 * changes. A failure whose message contains 204 is logged as Correcte, and any other failure
	 * is logged only.
	 */
	public void setFavoriteProject(String id){
		Log.d("SetFav",id);
		Constantes.ProjectSetFavoriteService ProjectService =
				ServiceGenerator.createService(Constantes.ProjectSetFavoriteService.class,Constantes.loginuser,Constantes.loginpassword);

		Call<List<Item_Project>> call = ProjectService.ProjectSetFavorite(id);
		call.enqueue(new Callback<List<Item_Project>>() {
			@Override
			public void onResponse(Call<List<Item_Project>> call, Response<List<Item_Project>> response) {
				Log.i( "project",response.raw().toString());
				if(response.isSuccessful()) {

				}
				else {
					Log.i("error message",ErrorUtils.parseError(response).message());

				}



			}
			@Override
			public void onFailure(Call<List<Item_Project>> call, Throwable t) {
				Log.d("Error", "" + t.getMessage());
				if(String.valueOf(t.getMessage()).contains("204")){
					Log.d("Error","Correcte");
				}

			}
		});
	}

	/**
	 * Mirror of setFavoriteProject against the unset endpoint, with the same logging and the same
	 * 204 check.
	 */
	public void UnsetFavoriteProject(String id){
		Log.d("UnSetFav",id);
		Constantes.ProjectUnSetFavoriteService ProjectService =
				ServiceGenerator.createService(Constantes.ProjectUnSetFavoriteService.class,Constantes.loginuser,Constantes.loginpassword);

		Call<List<Item_Project>> call = ProjectService.ProjectUnSetFavorite(id);
		call.enqueue(new Callback<List<Item_Project>>() {
			@Override
			public void onResponse(Call<List<Item_Project>> call, Response<List<Item_Project>> response) {
				Log.i( "project",response.raw().toString());
				if(response.isSuccessful()) {

				}
				else {
					Log.i("error message",ErrorUtils.parseError(response).message());

				}



			}
			@Override
			public void onFailure(Call<List<Item_Project>> call, Throwable t) {
				Log.d("Error", "" + t.getMessage());
				if(String.valueOf(t.getMessage()).contains("204")){
					Log.d("Error","Correcte");
				}

			}
		});
	}




	/**
	 * Archived project list. move closes the menu, and move_no decides whether the new fragment is
	 * shown with its progress bar. Even when it is not shown, fragproj already refers to it, so a
	 * reply for an older project screen fails the check and is dropped.
	 */
	void getProjectsArchived(boolean move,boolean move_no){
		Log.i("Archive","getProjectsArchived");
		fragproj = new Fragment_ActiveProject();
		final Fragment_ActiveProject fragment = fragproj;
		if (Constantes.items_project!=null){
			Constantes.items_project.clear();
		}
		else{
			Constantes.items_project = new ArrayList<>();
		}

		tipo="Archived";
		if(move_no) {
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, fragproj).commit();
			fragproj.ShowProgressbar();
		}
		if(move)
			openCloseMenu(false);


		Constantes.ProjectArchivedService ProjectService =
				ServiceGenerator.createService(Constantes.ProjectArchivedService.class,Constantes.loginuser,Constantes.loginpassword);

		Call<List<Item_Project>> call = ProjectService.ProjectArchived();
		call.enqueue(new Callback<List<Item_Project>>() {
			@Override
			public void onResponse(Call<List<Item_Project>> call, Response<List<Item_Project>> response) {
				Log.i( "project",response.raw().toString());
				if(response.isSuccessful()) {
					if(fragment == fragproj)
						fragproj.NotifyAdapter(response.body());
					for(int i=0;i<response.body().size();i++){
						Log.i("ProjectsArchived",""+response.body().get(i).getId());
					}

				}
				else {
					Log.i("error message",ErrorUtils.parseError(response).message());
				}




			}
			@Override
			public void onFailure(Call<List<Item_Project>> call, Throwable t) {
				Log.d("Error", "" + t.getMessage());

			}
		});
	}


	/**
	 * Active password list, following the project pattern with fragpass. move_no shows a new
	 * Fragment_ActivePassword with its progress bar, move closes the menu, and the reply reaches
	 * NotifyAdapter only while fragpass is still this fragment. It uses basicLogin, the same call
	 * GetProjectDetalle uses to refill Constantes.items_password.
	 */
	void GetPasswords(boolean move,boolean move_no){
		fragpass = new Fragment_ActivePassword();
		final Fragment_ActivePassword fragment = fragpass;
		tipo = "Active";

		if(move_no) {
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, fragpass).commit();
			fragpass.ShowProgressbar();
		}
		if(move)
			openCloseMenu(false);

		Constantes.LoginService loginService =
				ServiceGenerator.createService(Constantes.LoginService.class,Constantes.loginuser,Constantes.loginpassword);

		Call<List<Item_Password>> call = loginService.basicLogin();
		call.enqueue(new Callback<List<Item_Password>>() {
			@Override
			public void onResponse(Call<List<Item_Password>> call, Response<List<Item_Password>> response) {
				Log.i( "GetPassword",response.raw().toString());
				if(response.isSuccessful()) {
					Log.i("GetPassword",""+String.valueOf(response.body()));
					if(fragment == fragpass)
						fragpass.NotifyAdapter(response.body());

				}
				else {
					Log.i("error message",ErrorUtils.parseError(response).message());
				}




			}
			@Override
			public void onFailure(Call<List<Item_Password>> call, Throwable t) {
				Log.d("Error", "" + t.getMessage());

			}
		});
	}

	/**
	 * Favorite passwords, with the same flag meaning as GetPasswords. Constantes.items_password is
	 * emptied before the request and this method does not refill it.
	 */
	void GetPasswordsFavorite(boolean move,boolean move_no){
		fragpass = new Fragment_ActivePassword();
		final Fragment_ActivePassword fragment = fragpass;
		tipo = "Favorite";

		if(move_no) {
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, fragpass).commit();
			fragpass.ShowProgressbar();
		}
		if(move)
			openCloseMenu(false);
		Constantes.items_password.clear();


		Constantes.PasswordFavoriteService service =
				ServiceGenerator.createService(Constantes.PasswordFavoriteService.class,Constantes.loginuser,Constantes.loginpassword);

				Call<List<Item_Password>> call = service.PasswordFavorite();
		call.enqueue(new Callback<List<Item_Password>>() {
			@Override
			public void onResponse(Call<List<Item_Password>> call, Response<List<Item_Password>> response) {
				Log.i( "GetPasswordsFavorite",response.raw().toString());
				if(response.isSuccessful()) {

					if(fragment == fragpass)
						fragpass.NotifyAdapter(response.body());

				}
				else {
					Log.i("error message",ErrorUtils.parseError(response).message());
				}




			}
			@Override
			public void onFailure(Call<List<Item_Password>> call, Throwable t) {
				Log.d("Error", "" + t.getMessage());

			}
		});
	}

	/**
	 * Password version of setFavoriteProject. The server change is only logged, with the same 204
	 * check.
	 */
	public void setFavoritePassword(String id){
		Constantes.PasswordSetFavoriteService PasswordService =
				ServiceGenerator.createService(Constantes.PasswordSetFavoriteService.class,Constantes.loginuser,Constantes.loginpassword);

		Call<List<Item_Password>> call = PasswordService.PasswordSetFavorite(id);
		call.enqueue(new Callback<List<Item_Password>>() {
			@Override
			public void onResponse(Call<List<Item_Password>> call, Response<List<Item_Password>> response) {
				Log.i( "password",response.raw().toString());
				if(response.isSuccessful()) {

				}
				else {
					Log.i("error message",ErrorUtils.parseError(response).message());

				}



			}
			@Override
			public void onFailure(Call<List<Item_Password>> call, Throwable t) {
				Log.d("Error", "" + t.getMessage());
				if(String.valueOf(t.getMessage()).contains("204")){
					Log.d("Error","Correcte");
				}

			}
		});
	}

	/**
	 * Mirror of setFavoritePassword against the unset endpoint.
	 */
	public void UnsetFavoritePassword(String id){
		Constantes.PasswordUnSetFavoriteService PasswordService =
				ServiceGenerator.createService(Constantes.PasswordUnSetFavoriteService.class,Constantes.loginuser,Constantes.loginpassword);

		Call<List<Item_Password>> call = PasswordService.PasswordUnSetFavorite(id);
		call.enqueue(new Callback<List<Item_Password>>() {
			@Override
			public void onResponse(Call<List<Item_Password>> call, Response<List<Item_Password>> response) {
				Log.i( "password",response.raw().toString());
				if(response.isSuccessful()) {

				}
				else {
					Log.i("error message",ErrorUtils.parseError(response).message());

				}



			}
			@Override
			public void onFailure(Call<List<Item_Password>> call, Throwable t) {
				Log.d("Error", "" + t.getMessage());
				if(String.valueOf(t.getMessage()).contains("204")){
					Log.d("Error","Correcte");
				}

			}
		});
	}



	/**
	 * Sends motivo as the unlock reason. The toast appears on success, in onResponse or on the
	 * "204" failure path.
	 */
	public void UnLockPassword(int id,String motivo) {
		// id is sent as a decimal string. This call neither stores motivo in list_reasons nor
		// changes the local locked flag.
		Constantes.UNLockPasswordService PasswordService =
				ServiceGenerator.createService(Constantes.UNLockPasswordService.class, Constantes.loginuser, Constantes.loginpassword);

		Call<String> call = PasswordService.UNLockPasswordLocked(motivo,id+"");
		call.enqueue(new Callback<String>() {
			@Override
			public void onResponse(Call<String> call, Response<String> response) {
				Log.i("password", response.raw().toString());
				if (response.isSuccessful()) {
					Toast.makeText(MainActivity.this,"Password unlocked",Toast.LENGTH_SHORT).show();
				} else {
					Log.i("error message", ErrorUtils.parseError(response).message());

				}


			}

			@Override
			public void onFailure(Call<String> call, Throwable t) {
				Log.d("Error", "" + t.getMessage());
				if (String.valueOf(t.getMessage()).contains("204")) {
					Log.d("Error", "Correcte");
					Toast.makeText(MainActivity.this,"Password unlocked",Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	/**
	 * Asks the server to lock the password with this id. It shows Password locked on a success
	 * reply or on a failure whose message contains 204, and only logs other errors. The local
	 * items_password entry is not updated.
	 */
	public void LockPassword(int id) {
		Constantes.LockPasswordService PasswordService =
				ServiceGenerator.createService(Constantes.LockPasswordService.class, Constantes.loginuser, Constantes.loginpassword);

		Call<String> call = PasswordService.LockPassword(id+"");
		call.enqueue(new Callback<String>() {
			@Override
			public void onResponse(Call<String> call, Response<String> response) {
				Log.i("password", response.raw().toString());
				if (response.isSuccessful()) {
					Toast.makeText(MainActivity.this,"Password locked",Toast.LENGTH_SHORT).show();
				} else {
					Log.i("error message", ErrorUtils.parseError(response).message());

				}


			}

			@Override
			public void onFailure(Call<String> call, Throwable t) {
				Log.d("Error", "" + t.getMessage());
				if (String.valueOf(t.getMessage()).contains("204")) {
					Log.d("Error", "Correcte");
					Toast.makeText(MainActivity.this,"Password locked",Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	/**
	 * Archived passwords, with the same flags as GetPasswords. Like GetPasswordsFavorite, it
	 * empties Constantes.items_password before the request.
	 */
	void getPasswordArchived(boolean move,boolean move_no){
		fragpass = new Fragment_ActivePassword();
		final Fragment_ActivePassword fragment = fragpass;
		tipo = "Archived";

		if(move_no) {
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, fragpass).commit();
			fragpass.ShowProgressbar();
		}
		if(move)
			openCloseMenu(false);
		Constantes.items_password.clear();


		Constantes.PasswordArchivedService service =
				ServiceGenerator.createService(Constantes.PasswordArchivedService.class,Constantes.loginuser,Constantes.loginpassword);

		Call<List<Item_Password>> call = service.PasswordArchived();
		call.enqueue(new Callback<List<Item_Password>>() {
			@Override
			public void onResponse(Call<List<Item_Password>> call, Response<List<Item_Password>> response) {
				Log.i( "getPasswordArchived",response.raw().toString());
				if(response.isSuccessful()) {

					if(fragment == fragpass)
						fragpass.NotifyAdapter(response.body());

				}
				else {
					Log.i("error message",ErrorUtils.parseError(response).message());
				}




			}
			@Override
			public void onFailure(Call<List<Item_Password>> call, Throwable t) {
				Log.d("Error", "" + t.getMessage());

			}
		});
	}

	/**
	 * Loads a project's security users. With move true, a Fragment_Security is added over the
	 * content on the back stack under security and receives the reply. With move false, the reply
	 * is only logged. The shared security list is emptied first. If the server says the project is
	 * missing or cannot be accessed, a toast is shown, and with move true the added screen is
	 * popped as well.
	 */
	void getProjectSecurity(final String id,final boolean move){
		fragsecurity = new Fragment_Security();
		// Records project as the source of this security request in the static field.
		securityFrom="project";

		if (Constantes.items_security!=null){
			Constantes.items_security.clear();
		}
		else{
			Constantes.items_security = new ArrayList<>();
		}

		if(move) {
			// add, not replace, keeps the screen underneath in place, so Back returns to it.
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, fragsecurity).addToBackStack("security").commit();
			fragsecurity.ShowProgressbar();
		}


		Constantes.ProjectSecurityService service =
				ServiceGenerator.createService(Constantes.ProjectSecurityService.class,Constantes.loginuser,Constantes.loginpassword);

		Call<List<Item_Security_User>> call = service.ProjectSecurity(id);
		call.enqueue(new Callback<List<Item_Security_User>>() {
			@Override
			public void onResponse(Call<List<Item_Security_User>> call, Response<List<Item_Security_User>> response) {
				Log.i( "getProjectSecurity",response.raw().toString());
				if(response.isSuccessful()) {



					// No staleness check here: the reply goes to whatever fragsecurity holds when
					// it arrives.
					if(move)
						fragsecurity.NotifyAdapter(response.body());


					for(int i=0;i<response.body().size();i++){
						Log.d("Security",""+response.body().get(i).getUser().getId());
					}



				}
				else {

					APIError error = ErrorUtils.parseError(response);
					Log.i("error message",error.message());
					// Matched on the exact server message text. Any other wording falls through to
					// logging only.
					if (error.message().equals("This project does not exist or you cannot access it")) {
						if(move)
							getSupportFragmentManager().popBackStack();

						Toast.makeText(MainActivity.this,"This project does not exist or you cannot access it",Toast.LENGTH_SHORT).show();
					}
				}
			}
			@Override
			public void onFailure(Call<List<Item_Security_User>> call, Throwable t) {
				Log.d("Error", "" + t.getMessage());

			}
		});
	}

	/**
	 * Works like getProjectSecurity, but for a password. id must be a decimal integer string,
	 * because it is parsed below. A password with a stored reason sends it with the request.
	 */
	void getPasswordSecurity(final String id, final boolean move){
		fragsecurity = new Fragment_Security();
		securityFrom="password";

		if (Constantes.items_security!=null){
			Constantes.items_security.clear();
		}
		else{
			Constantes.items_security = new ArrayList<>();
		}

		if(move) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, fragsecurity).addToBackStack("login").commit();
			fragsecurity.ShowProgressbar();
		}

		Constantes.PasswordSecurityService service =
				ServiceGenerator.createService(Constantes.PasswordSecurityService.class,Constantes.loginuser,Constantes.loginpassword);

		Call<List<Item_Security_User>> call;
		// When a reason is stored for this id, the locked endpoint receives it; otherwise the
		// plain endpoint is used.
		if (SearchReason(Integer.parseInt(id)) != null) {
			call = service.PasswordSecurityLocked(SearchReason(Integer.parseInt(id)), id);
		}
		else{
			call = service.PasswordSecurity(id);
		}
		call.enqueue(new Callback<List<Item_Security_User>>() {
			@Override
			public void onResponse(Call<List<Item_Security_User>> call, Response<List<Item_Security_User>> response) {
				Log.i( "getPasswordSecurity",response.raw().toString());
				if(response.isSuccessful()) {


					if(move)
						fragsecurity.NotifyAdapter(response.body());


					// This walks Constantes.items_security, which this method emptied, not the
					// reply body.
					for(int i=0;i<Constantes.items_security.size();i++){
						Log.d("Security",""+Constantes.items_security.get(i).getUser().getId());
					}

				}
				else {

					APIError error = ErrorUtils.parseError(response);
					Log.i("error message",error.message());
					// Only this exact server message starts the reason flow. Other errors are only
					// logged.
					if (error.message().equals("No permission to view password security data (the password is locked, you need to send the X-Unlock-Reason header to unlock it)")) {
						if (SearchReason(Integer.parseInt(id))==null) {

							// Builds the reason dialog from popup_newreason with the password
							// title hidden. After 300 ms the reason field takes focus and the
							// keyboard is requested, and a tap on the reason row runs the
							// showKeyboard toggle.
							final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
							LayoutInflater inflater = getLayoutInflater();
							View v = inflater.inflate(R.layout.popup_newreason, null);
							final EditText editreason = (EditText) v.findViewById(R.id.value_user);
							editreason.postDelayed(new Runnable() {

								@Override
								public void run() {
									editreason.requestFocus();
									InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.showSoftInput(editreason, InputMethodManager.SHOW_IMPLICIT);

								}
							}, 300);

							TextView textTitlePassword = (TextView) v.findViewById(R.id.titulo_password);
							textTitlePassword.setVisibility(View.INVISIBLE);
							RelativeLayout relreason = (RelativeLayout) v.findViewById(R.id.relreason);
							relreason.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									showKeyboard(editreason);
								}
							});
							builder.setView(v)
									// Add action buttons
									.setPositiveButton("UNLOCK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int idd) {
											// Only a non-blank reason is accepted. It is stored in
											// list_reasons under this password's id before the retry,
											// which replaces the waiting security screen.
											if (ComprovarTextIsSet(editreason.getText().toString())) {
												Item_Reason reason = new Item_Reason();
												reason.setId_Password(Integer.parseInt(id));
												reason.setReason(editreason.getText().toString());
												Constantes.list_reasons.add(reason);
												// setLocked takes the string true, which matches the
												// string compare in IsLockedPassword.
												Constantes.items_password.get(FindIdPassword(Integer.parseInt(id))).setLocked("true");
												if(move)
													getSupportFragmentManager().popBackStack();
												// The retry finds the reason just stored, so it goes
												// to the locked endpoint.
												getPasswordSecurity(id,move);
												dialog.dismiss();

											} else {
												Toast.makeText(context, "Bad reason", Toast.LENGTH_SHORT).show();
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

						}
						else {

							// Retries at once with the stored reason, in place of the waiting
							// security screen, and marks the password locked in the local list.
							if(move)
								getSupportFragmentManager().popBackStack();
							getPasswordSecurity(id, move);
							Constantes.items_password.get(FindIdPassword(Integer.parseInt(id))).setLocked("true");
						}
					}
				}
			}
			@Override
			public void onFailure(Call<List<Item_Security_User>> call, Throwable t) {
				Log.d("Error", "" + t.getMessage());

			}
		});
	}

	/**
	 * Opens a password detail screen and loads it in two steps: the detail, then the security
	 * users for the returned id. NotifyData receives the detail only after both succeed. A
	 * non-null reason sends both requests to the locked endpoints. search only picks the back
	 * stack name, search or password_detalle. A Read Only security error still shows the detail,
	 * and a locked error starts the reason flow.
	 */
	void GetPasswordDetalle(final int id,boolean search,final String reason ){
		fragment_detallPassword = new Fragment_DetallPassword();
		// Reset to null while the new detail loads.
		Constantes.item_detall_password = null;

		if (search) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, fragment_detallPassword).addToBackStack("search").commit();
		}
		else{
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, fragment_detallPassword).addToBackStack("password_detalle").commit();
		}

		fragment_detallPassword.ShowProgressbar(true);



		Constantes.PasswordDetalleService service =
				ServiceGenerator.createService(Constantes.PasswordDetalleService.class,Constantes.loginuser,Constantes.loginpassword);

		Call<Item_Detall_Password> call;
		if (reason==null)
			call = service.PasswordDetalle(id+"");
		else
			call = service.PasswordDetalleLocked(reason,id+"");
		call.enqueue(new Callback<Item_Detall_Password>() {
			@Override
			public void onResponse(Call<Item_Detall_Password> call, final Response<Item_Detall_Password> response) {
				Log.i( "login",response.raw().toString());
				if(response.isSuccessful()) {

					Constantes.PasswordSecurityService SecurityService =
							ServiceGenerator.createService(Constantes.PasswordSecurityService.class,Constantes.loginuser,Constantes.loginpassword);
					Call<List<Item_Security_User>> call2;
					// The security request uses the id from the reply body and the same reason as
					// the detail request.
					if (reason==null)
						 call2 = SecurityService.PasswordSecurity(response.body().getId()+"");
					else
						call2 = SecurityService.PasswordSecurityLocked(reason,response.body().getId()+"");
					call2.enqueue(new Callback<List<Item_Security_User>>() {
						@Override
						public void onResponse(Call<List<Item_Security_User>> call, Response<List<Item_Security_User>> responseSecurity) {
							Log.i( "getPasswordSecurity",responseSecurity.raw().toString());
							if(responseSecurity.isSuccessful()) {

								if (Constantes.items_security!=null) {
									Constantes.items_security.clear();
								}
								else{
									Constantes.items_security = new ArrayList<>();
								}
								// The clear or create step above is followed by replacing the
								// field with the reply list, so holders of the previous list keep
								// it empty.
								Constantes.items_security=responseSecurity.body();
								// Any exception thrown by NotifyData is caught and dropped.
								try {
									fragment_detallPassword.NotifyData(response.body());
								}catch (Exception e){

								}

							}
							else {
								APIError error = ErrorUtils.parseError(responseSecurity);
								Log.i("error message",error.message());
								// A Read Only user still gets the detail, while
								// Constantes.items_security keeps what it held before.
								if (error.message().equals("No permission to view password security data (user with role Read Only)")) {
									fragment_detallPassword.NotifyData(response.body());
								}
								else if (error.message().equals("No permission to view password security data (the password is locked, you need to send the X-Unlock-Reason header to unlock it)")) {


									// With no stored reason, the user is asked for one. With a
									// stored reason, the detail is reloaded at once using it, in
									// place of the waiting one, and the password is marked locked
									// locally.
									if (SearchReason(id)==null) {
										final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
										LayoutInflater inflater = getLayoutInflater();
										View v = inflater.inflate(R.layout.popup_newreason, null);
										final EditText editreason = (EditText) v.findViewById(R.id.value_user);
										editreason.postDelayed(new Runnable() {

											@Override
											public void run() {
												editreason.requestFocus();
												InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
												imm.showSoftInput(editreason, InputMethodManager.SHOW_IMPLICIT);

											}
										}, 300);

										TextView textTitlePassword = (TextView) v.findViewById(R.id.titulo_password);
										textTitlePassword.setVisibility(View.INVISIBLE);
										RelativeLayout relreason = (RelativeLayout) v.findViewById(R.id.relreason);
										relreason.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View view) {
												showKeyboard(editreason);
											}
										});
										builder.setView(v)
												// Add action buttons
												.setPositiveButton("UNLOCK", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int ids) {
														// A blank reason only shows a toast, and the dialog
														// flow makes no new request. A reason that is
														// entered is stored under this password's id, then
														// the detail is reloaded with it in place of the
														// waiting one.
														if (ComprovarTextIsSet(editreason.getText().toString())) {
															// The stored reason feeds later SearchReason calls
															// for this id, so reopening the same password skips
															// the dialog.
															Item_Reason reason = new Item_Reason();
															reason.setId_Password(id);
															reason.setReason(editreason.getText().toString());
															Constantes.list_reasons.add(reason);
															Constantes.items_password.get(FindIdPassword(id)).setLocked("true");
															getSupportFragmentManager().popBackStack();
															// The reload passes the typed text directly as the
															// reason instead of reading it back from
															// list_reasons.
															GetPasswordDetalle(id, false, editreason.getText().toString());
															dialog.dismiss();

														} else {
															Toast.makeText(context, "Bad reason", Toast.LENGTH_SHORT).show();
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

									}
									else {
										getSupportFragmentManager().popBackStack();
										GetPasswordDetalle(id,false,SearchReason(id));
										Constantes.items_password.get(FindIdPassword(id)).setLocked("true");

									}
								}
							}
						}
						@Override
						public void onFailure(Call<List<Item_Security_User>> call, Throwable t) {
							Log.d("Error", "" + t.getMessage());

						}
					});


				}
				else {
					Log.i("error message",ErrorUtils.parseError(response).message());

				}




			}
			@Override
			public void onFailure(Call<Item_Detall_Password> call, Throwable t) {
				Log.d("Error", "" + t.getMessage());

			}
		});
	}

	/**
	 * Opens a project detail screen and loads it in three chained requests: all active passwords
	 * into Constantes.items_password, the project's passwords into items_password_project, then
	 * the project detail for NotifyData. A non-null fragment makes the new screen replace the
	 * content, and null adds it over the content. Both cases go on the back stack as search or
	 * project_detalle. The fragment argument is only tested for null.
	 */
	public void GetProjectDetalle(final int id,boolean search,Fragment fragment){
		// Emptied first so the previous project's passwords are gone while this one loads. A null
		// list stays null until step two assigns it.
		if (Constantes.items_password_project!=null){
		Constantes.items_password_project.clear();}

		Constantes.item_detall_project = null;
		fragment_detallProject = new Fragment_DetallProject();

		if (fragment!=null){
			if (search) {
				getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, fragment_detallProject).addToBackStack("search").commit();
			}
			else{
				getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, fragment_detallProject).addToBackStack("project_detalle").commit();
			}
			Log.i("PutDatos","fragment!=null eliminem del pop");
		}
		else{
			if (search) {
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, fragment_detallProject).addToBackStack("search").commit();
			}
			else{
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, fragment_detallProject).addToBackStack("project_detalle").commit();
			}
		}
		fragment_detallProject.ShowProgressbar(true);

		Constantes.LoginService loginService =
				ServiceGenerator.createService(Constantes.LoginService.class,Constantes.loginuser,Constantes.loginpassword);

		// Step one reuses basicLogin, so every detail opening refreshes the shared password list.
		Call<List<Item_Password>> call2 = loginService.basicLogin();
		call2.enqueue(new Callback<List<Item_Password>>() {
			@Override
			public void onResponse(Call<List<Item_Password>> call, Response<List<Item_Password>> response) {
				Log.i( "GetPassword",response.raw().toString());
				if(response.isSuccessful()) {
					Constantes.items_password=response.body();

/****************************************************Get Passwords detall de projectes****************************/

					Constantes.ProjectDetallePasswordService passService =
							ServiceGenerator.createService(Constantes.ProjectDetallePasswordService.class,Constantes.loginuser,Constantes.loginpassword);

					// Step two fetches this project's passwords. Their list is what
					// FindIdPassword_Project searches.
					Call<List<Item_Password>> callpass = passService.ProjectPasswordDetalle(id+"");
					callpass.enqueue(new Callback<List<Item_Password>>() {
						@Override
						public void onResponse(Call<List<Item_Password>> call, final Response<List<Item_Password>> response) {
							Log.i( "GetProjectDetalle",response.raw().toString());
							if(response.isSuccessful()) {

								Constantes.items_password_project=response.body();
								Constantes.ProjectDetalleService service =
										ServiceGenerator.createService(Constantes.ProjectDetalleService.class,Constantes.loginuser,Constantes.loginpassword);

								// Step three runs only after step two succeeds. A failure at any
								// step stops the chain and is only logged, except for the
								// project-missing message.
								Call<Item_Detall_Project> call2 = service.ProjectDetalle(id+"");
								call2.enqueue(new Callback<Item_Detall_Project>() {
									@Override
									public void onResponse(Call<Item_Detall_Project> call, Response<Item_Detall_Project> response) {
										Log.i( "GetProjectDetalle2",response.raw().toString());
										if(response.isSuccessful()) {

											try {
												fragment_detallProject.NotifyData(response.body());
											} catch (Exception e) {

											}

										}
										else {
											Log.i("error message",ErrorUtils.parseError(response).message());

										}




									}
									@Override
									public void onFailure(Call<Item_Detall_Project> call, Throwable t) {
										Log.d("GetProjectDetalleError2", "" + t.getMessage());

									}
								});


							}
							else {

								APIError error = ErrorUtils.parseError(response);
								Log.i("error message",error.message());
								// Missing or inaccessible project: the detail screen is popped and
								// a toast shown, here and in step one.
								if (error.message().equals("This project does not exist or you cannot access it")) {
									getSupportFragmentManager().popBackStack();
									Toast.makeText(MainActivity.this,"This project does not exist or you cannot access it",Toast.LENGTH_SHORT).show();
								}
							}




						}
						@Override
						public void onFailure(Call<List<Item_Password>> call, Throwable t) {
							Log.d("Error", "" + t.getMessage());

						}
					});




				}
				else {

					APIError error = ErrorUtils.parseError(response);
					Log.i("error message",error.message());
					if (error.message().equals("This project does not exist or you cannot access it")) {
						getSupportFragmentManager().popBackStack();
						Toast.makeText(MainActivity.this,"This project does not exist or you cannot access it",Toast.LENGTH_SHORT).show();
					}
				}




			}
			@Override
			public void onFailure(Call<List<Item_Password>> call, Throwable t) {
				Log.d("Error", "" + t.getMessage());

			}
		});

	}





/**
 * Fetches the children of menu id, sets each child's parent id to id, starts a recursive fetch for
 * every child whose has_children is the string true, then appends the children to
 * Constantes.items_menu. The requests run in parallel, so the order in items_menu follows the
 * order in which replies arrive. Errors and failures are only logged.
 */
public void GetMenuItem(final int id){
	Constantes.MenuService service =
			ServiceGenerator.createService(Constantes.MenuService.class,Constantes.loginuser,Constantes.loginpassword);

	Call<List<Item_Menu>> call = service.GetMenu(id+"");
	call.enqueue(new Callback<List<Item_Menu>>() {
		@Override
		public void onResponse(Call<List<Item_Menu>> call, Response<List<Item_Menu>> response) {
			Log.i( "login",response.raw().toString());
			if(response.isSuccessful()) {

					List<Item_Menu> items = response.body();
					for(int i=0;i<items.size();i++){
						items.get(i).setParent_id(id);
						// has_children is a string flag, and only the exact text true counts.
						if (items.get(i).getHas_children().equals("true")){

							GetMenuItem(items.get(i).getId());
							contadorMenu++;
						}

					}
					Constantes.items_menu.addAll(items);
					contadorMenu--;


			}
			else {
				Log.i("error message",ErrorUtils.parseError(response).message());

			}




		}
		@Override
		public void onFailure(Call<List<Item_Menu>> call, Throwable t) {
			Log.d("Error", "" + t.getMessage());

		}
	});
}
	/**
	 * Parents whose children the two chains below fetch one request at a time: first-level
	 * parents, then their children that have children of their own.
	 */
	List<Item_Menu> listItemsWithChildrenLevel1 = new ArrayList<>();
	List<Item_Menu> listItemsWithChildrenLevel2 = new ArrayList<>();

	/**
	 * Loads the top menu level with parent id 0, stores it as Constantes.items_menu and calls
	 * startApp at once. Sub-levels are not fetched here.
	 */
	public void GetRootMenuItem(){
		Log.i("Loading","GetRootMenuItem");
		Constantes.MenuService service =
				ServiceGenerator.createService(Constantes.MenuService.class,Constantes.loginuser,Constantes.loginpassword);

		Call<List<Item_Menu>> call = service.GetMenu("0"  );
		call.enqueue(new Callback<List<Item_Menu>>() {
			@Override
			public void onResponse(Call<List<Item_Menu>> call, Response<List<Item_Menu>> response) {
				Log.i( "login",response.raw().toString());
				if(response.isSuccessful()) {
					Constantes.items_menu = response.body();
					startApp();

				}
				else {
					Log.i("error message",ErrorUtils.parseError(response).message());
				}
			}
			@Override
			public void onFailure(Call<List<Item_Menu>> call, Throwable t) {
				Log.d("Error", "" + t.getMessage());

			}
		});
	}

	/**
	 * Walks the top-level items that have children, one request at a time. Position 0 rebuilds
	 * that list from Constantes.items_menu. Each call fetches one item's children, and its reply
	 * moves on to position + 1, or to getItemsLevel2(0) after the last one. Example: with parents
	 * A, B and C, position 0 fetches A, 1 fetches B, and 2 is last and fetches C before level 2
	 * starts. With no parents, nothing happens.
	 */
	private void getItemsLevel1(final int position) {
		Log.i("Loading","getItemsLevel1 item= "+position);

		if(position==0) {
			listItemsWithChildrenLevel1 = new ArrayList<>();
			for (int j = 0; j < Constantes.items_menu.size(); j++) {
				if (Constantes.items_menu.get(j).getHas_children().equals("true")) {
					listItemsWithChildrenLevel1.add(Constantes.items_menu.get(j));
				}
			}
		}

		if (listItemsWithChildrenLevel1.size()>0){
			// The last index tells GetMenuItemSubMenu1 to move on to level 2 when its reply
			// arrives.
			if (position==listItemsWithChildrenLevel1.size()-1){
				GetMenuItemSubMenu1(listItemsWithChildrenLevel1.get(position), listItemsWithChildrenLevel1.get(position).getId(), true,position);
			}
			else{
				GetMenuItemSubMenu1(listItemsWithChildrenLevel1.get(position), listItemsWithChildrenLevel1.get(position).getId(), false,position);
			}
		}
	}

	/**
	 * Fetches one parent's children, stores them on the item with setListItemsMenu and continues
	 * the chain. A failed request, an error reply, a null body or an empty list stops the chain
	 * there, so later parents and level 2 are not loaded.
	 */
	private void GetMenuItemSubMenu1(final Item_Menu item, int id, final boolean lastItem,final int position) {
		Log.i("Loading","GetMenuItemSubMenu1 item.name= "+item.getName());
		Log.i("Loading","GetMenuItemSubMenu1 id= "+id);
		Log.i("Loading","GetMenuItemSubMenu1 lastItem= "+lastItem);

		Constantes.MenuService service =
				ServiceGenerator.createService(Constantes.MenuService.class, Constantes.loginuser, Constantes.loginpassword);

		Call<List<Item_Menu>> call = service.GetMenu(id+"");

		call.enqueue(new Callback<List<Item_Menu>>() {
			@Override
			public void onResponse(Call<List<Item_Menu>> call, Response<List<Item_Menu>> response) {
				Log.i( "Loading","GetMenuItemSubMenu1= "+response.raw().toString());
				if(response.isSuccessful()) {

					List<Item_Menu> items = response.body();

					if (items!=null) {
						if (items.size() > 0) {
							Log.i("Loading", "GetMenuItemSubMenu1 items.size()= " + items.size());
							Log.i("Loading", "GetMenuItemSubMenu1 lastItem= " + lastItem);
							Log.i("Loading", "GetMenuItemSubMenu1 item name= " + item.getName());
							item.setListItemsMenu(items);
							if (lastItem) {
								getItemsLevel2(0);
							} else {
								Log.i("Loading", "GetMenuItemSubMenu1 position= " + position);
								getItemsLevel1(position + 1);
							}
						}
					}



				}
				else {

					APIError error = ErrorUtils.parseError(response);
					Log.i("GetMenuItem","error message= " + error.message());
				}
			}
			@Override
			public void onFailure(Call<List<Item_Menu>> call, Throwable t) {

				Log.i("GetMenuItem","Error= " + t.getMessage());
			}
		});

	}

	/**
	 * Same sequential walk for second-level parents. At position 0 it collects, from each
	 * top-level item with children, those stored children that have children of their own. The
	 * reply for the last one calls startApp.
	 */
	private void getItemsLevel2(final int position) {
		Log.i("Loading","getItemsLevel2");

		if(position==0) {
			listItemsWithChildrenLevel2 = new ArrayList<>();

			for (int j = 0; j < Constantes.items_menu.size(); j++) {

				if (Constantes.items_menu.get(j).getHas_children().equals("true")) {
					Log.i("Loading","items_menu.get(j).getHas_children().equals(\"true\")");
					// Every first-level parent has a stored child list by now, because level 2
					// starts only after each level-1 reply carried a non-empty list.
					for (int k = 0; k < Constantes.items_menu.get(j).getListItemsMenu().size(); k++) {
						if (Constantes.items_menu.get(j).getListItemsMenu().get(k).getHas_children().equals("true")) {
							listItemsWithChildrenLevel2.add(Constantes.items_menu.get(j).getListItemsMenu().get(k));
						}
					}
				}
			}

		}


		if (listItemsWithChildrenLevel2.size()>0){
			if (position==listItemsWithChildrenLevel2.size()-1){
				GetMenuItemSubMenu2(listItemsWithChildrenLevel2.get(position), listItemsWithChildrenLevel2.get(position).getId(), true,position);
			}
			else{
				GetMenuItemSubMenu2(listItemsWithChildrenLevel2.get(position), listItemsWithChildrenLevel2.get(position).getId(), false,position);
			}
		}
	}

	/**
	 * Level-2 counterpart of GetMenuItemSubMenu1. It stores the children on the item and calls
	 * startApp after the last parent. The same failures stop the chain before startApp.
	 */
	private void GetMenuItemSubMenu2(final Item_Menu item, int id, final boolean lastItem,final int position) {
		Log.i("Loading","GetMenuItemSubMenu2 item.name= "+item.getName());
		Log.i("Loading","GetMenuItemSubMenu2 item.id= "+item.getId());
		Log.i("Loading","last= "+lastItem);
		Constantes.MenuService service =
				ServiceGenerator.createService(Constantes.MenuService.class, Constantes.loginuser, Constantes.loginpassword);

		Call<List<Item_Menu>> call = service.GetMenu(id+"");

		call.enqueue(new Callback<List<Item_Menu>>() {
			@Override
			public void onResponse(Call<List<Item_Menu>> call, Response<List<Item_Menu>> response) {
				Log.i( "Loading","GetMenuItemSubMenu2= "+response.raw().toString());
				if(response.isSuccessful()) {

					List<Item_Menu> items = response.body();

					if (items!=null) {
						if (items.size() > 0) {
							Log.i("Loading", "GetMenuItemSubMenu2 items.size()= " + items.size());
							Log.i("Loading", "GetMenuItemSubMenu2 lastItem= " + lastItem);

							item.setListItemsMenu(items);
							if (lastItem) {
								startApp();
							} else {
								getItemsLevel2(position + 1);
							}
						}
					}



				}
				else {

					APIError error = ErrorUtils.parseError(response);
					Log.i("GetMenuItem","error message= " + error.message());
				}
			}
			@Override
			public void onFailure(Call<List<Item_Menu>> call, Throwable t) {

				Log.i("GetMenuItem","Error= " + t.getMessage());
			}
		});

	}


/**
 * Returns the first stored reason for this password id, or null. It creates list_reasons when it
 * is null, and both reason dialogs add to the list only after this method has run. Because the
 * first match wins, a later reason stored for the same id is never returned.
 */
public String SearchReason(int id_Password){
	if (Constantes.list_reasons==null){
		Constantes.list_reasons = new ArrayList<>();
	}
	for (int i=0;i<Constantes.list_reasons.size();i++){
		if (Constantes.list_reasons.get(i).getId_Password()==id_Password){
			return Constantes.list_reasons.get(i).getReason();
		}
	}
	return null;
}

/**
 * True when an entry with this id has its locked field equal to the string true, which is the
 * value the reason dialogs set.
 */
boolean IsLockedPassword(int id_Password){
	for (int i=0;i<Constantes.items_password.size();i++){
		if (Constantes.items_password.get(i).getId()==id_Password && Constantes.items_password.get(i).getLocked().equals("true")){
			return true;
		}
	}
	return false;
}


	/**
	 * Returns the TPM preference file opened in onCreate. setPrefs replaces it for later calls.
	 */
	public SharedPreferences getPrefs() {
		return prefs;
	}

	public void setPrefs(SharedPreferences prefs) {
		this.prefs = prefs;
	}
}
