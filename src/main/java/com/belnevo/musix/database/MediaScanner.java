/*
 * Keeps the app's own music database in step with Android's MediaStore. ScanTask runs on an
 * AsyncTask executor, and runScan reads bits of the mode. One path rebuilds everything: it drops
 * the tables and adds every matching track, then the artists, albums and genres. The other path
 * removes stored tracks whose files are gone or outside the chosen folders, then adds new
 * MediaStore rows. Progress goes as five-string arrays to a dialog on the UI thread, and each scan
 * holds a shared static wake lock until it ends. Other methods rescan one track's tags, delete or
 * share files, and keep the stored total length and size in CachedPrefs.
 */
package com.belnevo.musix.database;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.util.SparseIntArray;

import com.belnevo.musix.AppConstants;
import com.belnevo.musix.CharsetFixer;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.PrepareCursorTask;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.dialogs.ProgressScanDialog;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.preference.CachedPrefs;
import com.belnevo.musix.turn.FragmentTurn;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import org.jaudiotagger.RandomAccessDocumentFile;
import org.jaudiotagger.tag.FieldKey;

public class MediaScanner {

    /**
     * Used only by deleteTracks for its per-file log line.
     */
    private static final String LOG_TAG = MediaScanner.class.getName();
    /**
     * Static, so one lock is shared by every scanner and every task; acquireWakeLock creates it
     * lazily and releaseWakeLock drops the reference once no count is held.
     */
    private static PowerManager.WakeLock wakeLock;
    private Context context;
    private MediaDatabase database;
    /**
     * Static and filled by the first constructor call; runScan's incremental mode reassigns it
     * with a fresh getInstance.
     */
    private static CachedPrefs preferences = null;
    /**
     * Held by the outer scanner so that a dialog shown by startScanWithProgress is the same one
     * ScanTask updates and finishes; updateProgressDialog creates it when missing and sets it back
     * to null when it is dismissed.
     */
    private ProgressScanDialog progressDialog;
    /**
     * Stored by the start methods and by sendRequestToMount; ScanTask uses it when it has to
     * create and show the progress dialog.
     */
    private FragmentManager fragmentManager;
    /**
     * Public static hand-off, set by openTrackByPath while no player service is bound.
     */
    public static String pendingPath = null;

    /**
     * MediaDatabase.getInstance is called for each instance, while the CachedPrefs reference is
     * fetched only when the static field is still null.
     */
    public MediaScanner(Context context) {
        this.context = context;
        this.database = MediaDatabase.getInstance(context);

        if (preferences == null) {
            preferences = CachedPrefs.getInstance(context);
        }
    }

