/*
 * Adds a searched list of items to queue queueIndex in MediaDatabase off the main thread, then
 * brings that queue to the front. onPreExecute messages playerHandler3 and empties the now-playing
 * queue view. doInBackground keeps all items or only checked ones, numbers them after the queue's
 * highest position, writes them with setTurnSongs and publishes the list into
 * MainActivity.itemsByPage. onPostExecute selects the queue's tab, retrying until the activity is
 * resumed, then starts a SortHelper sort whose callback fires the PrepareListener.
 */
package com.belnevo.musix;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.dragndrop.DragSortListView;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.turn.FragmentTurn;
import com.belnevo.musix.turn.NowPlayingFragment;

import java.util.ArrayList;

public class PrepareMusicListAfterSearchTask extends AsyncTask<ArrayList<Item>, Integer, Void> {

    private int songIndex;
    private int queueIndex = 0;
    private static final String logTag = PrepareMusicListAfterSearchTask.class.getSimpleName();

    private int startIndex;
    private int endIndex;

    private MediaDatabase library;
    private ArrayList<Item> items;
    private ArrayList<Item> filteredItems;
    private int[] positions;
    private long[] itemIds;
    private long[] resultIds;
    private int count;
    private boolean checkedOnly;
    private Context context;

    private PrepareListener listener;

