/*
 * Rebuilds queue queueIndex in MediaDatabase from a list of items off the main thread, then shows
 * it. doInBackground keeps all items or only those whose track number has bit 1 set, clears that
 * bit in the caller's list, and records the queue's source. It then inserts the kept ids after the
 * current highest position, builds summary texts and publishes the list into
 * MainActivity.itemsByPage. onProgressUpdate swaps the sidebar play/pause drawables. onPostExecute
 * refreshes library adapters, starts a SortHelper sort, selects the queue's tab, messages
 * playlistHandler and sets the info texts before calling the OnFinishedListener. The context must
 * be a FragmentActivity.
 */
package com.belnevo.musix;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.belnevo.musix.audiolibscreen.ArtistAlbumLibraryFragment;
import com.belnevo.musix.audiolibscreen.AudioLibFragment;
import com.belnevo.musix.audiolibscreen.AudioLibFragment2;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.turn.FragmentTurn;
import com.belnevo.musix.turn.NowPlayingFragment;

import java.io.File;
import java.util.ArrayList;

public class PrepareMusicListTask extends AsyncTask<ArrayList<Item>, String, Void> {

    private ArrayList<Item> items;
    private Context context;
    private FragmentActivity activity;
    private int songIndex;
    private int queueIndex = 0;
    private String logTag = PrepareMusicListTask.class.getSimpleName();
    private boolean checkedOnly;
    private String query;

    private int startIndex = 0;
    private int endIndex = 0;

    private String queueSummary;
    private String totalSize;
    private String totalDuration;

    private MediaDatabase library;

    /** Told once onPostExecute has put the list in place and started its sort. */
    public interface OnFinishedListener {
        void onFinished();
    }

    private OnFinishedListener onFinishedListener;

    public void setOnFinishedListener(OnFinishedListener listener) {
        onFinishedListener = listener;
    }

