/*
 * Builds the album grid cells from a cursor of album rows, showing title, artist and year, and
 * leaves the cover image to AlbumArtLoader, which reaches the views through the AlbumViewHolder
 * stored as each cell's tag.
 */
package com.belnevo.musix.database;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.smoothie.SquareImageView;

public class AlbumGridAdapter extends SimpleCursorAdapter 
{
	private int coverHeight=0;
	
	public AlbumGridAdapter(Context context) 
	{		
		// Layout -1, no cursor and empty column mappings: getView below inflates and binds every
		// cell itself, so the base class's column binding is not used.
		super(context, -1, null, new String[]{}, new int[]{}, 0);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		Cursor c = (Cursor) getItem(position);
		AlbumViewHolder viewHolder;
		
        // A new cell is inflated and themed once and its holder kept in the tag; a recycled cell
        // reuses that holder and only gets its text, cover and back height set again.
        if (convertView == null) 
        {
        	convertView = LayoutInflater.from(mContext).inflate(ResourceHelper.getLayoutId("fragment_audiolib_grid_item"), parent, false);
        	viewHolder = new AlbumViewHolder();

        	viewHolder.cover = (SquareImageView) convertView.findViewById(ResourceHelper.getViewId("audiolib_iv_album_art"));
            viewHolder.album = (FontTextView) convertView.findViewById(ResourceHelper.getViewId("audiolib_tv_album"));
            viewHolder.artist = (FontTextView) convertView.findViewById(ResourceHelper.getViewId("audiolib_tv_artist"));
            viewHolder.year = (FontTextView) convertView.findViewById(ResourceHelper.getViewId("audiolib_tv_album_year"));
            viewHolder.coverBack=(LinearLayout) convertView.findViewById(ResourceHelper.getViewId("lib_album_cover_back"));
            viewHolder.imageLayout = (RelativeLayout)convertView.findViewById(ResourceHelper.getViewId("image_ll"));
            
            ThemeBinder.bindFontTextViews(new FontTextView[]{viewHolder.year,viewHolder.album},"LibInnerAlbumCategoryAlbumText",convertView);
            ThemeBinder.bindFontTextView(viewHolder.artist,"LibInnerAlbumCategoryArtistText");            
            ThemeBinder.bindBackgroundDrawable(viewHolder.coverBack,"lib_album_cover_back");                        
            
            convertView.setTag(viewHolder);
        } 
        else 
        {
        	viewHolder = (AlbumViewHolder) convertView.getTag();
		}
        try
		{
        	viewHolder.album.setText(c.getString(c.getColumnIndex("album")));
			viewHolder.artist.setText(c.getString(c.getColumnIndex("artist")));
			int iYear=c.getInt(c.getColumnIndex("maxyear"));
			// A year of 0 is shown as blank text, which also clears a recycled cell's old year.
			if(iYear!=0)
			{
				viewHolder.year.setText(String.valueOf(iYear));
			}
			else
			{
				viewHolder.year.setText("");
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
        
        // Resetting the placeholder on every bind stops a recycled cell from showing the previous
        // album's art while AlbumArtLoader fetches the new one.
        viewHolder.cover.setImageDrawable(ResourceHelper.getDrawable2("lib_album_cover"));        
        // The cover height is kept once it is non-zero and then reused for every cell; until a
        // cover reports a measured height, it is read again on each bind.
        if(coverHeight == 0){
        	coverHeight=viewHolder.cover.getMeasuredHeight();
        }
        
        // The back layout behind the cover takes that height so it lines up with the square image.
        ViewGroup.LayoutParams lp = viewHolder.coverBack.getLayoutParams();
    	lp.height = coverHeight;
    	viewHolder.coverBack.setLayoutParams(lp);
        	
        return convertView;
	}	
	
	/**
	 * Its cover field is public because AlbumArtLoader sets the image through it.
	 */
	class AlbumViewHolder 
	{
        public ImageView cover;
        private FontTextView album;
        private FontTextView artist;
        private FontTextView year;
        private LinearLayout coverBack;
        private RelativeLayout imageLayout;
    }	
}
