/*
 * Fetches lyrics for an artist and title off the UI thread, then restores the lyrics view and
 * shows the text or a no-lyrics message. Found lyrics are saved for the listener's track in
 * MediaDatabase, and the view scrolls to the text.
 */
package com.belnevo.musix.covergrid;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.belnevo.musix.LyricsFetcher;
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.database.MediaDatabase;

class LyricsFetchTask extends AsyncTask<String, Void, Void>
{
	final LyricsClickListener listener;
	String lyrics = null;

	LyricsFetchTask(LyricsClickListener listener)
	{
		this.listener = listener;
	}

	@Override protected Void doInBackground(String... params)
	{
Log.d("AsyncTask", "InfoTrackFragment 2453 start");
		lyrics = new LyricsFetcher().fetchLyrics(params[0], params[1]);
Log.d("AsyncTask", "InfoTrackFragment 2453 end");
		return null;
	}

	@Override protected void onPostExecute(Void result)
	{
		listener.progressBar.setVisibility(View.GONE);
		listener.fragment.lyricsText.setVisibility(View.VISIBLE);
		// An empty result or the literal text null counts as missing and is not saved.
		if (lyrics == null || lyrics.length() <= 0 || lyrics.equals("null"))
			listener.fragment.lyricsText.setText(ResourceIds.getStringId("info_track_lyrics_no_lyrics"));
		else
		{
			listener.fragment.lyricsText.setText(lyrics);
			MediaDatabase.getInstance(InfoTrackFragment.hostActivity).setLyrics(listener.trackId, lyrics);
		}

		listener.fragment.lyricsText.post(new ScrollToLyricsRunnable(this));

		// Any click listener on the text is removed, so a later tap on it does nothing.
		listener.fragment.lyricsText.setOnClickListener(null);
	}
}
