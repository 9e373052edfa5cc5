/*
 * Appends the tracks of a cursor to a turn (a track list keyed by turnId) in the background, then
 * updates the UI. onPreExecute posts message 22 to the player handler. doInBackground reads each
 * row's id from column 0, numbers the rows after the turn's highest stored position, inserts them,
 * reloads turns and the queue, and builds count, duration and size texts when the turn is the
 * queue tab. onPostExecute then posts message 17, marks the turn unchanged, notifies the playlist
 * handler, sorts and shows the summary for the queue tab, and shows a toast. Fields written in
 * doInBackground are read in onPostExecute, which AsyncTask runs after it finishes.
 */
package com.belnevo.musix;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.turn.FragmentTurn;

import java.io.File;

public class AddTracksCursorTask extends AsyncTask<Cursor, Void, Void>
{
    /**
     * Summary texts are filled only by computeSummary, so they stay null for any other turn, or
     * from the point where computeSummary throws.
     */
    private String sizeText;
    private String countText;
    private String durationText;

    private int turnId = 0;
    private String turnName = "";
    /**
     * Number of cursor rows; it stays 0 for a null cursor. It sizes the id and position arrays and
     * picks the toast plural.
     */
    private int trackCount = 0;
    private MediaDatabase database;
    private Context context;
    private int fromIndex = 0;
    private int toIndex = 0;
    /**
     * Stored as the turn's origin only when the turn was empty.
     */
    private int insertPosition = -1;

    public AddTracksCursorTask(Context context, int turnId, int fromIndex, int toIndex, int insertPosition)
    {
        this.context = context;
        this.turnId = turnId;
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
        this.insertPosition = insertPosition;
    }
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        // Paired with message 17, which onPostExecute posts when the work is done.
        if (MainActivity.playerHandler3 != null) {
            Message msg = new Message();
            msg.obj = 22;
            MainActivity.playerHandler3.sendMessage(msg);
        }
    }
    @Override
    protected Void doInBackground(Cursor... params)
    {
        Log.d("AsyncTask","AsyncTaskAddTracksCursor 17 start");
        database = MediaDatabase.getInstance(context);
        int index = 0;

        // An empty turn records currentPageIndex and insertPosition as its origin. A non-empty turn
        // has its origin reset, and the fromIndex/toIndex sort range given to the constructor is
        // replaced.
        if (MainActivity.itemsByPage.get(turnId) != null) {
            if (MainActivity.itemsByPage.get(turnId).size() == 0) {
                database.setTurnFrom(turnId, MainActivity.currentPageIndex, insertPosition, null);
                if (FragmentTurn.turnInfos != null) {
                    FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(turnId)).setPosition(MainActivity.currentPageIndex);
                }
            } else {
                toIndex = 16;
                fromIndex = 9;
                database.resetTurnFrom(turnId);
                if (FragmentTurn.turnInfos != null) {
                    // index holds the turn's list index here and is overwritten below with the
                    // first new position.
                    index = FragmentTurn.indexOfTurn(turnId);
                    if (index >= 0) {
                        FragmentTurn.turnInfos.get(index).setPosition(0);
                    }
                }
            }
        }
        Cursor cursor = params[0];
        if (cursor != null) {
            // With a null cursor, trackCount stays 0, the loop never touches the cursor, and empty
            // arrays are inserted.
            trackCount = cursor.getCount();
        }
        // New rows continue after the highest stored position: with a maximum of 4 and three
        // cursor rows, the positions are 5, 6 and 7.
        index = database.getMaxTurnPosition(turnId) + 1;
        long[] cusorIds = new long[trackCount];
        int[] positions = new int[trackCount];
        for (int track = 0; track < trackCount; track++) {
            cursor.moveToPosition(track);
            cusorIds[track] = cursor.getLong(0);
            positions[track] = index + track;
        }
        database.insertTurnSupport(cusorIds, turnId, positions, 0, 0);
        // Reloading after the insert lets computeSummary read a turn list that holds the new
        // tracks. A failure is only logged, so turnName is still fetched below.
        try {
            FragmentTurn.loadTurns(context);
            MainActivity.prepareQueue(context);
            if (turnId == MainActivity.queueTabPosition) {
                computeSummary();
            }
        } catch (Exception ex) {
            Log.e("AsyncTaskAddTracksCursor", "ERROR:::" + ex.getMessage());
        }
        turnName = database.getTurnName(turnId);
        Log.d("AsyncTask","AsyncTaskAddTracksCursor 17 end");
        return null;
    }

    private void computeSummary()
    {
        try {
            // Count text is the turn list's size followed by the localized quantity word.
            countText = MainActivity.itemsByPage.get(turnId).size() + " " + context.getResources().getString(ResourceIds.getStringId("queue_infotrack_quantity"));
            long totalDuration = 0L;
            for (int i = 0; i < MainActivity.itemsByPage.get(turnId).size(); i++) {
                // The total passed to formatDuration is the sum of each item's getSize() value.
                totalDuration += MainActivity.itemsByPage.get(turnId).get(i).getSize();
            }
            durationText = MiscUtils.formatDuration(totalDuration,
                context.getResources().getString(ResourceIds.getStringId("common_hours_small_short")) + " ",
                context.getResources().getString(ResourceIds.getStringId("common_minutes_small_short")) + " ",
                context.getResources().getString(ResourceIds.getStringId("common_seconds_small_short")));
            long sizeBytes = 0L;
            for (int i = 0; i < MainActivity.itemsByPage.get(turnId).size(); i++) {
                // Size is the sum of the file lengths on disk. File.length() gives 0 for a path
                // that does not exist.
                sizeBytes += new File(MainActivity.itemsByPage.get(turnId).get(i).getPath()).length();
            }
            sizeText = MiscUtils.formatSize(sizeBytes);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Void v)
    {
        // Only turn 1 has its list passed to TrackMover.moveTracks after an add.
        if (turnId == 1) {
            new TrackMover(context).moveTracks(MainActivity.itemsByPage.get(turnId), true, false, true, null);
        }
        if (MainActivity.playerHandler3 != null) {
            Message msg = new Message();
            msg.obj = 17;
            MainActivity.playerHandler3.sendMessage(msg);
        }
        FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(turnId)).setChanged(false);
        Message msg = new Message();
        // The int array {1, turnId} tells the playlist handler which turn changed.
        msg.obj = new int[]{ 1, turnId };
        if (MainActivity.playlistHandler != null) {
            MainActivity.playlistHandler.sendMessage(msg);
        }
        if (turnId == MainActivity.queueTabPosition) {
            // The sort range is 9 to 16 for a turn that already had tracks, and the constructor's
            // range otherwise.
            new SortHelper(context).sortLibrary(2, 0, 0, turnId, fromIndex, toIndex);
            FragmentTurn.setInfoTexts(countText, sizeText, durationText);
        }

        // The plural is chosen by trackCount and formatted with trackCount and the turn name.
        CustomToast.makeCustomToast(context, context.getResources().getQuantityString(ResourceIds.getPluralsId("tracks_add_to"),
            trackCount, trackCount, turnName), 1).show();
    }
}
