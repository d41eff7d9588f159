/*
 * Builds the project list rows from the shared Constantes.items_project list, which getCount,
 * getItem, getItemId and getView all read. Each row view is inflated once, and its child views are
 * cached in a ViewHolder stored as the view's tag. Fonts and pixel sizes come from the hosting
 * MainActivity. Each bind fills in the name, the manager, a reformatted update date, the favorite
 * star and the tag chips. Tapping the star reports the change to the activity and flips the string
 * flag on the shared item.
 */
package com.brilazo.tpm.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.lujun.androidtagview.TagContainerLayout;

import com.brilazo.tpm.Constantes;
import com.brilazo.tpm.Items.Item_Project;
import com.brilazo.tpm.MainActivity;
import com.brilazo.tpm.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Adapter_ActiveProject extends BaseAdapter {
    Context context;
    List<Item_Project> rowItem;
    MainActivity activity;

	/**
	 * The context must be a MainActivity, or the cast throws ClassCastException when the adapter
	 * is built.
	 */
	public Adapter_ActiveProject(Context context, List<Item_Project> rowItem) {
		this.context = context;
		this.rowItem = rowItem;
		this.activity = (MainActivity) context;  
	}

    public void setListItems( List<Item_Project> rowItem ){
    	this.rowItem = rowItem;
    }
    
	@Override
	public int getCount() {
    	// A null shared list gives zero rows instead of throwing.
    	if(Constantes.items_project != null){
    		return Constantes.items_project.size();
    	}
    	else
    		return 0;		
	}

	@Override
	public Object getItem(int position) {
		Object item;
		try {
			// Returns the Integer 0 instead of an item when the list is null or empty, or when the
			// position is out of range; for example, position 5 on a 3-item list throws
			// IndexOutOfBoundsException, which the catch turns into 0.
			if(Constantes.items_project != null && Constantes.items_project.size()>0){
				item = Constantes.items_project.get(position);
			}
			else
				item = 0;
		} 
		catch (Exception e) {
			item = 0;
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		long id;
		try {
			// The id is the first index whose element equals the item at this position, so among
			// duplicate items every copy gets the earlier index; a failure such as a null list
			// yields 0.
			id = Constantes.items_project.indexOf(getItem(position));
		} 
		catch (Exception e) {
			id = 0;
		}
		return id;
	}

	/* view holder class */
	static class ViewHolder {
		public TextView project_name;
		public TextView txt_user;
		public TextView txt_updated;
		public TagContainerLayout relTags;
		public RelativeLayout relmanaged;
		public RelativeLayout relupdated;
		public ImageView fav;
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

    	// Reads the shared list directly, so the position must be valid there or get throws.
    	final Item_Project item = Constantes.items_project.get( position );

    	ViewHolder holder = null;
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // Lookups and typefaces run only for a newly inflated row; a recycled row reuses the
        // cached holder.
        if (convertView == null) {

        	holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_activeproject, null);
            activity = (MainActivity) context;
            holder.project_name = (TextView) convertView.findViewById(R.id.project_name);
            holder.txt_user = (TextView) convertView.findViewById(R.id.txt_user);
            holder.txt_updated = (TextView) convertView.findViewById(R.id.txt_updated);
            holder.fav = (ImageView) convertView.findViewById(R.id.btn_fav);
            holder.relmanaged = (RelativeLayout) convertView.findViewById(R.id.relmanaged);
            holder.relupdated = (RelativeLayout) convertView.findViewById(R.id.relupdated);
            holder.relTags = (TagContainerLayout) convertView.findViewById(R.id.relTags);

            holder.project_name.setTypeface(activity.getTipoSemiBold());
            holder.txt_user.setTypeface(activity.getTipoLight());
            holder.txt_updated.setTypeface(activity.getTipoLight());
            
            // Storing the holder on the view lets a recycled row skip its findViewById calls.
            convertView.setTag(holder);
        } 
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        holder.project_name.setText(item.getName());
        // The raw timestamp is shown first, so it stays visible if parsing below fails.
        holder.txt_updated.setText(item.getUpdated_on());

        // getManaged_by must not be null, or this throws NullPointerException.
        holder.txt_user.setText("Managed by "+item.getManaged_by().getName());
        
        try {
			// The input pattern is year-month-day with a 12-hour clock and seconds, and the output
			// is an abbreviated month name, day and year in US English; a ParseException only logs
			// and keeps the raw text.
			SimpleDateFormat formatin = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", new Locale("en","US"));
			SimpleDateFormat formatout = new SimpleDateFormat("MMM dd, yyyy", new Locale("en","US"));
			Date date = formatin.parse(item.getUpdated_on());
			holder.txt_updated.setText("Updated "+formatout.format( date ) );
		} 
        catch (ParseException e) {
			e.printStackTrace();
		}
        
        // The favorite flag is a string, and only an exact "true" counts as set; a null flag would
        // throw here.
        if(item.getFavorite().equals("true")){
        	holder.fav.setImageResource(R.drawable.btn_favourites_on);
        }
        else{
        	holder.fav.setImageResource(R.drawable.btn_favourites_off);
        }

        // A final copy of the holder is needed for the anonymous listener to capture it.
        final ViewHolder finalHolder = holder;
        holder.fav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is read at click time, so repeated taps alternate between unset and
				// set. The shared list entry at the same position is updated along with the
				// captured item.
				if(item.getFavorite().equals("true")){
					activity.UnsetFavoriteProject(""+item.getId());
					item.setFavorite("false");
					Constantes.items_project.get(position).setFavorite("false");
		        	finalHolder.fav.setImageResource(R.drawable.btn_favourites_off);
				}
				else{
					activity.setFavoriteProject(""+item.getId());
					item.setFavorite("true");
					Constantes.items_project.get(position).setFavorite("true");
		        	finalHolder.fav.setImageResource(R.drawable.btn_favourites_on);
				}
			}
		});
        
        List<String> tags = new ArrayList<String>();
        if(item.getTags() != null && item.getTags().length()>0){

        	holder.relTags.setVisibility(View.VISIBLE);
        	
        	// Splits on bare commas without trimming, so "a, b" gives the chips "a" and " b".
        	String[] tagsarr = item.getTags().split(",");
        	for(int i=0; i<tagsarr.length; i++)
        		tags.add(tagsarr[i]);
        	
			holder.relTags.setTagTypeface(activity.getTipoLight());
			holder.relTags.setGravity(Gravity.CENTER_VERTICAL);
			holder.relTags.setTagBdDistance(3);
			holder.relTags.setTagVerticalPadding( activity.getPixelsfromDp( 7 ) );
			holder.relTags.setTagHorizontalPadding( activity.getPixelsfromDp( 7 ) );
            holder.relTags.setTags(tags);
		}
        else{
        	// Hiding the chips matters because a recycled row may still show the previous item's
        	// tags.
        	holder.relTags.setVisibility(View.GONE);
        }

        return convertView;
    }
}
