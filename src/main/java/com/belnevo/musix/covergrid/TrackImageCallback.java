/*
 * Acts on checkIsImage's verdict for one candidate. For an image, it records the size and format
 * on the fragment and loads the thumbnail with Glide into a new ImageTargetLoader held as
 * pendingLoader. For a non-image, the fragment picks again from the next index.
 */
package com.belnevo.musix.covergrid;

import android.app.Activity;

import com.bumptech.glide.Glide;
import com.belnevo.musix.covergrid.ImageSearchHelper.ImageCheckCallback;
import com.belnevo.musix.covergrid.ImageSearchHelper.ImageInfo;

import java.util.ArrayList;

class TrackImageCallback implements ImageCheckCallback
{
	final ArrayList<ImageInfo> images;
	final InfoTrackFragment fragment;
	final ImageInfo current;
	final ImageInfo image;
	final int startIndex;
	int index;

	TrackImageCallback(InfoTrackFragment fragment, ImageInfo image, int start, ArrayList<ImageInfo> images)
	{
		this.fragment = fragment;
		this.image = image;
		startIndex = start;
		this.images = images;

		current = this.image;
		// One past the candidate, e.g. start 3 gives 4, so retries begin after the rejected entry.
		index = startIndex + 1;
	}

	@Override public void onCheckResult(boolean res)
	{
		if (res)
		{
			fragment.coverSizeText = current.size;
			fragment.coverSourceFormat = current.mimeType;
			InfoTrackFragment.pendingLoader = new ImageTargetLoader(this, current);
			try
			{
				Glide.with((Activity) InfoTrackFragment.hostActivity)
						.load(current.thumbUrl)
						.asBitmap()
						.into(InfoTrackFragment.pendingLoader);
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
		}
		else
			fragment.pickCover(images, index);
	}
}
