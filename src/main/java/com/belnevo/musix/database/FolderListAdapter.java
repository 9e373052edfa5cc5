/*
 * Lists storage root paths for the folder view: each row shows the storage's name when
 * FolderTreeAdapter has a resource for the path, the full path beneath it and a row number. Views
 * are inflated and themed once, then recycled through the FolderViewHolder tag, so only the three
 * texts change per row.
 */
package com.belnevo.musix.database;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.folderstree.FolderTreeAdapter;

import java.util.List;

public class FolderListAdapter extends BaseAdapter 
{
	Context context;
	List<String> folders;
	private int selectedPosition = 0;
	
	public FolderListAdapter(Context context, List<String> folders) 
	{
		this.context = context;
		this.folders = folders;
	}
	
	@Override
	public int getCount() 
	{
		return folders.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return folders.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{		
		FolderViewHolder holder;
        if (convertView == null) 
        {
        	LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(ResourceHelper.getLayoutId("fragment_audiolib_listview_folder_item"), null, true);
        	
			holder = new FolderViewHolder();

            holder.nameView = (FontTextView) convertView.findViewById(ResourceHelper.getViewId("item_tv_folder"));
            holder.subtextView = (FontTextView) convertView.findViewById(ResourceHelper.getViewId("item_tv_folder_subtext"));
            holder.positionView = (FontTextView) convertView.findViewById(ResourceHelper.getViewId("item_tv_position"));
            holder.iconView = (ImageView)convertView.findViewById(ResourceHelper.getViewId("item_iv_icon"));    
            
            // The themed folder icon goes in as the image and the background is cleared, so only
            // that icon shows.
            ThemeBinder.bindImageDrawable(holder.iconView, "list_item_folder");
            holder.iconView.setBackgroundDrawable(null);
    		ThemeBinder.bindFontTextView(holder.nameView,"LibInnerFolderStorageText");    		
    		ThemeBinder.bindFontTextView(holder.subtextView,"LibInnerFolderStorageSubText");
    		ThemeBinder.bindFontTextView(holder.positionView,"LibInnerFolderStorageQtyText");    		
      
			convertView.setTag(holder);
        } 
        else 
        {
        	holder = (FolderViewHolder) convertView.getTag();
        }
		
        String path = folders.get(position);
        int nameResource = FolderTreeAdapter.getStorageNameRes(path);
        
        // getStorageNameRes values of 0 or less mean no named storage, and the name text is
        // cleared.
        if(nameResource > 0)
        {
        	holder.nameView.setText(nameResource);
        }
        else
        {
        	// Needed because a recycled row would otherwise keep the previous storage's name.
        	holder.nameView.setText("");
        }
        
        holder.subtextView.setText(path);
        // Rows are numbered from 1, so position 0 shows "1".
        holder.positionView.setText(""+(position+1));
        
		return convertView;
	}
	
	static class FolderViewHolder 
	{
		ImageView iconView;
		FontTextView nameView;
		FontTextView subtextView;
		FontTextView positionView;
	}
}
