/*
 * On click, while both artist and title are non-null, shows the progress bar in place of the
 * lyrics text and starts a LyricsFetchTask. That task reaches the views and track id through this
 * listener.
 */
package com.belnevo.musix.covergrid;

import android.view.View;
import android.widget.ProgressBar;

class LyricsClickListener implements View.OnClickListener
{
	final InfoTrackFragment fragment;
	final ProgressBar progressBar;
	final long trackId;

	LyricsClickListener(InfoTrackFragment fragment, ProgressBar progressBar, long trackId)
	{
		this.fragment = fragment;
		this.progressBar = progressBar;
		this.trackId = trackId;
	}

	@Override public void onClick(View v)
	{
		if (InfoTrackFragment.artist != null && InfoTrackFragment.title != null)
		{
			progressBar.setVisibility(View.VISIBLE);
			fragment.lyricsText.setVisibility(View.GONE);
			new LyricsFetchTask(this).execute(InfoTrackFragment.artist, InfoTrackFragment.title);
		}
	}
}
