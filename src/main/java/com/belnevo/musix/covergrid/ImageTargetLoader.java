package com.belnevo.musix.covergrid;

import android.graphics.Bitmap;

import com.a.a.h.a.c_2;
import com.a.a.h.b.g;
import com.belnevo.musix.covergrid.ImageSearchHelper.ImageInfo;

/**
 * The thumbnail bitmap is used only while pendingLoader is set. Clearing pendingLoader turns any
 * later delivery into a no-op.
 */
class ImageTargetLoader extends g<Bitmap>
{
	final TrackImageCallback callback;
	final ImageInfo image;

	ImageTargetLoader(TrackImageCallback callback, ImageInfo image)
	{
		this.callback = callback;
		this.image = image;
	}

	@Override public void a(Bitmap resource, c_2<? super Bitmap> glideAnimation)
	{
		if (InfoTrackFragment.pendingLoader != null)
		{
			image.bitmap = resource;
			InfoTrackFragment.pendingLoader = null;
			new ImageSetupTask(this).execute(image);
		}
	}
}
