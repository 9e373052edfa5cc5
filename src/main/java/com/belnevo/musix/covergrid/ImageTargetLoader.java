package com.belnevo.musix.covergrid;

import android.graphics.Bitmap;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.belnevo.musix.covergrid.ImageSearchHelper.ImageInfo;

/**
 * The thumbnail bitmap is used only while pendingLoader is this loader. Clearing pendingLoader turns any
 * later delivery into a no-op.
 */
class ImageTargetLoader extends SimpleTarget<Bitmap>
{
	final TrackImageCallback callback;
	final ImageInfo image;

	ImageTargetLoader(TrackImageCallback callback, ImageInfo image)
	{
		this.callback = callback;
		this.image = image;
	}

	@Override public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation)
	{
		if (InfoTrackFragment.pendingLoader == this)
		{
			image.bitmap = resource;
			InfoTrackFragment.pendingLoader = null;
			new ImageSetupTask(this).execute(image);
		}
	}
}
