/*
 * Receives the full-size cover load and acts only while it is still
 * InfoTrackFragment.pendingTarget. A failure sends the callback's list and its next index back to
 * pickCover. A success hides the progress bar and crops through BitmapCacheTask.
 */
package com.belnevo.musix.covergrid;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

class ImageTarget extends SimpleTarget<Bitmap>
{
	final ImageSetupTask setup;

	ImageTarget(ImageSetupTask setup)
	{
		this.setup = setup;
	}

	@Override public void onLoadFailed(Exception e, Drawable errorDrawable)
	{
		if (InfoTrackFragment.pendingTarget == this)
		{
			InfoTrackFragment.pendingTarget = null;
			setup.loader.callback.fragment.pickCover(setup.loader.callback.images, setup.loader.callback.index);
		}
	}

	@Override public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation)
	{
		if (InfoTrackFragment.pendingTarget == this)
		{
			InfoTrackFragment.pendingTarget = null;
			InfoTrackFragment.loadingProgress.setVisibility(View.GONE);
			// A null or zero-sized bitmap is dropped, leaving the thumbnail crop in place.
			if (resource != null && resource.getWidth() > 0 && resource.getHeight() > 0)
				new BitmapCacheTask(this, resource).execute();
		}
	}
}
