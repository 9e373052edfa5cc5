/*
 * Scrolls the fragment's scrollContainer to the top edge of its lyrics text, at horizontal offset
 * 0.
 */
package com.belnevo.musix.covergrid;

class ScrollToLyricsRunnable implements Runnable
{
	final LyricsFetchTask task;

	ScrollToLyricsRunnable(LyricsFetchTask task)
	{
		this.task = task;
	}

	@Override public void run()
	{
		task.listener.fragment.scrollContainer.scrollTo(0, task.listener.fragment.lyricsText.getTop());
	}
}
