/*
 * Second crop step for a cover. On a background thread it replaces InfoTrackFragment.newBitmap
 * with a square crop of the delivered full-size bitmap. Back on the UI thread, it has the fragment
 * refresh using the stored album cover path.
 */
package com.belnevo.musix.covergrid;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

class BitmapCacheTask extends AsyncTask<Void, Void, Void>
{
	final ImageTarget target;
	final Bitmap bitmap;

	BitmapCacheTask(ImageTarget target, Bitmap bitmap)
	{
		this.target = target;
		this.bitmap = bitmap;
	}

	@Override protected Void doInBackground(Void... params)
	{
Log.d("AsyncTask", "InfoTrackFragment 1914 start");
		if (InfoTrackFragment.newBitmap != null)
			InfoTrackFragment.newBitmap = target.setup.loader.callback.fragment.cropSquare(bitmap);
Log.d("AsyncTask", "InfoTrackFragment 1914 end");
		return null;
	}

	@Override protected void onPostExecute(Void result)
	{
		target.setup.loader.callback.fragment.refreshUi(InfoTrackFragment.albumCoverPath);
	}
}
