/*
 * Stores the player's queue and a key/value state table in one SQLite file, through a single
 * instance that getInstance builds from the application context. The first construction makes sure
 * the file and both tables exist. Most writers wrap their SQL in a Runnable on a one-thread
 * executor, so those writes run one at a time, in the order they were queued. The synchronized
 * readers and the two take methods run on the caller's thread instead. All of them share the
 * handle that getDatabase opens lazily and reopens after closeDatabase.
 */
package com.belnevo.musix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class ServiceDatabase extends SQLiteOpenHelper {
    private static final String TAG = ServiceDatabase.class.getName();
    private static ServiceDatabase instance = null;
    /**
     * The helper checks this version only inside its own getReadableDatabase. The constructor
     * calls that only when the file is missing, and getDatabase opens the file directly without
     * the check.
     */
    private static final int DATABASE_VERSION = 19;
	/**
	 * Shared handle for every method here; when it is null or closed, getDatabase opens it again.
	 */
	private SQLiteDatabase m_db;
	private final ExecutorService mExecutor;
	private Context context;
	private AtomicInteger openCount = new AtomicInteger();
	/**
	 * Static, so the table check in the constructor runs only for the first instance created in
	 * the process.
	 */
	private static boolean firstRun = true;
	private ArrayList<Runnable> pendingTasks = new ArrayList<>();
	/**
	 * Directory that holds the file, ending in a slash. getDatabase replaces it with whichever
	 * fallback directory opened, so later reopens try that directory first.
	 */
	private String dbPath = "";


	/**
	 * Relies on dbPath, so the constructor assigns dbPath before calling this.
	 */
	private boolean fileExists(){
		File file = new File(dbPath+"service_media_db");
		return file.exists();
	}
	private ServiceDatabase(Context context) {
		super(context, "service_media_db", null, DATABASE_VERSION);
		try {
			// Uses the app's data directory; if reading the application info throws, a path built
			// from the package name is used instead.
			dbPath = context.getApplicationInfo().dataDir + "/databases/";
		} catch (Exception e) {
			dbPath = "/data/data/" + context.getPackageName() + "/databases/";
		}
		if (!fileExists()) {
			// Let the helper create the database file
			getReadableDatabase();
			// Closes the helper's own connection at once; later access goes through getDatabase,
			// which opens a separate handle on the same file.
			close();
		}
		// Assigned before the table check because getDatabase's fallback paths read context.
		this.context = context;
		if (firstRun) {
			firstRun = false;
			// Fewer than three sqlite_master entries triggers createTables, whose IF NOT EXISTS
			// statements leave any table already present untouched.
			if (!hasTables())
				createTables();
		}
		
		
		// With one worker thread, queued tasks never overlap and run in the order they were
		// submitted.
		mExecutor = Executors.newFixedThreadPool(1);
	}

    public boolean open = false;

    /**
     * Opens the handle only when it is null or closed, trying four directories in turn: the
     * current dbPath, /data/data/<package>/databases/, the databases folder under the files
     * directory, and the folder of getDatabasePath. Each fallback stores its directory in dbPath
     * before it tries. Only the last attempt is uncaught, so if all four fail the caller gets that
     * exception.
     */
    public synchronized SQLiteDatabase getDatabase() {
	    if(m_db == null || !m_db.isOpen()) {
            try {
                m_db = SQLiteDatabase.openDatabase(dbPath + "service_media_db", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                Log.d("ServiceDBOpen", "1 path:"+dbPath+" name:service_media_db");
            } catch (Exception e) {
                try {
                    dbPath = "/data/data/" + context.getPackageName() + "/databases/";
                    m_db = SQLiteDatabase.openDatabase(dbPath + "service_media_db", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                    Log.d("ServiceDBOpen", "2 path:"+dbPath+" name:service_media_db");
                } catch (Exception ee) {
                    try {
                        dbPath = context.getFilesDir() + "/databases/";
                        m_db = SQLiteDatabase.openDatabase(dbPath + "service_media_db", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                        Log.d("ServiceDBOpen", "3 path:"+dbPath+" name:service_media_db");
                    } catch (Exception eee) {
                        dbPath = context.getDatabasePath("service_media_db").toString();
                        // Keeps everything through the last slash, so
                        // /a/databases/service_media_db becomes /a/databases/, and the file name
                        // is appended again below.
                        dbPath = dbPath.substring(0, dbPath.lastIndexOf("/") + 1);
                        m_db = SQLiteDatabase.openDatabase(dbPath + "service_media_db", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                        Log.d("ServiceDBOpen", "4 path:"+dbPath+" name:service_media_db");
                    }
                }
            }
        }
        openCount.incrementAndGet();
        open = true;
	    return m_db;
	}
	/**
	 * The close is queued behind earlier tasks, so writes already submitted finish before the
	 * handle closes, and a later getDatabase call reopens it. getInstance here returns this same
	 * object.
	 */
	public synchronized void closeDatabase() {
		ServiceDatabase.getInstance(context).execute(new Runnable(){
			@Override
			public void run() {
				// Locks the instance so the close cannot run while a synchronized reader is using
				// the handle.
				synchronized (ServiceDatabase.this) {
					if (m_db != null)
						m_db.close();
	                open = false;
				}
			}
		});
	}
	/**
	 * Every asynchronous writer below goes through here onto the single worker thread.
	 */
	public synchronized void execute(Runnable action) {
		mExecutor.execute(action);
	}
	
	public boolean hasTables() {
		SQLiteDatabase db = getDatabase();
		
		Cursor result = db.rawQuery("SELECT * FROM sqlite_master",new String[]{});
		// Counts every schema entry, not the two table names. For example, two entries give false
		// and three give true.
		boolean retval = result.getCount() >= 3;
		Log.d(TAG, "Table count = " + result.getCount());
		
		result.close();
		
		return retval;
	}
	
	public static synchronized ServiceDatabase getInstance(Context context) {
		if (instance == null) {
			// Keeps the application context, so an Activity passed in is not held by the static
			// instance.
			instance = new ServiceDatabase(context.getApplicationContext());
		}
		return instance;
	}
	/**
	 * Left empty because createTables, run from the constructor, makes the tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Recreates both tables empty, so the saved queue and state are lost. Both calls use
		// getDatabase's handle, not the db passed in.
		dropTables();
		
		createTables();
	}
	
	private void createStateTable(SQLiteDatabase db){
		String dbTables="CREATE TABLE IF NOT EXISTS saved_state_tbl "+
		"(saved_state_key TEXT, saved_state_value TEXT)";
		db.execSQL(dbTables);

		
	}
	private void createServiceTable(SQLiteDatabase db){
		String dbTables="CREATE TABLE IF NOT EXISTS saved_service_list "+
		"(_id TEXT, duration TEXT,_data TEXT,album TEXT,title TEXT,artist TEXT,album_art TEXT,position_idx INTEGER,shuffle_idx INTEGER,listening_count INTEGER,played_date INTEGER)";
		db.execSQL(dbTables);

	}
	public void dropTables() {		
		SQLiteDatabase db = getDatabase();
		// Both drops share one transaction, so a failure on the second rolls back the first.
		db.beginTransaction();
		try {
			db.execSQL("DROP TABLE IF EXISTS saved_state_tbl");	
			db.execSQL("DROP TABLE IF EXISTS saved_service_list");
			
			
			db.setTransactionSuccessful();
	    } finally {
	    	db.endTransaction();
	    }
	}

	/**
	 * Both statements use IF NOT EXISTS, so repeated calls leave existing tables and rows as they
	 * are.
	 */
	public synchronized void createTables() {
	    // Make sure the necessary tables exist
		SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		try {					
			createStateTable(db);
			createServiceTable(db);
			
			db.setTransactionSuccessful();
	    } finally {
	    	db.endTransaction();
	    }
	}

    /**
     * Queued. Adds one to every row whose _data equals path, so a file listed twice counts up in
     * both rows. An unknown path changes nothing.
     */
    public void incrementListeningCount(final String path){
        execute(new Runnable() {
            String filePath = path;
            @Override
            public void run() {
                SQLiteDatabase db = getDatabase();

                db.beginTransaction();
                try {
                    db.execSQL("UPDATE saved_service_list SET listening_count = listening_count + 1 WHERE _data = ?" , new String[] {filePath});
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        });
    }
    /**
     * Takes the first row the query returns with a positive count; with no ORDER BY it is not
     * necessarily the highest. That path's count is reset to 0 and the method returns a one-entry
     * map from path to count, or "" to 0 when no row qualifies. Runs on the caller's thread, not
     * ordered against queued increments.
     */
    public synchronized HashMap<String,Integer> takeMostListened(){
        HashMap<String, Integer> result = new HashMap<String, Integer>();
        SQLiteDatabase db = getDatabase();
        String path = null;
        int listening_count = 0;
        Cursor cursor = db.query("saved_service_list", new String[]{"listening_count", "_data"}, "listening_count > 0", null, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()){
            path = cursor.getString(cursor.getColumnIndex("_data"));
            listening_count = cursor.getInt(cursor.getColumnIndex("listening_count"));
            ContentValues row = new ContentValues();
            // Closed before the update and set to null so the close below is skipped.
            cursor.close();
            cursor = null;
            row.put("listening_count", 0);
            // Resets every row with that path, so the next call reaches a different file.
            db.update("saved_service_list", row, "_data = ?", new String[]{path});
        }
        if (cursor != null)
            cursor.close();
        if(path != null && listening_count > 0){
            result.put(path,listening_count);
        }
        else{
            result.put("",0);
        }
        return result;
    }
    /**
     * Queued. Stores the date as given on every row with that path; because the column is INTEGER,
     * SQLite type affinity may store numeric text as a number.
     */
    public void updatePlayedDate(final String path, final  String date){
        execute(new Runnable() {
            String filePath = path;
            String playedDate = date;
            @Override
            public void run() {
                SQLiteDatabase db = getDatabase();

                db.beginTransaction();
                try {
                    ContentValues row = new ContentValues();
                    row.put("played_date", playedDate);
                    db.update("saved_service_list", row ,"_data = ?", new String[] {filePath});
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        });
    }
    /**
     * Follows the same pattern as takeMostListened. It returns the first row with a non-null
     * played_date, not the latest one, as a map from path to date, or "" to "" when there is none.
     */
    public synchronized HashMap<String,String> takeLastPlayed(){
        HashMap<String, String> result = new HashMap<String, String>();
        SQLiteDatabase db = getDatabase();
        String path = null;
        String played = null;
        Cursor cursor = db.query("saved_service_list", new String[]{"played_date", "_data"}, "played_date IS NOT NULL", null, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()){
            path = cursor.getString(cursor.getColumnIndex("_data"));
            played = cursor.getString(cursor.getColumnIndex("played_date"));
            ContentValues row = new ContentValues();
            cursor.close();
            cursor = null;
            // The taken date is set to NULL, so the query skips the row until it is played again.
            row.putNull("played_date");
            db.update("saved_service_list", row, "_data = ?", new String[]{path});
        }
        if (cursor != null)
            cursor.close();
        if(path != null && played != null){
            result.put(path,played);
        }
        else{
            result.put("","");
        }
        return result;
    }
    /**
     * Deletes the rows at that position without shifting later positions down, so the numbering
     * keeps a gap.
     */
    public void removeByPosition(final int position){
        execute(new Runnable() {
			int index = position;
			@Override
			public void run() {
				SQLiteDatabase db = getDatabase();
				db.beginTransaction();
				try {
					db.delete("saved_service_list", "position_idx = ?", new String[] {""+index});
					db.setTransactionSuccessful();
			    } finally {
			    	db.endTransaction();
			    }
			}
		});
    }
    /**
     * Nothing is renumbered between deletes, so every index refers to positions as they stood
     * before the call. One transaction covers all the deletes.
     */
    public void removeAllPositions(final int[] indexes){
        execute(new Runnable() {
			int[] indecs = indexes;
			@Override
			public void run() {
				SQLiteDatabase db = getDatabase();
				db.beginTransaction();
				try {
					for(int position:indecs){
						db.delete("saved_service_list", "position_idx = ?", new String[] {""+position});
					}
					db.setTransactionSuccessful();
			    } finally {
			    	db.endTransaction();
			    }
			}
		});
    }
	public void updateUriAt(final int position,final String uri){
		execute(new Runnable() {
			int index = position;
			String filePath = uri;
			@Override
			public void run() {
				 SQLiteDatabase db = getDatabase();

				db.beginTransaction();
				try {					
					ContentValues row  = new ContentValues();
					row.put("_data", filePath);
					
					db.update("saved_service_list", row, "position_idx = ?", new String[] {""+index});
					db.setTransactionSuccessful();
			    } finally {
			    	db.endTransaction();
			    }
			}
		});
    }
	public void updateTrackInfo(final int position,
            final String album,
            final String artist,
            final String title,
            final String albumArt){
		execute(new Runnable() {
			int index = position;
			String albumName = album;
			String artistName = artist;
			String trackTitle = title;
			String albumArtUri = albumArt;
			@Override
			public void run() {
				SQLiteDatabase db = getDatabase();

				db.beginTransaction();
				try {					
					ContentValues row  = new ContentValues();
					row.put("title", trackTitle);
					row.put("album", albumName);
					row.put("artist", artistName);
					// A null or "NA" art value leaves the stored album_art as it is. Title, album
					// and artist are always overwritten, null included.
					if(albumArtUri != null && !albumArtUri.equals("NA")){
						row.put("album_art", albumArtUri);
					}
					db.update("saved_service_list", row, "position_idx = ?", new String[] {""+index});
					db.setTransactionSuccessful();
			    } finally {
			    	db.endTransaction();
			    }
			}
		});
    }
	public void replacePlaylist(ArrayList<HashMap<String, String>> list){
		// Copied on the caller's thread so later changes to the list do not reach the queued task;
		// the maps inside are shared, not copied.
		final ArrayList<HashMap<String, String>> playlist = new ArrayList<HashMap<String,String>>(list);
		execute(new Runnable() {
			
			@Override
			public void run() {
				SQLiteDatabase db = getDatabase();
				
				db.beginTransaction();
				try {		
					
					// Runs inside the transaction, so a failure below restores the old rows and
					// counts.
					db.execSQL("DROP TABLE IF EXISTS saved_service_list");	
					createServiceTable(db);
					int index = 0;
					if(playlist != null && playlist.size() > 0){
						for(HashMap<String, String> item : playlist){
							ContentValues row  = new ContentValues();
							// Map keys become columns: row to _id, time to duration, soundUri to
							// _data, and so on. Position and shuffle index both start at the
							// item's list index, listening_count starts at 0, and played_date
							// starts NULL.
							row.put("_id", item.get("row"));
							row.put("duration", item.get("time"));
							row.put("_data", item.get("soundUri"));
							row.put("album", item.get("albomName"));
							row.put("title", item.get("trackName"));
							row.put("artist", item.get("artistName"));
							row.put("album_art", item.get("albomImage"));
                            row.put("listening_count", 0);
							row.put("position_idx", index);
							row.put("shuffle_idx", index);
							db.insert("saved_service_list", null, row);
							index++;
						}
					}
					else{
						// empty playlist: the transaction is rolled back
						return;
					}
					db.setTransactionSuccessful();
			    } finally {
			    	db.endTransaction();
			    }
			}
		});	
	}
    /**
     * Rewrites position_idx to follow oldList: each stored row gets the index of the map whose
     * "row" equals its _id. For example, rows a, b, c with the list [c, a, b] become a=1, b=2,
     * c=0. An _id that is not in the list gets the list size.
     */
    public void updatePositions(ArrayList<HashMap<String, String>> oldList){
        final ArrayList<HashMap<String, String>> oldPlaylist = new ArrayList<HashMap<String,String>>(oldList);
        execute(new Runnable() {

            @Override
            public void run() {
                SQLiteDatabase db = getDatabase();

                db.beginTransaction();
                try {
                    if(oldPlaylist != null && oldPlaylist.size() > 0){
                        Cursor cursor = db.query("saved_service_list", new String[] {"_id"},null, null, null, null,null, null);
                        // Runs only when the row count matches the list size; otherwise it returns
                        // before marking success, so nothing changes. An empty list goes straight
                        // to commit with no updates.
                        if(cursor != null && cursor.getCount() == oldPlaylist.size()){
                            if (cursor.moveToFirst()) {
                                do {
                                    String id = cursor.getString(cursor.getColumnIndex("_id"));
                                    Iterator<HashMap<String, String>> iterator = oldPlaylist.iterator();
                                    int index = 0;
                                    while (iterator.hasNext() && !iterator.next().get("row").equals(id)){
                                        index++;
                                    }
                                    ContentValues row  = new ContentValues();
                                    row.put("position_idx", index);
                                    db.update("saved_service_list", row, "_id = ?", new String[]{""+id});
                                } while(cursor.moveToNext());
                            }
                            cursor.close();
                        }
                        else if(cursor != null){
                            cursor.close();
                            return;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        });
    }
	/**
	 * Parks the moving row at -1 so the shifts never match it, moves the rows in between one step
	 * toward the gap, then sets the parked row to currentIndex. For example, moving 1 to 3: row 1
	 * becomes -1, rows 2 and 3 become 1 and 2, then -1 becomes 3.
	 */
	public void moveTrack(final int prevIndex,final int currentIndex){
		execute(new Runnable() {
			int fromIndex = prevIndex;
			int toIndex = currentIndex;
			@Override
			public void run() {
				SQLiteDatabase db = getDatabase();

				db.beginTransaction();
				try {
					//put item in to index
					ContentValues cv = new ContentValues();
					cv.put("position_idx", -1);
					db.update("saved_service_list", cv, "position_idx = ?", new String[]{fromIndex+""});
					
					if(fromIndex < toIndex){
						for(int index = fromIndex + 1; index <= toIndex; index++){
							ContentValues row  = new ContentValues();
							row.put("position_idx", index - 1);
							db.update("saved_service_list", row, "position_idx = ?", new String[]{index+""});
						}
					}
					else if(fromIndex > toIndex){
						for(int index = fromIndex - 1; index >= toIndex; index--){
							ContentValues row  = new ContentValues();
							row.put("position_idx", index + 1);
							db.update("saved_service_list", row, "position_idx = ?", new String[]{index+""});
						}
					}
					else{
						// Returns before marking success, so the -1 update is rolled back.
						return;//one item
					}
					ContentValues row  = new ContentValues();
					row.put("position_idx", currentIndex);
					db.update("saved_service_list", row, "position_idx = ?", new String[]{"-1"});
					db.setTransactionSuccessful();
			    } finally {
			    	db.endTransaction();
			    }
			}
		});
	}
	/**
	 * For each stored row, finds the first map whose soundUri equals the row's _data. It writes
	 * that map's list index to both shuffle_idx and position_idx, on the row whose _id is the
	 * map's "row". A row with no matching map leaves index equal to the list size and is skipped.
	 */
	public void updateShuffleIndexes(ArrayList<HashMap<String, String>> newList){
		final ArrayList<HashMap<String, String>> newPlaylist = new ArrayList<HashMap<String,String>>(newList);
		execute(new Runnable() {
			
			@Override
			public void run() {
				SQLiteDatabase db = getDatabase();
				
				db.beginTransaction();
				try {		
					Cursor cursor = db.query("saved_service_list", new String[] {"position_idx","_data"},null, null, null, null,null, null);
					if(cursor != null){
						if (cursor.moveToFirst()) {
							do {
								String fileUri = cursor.getString(cursor.getColumnIndex("_data"));
								Iterator<HashMap<String, String>> iterator = newPlaylist.iterator();
								String id = "";
								int index = 0;
								while(iterator.hasNext()){
									HashMap<String, String> item = iterator.next();
									if(item.get("soundUri") != null && item.get("soundUri").equals(fileUri)){
										id = item.get("row");
										break;
									}
									index++;
								}
								if(index < newPlaylist.size()){
									ContentValues values = new ContentValues();
									values.put("shuffle_idx", index);
									values.put("position_idx", index);
									db.update("saved_service_list", values, "_id = ?", new String[]{id});
								}
							} while(cursor.moveToNext());
						}
						cursor.close();
					}
					db.setTransactionSuccessful();
			    } finally {
			    	db.endTransaction();
			    }
			}
		});	
	}
	/**
	 * Walks newList in order. Each map's "shuffle" value goes to shuffle_idx and its list index
	 * goes to position_idx, on the row whose _id is the map's "row"; a map with no such row
	 * changes nothing.
	 */
	public void updateShuffleOrder(ArrayList<HashMap<String, String>> newList){
		final ArrayList<HashMap<String, String>> newPlaylist = new ArrayList<HashMap<String,String>>(newList);
		execute(new Runnable() {
			
			@Override
			public void run() {
				SQLiteDatabase db = getDatabase();
				
				db.beginTransaction();
				try {		
					int index = 0;
					Iterator<HashMap<String, String>> iterator = newPlaylist.iterator();
					while(iterator.hasNext()){
						HashMap<String, String> item = iterator.next();
						ContentValues values = new ContentValues();
						values.put("shuffle_idx", item.get("shuffle"));
						values.put("position_idx", index);
						db.update("saved_service_list", values, "_id = ?", new String[]{item.get("row")});
						index++;
					}
					db.setTransactionSuccessful();
			    } finally {
			    	db.endTransaction();
			    }
			}
		});	
	}
	/**
	 * Reads all rows ordered by position_idx into maps with the keys replacePlaylist takes, plus
	 * "shuffle"; listening_count and played_date are left out. It does not wait for queued writes,
	 * so a change just queued may not show yet. An empty table returns null rather than an empty
	 * list.
	 */
	public synchronized ArrayList<HashMap<String, String>> getPlaylist(){
		ArrayList<HashMap<String, String>> list = new  ArrayList<HashMap<String, String>>();
		SQLiteDatabase db = getDatabase();
		
		String query = "SELECT * FROM saved_service_list ORDER BY position_idx ASC";
		Cursor cursor=db.rawQuery(query, null);
		if(cursor != null && cursor.getCount() > 0){
	          if (cursor.moveToFirst()) {
	              do {
	            	  HashMap<String,String> result = new HashMap<String, String>();
	            	  
	            	  result.put("soundUri", cursor.getString(cursor.getColumnIndex("_data")));
	            	  result.put("albomName", cursor.getString(cursor.getColumnIndex("album")));
	            	  result.put("trackName", cursor.getString(cursor.getColumnIndex("title")));
	            	  result.put("artistName", cursor.getString(cursor.getColumnIndex("artist")));
	            	  result.put("albomImage", cursor.getString(cursor.getColumnIndex("album_art")));
	            	  
	            	  result.put("row", cursor.getString(cursor.getColumnIndex("_id")));	            	  
	            	  result.put("time", cursor.getString(cursor.getColumnIndex("duration")));
	            	  
	            	  result.put("shuffle", cursor.getString(cursor.getColumnIndex("shuffle_idx")));
	            	  
	            	  list.add(result);
	              } while (cursor.moveToNext());
	          }
	    }				
		if(cursor != null) cursor.close();
        return list.size() > 0 ? list : null;
	}
	public synchronized HashMap<String, String> getSavedState(){
        HashMap<String, String> result = new HashMap<String, String>();
        SQLiteDatabase db = getDatabase();
        // Select All Query
        String selectQuery = "SELECT  * FROM saved_state_tbl";
        Cursor cursor = db.rawQuery(selectQuery, null);
        // An empty table returns an empty map; if a key is stored twice, the value from the last
        // row read wins.
        if(cursor.getCount() > 0){
        	// looping through all rows and adding to list
        	if (cursor.moveToFirst()) {
        		do {
        			result.put(cursor.getString(cursor.getColumnIndex("saved_state_key")), cursor.getString(cursor.getColumnIndex("saved_state_value")));
        		} while (cursor.moveToNext());
        	}
        }
        if(cursor != null) cursor.close();
		return result;
	}
	/**
	 * Called only from tasks on the worker thread, via the two save methods. Each key is updated
	 * if present, deleted if its value is null, or inserted if absent, even with a null value. All
	 * keys share one transaction. An empty map returns without opening the database.
	 */
	private void writeState(HashMap<String, String> result) {
        if(result.size() > 0){
            Log.d(TAG, "starting SaveSatate");
        	SQLiteDatabase db = getDatabase();
			db.beginTransaction();
			try {
				for(String key : result.keySet()){
					Cursor cursor=db.rawQuery("SELECT  * FROM saved_state_tbl WHERE saved_state_key = ?", new String[]{key});
					
		            if(cursor.getCount() > 0){
		            	if(result.get(key) != null){
		            		ContentValues values = new ContentValues();
							values.put("saved_state_value", result.get(key));
							db.update("saved_state_tbl", values, "saved_state_key = ?", new String[]{key});
						}
		            	else{
		            		db.delete("saved_state_tbl", "saved_state_key = ?", new String[]{key});
						}
		            }
		            else{
		            	ContentValues values = new ContentValues();
						values.put("saved_state_key", key);
						values.put("saved_state_value", result.get(key));
						db.insert("saved_state_tbl", null, values);				
				    }
		            if(cursor != null) cursor.close();
				}	
				db.setTransactionSuccessful();
		    } finally {
		    	db.endTransaction();
		    }
            Log.d(TAG, "finishing SaveSatate");
        }
        
	}
	public void queueSaveState(HashMap<String, String> result){
        Log.d(TAG, "queueing SaveSatate");
		// Copied on the caller's thread so later changes to the caller's map are not written; the
		// caller does not wait for the write.
		final HashMap<String, String> state = new  HashMap<String, String>(result);
		execute(new Runnable() {
			HashMap<String, String> savedState = state;
            @Override
			public void run() {
                writeState(savedState);
			}
		});
	}
	public void saveState(HashMap<String, String> result){
        // Runs on the worker after earlier queued tasks, and the caller waits for the write.
        final HashMap<String, String> state = new HashMap<String, String>(result);
        // Must not be called from a queued task, because the single worker would then wait on
        // itself.
        Future<?> done = mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                writeState(state);
            }
        });
        try {
            done.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns without knowing whether the write finished.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // Unwraps the task's failure so a RuntimeException reaches the caller unchanged; any
            // other cause, such as an Error, is wrapped.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw new RuntimeException(cause);
        }
    }
}
