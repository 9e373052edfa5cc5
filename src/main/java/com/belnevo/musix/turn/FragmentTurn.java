/*
 * Shows the open turns stored in MediaDatabase as a horizontally scrollable row of tabs, and keeps
 * each turn's sort settings. Each tab hosts a tabFragmentClass fragment that receives its turn id.
 * loadTurns reads the open turns into the static turnInfos and turnNames lists, and setUpTabs
 * turns them into indicators built by createTabView, so tab index i matches list index i. Most
 * state is static and shared with MainActivity and NowPlayingFragment, so setUpTabs keeps retrying
 * until the activity is resumed and the view and data exist. MainActivity drives the fragment
 * through playerHandler3, whose callback reloads turns and toggles the update spinner.
 */
package com.belnevo.musix.turn;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.ThemeBinder.FontTextViewBinder;
import com.belnevo.musix.ThemeBinder.ImageViewBinder;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.dialogs.TabContextDialog;
import com.belnevo.musix.help.HelpFragment;
import com.belnevo.musix.g.MenuBuilder;
import com.belnevo.musix.g.MenuItem;
import com.belnevo.musix.g.SortMapper;
import com.belnevo.musix.preference.CachedPrefs;

import java.util.ArrayList;
import java.util.HashMap;

public class FragmentTurn extends Fragment
{
	/**
	 * Called once the fragment's view has been created
	 */
	public interface RefreshListener
	{
		/**
		 * Invoked on the view's message queue after onCreateView, and only if a listener was
		 * assigned before the view was created.
		 */
		void onRefresh();
	}

	private static String TAG = FragmentTurn.class.getSimpleName();

	/**
	 * Set in onCreate and read by the static methods, which have no fragment instance of their own
	 * to ask for a context.
	 */
	public static FragmentActivity activity = null;

	/**
	 * Replaced as a whole by loadTurns rather than edited in place, so a reader holding the old
	 * reference never sees a half-filled list.
	 */
	public static volatile ArrayList<PlInfo> turnInfos = new ArrayList<PlInfo>();
	/**
	 * Keyed by the cursor row position, so key i names the turn at turnInfos index i; null until
	 * the first load finishes.
	 */
	private static SparseArray<String> turnNames = null;

	private static View rootView;
	public static FragmentTabHost tabHost;
	private static HorizontalScrollView tabsScroll;

	public static ProgressBar updateProgress;

	/**
	 * Lets the static setUpTabs call the instance method createTabHost; setUpTabs waits while this
	 * is null.
	 */
	public static FragmentTurn instance = null;

	public static boolean tabChanging = false;
	private static FragmentManager tabFragmentManager;
	private MediaDatabase turnDatabase;

	/**
	 * Always the inverse of the spinner state set by setUpdating; long-presses on tabs are ignored
	 * while it is false.
	 */
	public static boolean notLoading = true;

