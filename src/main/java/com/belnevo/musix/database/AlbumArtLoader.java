/*
 * Loads album cover bitmaps for grid cells, keeps them in a memory-bounded cache and puts them on
 * screen. The four BaseImageLoader overrides only forward: a cell's key is the album _id from the
 * adapter's cursor, loadFromMemory reads the LruCache, loadItem decodes the file at the path
 * MediaDatabase.getAlbumArt gives for that album, and displayItem draws the result through the
 * cell's AlbumGridAdapter holder. Every non-null bitmap loadAlbumArt returns is also cached under
 * its album id, so a later loadFromMemory for that id needs no decode.
 */
package com.belnevo.musix.database;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.widget.Adapter;

import com.bumptech.glide.Glide;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.smoothie.BaseImageLoader;

import java.io.File;

public class AlbumArtLoader extends BaseImageLoader 
{
	private final LruCache<Long, Bitmap> cache;
	private MediaDatabase dbHelper;
	private final Context context;
	int width, height;
	
	private static final String logTag = AlbumArtLoader.class.getName();

	@Override
	public Object loadFromMemory(Object bitmapKey) 
	{
		return getCachedBitmap((Long) bitmapKey);
	}

	@Override
	public void displayItem(View view, Object bitmap, boolean cached) 
	{
		setCoverBitmap(view, (Bitmap)bitmap, cached);
	}

	@Override
	public Object getItemKey(Adapter adapter, int positon) 
	{
		return getIdFromCursor(adapter, positon);
	}

	@Override
	public Object loadItem(Object bitmapKey) {
		return loadAlbumArt((Long)bitmapKey);
	}
	
	public AlbumArtLoader(Context context)
	{
		this.context = context;
		dbHelper = MediaDatabase.getInstance(this.context);
		
		Resources resources = this.context.getResources();
		width = resources.getDimensionPixelSize(ResourceHelper.getDimenId("image_width"));
		height = resources.getDimensionPixelSize(ResourceHelper.getDimenId("image_height"));
				
		// The limit is 40% of the heap ceiling in bytes, the same unit sizeOf charges each entry
		// (its pixel bytes); with a 256 MB ceiling about 102 MB of covers fit before the least
		// recently used are evicted.
		int memClass = (int) (Runtime.getRuntime().maxMemory() * 0.4f);
		cache = new LruCache<Long, Bitmap>(memClass) 
		{
			@Override
			protected int sizeOf(Long key, Bitmap bitmap) 
			{
				return sizeOfBitmap(key, bitmap);
			}
			
			protected int sizeOfBitmap(Long key, Bitmap bitmap)
			{
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}	
	
	public Bitmap getCachedBitmap(Long bitmapKey)
	{
		return cache.get(bitmapKey);
	}
	
	public Long getIdFromCursor(Adapter adapter, int positon)
	{
		Cursor cursor = (Cursor)adapter.getItem(positon);
		return cursor.getLong(cursor.getColumnIndex("_id"));
	}
	
	public Bitmap loadAlbumArt(Long albumId)
	{
		Bitmap cover = null;
		String path = dbHelper.getAlbumArt(albumId.intValue());
		File file = new File(path);
		
		if(!file.exists() || file.isDirectory())
		{
			return cover;
		}
		
		String imageUri = Uri.fromFile(file).toString();
		
		try 
		{
			// Blocks until Glide has decoded the file scaled to the width and height dimension
			// resources read in the constructor.
			cover = (Bitmap) Glide.with(context).load(imageUri).asBitmap().into(width, height).get();
			
			// An empty or zero-sized result falls back to the bundled placeholder cover, which is
			// then cached for this album like a real cover.
			if(cover == null || cover.getWidth() == 0 || cover.getHeight() == 0)
			{
				cover = BitmapFactory.decodeResource(context.getResources(), ResourceHelper.getDrawableId("lib_album_cover"));
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if(cover != null){
			cache.put(albumId, cover);
		}
		
		return cover;
	}
	
	public void setCoverBitmap(View v, Bitmap bitmap, boolean cacheResult)
	{
		if (bitmap != null) 
		{
			try 
			{
				AlbumGridAdapter.AlbumViewHolder tag;
				tag = (AlbumGridAdapter.AlbumViewHolder) v.getTag();
				BitmapDrawable drawable = new BitmapDrawable(v.getResources(), bitmap);
				
				// When cacheResult is true the bitmap is shown at once; otherwise it fades in over
				// 200 ms from an empty drawable.
				if(cacheResult)
				{
					tag.cover.setImageDrawable(drawable);
				}
				else
				{
					BitmapDrawable empty = new BitmapDrawable(v.getResources());
					
					TransitionDrawable td = new TransitionDrawable(new Drawable[] { empty, drawable });

					tag.cover.setImageDrawable(td);
					td.startTransition(200);
				}
			}
			catch (Exception e) 
			{
				Log.e(logTag, e.toString());
				e.printStackTrace();
			}
		}
	}
	
	public void clearCache()
	{
		cache.evictAll();
	}
}
