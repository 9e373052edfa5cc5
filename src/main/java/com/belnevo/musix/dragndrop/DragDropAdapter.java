package com.belnevo.musix.dragndrop;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnevo.musix.MainActivity;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.ResourceIds;

import java.util.List;

/**
 * Adapter of a turn's rows (the queue and the playlist tabs) for a DragSortListView. It works on
 * the list it is given (MainActivity.itemsByPage's page), so remove/insert after a drop reorder
 * that page itself. Rows show position, title, artist, duration and the favorite mark; the status
 * flags of the Item field model decide the look: bit 0 selected (the row is checked), bit 2
 * switched off (the row is dimmed). The playing row shows the player's progress while polling.
 */
public class DragDropAdapter<T extends Item> extends ArrayAdapter<T>
{
	private final LayoutInflater inflater;
	private final int layoutResId;
	private final List<T> items;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	private boolean progressInitialized;
	private int progressMax = 1;
	private int pollInterval = -1;

	private final Runnable refreshRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			notifyDataSetChanged();
		}
	};

	private final Runnable pollRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (pollInterval < 0)
			{
				return;
			}
			// Rows are not rebound while the list scrolls; the next tick catches up.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
			{
				notifyDataSetChanged();
			}
			handler.postDelayed(this, pollInterval);
		}
	};

	public DragDropAdapter(Context context, int layoutResId, List<T> items)
	{
		super(context, layoutResId, items);
		this.inflater = LayoutInflater.from(context);
		this.layoutResId = layoutResId;
		this.items = items;
	}

	/**
	 * Rebinds the rows once, ms milliseconds from now; a refresh already waiting is replaced.
	 */
	public void refreshDelayed(int ms)
	{
		handler.removeCallbacks(refreshRunnable);
		handler.postDelayed(refreshRunnable, ms);
	}

	/**
	 * Rebinds the rows every ms milliseconds until stopProgressPolling, so the playing row's
	 * progress moves.
	 */
	public void startProgressPolling(int ms)
	{
		handler.removeCallbacks(pollRunnable);
		pollInterval = ms;
		handler.post(pollRunnable);
	}

	public void stopProgressPolling()
	{
		pollInterval = -1;
		handler.removeCallbacks(pollRunnable);
	}

	/**
	 * false makes the next bind of the playing row read the track length again and start its
	 * progress from the player's position.
	 */
	public void setProgressInitialized(boolean initialized)
	{
		progressInitialized = initialized;
	}

	/**
	 * The list's scroll state (AbsListView.OnScrollListener); polling skips rebinding while it is
	 * not idle.
	 */
	public void setDropPosition(int scrollState)
	{
		this.scrollState = scrollState;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView == null)
		{
			convertView = inflater.inflate(layoutResId, parent, false);
			holder = new ViewHolder();
			holder.position = (TextView) convertView.findViewById(ResourceIds.getViewId("item_tv_position"));
			holder.title = (TextView) convertView.findViewById(ResourceIds.getViewId("item_tv_title"));
			holder.artist = (TextView) convertView.findViewById(ResourceIds.getViewId("item_tv_artist"));
			holder.duration = (TextView) convertView.findViewById(ResourceIds.getViewId("item_tv_duration"));
			holder.favorite = (ImageView) convertView.findViewById(ResourceIds.getViewId("item_iv_favorites"));
			holder.progress = (ProgressBar) convertView.findViewById(ResourceIds.getViewId("item_pb_progress"));
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		Item item = items.get(position);
		if (holder.position != null)
		{
			holder.position.setText(String.valueOf(position + 1));
		}
		if (holder.title != null)
		{
			holder.title.setText(item.getTitle());
		}
		if (holder.artist != null)
		{
			holder.artist.setText(item.getArtist());
		}
		if (holder.duration != null)
		{
			holder.duration.setText(MiscUtils.formatDuration(item.getSize()));
		}
		if (holder.favorite != null)
		{
			holder.favorite.setVisibility(item.getFavoriteState() == 1 ? View.VISIBLE : View.INVISIBLE);
		}
		if (convertView instanceof Checkable)
		{
			((Checkable) convertView).setChecked((item.getFlags() & 1) != 0);
		}
		convertView.setAlpha((item.getFlags() & 4) != 0 ? 0.4f : 1f);
		if (holder.progress != null)
		{
			bindProgress(holder.progress, item);
		}
		return convertView;
	}

	/**
	 * The progress bar shows only on the row the player is on (play state 1 playing, 2 paused).
	 */
	private void bindProgress(ProgressBar progress, Item item)
	{
		if (item.getState() == 0 || MainActivity.playerService == null)
		{
			progress.setVisibility(View.INVISIBLE);
			return;
		}
		progress.setVisibility(View.VISIBLE);
		try
		{
			if (!progressInitialized)
			{
				progressMax = Math.max(1, MainActivity.playerService.getTrackDuration());
				progressInitialized = true;
			}
			progress.setMax(progressMax);
			progress.setProgress(MainActivity.playerService.getPlaybackPosition());
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	static class ViewHolder
	{
		TextView position;
		TextView title;
		TextView artist;
		TextView duration;
		ImageView favorite;
		ProgressBar progress;
	}
}