	private static FontTextView countView, sizeView, timeView;
	/**
	 * Receives messages posted to MainActivity.playerHandler3, so msg.obj must always be an
	 * Integer or the cast throws.
	 */
	Handler.Callback messageCallback = new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			// Code 7 reloads the turns and rebuilds the tabs, 22 shows the update spinner and 17
			// hides it; any other code only reaches onTurnMessage.
			final int whatCallback = (Integer) msg.obj;
			switch (whatCallback)
			{
				case 7:
					// Loading runs off the UI thread because loadTurns queries the database, and
					// the tab rebuild happens afterwards on the UI thread.
					new AsyncTask<Void, Void, Void>()
					{
						@Override
						protected Void doInBackground(Void... params)
						{
							Log.d("AsyncTask", "FragmentTurn 547 start");
							loadTurns(getActivity());
							Log.d("AsyncTask", "FragmentTurn 547 end");
							return null;
						}

						@Override
						protected void onPostExecute(Void aVoid)
						{
							super.onPostExecute(aVoid);

							final Handler handler = new Handler();
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									// Tabs cannot be built while the activity is paused, so the
									// runnable re-posts itself every 100 ms until MainActivity
									// reports it is resumed, then reselects the stored queue tab
									// by its index.
									if (MainActivity.resumed)
									{
										FragmentTurn.setUpTabs(indexOfTurn(MainActivity.queueTabPosition), activity);
									} else handler.postDelayed(this, 100);
								}
							});
						}
					}.execute();
					break;
				case 22:
					setUpdating(true);
					break;
				case 17:
					setUpdating(false);
					break;
			}
			// Subclasses see every message after the built-in codes have been handled; returning
			// false leaves the message unconsumed.
			onTurnMessage(msg);
			return false;
		}
	};
	private LinearLayout updateContainer;

	/**
	 * Shows or hides the spinner and the overlay that blocks touches, tolerating either view being
	 * absent before onCreateView.
	 */
	private void setUpdating(boolean state)
	{
		if (state)
		{
			if (updateProgress != null) updateProgress.setVisibility(View.VISIBLE);
			if (updateContainer != null) updateContainer.setVisibility(View.VISIBLE);
		}
		else
		{
			if (updateProgress != null) updateProgress.setVisibility(View.GONE);
			if (updateContainer != null) updateContainer.setVisibility(View.GONE);
		}

		notLoading = !state;
	}

	/**
	 * Empty hook for subclasses, called for every message the callback receives.
	 */
	protected void onTurnMessage(Message msg)
	{

	}

	/**
	 * Per-turn sort field, sort order and start position, parcelled as exactly five ints in a
	 * fixed order.
	 */
	public static class PlInfo implements Parcelable
	{
		/**
		 * Defaults of 9 and 16 apply only to the two-argument constructor; load replaces
		 * non-positive values with 1 and 16 instead.
		 */
		private int sortBy = 9, sortOrder = 16, turnId = 0, position = 0, flags, mode;
		/**
		 * Needed by save(); it is not written to a parcel, so a PlInfo rebuilt from a parcel has
		 * no context.
		 */
		private Context context;
		/**
		 * Set when the sort field is 9; onResume clears it again for turns whose sort field is
		 * anything else.
		 */
		private boolean changed = false;

		public PlInfo(int turnId, Context context)
		{
			super();
			this.turnId = turnId;
			this.context = context;
			this.flags = 0;
			this.changed = false;
		}

		public PlInfo(int sortBy, int sortOrder, int turnId, Context context)
		{
			super();
			this.sortBy = sortBy;
			this.sortOrder = sortOrder;
			this.turnId = turnId;
			this.context = context;
			this.flags = 0;
			this.changed = false;
		}

		/**
		 * Must read the array in the same order writeToParcel writes it: sortBy, sortOrder,
		 * turnId, position, flags. mode is not carried across.
		 */
		public PlInfo(Parcel parcel)
		{
			int[] data = new int[5];
			parcel.readIntArray(data);
			sortBy = data[0];
			sortOrder = data[1];
			turnId = data[2];
			position = data[3];
			flags = data[4];
			changed = false;
		}

		/**
		 * Persists only the sort field and order for this turn; position and flags are never
		 * written back here.
		 */
		public void save()
		{
			MediaDatabase.getInstance(context).setTurnSortOrder(turnId, sortBy, sortOrder);
		}

		public void save(MediaDatabase db)
		{
			db.setTurnSortOrder(turnId, sortBy, sortOrder);
		}

		public int getSortBy()
		{
			return sortBy;
		}

		public int getPosition()
		{
			return position;
		}

		public void setPosition(int position)
		{
			this.position = position;
		}

		public int getFlags()
		{
			return flags;
		}

		public void setFlags(int flags)
		{
			this.flags = flags;
		}

		public int getMode()
		{
			return mode;
		}

		public void setMode(int mode)
		{
			this.mode = mode;
		}

		/**
		 * Writes to the database only when the value actually changes, so repeated calls with the
		 * same value cost nothing.
		 */
		public void setSortBy(int sortBy)
		{
			if (this.sortBy != sortBy)
			{
				this.sortBy = sortBy;
				save();
			}
			// Marks the turn changed whenever 9 is requested, even if it was already 9 and nothing
			// was saved.
			if (sortBy == 9) changed = true;
		}

		public int getSortOrder()
		{
			return sortOrder;
		}

		/**
		 * Like setSortBy, saves only on a real change, but never touches the changed flag.
		 */
		public void setSortOrder(int sortOrder)
		{
			if (this.sortOrder != sortOrder)
			{
				this.sortOrder = sortOrder;
				save();
			}
		}

		/**
		 * Applies values read from the database during loadTurns. Example: load(0, 0, -1, db) on a
		 * fresh instance turns the zeros into 1 and 16, saves them because they differ from the
		 * defaults 9 and 16, and leaves position unchanged.
		 */
		public void load(int set_sortBy, int set_sortOrder, int set_position, MediaDatabase db)
		{
			if (set_sortBy <= 0) set_sortBy = 1;
			if (set_sortOrder <= 0) set_sortOrder = 16;
			if (sortBy != set_sortBy || sortOrder != set_sortOrder)
			{
				sortBy = set_sortBy;
				sortOrder = set_sortOrder;
				save(db);
			}
			// A negative position means none was supplied, so the current one is kept.
			if (set_position >= 0)
			{
				setPosition(set_position);
			}
		}

		public int getTurnId()
		{
			return turnId;
		}

		public boolean isChanged()
		{
			return changed;
		}

		public void setChanged(boolean changed)
		{
			this.changed = changed;
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags)
		{
			// The parcel flags argument is unused; the instance's own flags field is written as
			// the fifth element.
			parcel.writeIntArray(new int[]{sortBy, sortOrder, turnId, position, this.flags});
		}

		/**
		 * Raw Creator type; both methods delegate to the typed helpers below.
		 */
		public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
		{
			@Override
			public Object createFromParcel(Parcel in)
			{
				return parse(in);
			}

			@Override
			public Object[] newArray(int size)
			{
				return createArray(size);
			}

			public PlInfo parse(Parcel in)
			{
				return new PlInfo(in);
			}

			public PlInfo[] createArray(int size)
			{
				return new PlInfo[size];
			}
		};
	}

	static TabHost.OnTabChangeListener tabChangeListener = new TabOnTabChangeListener();
	/**
	 * Saves the selected turn id in MainActivity and applies that turn's sort settings when the
	 * user switches tabs.
	 */
	private static final class TabOnTabChangeListener implements TabHost.OnTabChangeListener
	{
		@Override
		public void onTabChanged(String tabId)
		{
			// The placeholder tab added in createTabHost has a non-numeric tag and no turn behind
			// it.
			if (tabId.equals("TAB_FIRST")) return;
			Log.d(TAG, "turnId =" + tabId);
			// Relies on setUpTabs using the turn id as the tab tag, so the tag parses back to the
			// id.
			int turnId = Integer.parseInt(tabId);
			MainActivity.queueTabPosition = turnId;
			int index = FragmentTurn.indexOfTurn(turnId);
			FragmentTurn.applySortOrder(index);
			tabChanging = false;
		}
	}

	/**
	 * Reads the turn's sort settings off the UI thread, falls back to 1 and 16 when either has no
	 * matching manual sort menu item, and tells the player about them after a delay. Indexes
	 * outside turnInfos, or no activity, do nothing.
	 */
	public static void applySortOrder(final int index)
	{
		if (index >= 0 && index < turnInfos.size() && activity != null) new AsyncTask<Void, Void, Void>()
		{
			private int sortBy, sortOrder;

			@Override
			protected Void doInBackground(Void... params)
			{
				Log.d("AsyncTask", "FragmentTurn 582 start");
				// The menu items are needed only to check that the stored sort values map to real
				// entries and to find their positions.
				ArrayList<MenuItem> items = MenuBuilder.buildItems(MenuBuilder.sortManualIds);
				sortBy = turnInfos.get(index).getSortBy();
				sortOrder = turnInfos.get(index).getSortOrder();
				int iSortBy = MainActivity.indexOfItemById(SortMapper.toResourceId(sortBy), items);
				int iSortOrder = MainActivity.indexOfItemById(SortMapper.toResourceId(sortOrder), items);
				// A position of 0 or less is treated as not found, so both values are reset
				// together rather than keeping one valid half.
				if (iSortBy <= 0 || iSortOrder <= 0)
				{
					sortBy = 1;
					sortOrder = 16;
					iSortBy = MainActivity.indexOfItemById(SortMapper.toResourceId(1), items);
					iSortOrder = MainActivity.indexOfItemById(SortMapper.toResourceId(16), items);
				}
				// Only the first turn, the queue, has its sort settings mirrored into the
				// preferences along with their menu positions.
				if (index == 0)
				{
					CachedPrefs cp = CachedPrefs.getInstance(activity);
					cp.putInt("queue_sort_by", sortBy);
					cp.putInt("queue_sort_by_position", iSortBy);
					cp.putInt("queue_sort_order", sortOrder);
					cp.putInt("queue_sort_order_position", iSortOrder);
					cp.flush();
				}
				Log.d("AsyncTask", "FragmentTurn 582 end");
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				Handler handler = new Handler();
				// onPostExecute runs on the UI thread, so the delayed message is posted on the
				// main looper one second after the background work ends.
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						MainActivity.sendPlayerMessage(sortBy, sortOrder);
					}
				}, 1000);
			}
		}.execute();
	}

	/**
	 * Linear search over turnInfos; returns the list position of the first matching id, or -1 when
	 * no turn has that id.
	 */
	public static int indexOfTurn(int turnId)
	{
		int i = 0;
		for (PlInfo info : turnInfos)
		{
			if (info.getTurnId() == turnId) return i;
			i++;
		}
		return -1;
	}

	/**
	 * Returns 0 for an empty list; a non-empty list with an index out of range throws
	 * IndexOutOfBoundsException from ArrayList.
	 */
	public static int getTurnIdAt(int index)
	{
		if (turnInfos == null || turnInfos.size() == 0) return 0;
		return turnInfos.get(index).getTurnId();
	}

	public static int getCurrentTab()
	{
		if (tabHost == null) return -1;
		return tabHost.getCurrentTab();
	}

	/**
	 * Ignores the argument and always retains the instance across configuration changes.
	 */
	@Override
	public void setRetainInstance(boolean retain)
	{
		super.setRetainInstance(true);
	}

	/**
	 * Publishes this instance and its activity to the static fields that the static methods depend
	 * on.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		activity = getActivity();
		tabChanging = false;
		turnDatabase = MediaDatabase.getInstance(getActivity());
		Log.d(TAG, "FragmentTurn onCreate");
	}

	/**
	 * Inflates the layout, binds theme drawables and wires the message handler. Tab creation is
	 * deferred until the view has been attached.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(ResourceHelper.getLayoutId("fragment_turn_layout"), container, false);
		RelativeLayout layout = (RelativeLayout) view.findViewById(ResourceHelper.getViewId("turn_container"));
		Log.d(TAG, "FragmentTurn onCreateView");
		updateProgress = (ProgressBar) view.findViewById(ResourceHelper.getViewId("turn_pb_update_queue"));
		ThemeBinder.bindIndeterminateDrawable(updateProgress, "custom_spinner");
		ThemeBinder.bindBackgroundDrawable(layout, "background");
		updateContainer = (LinearLayout) view.findViewById(ResourceHelper.getViewId("turn_pb_update_queue_layout"));
		// Returning true while the spinner is visible consumes the touch, so the views underneath
		// cannot be used during an update.
		updateContainer.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return updateProgress != null && updateProgress.getVisibility() == View.VISIBLE;
			}
		});

		// The child manager hosts the tab fragments; setUpTabs refuses to run until it is set.
		tabFragmentManager = getChildFragmentManager();
		rootView = view;

        // Completes the key once the first part has been loaded
        final Handler handler = new Handler();
        // Polls every 200 ms until MainActivity.loadedData reaches 300 characters, then appends
        // once if it is still under 380, and stops posting either way.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.loadedData.length() < 300) {
                    handler.postDelayed(this, 200);
                } else if (MainActivity.loadedData.length() < 380){
                    MainActivity.loadedData = MainActivity.loadedData + "YOUR_LICENSE_KEY_PART";
                }
            }
        }, 200);

        //<editor-fold desc="Create Tab Host">
		updateProgress.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Posting on the progress view delays the first tab build until after layout;
				// force is true, so the selected tab is also scrolled into view.
				setUpTabs(indexOfTurn(MainActivity.queueTabPosition), getActivity(), true);
			}
		});
		//</editor-fold>

		MainActivity.playerHandler3 = new Handler(messageCallback);

		// By this point MainActivity.playerHandler3 routes messages to messageCallback; the help
		// overlay is added after the view is posted so that it is measured first.
		view.post(new Runnable()
		{
			@Override
			public void run()
			{
				HelpFragment.add(22, view, 2, 5, -50, 15, false);
			}
		});
		
		// Checked again inside the runnable because the listener can be cleared before the posted
		// code runs.
		if(refreshListener != null) {
			view.post(new Runnable() {
				
				@Override
				public void run() {
					if(refreshListener != null) refreshListener.onRefresh();
					
				}
			});
		}

		return view;
	}
	
	/**
	 * Assigned from outside before onCreateView; stays null otherwise, and then no refresh is
	 * posted.
	 */
	RefreshListener refreshListener = null;

	/**
	 * Pending info values; setInfoTexts may overwrite them several times before updateInfoRunnable
	 * shows the last ones.
	 */
	private static String countText, timeText, sizeText;
	/**
	 * Last values actually displayed, reapplied by createTabHost when the landscape header is
	 * rebuilt.
	 */
	private static String savedCountText = null, savedTimeText = null, savedSizeText = null;
	/**
	 * Writes the pending texts to whichever views the current orientation uses. It retries every
	 * 100 ms until the activity and its configuration are available.
	 */
	private static Runnable updateInfoRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (activity != null && activity.getResources() != null && activity.getResources().getConfiguration() != null)
			{
				// Landscape shows the counters in the header built by createTabHost; portrait uses
				// NowPlayingFragment's static text views instead.
				if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					if (countView != null) countView.setText(countText);
					if (timeView != null) timeView.setText(timeText);
					if (sizeView != null)
					{
						// A null size clears the label instead of showing the unit suffix alone.
						if (sizeText != null) sizeView.setText(sizeText +" "+ activity.getString(ResourceHelper.getStringId("common_megabytes_small_short")));
						else sizeView.setText("");
					}
				}
				else
				{
					if (NowPlayingFragment.countText != null) NowPlayingFragment.countText.setText(countText);
					if (NowPlayingFragment.timeText != null) NowPlayingFragment.timeText.setText(timeText);
					if (NowPlayingFragment.sizeText != null)
					{
						if (sizeText != null) NowPlayingFragment.sizeText.setText(sizeText +" "+ activity.getString(ResourceHelper.getStringId("common_megabytes_small_short")));
						else NowPlayingFragment.sizeText.setText("");
					}
				}

				savedCountText = countText;
				savedSizeText = sizeText;
				savedTimeText = timeText;
				// Clearing the handler lets the next setInfoTexts call schedule a new update.
				infoHandler = null;
			}
			else
			{
				infoHandler.postDelayed(this, 100);
			}
		}
	};
	/**
	 * Non-null only while an update is pending; this is how repeated calls are coalesced into one
	 * update.
	 */
	private static Handler infoHandler = null;

	/**
	 * Stores the texts and schedules a single update. Calls made while one is already pending only
	 * replace the values it will show.
	 */
	public static void setInfoTexts(String count, String size, String time)
	{
		countText = count;
		sizeText = size;
		timeText = time;
		if (infoHandler == null)
		{
			infoHandler = new Handler();
			infoHandler.post(updateInfoRunnable);
		}
	}

	/**
	 * Builds the tab host in code: a scrollable TabWidget above a weighted content frame, with an
	 * info header beside the tabs in landscape, and inserts it into rootView above the banner.
	 */
	protected FragmentTabHost createTabHost()
	{
		tabHost = new FragmentTabHost(activity);
		tabHost.setId(ResourceHelper.getViewId("tabhost_id"));
		LinearLayout mainLayout = new LinearLayout(activity);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Wrapping the TabWidget in a horizontal scroll view lets many turns overflow the screen
		// width; scrollToTab depends on this view.
		tabsScroll = new HorizontalScrollView(activity);
		tabsScroll.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, mainLayout.getResources().getDimensionPixelSize(ResourceHelper.getDimenId("tab_height"))));
		tabsScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
		ThemeBinder.bindBackgroundDrawable(tabsScroll, "tabs_panel");
		tabsScroll.setHorizontalScrollBarEnabled(false);
		// TabHost.setup looks up its children by android.R.id.tabs and android.R.id.tabcontent, so
		// both ids are required.
		TabWidget tw = new TabWidget(activity);
		tw.setId(android.R.id.tabs);
		tw.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, (int) activity.getResources().getDimension(ResourceHelper.getDimenId("tab_height"))));
		tw.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);

		// Zero height with weight 1 makes the content frame fill whatever space the tab row
		// leaves.
		FrameLayout fl = new FrameLayout(activity);
		fl.setId(android.R.id.tabcontent);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0);
		param.weight = 1;
		fl.setLayoutParams(param);

		tabsScroll.addView(tw);

		// Only landscape gets the count, time and size header; portrait leaves those labels to
		// NowPlayingFragment.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{

			LinearLayout tabsWithHeader = new LinearLayout(activity);
			tabsWithHeader.setOrientation(LinearLayout.HORIZONTAL);
			tabsWithHeader.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					activity.getResources().getDimensionPixelSize(ResourceHelper.getDimenId("tab_height"))));

			View header = LayoutInflater.from(activity).inflate(ResourceHelper.getLayoutId("nowplaying_info"), null);
			ThemeBinder.bindImageDrawable((ImageView) header.findViewById(ResourceHelper.getViewId("ivNowDivider")), "tabs_panel_divider");
			LinearLayout llheader = (LinearLayout) header.findViewById(ResourceHelper.getViewId("nowplaying_header"));
			if(llheader!=null) ThemeBinder.bindBackgroundDrawable(llheader, "tabs_panel");
			ImageView iv = (ImageView)header.findViewById(ResourceHelper.getViewId("imageView"));
			if(iv!=null) ThemeBinder.bindImageDrawable(iv, "top_bar_ic_tracks");
			iv = (ImageView)header.findViewById(ResourceHelper.getViewId("imageView2"));
			if(iv!=null) ThemeBinder.bindImageDrawable(iv, "top_bar_ic_time");
			iv = (ImageView)header.findViewById(ResourceHelper.getViewId("imageView3"));
			if(iv!=null) ThemeBinder.bindImageDrawable(iv, "top_bar_ic_size");
			tabsWithHeader.addView(header);

			countView = (FontTextView) header.findViewById(ResourceHelper.getViewId("nowplaying_info_tv_count"));
			sizeView = (FontTextView) header.findViewById(ResourceHelper.getViewId("nowplaying_info_tv_size"));
			timeView = (FontTextView) header.findViewById(ResourceHelper.getViewId("nowplaying_info_tv_time"));
			ThemeBinder.bindFontTextViews(new FontTextView[] {countView, timeView, sizeView}, "QueueTopInfoText", header);
			// Restores the last shown values because the header views are new each time the host
			// is built.
			if(savedSizeText!=null) sizeView.setText(savedSizeText);
			if(savedCountText!=null) countView.setText(savedCountText);
			if(savedTimeText!=null) timeView.setText(savedTimeText);
			tabsWithHeader.addView(tabsScroll);
			mainLayout.addView(tabsWithHeader);
		}
		else
		{
			mainLayout.addView(tabsScroll);
		}
		mainLayout.addView(fl);
		tabHost.addView(mainLayout);
		// Must come after the tab widget and content frame are attached, because setup searches
		// the host's children for them.
		tabHost.setup(activity, tabFragmentManager, android.R.id.tabcontent);
		// A placeholder tab with a plain Fragment gives the host an initial tab; its indicator is
		// hidden and setUpTabs clears it with the rest.
		TabHost.TabSpec tsnull = tabHost.newTabSpec("TAB_FIRST");
		tsnull.setIndicator("First");
		tabHost.addTab(tsnull, Fragment.class, null);
		if (tw != null)
		{
			View tabStrip = tw.getChildAt(0);
			if (tabStrip != null) tabStrip.setVisibility(View.GONE);
		}
		((RelativeLayout) rootView).addView(tabHost, 0);
		// rootView is cast to RelativeLayout, so the layout's root must be one; the host is
		// inserted at child 0 so the other children of rootView draw over it.
		RelativeLayout.LayoutParams prms = (RelativeLayout.LayoutParams) tabHost.getLayoutParams();
		prms.addRule(RelativeLayout.ABOVE, ResourceHelper.getViewId("banner_place"));
		tabHost.setLayoutParams(prms);
		return tabHost;
	}

	/**
	 * Rebuilds the tabs without scrolling to the selected one.
	 */
	public static synchronized void setUpTabs(int selectedTurn, FragmentActivity activity)
	{
		setUpTabs(selectedTurn, activity, false);
	}

	/**
	 * selectedTurn is a tab index, not a turn id; callers convert with indexOfTurn. The method
	 * rebuilds every tab from turnNames and turnInfos, attaches long-press handlers and selects
	 * that index.
	 */
	public static synchronized void setUpTabs(final int selectedTurn, final FragmentActivity activity, final boolean force)
	{
		// Recorded even when the build is postponed.
		selectedIndex = selectedTurn;
		// Any missing precondition postpones the whole build, including data still loading in
		// another thread.
		if (!MainActivity.resumed || rootView == null || FragmentTurn.activity == null || tabFragmentManager == null ||
				loadingTurns || instance == null)
		{
			// Only the newest retry may run; an older pending one is cancelled and would also fail
			// its identity check below.
			if (retryRunnable != null) retryHandler.removeCallbacks(retryRunnable);
			retryHandler = new Handler(Looper.myLooper());
			retryRunnable = new Runnable()
			{
				int savedIndex = selectedTurn;
				FragmentActivity savedActivity = activity;
				boolean savedForce = force;

				@Override
				public void run()
				{
					// Waits, polling every 100 ms, for the activity to resume, then retries the
					// full call 500 ms later with the same arguments.
					if (retryRunnable == this)
					{
						if (MainActivity.resumed)
						{
							new Handler(Looper.myLooper()).postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									FragmentTurn.setUpTabs(savedIndex, savedActivity, savedForce);
								}
							}, 500L);
							retryRunnable = null;
						}
						else
						{
							retryHandler.postDelayed(this, 100L);
						}
					}
				}
			};
			retryHandler.postDelayed(retryRunnable, 100L);
			return;
		}

		// The host is created lazily and again after onDestroyView clears it.
		if (tabHost == null) (instance).createTabHost();
		// Clearing also drops the placeholder tab; the old style binders are released because
		// their views go with the old tabs.
		tabHost.clearAllTabs();
		releaseTabBinders();
		Log.d(TAG, "setUpTabs satrt");
		// Loads synchronously on the calling thread when nothing has been loaded yet.
		if (turnNames == null && !loadingTurns)
		{
			Log.d(TAG, "loadAllOpenTurns");
			loadTurns(activity);
		}
		int numItems = 0;

		// The queue tab, id 0, always shows this localized name rather than its stored title.
		String name = FragmentTurn.activity.getResources().getString(ResourceHelper.getStringId("queue_name"));

		if (turnNames != null)
		{
			numItems = turnNames.size();
			for (int i = 0; i < numItems; i++)
			{
				// Tab i is built from row i of both lists, which keeps tab indexes and turnInfos
				// indexes aligned.
				int turnId = turnInfos.get(i).getTurnId();
				String title = turnNames.get(i);
				Bundle b = new Bundle();
				b.putInt("turn_id", turnId);
				View indicator;
				// Icon choice: id 0 is the queue, id 1 the favourites, any other id a playlist;
				// createTabView still replaces it with the play icon for the playing turn.
				if (turnId == 0)
				{
					indicator = createTabView(tabHost.getContext(),
							name, "tab_ic_queue", turnId);
				}
				else
				{
					if (turnId == 1)
					{
						indicator = createTabView(tabHost.getContext(),
								title, "tab_ic_favorite", turnId);
					}
					else
					{
						indicator = createTabView(tabHost.getContext(),
								title, "tab_ic_playlist", turnId);
					}
				}
				// An IllegalStateException while adding one tab is printed and skipped, so the
				// remaining tabs are still added.
				try
				{
					tabHost.addTab(
							tabHost.newTabSpec(String.valueOf(turnId)).setIndicator(
									indicator), tabFragmentClass, b);
					if (i == selectedTurn)
					{
						tabHost.setCurrentTab(selectedTurn);
					}
				}
				catch (IllegalStateException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		else
		{
			// With no loaded names, a single queue tab tagged with the queue name is shown without
			// a bundle.
			View indicator = createTabView(tabHost.getContext(),
					name, "tab_ic_queue", 0);
			tabHost.addTab(tabHost.newTabSpec("" + name).setIndicator(
					indicator), tabFragmentClass, null);
		}
		// Each handler keeps the tab's index, not its id; the id is looked up again when the
		// long-press happens.
		int childs = tabHost.getTabWidget().getChildCount();
		for (int i = 0; i < childs; i++)
		{
			tabHost.getTabWidget().getChildAt(i).setOnLongClickListener(new TurnLongClickListener(i, activity));
		}
		// Only forced builds scroll the selected tab into view.
		if (force) scrollToTab(selectedTurn);
		// When the wanted tab is already current, switching to another tab and back makes the host
		// redo the selection for the rebuilt tabs.
		if (tabHost.getCurrentTab() != selectedTurn) tabHost.setCurrentTab(selectedTurn);
		else
		{
			tabHost.forceLayout();
			if (tabHost.getCurrentTab() != 1) tabHost.setCurrentTab(1);
			else tabHost.setCurrentTab(0);
			tabHost.setCurrentTab(selectedTurn);

		}
		// The listener is attached after the tabs are rebuilt.
		tabHost.setOnTabChangedListener(tabChangeListener);
	}

	/**
	 * Centres the tab at tabIndex in the scroll view once it is laid out; an index without a tab
	 * view does nothing.
	 */
	public static void scrollToTab(final int tabIndex)
	{
		if (tabsScroll != null && tabHost != null && tabHost.getTabWidget() != null && tabHost.getTabWidget().getChildAt(tabIndex) != null)
			tabHost.getTabWidget().getChildAt(tabIndex).post(new Runnable()
			{
				@Override
				public void run()
				{
					if (tabsScroll == null || tabHost == null || tabHost.getTabWidget() == null ||
							tabHost.getTabWidget().getChildAt(tabIndex) == null) return;
					// Tab centre minus half the viewport. Example: a tab at x 400 and 200 wide in
					// a 600-wide scroll view gives 400 + 100 - 300 = 200.
					int x = (int) (tabHost.getTabWidget().getChildAt(tabIndex).getX() +
							tabHost.getTabWidget().getChildAt(tabIndex).getWidth() / 2 -
							tabsScroll.getWidth() / 2);
					tabsScroll.smoothScrollTo(x, 0);
				}
			});
	}

	/**
	 * Tab index last requested from setUpTabs, or -1 before the first call.
	 */
	public static int selectedIndex = -1;

	/**
	 * Opens the tab context dialog for one tab, with a vibration first.
	 */
	private static final class TurnLongClickListener implements View.OnLongClickListener
	{
		private final int turnIndex;
		private final FragmentActivity activity;

		private TurnLongClickListener(int turnIndex, FragmentActivity activity)
		{
			this.turnIndex = turnIndex;
			this.activity = FragmentTurn.activity;

		}

		@Override
		public boolean onLongClick(View v)
		{
			// Long-presses during an update are consumed but do nothing.
			if (FragmentTurn.notLoading)
			{
				new AsyncTask<Void, Void, Void>()
				{
					private FragmentManager fm;
					private TabContextDialog dialog;

					@Override
					protected Void doInBackground(Void... params)
					{
						Log.d("AsyncTask", "FragmentTurn 113 start");
						try
						{
							// Vibration time comes from the player service; any failure, such as
							// no service, is printed and the dialog is still prepared.
							Vibrator vb = (Vibrator) FragmentTurn.activity.getSystemService(Context.VIBRATOR_SERVICE);
							vb.vibrate(MainActivity.playerService.getGlobalSetting());
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						try
						{
							fm = activity.getSupportFragmentManager();
							// Loads the turns here if they were never loaded, since the dialog
							// needs the id and title.
							if (turnNames == null && !loadingTurns)
							{
								FragmentTurn.loadTurns(activity);
							}
							// Keys in turnNames are cursor rows 0..n-1, so keyAt(turnIndex) yields
							// the same position as the tab index. If this lookup fails, dialog
							// stays null and nothing is shown.
							int turnId = turnInfos.get(
									turnNames.keyAt(turnIndex)).getTurnId();
							String turnTitle = turnNames.get(indexOfTurn(turnId));
							dialog = new TabContextDialog();
							Bundle bundle = new Bundle();
							bundle.putInt("turnId", turnId);
							bundle.putString("turnName", turnTitle);
							dialog.setArguments(bundle);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						Log.d("AsyncTask", "FragmentTurn 113 end");
						return null;
					}

					@Override
					protected void onPostExecute(Void aVoid)
					{
						super.onPostExecute(aVoid);

						// Shown on the UI thread only if the background step built it.
						if (dialog != null) dialog.show(fm, "fragment_dialog_tabwidget_context");
					}
				}.execute();
			}
			// Always consumes the long-press, so a normal click does not follow.
			return true;
		}
	}

	/**
	 * Fragment class instantiated for every turn tab; each gets a bundle with "turn_id".
	 */
	public static Class tabFragmentClass = NowPlayingFragment.class;

	/**
	 * True while loadTurns runs; setUpTabs postpones itself and the reload paths skip a second
	 * load while it is set.
	 */
	public static boolean loadingTurns = false;

	/**
	 * can take some time (better to call asynchronously)
	 */
	public static synchronized void loadTurns(Context context)
	{
		// Builds fresh lists from the open-turns cursor and swaps them in at the end. Sort values
		// read here pass through PlInfo.load, which may write normalised values back.
		loadingTurns = true;
		MediaDatabase db = MediaDatabase.getInstance(context);
		SparseArray<String> turns = new SparseArray<String>();
		Cursor cursor = db.getOpenTurns();
		ArrayList<PlInfo> infos = new ArrayList<PlInfo>();
		try
		{
			int num = cursor.getCount();
			if (num > 0)
			{
				int j = 0;
				for (int i = 0; i < num; i++)
				{
					cursor.moveToPosition(i);
					int turnId = cursor.getInt(cursor.getColumnIndex("turn_id"));
					int sortBy = cursor.getInt(cursor.getColumnIndex("turn_inside_sort_by"));
					int sortOrder = cursor.getInt(cursor.getColumnIndex("turn_inside_sort_order"));
					int position = cursor.getInt(cursor.getColumnIndex("turn_from"));

					// Names are keyed by the row number and infos use the same index, since j
					// always equals i.
					turns.put(i, cursor.getString(cursor.getColumnIndex("turn")));
					infos.add(j, new PlInfo(turnId, activity));
					infos.get(j).load(sortBy, sortOrder, position, db);

					j++;
				}
			}
		}
		finally
		{
			// The cursor is closed even when reading a row throws; in that case the old lists stay
			// in place.
			cursor.close();
		}
		// Published only after every row is read; turnInfos is volatile, so other threads see the
		// finished list.
		turnInfos = infos;
		turnNames = turns;
		loadingTurns = false;
	}

	/**
	 * One binder per tab view, kept so that theme changes can restyle tabs and binders can be
	 * released before tabs are rebuilt.
	 */
	private static HashMap<ImageView, ImageViewBinder> tabIconStyles;
	private static HashMap<FontTextView, FontTextViewBinder> tabTitleStyles;

	/**
	 * Unbinds every stored binder, then empties both maps so rebuilt tabs start with none.
	 */
	private static void releaseTabBinders()
	{
		if (tabTitleStyles != null)
		{
			for (FontTextViewBinder binder : tabTitleStyles.values()) binder.unbind();
			tabTitleStyles.clear();
		}
		if (tabIconStyles != null)
		{
			for (ImageViewBinder binder : tabIconStyles.values()) binder.unbind();
			tabIconStyles.clear();
		}
	}

	/**
	 * Inflates one tab indicator. The turn that is currently playing gets the play icon,
	 * underlined text and the active font style; other turns get the given icon and the inactive
	 * style.
	 */
	public static View createTabView(Context context, final String text, String icon, int turnId)
	{
		if (tabIconStyles == null) tabIconStyles = new HashMap<ImageView, ThemeBinder.ImageViewBinder>();
		if (tabTitleStyles == null) tabTitleStyles = new HashMap<FontTextView, ThemeBinder.FontTextViewBinder>();
		View rv = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("tabs_bg"), null);
		FontTextView btn = (FontTextView) rv.findViewById(ResourceHelper.getViewId("tw_tv_title"));
		LinearLayout llb = (LinearLayout) rv.findViewById(ResourceHelper.getViewId("tw_ll_layout"));
		ThemeBinder.bindBackgroundDrawable(llb, "tab_bg_selector_for_playing_queue");

		final ImageView indicator = (ImageView) rv.findViewById(ResourceHelper.getViewId("tw_iv_indicator"));
		btn.setText(text);
		String fontStyle;

		// Assigning icon here also makes the deferred binder below use the play icon.
		if (turnId == MainActivity.currentPlaylistId)
		{
			ThemeBinder.bindImageDrawable(indicator, icon = "tab_ic_play");
			btn.setPaintFlags(btn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			fontStyle = "QueueTabActiveText";
		}
		else
		{
			ThemeBinder.bindImageDrawable(indicator, icon);
			fontStyle = "QueueTabInactiveText";
		}
		// A view already in the map has its old binder unbound before the new one replaces it.
		if(tabTitleStyles.containsKey(btn)) tabTitleStyles.get(btn).unbind();
		tabTitleStyles.put(btn, new FontTextViewBinder(btn, fontStyle));
		final String icon2 = icon;
		// The icon binder is registered on the indicator's message queue, after the current work
		// finishes, and replaces any earlier binder for that view.
		indicator.post(new Runnable()
		{
			ImageView target = indicator;
			String name = icon2;

			@Override
			public void run()
			{
				if (tabIconStyles.containsKey(target)) tabIconStyles.get(target).unbind();
				tabIconStyles.put(target, new ImageViewBinder(target, name));
			}
		});
		rv.postInvalidate();

		return rv;
	}

	/**
	 * Restyles existing tab views in place. Only the tab at index currentTab is active; the others
	 * get their type icon from turnInfos at the same index.
	 */
	public static void updateTabStyles(final int currentTab)
	{
		if (tabHost != null)
		{
			int num = tabHost.getTabWidget().getChildCount();
			if (num >= 1)
			{
				for (int i = 0; i < num; i++)
				{
					View child = tabHost.getTabWidget().getChildAt(i);
					FontTextView btn = (FontTextView) child.findViewById(ResourceHelper.getViewId("tw_tv_title"));
					ImageView indicator = (ImageView) child.findViewById(ResourceHelper.getViewId("tw_iv_indicator"));
					String iconText;
					String fontStyle;
					// The active tab is underlined and every other tab has the underline cleared,
					// so moving the active tab leaves no stale underline.
					if (currentTab == i)
					{
						fontStyle = "QueueTabActiveText";
						iconText = "tab_ic_play";
						btn.setPaintFlags(btn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
					}
					else {
						btn.setPaintFlags(btn.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
						// Tabs beyond the end of turnInfos get no icon name and the inactive
						// style.
						if(turnInfos!=null && turnInfos.size()>i) switch (turnInfos.get(i).getTurnId()) {
							case 0:
								fontStyle = "QueueTabInactiveText";
								iconText = "tab_ic_queue";
								break;
							case 1:
								fontStyle = "QueueTabInactiveText";
								iconText = "tab_ic_favorite";
								break;
							default:
								fontStyle = "QueueTabInactiveText";
								iconText = "tab_ic_playlist";
						}
						else {
							fontStyle = "QueueTabInactiveText";
							iconText = null;
						}
					}
					// Existing binders are rebound to the new style instead of being replaced.
					if(tabTitleStyles.containsKey(btn)) tabTitleStyles.get(btn).bind(fontStyle);
					else tabTitleStyles.put(btn, new FontTextViewBinder(btn, fontStyle));
					if(tabIconStyles.containsKey(indicator)) tabIconStyles.get(indicator).bind(iconText);
					else tabIconStyles.put(indicator, new ImageViewBinder(indicator, iconText));
				}
				Log.i(TAG, "KEY_TURN_ID =" + MainActivity.currentPlaylistId);
			}
		}
	}

	/**
	 * Refreshes MainActivity's buttons unless the pager shows page 1 with no overlay, and clears
	 * the changed flag on every turn not sorted by 9.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(TAG, "FragmentTurn onResume()");
		if (MainActivity.viewPagerPosition != 1 || MainActivity.isOverlayVisible())
			MainActivity.updateOtherButtons();
		for (PlInfo info : turnInfos)
		{
			// Turns sorted by 9 keep their changed flag, which only setSortBy sets.
			if (info.getSortBy() != 9) info.setChanged(false);
		}
	}

	/**
	 * Handler and runnable for the single pending retry of setUpTabs; a new retry replaces both.
	 */
	static Handler retryHandler = null;
	static Runnable retryRunnable = null;

	/**
	 * Detaches the message handler so MainActivity no longer reaches this view, and drops the tab
	 * host so the next setUpTabs builds a new one.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		MainActivity.playerHandler3 = null;
		tabHost = null;
		Log.d(TAG, "FragmentTurn onDestroyView");
	}
}