    /**
     * Every MediaStore query in this class goes through here. Null means there was no resolver or
     * the provider threw UnsupportedOperationException; other exceptions reach the caller. A
     * positive limit is appended as a "limit" query parameter, so limit 50 yields a URI ending in
     * ?limit=50; every call in this class passes 0, which leaves the URI as given.
     */
    private static Cursor queryContent(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
                                       String sortOrder, int limit) {
        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                return null;
            }
            if (limit > 0) {
                uri = uri.buildUpon().appendQueryParameter("limit", "" + limit).build();
            }
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (UnsupportedOperationException ex) {
            // ignored, no cursor is returned
        }
        return null;
    }

    /**
     * Unlike the other entry points, this one hands the task a folder list, and runScan's
     * incremental mode then scans those paths instead of the folders stored in the database; the
     * rebuild mode ignores the list. No dialog is shown up front; one appears with the first
     * non-silent progress update.
     */
    public void startScanPaths(FragmentActivity fragmentActivity, int mode, ArrayList<String> paths) {
        fragmentManager = fragmentActivity.getSupportFragmentManager();
        ScanTask st = new ScanTask();
        st.setPathList(paths);
        st.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{mode});
    }

    public void startScanWithProgress(FragmentActivity fragmentActivity, int mode) {
        fragmentManager = fragmentActivity.getSupportFragmentManager();
        // Bit 4 of mode is the silent flag that runScan also reads, so the dialog is shown up
        // front only for scans that will report progress; it starts indeterminate with the
        // preparing text.
        if ((mode & 4) == 0) {
            progressDialog = new ProgressScanDialog();
            progressDialog.setCurrentTrack(context.getString(ResourceHelper.getStringId("preparing")));
            progressDialog.setIndeterminate(true);
            progressDialog.show(fragmentManager, "mProgressDialogScan");
        }
        ScanTask st = new ScanTask();
        st.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{mode});
    }

    /**
     * fragmentManager is not set here, so if mode lacks the silent bit, a dialog created by
     * updateProgressDialog uses the manager stored by an earlier call on this scanner.
     */
    public void startBackgroundScan(int mode) {
        ScanTask st = new ScanTask();
        st.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{mode});
    }

    /**
     * Broadcasts a mount event for external storage and, when the system scanner reports it has
     * finished, starts an incremental scan, unless the activity is the main screen, whose receiver
     * starts the silent scan then. That scan uses execute(), the serial executor, while the other
     * entry points use the thread pool. Failures are only logged.
     */
    public void sendRequestToMount(FragmentActivity activity) {
        fragmentManager = activity.getSupportFragmentManager();
        try {
            Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" + Environment.getExternalStorageDirectory()));
            context.sendBroadcast(intent);
            // An IntentFilter that declares a data scheme matches only intents whose data uses
            // that scheme, so only finished events carrying a file URI reach the receiver.
            IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            filter.addDataScheme("file");
            BroadcastReceiver scanFinishedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                        Log.i("scanner", "Scan complete");
                        // The receiver unregisters itself on the first finished event, so a later
                        // system scan does not start another task. Mode 1 has no silent bit, so
                        // this scan shows progress through the fragmentManager stored above.
                        MediaScanner.this.context.unregisterReceiver(this);
                        new ScanTask().execute(new Integer[]{1});
                    }
                }
            };
            // The main screen's own receiver scans then; a second receiver would run a second scan.
            if (!(activity instanceof MainActivity)) {
                context.registerReceiver(scanFinishedReceiver, filter);
            }
        } catch (Exception ex) {
            Log.e("scanner", "sendrequesttomount::Error " + ex.toString());
        }
    }

    /**
     * Raw AsyncTask whose three overrides only cast their arguments and forward them to runScan,
     * finishScan and updateProgressDialog. Each progress value is a five-string array read by
     * updateProgressDialog: counter text, percent, track text, added count and removed count. The
     * last two are parsed as ints when they are non-empty. Counters live in the instance and an
     * AsyncTask executes only once, so each scan uses a new task.
     */
    class ScanTask extends AsyncTask {

        /**
         * addedCount and removedCount feed the progress counters, the totals update and the
         * broadcast that finishScan sends in silent mode.
         */
        private int addedCount = 0;
        private int removedCount = 0;
        /**
         * Row count of the full MediaStore query in addAllSongs, used as the divisor of its
         * percent.
         */
        private int totalCount = 0;
        /**
         * Milliseconds summed from MediaStore durations; removeMissingTracks subtracts the
         * durations of the tracks it removes.
         */
        private long totalDuration = 0;
        /**
         * Bytes summed from File.length of the files kept or added.
         */
        private long totalBytes = 0;
        /**
         * Map from artist id to the number of tracks counted in this run, filled by countArtist;
         * the album map next to it works the same way through countAlbum. The database insert and
         * update calls read both maps, and syncTracks clears them before it counts.
         */
        private SparseIntArray artistCounts = new SparseIntArray();
        private SparseIntArray albumCounts = new SparseIntArray();
        /**
         * Cached comma-separated list of stored song ids used by queryNewTracks; syncTracks resets
         * it to null so that each sync reads the database afresh.
         */
        private StringBuilder existingIdBuilder = null;
        private StringBuilder spareBuilder = null;
        /**
         * Set from mode bit 2; finishScan then notifies the player even when nothing changed.
         */
        private boolean fullScan = false;
        /**
         * Set from mode bit 4; it makes every progress update dismiss the dialog, and finishScan
         * broadcasts the result instead of using the dialog.
         */
        private boolean silent = false;
        /**
         * Set only through setPathList before the task runs; null means the folders stored in the
         * database are scanned.
         */
        ArrayList<String> pathList = null;
        /**
         * Filled by runScan's incremental mode, either from pathList or from the stored folders.
         */
        String[] paths;

        @Override
        protected Object doInBackground(Object[] params) {
            return runScan((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            finishScan((Void) o);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgressDialog((String[]) values);
        }

        public void setPathList(ArrayList<String> pathList) {
            this.pathList = pathList;
        }

        /**
         * Other methods read these columns by position, so the projection order is a contract: 0
         * id, 1 title, 2 artist id, 3 album id, 4 data path, 5 duration, 6 display name, 7 artist,
         * 8 album, 9 date added, 10 date modified. A non-null path becomes a LIKE pattern with %
         * on both sides, so it matches anywhere in the file path: "/Music" matches
         * "/sdcard/Music/a.mp3".
         */
        private Cursor queryTracks(String path) {
            String[] defaultProjection = new String[]{
                    MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST_ID,
                    MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.YEAR,
                    MediaStore.Audio.Media.TRACK
            };
            String selection = MediaStore.Audio.Media.IS_MUSIC + "=1";
            String[] selectionArgs = null;
            if (path != null) {
                selection += " and " + MediaStore.Audio.Media.DATA + " like ? ";
                selectionArgs = new String[]{"%" + path + "%"};
            }
            return queryContent(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    defaultProjection, selection, selectionArgs, null, 0);
        }

        /**
         * Used by the rebuild mode after the tables were recreated, so every qualifying row is
         * inserted without a check for stored duplicates. A row qualifies when its path is
         * non-null, the file exists and the path contains one of paths as a substring. With an
         * empty paths array every row is skipped and an empty list is inserted. All rows go in
         * through one insertSongs call after the loop.
         */
        public void addAllSongs(String[] paths) {
            ArrayList<ContentValues> values = new ArrayList<ContentValues>();
            Cursor cursor = null;
            totalBytes = 0;
            totalDuration = 0;
            cursor = queryTracks(null);
            int id = 0;
            if (cursor != null) {
                int rows;
                rows = cursor.getCount();
                // totalCount is every music row, not just the qualifying ones, so the percent can
                // end below 100 when rows are filtered out: 50 kept rows out of 200 end at 25.
                totalCount = rows;
                CharsetFixer charsetFixer = new CharsetFixer(context.getApplicationContext());
                try {
                    String[] filters = paths;
                    int countFilters = filters.length;
                    int rowCount = rows;
                    for (int i = 0; i < rowCount; i++) {
                        cursor.moveToPosition(i);
                        String path = cursor.getString(4);
                        if (path != null) {
                            File ck = new File(path);
                            if (ck == null || (!ck.exists())) {
                                continue;
                            }
                            boolean validDir = false;
                            for (int j = 0; !validDir && j < countFilters; j++) {
                                if (path.indexOf(filters[j]) != -1) {
                                    validDir = true;
                                }
                            }
                            if (!validDir) {
                                continue;
                            }
                            // id holds the artist id here, and it is counted below together with
                            // the album id.
                            id = cursor.getInt(2);
                            int albumId = cursor.getInt(3);
                            ContentValues searchValues = new ContentValues();
                            searchValues.put("_id", cursor.getString(0));
                            searchValues.put("title", charsetFixer.fixEncoding(cursor.getString(1)));
                            searchValues.put("artist_id", cursor.getInt(2));
                            countArtist(id);
                            searchValues.put("album_id", cursor.getInt(3));
                            countAlbum(albumId);
                            searchValues.put("_data", path);
                            searchValues.put("duration", cursor.getString(5));
                            searchValues.put("_display_name", cursor.getString(6));
                            File f = new File(path);
                            totalBytes += f.length();
                            totalDuration += cursor.getLong(5);
                            String artist = cursor.getString(7);
                            if (artist != null) {
                                // The literal "<unknown>" artist is replaced by the localized
                                // unknown-artist string, and other names go through the charset
                                // fixer; a null artist leaves the column unset.
                                if (artist.equals("<unknown>")) {
                                    searchValues.put("artist", context.getResources().getString(ResourceHelper.getStringId("unknown_artist")));
                                } else {
                                    searchValues.put("artist", charsetFixer.fixEncoding(cursor.getString(7)));
                                }
                            }
                            // The artist variable is reused for the album name; an empty or null
                            // album leaves the column unset.
                            artist = cursor.getString(8);
                            if (artist != null && !artist.equals("")) {
                                searchValues.put("album", charsetFixer.fixEncoding(cursor.getString(8)));
                            }
                            searchValues.put("favorite", 0);
                            // date_added is the scan time in milliseconds. file_date turns
                            // MediaStore's modification seconds into milliseconds, so 1700 becomes
                            // 1700000. date_added_to_db keeps MediaStore's added value as read.
                            searchValues.put("date_added", Calendar.getInstance().getTimeInMillis());
                            searchValues.put("file_date", cursor.getLong(10) * 1000);
                            searchValues.put("listing_count", 0);
                            searchValues.put("recently_played", 0);
                            searchValues.put("year", cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.YEAR)));
                            searchValues.put("date_added_to_db", cursor.getInt(9));
                            searchValues.put("track", normalizeTrackNumber(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK))));
                            addedCount += 1;
                            // The percent is addedCount*100/totalCount, so the 30th added track
                            // out of 120 rows gives 25. The added count shown is one less than the
                            // tracks added so far, and the display name becomes the track text.
                            publishProgress(new String[]{"", String.valueOf(addedCount * 100 / totalCount), cursor.getString(6), String.valueOf(addedCount - 1), ""});
                            values.add(searchValues);
                        }
                    }
                    // Only Resources.NotFoundException, which the unknown-artist string lookup can
                    // throw, is caught; when the loop throws it, the insert is skipped. The cursor
                    // is closed in every case.
                    database.insertSongs(values);
                } catch (Resources.NotFoundException ex) {
                    Log.e("MediaManager", "addAllSongsToDB " + ex.getMessage());
                    ex.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        }

        /**
         * indexOfKey returns a negative value for a missing key, so the first sighting stores 1
         * and each later one adds 1: three tracks of album 12 leave album 12 at 3.
         */
        private void countAlbum(int albumId) {
            int count;
            if (albumCounts.indexOfKey(albumId) > -1) {
                count = albumCounts.get(albumId) + 1;
            } else {
                count = 1;
            }
            albumCounts.put(albumId, count);
        }

        /**
         * Same counting as countAlbum, kept in artistCounts.
         */
        private void countArtist(int artistId) {
            int count;
            if (artistCounts.indexOfKey(artistId) > -1) {
                count = artistCounts.get(artistId) + 1;
            } else {
                count = 1;
            }
            artistCounts.put(artistId, count);
        }

        /**
         * Values up to 1000, including 1000 itself, are returned as they are. 2005 gives the
         * string "005", which parses to 5, and 12034 gives 34.
         */
        private int normalizeTrackNumber(int trackNumber) {
            if (trackNumber > 1000) {
                // keep only the last three digits of large track numbers
                String trackNoStr = String.valueOf(trackNumber);
                trackNumber = Integer.parseInt(trackNoStr.substring(trackNoStr.length() - 3));
            }
            return trackNumber;
        }

        /**
         * Reads every MediaStore artist with its album and track counts for insertArtists. An
         * exception is logged and yields null, just as a null from queryContent does.
         */
        private Cursor queryArtists() {
            Cursor cursor = null;
            try {
                String[] cols = new String[]{"_id", "artist", "number_of_albums", "number_of_tracks"};
                cursor = queryContent(context, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, cols, null, null,
                        null, 0);
            } catch (Exception ex) {
                Log.e("MediaManager", "allArtists " + ex.getMessage());
                ex.printStackTrace();
            }
            return cursor;
        }

        /**
         * Reads every MediaStore album with its art path, artist, first year and song count for
         * insertAlbums. An exception is logged and yields null.
         */
        private Cursor queryAlbums() {
            Cursor cursor = null;
            try {
                String[] cols = new String[]{"_id", "album", "album_art", "artist", "minyear", "numsongs"};
                cursor = queryContent(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, cols, null, null,
                        null, 0);
            } catch (Exception ex) {
                Log.e("MediaManager", "allAlbums " + ex.getMessage());
                ex.printStackTrace();
            }
            return cursor;
        }

        /**
         * Stores the MediaStore artist rows together with the per-artist counts gathered by
         * addAllSongs, so it has to run after that pass. Nothing happens when the query gave no
         * cursor; errors are logged and the cursor is closed either way.
         */
        public void addArtists() {
            Cursor cursor = queryArtists();
            if (cursor != null) {
                try {
                    database.insertArtists(cursor, artistCounts);
                } catch (Exception ex) {
                    Log.e("MediaManager", "addAllArtistsToDB " + ex.getMessage());
                    ex.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        }

        /**
         * Depends on albumCounts being filled first, either by addAllSongs or by the count pass in
         * syncTracks. Unlike addArtists, this method passes the cursor on to insertAlbums even
         * when the query returned null.
         */
        public void addAlbums() {
            Cursor cursor = queryAlbums();
            try {
                database.insertAlbums(cursor, albumCounts);
            } catch (Exception ex) {
                Log.e("MediaManager", "addAllAlbumsToDB " + ex.getMessage());
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Uses the same column order as queryTracks, so the positional reads in syncTracks hold.
         * An "_id NOT IN (...)" clause built from the database's ids excludes rows that are
         * already stored: stored ids 3 and 7 give "_id NOT IN ( 3, 7 )". The list is rebuilt only
         * while the cache is null. A non-null path adds the same substring LIKE filter that
         * queryTracks uses. openTrackByPath also calls this on the caller's thread.
         */
        private Cursor queryNewTracks(String path) {
            String[] projection = new String[]{
                    MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST_ID,
                    MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.YEAR,
                    MediaStore.Audio.Media.TRACK
            };
            String selection;
            String[] selectionArgs = null;
            if (existingIdBuilder == null) {
                existingIdBuilder = buildExistingIdList();
            }
            selection = MediaStore.Audio.Media.IS_MUSIC + "=1 and _id NOT IN ( " + existingIdBuilder.toString() + " )";
            if (path != null) {
                selection += " and " + MediaStore.Audio.Media.DATA + " like ?";
                selectionArgs = new String[]{"%" + path + "%"};
            }
            Log.d("allNewTracks", "selection = " + selection);
            Cursor cursor = queryContent(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, selectionArgs, null, 0);
            if (cursor != null) {
                Log.d("allNewTracks", "count = " + cursor.getCount());
            }
            return cursor;
        }

        /**
         * Joins the _ID column of the cursor from getSongsWithAlbumArt with ", " between values,
         * then cuts the last two characters: ids 3 and 7 give "3, 7, " and then "3, 7". The cut
         * happens only after moveToFirst succeeded, so an empty or null cursor returns an empty
         * builder.
         */
        private StringBuilder buildExistingIdList() {
            StringBuilder builder = new StringBuilder();
            Cursor cursor = database.getSongsWithAlbumArt();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int countIds = cursor.getCount();
                    Log.d("mSharedPreferences", "countIds = " + countIds);
                    for (int i = 0; i < countIds; i++) {
                        cursor.moveToPosition(i);
                        builder.append(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                        builder.append(", ");
                    }
                    builder.delete(builder.length() - 2, builder.length());
                    Log.d("mSharedPreferences", "builder = " + builder.toString());
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return builder;
        }

        /**
         * Collects each stored artist's id and number of tracks into artistList. It then hands the
         * MediaStore artist rows, those stored counts and this run's artistCounts to
         * updateArtists. artistList stays null when getAllArtists returns null, and updateArtists
         * is skipped when MediaStore lists no artists.
         */
        private void updateArtistTrackCounts() {
            Log.i("artistList", "" + artistCounts.size());
            SparseIntArray artistList = null;
            Cursor artists = database.getAllArtists();
            if (artists != null) {
                try {
                    artistList = new SparseIntArray(artists.getCount());
                    while (artists.moveToNext()) {
                        artistList.put(artists.getInt(artists.getColumnIndex(MediaStore.Audio.Artists._ID)),
                                artists.getInt(artists.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS)));
                    }
                } finally {
                    artists.close();
                }
            }
            String[] cols = new String[]{"_id", "artist", "number_of_albums", "number_of_tracks"};
            Cursor cursor = queryContent(context, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, cols, null, null,
                    null, 0);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    database.updateArtists(cursor, artistList, artistCounts);
                }
                cursor.close();
            }
        }

        /**
         * Walks every stored track and removes it through removeTrack when its file no longer
         * exists or its path starts with none of paths. Each removal is counted, and its stored
         * duration is taken off totalDuration. Kept files add their size to totalBytes. A failure
         * to read the path column stops the pass, and the method then reports 0 removed.
         */
        private int removeMissingTracks(String[] paths) {
            int missingCount = 0;
            MediaDatabase database = MediaDatabase.getInstance(context);
            Cursor cursor = database.getSongsWithAlbumArt();
            if (cursor != null) { // any files in db?
                try {
                    int countExisting = cursor.getCount();
                    totalBytes = 0;
                    String path;
                    for (int i = 0; i < countExisting; i++) {
                        cursor.moveToPosition(i);
                        try {
                            path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        } catch (IllegalStateException ex) {
                            ex.printStackTrace();
                            return 0;
                        }
                        File ck = new File(path);
                        if (!ck.exists()) {
                            totalDuration -= removeTrack(database, path);
                            missingCount += 1;
                        } else {
                            boolean validDir = false;
                            for (String filter : paths) {
                                // Prefix test, unlike the substring test in syncTracks: with the
                                // filter "/sdcard/Music", "/sdcard/Music/a.mp3" is kept and
                                // "/mnt/sdcard/Music/a.mp3" is removed. The loop goes on testing
                                // after a match, which leaves the result unchanged.
                                if (path.startsWith(filter)) {
                                    validDir = true;
                                }
                            }
                            if (!validDir) {
                                totalDuration -= removeTrack(database, path);
                                missingCount += 1;
                            } else {
                                totalBytes += ck.length();
                            }
                        }
                    }
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            return missingCount;
        }

        /**
         * runScan's incremental mode uses the same folders both for adding tracks and for counting
         * albums.
         */
        private void syncTracks(String[] paths) {
            syncTracks(paths, paths);
        }

        /** paths picks the tracks that are added; countPaths the tracks that the album table is rebuilt from. */
        private void syncTracks(String[] paths, String[] countPaths) {
            Cursor cursor = null;
            ArrayList<ContentValues> values = new ArrayList<ContentValues>();
            Long id;
            // Clearing the cache makes queryNewTracks rebuild the NOT IN list from the database as
            // it is now, after removeMissingTracks has run.
            existingIdBuilder = null;
            cursor = queryNewTracks(null);
            int rows = 0;
            if (cursor != null) {
                rows = cursor.getCount();
            }
            // The counters restart for this pass, so addedCount ends as the number of tracks
            // queued for insert and artistCounts covers only the new tracks.
            addedCount = 0;
            artistCounts.clear();
            albumCounts.clear();
            CharsetFixer charsetFixer = new CharsetFixer(context.getApplicationContext());
            int id2;
            int albumId;
            // rows is above 0 only when the cursor is non-null, so the loop reads the cursor only
            // after a successful query.
            for (int i = 0; i < rows; i++) {
                cursor.moveToPosition(i);
                String path = cursor.getString(4);
                if (path != null) {
                    boolean validDir = false;
                    // A path qualifies when it contains any filter as a substring; the break stops
                    // at the first match.
                    for (String filter : paths) {
                        if (path.indexOf(filter) != -1) {
                            validDir = true;
                        }
                        if (validDir) {
                            break;
                        }
                    }
                    File ck = new File(path);
                    if (!validDir || (!ck.exists())) {
                        continue;
                    }
                    id = Long.parseLong(cursor.getString(0));
                    // On top of the NOT IN clause on ids, a row is also skipped when a song with
                    // the same path is already stored.
                    if ((MediaDatabase.getInstance(context).getSongIdByPath(path)) < 0l) {
                        ContentValues searchValues = new ContentValues();
                        searchValues.put("_id", id);
                        searchValues.put("title", charsetFixer.fixEncoding(cursor.getString(1)));
                        id2 = cursor.getInt(2);
                        searchValues.put("artist_id", id2);
                        countArtist(id2);
                        searchValues.put("album_id", cursor.getInt(3));
                        searchValues.put("_data", path);
                        searchValues.put("duration", cursor.getString(5));
                        searchValues.put("_display_name", cursor.getString(6));
                        String artist = cursor.getString(7);
                        totalBytes += ck.length();
                        totalDuration += cursor.getLong(5);

                        if (artist != null) {
                            if (artist.equals("<unknown>")) {
                                searchValues.put("artist", context.getResources().getString(ResourceHelper.getStringId("unknown_artist")));
                            } else {
                                searchValues.put("artist", charsetFixer.fixEncoding(cursor.getString(7)));
                            }
                        }
                        artist = cursor.getString(8);
                        if (artist != null && !artist.equals("")) {
                            searchValues.put("album", charsetFixer.fixEncoding(cursor.getString(8)));
                        }
                        searchValues.put("favorite", 0);
                        searchValues.put("date_added", Calendar.getInstance().getTimeInMillis());
                        // file_date here is the file's own modification time in milliseconds from
                        // File.lastModified, whereas addAllSongs multiplies MediaStore's value by
                        // 1000.
                        searchValues.put("file_date", ck.lastModified());
                        searchValues.put("listing_count", 0);
                        searchValues.put("recently_played", 0);
                        searchValues.put("year", cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.YEAR)));
                        searchValues.put("date_added_to_db", cursor.getInt(9));
                        searchValues.put("track", normalizeTrackNumber(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK))));
                        // The percent uses the row index over all new rows, so row 3 of 10 gives
                        // 30 and skipped rows still move it forward. addedCount is shown before it
                        // is incremented, so the first added track shows 0.
                        publishProgress(new String[]{"", String.valueOf(i * 100 / rows), cursor.getString(6), String.valueOf(addedCount++), ""});
                        values.add(searchValues);
                    }
                }
            }
            // Second pass: the album counts come from every existing MediaStore music track under
            // countPaths, not just the new ones, because the album table is reset below and
            // rebuilt from these counts.
            Cursor allTracks = queryTracks(null);
            if (allTracks != null) {
                rows = allTracks.getCount();
                try {
                    String[] filters = countPaths;
                    int countFilters = filters.length;
                    for (int i = 0; i < rows; i++) {
                        allTracks.moveToPosition(i);
                        String path = allTracks.getString(4);
                        if (path != null) {
                            File ck = new File(path);
                            if (ck == null || (!ck.exists())) {
                                continue;
                            }
                            boolean validDir = false;
                            for (int j = 0; !validDir && j < countFilters; j++) {
                                if (path.indexOf(filters[j]) != -1) {
                                    validDir = true;
                                }
                            }
                            if (!validDir) {
                                continue;
                            }
                            albumId = allTracks.getInt(3);
                            countAlbum(albumId);
                        }
                    }
                } catch (Resources.NotFoundException ex) {
                    Log.e("MediaManager", "addAllSongsToDB " + ex.getMessage());
                    ex.printStackTrace();
                } finally {
                    allTracks.close();
                }
                // Everything from here on, the insert included, runs only when the query for all
                // tracks returned a cursor.
                if (cursor != null) {
                    cursor.close();
                }
                // The new songs are inserted in one call, and only when any were found.
                if (values.size() > 0) {
                    database.insertSongs(values);
                }
                String[] progress = new String[5];
                // The artist, album and genre stages run only when this pass added tracks, so a
                // sync that finds nothing new leaves those tables as they are. Each stage first
                // publishes its label at 100 percent.
                if (addedCount > 0) {
                    if (values.size() > 0) {
                        if (artistCounts.size() > 0) {
                            progress[0] = addedCount + "/" + addedCount;
                            progress[1] = String.valueOf(100);
                            progress[2] = context.getString(ResourceHelper.getStringId("adding_artists"));
                            progress[3] = String.valueOf(addedCount);
                            progress[4] = "";
                            publishProgress(progress);
                            updateArtistTrackCounts();
                        }
                    }
                    if (albumCounts.size() > 0) {
                        progress[0] = addedCount + "/" + addedCount;
                        progress[1] = String.valueOf(100);
                        progress[2] = context.getString(ResourceHelper.getStringId("adding_albums"));
                        progress[3] = String.valueOf(addedCount);
                        progress[4] = "";
                        publishProgress(progress);
                        // The album table is reset, then addAlbums rebuilds it from MediaStore
                        // with the counts gathered in the second pass.
                        database.resetAlbumsTable();
                        addAlbums();
                    }
                    if (values.size() > 0) {
                        progress[0] = addedCount + "/" + addedCount;
                        progress[1] = String.valueOf(100);
                        progress[2] = context.getString(ResourceHelper.getStringId("adding_genres"));
                        progress[3] = String.valueOf(addedCount);
                        progress[4] = "";
                        publishProgress(progress);
                        // scanGenres starts its own thread and returns at once, so genre rows may
                        // still be written after this method and the task have finished.
                        scanGenres();
                    }
                    progress[0] = addedCount + "/" + addedCount;
                    progress[1] = String.valueOf(100);
                    progress[2] = "";
                    progress[3] = String.valueOf(addedCount);
                    progress[4] = "";
                    publishProgress(progress);
                }
            }
        }

        /**
         * Runs on the UI thread before runScan; each task takes one wake lock count, which
         * finishScan gives back.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            acquireWakeLock(context);
        }

        /**
         * Runs on the UI thread for each publishProgress. In a non-silent scan, a non-null array
         * updates the dialog, creating and showing one first if none exists. A null array, or any
         * update in a silent scan, dismisses the dialog and drops it; runScan closes the dialog
         * this way when nothing changed. Errors in either branch are caught and never reach the
         * task.
         */
        protected void updateProgressDialog(String... progress) {
            if (progress != null && !silent) {
                super.onProgressUpdate(progress);
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressScanDialog();
                        progressDialog.setCurrentTrack(context.getString(ResourceHelper.getStringId("preparing")));
                        progressDialog.setIndeterminate(true);
                        progressDialog.show(fragmentManager, "mProgressDialogScan");
                    }
                    progressDialog.setCounterText(progress[0]);
                    progressDialog.updatePercent(progress[1]);
                    progressDialog.setTrackText(progress[2]);
                    // Empty count strings, as in the preparing update, show as 0: {"0/0", "0",
                    // text, "", ""} sets both counts to 0.
                    progressDialog.setAddedCount(progress[3].length() > 0 ? Integer.parseInt(progress[3]) : 0);
                    progressDialog.setRemovedCount(progress[4].length() > 0 ? Integer.parseInt(progress[4]) : 0);
                } catch (Exception ex) {
                    Log.e("MediaManager", "onProgressUpdate " + ex.getMessage());
                    ex.printStackTrace();
                }
            } else {
                try {
                    if (progressDialog != null) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception err) {
                        }
                    }
                    progressDialog = null;
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Runs on the UI thread with runScan's null result. A scan that showed progress calls
         * enableOk on its dialog. A silent scan instead broadcasts the added and removed counts to
         * the command receiver with the dialog flag set. The player is then notified after a full
         * scan or after a silent scan that changed something. The delete handler, a delayed
         * refresh and the wake lock release that pairs with onPreExecute follow.
         */
        protected void finishScan(Void o) {
            super.onPostExecute(o);
            try {
                if (!silent) {
                    if (progressDialog != null) {
                        progressDialog.enableOk(context);
                    }
                } else {
                    Intent intent = new Intent(AppConstants.getUiUpdateAction());
                    intent.setComponent(new ComponentName(context, AppConstants.getCommandReceiverClass()));
                    intent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.action", 4);
                    intent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.tracksAddedCount", addedCount);
                    intent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.tracksRemovedCount", removedCount);
                    intent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.tracksUpdateShowDialog", true);
                    context.sendBroadcast(intent);
                }
            } catch (Exception ex) {
                Log.e("MediaManager", "onPostExecute " + ex.getMessage());
                ex.printStackTrace();
            }
            if (fullScan || (silent && (addedCount != 0 || removedCount != 0))) {
                notifyPlayerReady();
            }
            if (MainActivity.deleteHandler != null) {
                MainActivity.deleteHandler.sendEmptyMessage(1);
            }
            postRefreshDelayed();
            releaseWakeLock();
        }

        /**
         * Reads the mode bits. Bit 1 chooses between the incremental pass (1) and the rebuild (0),
         * bit 2 sets fullScan and bit 4 sets silent. Mode 5 is therefore a silent incremental
         * pass, and mode 2 a rebuild with fullScan. Both branches end by storing the scan time in
         * seconds under lm_date.
         */
        protected Void runScan(Integer... params) {
            Log.d("AsyncTask", "MediaManager 444 start");
            String[] progress = new String[5];
            int mode = (params[0] & 1);
            if ((params[0] & 2) > 0) {
                fullScan = true;
            }
            if ((params[0] & 4) > 0) {
                silent = true;
            }
            if (mode == 1) { // scan new tracks
                preferences = CachedPrefs.getInstance(context);
                Log.d("mSharedPreferences", "date = " + preferences.getLong("lm_date", 0));
                if (!silent) {
                    progress[0] = "0/0";
                    progress[1] = String.valueOf(0);
                    progress[2] = context.getString(ResourceHelper.getStringId("preparing"));
                    progress[3] = "";
                    progress[4] = "";
                    publishProgress(progress);
                }
                // A path list given through startScanPaths replaces the stored folders; the folder
                // path is column 1 of getFolders.
                if (pathList == null) {
                    Cursor cur = database.getFolders();
                    paths = new String[cur.getCount()];
                    for (int i = 0; i < cur.getCount(); i++) {
                        cur.moveToPosition(i);
                        paths[i] = cur.getString(1);
                    }
                    cur.close();
                } else {
                    paths = new String[pathList.size()];
                    for (int i = 0; i < pathList.size(); i++) {
                        paths[i] = pathList.get(i);
                    }
                }
                // removeMissingTracks comes first: syncTracks rebuilds the album counts from the
                // files there are, which a later removal would count down once more. The first
                // sets totalBytes to the size of the kept files and takes the removed durations
                // off totalDuration; syncTracks adds the new tracks to both.
                removedCount = removeMissingTracks(paths);
                syncTracks(paths);
                // When anything changed, updateLibraryTotals adds totalDuration to the stored
                // length: 600000 ms stored, 180000 ms removed and 240000 ms added leave 660000.
                // When nothing changed, the null progress closes the dialog and the help handler
                // gets a message.
                if (removedCount != 0 || addedCount != 0) {
                    updateLibraryTotals(true);
                } else {
                    publishProgress((String[]) null);
                    if (MainActivity.helpHandler != null) {
                        Message hmsg = new Message();
                        hmsg.obj = new int[]{12};
                        MainActivity.helpHandler.sendMessage(hmsg);
                    }
                }
                notifyUiRefresh();
            } else if (mode == 0) { // clear the database and scan all tracks
                // The tables are dropped and recreated before anything is read, and addAllSongs
                // then fills the recreated tables.
                publishProgress(new String[]{"0/0", String.valueOf(0), context.getString(ResourceHelper.getStringId("clear_database")), "", ""});
                database.dropAllTables();
                database.createAllTables();
                progress[0] = "0/0";
                progress[1] = String.valueOf(0);
                progress[2] = context.getString(ResourceHelper.getStringId("preparing"));
                progress[3] = "";
                progress[4] = "";
                publishProgress(progress);
                Cursor cur = database.getFolders();
                // This local paths hides the field, which stays unset in the rebuild.
                String[] paths = new String[cur.getCount()];
                for (int i = 0; i < cur.getCount(); i++) {
                    cur.moveToPosition(i);
                    paths[i] = cur.getString(1);
                }
                cur.close();

                // Order matters here: addAllSongs fills artistCounts and albumCounts before
                // addArtists and addAlbums read them. removedCount stays 0 in this branch, so the
                // counters show added tracks only.
                addAllSongs(paths);
                progress[0] = String.valueOf(addedCount + removedCount) + "/" + String.valueOf(addedCount + removedCount);
                progress[1] = "100";
                progress[2] = context.getString(ResourceHelper.getStringId("adding_artists"));
                progress[3] = String.valueOf(addedCount);
                progress[4] = String.valueOf(removedCount);
                publishProgress(progress);
                addArtists();
                progress[0] = String.valueOf(addedCount + removedCount) + "/" + String.valueOf(addedCount + removedCount);
                progress[1] = "100";
                progress[2] = context.getString(ResourceHelper.getStringId("adding_albums"));
                progress[3] = String.valueOf(addedCount);
                progress[4] = String.valueOf(removedCount);
                publishProgress(progress);
                addAlbums();
                progress[2] = context.getString(ResourceHelper.getStringId("adding_genres"));
                publishProgress(progress);
                scanGenres();
                // false replaces the stored length with this run's total, since the database was
                // rebuilt from scratch.
                updateLibraryTotals(false);
                notifyUiRefresh();

                // FragmentTurn.loadTurns and MainActivity.prepareQueue run on this background
                // thread, after the rebuild.
                FragmentTurn.loadTurns(context);
                MainActivity.prepareQueue(context);
            }

            // Runs in both modes after the work above; scanGenres writes the same key from its own
            // thread when it finishes, so whichever runs last wins.
            saveLastModified(); //store last modification date
            Log.d("AsyncTask", "MediaManager 444 end");
            return null;
        }

        /**
         * Sends only when the player handler exists and MainActivity reports itself resumed. The
         * message carries a boxed Integer 7, not an int array like the other messages in this
         * class.
         */
        private void notifyPlayerReady() {
            if (MainActivity.playerHandler3 != null && MainActivity.resumed) {
                Message msg = new Message();
                msg.obj = 7;
                MainActivity.playerHandler3.sendMessage(msg);
            }
        }

        /**
         * The Handler binds to the calling thread's looper, which is the UI thread when finishScan
         * calls this. mainHandler2 is checked when the 200 ms delay ends, not when the runnable is
         * posted.
         */
        private void postRefreshDelayed() {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MainActivity.mainHandler2 != null) {
                        Message msg = new Message();
                        msg.obj = new int[]{6};
                        MainActivity.mainHandler2.sendMessage(msg);
                    }
                }
            }, 200);
        }

        /**
         * Called from the background thread; a message may be sent to a Handler from any thread
         * and is handled on that handler's own thread.
         */
        private void notifyUiRefresh() {
            if (MainActivity.mainHandler2 != null) {
                Message msg = new Message();
                msg.obj = new int[]{1};
                MainActivity.mainHandler2.sendMessage(msg);
            }
        }

        /**
         * ignoreOldCounts true adds this run's duration to the stored one; false replaces it, as
         * after a rebuild. The size always replaces the stored one. The stored totals change only
         * when something was added or removed. The final progress, with empty track text, is
         * always published.
         */
        private void updateLibraryTotals(boolean ignoreOldCounts) {
            String[] progress = new String[5];
            // lm_date is stored here and then again at the end of runScan.
            saveLastModified();
            if (addedCount > 0 || removedCount > 0) {
                progress[0] = String.valueOf(addedCount + removedCount) + "/" + String.valueOf(addedCount + removedCount);
                progress[1] = String.valueOf(100);
                progress[2] = context.getString(ResourceHelper.getStringId("setup_audiolib"));
                progress[3] = String.valueOf(addedCount);
                progress[4] = String.valueOf(removedCount);
                publishProgress(progress);
                // The track list is reloaded before the totals are written.
                MainActivity.loadAllTracks(context);
                updateTotalLength(context, totalDuration, ignoreOldCounts);
                updateTotalSize(context, totalBytes, false);
            }
            progress[0] = String.valueOf(addedCount + removedCount) + "/" + String.valueOf(addedCount + removedCount);
            progress[1] = String.valueOf(100);
            progress[2] = "";
            progress[3] = String.valueOf(addedCount);
            progress[4] = String.valueOf(removedCount);
            publishProgress(progress);
        }

        /**
         * System.currentTimeMillis()/1000 keeps whole seconds, and each put is followed by flush.
         */
        private void saveLastModified() {
            CachedPrefs mSharedPreferences = CachedPrefs.getInstance(context);
            mSharedPreferences.putLong("lm_date", System.currentTimeMillis() / 1000);
            mSharedPreferences.flush();
        }
    }

    /**
     * Rebuilds the genre tables on a new thread. It resets them and stores every MediaStore genre,
     * then reads each genre's members into two parallel lists, where index i pairs genreIds[i]
     * with songIds[i]: genre 5 with songs 10 and 11 adds 5, 5 and 10, 11. All pairs are inserted
     * in one call after the last genre. An exception abandons the rest, while the lm_date update
     * and the refresh message to mainHandler2 follow in every case.
     */
    public void scanGenres() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor genres = null;
                Cursor cursor = null;
                String[] proj1 = new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME};
                String[] proj2 = new String[]{MediaStore.Audio.Media._ID};
                ArrayList<Integer> songIds = new ArrayList<>();
                ArrayList<Integer> genreIds = new ArrayList<>();

                try {
                    genres = queryContent(context, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                            proj1, null, null, null, 0);

                    database.resetAllGenreTables();
                    database.insertGenres(genres);
                    long genreId;
                    // insertGenreMembers is reached only when MediaStore lists at least one genre.
                    if (genres.moveToFirst()) {
                        int idColumnIndex = genres.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID);
                        do {
                            genreId = genres.getLong(idColumnIndex);
                            Uri uri = MediaStore.Audio.Genres.Members
                                    .getContentUri("external", genreId);
                            cursor = queryContent(context, uri, proj2, null, null, null, 0);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    int idColumnIndex2 = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                                    do {
                                        int audioId = cursor.getInt(idColumnIndex2);
                                        genreIds.add((int) genreId);
                                        songIds.add(audioId);
                                    } while (cursor.moveToNext());
                                }
                                cursor.close();
                            }
                        } while (genres.moveToNext());
                        database.insertGenreMembers(genreIds, songIds);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (genres != null) {
                        genres.close();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                CachedPrefs mSharedPreferences = CachedPrefs.getInstance(context);
                mSharedPreferences.putLong("lm_date", System.currentTimeMillis() / 1000);
                Log.i("Genre", "saved " + System.currentTimeMillis() / 1000);
                mSharedPreferences.flush();
                if (MainActivity.mainHandler2 != null) {
                    Message msg = new Message();
                    msg.obj = new int[]{6};
                    MainActivity.mainHandler2.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Reads the app's database, whereas openTrackByPath first matches the path in MediaStore.
     */
    public Cursor queryTrackByPath(String path) {
        return database.getSongByPath(path);
    }

    /**
     * The path is matched as a substring, and the first MediaStore row is used. A track not yet
     * stored is synced on the calling thread before it opens, and the cursor passed on is taken
     * before that sync. context must be a FragmentActivity. Before the player service is bound
     * the path waits in pendingPath, which MainActivity opens once the service is ready.
     */
    public void openTrackByPath(String path) {
        if (MainActivity.playerService == null) {
            pendingPath = path;
            return;
        }
        String[] proj = new String[]{MediaStore.Audio.Media._ID};
        String[] selectionArgs = new String[]{"%" + path + "%"};
        Cursor cur = queryContent(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj,
                "_data like ? ", selectionArgs, null, 0);
        if (cur == null || !cur.moveToFirst()) {
            if (cur != null) {
                cur.close();
            }
            return;
        }
        // The MediaStore id is looked up in the app's database; an empty result means the track
        // has not been synced yet.
        int trackId = cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media._ID));
        Cursor track = database.getSongById(trackId);
        // A null cursor from getSongById skips opening the track; the MediaStore cursor is still
        // closed below.
        if (track != null) {
            if (track.getCount() == 0) {
                ScanTask task = new ScanTask();
                Cursor mediaCursor = task.queryNewTracks(path);
                Cursor folders = database.getFolders();
                // The album count covers the stored folders plus the opened path, so a file
                // outside them still has its album counted: folders /a and /b with the path
                // /c/x.mp3 give [/a, /b, /c/x.mp3]. Only the path itself is used to pick the
                // tracks that are added.
                String[] syncPaths = new String[folders.getCount() + 1];
                for (int i = 0; i < folders.getCount(); i++) {
                    folders.moveToPosition(i);
                    syncPaths[i] = folders.getString(1);
                }
                folders.close();
                syncPaths[syncPaths.length - 1] = path;
                task.syncTracks(new String[]{path}, syncPaths);
                PrepareCursorTask cursorTask = new PrepareCursorTask(0,(FragmentActivity) context, 0, 0, 0, -1);
                cursorTask.execute(new Cursor[]{mediaCursor});
            } else {
                PrepareCursorTask cursorTask = new PrepareCursorTask(0,(FragmentActivity) context, 0, 0, 0, -1);
                cursorTask.execute(new Cursor[]{track});
            }
        }
        cur.close();
    }

    /**
     * One reference-counted lock is kept; each acquire adds a count that releaseWakeLock removes.
     * PARTIAL_WAKE_LOCK keeps the CPU running while the
     * screen may turn off.
     */
    public static void acquireWakeLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (wakeLock == null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "Wake up until scan end");
        }
        wakeLock.acquire();
    }

    /**
     * The reference is cleared once the last count is released, so a repeated call does nothing.
     */
    public static void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            if (!wakeLock.isHeld()) {
                wakeLock = null;
            }
        }
    }

    /**
     * Returns each MediaStore music path once, since they pass through a HashSet, so the order is
     * not the query's order. A null cursor gives an empty list, so the result is never null.
     */
    public ArrayList<String> getAllTrackPaths() {
        ArrayList<String> all = null;
        HashSet<String> set = null;
        String[] proj = new String[]{MediaStore.Audio.Media.DATA};
        Cursor cursor = queryContent(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Audio.Media.IS_MUSIC + "=1", null, null, 0);
        if (cursor == null) {
            all = new ArrayList<>();
        } else {
            set = new HashSet<>();
            if (cursor.moveToFirst()) {
                do {
                    set.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            all = new ArrayList<>();
            all.addAll(set);
        }
        return all;
    }

    /**
     * ignoreOldCounts true adds size to the stored all_songs_size, and false overwrites it.
     * deleteTracks passes a negative size with true, so 5000 stored and a size of -1200 leave
     * 3800. A missing key counts as 0.
     */
    public void updateTotalSize(Context context, long size, boolean ignoreOldCounts) {
        CachedPrefs mSharedPreferences;
        Long oldSize = CachedPrefs.getInstance(context).getLong("all_songs_size", 0);
        mSharedPreferences = CachedPrefs.getInstance(context);
        if (ignoreOldCounts) {
            mSharedPreferences.putLong("all_songs_size", oldSize + size);
        } else {
            mSharedPreferences.putLong("all_songs_size", size);
        }
        mSharedPreferences.flush();
    }

    /**
     * Same rule for all_songs_length, in milliseconds: true adds the duration to the stored value,
     * false replaces it.
     */
    public void updateTotalLength(Context context, long duration, boolean ignoreOldCounts) {
        CachedPrefs mSharedPreferences;
        Long oldDuration = CachedPrefs.getInstance(context).getLong("all_songs_length", 0);
        mSharedPreferences = CachedPrefs.getInstance(context);
        if (ignoreOldCounts) {
            mSharedPreferences.putLong("all_songs_length", oldDuration + duration);
        } else {
            mSharedPreferences.putLong("all_songs_length", duration);
        }
        mSharedPreferences.flush();
    }

    /**
     * Removes one stored song found by its path and returns its stored duration. When no row
     * matches, it returns 0 and deletes nothing. The song's turn support, row and genre links go
     * first. Its artist and album then each lose one from their count, and either is deleted when
     * its count was 1 or less: an album at 3 drops to 2, while one at 1 is deleted.
     */
    public int removeTrack(MediaDatabase database, String path) {
        int duration = 0;
        long songId = -1, artistId = -1, albumId = -1;
        Cursor cur = database.getSongByPath(path);
        // Only the first matching row is used.
        if (cur.getCount() > 0) {
            cur.moveToFirst();
            duration = cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media.DURATION));
            songId = cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media._ID));
            artistId = cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
            albumId = cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
        }
        cur.close();
        if (songId >= 0) {
            database.deleteTurnSupportForSong(songId);
            database.deleteSongById(songId);
            database.deleteSongFromGenres(songId);
            int childCount = database.getArtistTrackCount(artistId);
            if (childCount <= 1) {
                database.deleteArtist(artistId);
            } else {
                database.setArtistTrackCount(artistId, childCount - 1);
            }
            childCount = database.getAlbumSongCount(albumId);
            if (childCount <= 1) {
                database.deleteAlbum(albumId);
            } else {
                database.setAlbumSongCount(albumId, childCount - 1);
            }
        }
        return duration;
    }

    /**
     * On API levels above 19, RandomAccessDocumentFile resolves the file to a document URI, with
     * permission asking turned on only around resolveUri; its callback calls shareTrack again with
     * the same path. A missing editable file returns without sharing. A FileNotFoundException
     * leaves the URI null, which skips the chooser. Level 19 and below share a plain file URI.
     */
    public void shareTrack(String filePath) {
        Uri uri = null;
        if (Build.VERSION.SDK_INT > 19) {
            try {
                RandomAccessDocumentFile.newInstance(new File(filePath), "rw");
                RandomAccessDocumentFile.getInstance(filePath, "rw").setAskForPermission(true);
                final String mPath = filePath;
                RandomAccessDocumentFile.getInstance(filePath, "rw").resolveUri(filePath,
                        new MainActivity.ActionCallback() {
                            @Override
                            public void onAction() {
                                shareTrack(mPath);
                            }
                        });
                RandomAccessDocumentFile.getInstance(filePath, "rw").setAskForPermission(false);
                final DocumentFile df = RandomAccessDocumentFile.getInstance(filePath, "r").getEditableFile();
                if (df == null) {
                    return;
                }
                uri = df.getUri();
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }
        } else {
            uri = Uri.fromFile(new File(filePath));
        }
        if (uri != null) {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // The URI goes out as EXTRA_STREAM with a wildcard type, through a chooser titled with
            // the share_sound string.
            share.setType("*/*");
            context.startActivity(Intent.createChooser(share, context.getString(ResourceHelper.getStringId("share_sound"))));
        }
    }

    /**
     * Wraps the single path in a list for deleteTracks.
     */
    public void deleteTrack(String filePath) {
        final ArrayList<String> files = new ArrayList<>();
        files.add(filePath);
        deleteTracks(files);
    }

    /**
     * Deletes each file and removes its stored song through removeTrack, then moves
     * MainActivity.currentPosition past the removed queue entries. It subtracts the summed length
     * and size from the stored totals and broadcasts the removal count. On API levels above 19
     * each file goes through RandomAccessDocumentFile, and the resolveUri callback runs
     * deleteTracks again with the whole list. A path without an existing document, or a
     * FileNotFoundException, ends the call at once, before the totals and the broadcast.
     */
    public void deleteTracks(ArrayList<String> paths) {
        boolean removed = false;
        boolean playingTrackRemoved = false;
        int total = 0;
        long totalBytes = 0, totalDuration = 0;
        int positionsToRemove = 0;
        for (String path : paths) {
            Log.d(LOG_TAG, "Deleting file: " + path);
            final File file = new File(path);
            // total counts every path that reaches this point, whether or not a file was there to
            // delete.
            total += 1;
            // size is read before the file is gone
            long fileLength = file.length();
            if (Build.VERSION.SDK_INT > 19) {
                try {
                    RandomAccessDocumentFile.newInstance(file, "rw");
                    RandomAccessDocumentFile.getInstance(file, "rw").setAskForPermission(true);
                    final ArrayList<String> finalPaths = paths;
                    RandomAccessDocumentFile.getInstance(file, "rw")
                            .resolveUri(file.getPath(),
                                    new MainActivity.ActionCallback() {
                                        ArrayList<String> pendingPaths = finalPaths;
                                        @Override
                                        public void onAction() {
                                            deleteTracks(pendingPaths);
                                        }
                                    });
                    final DocumentFile df = RandomAccessDocumentFile.getInstance(file.getPath(), "rw").getEditableFile();
                    RandomAccessDocumentFile.getInstance(file.getPath(), "rw").setAskForPermission(false);
                    if (df != null && df.exists()) {
                        df.delete();
                    } else {
                        return;
                    }
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                    return;
                }
            } else {
                if (file.exists()) {
                    file.delete();
                }
            }
            totalBytes += fileLength;

            totalDuration += removeTrack(MediaDatabase.getInstance(context), path);
            // Only the current playlist page is checked. Entries before the playing position add
            // to the shift, and an entry at that position marks the playing track as removed:
            // position 5 with removed entries at 1 and 3 moves to 3.
            for (int i = 0; i < MainActivity.itemsByPage.get(MainActivity.currentPlaylistId).size(); i++) {
                if (MainActivity.itemsByPage.get(MainActivity.currentPlaylistId).get(i).getPath().equals(path)) {
                    if (i < MainActivity.currentPosition) {
                        positionsToRemove += 1;
                    }
                    if (i == MainActivity.currentPosition) {
                        playingTrackRemoved = true;
                    }
                    removed = true;
                }
            }
        }
        // Negative values with true take this call's duration and bytes off the stored totals.
        updateTotalLength(context, -totalDuration, true);
        updateTotalSize(context, -totalBytes, true);
        MainActivity.currentPosition -= positionsToRemove;
        // The broadcast reports 0 added and total removed, asks for no dialog, and says whether
        // the queue held a removed track and whether the playing track was among them.
        Intent intent = new Intent(AppConstants.getUiUpdateAction());
        intent.setComponent(new ComponentName(context, AppConstants.getCommandReceiverClass()));
        intent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.action", 4);
        intent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.tracksAddedCount", 0);
        intent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.tracksRemovedCount", total);
        intent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.tracksUpdateShowDialog", false);
        intent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.tracksUpdateServiceUpdate", removed);
        intent.putExtra("com.belnevo.musix.broadcastreceiverUIupdate.tracksUpdateRestartPlayer", playingTrackRemoved);
        context.sendBroadcast(intent);
    }

    /**
     * Only the MediaStore row whose _data equals the path is read. The runnable always runs at
     * the end, even when no row matched.
     */
    public static void rescanTrack(Context context, String path, Runnable runnable) {
        String[] proj = new String[]{
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.TRACK};
        String[] selectionArgs = new String[]{path};
        // NA stays unless the album id changed, and it is passed to the player service as it is;
        // library items take a cover only when it is neither null nor NA.
        String newCoverPath = "NA";
        Cursor cursor = queryContent(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, "_data = ? ", selectionArgs, null, 0);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                String albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                int albumId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                String artistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                int artistId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                int trackId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                int year = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.YEAR));
                int trackNumber = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK));
                // The stored ids are compared with MediaStore's to decide which artist and album
                // rows need refreshing.
                int prevAlbumId = MediaDatabase.getInstance(context).getAlbumIdOfSong(trackId);
                int prevArtistId = MediaDatabase.getInstance(context).getArtistIdOfSong(trackId);

                // update info
                if (prevArtistId != artistId) {
                    updateArtist(context, prevArtistId);
                    updateArtist(context, artistId);
                }
                if (prevAlbumId != albumId) {
                    updateAlbum(context, prevAlbumId);
                    newCoverPath = updateAlbum(context, albumId);
                }
                MediaDatabase.getInstance(context).updateSongMetadata(trackId, title, albumId, albumName, artistId, artistName, year, trackNumber);
                Log.d("ChangeTag", "Scan Title=" + title + " id=" + trackId);
                Log.d("ChangeTag", "Scan Album=" + albumName + " id=" + albumId);
                Log.d("ChangeTag", "Scan Artist=" + artistName + " id=" + artistId);
                Log.d("ChangeTag", "Scan Year=" + year);
                // Genre membership is found by asking each MediaStore genre whether it lists this
                // track id, so a track in genres 3 and 8 yields a map with two entries from id to
                // name.
                String[] proj1 = new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME};
                String[] proj2 = new String[]{MediaStore.Audio.Genres.Members._ID};
                HashMap<Integer, String> genres = new HashMap<>();
                Cursor cusrsor2 = queryContent(context, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, proj1, null, null, null, 0);
                if (cusrsor2 != null) {
                    if (cusrsor2.moveToFirst()) {
                        do {
                            long genreId = cusrsor2.getLong(cusrsor2
                                    .getColumnIndexOrThrow(MediaStore.Audio.Genres._ID));
                            String genreName = cusrsor2.getString(cusrsor2
                                    .getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME));
                            Cursor cursor3 = queryContent(context, MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                                    proj2, MediaStore.Audio.Genres.Members._ID + "=?",
                                    new String[]{String.valueOf(trackId)}, null, 0);
                            if (cursor3 != null) {
                                if (cursor3.moveToFirst()) {
                                    do {
                                        genres.put((int) genreId, genreName);
                                    } while (cursor3.moveToNext());
                                }
                                cursor3.close();
                            }
                        } while (cusrsor2.moveToNext());
                    }
                }
                if (cusrsor2 != null) {
                    cusrsor2.close();
                }
                for (Integer i : genres.keySet()) {
                    Log.d("ChangeTag", "Scan genre=" + genres.get(i) + " id=" + i);
                }
                // updateGenres keeps only the genre that matches the file's tag.
                updateGenres(context, genres, trackId, path);
                // Every queue page entry with the same path receives the new tag values through
                // the setters shown; libraryItems below are matched by id instead, and that loop
                // stops at the first hit.
                for (ArrayList<Item> list : MainActivity.itemsByPage.values()) {
                    for (Item track : list) {
                        if (track.getPath().equals(path)) {
                            track.setAlbum(albumName);
                            track.setDateModified(albumId);
                            track.setArtist(artistName);
                            track.setDateAdded(artistId);
                            track.setTitle(title);
                            track.setPlayCount(year);
                            track.setSortOrder(trackNumber);
                        }
                    }
                }
                for (Item track : MainActivity.libraryItems) {
                    if (track.getId() == trackId) {
                        track.setTitle(title);
                        track.setAlbum(albumName);
                        track.setDateModified(albumId);
                        if (newCoverPath != null && !newCoverPath.equals("NA")) {
                            track.setMimeType(newCoverPath);
                        }
                        track.setArtist(artistName);
                        track.setDateAdded(artistId);
                        track.setPlayCount(year);
                        track.setSortOrder(trackNumber);
                        break;
                    }
                }
                // A RemoteException from the player service triggers
                // MainActivity.reconnectService.
                if (MainActivity.playerService != null) {
                    try {
                        MainActivity.playerService.updateTrackInfo(path, title, artistName, albumName, newCoverPath);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        MainActivity.reconnectService();
                    }
                }
                // Each MainActivity handler that exists gets a refresh message, and missing ones
                // are skipped.
                if (MainActivity.playlistHandler != null) {
                    Message msg = new Message();
                    msg.obj = new int[]{5, MainActivity.queueTabPosition};
                    MainActivity.playlistHandler.sendMessage(msg);
                }
                if (MainActivity.tagsHandler != null) {
                    Message msg = new Message();
                    msg.obj = new int[]{2};
                    MainActivity.tagsHandler.sendMessage(msg);
                }
                if (MainActivity.mainHandler2 != null) {
                    Message msg = new Message();
                    msg.obj = new int[]{6};
                    MainActivity.mainHandler2.sendMessage(msg);
                }
                if (MainActivity.playerHandler2 != null) {
                    Message msg = new Message();
                    msg.obj = new int[]{8};
                    MainActivity.playerHandler2.sendMessage(msg);
                }
                if (MainActivity.mainHandler3 != null) {
                    Message msg = new Message();
                    msg.obj = new int[]{8};
                    MainActivity.mainHandler3.sendMessage(msg);
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Keeps the song only in genres whose name equals, case-sensitively, the GENRE tag read from
     * the file. The stored links are cleared first. A matching genre is inserted into the database
     * again, and every other genre has the song's membership deleted from MediaStore. With
     * memberships 3 Rock and 8 Pop and the tag Rock, 8 is removed from MediaStore and 3 is stored
     * again. A null tag, or one that matches no genre, leaves the song with no stored genre.
     */
    private static void updateGenres(Context context, HashMap<Integer, String> genres, int songId, String path) {
        TagHelper.getInstance().load(new File(path));
        String genreNameActual = TagHelper.getInstance().readTextField(new File(path), FieldKey.GENRE, "TCON");
        MediaDatabase.getInstance(context).deleteSongFromGenres((long) songId);
        int count = 0;
        for (Integer genreId : genres.keySet()) {
            if (!genres.get(genreId).equals(genreNameActual)) {
                final Uri uri = MediaStore.Audio.Genres.Members
                        .getContentUri("external", genreId);
                count += context.getContentResolver().delete(uri,
                        MediaStore.Audio.Genres.Members.AUDIO_ID + "=?",
                        new String[]{String.valueOf(songId)});
                Log.d("ChangeTag", "Remove inactual genre=" + genres.get(genreId) + " id=" + genreId);
            } else {
                MediaDatabase.getInstance(context).insertGenre(genreId, songId, genreNameActual);
            }
        }
        Log.d("ChangeTag", "Removed " + count + " inactual genres");
    }

    /**
     * Negative ids are ignored. A row that is found overwrites the stored artist with MediaStore's
     * name and counts. An id MediaStore no longer lists is written with an empty name and zero
     * counts. A null cursor or an exception writes nothing.
     */
    private static void updateArtist(Context context, int artistId) {
        if (artistId >= 0) {
            Cursor cursor = null;
            try {
                String[] proj = new String[]{
                        MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
                        MediaStore.Audio.Artists.NUMBER_OF_TRACKS};
                cursor = queryContent(context, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, proj,
                        MediaStore.Audio.Artists._ID + "=?",
                        new String[]{String.valueOf(artistId)}, null, 0);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        MediaDatabase.getInstance(context).updateArtist(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Artists._ID)),
                                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST)),
                                cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS)),
                                cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS)));
                    } else {
                        MediaDatabase.getInstance(context).updateArtist(artistId, "", 0, 0);
                    }
                    cursor.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the album art path read from MediaStore. It returns an empty string for a negative
     * id, an id MediaStore does not list, a null cursor or an exception. A row that is found
     * overwrites the stored album with MediaStore's values, while an id that is gone is written
     * with empty strings and zero counts.
     */
    private static String updateAlbum(Context context, int albumId) {
        String newCoverPath = "";
        if (albumId < 0) {
            newCoverPath = "";
        } else {
            Cursor cursor = null;
            try {
                String[] proj = new String[]{
                        MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ALBUM_ART,
                        MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.FIRST_YEAR, MediaStore.Audio.Albums.NUMBER_OF_SONGS};
                cursor = queryContent(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, proj, MediaStore.Audio.Albums._ID + "=?",
                        new String[]{String.valueOf(albumId)}, null, 0);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        MediaDatabase.getInstance(context).updateAlbum(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Albums._ID)),
                                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM)),
                                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART)),
                                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST)),
                                cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Albums.FIRST_YEAR)),
                                cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS)));
                        newCoverPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                    } else {
                        MediaDatabase.getInstance(context).updateAlbum(albumId, "", "", "", 0, 0);
                    }
                    cursor.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return newCoverPath;
    }
}
