/*
 * Provides the login screen: it restores any saved user, password and host into the form, checks
 * them on button press, and calls Login, which points the shared Constantes settings at the host
 * and sends two chained requests. The first request (WhoIam) returns the user's id, name and role.
 * The second (basicLogin) loads the password list, which is kept in Constantes.items_password
 * before control passes to MainActivity. The loginEnable flag blocks further presses while a login
 * is running. Each failure path shows "Invalid login", closes p.progress if one is open and sets
 * the flag back to true.
 */
package com.brilazo.tpm;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilazo.tpm.Items.Item_Password;
import com.brilazo.tpm.Items.Item_Security_User;
import com.brilazo.tpm.webservice.APIError;
import com.brilazo.tpm.webservice.ErrorUtils;
import com.brilazo.tpm.webservice.ServiceGenerator;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Fragment_Login extends Fragment implements View.OnClickListener{
	TextView txtuser,txtPass,textHost,textRemember;
	EditText editUser,editPass,editHost;
	Button btnenviar;
			
	View view;
	/**
	 * Host activity, cast from getActivity(); fonts, preferences, the keyboard helpers and the
	 * shared progress dialog all come from it.
	 */
	MainActivity p;
	CheckBox checkBoxRemember;
	RelativeLayout relHost, relPass, relUser;

	/**
	 * Guards against a second login starting while one is in progress. Set to false on the button,
	 * and set back to true only by the failure paths in Login and callErrorMessage.
	 */
	boolean loginEnable=true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);				
        view = inflater.inflate(R.layout.fragment_login, container, false);
        
		p=(MainActivity)getActivity();

		this.txtuser = (TextView) view.findViewById(R.id.textUser);
		this.txtPass = (TextView) view.findViewById(R.id.textPass);
		this.textHost = (TextView) view.findViewById(R.id.textHost);
		this.textRemember= (TextView) view.findViewById(R.id.textremember);

        relHost = (RelativeLayout) view.findViewById(R.id.relHost);
        relPass = (RelativeLayout) view.findViewById(R.id.relPass);
        relUser = (RelativeLayout) view.findViewById(R.id.relUser);

        relHost.setOnClickListener(this);
        relPass.setOnClickListener(this);
        relUser.setOnClickListener(this);
		
		txtuser.setTypeface(p.getTipoMedium());
		txtPass.setTypeface(p.getTipoMedium());
		textHost.setTypeface(p.getTipoMedium());
		textRemember.setTypeface(p.getTipoLight());
		
		txtuser.setTextColor(getResources().getColor(R.color.GrisOscuroTipo));
		txtPass.setTextColor(getResources().getColor(R.color.GrisOscuroTipo));
		textHost.setTextColor(getResources().getColor(R.color.GrisOscuroTipo));
		textRemember.setTextColor(getResources().getColor(R.color.GrisOscuroTipo));
		
		this.editHost = (EditText) view.findViewById(R.id.editHost);p.SetOcultarTeclado(editHost);
		this.editPass = (EditText) view.findViewById(R.id.editpass);p.SetOcultarTeclado(editPass);
		this.editUser = (EditText) view.findViewById(R.id.editUser);p.SetOcultarTeclado(editUser);


		editHost.setTypeface(p.getTipoLight());

		// Only warns when focus leaves the host field. It does not block anything, because the
		// login button checks the URL again.
		editHost.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if(!URLUtil.isValidUrl(editHost.getText().toString())){
						Toast.makeText(p, "Invalid host format" ,Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		editUser.setTypeface(p.getTipoLight());
		editPass.setTypeface(p.getTipoLight());
		
		editHost.setTextColor(getResources().getColor(R.color.AzulOscuroTipo));
		editPass.setTextColor(getResources().getColor(R.color.AzulOscuroTipo));
		editUser.setTextColor(getResources().getColor(R.color.AzulOscuroTipo));

		//READ SAVED PASSWORD
		String username=p.getPrefs().getString("user", "");
		String password=p.getPrefs().getString("pass", "");
		String hosturl=p.getPrefs().getString("host", "");

		if(!username.equals("")){
			editUser.setText(username);
		}
		if(!password.equals("")){
			editPass.setText(password);
		}
		if(!hosturl.equals("")){
			editHost.setText(hosturl);
		}
		
		
		btnenviar = (Button) view.findViewById(R.id.btn_login);btnenviar.setTypeface(p.getTipoSemiBold());
		btnenviar.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {

				// A double tap while a request is pending finds loginEnable false, so it neither
				// starts a second Login nor shows a toast.
				if(URLUtil.isValidUrl(editHost.getText().toString())){
					if(p.ComprovarTextIsSet(editUser.getText().toString())  &&
							p.ComprovarTextIsSet(editPass.getText().toString())  &&  loginEnable){
						loginEnable=false;
						// Runs before Login so that the host text, and therefore API_BASE_URL and
						// the saved "host" preference, end with "/".
						AddLastBarraToUrl();
						Login();
					}else{
						if(loginEnable)
							Toast.makeText(p, "Invalid login" ,Toast.LENGTH_SHORT).show();
					}
				}else {
					if(loginEnable)
						Toast.makeText(p, "Invalid login" ,Toast.LENGTH_SHORT).show();
				}
			}
		});

		view.findViewById(R.id.textPrivacy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses add instead of replace, so the login fragment stays underneath and Back
				// returns to it with its fields intact.
				p.getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, new WebView_Privacy()).addToBackStack(null).commit();
			}
		});

		checkBoxRemember = (CheckBox) view.findViewById(R.id.checkBoxRemember);
		// Restores the box from the "savepass" flag written on the last successful login.
		checkBoxRemember.setChecked(p.getPrefs().getBoolean("savepass", false));
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			checkBoxRemember.setBackground(null);
		return view;
	}

	private void AddLastBarraToUrl() {
		if(!editHost.getText().toString().endsWith("/")){
			editHost.setText(editHost.getText().toString()+"/");
		}
	}

	void Login() {
		
		// An empty host keeps the previous base URL. The button handler only calls Login after
		// URLUtil.isValidUrl has accepted the text.
		if (!TextUtils.isEmpty(editHost.getText().toString())) {
			// The slashed form is the one normally seen here, because AddLastBarraToUrl has
			// already turned ".../index.php" into ".../index.php/". Both forms are rewritten to
			// the directory URL.
			if (editHost.getText().toString().compareTo("https://vault.example/app/index.php") == 0 ||
					editHost.getText().toString().compareTo("https://vault.example/app/index.php/") == 0){
				Log.v("login","Change url");
				Constantes.API_BASE_URL = "https://vault.example/app/";
			}else{
				Constantes.API_BASE_URL = editHost.getText().toString();
			}
		}
		// Credentials are stored statically so that later service creations, including the
		// basicLogin calls below, reuse them.
		Constantes.loginuser = editUser.getText().toString();
		Constantes.loginpassword = editPass.getText().toString();
			
		Constantes.WhoIamService UserService = ServiceGenerator.createService(Constantes.WhoIamService.class,Constantes.loginuser,Constantes.loginpassword);
		
		Call<Item_Security_User.User> calluser = UserService.WhoIam();
		calluser.enqueue(new Callback<Item_Security_User.User>() {		
			@Override
			public void onFailure(Call<Item_Security_User.User> call, Throwable t) {

				Log.i("Login", "onFailure");
				Log.d("Error", "" + t.getMessage());
				Toast.makeText(p, "Invalid login" ,Toast.LENGTH_SHORT).show();	
		 		try{loginEnable=true;p.progress.dismiss();}catch (Exception e){}				
			}
			
			@Override
			public void onResponse(Call<Item_Security_User.User> call, Response<Item_Security_User.User> response) {
				Log.i("login","1 onResponse "+response.raw().toString());
				if(response.isSuccessful()) {
					Log.i("login","1 response.isSuccessful()");
				    // The progress dialog is opened only after WhoIam succeeds. The later
				    // callbacks and the menu fragments close it through p.progress.
				    p.progress = ProgressDialog.show(p, "","Loading Data", true);
					
					Item_Security_User.User user = response.body();
										
					Constantes.idUsuari = user.getId();
					Constantes.nameUsuari = user.getName();
					Constantes.UserRole = user.getRole();
					
					Log.i("login","Role= "+user.getRole());

					// User and host are saved before the password list is requested, so they
					// persist even if that second request fails.
					p.getPrefs().edit().putString("user",editUser.getText().toString()).commit();
					p.getPrefs().edit().putString("host",editHost.getText().toString()).commit();
					// When unticked, the stored password is overwritten with "", so the next
					// onCreateView leaves the password field unfilled.
					if(checkBoxRemember.isChecked()){
						//GUARDAR PASSWORD
						p.getPrefs().edit().putString("pass", editPass.getText().toString()).commit();
						p.getPrefs().edit().putBoolean("savepass",true).commit();
					}else{
						//ESBORRAR PASSWORD GUARDADA
						p.getPrefs().edit().putBoolean("savepass",false).commit();
						p.getPrefs().edit().putString("pass", "").commit();
					}

					Constantes.LoginService loginService = ServiceGenerator.createService(Constantes.LoginService.class,Constantes.loginuser,Constantes.loginpassword);
					Call<List<Item_Password>> call2 = loginService.basicLogin();	
					call2.enqueue(new Callback<List<Item_Password>>() {
							@Override
							public void onFailure(Call<List<Item_Password>> call0,Throwable t) {
                                Log.i("login","2 response.onFailure");

                                try {

                                    callErrorMessage();

                                } catch (Exception e) {
                                }


                            }
								
							@Override
							public void onResponse(Call<List<Item_Password>> call0,Response<List<Item_Password>> response) {

								if(response.isSuccessful()) {
                                    Log.i("login","2 response.isSuccessful()");

									// The whole list is kept globally for other screens. The loop
									// only logs each id.
									Constantes.items_password = response.body();
									for(int i=0;i<Constantes.items_password.size();i++){
										Log.i("Login",""+Constantes.items_password.get(i).getId());
									}
															
									MainActivity.tipo = "Active";
									// Hands over to the activity to build the first screen.
									// loginEnable is not reset on this path.
									p.GetRootMenuItem();
																
									
								} else {
									Log.i("login","APIError");

									APIError error = null;
                                    try {
                                        error = ErrorUtils.parseError(response);

										if (error != null) {
											Log.i("error message",error.message());
											callErrorMessage();
										}

                                    } catch (Exception e) {

                                        callErrorMessage();

                                    }
                                }
							}
					});
			 		
			 		// Runs immediately after enqueueing, before the password list arrives. The
			 		// success callback sets the same value again.
			 		MainActivity.tipo = "Active";
				} else {
					Log.i("login","1 response no is succeful");
					APIError error;

                    try {

                        error = ErrorUtils.parseError(response);

                        // Clears or creates the shared menu list before the error is inspected, so
                        // no menu from an earlier session survives a failed WhoIam.
                        if(Constantes.items_menu!=null)
                            Constantes.items_menu.clear();
                        else
                            Constantes.items_menu=new ArrayList<>();

                        if (error == null) {
                            callErrorMessage();
                            return;
                        }

                        Log.i("error message",error.message());
                        // A WhoIam error with exactly this message is still treated as a valid
                        // read-only login. The password list is fetched and p.startApp() is called
                        // instead of GetRootMenuItem. Any other message leads to the toast below.
                        final String readOnlyMessage = "No permission to list projects (user with role Read Only)";
                        if(error.message().equals(readOnlyMessage)){
                            Constantes.LoginService loginService = ServiceGenerator.createService(Constantes.LoginService.class,Constantes.loginuser,Constantes.loginpassword);
                            Call<List<Item_Password>> call2 = loginService.basicLogin();
                            call2.enqueue(new Callback<List<Item_Password>>() {
                                @Override
                                public void onFailure(Call<List<Item_Password>> call0,Throwable t) {
                                    Log.i("login","2 response.onFailure()");

                                    try {

                                        callErrorMessage();

                                    } catch (Exception e) {
                                    }

                                }

                                @Override
                                public void onResponse(Call<List<Item_Password>> call0,Response<List<Item_Password>> response) {
                                    if(response.isSuccessful()) {
                                        Log.i("login","2 response.isSuccessful()");

										Constantes.items_password = response.body();
										for(int i=0;i<Constantes.items_password.size();i++){
											Log.i("Login",""+Constantes.items_password.get(i).getId());
										}
																		
										p.startApp();
										
										MainActivity.tipo = "Active";
									} else {

										 APIError error = null;
										 
										 try {
				                                    error = ErrorUtils.parseError(response);
				                                    if (error != null) {
				                                    	Log.i("error message",error.message());
				                                        callErrorMessage();
				                                    }
				                                    
				                                    
				                                } catch (Exception e) {

                                                     callErrorMessage();

				                                }					                                    
                                    }
							}

				        });
				 		MainActivity.tipo = "Active";
				 		// Returns early, skipping the reset further down, so loginEnable stays
				 		// false while the read-only password request is pending.
				 		return;

					}else{

						Toast.makeText(p, "Invalid login" ,Toast.LENGTH_SHORT).show();
						Log.i("Login", "No permission");
					}

                    } catch (Exception e) {

                        // Exceptions from parsing the error body, or from calling message() on it,
                        // also end in the generic failure handling.
                        callErrorMessage();

                        return;
                    }

                    // Reached after the "No permission" toast for any unrecognised error message.
                    // It re-enables the button and closes any open dialog.
                    try {
                        loginEnable=true;p.progress.dismiss();
                    } catch (Exception e) {

                    }

                }
			}
		});
	}

	/**
	 * Shared failure path. Any exception from dismiss, such as when no dialog was ever shown, is
	 * swallowed so that loginEnable is still reset and the toast still appears.
	 */
	private void callErrorMessage() {

			try {
				loginEnable=true;p.progress.dismiss();
			} catch (Exception e) {

			}

			Toast.makeText(p, "Invalid login", Toast.LENGTH_SHORT).show();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.relHost:
				p.showKeyboard(editHost);
				break;
			case R.id.relPass:
				p.showKeyboard(editPass);
				break;
			case R.id.relUser:
				p.showKeyboard(editUser);
				break;
			default:
				break;
		}
	}
}
