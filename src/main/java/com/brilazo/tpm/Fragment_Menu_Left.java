/*
 * Builds the side navigation menu shown after login. It shows the user's name and wires each row
 * to a MainActivity loader or a fragment transaction. List rows first reset
 * MainActivity.termSearch and record in MainActivity.returnTo whether a password or project list
 * was opened. Rows are then hidden according to the role string that Fragment_Login stored in
 * Constantes.UserRole. Finally it closes p.progress without a guard, so a dialog must already be
 * open when this view is created.
 */
package com.brilazo.tpm;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Fragment_Menu_Left extends Fragment{
	
	RelativeLayout btn_logout,btn_archivedpasswords, btn_archivedprojects;
	View view;
	MainActivity p;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
	    view = inflater.inflate(R.layout.fragment_menu_left, container, false);  
	    view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    
		p=(MainActivity)getActivity();

		// The name comes from the WhoIam response stored during login.
		TextView nameuser = (TextView) view.findViewById(R.id.nameuser);nameuser.setTypeface(p.getTipoMedium());nameuser.setText(Constantes.nameUsuari);
		
		
		TextView text0 = (TextView) view.findViewById(R.id.text0);text0.setTypeface(p.getTipoMedium());
		TextView text1 = (TextView) view.findViewById(R.id.text1);text1.setTypeface(p.getTipoMedium());
		TextView text2 = (TextView) view.findViewById(R.id.text2);text2.setTypeface(p.getTipoMedium());
		TextView text3 = (TextView) view.findViewById(R.id.text3);text3.setTypeface(p.getTipoMedium());
		TextView text4 = (TextView) view.findViewById(R.id.text4);text4.setTypeface(p.getTipoMedium());
		TextView text5 = (TextView) view.findViewById(R.id.text5);text5.setTypeface(p.getTipoMedium());
		TextView text6 = (TextView) view.findViewById(R.id.text6);text6.setTypeface(p.getTipoMedium());
        TextView text7 = (TextView) view.findViewById(R.id.text7);text7.setTypeface(p.getTipoMedium());
		TextView text8 = (TextView) view.findViewById(R.id.text8);text8.setTypeface(p.getTipoMedium());



		btn_logout = (RelativeLayout) view.findViewById(R.id.btn_logout);
		btn_logout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {					
				// Logout starts a fresh MainActivity and clears the search term. It does not
				// finish the current activity here.
				Intent intent = new Intent(p, MainActivity.class);						
				startActivity(intent);												
				MainActivity.termSearch = "";
			}
		});
		
		
		

		RelativeLayout btn_projectstree = (RelativeLayout) view.findViewById(R.id.btn_projectstree);
		btn_projectstree.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Opens the progress dialog before the swap and adds the change to the back stack,
				// so Back returns to the previous content.
				p.progress = ProgressDialog.show(p, "","Loading Data", true);
				//carregar fragment
				p.getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.fragment_content,new Fragment_ProjectsTree())
				.addToBackStack(null)
				.commit();
						
				p.openCloseMenu(false);
			}
		});		
		

		btn_archivedpasswords = (RelativeLayout) view.findViewById(R.id.btn_archivedpasswords);
		btn_archivedpasswords.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The boolean arguments are passed straight through to MainActivity's loader. The
				// same pattern is used by the other list rows.
				MainActivity.termSearch = "";
				MainActivity.returnTo = "password";
				p.getPasswordArchived(true, true);
			}
		});



		btn_archivedprojects = (RelativeLayout) view.findViewById(R.id.btn_archivedprojects);
		btn_archivedprojects.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.termSearch = "";
				MainActivity.returnTo = "project";
				p.getProjectsArchived(true, true);
			}
		});
		
		
		
		RelativeLayout btn_newProject = (RelativeLayout) view.findViewById(R.id.btn_newProject);
		btn_newProject.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// The new-project form receives a "parent_id" of 0 when opened from the menu.
				bundle.putInt("parent_id", 0);

	
				
				Fragment_NewProject fragment_newProject = new Fragment_NewProject();
				fragment_newProject.setArguments(bundle);
				// Unlike the projects tree, this replace is not added to the back stack, so Back
				// does not return to the screen it replaced.
				p.getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.fragment_content,fragment_newProject)
				.commit();
				
				p.openCloseMenu(false);				
			}
		});
		
		
		RelativeLayout btn_favoritepassword = (RelativeLayout) view.findViewById(R.id.btn_favoritepassword);
		btn_favoritepassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainActivity.termSearch = "";
				MainActivity.returnTo = "password";
				p.GetPasswordsFavorite(true, true);
			}
		});
		
		
		RelativeLayout btn_activepassword = (RelativeLayout) view.findViewById(R.id.btn_activepassword);
		btn_activepassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainActivity.termSearch = "";
				MainActivity.returnTo = "password";
				p.GetPasswords(true, true);
			}
		});
		
		
		RelativeLayout btn_favoriteprojects = (RelativeLayout) view.findViewById(R.id.btn_favoriteprojects);
		btn_favoriteprojects.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity.termSearch = "";
				MainActivity.returnTo = "project";
				p.getProjectsFavorite();

			}
		});
		
		
		RelativeLayout btn_activeprojects = (RelativeLayout) view.findViewById(R.id.btn_activeprojects);
		btn_activeprojects.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity.termSearch = "";
				MainActivity.returnTo = "project";
				p.getProjects(true);		
			}
		});
		
		// Exact, case-sensitive match on "Read only". Setting both height 0 and GONE collapses the
		// rows. The casts assume each row sits directly inside a LinearLayout; otherwise they
		// throw ClassCastException.
		if(Constantes.UserRole.equals("Read only")){			
			LinearLayout.LayoutParams layoutParams;
			
			layoutParams = (LinearLayout.LayoutParams)btn_favoriteprojects.getLayoutParams();
			layoutParams.height = 0;
			btn_favoriteprojects.setLayoutParams(layoutParams);
			btn_favoriteprojects.setVisibility(View.GONE);
			
			layoutParams = (LinearLayout.LayoutParams)btn_activeprojects.getLayoutParams();
			layoutParams.height = 0;
			btn_activeprojects.setLayoutParams(layoutParams);
			btn_activeprojects.setVisibility(View.GONE);
			
			layoutParams = (LinearLayout.LayoutParams)btn_archivedprojects.getLayoutParams();
			layoutParams.height = 0;
			btn_archivedprojects.setLayoutParams(layoutParams);
			btn_archivedprojects.setVisibility(View.GONE);							
		}		
		

		// Only the roles "Admin", "IT" and "Project Manager" keep the new-project row. Any other
		// role string, "Read only" included, hides it.
		if(!Constantes.UserRole.equals("Admin") && !Constantes.UserRole.equals("IT") && !Constantes.UserRole.equals("Project Manager")){
			LinearLayout.LayoutParams layoutParams;
			
			layoutParams = (LinearLayout.LayoutParams)btn_newProject.getLayoutParams();
			layoutParams.height = 0;
			btn_newProject.setLayoutParams(layoutParams);
			btn_newProject.setVisibility(View.GONE);				
		}
		
		// Closes the dialog opened before login navigation or by the projects-tree row. A null
		// p.progress would throw here, because there is no try block.
		p.progress.dismiss();
			
		return view;
	}


}