    public PrepareMusicListAfterSearchTask(int songIndex, Context context, int queueIndex,
                                           int startIndex, int endIndex, boolean checkedOnly) {
        this.songIndex = songIndex;
        this.context = context;
        this.queueIndex = queueIndex;
        // Set on the calling thread at construction, before the task runs; doInBackground may
        // later replace it with the filtered index.
        MainActivity.currentIndex = songIndex;
        this.checkedOnly = checkedOnly;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public void setListener(PrepareListener l) {
        this.listener = l;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Failures here are printed and ignored, so the background work still runs.
        try {
            if (MainActivity.playerHandler3 != null) {
                Message message = new Message();
                message.obj = 22;
                MainActivity.playerHandler3.sendMessage(message);
            }

            if (NowPlayingFragment.queueAdapter != null) {
                NowPlayingFragment.queueAdapter.clear();
            }

            if (NowPlayingFragment.queueList != null) {
                ((DragSortListView) NowPlayingFragment.queueList.getRefreshableView()).setAdapter(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Void doInBackground(ArrayList<Item>... args) {

        Log.d("AsyncTask", "AsyncTaskPrepareMusicListAfterSearch 21 start");
        library = MediaDatabase.getInstance(context);
        items = args[0];

        filteredItems = new ArrayList();

        count = items.size();
        int filteredSongIndex = 0;
        Item item;
        // filteredSongIndex counts kept items before songIndex, giving the song's index in the
        // filtered list. Example: checked indexes {1,3,4} and songIndex 3 keep index 1 before it,
        // so the song becomes index 1.
        for (int i = 0; i < count; i++) {
            // Bit 1 of the track number marks an item selected for the queue
            if ((items.get(i).getTrackNumber() & 1) > 0 || !checkedOnly) {
                item = items.get(i);
                filteredItems.add(item);
                if (i < songIndex) {
                    filteredSongIndex++;
                }

                // Works on args[0] itself, so zeroing the track number also clears the caller's
                // checked bit on each kept item.
                item.setYear(0);
                item.setTrackNumber(0);
            }
        }
        count = filteredItems.size();

        // Only remapped for checked-only runs; a negative songIndex stays as is.
        if (checkedOnly && songIndex >= 0) {
            MainActivity.currentIndex = filteredSongIndex;
            songIndex = filteredSongIndex;
        }

        try {
            // A null playerService takes the else branch, starting the timer and publishing the
            // pause drawable.
            if (MainActivity.playerService != null && !MainActivity.playerService.isPlaying()) {
                this.publishProgress(ResourceIds.getDrawableId("sidebar_btn_play"));
            } else {
                if (FragmentPlayer.timer == null) {
                    FragmentPlayer.startTimer();
                }

                this.publishProgress(ResourceIds.getDrawableId("sidebar_btn_pause"));
            }
        } catch (RemoteException e) {
            e.printStackTrace();

            // A dead service connection is re-established; queue writing below still proceeds.
            MainActivity.reconnectService();
        }

        try {
            // Example: highest position 7 and three items gives positions 8, 9, 10.
            int uniquePosInTurn = library.getMaxTurnPosition(queueIndex) + 1;

            itemIds = new long[count];
            positions = new int[count];
            resultIds = new long[count];

            for (int i = 0; i < count; i++) {
                item = filteredItems.get(i);
                itemIds[i] = item.getId();

                positions[i] = uniquePosInTurn + i;
            }

            if(FragmentTurn.turnInfos != null) {
                // A negative index from indexOfTurn throws inside this try and is logged like any
                // other failure here.
                FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(queueIndex)).setPosition(MainActivity.currentPageIndex);
            }

            // Returns one value per id, in order, which is stored as that item's duration.
            resultIds = library.setTurnSongs(checkedOnly, MainActivity.currentPageIndex,
                    itemIds, queueIndex, positions, 0, 0);

            for (int i = 0; i < count; i++) {
                filteredItems.get(i).setDuration(resultIds[i]);
            }

            if (queueIndex == 0) {
                MainActivity.currentPlaylistId = queueIndex;
            }

            // Same lock as PrepareMusicListTask, so writes to itemsByPage from the two tasks do
            // not overlap.
            synchronized (PrepareMusicListTask.class) {
                MainActivity.itemsByPage.put(queueIndex, filteredItems);
            }
        } catch (Exception e) {
            Log.e(logTag, "ERROR:::" + e.getMessage());
            e.printStackTrace();
        }

        Log.d("AsyncTask", "AsyncTaskPrepareMusicListAfterSearch 21 end");

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... result) {
        super.onProgressUpdate(result);
    }

    @Override
    protected void onPostExecute(Void result) {

        if (MainActivity.playerHandler3 != null) {
            Message message = new Message();
            message.obj = 17;
            MainActivity.playerHandler3.sendMessage(message);
        }

        MainActivity.currentPlaylistId = queueIndex;
        FragmentTurn.updateTabStyles(FragmentTurn.indexOfTurn(queueIndex));
        MainActivity.queueTabPosition = queueIndex;

        // The tab switches immediately only while the activity is resumed. Otherwise a main-looper
        // check repeats every 100 ms while the activity stays paused or tabHost is null, and stops
        // once the activity is finishing.
        if (FragmentTurn.tabHost != null && FragmentTurn.tabHost.getCurrentTab() != FragmentTurn.indexOfTurn(queueIndex) && MainActivity.resumed) {
            FragmentTurn.tabHost.setCurrentTab(FragmentTurn.indexOfTurn(queueIndex));
        } else if (FragmentTurn.tabHost != null && FragmentTurn.tabHost.getCurrentTab() != FragmentTurn.indexOfTurn(queueIndex)){
            // Retry until the activity is resumed
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The finishing check applies only when context is an Activity; with any other
                    // context, retries continue until tabHost is non-null and the activity is
                    // resumed.
                    if (context instanceof Activity && ((Activity) context).isFinishing()) {
                        return;
                    }
                    if (FragmentTurn.tabHost != null && MainActivity.resumed) {
                        FragmentTurn.tabHost.setCurrentTab(FragmentTurn.indexOfTurn(queueIndex));
                    } else {
                        handler.postDelayed(this, 100);
                    }
                }
            }, 100);
        }

        Log.i(logTag, "onPost = " + songIndex);
        Log.i(logTag, "onPost ActivityMain.currentSongIndex  = " +  MainActivity.currentIndex);

        int turnIndex = FragmentTurn.indexOfTurn(queueIndex);
        // Guards against a queue absent from the tab list, where indexOfTurn is negative.
        if (turnIndex >= 0) FragmentTurn.turnInfos.get(turnIndex).setChanged(false);

        if (MainActivity.isScanPending) {
            library.setTurnFromDefault(0, 1);
            NowPlayingFragment.updateSourceBar();
        }

        SortHelper t1 = new SortHelper(context);
        t1.setListener(new SortHelper.SortListener() {
            @Override
            public void onSortChanged(int displayOption) {
                if (listener != null) {
                    listener.onPrepared();
                }
            }
        });

        // onPrepared is reached only through this sort's onSortChanged callback.
        t1.startSortAt(startIndex, endIndex, queueIndex, songIndex);
    }

    public interface PrepareListener {
        void onPrepared();
    }
}