    public PrepareMusicListTask(int songIndex, Context context, int queueIndex,
                                int startIndex, int endIndex, boolean checkedOnly, String query) {


        this.songIndex = songIndex;
        this.context = context;
        // Throws ClassCastException for any context that is not a FragmentActivity.
        this.activity = (FragmentActivity) context;
        this.queueIndex = queueIndex;
        this.checkedOnly = checkedOnly;

        this.startIndex = startIndex;
        this.endIndex = endIndex;

        this.query = query;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(ArrayList<Item>... args) {

        Log.d("AsyncTask", "AsyncTaskPrepareMusicList 22 start");
        library = MediaDatabase.getInstance(context);

        // Filtering reads this list, while the checked-bit clear below writes to itemsFromArgs,
        // which is args[0] itself.
        items = MainActivity.copyItems(args[0]);
        int allItemsCount = items.size();

        // Sized by the full count and filled at each item's original index i, so slots of skipped
        // items stay null or 0.
        String[] itemsPath = new String[allItemsCount];
        String[] itemsAlbum = new String[allItemsCount];
        String[] itemsTitle = new String[allItemsCount];
        String[] itemsArtist = new String[allItemsCount];
        String[] itemsMimeType = new String[allItemsCount];
        int[] itemsSize = new int[allItemsCount];
        long[] itemIds = new long[allItemsCount];

        Item ti;

        ArrayList<Item> filteredItems = new ArrayList();

        int filteredSongIndex = 0;
        ArrayList<Item> itemsFromArgs = args[0];

        for(int i = 0; i < items.size(); i++) {
            // Bit 1 of the track number marks an item selected for the queue
            if((items.get(i).getTrackNumber() & 1) > 0 || !checkedOnly) {
                filteredItems.add(items.get(i));
                if(i < songIndex) {
                    filteredSongIndex++;
                }

                ti = items.get(i);

                itemsPath[i] = ti.getPath();
                itemsAlbum[i] = ti.getAlbum();
                itemsTitle[i] = ti.getTitle();
                itemsArtist[i] = ti.getArtist();
                itemsMimeType[i] = ti.getMimeType();
                itemsSize[i] = (int) ti.getSize();
                itemIds[i] = ti.getId();

                if(checkedOnly) {
                    // Clears only bit 1 and keeps the other bits, e.g. 5 becomes 4.
                    itemsFromArgs.get(i).setTrackNumber(itemsFromArgs.get(i).getTrackNumber() & ~1);
                }
            }
        }

        allItemsCount = filteredItems.size();

        if(checkedOnly && songIndex >= 0) {
            MainActivity.currentIndex = filteredSongIndex;
            songIndex = filteredSongIndex;
        }

        try {
            // A null playerService takes the else branch, starting the timer and publishing the
            // pause drawable.
            if (MainActivity.playerService != null && !MainActivity.playerService.isPlaying()) {
                this.publishProgress("sidebar_btn_play");
            } else {
                if (FragmentPlayer.timer == null) {
                    FragmentPlayer.startTimer();
                }

                this.publishProgress("sidebar_btn_pause");
            }
        }
        catch (RemoteException e) {
            Log.e(logTag, "ERROR:::" + e.getMessage());
            e.printStackTrace();

            // Reconnects after a dead service; the queue rebuild below still runs.
            MainActivity.reconnectService();
        }

        try {
            if (queueIndex == 0) {
                // Only queue 0 is emptied first; for other queues the new items follow the tracks
                // already there.
                library.removeAllTracksFromQueue(queueIndex);
                MainActivity.currentPlaylistId = queueIndex;
            }
        }
        catch (Exception e){
            Log.e(logTag, "ERROR:::" + e.getMessage());
            e.printStackTrace();
        }

        // Three cases: checked-only runs reset the source record; a non-empty query on page 5
        // records that query; everything else records the current page as the default source.
        if(checkedOnly){
            library.resetTurnFrom(queueIndex);
        }
        else if(query != null && query.length() > 0 && MainActivity.currentPageIndex == 5) {
            library.setTurnFrom(queueIndex, MainActivity.currentPageIndex, -1, query);
        }
        else { library.setTurnFromDefault(queueIndex, MainActivity.currentPageIndex);}

        if(FragmentTurn.turnInfos != null) {
            FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(queueIndex)).setPosition(MainActivity.currentPageIndex);
        }

        int uniquePosInTurn;
        // Example: highest position 7 with three kept items gives 8, 9, 10.
        uniquePosInTurn = library.getMaxTurnPosition(queueIndex) + 1;

        long[] cItems = new long[allItemsCount];
        int[] trackNumbers = new int[allItemsCount];
        for(int i = 0; i < allItemsCount; i++) {
            cItems[i] = filteredItems.get(i).getId();
            trackNumbers[i] = uniquePosInTurn + i;
        }

        // One value per id, in order; each is stored as the matching item's duration.
        long[] durations = library.insertTurnSupport(cItems, queueIndex, trackNumbers, 0, 0);
        for(int i = 0; i < allItemsCount; i++) {
            filteredItems.get(i).setDuration(durations[i]);
            // Year and track number are zeroed on the kept items, so they carry no checked bit
            // into the queue.
            filteredItems.get(i).setYear(0);
            filteredItems.get(i).setTrackNumber(0);
        }


        computeSummary();

        // Same lock as PrepareMusicListAfterSearchTask, so writes to itemsByPage from the two
        // tasks do not overlap.
        synchronized (PrepareMusicListTask.class) {
            MainActivity.itemsByPage.put(queueIndex, filteredItems);
        }

        Log.d("AsyncTask", "AsyncTaskPrepareMusicList 22 end");

        return null;
    }

