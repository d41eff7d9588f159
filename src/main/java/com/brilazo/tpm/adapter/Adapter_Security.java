/*
 * Binds security permission rows. The count and the items come from the rowItem list given to the
 * adapter, but getView reads Constantes.items_security at the same position, so the two lists must
 * line up. Each row caches its text views in a ViewHolder tag, with a medium font for labels and a
 * light font for values. The permission heading depends on the static MainActivity.securityFrom.
 */
package com.brilazo.tpm.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilazo.tpm.Constantes;
import com.brilazo.tpm.Items.Item_Security_User;
import com.brilazo.tpm.MainActivity;
import com.brilazo.tpm.R;

import java.util.List;

public class Adapter_Security extends BaseAdapter {
    Context context;
    List<Item_Security_User> rowItem;
    MainActivity activity;

	/**
	 * The context must be a MainActivity, or the cast throws ClassCastException.
	 */
	public Adapter_Security(Context context, List<Item_Security_User> rowItem) {
		this.context = context;
		this.rowItem = rowItem;
		this.activity = (MainActivity) context;  
	}

	@Override
	public int getCount() {
		return rowItem.size();
	}

	@Override
	public Object getItem(int position) {
		return rowItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the first index of an equal element, so duplicate rows share the earlier index.
		return rowItem.indexOf(getItem(position));
	}

	/* view holder class */
	static class ViewHolder {
		public TextView txt_user;
		public TextView txt_role;
		public TextView txt_project;
		public TextView txt_grantedvia;
		public TextView value_project;
		public TextView value_grantedvia;
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

    	// The position is bounded by rowItem's size but indexes the shared list, which must be at
    	// least as long.
    	final Item_Security_User secu = Constantes.items_security.get( position );

    	ViewHolder holder = null;
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {

        	holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_security, null);
            // Fonts are applied only when a row is first inflated; recycled rows keep them.
            activity = (MainActivity) context;
            holder.txt_user = (TextView) convertView.findViewById(R.id.txt_user);
            holder.txt_role = (TextView) convertView.findViewById(R.id.txt_role);
            holder.txt_project = (TextView) convertView.findViewById(R.id.txt_project);
            holder.txt_grantedvia = (TextView) convertView.findViewById(R.id.txt_grantedvia);
            holder.value_project = (TextView) convertView.findViewById(R.id.value_project);
            holder.value_grantedvia = (TextView) convertView.findViewById(R.id.value_grantedvia);
            
            holder.txt_user.setTypeface( activity.getTipoMedium() );
            holder.txt_role.setTypeface( activity.getTipoMedium() );
            holder.txt_project.setTypeface( activity.getTipoMedium() );
            holder.txt_grantedvia.setTypeface( activity.getTipoMedium() );
            holder.value_project.setTypeface( activity.getTipoLight() );
            holder.value_grantedvia.setTypeface( activity.getTipoLight() );
            
            convertView.setTag(holder);
        } 
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        // getUser and getPermision must not return null, or binding throws NullPointerException.
        holder.txt_user.setText( secu.getUser().getName() );
        holder.txt_role.setText( secu.getUser().getRole() );
        holder.value_project.setText( secu.getPermision().getLabel() );
        holder.value_grantedvia.setText( secu.getGranted_via() );
        
        // securityFrom must not be null. Any value other than exactly "password" shows the project
        // heading.
        if(MainActivity.securityFrom.equals("password"))
            holder.txt_project.setText("Password Permission");
        else
            holder.txt_project.setText("Project Permission");

        return convertView;
    }
}
