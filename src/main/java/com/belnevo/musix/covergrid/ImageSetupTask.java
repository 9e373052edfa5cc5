/*
 * First crop step for a chosen cover. Off the UI thread, the thumbnail bitmap in the ImageInfo is
 * cropped square into InfoTrackFragment.newBitmap. The fragment is then refreshed and Glide is
 * asked for the full-size url.
 */
package com.belnevo.musix.covergrid;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.belnevo.musix.covergrid.ImageSearchHelper.ImageInfo;

class ImageSetupTask extends AsyncTask<ImageInfo, Void, Void>
{
	final ImageTargetLoader loader;
	ImageInfo image;

	ImageSetupTask(ImageTargetLoader loader)
	{
		this.loader = loader;
	}

	@Override protected Void doInBackground(ImageInfo... params)
	{
Log.d("AsyncTask", "InfoTrackFragment 1883 start");
		image = params[0];
		InfoTrackFragment.newBitmap = loader.callback.fragment.cropSquare(image.bitmap);
Log.d("AsyncTask", "InfoTrackFragment 1883 end");
		return null;
	}

	@Override protected void onPostExecute(Void result)
	{
		loader.callback.fragment.refreshUi(InfoTrackFragment.albumCoverPath);

		// Stored before the load starts so ImageTarget can ignore deliveries once a newer target
		// has replaced it.
		InfoTrackFragment.pendingTarget = new ImageTarget(this);
		Glide.with((Activity) InfoTrackFragment.hostActivity)
				.load(image.url)
				.asBitmap()
				.into(InfoTrackFragment.pendingTarget);
	}
}
