/*
 * Shows one folder's contents in the library folder view: entries hold Track objects where
 * isHidden() marks a subfolder, a title of "../" marks the parent link, and the rest are audio
 * files. Files are numbered by their position minus folderCount. Tapping a row's handle toggles
 * the Track's favorite flag, which serves as the selection mark, keeps selectedItems in step and
 * drives AudioLibFragment2's select bar and summary. updateEntries swaps the list and drops the
 * selection.
 */
package com.belnevo.musix.database;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.audiolibscreen.AudioLibFragment2;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FolderContentsAdapter extends BaseAdapter 
{
	private Context context;
	final DecimalFormat sizeFormat = new DecimalFormat("#.##");
	private List<Track> entries = null;
	/**
	 * Tracks selected through row clicks, kept in step with their favorite flags; getSelectedItems
	 * hands out this same list.
	 */
	private final ArrayList<Track> selectedItems;
	private int lastPosition = 0;
	int folderCount;
	
	public FolderContentsAdapter(Context context, List<Track> entries, int folderCount) 
	{
		this.context = context;
		this.entries = entries;
		this.folderCount = folderCount;
		selectedItems = new ArrayList<Track>();
		
	}
	
	public void updateEntries(List<Track> entries, int folderCount)
	{
		this.entries = entries;
		this.folderCount = folderCount;
		// The old selection refers to the previous list's tracks, so it is dropped before the
		// views refresh.
		selectedItems.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		final Track track = entries.get(position);
		TreeViewHolder holder;
				
		// Without a context nothing is inflated or bound and convertView is returned as passed in.
		if(context != null){
			
			if (convertView == null) 
	        {
				LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater.inflate(ResourceHelper.getLayoutId("fragment_audiolib_listview_item_folder_inside_layout"), null, true);
	            
	        	holder = new TreeViewHolder();

	            holder.dragHandle = (RelativeLayout)convertView.findViewById(ResourceHelper.getViewId("rl_drager"));
	            holder.titleView = (FontTextView) convertView.findViewById(ResourceHelper.getViewId("item_tv_title"));
	            holder.positionView = (FontTextView) convertView.findViewById(ResourceHelper.getViewId("item_tv_position"));
	            holder.artistView = (FontTextView) convertView.findViewById(ResourceHelper.getViewId("item_tv_artist"));
	            holder.durationView = (FontTextView) convertView.findViewById(ResourceHelper.getViewId("item_tv_duration"));
	            holder.sizeView = (FontTextView) convertView.findViewById(ResourceHelper.getViewId("item_tv_size"));
	            holder.iconView = (ImageView)convertView.findViewById(ResourceHelper.getViewId("item_iv_icon"));
	            holder.itemBackground = (RelativeLayout)convertView.findViewById(ResourceHelper.getViewId("item_rl_background"));
	            
	            ThemeBinder.bindFontTextView(holder.artistView,"LibInnerFoldersTrackArtistText");
	    		ThemeBinder.bindFontTextView(holder.durationView,"LibInnerFoldersTrackTimeText");
	    		ThemeBinder.bindFontTextView(holder.sizeView,"LibInnerFoldersTrackSizeText");
	            
				convertView.setTag(holder);
	        } 
	        else 
	        {
	        	holder = (TreeViewHolder) convertView.getTag();
	        }
			
			// Converts bytes to megabytes: 3,670,016 bytes / 1024 / 1024 = 3.5, shown as "3.5 Mb"
			// by the #.## format.
			double size = (double) track.getSize();
			size = size / 1024;
			size = size / 1024;
			
			// Blanked first because folder rows never fill these, while a recycled view may still
			// hold a file's values.
			holder.sizeView.setText("");
			holder.durationView.setText("");
			
			if(track.isHidden())//item is Folder	        	        	
			{
				// The tag records which style the view last got, so the theme is applied only when
				// a recycled view switches between folder and file styling.
				if(holder.titleView.getTag()==null || !"LibInnerFoldersFolderNameText".equalsIgnoreCase((String) holder.titleView.getTag()))
				{
					ThemeBinder.applyFontTextView(holder.titleView,"LibInnerFoldersFolderNameText");
					holder.titleView.setTag("LibInnerFoldersFolderNameText");
				}
				
				if(holder.positionView.getTag()==null || !"LibInnerFoldersFolderQtyText".equalsIgnoreCase((String) holder.positionView.getTag()))
				{
					FontTextView textView=holder.positionView;
					ThemeBinder.applyFontTextView(textView,"LibInnerFoldersFolderQtyText");
					holder.positionView.setTag("LibInnerFoldersFolderQtyText");
				}
				
				holder.iconView.setImageDrawable(null);
        		
				// Folder names may wrap and have no artist line.
				holder.titleView.setSingleLine(false);
				holder.artistView.setVisibility(View.GONE);
				
				if(!track.getTitle().equals("../"))//item is other Folder
				{
					// Subfolders show their getBitrate value in the position slot and stay
					// selectable; the parent link shows nothing and its handle is made
					// unclickable.
					holder.positionView.setText("" + track.getBitrate());
					holder.dragHandle.setClickable(true);
					if(holder.iconView.getTag()==null || !"list_item_folder".equalsIgnoreCase((String) holder.iconView.getTag()))
	        		{
						holder.iconView.setBackgroundDrawable(ResourceHelper.getDrawable2("list_item_folder"));
	        			holder.iconView.setTag("list_item_folder");
	        		}
				}
				else//item = ../ Folder
				{
					holder.positionView.setText("");					
					holder.dragHandle.setClickable(false);				
					if(holder.iconView.getTag()==null || !"list_item_folder_up".equalsIgnoreCase((String) holder.iconView.getTag()))
	        		{
						holder.iconView.setBackgroundDrawable(ResourceHelper.getDrawable2("list_item_folder_up"));
	        			holder.iconView.setTag("list_item_folder_up");
	        		}
				}
			}
			else //item is file	        	
			{
				if(holder.titleView.getTag()==null || !"LibInnerFoldersTrackNameText".equalsIgnoreCase((String) holder.titleView.getTag()))
				{
					ThemeBinder.applyFontTextView(holder.titleView,"LibInnerFoldersTrackNameText");
					holder.titleView.setTag("LibInnerFoldersTrackNameText");
				}
				
				if(holder.positionView.getTag()==null || !"LibInnerFoldersTrackNumText".equalsIgnoreCase((String) holder.positionView.getTag()))
				{
					ThemeBinder.applyFontTextView(holder.positionView,"LibInnerFoldersTrackNumText");
					holder.positionView.setTag("LibInnerFoldersTrackNumText");
				}
						        	
	        	holder.titleView.setSingleLine(true);
	        	holder.artistView.setVisibility(View.VISIBLE);
	        	holder.iconView.setImageDrawable(null);
	        	
	        	if(holder.iconView.getTag() == null || !"list_item_lib".equalsIgnoreCase((String) holder.iconView.getTag()))
				{
					holder.iconView.setBackgroundDrawable(ResourceHelper.getDrawable2("list_item_lib"));
					holder.iconView.setTag("list_item_lib");
				}
	        	holder.dragHandle.setClickable(true);
	        	// With folderCount 3, the entry at position 5 shows 2.
	        	int offset = position - folderCount;	        	
	        	holder.positionView.setText(offset+"");
	        	
	        	// A size of 0 hides the size text rather than showing "0 Mb".
	        	if(size == 0)
	        	{
	        		holder.sizeView.setVisibility(View.GONE);
	        	}
	        	else
	        	{
	        		holder.sizeView.setVisibility(View.VISIBLE);
	        		holder.sizeView.setText(sizeFormat.format(size) +" Mb");
	        	}
	        	
	        	holder.artistView.setText(track.getArtist());
	        	holder.durationView.setText(new MiscUtils().formatDuration(track.getDateAdded()));				
			}

			// Background and check icon are reset and re-applied only for favorites, so a recycled
			// row never keeps another row's highlight.
			holder.itemBackground.setBackgroundResource(android.R.color.transparent);			
			if(track.isFavorite())
			{
				holder.iconView.setImageDrawable(ResourceHelper.getDrawable2("list_item_select"));
				holder.itemBackground.setBackgroundDrawable(ResourceHelper.getDrawable2("queue_item_selected"));
			}		
			
			holder.titleView.setText(track.getTitle());
			
			// A listener is attached only to clickable handles; a recycled "../" row can still
			// carry an earlier listener, which is why onClick checks the title again.
			if(holder.dragHandle.isClickable())
			{
				final TreeViewHolder clickHolder = holder;
				holder.dragHandle.setOnClickListener(new View.OnClickListener() 
				{					
					@Override
					public void onClick(View v) 
					{
						if(!track.getTitle().equals("../"))//item isn't ../ folder
						{
							if(track.isFavorite())//delete favorite
							{
								track.setFavorite(false);
								clickHolder.iconView.setImageDrawable(null);
								clickHolder.itemBackground.setBackgroundResource(android.R.color.transparent);
								// Removing the last selected track hides the select bar; the
								// summary is refreshed either way.
								selectedItems.remove(track);
								
								if(selectedItems.size() == 0)
								{									
									AudioLibFragment2.hideSelectBar(context);
								}
								AudioLibFragment2.updateSelectionSummary();							
							}	
							else//add favorite
							{
								track.setFavorite(true);
								clickHolder.iconView.setImageDrawable(ResourceHelper.getDrawable2("list_item_select"));
								clickHolder.itemBackground.setBackgroundDrawable(ResourceHelper.getDrawable2("queue_item_selected"));								
								
								// The bar animates in only on the first selection, given this
								// track's index in entries; contains() keeps a track from being
								// listed twice.
								if(selectedItems.size() == 0)
								{									
									AudioLibFragment2.animateSelectBarIn(context, entries.indexOf(track));
								}
								if(!selectedItems.contains(track))
								{
									selectedItems.add(track);
								}
								AudioLibFragment2.updateSelectionSummary();							
							}							
						}
					}
				});				
			}
		}
		
		return convertView;
	}
	
	/**
	 * Returns the adapter's own list, so changes made by the caller alter the selection directly.
	 */
	public ArrayList<Track> getSelectedItems()
	{
		return selectedItems;
	}
	
	/**
	 * Adds every track without the duplicate check addSelected makes, and touches neither favorite
	 * flags nor views.
	 */
	public void addAllSelected(ArrayList<Track> list)
	{
		selectedItems.addAll(list);
	}
	
	public void addSelected(Track track)
	{
		if(!selectedItems.contains(track)){
			selectedItems.add(track);
		}
	}
	
	/**
	 * Empties the list only; favorite flags on the tracks and the select bar stay as they are.
	 */
	public void clearSelection()
	{
		selectedItems.clear();
	}
	
	static class TreeViewHolder 
	{
		ImageView iconView;
		RelativeLayout dragHandle;
		FontTextView titleView;		
		FontTextView positionView;
		FontTextView artistView;
		FontTextView durationView;
		FontTextView sizeView;
		RelativeLayout itemBackground;
	}
}
