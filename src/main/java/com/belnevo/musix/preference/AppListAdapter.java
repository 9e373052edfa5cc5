/*
 * Builds a single-choice list of apps whose rows show each app's label, its installed icon and a
 * radio check mark. The constructor pairs each label with its package, looks up the package's icon
 * and stores the pair as an AppItem row. selectItem marks one row and redraws the list, and
 * getView hands each row to bindView. A row click only reports the row position to the
 * OnAppSelectedListener and changes no selection, so the listener must call selectItem if the mark
 * should move.
 */
package com.belnevo.musix.preference;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belnevo.musix.FontCheckedTextView;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;

import java.util.ArrayList;

public class AppListAdapter extends BaseAdapter
{
	/**
	 * Callback for row clicks; itemPosition indexes the adapter's rows, which can differ from the
	 * index into the constructor arrays when a package was skipped.
	 */
	public interface OnAppSelectedListener
	{
		void onItemSelected(int itemPosition);
	}
	
	private int selectedIndex;
	private LayoutInflater inflater;
	private Context context;
    /**
     * Read when a click happens, not when a row is bound, so a listener set after rows are drawn
     * still gets clicks; while it is null, clicks are ignored.
     */
    OnAppSelectedListener listener;
    
    public void setListener(OnAppSelectedListener listener) {
        this.listener = listener;
    }

	/**
	 * Only the first min(labels.length, packages.length) pairs are read; with 3 labels and 2
	 * packages the third label is dropped.
	 */
	public AppListAdapter(Context context, String[] labels, String[] packages)
	{
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		items = new ArrayList<AppItem>();
		
		for(int i = 0; i < Math.min(labels.length, packages.length); i++)
			try
			{
				PackageManager pm = context.getPackageManager();
				
				// The package value "none" makes a row with no lookup and a null icon.
				if(!packages[i].equals("none"))
				{
					ApplicationInfo info = pm.getApplicationInfo(packages[i], 0);
					
					items.add(new AppItem(labels[i], packages[i], pm.getApplicationIcon(info)));
				}
				else
					items.add(new AppItem(labels[i], packages[i], null));
			}
			catch(PackageManager.NameNotFoundException e)
			{
				// A package that is not installed is logged and left out, so every later row moves
				// up one position.
				e.printStackTrace();
			}
	}
	
	/**
	 * Clears every row before marking one, so at most one row is checked; an id at or past the end
	 * is ignored and leaves the current mark.
	 */
	public void selectItem(int id)
	{
		if(id < items.size())
		{
			for(AppItem item : items)
				item.selected = false;
			
			items.get(id).selected = true;
			
			// Redraws the visible rows so their check marks follow the selected flags.
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns the position of the first row whose label equals the given one, compared
	 * case-sensitively, or -1 when none matches.
	 */
	public int indexOfLabel(String label)
	{
		for(AppItem item : items)
			if(item.label.equals(label))
				return items.indexOf(item);
		
		return -1;
	}
	
	/**
	 * bindView reads selected for the check mark; icon stays null for a "none" row.
	 */
	public class AppItem
	{
		public Drawable icon;
		public String label;
		public String packageName;
		
		public boolean selected;
		
		public AppItem(String label, String packageName, Drawable icon)
		{
			this.label = label;
			this.packageName = packageName;
			this.icon = icon;
		}
	}
	
	/**
	 * Kept in the row's tag so a recycled row skips the findViewById lookups.
	 */
	private class ViewHolder
	{
		FontCheckedTextView label;
		ImageView icon;
	}
	
	private ArrayList<AppItem> items;
	
	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		// A position at or past the end gives null instead of throwing.
		return (items.size() <= position) ? null : items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return bindView(position, convertView, parent, selectedIndex);
	}

	private View bindView(final int position, View retView, ViewGroup parent, int index)
	{
        ViewHolder holder;
        
        // A row is inflated and themed only when there is no recycled view to reuse.
        if(retView == null)
        {
        	retView = inflater.inflate(ResourceHelper.getLayoutId("app_item_layout"), parent, false);
        	
        	holder = new ViewHolder();
        	
        	holder.label = (FontCheckedTextView)retView.findViewById(android.R.id.text1);
        	holder.label.setCheckMarkDrawable(ResourceHelper.getDrawable("radio_button"));

        	ThemeBinder.applyFontCheckedTextView(holder.label, "DialogNormalText");
        	
        	holder.icon = (ImageView)retView.findViewById(ResourceHelper.getViewId("app_icon_iv"));
        	
        	retView.setTag(holder);
        }
        else
        	holder = (ViewHolder) retView.getTag();
        
        // Every field is set on each bind because a recycled view still shows the previous row's
        // icon, text and check state.
        holder.icon.setImageDrawable(items.get(position).icon);
        holder.label.setText(items.get(position).label);
        holder.label.setChecked(items.get(position).selected);
        
        // A new listener is set on each bind so the captured position is the row's current one,
        // not the one it had when first inflated.
        retView.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				if(listener != null)
					listener.onItemSelected(position);
			}
		});
        
		return retView;
	}
}