    /**
     * Builds three strings from MainActivity.itemsByPage for this queue. The first is the item
     * count plus a localized word. The second formats the sum of each item's getSize() with
     * localized hour, minute and second suffixes. The third is the summed on-disk file lengths.
     * Any exception, such as no list for queueIndex, is logged and leaves the remaining strings
     * null.
     */
    private void computeSummary() {
        try {
            queueSummary = MainActivity.itemsByPage.get(queueIndex).size() +
                    " " + context.getResources().getString(ResourceIds.getStringId("queue_infotrack_quantity"));

            int i;
            long duration = 0;

            for (i = 0; i < MainActivity.itemsByPage.get(queueIndex).size(); i++) {
                duration = duration + MainActivity.itemsByPage.get(queueIndex).get(i).getSize();
            }

            totalDuration = MiscUtils.formatDuration(duration,
                    context.getResources().getString(ResourceIds.getStringId("common_hours_small_short")) + " ",
                    context.getResources().getString(ResourceIds.getStringId("common_minutes_small_short")) + " ",
                    context.getResources().getString(ResourceIds.getStringId("common_seconds_small_short")));

            long length = 0;
            for (i = 0; i < MainActivity.itemsByPage.get(queueIndex).size(); i++) {
                // File.length() returns 0 for a missing file, so such items add nothing.
                length = length + new File(MainActivity.itemsByPage.get(queueIndex).get(i).getPath()).length();
            }

            totalSize = MiscUtils.formatSize(length);
        } catch (Exception e) {
            Log.e(logTag, "ERROR:::" + e.toString());
        }
    }

    @Override
    protected void onProgressUpdate(String... result) {

        super.onProgressUpdate(result);
        if (MainActivity.leftPlaySkin != null) {
            MainActivity.leftPlaySkin.bind(result[0]);
        }
        if (MainActivity.leftPlayTheme != null) {
            MainActivity.leftPlayTheme.bind(result[0]);
        }
    }

    @Override
    protected void onPostExecute(Void result) {

        // The caller's items lost their checked bit in doInBackground, so the library lists are
        // redrawn only in that case.
        if(checkedOnly) {
            if (AudioLibFragment.trackAdapter != null) {
                AudioLibFragment.trackAdapter.notifyDataSetChanged();
            }

            if (AudioLibFragment2.folderAdapter != null) {
                AudioLibFragment2.folderAdapter.notifyDataSetChanged();
            }

            if (AudioLibFragment2.trackAdapter != null) {
                AudioLibFragment2.trackAdapter.notifyDataSetChanged();
            }

            if (ArtistAlbumLibraryFragment.trackAdapter != null) {
                ArtistAlbumLibraryFragment.trackAdapter.notifyDataSetChanged();
            }
        }

        SortHelper t1 = new SortHelper(context);
        t1.setListener(new SortHelper.SortListener() {
            @Override
            public void onSortChanged(int displayOption) {
                // Sent when the sort reports back, not when onPostExecute runs.
                if (MainActivity.playerHandler3 != null) {
                    Message message = new Message();
                    message.obj = 17;
                    MainActivity.playerHandler3.sendMessage(message);
                }
            }
        });

        t1.startSortAt(startIndex, endIndex, queueIndex, songIndex);

        MainActivity.currentPlaylistId = queueIndex;
        FragmentTurn.updateTabStyles(FragmentTurn.indexOfTurn(queueIndex));

        // Switched immediately, without the resumed check PrepareMusicListAfterSearchTask makes.
        FragmentTurn.tabHost.setCurrentTab(FragmentTurn.indexOfTurn(queueIndex));
        MainActivity.queueTabPosition = queueIndex;

        Message message = new Message();
        // The handler receives a two-int array: 1, then the queue index.
        message.obj = new int[]{1, queueIndex};
        if (MainActivity.playlistHandler != null) {
            MainActivity.playlistHandler.sendMessage(message);
        }

        FragmentTurn.setInfoTexts(queueSummary, totalSize, totalDuration);
        NowPlayingFragment.updateSourceBar();

        Log.i("service", "onPost = " + songIndex);
        Log.i("service", "onPost ActivityMain.currentSongIndex  = " +  MainActivity.currentIndex);

        if (FragmentTurn.turnInfos != null) {
            FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(queueIndex)).setChanged(false);
        }

        // Called from onPostExecute directly, not from the sort's onSortChanged callback.
        if (onFinishedListener != null) {
            onFinishedListener.onFinished();
        }
    }
}
