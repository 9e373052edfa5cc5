/*
 * Keeps one SQLite file holding a local copy of the music library (songs, artists, albums, genres,
 * folders), user turns with their track entries, equalizer and visualizer presets, and a key/value
 * saved-state table. getInstance builds a single instance whose constructor finds or creates the
 * file, applies the version upgrade, and on the first construction in the process creates any
 * missing tables and seeds the two built-in turns and the presets. Most methods reach the shared
 * connection through getDatabase, which reopens it on demand and walks a chain of fallback
 * directories. Bulk inserts and table resets wrap their work in transactions. Saved-state writes
 * and turn-entry deletions can run off the caller's thread, and every returned Cursor must be
 * closed by its caller.
 */
package com.belnevo.musix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseIntArray;

import com.belnevo.musix.CharsetFixer;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaDatabase extends SQLiteOpenHelper
{
	/**
	 * The shared connection; getDatabase reopens it whenever it is null or closed, while a few
	 * methods read it directly without going through that check.
	 */
	private SQLiteDatabase database;
	private Context context;
	/**
	 * One instance per process, created lazily by getInstance and kept for the life of the
	 * process.
	 */
	private static MediaDatabase instance = null;
	/**
	 * Static, so the schema check in the constructor runs only for the first instance built in
	 * this process.
	 */
	private static boolean firstRun = true;

	private static final String LOG_TAG = MediaDatabase.class.getName();
	
	/**
	 * Single-thread pool created at the end of the constructor; tasks handed to runInBackground
	 * run one at a time in the order they were submitted.
	 */
	private final ExecutorService executor;

	/**
	 * Incremented on every getDatabase call.
	 */
	private AtomicInteger openCount = new AtomicInteger();



	// Table and column names

	final static String TABLE_TURN = "turn_tbl";
	final static String TABLE_TURN_SONGS = "turn_songs_tbl";
	final static String TABLE_ARTISTS = "artists_tbl";
	final static String TABLE_ALBUMS = "albums_tbl";
	final static String TABLE_GENRES= "genres_tbl";
	final static String TABLE_GENRE_MEMBERS = "genre_members_tbl";
	final static String TABLE_FOLDERS = "folders_tbl";
	final static String TABLE_SONGS = "songs_tbl";
	final static String TABLE_TURNS_SUPPORT = "turn_support_tbl";
	final static String TABLE_EQ = "equalizer_tbl";
	final static String TABLE_VS = "visualizator_tbl";
	/**
	 * Public so code outside this package can name the saved-state table.
	 */
	public static final String TABLE_SAVED_STATE = "saved_state_tbl";
	
	final static String ARTIST_COL = "artist";

	/**
	 * Used as the id column in most tables; in the songs, artists, albums and genres tables it is
	 * a plain INTEGER rather than a primary key, so SQLite does not enforce uniqueness there.
	 */
	final static String _ID_COL = "_id";
	final static String TITLE_COL = "title";
	
	final static String EQ_NAME_COL="NAME";
	final static String EQ_1_COL="EQ_1";
	final static String EQ_2_COL="EQ_2";
	final static String EQ_3_COL="EQ_3";
	final static String EQ_4_COL="EQ_4";
	final static String EQ_5_COL="EQ_5";
	final static String EQ_6_COL="EQ_6";
	final static String EQ_7_COL="EQ_7";
	final static String EQ_8_COL="EQ_8";
	// the trailing space is part of the key used for inserts and updates
	final static String EQ_POWER_COL="POWER ";
	final static String EQ_HEIGHT_COL="HEIGHT";
	final static String EQ_TONE_COL="BASS";
	final static String EQ_BALANS_COL="BALANS";
	
	final static String VS_NAME_COL="NAME";
	final static String VS_RECT_COL="Rect_Line";
	final static String VS_GRADUATED_COL="Grad_True";
	final static String VS_GRAD_COLOR_ANT_COL="Grad_Stoub";
	final static String VS_GRAD_COL_DIST_COL="Probil_Grad";
	final static String VS_COL_COUNT_COL="colsNumber";
	final static String VS_COLOR1_COL="mColor1";
	final static String VS_COLOR2_COL="mColor2";
	final static String VS_COLOR3_COL="mColor3";
	final static String VS_COLOR4_COL="mColor4";
	final static String VS_COLOR5_COL="mColor5";
	final static String VS_COLOR6_COL="mColor6";
	final static String VS_ALPHA_COL="mAlfa";
	final static String VS_GRAD_OR_PIC_COL="Pic_True";
	final static String VS_GRAD_COLOR1_COL="ColorTrue1";
	final static String VS_GRAD_COLOR2_COL="ColorTrue2";
	final static String VS_GRAD_COLOR3_COL="ColorTrue3";
	final static String VS_GRAD_COLOR4_COL="ColorTrue4";
	final static String VS_GRAD_COLOR5_COL="ColorTrue5";
	
	final static String ARTIST_ID_COL = "artist_id";
	final static String ALBUM_ID_COL = "album_id";
	final static String DURATION_COL = "duration";
	/**
	 * Holds the full file path of a song; the path-based lookups and updates (getSongByPath,
	 * getSongIdByPath, incrementListingCount, updateSongPath, updateRecentlyPlayed) all match on
	 * this column.
	 */
	private final static String DATA_COL = "_data";
	final static String GENRE_NAME_COL = "name";
	final static String DISPLAY_NAME_COL = "_display_name";
	final static String ALBUM_COL = "album";
	final static String FAVORITE_COL = "favorite";
	final static String DATE_ADDED_COL = "date_added";
	/**
	 * Play counter; the most-listened, recently-played and unlistened queries filter on it, and
	 * incrementListingCount raises it by one.
	 */
	final static String COUNTER_COL = "listing_count";
	final static String RECENTLY_PLAYED_COL = "recently_played";
	public final static String FILE_DATE_COL = "file_date";

	final static String YEAR_COL = "year";
	final static String TRACK_NUMBER_COL = "track";
	final static String ALBUM_ART_COL = "album_art";
	final static String NUM_TRACKS_COL = "number_of_tracks";
	final static String NUM_ALBUMS_COL = "number_of_albums";
	final static String NUM_SONGS_COL = "numsongs";
	final static String MAX_YEAR_COL = "maxyear";


	final static String TURNS_TURN_COL = "turn";
	final static String TURNS_TURN_ID_COL = "turn_id";
	/**
	 * Same text as TURNS_TURN_ID_COL, so either constant selects the turn_id column of the
	 * turn_support table; the code uses both interchangeably.
	 */
	final static String TURNS_SUPPORT_TURN_ID_COL = "turn_id";
	final static String TURN_TRACK_COUNT_COL = "track_count";
	final static String TURN_CREATED_COL = "created_date";
	final static String TURN_MODIFY_COL = "last_modify_date";
	final static String TURN_SONG_ID_COL = "song_id";

	/**
	 * Primary key of a turn_support row; updateTurnSupportPlay and the delete-by-id methods match
	 * on this key, not on the song id.
	 */
	final static String TURN_SUPPORT_ID_COL = "turn_support_id";
	final static String TURN_SONG_POSITION_COL = "position";
	final static String TURN_SONG_STATUS_COL = "status";
	final static String TURN_SONG_IS_PLAYING_COL = "play";
	
	final static String TURN_ORDER_COL = "turn_order";
	final static String TURN_INSIDE_SORT_ORDER_COL = "turn_inside_sort_order";
	final static String TURN_INSIDE_SORT_BY_COL = "turn_inside_sort_by";
	final static String TURN_FROM_COL = "turn_from";
	final static String TURN_FROM_STR_COL = "turn_from_str";
	/**
	 * Stored as 1 for an open turn; getOpenTurns selects only rows where it equals 1.
	 */
	final static String TURN_STATE_COL = "turn_is_open";

	/**
	 * Declared INTEGER PRIMARY KEY, so SQLite assigns it whenever an insert leaves it out, as
	 * insertGenreMembers does.
	 */
	final static String GENRE_MEMBER_KEY_COL = "member_id";
	public final static String GENRE_MEMBER_SONG_ID_COL = "song_id";
	public final static String GENRE_MEMBER_ID_COL = "genre_id";

	final static String FOLDER_NAME_COL = "folder";
	final static String FILE_MOD_COL = "date";

	public final static String SAVED_STATE_KEY_COL = "saved_state_key";
	public final static String SAVED_STATE_VALUE_COL = "saved_state_value";

	public final static String LYRICS_TEXT_COL = "lyrics_text";
	public final static String RECENTLY_ADDED_COL = "date_added_to_db";
	
	
	/**
	 * The songs table has no primary key: the caller-supplied _id is ordinary data, separate from
	 * the rowid SQLite generates for each row.
	 */
	private static final String SONG_TABLE_DEF_CREATE =	"CREATE TABLE IF NOT EXISTS "+ TABLE_SONGS +" ("+
							 _ID_COL+ 			 			" INTEGER, "+
							 TITLE_COL+ 				 	" TEXT,"+
							 ARTIST_ID_COL+ 			 	" INTEGER,"+
							 ALBUM_ID_COL+ 				 	" INTEGER,"+
							 DATA_COL + 					" TEXT,"+
							 DURATION_COL+ 				 	" INTEGER,"+
							 DISPLAY_NAME_COL+ 				" TEXT,"+
							 ARTIST_COL+ 					" TEXT,"+
							 ALBUM_COL+ 					" TEXT,"+
							 FAVORITE_COL+ 			" INTEGER,"+
							 DATE_ADDED_COL+ 		" INTEGER,"+
							 FILE_DATE_COL+ 		" INTEGER,"+
							 COUNTER_COL+ 		" INTEGER,"+
							 RECENTLY_PLAYED_COL+ " INTEGER,"+
							 YEAR_COL+ 			" INTEGER,"+
							 RECENTLY_ADDED_COL+ 	" INTEGER,"+
							 TRACK_NUMBER_COL 	+" INTEGER,"+
							 LYRICS_TEXT_COL		+" TEXT"+
							 ")";
	
	
	private static final String ARTISTS_TABLE_DEF_CREATE= "CREATE TABLE IF NOT EXISTS "+TABLE_ARTISTS+" ("+
			_ID_COL+ " INTEGER, "+
			ARTIST_COL+ " TEXT,"+
			NUM_ALBUMS_COL+ " INTEGER, "+
			NUM_TRACKS_COL+ " INTEGER"+")";

	private static final String ALBUMS_TABLE_DEF_CREATE= "CREATE TABLE IF NOT EXISTS "+TABLE_ALBUMS+" ("+
			_ID_COL+ " INTEGER, "+
			ALBUM_COL+ " TEXT,"+
			ALBUM_ART_COL+ " TEXT,"+
			ARTIST_COL+ " TEXT,"+
			MAX_YEAR_COL+ " INTEGER,"+
			NUM_SONGS_COL+ " INTEGER)";

	private static final String GENRES_TABLE_DEF_CREATE= "CREATE TABLE IF NOT EXISTS "+TABLE_GENRES+" ("+
		  _ID_COL+ " INTEGER, "+
		  GENRE_NAME_COL+ " TEXT)";

	/**
	 * Each row pairs one song id with one genre id; a song may belong to several genres and the
	 * same pair may appear more than once.
	 */
	private static final String GENRE_MEMBERS_TABLE_DEF_CREATE="CREATE TABLE IF NOT EXISTS "+TABLE_GENRE_MEMBERS+" ("+
		GENRE_MEMBER_KEY_COL+" INTEGER PRIMARY KEY, "+
		GENRE_MEMBER_SONG_ID_COL+" INTEGER,"+
		GENRE_MEMBER_ID_COL+" INTEGER)";

	/**
	 * turn_id is INTEGER PRIMARY KEY, so insertTurn gets a fresh id from SQLite, while
	 * insertTurnWithId forces the ids 0 and 1 for the built-in turns.
	 */
	private static final String TURNS_TABLE_DEF_CREATE="CREATE TABLE IF NOT EXISTS "+TABLE_TURN+" ("+
		TURNS_TURN_ID_COL+" INTEGER PRIMARY KEY, "+
		TURNS_TURN_COL+" TEXT, "+
		TURN_CREATED_COL+" INTEGER, "+
		TURN_MODIFY_COL+" INTEGER, "+
		TURN_TRACK_COUNT_COL+" INTEGER, "+
		TURN_ORDER_COL+" INTEGER, "+
		TURN_INSIDE_SORT_ORDER_COL+" INTEGER, "+
		TURN_INSIDE_SORT_BY_COL+" INTEGER, "+
		TURN_FROM_COL+" INTEGER, "+
		TURN_FROM_STR_COL+" TEXT, "+
		TURN_STATE_COL+" INTEGER)";

	private static final String FOLDERS_TABLE_DEF_CREATE="CREATE TABLE IF NOT EXISTS "+TABLE_FOLDERS+" ("+
		_ID_COL+" INTEGER PRIMARY KEY, "+
		FOLDER_NAME_COL+" TEXT, "+
		FILE_MOD_COL+" INTEGER)";

	/**
	 * One row per song placed in a turn, carrying its position in that turn plus a status and a
	 * playing flag; the key column is assigned by SQLite.
	 */
	private static final String TURNS_SUPPORT_TABLE_DEF_CREATE="CREATE TABLE IF NOT EXISTS "+TABLE_TURNS_SUPPORT+" ("+
		TURN_SUPPORT_ID_COL+" INTEGER PRIMARY KEY, "+
	TURN_SONG_ID_COL+" INTEGER,"+
	TURNS_SUPPORT_TURN_ID_COL+" INTEGER,"+
	TURN_SONG_POSITION_COL+" INTEGER,"+
	TURN_SONG_STATUS_COL+" INTEGER,"+
		TURN_SONG_IS_PLAYING_COL+" INTEGER )";

	private static final String TURNS_TRACKS_TABLE_DEF_CREATE="CREATE TABLE IF NOT EXISTS "+TABLE_TURN_SONGS+" ("+
	_ID_COL+" INTEGER, "+
	TITLE_COL+" TEXT, "+
		ARTIST_ID_COL+" INTEGER, "+
	ALBUM_ID_COL+" INTEGER, "+
	DATA_COL+" TEXT, "+
	DURATION_COL+" INTEGER, "+
	DISPLAY_NAME_COL+" TEXT, "+
	ARTIST_COL+" TEXT,"+
	ALBUM_COL+" TEXT)";

	/**
	 * The trailing space in EQ_POWER_COL is what separates that column name from INTEGER in this
	 * definition.
	 */
	private static final String TABLE_EQ_CREATE=	"CREATE TABLE IF NOT EXISTS "+ TABLE_EQ +" ("+
			 EQ_NAME_COL + " INTEGER, "+
			 EQ_1_COL+" INTEGER, "+
			 EQ_2_COL+" INTEGER, "+
			 EQ_3_COL+" INTEGER, "+
			 EQ_4_COL+" INTEGER, "+
			 EQ_5_COL+" INTEGER, "+
			 EQ_6_COL+" INTEGER, "+
			 EQ_7_COL+" INTEGER, "+
			 EQ_8_COL+" INTEGER, "+
			 EQ_POWER_COL+"INTEGER, "+
			 EQ_HEIGHT_COL+" INTEGER, "+
			 EQ_TONE_COL+" INTEGER, "+
			 EQ_BALANS_COL+" INTEGER"+
			 ")";
	
	private static final String TABLE_VS_CREATE=	"CREATE TABLE IF NOT EXISTS "+ TABLE_VS +" ("+
			VS_NAME_COL + " String, "+
			VS_RECT_COL+" INTEGER, "+
			VS_GRADUATED_COL+" INTEGER, "+
			VS_GRAD_COLOR_ANT_COL+" INTEGER, "+
			VS_GRAD_COL_DIST_COL+" INTEGER, "+
			VS_COL_COUNT_COL+" INTEGER, "+
			VS_COLOR1_COL+" INTEGER, "+
			VS_COLOR2_COL+" INTEGER, "+
			VS_COLOR3_COL+" INTEGER, "+
			VS_COLOR4_COL+" INTEGER, "+
			VS_COLOR5_COL+" INTEGER, "+
			VS_COLOR6_COL+" INTEGER, "+
			VS_ALPHA_COL+" INTEGER,  "+
			VS_GRAD_OR_PIC_COL+" INTEGER, "+
			VS_GRAD_COLOR1_COL+" INTEGER, "+
			VS_GRAD_COLOR2_COL+" INTEGER, "+
			VS_GRAD_COLOR3_COL+" INTEGER, "+
			VS_GRAD_COLOR4_COL+" INTEGER, "+
			VS_GRAD_COLOR5_COL+" INTEGER"+
			")";

	/**
	 * No key constraint; saveState looks each key up first and chooses between update and insert,
	 * so uniqueness depends on every write going through it.
	 */
	private static final String TABLE_SAVED_STATE_CREATE=	"CREATE TABLE IF NOT EXISTS "+ TABLE_SAVED_STATE +" ("+
			SAVED_STATE_KEY_COL + " TEXT, "+
			SAVED_STATE_VALUE_COL+" TEXT)";

	
	/**
	 * Compared with the stored user_version in the constructor; raising it needs a matching case
	 * in onUpgrade or the upgrade does nothing.
	 */
	private static final int DATABASE_VERSION =20;

	
	private MediaDatabase(Context context)
	{
		// SQLiteOpenHelper uses this name and version only through the getReadableDatabase call
		// below; later access goes through getDatabase, which opens the file directly.
		super(context, "media_db", null, DATABASE_VERSION);
		// dbPath must end with a slash, because getDatabase and mediaDbExists append the file name
		// to it directly.
		if(Build.VERSION.SDK_INT >= 4.2)
		{
			dbPath = context.getApplicationInfo().dataDir + "/databases/";
		}
		else
		{
			dbPath = "/data/data/" + context.getPackageName() + "/databases/";
		}
		this.context = context;
		// ResourceHelper has to be initialised before createAllTables looks up string ids for the
		// names of the built-in turns.
		ResourceHelper.init(context);
		// New install: getReadableDatabase lets SQLiteOpenHelper create the file (onCreate adds
		// nothing), close releases that helper connection, and the file is reopened through
		// getDatabase with the current version stamped on it so the next start takes the else
		// branch without upgrading.
		if(!mediaDbExists())
		{
			try
			{
				getReadableDatabase();
				close();
				getDatabase();
				database.setVersion(DATABASE_VERSION);
			}
			catch(SQLiteDatabaseLockedException e)
			{
				// A lock here leaves the version unset; the first-run block below still opens the
				// database through hasFullSchema.
				e.printStackTrace();
			}
		}
		else
		{
			// Existing file: the upgrade is applied here because the helper's own upgrade only
			// runs from getReadableDatabase or getWritableDatabase. Example: a stored version of
			// 19 calls onUpgrade(db, 19, 20), which adds the lyrics column, and the version is
			// then set to 20.
			getDatabase();
			int version = database.getVersion();
			if(version<DATABASE_VERSION){
				onUpgrade(database, database.getVersion(), DATABASE_VERSION);
				database.setVersion(DATABASE_VERSION);
			}
		}
		// Tables are created here instead of in onCreate. CREATE TABLE IF NOT EXISTS leaves
		// existing tables alone, the presets are seeded only into empty tables, and the two
		// built-in turn inserts return -1 rather than duplicating when their ids already exist.
		if(firstRun)
		{
			firstRun = false;
			if(!this.hasFullSchema())
			{
				this.createAllTables();
			}
		}
		// Created last, so nothing in the constructor can queue background work before the pool
		// exists.
		executor = Executors.newFixedThreadPool(1);
	}

	private synchronized void runInBackground(final Runnable r) {
		// Logs each submission; the pool runs it later on its single worker thread.
		Log.d(LOG_TAG,"Add to executor" +r.toString());
		executor.execute(r);
	}	
	
	private boolean mediaDbExists()
	{
		// Uses dbPath as set by the constructor; getDatabase may later rewrite dbPath if opening
		// from this directory fails.
		File file = new File(dbPath+"media_db");
		if(file.exists())
		{
			return true;
		}
		return false;
	}

	/**
	 * Reads at most one row only to get the column names, which the cursor reports even when the
	 * table is empty. Returns true only when it actually ran ALTER TABLE, which callers use to
	 * decide whether a retry makes sense.
	 */
	private boolean addColumnIfMissing(String tableName, String columnName, String columnDef){
		SQLiteDatabase db = getDatabase();
		Cursor cr = db.rawQuery("SELECT * FROM "+ tableName + " LIMIT 0,1", null);
		int columnIndex = cr.getColumnIndex(columnName);
		cr.close();
		if (columnIndex<0)
		{
			// SQLite adds the new column with NULL in every existing row.
			db.execSQL("ALTER TABLE "+ tableName +	" ADD COLUMN " + columnName +" "+columnDef);
			return true;
		}
		return false;
	}
	
	/**
	 * Set true by every getDatabase call; public so other classes can check it.
	 */
	public boolean opened=false;
	/**
	 * True while a saveStateAsync task is writing; reset to false whether the write succeeds or
	 * throws.
	 */
	public boolean saving=false;
	/**
	 * Starts empty, is set in the constructor, and is overwritten by the getDatabase fallbacks so
	 * that later opens use the directory that worked.
	 */
	private String dbPath="";
	
	/**
	 * Synchronized so that two threads cannot both see a closed connection and open it twice. The
	 * file is opened read-write (OPEN_READWRITE is zero) without CREATE_IF_NECESSARY, so it must
	 * already exist, which is why the constructor creates it first. Each failure moves to the next
	 * directory, and an exception from the last attempt propagates to the caller.
	 */
	public synchronized SQLiteDatabase getDatabase()
	{
		opened=true;
		// Loops only while the connection is missing or closed; an already open connection is
		// returned immediately.
		while (database == null || !database.isOpen())
		{
			try
			{
				database = SQLiteDatabase.openDatabase(dbPath+"media_db", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				Log.d("MediaDBOpen", "1 path:"+dbPath+" name:"+"media_db");
			}
			catch(Exception e)
			{ // fall back to the package data directory
				try
				{
					// Second attempt: the conventional per-package databases directory.
					dbPath = "/data/data/" + context.getPackageName() + "/databases/";
					database = SQLiteDatabase.openDatabase(dbPath + "media_db", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					Log.d("MediaDBOpen", "2 path:"+dbPath+" name:"+"media_db");
				}
				catch(Exception ex)
				{ // fall back to the files directory
					try
					{
						// Third attempt: a databases folder under the app's files directory.
						dbPath = context.getFilesDir() + "/databases/";
						database = SQLiteDatabase.openDatabase(dbPath + "media_db", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
						Log.d("MediaDBOpen", "3 path:"+dbPath+" name:"+"media_db");
					}
					catch(Exception exc)
					{ // last resort: the path the context reports for the database
						// getDatabasePath returns the full file path, and the substring keeps
						// everything up to and including the last slash. Example:
						// "/data/user/0/pkg/databases/media_db" becomes
						// "/data/user/0/pkg/databases/".
						dbPath = context.getDatabasePath("media_db").toString();
						dbPath = dbPath.substring(0, dbPath.lastIndexOf("/") + 1);
						database = SQLiteDatabase.openDatabase(dbPath + "media_db", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
						Log.d("MediaDBOpen", "4 path:"+dbPath+" name:"+"media_db");
					}
				}
			}
		}
		// Counts every call, including those that found the connection already open.
		openCount.incrementAndGet();
		return database;
	}

	/**
	 * Synchronized so that concurrent first calls build just one instance. It stores the
	 * application context, because the singleton lives as long as the process and would otherwise
	 * keep an activity alive.
	 */
	public static synchronized MediaDatabase getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new MediaDatabase(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Left empty: the schema is built by createAllTables from the constructor, not by the helper's
	 * creation callback.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{

	}

	private void createSavedStateTable(SQLiteDatabase db)
	{
		// Key and value are both stored as TEXT; callers convert values themselves.
		db.execSQL(TABLE_SAVED_STATE_CREATE);

	}

	private void createSongsTable(SQLiteDatabase db)
	{
		db.execSQL(SONG_TABLE_DEF_CREATE);
	}

	private void createArtistsTable(SQLiteDatabase db)
	{
		db.execSQL(ARTISTS_TABLE_DEF_CREATE);
	}

	private void createAlbumsTable(SQLiteDatabase db)
	{
		db.execSQL(ALBUMS_TABLE_DEF_CREATE);
	}

	private void createGenresTable(SQLiteDatabase db)
	{
		db.execSQL(GENRES_TABLE_DEF_CREATE);
	}

	private void createGenreMembersTable(SQLiteDatabase db)
	{
		db.execSQL(GENRE_MEMBERS_TABLE_DEF_CREATE);
	}

	private void createTurnTable(SQLiteDatabase db)
	{
		db.execSQL(TURNS_TABLE_DEF_CREATE);
	}

	private void createFoldersTable(SQLiteDatabase db)
	{
		db.execSQL(FOLDERS_TABLE_DEF_CREATE);
	}

	private void createTurnSupportTable(SQLiteDatabase db)
	{
		db.execSQL(TURNS_SUPPORT_TABLE_DEF_CREATE);
	}

	private void createTurnSongsTable(SQLiteDatabase db)
	{
		db.execSQL(TURNS_TRACKS_TABLE_DEF_CREATE);
	}

	/**
	 * Switches on the target version, and only 20 is handled; any other target leaves the schema
	 * untouched. addColumnIfMissing works through the shared connection from getDatabase rather
	 * than the db argument, and in the constructor call these are the same object. Example:
	 * oldVersion 18 and newVersion 20 add the lyrics column once.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		switch(newVersion)		{
			case 20:
				if(oldVersion<20){
					addColumnIfMissing(TABLE_SONGS, LYRICS_TEXT_COL, "TEXT");
				}
		}


	}
		
	public void resetAllGenreTables()
	{
		// Drops and recreates both the genre table and the membership table.
		resetGenreTables(true);
	}

	/**
	 * Both drops run in one transaction, so a failure leaves the old tables in place. With
	 * resetMembers false the membership rows survive and keep pointing at genre ids that
	 * insertGenres may later insert again.
	 */
	public void resetGenreTables(boolean resetMembers)
	{
		SQLiteDatabase db=getDatabase();
		db.beginTransaction();
		try
		{
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_GENRES);
			createGenresTable(db);
			if(resetMembers)
			{
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_GENRE_MEMBERS);
				createGenreMembersTable(db);
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}


	/**
	 * Drops the song, artist, album, genre and turn tables.
	 */
	public void dropAllTables()
	{
		// The folders, saved-state, equalizer and visualizer tables are left as they are;
		// everything else is dropped atomically.
		SQLiteDatabase db=getDatabase();
		db.beginTransaction();
		try
		{
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SONGS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_ARTISTS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALBUMS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_GENRES);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_GENRE_MEMBERS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_TURN);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_TURNS_SUPPORT);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_TURN_SONGS);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}

	}

	/**
	 * Synchronized and run as one transaction: tables first, then the two built-in turns, then the
	 * preset tables with their defaults. If any step throws, the whole transaction is rolled back.
	 */
	public synchronized void createAllTables()
	{
		SQLiteDatabase db=getDatabase();
		db.beginTransaction();
		try
		{
			createSongsTable(db);
			createArtistsTable(db);
			createAlbumsTable(db);
			createGenresTable(db);
			createGenreMembersTable(db);
			createTurnTable(db);
			createTurnSupportTable(db);
			createTurnSongsTable(db);
			createFoldersTable(db);
			createSavedStateTable(db);

			// The Time string is written into the created and modified columns, which are declared
			// INTEGER.
			Time mTime = new Time();
            mTime.setToNow();
			// Turn 0 gets display order 0 and turn 1 gets order 1, so the first turn made by
			// insertTurn receives MAX(order)+1 = 2.
			insertTurnWithId(db, 0, context.getResources().getString(ResourceHelper.getStringId("queue_name")),
					mTime.toString(), mTime.toString(), 0, 0);
			insertTurnWithId(db, 1, context.getResources().getString(ResourceHelper.getStringId("favorites")),
					mTime.toString(), mTime.toString(), 0, 1);
			
			//create equalizer settings table
			createEqualizerTable(db);
			
			createVisualizatorTable(db);

			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}

	}
	
	/**
	 * Reads every saved-state row into a map; when the table holds the same key twice, the later
	 * row read overwrites the earlier one. An empty table returns an empty map.
	 */
	public HashMap<String, String> loadSavedState(){
		HashMap<String, String> result= new HashMap<String, String>();
		SQLiteDatabase db =  getDatabase();
		String strSQL = "SELECT  * FROM " + TABLE_SAVED_STATE;
		Cursor cursor = db.rawQuery(strSQL, new String[]{});
		        if (cursor.getCount() > 0) {
		            cursor.moveToFirst();
		            do {
		                // Columns are looked up by name, so the SELECT * column order does not
		                // matter.
		                result.put(cursor.getString(cursor.getColumnIndex(SAVED_STATE_KEY_COL)), cursor.getString(cursor.getColumnIndex(SAVED_STATE_VALUE_COL)));
		            } while (cursor.moveToNext());
		        }
		
		 if (cursor != null)
		        {
		            cursor.close();
		        }
		return result;
	}
	
	/**
	 * Each key is written on its own, without a transaction, so a failure part way through keeps
	 * the keys already written. An empty map returns without opening the database.
	 */
	public void saveState(HashMap <String, String> values){
		if (values.size()>0) {
			SQLiteDatabase db =  getDatabase();
			for (String key: values.keySet()) {
				String strSQL = "SELECT  * FROM " + TABLE_SAVED_STATE+" WHERE "+SAVED_STATE_KEY_COL+" = ?";
				// The SELECT decides between update and insert, because the table has no unique
				// constraint that could do this.
				Cursor cursor = db.rawQuery(strSQL, new String[]{String.valueOf(key)});
				if (cursor.getCount() > 0) {
					ContentValues updateValues = new ContentValues();
					updateValues.put(SAVED_STATE_VALUE_COL, values.get(key));
					db.update(TABLE_SAVED_STATE, updateValues, SAVED_STATE_KEY_COL+" = ?", new String[]{String.valueOf(key)});
				} else {
					ContentValues insertValues = new ContentValues();
					insertValues.put(SAVED_STATE_KEY_COL, key);
					insertValues.put(SAVED_STATE_VALUE_COL, values.get(key));
					db.insert(TABLE_SAVED_STATE, null, insertValues);
				}
				if (cursor != null) {
		            cursor.close();
		        }
			}
		}
	}
	
	/**
	 * The runnable keeps a reference to the caller's map rather than a copy, so changes the caller
	 * makes before the task runs are also saved.
	 */
	public void saveStateAsync(final HashMap <String, String> values) {

		runInBackground(new java.lang.Runnable() {
			HashMap <String, String> savedState=values;
			@Override
			public void run() {
				try{
				saving = true;
				saveState(savedState);
				saving = false;
				} catch (Exception e) {
					saving = false;
					e.printStackTrace();
					// On failure the same runnable is re-queued at the back of the single-thread
					// pool, so it keeps retrying until one attempt completes, with saving false
					// between attempts.
					runInBackground(this);
				}
			}
		});
	}
	
	/**
	 * Newest file date first; the caller owns the returned cursor.
	 */
	public Cursor getSongsByFileDate()
	{
		SQLiteDatabase db =  getDatabase();
		String strSQL = "SELECT  * FROM "+ TABLE_SONGS + " ORDER BY "+FILE_DATE_COL+" DESC";
		Cursor cursor = db.rawQuery(strSQL, new String[]{});
		return cursor;
	}

	/**
	 * Returns the song's lyrics, or null when the song is absent, the lyrics are NULL, or the
	 * query throws.
	 */
	public String getLyrics(long songId) {

		SQLiteDatabase db = getDatabase();
		String lyricsText = null;
		String strSQL = "SELECT "+LYRICS_TEXT_COL+" FROM "+TABLE_SONGS+" WHERE "+_ID_COL+" = "+songId;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(strSQL, new String[]{});
		} catch (SQLiteException e) {
			e.printStackTrace();
			addColumnIfMissing(TABLE_SONGS, LYRICS_TEXT_COL, "TEXT");
			return lyricsText;
		}
		if (cursor == null) {
			return lyricsText;
		} else if (cursor.moveToFirst()) {
			lyricsText = cursor.getString(cursor.getColumnIndex(LYRICS_TEXT_COL));
		}
		cursor.close();
		return lyricsText;
	}

	/**
	 * Writes the lyrics of one song inside a transaction; an id with no matching row updates
	 * nothing and raises no error.
	 */
	public void setLyrics(Long songId, String lyricsText) {
		SQLiteDatabase db = getDatabase();
		boolean inTransaction = true;
		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put(LYRICS_TEXT_COL, lyricsText);
			try {
				db.update(TABLE_SONGS, cv, _ID_COL + " = " + songId, null);
			} catch (SQLiteException e) {
				e.printStackTrace();
				db.endTransaction();
				inTransaction = false;
				if (addColumnIfMissing(TABLE_SONGS, LYRICS_TEXT_COL, "TEXT")) {
					setLyrics(songId, lyricsText);
				}
				return;
			}
			db.setTransactionSuccessful();
		} finally {
			// The flag stops endTransaction from being called a second time after the catch block
			// has already ended the transaction.
			if (inTransaction) {
				db.endTransaction();
			}
		}
	}

	public Cursor getMostListenedSongs()
	{
		SQLiteDatabase db = getDatabase();
		// Only songs played more than five times: a count of 6 is included and 5 is not.
		String strSQL = "SELECT  * FROM "+ TABLE_SONGS + " WHERE "+ COUNTER_COL + " > 5 "+ " ORDER BY " + COUNTER_COL+ " DESC";
		Cursor cursor = db.rawQuery(strSQL, new String[]{});
		return cursor;
	}

	public Cursor getRecentlyPlayedSongs()
	{
		SQLiteDatabase db = getDatabase();
		// Songs played at least once, most recent first; rows whose counter is NULL are excluded
		// because the comparison with NULL is not true.
		String strSQL = "SELECT  * FROM "+ TABLE_SONGS + " WHERE "+ COUNTER_COL + " != 0 "+ " ORDER BY " + RECENTLY_PLAYED_COL+ " DESC";
		Cursor cursor = db.rawQuery(strSQL, new String[]{});
		return cursor;
	}

	public Cursor getUnlistenedSongs()
	{
		SQLiteDatabase db = getDatabase();
		// Only counters exactly equal to 0; NULL counters do not match.
		String strSQL = "SELECT  * FROM "+ TABLE_SONGS + " WHERE "+ COUNTER_COL + " = 0";
		return db.rawQuery(strSQL, new String[]{});
	}
	public Cursor getSongById(int id)
	{

		SQLiteDatabase db = getDatabase();
		// The int id is concatenated into the selection; the cursor has only the seven listed
		// columns.
		String selection = _ID_COL+" = "+String.valueOf(id);
		String[] songFields = {_ID_COL, DATA_COL, ALBUM_COL, TITLE_COL, ARTIST_COL, ALBUM_ID_COL, DURATION_COL};
		return db.query(TABLE_SONGS,
				songFields,
				selection, null, null,null, null);
	}

	/**
	 * The title of the song with this _id, or null when there is none.
	 */
	public String getSongTitle(int id)
	{
		// Uses a bound argument; when several rows share the id, the first row returned is used.
		String title = null;
		Cursor cursor = getDatabase().query(TABLE_SONGS, new String[]{TITLE_COL},
				_ID_COL + " = ?", new String[]{String.valueOf(id)}, null, null, null);
		if (cursor.moveToFirst())
		{
			title = cursor.getString(0);
		}
		cursor.close();
		return title;
	}

	/**
	 * Inserts the rows in one transaction and returns the value of each insert in input order: the
	 * SQLite rowid, or -1 for a row that failed. Because _id is not the primary key here, these
	 * rowids are distinct from the songs' _id values.
	 */
	public long[] insertSongs(ArrayList<ContentValues> allSongsCV)
    {
        SQLiteDatabase db = getDatabase();
        int trackCount= allSongsCV.size();
        long[] mSongIds=new long[(int)trackCount];

        // Non-exclusive (IMMEDIATE) transaction, so other connections can still read while the
        // batch is written.
        db.beginTransactionNonExclusive();

        try
        {
        	
            for (int i = 0; i < trackCount; i++)
            {
                    mSongIds[i] = db.insert(TABLE_SONGS, null, allSongsCV.get(i));
             }
            db.setTransactionSuccessful();

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
           db.endTransaction();
            
        }
        return mSongIds;
    }

	public Cursor getSongsWithAlbumArt()
	{
		SQLiteDatabase db = getDatabase();
		// LEFT JOIN keeps songs whose album id has no album row; their album_art is NULL.
		String strSQL = "SELECT  s.*, a."+ALBUM_ART_COL+" FROM " + TABLE_SONGS+" as s" +
					" LEFT JOIN "+TABLE_ALBUMS+" as a" +  
					" ON s."+ALBUM_ID_COL+" = a."+_ID_COL;
		return db.rawQuery(strSQL, new String[]{});
	}

	public void deleteSong(long id)
	{
		SQLiteDatabase db = getDatabase();
		// Removes every song row with this _id.
		db.delete(TABLE_SONGS, _ID_COL + " = "+id, null);

	}

	public int getSongCount()
	{
		// Returns 0 when the count query throws, for example because the table is missing.
		int count = 0;
		try
		{
			SQLiteDatabase db = getDatabase();
			count = (int) DatabaseUtils.queryNumEntries(db, TABLE_SONGS);
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, e.toString());
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * orderBy is passed as the ORDER BY clause without the keyword; null leaves the order to
	 * SQLite. The caller owns the cursor.
	 */
	public Cursor getSongsByArtist(int id, String orderBy)
	{
		SQLiteDatabase db = getDatabase();
		String cols[] = {_ID_COL,
				TITLE_COL,
				ARTIST_ID_COL,
				ALBUM_ID_COL,
				DATA_COL,
				DURATION_COL,
				DISPLAY_NAME_COL,
				ARTIST_COL,
				ALBUM_COL,
				FAVORITE_COL,
				DATE_ADDED_COL,
				FILE_DATE_COL, 		
				COUNTER_COL, 	
				RECENTLY_PLAYED_COL, 
				YEAR_COL, 			
				TRACK_NUMBER_COL,
				RECENTLY_ADDED_COL
				};
		Cursor cursor = db.query(TABLE_SONGS, cols, ARTIST_ID_COL + "=?",
				new String[]{String.valueOf(id)}, null, null, orderBy, null);
		if(cursor != null)
		{
			return cursor;
		}
		return null;

	}


	/**
	 * Copies artists from a source cursor whose columns are, by position, id, name and album
	 * count. Only artists whose id is a key in theTrackCounter are inserted, and their track count
	 * comes from that array. Any exception is logged and swallowed, and the whole batch is rolled
	 * back.
	 */
	public void insertArtists(Cursor cursor, SparseIntArray theTrackCounter)
	{
		try
		{
			final SQLiteDatabase db = getDatabase();
			db.beginTransactionNonExclusive();
			try {
				// One ContentValues is reused for every row; this works because every key is
				// written again on each pass, including a NULL artist name.
				final ContentValues values = new ContentValues();

				int size = cursor.getCount();
				CharsetFixer c = new CharsetFixer(context.getApplicationContext());
				for(int i = 0; i < size; i++)
				{
					cursor.moveToPosition(i);
					int artistId=cursor.getInt(0);

					// indexOfKey returns a negative value for absent keys, so artists with no
					// counted tracks are skipped.
					if (theTrackCounter.indexOfKey(artistId)>-1){

						values.put(_ID_COL, cursor.getString(0));

						String value=cursor.getString(1);
						if (value!=null){
							// The placeholder "<unknown>" is swapped for the localized
							// unknown-artist string before the encoding repair is applied.
							if(value.equals("<unknown>"))
							{
								value = context.getResources().getString(ResourceHelper.getStringId("unknown_artist"));
							}
							value = c.fixEncoding(value);
							values.put(ARTIST_COL, value);
						}else{
							values.putNull(ARTIST_COL);
						}

						values.put(NUM_ALBUMS_COL, cursor.getString(2));
						values.put(NUM_TRACKS_COL, theTrackCounter.get(artistId));
						db.insert(TABLE_ARTISTS, null, values);
					}
				}
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Merges a fresh artist cursor into the table: an id in both arrays has its row updated with
	 * the summed count (for example 3 old plus 2 new gives 5), an id only in theNew is inserted,
	 * and an id only in theOld is left unchanged. The id is read by column name but the WHERE
	 * clause uses column 0, so the cursor's first column must be _id.
	 */
	public void updateArtists(Cursor cursor, SparseIntArray theOld, SparseIntArray theNew)
	{
		try
		{
			final SQLiteDatabase db = getDatabase();
			db.beginTransactionNonExclusive();
			try {
				if (cursor.moveToFirst()){
					do{
						int artistId=cursor.getInt(cursor.getColumnIndex(_ID_COL));
						boolean hasOldId=(theOld.indexOfKey(artistId)>-1);
						boolean hasNewId=(theNew.indexOfKey(artistId)>-1);
						if ((hasOldId)&&(hasNewId)){
							db.update(TABLE_ARTISTS, buildArtistValues(cursor, theOld.get(artistId)+theNew.get(artistId)), _ID_COL+" = "+cursor.getInt(0), null);
						}else
							if (hasNewId){
								db.insert(TABLE_ARTISTS, null, buildArtistValues(cursor, theNew.get(artistId)));			
							}
					}while(cursor.moveToNext());
				}
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, e.toString());
			e.printStackTrace();
		}
	}
	/**
	 * Builds a row from cursor columns 0 to 2 plus the given track count. Unlike insertArtists it
	 * applies no encoding repair, and a NULL name leaves the artist column out, so an update keeps
	 * the stored name.
	 */
	private ContentValues buildArtistValues(Cursor cursor, int theNumber){
		ContentValues values = new ContentValues();
		values.put(_ID_COL, cursor.getString(0));
		String value=cursor.getString(1);
		if (value!=null){
			if(value.equals("<unknown>"))
			{
				value = context.getResources().getString(ResourceHelper.getStringId("unknown_artist"));
			}
			values.put(ARTIST_COL, value);
		}
		values.put(NUM_ALBUMS_COL, cursor.getString(2));
		values.put(NUM_TRACKS_COL, theNumber);
		return values;
	}

	public int getArtistCount()
	{
		// Returns 0 when the count query throws.
		int count = 0;
		try
		{
			SQLiteDatabase db = getDatabase();
			count = (int) DatabaseUtils.queryNumEntries(db, TABLE_ARTISTS);
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, e.toString());
			e.printStackTrace();
		}
		return count;
	}

	public Cursor getAllArtists()
	{

		SQLiteDatabase db = getDatabase();
		String strSQL = "SELECT  * FROM "+ TABLE_ARTISTS;
		return db.rawQuery(strSQL, new String[]{});
	}

	/**
	 * Returns only id, name and track count; orderBy is used as the ORDER BY clause.
	 */
	public Cursor getArtistsOrderedBy(String orderBy)
	{
		SQLiteDatabase db = getDatabase();
		String cols[] = {_ID_COL,
				ARTIST_COL,
				NUM_TRACKS_COL};
		Cursor cursor=db.query(TABLE_ARTISTS, cols, null, null, null, null, orderBy);
		return cursor;
	}

	public String getArtistName(int artistId)
	{
		SQLiteDatabase db = getDatabase();
		String cols[] = {ARTIST_COL};
		String selection = _ID_COL+"=?";
		String[] args={String.valueOf(artistId)};

		Cursor cursor = db.query(TABLE_ARTISTS, cols, selection, args, null, null, null, null);
		String artistName = null;
		if(cursor != null)
		{
			if (cursor.moveToFirst())
			{
				artistName = cursor.getString(0);
			}
			cursor.close();
		}
		return artistName;
	}

	/**
	 * Drops and recreates the albums table without a transaction; the DROP goes through the
	 * database field, so an earlier getDatabase call must already have set it.
	 */
	public void resetAlbumsTable()
	{
		database.execSQL("DROP TABLE IF EXISTS " +  TABLE_ALBUMS);
		createAlbumsTable(getDatabase());
	}

	/**
	 * Copies albums from a source cursor whose columns are, by position, id, album, art path,
	 * artist and year. Only ids that are keys in theCounter are inserted, with their song counts
	 * from it. The art path is kept only when the file exists on disk. The "<unknown>" placeholder
	 * gets the localized string, and other artist names get the encoding repair.
	 */
	public void insertAlbums(Cursor cursor, SparseIntArray theCounter)
	{
		SQLiteDatabase db = getDatabase();
		db.beginTransactionNonExclusive();
		CharsetFixer c = new CharsetFixer(context.getApplicationContext());
		try
		{
			final ContentValues values = new ContentValues();

			int size = cursor.getCount();
			for(int i = 0; i < size; i++)
			{
				cursor.moveToPosition(i);
				int albumId=cursor.getInt(0);
				if (theCounter.indexOfKey(albumId)>-1){
					values.put(_ID_COL, cursor.getInt(0));
					values.put(ALBUM_COL, cursor.getString(1));
					if (cursor.getString(2)!=null){
						if ((new File(cursor.getString(2))).exists()){
							values.put(ALBUM_ART_COL, cursor.getString(2));
						}else{
							values.putNull(ALBUM_ART_COL);
						}
					}else{
						values.putNull(ALBUM_ART_COL);
					}
					String artistName=cursor.getString(3);
					if (artistName!=null){
						if(artistName.equals("<unknown>"))
						{
							artistName = context.getResources().getString(ResourceHelper.getStringId("unknown_artist"));
							values.put(ARTIST_COL, artistName);
						}else values.put(ARTIST_COL, c.fixEncoding(artistName));
					}else{
						values.putNull(ARTIST_COL);
					}
					values.put(MAX_YEAR_COL, cursor.getInt(4));
					values.put(NUM_SONGS_COL, theCounter.get(albumId));
					db.insert(TABLE_ALBUMS, null, values);
				}
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	public Cursor getAlbumsGroupedBy(String orderBy)
	{
		SQLiteDatabase db = getDatabase();
		// Groups on the album name, so albums sharing a name collapse into one row whose other
		// columns come from one row of the group chosen by SQLite. orderBy is appended raw, so it
		// must be empty or a full clause starting with ORDER BY.
		String strSQL = "SELECT  * FROM "+ TABLE_ALBUMS + " GROUP BY album " + orderBy;
		Cursor cursor = db.rawQuery(strSQL, new String[]{});
		return cursor;
	}


	public String getAlbumArt(int albumId)
	{
		SQLiteDatabase db = getDatabase();
		String cols[] = {ALBUM_ART_COL};
		String selection = _ID_COL+"=?";
		String[] args={String.valueOf(albumId)};
		String albumArt = null;
		Cursor cursor = db.query(TABLE_ALBUMS, cols, selection, args, null, null,null, null);
		if(cursor != null)
		{
			if (cursor.getCount()>0){
				cursor.moveToFirst();
				albumArt = cursor.getString(0);
			}
			cursor.close();
		}
		return albumArt;
	}

	public Cursor getAlbumById(int id)
	{
		SQLiteDatabase db = getDatabase();
		String selection = _ID_COL+"=?";
		// Selects every column; the caller owns the cursor.
		return db.query(TABLE_ALBUMS, null, selection, new String[]{String.valueOf(id)}, null, null, null, null);
	}

	/**
	 * Songs whose album_id equals the id; orderBy is used as the ORDER BY clause.
	 */
	public Cursor getSongsByAlbumId(int id, String orderBy)
	{
		SQLiteDatabase db = getDatabase();
		String cols[] = {_ID_COL,
				TITLE_COL,
				ARTIST_ID_COL,
				ALBUM_ID_COL,
				DATA_COL,
				DURATION_COL,
				DISPLAY_NAME_COL,
				ARTIST_COL,
				ALBUM_COL,
				FAVORITE_COL,
				DATE_ADDED_COL,
				FILE_DATE_COL, 		
				COUNTER_COL, 	
				RECENTLY_PLAYED_COL, 
				YEAR_COL, 			
				TRACK_NUMBER_COL,
				RECENTLY_ADDED_COL
				};
		Cursor cursor = db.query(TABLE_SONGS, cols, ALBUM_ID_COL + "=?",
				new String[]{String.valueOf(id)}, null, null, orderBy);
		if(cursor != null)
		{
			return cursor;
		}
		return null;
	}

	/**
	 * Matches on the album name, so different albums that share a name are returned together.
	 */
	public Cursor getSongsByAlbum(String albumName, String orderBy)
	{
		SQLiteDatabase db = getDatabase();
		String cols[] = {_ID_COL,
				TITLE_COL,
				ARTIST_ID_COL,
				ALBUM_ID_COL,
				DATA_COL,
				DURATION_COL,
				DISPLAY_NAME_COL,
				ARTIST_COL,
				ALBUM_COL,
				FAVORITE_COL,
				DATE_ADDED_COL,
				FILE_DATE_COL, 		
				COUNTER_COL, 	
				RECENTLY_PLAYED_COL, 
				YEAR_COL, 			
				TRACK_NUMBER_COL,
				RECENTLY_ADDED_COL
				}; 
				
		Cursor cursor = db.query(TABLE_SONGS, cols, ALBUM_COL + "=?",
				new String[]{albumName}, null, null, orderBy);
		if(cursor != null)
		{
			return cursor;
		}
		return null;
	}

	/**
	 * Copies genres from a source cursor whose columns are, by position, id and name, applying the
	 * encoding repair to each name. Rows are appended without checking for ids already present.
	 */
	public void insertGenres(Cursor cursor)
	{
		SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		CharsetFixer c = new CharsetFixer(context.getApplicationContext());
		try
		{
			final ContentValues values = new ContentValues();

			int size = cursor.getCount();
			for(int i = 0; i < size; i++)
			{
				cursor.moveToPosition(i);
				values.put(_ID_COL, cursor.getString(0));
				values.put(GENRE_NAME_COL, c.fixEncoding(cursor.getString(1)));
				db.insert(TABLE_GENRES, null, values);
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	public String getGenreName(int genreId)
	{
		SQLiteDatabase db = getDatabase();
		String cols[] = {GENRE_NAME_COL};
		String selection = _ID_COL+"=?";
		String[] args={String.valueOf(genreId)};

		Cursor cursor = db.query(TABLE_GENRES, cols, selection, args, null, null, null, null);
		String genreName = null;
		if(cursor != null)
		{
			if (cursor.moveToFirst())
			{
				genreName = cursor.getString(0);
			}
			cursor.close();
		}
		return genreName;
	}

	/**
	 * A song may belong to several genres; this returns the name from the first joined row, or
	 * null when the song has no membership.
	 */
	public String getGenreNameForSong(long id)
	{
		SQLiteDatabase db = getDatabase();
		String sql = "SELECT "+GENRE_NAME_COL+" FROM "+ TABLE_GENRES+" a INNER JOIN "+TABLE_GENRE_MEMBERS+" b ON a."+_ID_COL+"=b."+GENRE_MEMBER_ID_COL+ " WHERE b."+GENRE_MEMBER_SONG_ID_COL+"=?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
		String genreName = null;
		if(cursor != null)
		{
			Log.i("db", "cursor.getCount()" + cursor.getCount());
			if(cursor.getCount()!=0){
				cursor.moveToFirst();
				genreName = cursor.getString(0);
			}
			cursor.close();
		}
		return genreName;
	}

	/**
	 * The lists are parallel: entry i pairs songIds[i] with genreMembers[i], and the loop runs
	 * over songIds, so genreMembers must be at least as long. An exception is printed, and the
	 * batch is rolled back.
	 */
	public void insertGenreMembers(ArrayList<Integer> genreMembers, ArrayList<Integer> songIds)
	{
		SQLiteDatabase db = getDatabase();

		db.beginTransaction();
		try
		{
			int size=songIds.size();
			for(int i = 0; i < size; i++)
			{
				ContentValues values = new ContentValues();
				values.put(GENRE_MEMBER_SONG_ID_COL, songIds.get(i));
				values.put(GENRE_MEMBER_ID_COL, genreMembers.get(i));
				db.insert(TABLE_GENRE_MEMBERS, null, values);
			}
			db.setTransactionSuccessful();
        }
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}

	}

	/**
	 * Inserts the genre row only when no genre has this id, then always adds a membership row,
	 * even when the same song and genre pair is already stored. It reads and writes through the
	 * database field, which must already be open.
	 */
	public void insertGenre(int genreId, int songId, String genreName)
	{
		Cursor cursor = database.query(TABLE_GENRES, new String[]{_ID_COL, GENRE_NAME_COL}, _ID_COL+"=?",
				new String[]{""+genreId},null,null,null);
		if(cursor == null || cursor.getCount()==0)
		{
			database.beginTransaction();
			new CharsetFixer(context.getApplicationContext());
			try
			{
				final ContentValues values = new ContentValues();
				values.put(_ID_COL, genreId);
				values.put(GENRE_NAME_COL, genreName);
				database.insert(TABLE_GENRES, null, values);
				database.setTransactionSuccessful();
			}
			finally
			{
				database.endTransaction();
			}

		}
		if (cursor != null) cursor.close();
		insertGenreMembers(new ArrayList<Integer>(Arrays.asList(genreId)), new ArrayList<Integer>(Arrays.asList(songId)));
	}

	public Cursor getSongsInGenre(int genreId, String orderBy)
	{
		SQLiteDatabase db = getDatabase();
		Cursor cursor =null;
		// orderBy is appended directly after the bound argument, so it must be empty or begin with
		// a space and ORDER BY. Every column of both tables is returned.
		String sql = "SELECT * FROM "+ TABLE_SONGS+" a INNER JOIN "+TABLE_GENRE_MEMBERS+" b ON a."+_ID_COL+"=b."+GENRE_MEMBER_SONG_ID_COL+ " WHERE b."+GENRE_MEMBER_ID_COL+"=?"+orderBy;
		cursor=db.rawQuery(sql, new String[]{String.valueOf(genreId)});
		if(cursor != null)
		{
			return cursor;
		}
		return null;
	}

	/**
	 * Returns id, name and the number of member songs that still have a song row; the inner joins
	 * drop genres with none. orderBy is appended after GROUP BY, so it must be empty or begin with
	 * a space and ORDER BY.
	 */
	public Cursor getGenresWithCounts(String orderBy)
	{
		SQLiteDatabase db = getDatabase();
		String sql = "SELECT a."+_ID_COL+", a."+GENRE_NAME_COL+", COUNT("+GENRE_MEMBER_SONG_ID_COL+")" +
				" FROM "+ TABLE_GENRES+" AS a INNER JOIN "+TABLE_GENRE_MEMBERS+" AS b ON a."+_ID_COL+
				"=b."+GENRE_MEMBER_ID_COL+" "+
				" INNER JOIN "+TABLE_SONGS+" AS c ON b."+GENRE_MEMBER_SONG_ID_COL+"=c."+_ID_COL+
				" GROUP BY b."+GENRE_MEMBER_ID_COL+orderBy;
		Cursor cursor = db.rawQuery(sql, new String[]{});
		Log.i("getGenres", "getGenreCount = " + cursor.getCount());
		return cursor;
	}

	public int getGenreCount()
	{
		// Counts the genres that have at least one existing song, not every row of the genre
		// table.
		int count = 0;
		Cursor cursor = getGenresWithCounts("");
		count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	public Cursor getSongByPath(String filePath)
	{

		SQLiteDatabase db = getDatabase();
		assert db != null;

		// The last two columns are in a different order than in the other song queries, so callers
		// must read columns by name.
		String cols[]=new String[]{
				_ID_COL,
				TITLE_COL,
				ARTIST_ID_COL,
				ALBUM_ID_COL,
				DATA_COL,
				DURATION_COL,
				DISPLAY_NAME_COL,
				ARTIST_COL,
				ALBUM_COL,
				FAVORITE_COL,
				DATE_ADDED_COL,
				FILE_DATE_COL, 		
				COUNTER_COL, 	
				RECENTLY_PLAYED_COL, 
				YEAR_COL, 			
				RECENTLY_ADDED_COL,
				TRACK_NUMBER_COL
				};
		// Matches the exact path string; the caller owns the cursor.
		Cursor cursor = db.query(TABLE_SONGS, cols, DATA_COL + "=?",
				new String[]{filePath}, null, null, null, null);
		if(cursor != null)
		{
			return cursor;
		}
		return null;

	}

	/**
	 * Updates only the title, artist, album, year and track columns of the song; the path,
	 * counters and favourite flag are kept.
	 */
	public void updateSongMetadata(int songId, String title, int albumId, String album,
	                                   int artistId, String artist, int year, int track)
	{

		SQLiteDatabase db =  getDatabase();
		ContentValues cv = new ContentValues();
		cv.put(TITLE_COL, title);
		cv.put(ARTIST_ID_COL, artistId);
		cv.put(ARTIST_COL, artist);
		cv.put(ALBUM_ID_COL, albumId);
		cv.put(ALBUM_COL, album);
		cv.put(YEAR_COL, year);
		cv.put(TRACK_NUMBER_COL, track);
		db.update(TABLE_SONGS, cv, _ID_COL + "=?", new String[]{""+songId});
	}

	/**
	 * Upserts the artist while it still has tracks and deletes it otherwise. Example: numTracks 0
	 * removes the row, and numTracks 4 either inserts a new row or overwrites the stored name and
	 * counts.
	 */
	public void updateArtist(int id, String artist, int numAlbums, int numTracks)
	{
		SQLiteDatabase db = getDatabase();
		if (numTracks>0){

			ContentValues cv = new ContentValues();
			cv.put(_ID_COL, id);
			cv.put(ARTIST_COL, artist);
			cv.put(NUM_ALBUMS_COL, numAlbums);
			cv.put(NUM_TRACKS_COL, numTracks);
			Cursor cursor  = db.query(TABLE_ARTISTS, new String[]{_ID_COL} , _ID_COL+"=?", new String[] {""+id}, null,null,null,null);
			if (cursor==null || cursor.getCount()==0){//создать запись
				db.insert(TABLE_ARTISTS, null, cv);
			}else{
				db.update(TABLE_ARTISTS, cv, _ID_COL+"=?", new String[] {""+id });
			}
			if (cursor!=null) cursor.close();
		}else{
			db.delete(TABLE_ARTISTS,_ID_COL+"=?", new String[] {""+id });
		}
	}

	/**
	 * Same rule for albums: a positive song count inserts or updates the row, and zero or less
	 * deletes it.
	 */
	public void updateAlbum(int id, String album, String albumArt, String artist, int year, int numSongs)
	{
		SQLiteDatabase db = getDatabase();
		if (numSongs>0){
			ContentValues cv = new ContentValues();
			cv.put(_ID_COL, id);
			cv.put(ALBUM_COL, album);
			cv.put(ALBUM_ART_COL, albumArt);
			cv.put(ARTIST_COL, artist);
			cv.put(MAX_YEAR_COL, year);
			cv.put(NUM_SONGS_COL, numSongs);
			Cursor cursor  = db.query(TABLE_ALBUMS, new String[]{_ID_COL} , _ID_COL+"=?", new String[] {""+id}, null,null,null,null);
			if (cursor==null || cursor.getCount()==0){//создать запись
				db.insert (TABLE_ALBUMS, null, cv);
			}else
				db.update(TABLE_ALBUMS, cv, _ID_COL+"=?", new String[] {""+id });
			if (cursor!=null) cursor.close();
		}else{
			db.delete(TABLE_ALBUMS,_ID_COL+"=?", new String[] {""+id });
		}

	}

	/**
	 * Uses the database field directly instead of getDatabase; returns -1 when no song has the id.
	 */
	public int getArtistIdOfSong(int id)
	{
		int artistId=-1;
		Cursor cursor = database.query(TABLE_SONGS, new String[]{ARTIST_ID_COL}, _ID_COL+"=?",
				new String[]{String.valueOf(id)}, null, null, null, null);
		if(cursor != null)
		{
			if(cursor.moveToFirst())
				artistId = cursor.getInt(cursor.getColumnIndex(ARTIST_ID_COL));
			cursor.close();
		}
		return artistId;
	}

	public int getAlbumIdOfSong(int id)
	{
		int albumId=-1;
		// Also uses the database field directly; returns -1 when no song has the id.
		Cursor cursor = database.query(TABLE_SONGS, new String[]{ALBUM_ID_COL}, _ID_COL+"=?",
				new String[]{String.valueOf(id)}, null, null, null, null);
		if(cursor != null)
		{
			if(cursor.moveToFirst())
				albumId = cursor.getInt(cursor.getColumnIndex(ALBUM_ID_COL));
			cursor.close();
		}
		return albumId;
	}

	/**
	 * Returns the year of the first song with this path as a string, or null when the path is null
	 * or unknown.
	 */
	public String getYearByPath(String path)
	{
		SQLiteDatabase db = getDatabase();
		assert db != null;
		String year = null;
		if(path != null)
		{
			Cursor cursor = db.query(TABLE_SONGS,
					new String[]{YEAR_COL}, DATA_COL + "=?",
					new String[]{path}, null, null, null, null);
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					year = cursor.getString(cursor.getColumnIndex(YEAR_COL));
				}
				cursor.close();
			}
		}
		return year;
	}

	/**
	 * The lists are parallel (name i pairs with date i). Because _id is INTEGER PRIMARY KEY, each
	 * returned value is the new folder's _id, narrowed to int, or -1 for a row that failed.
	 */
	public int[] insertFolders(ArrayList<String> folderNames, ArrayList<Long> dates)
	{
		int size=folderNames.size();
		SQLiteDatabase db = getDatabase();
		int[] ids=new int[size];
		db.beginTransaction();
		try
		{
			for(int i = 0; i < size; i++)
			{
				ContentValues values = new ContentValues();
				values.put(FOLDER_NAME_COL, folderNames.get(i));
				values.put(FILE_MOD_COL, dates.get(i));
				ids[i]= (int) db.insert(TABLE_FOLDERS, null, values);
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		return ids;
	}

	public void resetFoldersTable()
	{
		SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		try
		{
			// Drop and recreate run in one transaction, so a failure keeps the old folder table.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_FOLDERS);
			createFoldersTable(db);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	public void deleteFolder(String folderName)
    {
        SQLiteDatabase db = getDatabase();
        // Deletes every folder row whose name matches exactly.
        db.delete(TABLE_FOLDERS,FOLDER_NAME_COL + "= ?", new String[]{folderName});

    }

	public Cursor getFolders()
	{
		SQLiteDatabase db = getDatabase();
		String strSQL = "SELECT * FROM "+ TABLE_FOLDERS;
		// The caller owns the cursor.
		return db.rawQuery(strSQL, new String[]{});
	}

	/**
	 * Returns folder names in the order the query yields them; an empty table gives an empty list.
	 */
	public List<String> getFolderList(){
		Cursor c=getFolders();
		List<String> songList=new ArrayList<String>(c.getCount());
		if (c!=null){
			while (c.moveToNext()){
				songList.add(c.getString(c.getColumnIndex(FOLDER_NAME_COL)));
			}
			c.close();
		}
		return songList;
	}

	public int getFolderCount()
	{
		// Returns 0 when the count query throws.
		int count = 0;
		try
		{
			SQLiteDatabase db = getDatabase();
			count = (int) DatabaseUtils.queryNumEntries(db, TABLE_FOLDERS);
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, e.toString());
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Appends a user turn at the end of the display order with fixed default sorting values, and
	 * returns the turn_id SQLite assigns (or -1 on failure).
	 */
	public int insertTurn(String turnName, String created, String modify, int trackCount, int isOpen)
	{
		SQLiteDatabase db = getDatabase();
		ContentValues values = new ContentValues();
        values.put(TURNS_TURN_COL, turnName);               //Имя очереди
        values.put(TURN_CREATED_COL, created);              // дата создания
        values.put(TURN_MODIFY_COL, modify);               // дата изменения
        values.put(TURN_TRACK_COUNT_COL, trackCount);
		// Example: with turn orders 0 and 1 stored, the new turn gets order 2; on an empty table
		// getMaxTurnOrder gives 0 and the turn gets 1.
		values.put(TURN_ORDER_COL, getMaxTurnOrder() + 1); //порядок отображения очереди в списке очередей)
		values.put(TURN_STATE_COL, isOpen);            //закрыта или открыта
		values.put(TURN_INSIDE_SORT_BY_COL, 1);
		values.put(TURN_INSIDE_SORT_ORDER_COL, 16);// сортировка
		return (int) db.insert(TABLE_TURN, null, values);
	}

	/**
	 * MAX over no rows still yields one row holding NULL, which getInt reads as 0, so an empty
	 * table and a table whose highest order is 0 give the same result.
	 */
	public int getMaxTurnOrder()
	{
		int order = 0;
		Cursor cursor = getDatabase().query(TABLE_TURN, new String[]{"MAX(" + TURN_ORDER_COL + ")"},
				null, null, null, null, null);
		if(cursor != null)
		{
			if(cursor.getCount() != 0)
			{
				cursor.moveToFirst();
				order = cursor.getInt(0);
			}
		}
		if(cursor != null)
		{
			cursor.close();
		}
		return order;
	}

    /**
     * Substring match: the name is wrapped in % wildcards, so "Mix" also counts "My Mix 2", and
     * any % or _ inside check acts as a wildcard too. SQLite LIKE ignores ASCII case.
     */
    public int getTurnCountByName(String check) {
        int num = 0;
        SQLiteDatabase db = getDatabase();
        String selection = TURNS_TURN_COL + " like ?";
        Cursor cursor = db.query(TABLE_TURN, new String[]{"COUNT(" + TURNS_TURN_ID_COL + ")"},
                                selection, new String[]{"%" + check + "%"}, null, null, null);

        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            num = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return num;
    }

	/**
	 * Returns 0 when the turn does not exist, which cannot be told apart from a real order of 0
	 * such as the built-in turn 0.
	 */
	public int getTurnOrder(int turnId)
	{
		int order = 0;
		SQLiteDatabase db = getDatabase();
		String selection = TURNS_TURN_ID_COL + " =" + turnId;
		Cursor cursor = db.query(TABLE_TURN, new String[]{TURN_ORDER_COL},
				selection, null, null, null, null);
		if(cursor != null)
		{
			if(cursor.getCount() != 0)
			{
				cursor.moveToFirst();
				order = cursor.getInt(0);
			}
		}
		if(cursor != null)
		{
			cursor.close();
		}
		return order;
	}
	/**
	 * Exact comparison with = and a bound argument, so the match is case-sensitive under SQLite's
	 * default collation.
	 */
	public boolean turnExists(String turnName)
	{
		boolean exists = false;
		SQLiteDatabase db = getDatabase();
		String selection = TURNS_TURN_COL + " = ?";
		Cursor cursor = db.query(TABLE_TURN, new String[]{TURNS_TURN_ID_COL},
				selection, new String[]{String.valueOf(turnName)}, null, null, null);
		if(cursor != null)
		{
			if(cursor.getCount() != 0)
			{
				exists = true;
			}
		}
		if(cursor != null)
		{
			cursor.close();
		}
		return exists;
	}

	/**
	 * Takes the db explicitly so that createAllTables can call it inside its open transaction. The
	 * turn is always stored as open, and the inner sort columns are left NULL.
	 */
	public int insertTurnWithId(SQLiteDatabase db, int turnId, String turnName, String created, String modify, int trackCount, int order)
	{
		ContentValues values = new ContentValues();
        values.put(TURNS_TURN_ID_COL, turnId);              //id очереди
        values.put(TURNS_TURN_COL, turnName);               //Имя очереди
        values.put(TURN_CREATED_COL, created);              // дата создания
        values.put(TURN_MODIFY_COL, modify);               // дата изменения
        values.put(TURN_TRACK_COUNT_COL, trackCount);
		values.put(TURN_ORDER_COL, order);              //порядок отображения очереди в списке очередей)
		values.put(TURN_STATE_COL, 1);            //закрыта или открыта
		return (int) db.insert(TABLE_TURN, null, values);
	}

	/**
	 * Each setter here returns the number of rows updated; 0 means no turn has the id.
	 */
	public int setTurnOrder(int turnId, int order)
	{
		SQLiteDatabase db = getDatabase();
		ContentValues values = new ContentValues();
		values.put(TURN_ORDER_COL, order);
		return db.update(TABLE_TURN, values, TURNS_TURN_ID_COL+" = "+turnId,null);
	}

	public int setTurnOpen(int turnId, int state)
	{
		SQLiteDatabase db = getDatabase();
		ContentValues values = new ContentValues();
		values.put(TURN_STATE_COL, state);
		return db.update(TABLE_TURN, values, TURNS_TURN_ID_COL+" = "+turnId,null);
	}

	/**
	 * Passes pos -1 and a null string, so each state below falls back to the current MainActivity
	 * value.
	 */
	public int setTurnFromDefault(int turnId, int state)
	{
		return setTurnFrom(turnId, state, -1, null);
	}

	/**
	 * Records where a turn was started from and returns the number of rows updated. States 2, 3, 4
	 * and 6 store a position, using pos when it is not negative and the matching MainActivity
	 * field otherwise. State 5 stores a path string, falling back to MainActivity.currentPath.
	 * State 1 and any other state store NULL. Example: state 3 with pos -1 stores
	 * String.valueOf(MainActivity.counterW).
	 */
	public int setTurnFrom(int turnId, int state, int pos, String str)
	{
		switch (state){
			case 1:
				str=null;
				break;
			case 2:
				pos =(pos>=0)?pos: MainActivity.counterV;
				str=String.valueOf(pos);
				break;
			case 3:
				pos =(pos>=0)?pos: MainActivity.counterW;
				str=String.valueOf(pos);
				break;
			case 4:
				pos =(pos>=0)?pos: MainActivity.counterY;
				str=String.valueOf(pos);
				break;
			case 5:
				str=(str!=null)?str: MainActivity.currentPath;
				break;
			case 6:
				pos =(pos>=0)?pos: MainActivity.backStackDepth;
				str=String.valueOf(pos);
				break;
			default:
				str=null;
				break;
		}
		SQLiteDatabase db = getDatabase();
		ContentValues values = new ContentValues();
		values.put(TURN_FROM_COL, state);
		values.put(TURN_FROM_STR_COL, str);
		return db.update(TABLE_TURN, values, TURNS_TURN_ID_COL+" = "+turnId,null);
	}

	/**
	 * Returns -1 without touching the database for a negative turn id or when both values are
	 * negative. A negative field is skipped, so sortBy -1 with sortOrder 2 updates only the sort
	 * order.
	 */
	public int setTurnSortOrder(int turnId, int sortBy, int sortOrder)
	{
		if (turnId<0 || (sortBy<0 && sortOrder<0)) return -1;
		SQLiteDatabase db = getDatabase();
		ContentValues values = new ContentValues();
		if (sortBy>=0) {
			values.put(TURN_INSIDE_SORT_BY_COL, sortBy);
		}
		if (sortOrder>=0) {
			values.put(TURN_INSIDE_SORT_ORDER_COL, sortOrder);
		}
		return db.update(TABLE_TURN, values, TURNS_TURN_ID_COL+" = "+turnId,null);
	}

	/**
	 * Clears the origin: state 0 and a NULL origin string.
	 */
	public int resetTurnFrom(int turnId)
	{
		SQLiteDatabase db = getDatabase();
		ContentValues values = new ContentValues();
		values.put(TURN_FROM_COL, 0);
		values.putNull(TURN_FROM_STR_COL);
		return db.update(TABLE_TURN, values, TURNS_TURN_ID_COL+" = "+turnId,null);
	}

	/**
	 * Returns {Integer state, String origin}; a missing turn gives {-1, null}, and a NULL state
	 * column is read as 0.
	 */
	public Object[] getTurnFrom(int turnId)
	{
		int i = -1;
		String s = null;
		SQLiteDatabase db = getDatabase();
		String selection = TURNS_TURN_ID_COL + " = " + turnId;
		Cursor cursor = db.query(TABLE_TURN, new String[]{TURN_FROM_COL, TURN_FROM_STR_COL},
				selection, null, null, null, null);
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
                int colNumber = cursor.getColumnCount();

                int indexI = cursor.getColumnIndex(TURN_FROM_COL);
                int indexS = cursor.getColumnIndex(TURN_FROM_STR_COL);
				// The index checks guard against getColumnIndex returning -1 for an absent column.
				if (indexI >=0 && indexI < colNumber) {
					i = cursor.getInt(indexI);
				}
				if (indexS >=0 && indexS < colNumber) {
					s = cursor.getString(indexS);
				}
			}
		}
		if(cursor != null)
		{
			cursor.close();
		}
		return new Object[]{i,s};
	}

	/**
	 * Changes only the name and modified date; the order, state and sort settings are kept.
	 */
	public int updateTurn(int turnId, String name, String modify)
	{
		SQLiteDatabase db = getDatabase();
		ContentValues values = new ContentValues();
		values.put(TURNS_TURN_COL, name);
		values.put(TURN_MODIFY_COL, modify);
		return db.update(TABLE_TURN, values, TURNS_TURN_ID_COL+" = "+turnId,null);
	}

	public void deleteTurn(int turnId)
	{
		SQLiteDatabase db = getDatabase();
		// Deletes only the turn row; its entries in turn_support are left for the caller to
		// remove, for example with removeAllTracksFromQueue.
		db.delete(TABLE_TURN, TURNS_TURN_ID_COL+"= ?", new String[]{String.valueOf(turnId)});
	}

	public Cursor getAllTurns()
	{
		SQLiteDatabase db = getDatabase();
		// Every turn, ordered by id, so the built-in turns 0 and 1 come first.
		String strSQL = "SELECT * FROM "+ TABLE_TURN +" ORDER BY "+ TURNS_TURN_ID_COL;
		return db.rawQuery(strSQL, new String[]{});
	}
	public Cursor getOpenTurns()
	{
		SQLiteDatabase db = getDatabase();
		// Only open turns, in their display order.
		String strSQL = "SELECT * FROM "+ TABLE_TURN+" WHERE "+TURN_STATE_COL+" =1"+" ORDER BY "+ TURN_ORDER_COL;
		return db.rawQuery(strSQL, new String[]{});
	}
	public int getTurnCount()
	{
		// Returns 0 when the count query throws.
		int count = 0;
		try
		{
			SQLiteDatabase db = getDatabase();
			count = (int) DatabaseUtils.queryNumEntries(db, TABLE_TURN);
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, e.toString());
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Adds one entry per track to a turn in one transaction; position is parallel to trackIds and
	 * must be at least as long, and every entry gets the same status and playing flag. The
	 * returned values are the new turn_support_id keys, or -1 for a row that failed.
	 */
	public long[] insertTurnSupport(long[] trackIds, int turnId, int[] position, int status, int isCuurentPlay)
	{
		int size=trackIds.length;
		SQLiteDatabase db = getDatabase();
		long mSongIds[]=new long[size];
		db.beginTransaction();
		try
		{
			for(int i = 0; i < size; i++)
			{
				ContentValues values = new ContentValues();
				values.put(TURN_SONG_ID_COL, trackIds[i]);
				values.put(TURNS_TURN_ID_COL, turnId);
				values.put(TURN_SONG_POSITION_COL, position[i]);
				values.put(TURN_SONG_STATUS_COL, status);
				values.put(TURN_SONG_IS_PLAYING_COL, isCuurentPlay);
				mSongIds[i]=db.insert(TABLE_TURNS_SUPPORT, null, values);
			}
			db.setTransactionSuccessful();
		}finally{
			if (db!= null){
				db.endTransaction();
			}
		}
		return mSongIds;
	}

	/**
	 * Returns the turn's songs joined with their entry rows and album art, sorted by position, or
	 * null when the query throws. Both song_id and turn_id come from the entry table, and every
	 * column of both tables appears, so callers should look columns up by name.
	 */
	public Cursor getTurnSongs(int turnId)
	{
	     Cursor result = null;
	        try {
	            String sql="SELECT "+TABLE_SONGS+".*, "+
	            	TABLE_TURNS_SUPPORT+".*, "+
	              	TABLE_ALBUMS+"."+ALBUM_ART_COL+
	                    " FROM "+TABLE_SONGS+
	                    " INNER JOIN "+TABLE_TURNS_SUPPORT+
	                    " ON "+TABLE_SONGS+"."+_ID_COL+"="+TABLE_TURNS_SUPPORT+"."+TURN_SONG_ID_COL+
	                    " LEFT JOIN "+TABLE_ALBUMS+
	                    " ON "+TABLE_SONGS+"."+ALBUM_ID_COL+" = "+TABLE_ALBUMS+"."+_ID_COL+
	                    " WHERE "+TABLE_TURNS_SUPPORT+"."+TURNS_SUPPORT_TURN_ID_COL+"=?"+
	                    " ORDER BY "+TABLE_TURNS_SUPPORT+"."+TURN_SONG_POSITION_COL+" ASC";
	            result = getDatabase().rawQuery(sql,new String[]{String.valueOf(turnId)});
	        } catch (Exception e) {
	            Log.e(LOG_TAG, e.toString());
	            e.printStackTrace();
	        }
	     if (result==null)return null;
	     else return result;
	}
	
	/**
	 * Despite the parameter name, trackIds holds turn_support_id keys. The arrays are parallel,
	 * and every row receives the same playing flag; all updates share one transaction.
	 */
	public void updateTurnSupportPlay(long[] trackIds, int[] position, int[] status, int isCuurentPlay){
		SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		try
		{
			for(int i = 0; i < trackIds.length; i++)
			{
				ContentValues values = new ContentValues();
		
				values.put(TURN_SONG_POSITION_COL, position[i]);
				values.put(TURN_SONG_STATUS_COL, status[i]);
				values.put(TURN_SONG_IS_PLAYING_COL, isCuurentPlay);
				
				db.update(TABLE_TURNS_SUPPORT, values, TURN_SUPPORT_ID_COL+" = ? ",new String[]{String.valueOf(trackIds[i])});
			}
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}

	/**
	 * Matches by song id within the turn, so a song placed twice in the same turn has both entries
	 * set to the same position.
	 */
	public void updateTurnSupportPositions(long[] tracks, int[] position, int turn_id){
		SQLiteDatabase db = getDatabase();
		int size = tracks.length;
		db.beginTransaction();
		try
		{
			for(int i = 0; i < size; i++)
			{
				ContentValues values = new ContentValues();

				values.put(TURN_SONG_POSITION_COL, position[i]);

				db.update(TABLE_TURNS_SUPPORT, values, TURN_SONG_ID_COL+" = ? AND "+TURNS_SUPPORT_TURN_ID_COL + " = ?", new String[]{String.valueOf(tracks[i]), String.valueOf(turn_id)});
			}
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}

	public void deleteTurnSupportById(int turnSupId)
	{
		SQLiteDatabase db = getDatabase();
		// Deletes the single entry with this key.
		db.delete(TABLE_TURNS_SUPPORT,
				TURN_SUPPORT_ID_COL + " = ? ",new String[]{String.valueOf(turnSupId)});

	}

	/**
	 * Each delete runs inside one transaction, so either every listed entry is removed or, if an
	 * exception escapes, none is.
	 */
	public void deleteTurnSupportByIds(ArrayList<Long> turnSupIds)
	{
		SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		try {
			for(Long id:turnSupIds){
				db.delete(TABLE_TURNS_SUPPORT,
				TURN_SUPPORT_ID_COL + " = ? ",new String[]{String.valueOf(id)});
			}
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}

	}
	
	/**
	 * Wraps the single id in a list and deletes it in the background.
	 */
	public void deleteTurnSupport(Long turnSupId)
	{
		ArrayList<Long> list=new ArrayList<Long>();
		list.add(turnSupId);
		deleteTurnSupportAsync(list);
	}
	public void deleteTurnSupportAsync(ArrayList<Long> turnSupIds)
	{
		// A null or empty list does nothing. Otherwise the list is passed as the first AsyncTask
		// parameter and deleted off the calling thread, so the caller returns before the rows are
		// gone.
		if (turnSupIds!=null && turnSupIds.size()>0){
			new AsyncTask(){
				@Override
				protected Object doInBackground(final Object... params) {
					return runDeletion(params);
				}
				protected Void runDeletion(final Object... params)
				{
					Log.d("AsyncTask","MediaDataBase 2584 start");
					ArrayList<Long> songIds=(ArrayList<Long>)params[0];
					deleteTurnSupportByIds(songIds);
					Log.d("AsyncTask","MediaDataBase 2584 end");
					return null;
				}
			}.execute(turnSupIds);
		}
	}

	
	/**
	 * Returns 0 for a turn with no entries, the same as for a turn whose highest position is 0.
	 */
	public int getMaxTurnPosition(int turnId)
	{
		int position = 0;
		SQLiteDatabase db = getDatabase();
		String selection = TURNS_TURN_ID_COL + " = " + turnId;
		Cursor cursor = db.query(TABLE_TURNS_SUPPORT, new String[]{"MAX(" + TURN_SONG_POSITION_COL + ")"},
				selection, null, null, null, null);
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				position = cursor.getInt(0);
			}
		}
		if(cursor != null)
		{
			cursor.close();
		}
		return position;
	}
	
	public String getTurnName(int turnId)
	{
		SQLiteDatabase db = getDatabase();
		String cols[] = {TURNS_TURN_COL};
		String selection = TURNS_TURN_ID_COL+"=?";
		String[] args={String.valueOf(turnId)};

		Cursor cursor = db.query(TABLE_TURN, cols, selection, args, null, null, null, null);
		String turnName = null;
		if(cursor != null)
		{
			if (cursor.moveToFirst())
			{
				turnName = cursor.getString(cursor.getColumnIndex(TURNS_TURN_COL));
			}
		}
		if(cursor != null)
		{
			cursor.close();
		}
		return turnName;
	}

	/**
	 * Removes the song's entries from every turn, not from one turn.
	 */
	public void deleteTurnSupportForSong(long id)
	{
		SQLiteDatabase db = getDatabase();
		String[] args = {String.valueOf(id)};
		String tableName=TABLE_TURNS_SUPPORT;
		String selectionWhere=TURN_SONG_ID_COL+" = ?";
		db.delete(tableName, selectionWhere, args);
	}

	/**
	 * Removes the song with the given id from the song table.
	 * @param id Song id to delete
	 */
	public void deleteSongById(long id)
	{
		SQLiteDatabase db = getDatabase();
		String[] args = {String.valueOf(id)};
		String tableName=TABLE_SONGS;
		String selectionWhere=_ID_COL+" = ?";
		db.delete(tableName, selectionWhere, args);
	}

    /**
     * The genre ids have to be read before the membership rows are deleted, or there would be
     * nothing to check afterwards. Any genre left with no members is then deleted too. Example: a
     * song that was the only member of genre 7 removes genre 7 as well.
     */
    public void deleteSongFromGenres(long id)
	{
		ArrayList<Long> genres = getGenreIdsOfSong(id);
		SQLiteDatabase db = getDatabase();
		long s=db.delete(TABLE_GENRE_MEMBERS, GENRE_MEMBER_SONG_ID_COL + " = ?",
				new String[]{String.valueOf(id)});
		for(Long g : genres)
		{
			Cursor cursor = db.query(TABLE_GENRE_MEMBERS, new String[]
					{GENRE_MEMBER_SONG_ID_COL}, GENRE_MEMBER_ID_COL + " = ?", new String[]{String.valueOf(g)}, null, null, null);
			if(cursor.getCount() == 0)
			{
				db.delete(TABLE_GENRES, _ID_COL + " = ?", new String[]{String.valueOf(g)});
			}
			cursor.close();
		}
	}

	/**
	 * Returns one entry per membership row, so a genre listed twice for the song appears twice; an
	 * empty list means no membership.
	 */
	public ArrayList<Long> getGenreIdsOfSong(long songId)
	{
		SQLiteDatabase db = getDatabase();
		Cursor cursor = db.query(TABLE_GENRE_MEMBERS, new String[]{GENRE_MEMBER_ID_COL}, GENRE_MEMBER_SONG_ID_COL + " = ?",
				new String[]{String.valueOf(songId)}, null, null, null);
		ArrayList<Long> genres = new ArrayList<Long>();
		if(cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			do
			{
				genres.add(cursor.getLong(cursor.getColumnIndex(GENRE_MEMBER_ID_COL)));
			}
			while(cursor.moveToNext());
		}
		cursor.close();
		return genres;
	}

	/**
	 * Sums the counts of every artist row with this id, because the table does not keep ids
	 * unique; returns 0 when there is none.
	 */
	public int getArtistTrackCount(long artistId)
	{
		SQLiteDatabase db = getDatabase();
		Cursor cursor = db.query(TABLE_ARTISTS, new String[]{NUM_TRACKS_COL}, _ID_COL + " = ?",
				new String[]{String.valueOf(artistId)}, null, null, null);
		int count = 0;
		if(cursor.moveToFirst())
		{
			do
			{
				count += cursor.getLong(cursor.getColumnIndex(NUM_TRACKS_COL));
			}
			while(cursor.moveToNext());
		}
		cursor.close();
		return count;
	}

	/**
	 * Same summing rule for albums: duplicate album rows add together, and a missing album gives
	 * 0.
	 */
	public int getAlbumSongCount(long albumId)
	{
		SQLiteDatabase db = getDatabase();
		Cursor cursor = db.query(TABLE_ALBUMS, new String[]{NUM_SONGS_COL}, _ID_COL + " = ?",
				new String[]{String.valueOf(albumId)}, null, null, null);
		int count = 0;
		if(cursor.moveToFirst())
		{
			do
			{
				count += cursor.getLong(cursor.getColumnIndex(NUM_SONGS_COL));
			}
			while(cursor.moveToNext());
		}
		cursor.close();
		return count;
	}

	/**
	 * Overwrites the count of every artist row with this id; an unknown id changes nothing.
	 */
	public void setArtistTrackCount(long artistId, long count)
	{
		SQLiteDatabase db = getDatabase();
		ContentValues values = new ContentValues();
		values.put(NUM_TRACKS_COL, count);
		db.update(TABLE_ARTISTS, values, _ID_COL + " = ?", new String[] {String.valueOf(artistId)});
		values.clear();
	}

	public void setAlbumSongCount(long albumId, long count)
	{
		SQLiteDatabase db = getDatabase();
		ContentValues values = new ContentValues();
		values.put(NUM_SONGS_COL, count);
		db.update(TABLE_ALBUMS, values, _ID_COL + " = ?", new String[] {String.valueOf(albumId)});
		values.clear();
	}

	/**
	 * Deletes every artist row with this id.
	 */
	public void deleteArtist(long id)
	{
		SQLiteDatabase db = getDatabase();
		db.delete(TABLE_ARTISTS, _ID_COL + " = ?", new String[] {String.valueOf(id)});
	}

	public void deleteAlbum(long id)
	{
		SQLiteDatabase db = getDatabase();
		db.delete(TABLE_ALBUMS, _ID_COL + " = ?", new String[] {String.valueOf(id)});
	}

    /**
     * Clears all entries of the given turn, whichever turn it is, and logs how many rows were
     * removed.
     */
    public void removeAllTracksFromQueue(int turnId) {
        SQLiteDatabase db = getDatabase();
        int i=db.delete(TABLE_TURNS_SUPPORT, TURNS_SUPPORT_TURN_ID_COL + " = ?", new String[]{String.valueOf(turnId)});
        Log.i("db", "removeAllTracksFromQueue = " + i);
    }
	
	/**
	 * Creating SQLite tables for save and set equalizer settings
	 */
	private void createEqualizerTable(SQLiteDatabase db) {
		// Creates the table only if it is missing.
		db.execSQL(TABLE_EQ_CREATE);
		// Seeding only into an empty table keeps user presets when this runs again on an existing
		// table.
		if (getEqualizerCount(db)==0){
			insertDefaultEqualizerPresets(db);
		}
	}
	
	/**
	 * Inserting default rows
	 */
    public void insertDefaultEqualizerPresets(SQLiteDatabase db){
    	// Fifteen built-in rows; the first two carry identical values. The numbers are stored as
    	// given and are not interpreted anywhere in this class.
    	insertEqualizerRow(db,"Manual",   	1100,  1100,  1100,  1100,  1100,  1100,  1100,  1100,  550,  0,  0, 5);
		insertEqualizerRow(db,"Default",    1100,  1100,  1100,  1100,  1100,  1100,  1100,  1100,  550,  0,  0, 5);
		insertEqualizerRow(db,"Acoustic", 	1504,  1261,  946,   865,   1475,  1681,  1722,  1431,  550,  0,  0, 5);
		insertEqualizerRow(db,"Bass Boost", 2000,  1758,  1520,  1306,  889,   1100,  1100,  1100,  550,  0,  0, 5);
		insertEqualizerRow(db,"Bass & Treble Boost", 2000,  1932,  1540,  946,   1241,  1370,  1879,  2000,  550,  0,  0, 5);
		insertEqualizerRow(db,"Classical",	1100,  1100,  1100,  1100,  986,   958,   841,   708,   550,  0,  0, 5);
		insertEqualizerRow(db,"Dance",		1479,  1698,  1302,  837,   902,   1100,  954,   718,   550,  0,  0, 5);
		insertEqualizerRow(db,"Electro",	2000,  1625,  1952,  780,   352,   1783,  1885,  1479,  550,  0,  0, 5);
		insertEqualizerRow(db,"Heavy Metal",1831,  1366,  885,   1738,  2000,  1851,  736,   942,   550,  0,  0, 5);
		insertEqualizerRow(db,"Jazz",     	1669,  1285,  1100,  724,   542,   796,   1221,  1746,  550,  0,  0, 5);
		insertEqualizerRow(db,"Pop",      	800,   978,   1100,  1588,  1815,  1580,  1297,  910,   550,  0,  0, 5);
		insertEqualizerRow(db,"Rap",      	397,   1100,  1831,  740,   340,   1516,  1746,  562,   550,  0,  0, 5);
		insertEqualizerRow(db,"Rock",     	1265,  1431,  838,   189,   348,   768,   1407,  1512,  550,  0,  0, 5);
		insertEqualizerRow(db,"Treble Boost", 1100,  1100,  1100,  1306,  1499,  1673,  1871,  2000,  550,  0,  0, 5);
		insertEqualizerRow(db,"Techno",   	1688,  865,   750,   607,   805,   805,   1100,  1310,  550,  0,  0, 5);
		
    }
    
    /**
     * Nothing checks for an existing preset with the same name; if one exists, both rows are later
     * updated or deleted together, because those methods match on the name.
     */
    public void insertEqualizerPreset(String EQ_NAME, int EQ_1, int EQ_2, int EQ_3,int EQ_4, int EQ_5, int EQ_6, int EQ_7, int EQ_8, int EQ_POWER, int EQ_HEIGHT, int EQ_TONE, int EQ_BALANS){
    	SQLiteDatabase db = getDatabase();
		insertEqualizerRow(db, EQ_NAME, EQ_1, EQ_2, EQ_3, EQ_4, EQ_5, EQ_6, EQ_7, EQ_8, EQ_POWER, EQ_HEIGHT, EQ_TONE, EQ_BALANS);
    }
    
    /**
     * Writes through the given db so that createAllTables and the reset methods can insert inside
     * their own transactions.
     */
    public void insertEqualizerRow(SQLiteDatabase db, String EQ_NAME, int EQ_1, int EQ_2, int EQ_3,int EQ_4, int EQ_5, int EQ_6, int EQ_7, int EQ_8, int EQ_POWER, int EQ_HEIGHT, int EQ_TONE, int EQ_BALANS){
    	
          ContentValues values = new ContentValues();
          values.put(EQ_NAME_COL, EQ_NAME); 
          values.put(EQ_1_COL, EQ_1); 
          values.put(EQ_2_COL, EQ_2); 
          values.put(EQ_3_COL, EQ_3);
          values.put(EQ_4_COL, EQ_4); 
          values.put(EQ_5_COL, EQ_5); 
          values.put(EQ_6_COL, EQ_6);
          values.put(EQ_7_COL, EQ_7);
          values.put(EQ_8_COL, EQ_8);
          values.put(EQ_POWER_COL, EQ_POWER);
          values.put(EQ_HEIGHT_COL, EQ_HEIGHT); 
          values.put(EQ_TONE_COL, EQ_TONE);
          values.put(EQ_BALANS_COL, EQ_BALANS);
          
          db.insert(TABLE_EQ, null, values);
    }
    
    public Cursor getEqualizerPresets() {
    	return queryEqualizerPresets(getDatabase());
    }
    
    /**
     * Every preset row; the caller owns the cursor.
     */
    public Cursor queryEqualizerPresets(SQLiteDatabase db) {

        String strSQL = "SELECT  * FROM "+ TABLE_EQ;
        return db.rawQuery(strSQL, new String[]{});
    }
    
    /**
     * Returns 0 when the count throws, for example on a missing table, which makes
     * createEqualizerTable seed the defaults.
     */
    public int getEqualizerCount(SQLiteDatabase db)
	{
		int count = 0;
		try
		{
			count = (int) DatabaseUtils.queryNumEntries(db, TABLE_EQ);
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, e.toString());
		}
		return count;
	}
    
    public void deleteEqualizerPreset(String EQ_NAME){
    	 // Deletes every preset row carrying this name.
    	 SQLiteDatabase db = getDatabase();
         db.delete(TABLE_EQ,
 				EQ_NAME_COL + " = ? ",new String[]{String.valueOf(EQ_NAME)});
    }
    
    /**
     * Dropping the table discards user presets; it is recreated and reseeded with the defaults in
     * the same transaction.
     */
    public void resetEqualizerTable(){
    	SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		try
		{
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_EQ);
			createEqualizerTable(db);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
    }
    
    /**
     * Matches on the name, so an unknown name updates nothing and raises nothing. On an exception
     * the same update is posted to the main looper 100 ms later and repeats there until an attempt
     * completes, so retries do their database work on the main thread.
     */
    public void updateEqualizerPreset(final String EQ_NAME, final int EQ_1, final int EQ_2, final int EQ_3, final int EQ_4, final int EQ_5, final int EQ_6, final int EQ_7,
    							final int EQ_8, final int EQ_POWER, final int EQ_HEIGHT, final int EQ_TONE,final int EQ_BALANS){
    	 try{
    	 SQLiteDatabase db =getDatabase();
         ContentValues values = new ContentValues();
         
         values.put(EQ_NAME_COL, EQ_NAME); 
         values.put(EQ_1_COL, EQ_1); 
         values.put(EQ_2_COL, EQ_2); 
         values.put(EQ_3_COL, EQ_3);
         values.put(EQ_4_COL, EQ_4); 
         values.put(EQ_5_COL, EQ_5); 
         values.put(EQ_6_COL, EQ_6);
         values.put(EQ_7_COL, EQ_7);
         values.put(EQ_8_COL, EQ_8);
         values.put(EQ_POWER_COL, EQ_POWER);
         values.put(EQ_HEIGHT_COL, EQ_HEIGHT); 
         values.put(EQ_TONE_COL, EQ_TONE);
         values.put(EQ_BALANS_COL, EQ_BALANS);
         
         db.update(TABLE_EQ, values, EQ_NAME_COL+" = ?", new String[]{String.valueOf(EQ_NAME)});
    	 }catch (Exception er){
    		 er.printStackTrace();
    		 // retry shortly on the main thread
    		 Handler h=new Handler(Looper.getMainLooper());
    		 h.postDelayed(new Runnable(){
				@Override
				public void run() {
					 updateEqualizerPreset( EQ_NAME,  EQ_1,  EQ_2,  EQ_3,  EQ_4,  EQ_5,  EQ_6,  EQ_7,
	    			 EQ_8,  EQ_POWER,  EQ_HEIGHT,  EQ_TONE, EQ_BALANS);
				}
    		 }, 100);
    		 
    	 }
    }
    
    //*************************************************************************************************                      
    private void createVisualizatorTable(SQLiteDatabase db) {
		// As with the equalizer, the table is created only if missing and seeded only when empty.
		db.execSQL(TABLE_VS_CREATE);
		if (getVisualizatorCount(db)==0){
			insertDefaultVisualizatorPresets(db);
			
		}
	}
    
    /**
     * Discards user visualizer presets and reseeds the defaults in one transaction.
     */
    public void resetVisualizatorTable(){
    	SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		try
		{
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_VS);
			createVisualizatorTable(db);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
    }
    
        public void insertDefaultVisualizatorPresets(SQLiteDatabase db){
    	
		// Twenty-four built-in rows: "Manual", "Default" and "Preset 1" to "Preset 22", with the
		// first two identical. Values are stored exactly as written.
		insertVisualizatorRow(db,"Manual",   	0, 1, 1, 1, 31, -16711896, -33024, -256, -33024, -51968, -32768,
		229, 0, 0, 0, 1, 1, 1);
		
		insertVisualizatorRow(db,"Default",   	0, 1, 1, 1, 31, -16711896, -33024, -256, -33024, -51968, -32768,
		229, 0, 0, 0, 1, 1, 1);
		
		insertVisualizatorRow(db,"Preset 1",   	0, 1, 1, 0, 87, -65323, -16711756, -256, -65536, -7995392, -1,
		255, 1, 1, 1, 1, 1, 1);
		
		insertVisualizatorRow(db,"Preset 2",   	0, 1, 1, 0, 87, -65536, -3840, -16777216, -1, -65436, -197380,
		255, 0, 1, 0, 1, 0, 0);
		
		insertVisualizatorRow(db,"Preset 3",   	8, 1, 1, 1, 19, -65323, -1, -11927552, -65536, -11730944, -11264,
		255, 1, 0, 0, 0, 1, 1);
		
		insertVisualizatorRow(db,"Preset 4",   	0, 1, 1, 0, 87, -65536, -3840, -16711747, -16755201, -16777216, -1,
		255, 1, 1, 1, 0, 0, 0);
		
		insertVisualizatorRow(db,"Preset 5",   	10, 1, 1, 1, 21, -16711896, -33024, -256, -33024, -3003904, -65536,
		203, 1, 0, 0, 1, 1, 1);
		
		insertVisualizatorRow(db,"Preset 6",   	0, 1, 0, 1, 61, -16711896, -43008, -256, -33024, -12408344, -32768,
		255, 0, 0, 1, 1, 0, 0);
		
		insertVisualizatorRow(db,"Preset 7",   	0, 1, 1, 0, 66,
		-16746497, -16714671, -16737720, -13312, -5888, -3342592,
		255, 1, 0, 1, 1, 0, 1);
		
		insertVisualizatorRow(db,"Preset 8",   	0, 1, 1, 1, 29,
		-1280, -16711756, -256, -37632, -6804480, -1,
		203, 1, 1, 1, 0, 0, 0);
		
		insertVisualizatorRow(db,"Preset 9",   	8, 1, 1, 1, 27,
		-16738031, -1, -9109506, -10813696, -16776961, -16721153,
		255, 1, 0, 1, 1, 0, 0);
		
		insertVisualizatorRow(db,"Preset 10",   0, 1, 1, 0, 61, -65536, -3840, -16711747, -16755201, -16777216, -1,
		229, 1, 0, 0, 1, 1, 1);
		
		insertVisualizatorRow(db,"Preset 11",   0, 1, 1, 1, 41,
		-16738031, -524082, -9903617, -13356801, -4652801, -1,
		229, 1, 0, 0, 0, 1, 1);
		
		insertVisualizatorRow(db,"Preset 12",   0, 1, 1, 0, 87,
		-16738031, -467968, -65389, -10604289, -16711747, -16711692,
		227, 1, 0, 0, 1, 0, 1);
		
		insertVisualizatorRow(db,"Preset 13",   0, 1, 1, 0, 73,
		-16711742, -3840, -197380, -65446, -10223577, -1,
		228, 0, 0, 0, 1, 1, 1);
		
		insertVisualizatorRow(db,"Preset 14",   0, 1, 1, 1, 41,
		-16738031, -524288, -16711709, -53077, -11599801, -1,
		228, 1, 0, 0, 0, 1, 1);
		
		insertVisualizatorRow(db,"Preset 15",   0, 1, 1, 1, 61,
		-16738031, -524288, -4864, -65384, -524529, -1,
		255, 0, 0, 0, 0, 1, 1);
		
		insertVisualizatorRow(db,"Preset 16",   0, 1, 1, 0, 76, -65536, -3840, -16777216, -1, -65436, -65536,
		255, 1, 0, 0, 1, 1, 0);
		
		insertVisualizatorRow(db,"Preset 17",   0, 1, 1, 0, 76, -65536, -3840, -16777216, -1, -56320, -65536,
		255, 0, 0, 0, 1, 0, 1);
		
		insertVisualizatorRow(db,"Preset 18",   0, 1, 1, 0, 76, -65536, -3840, -16777216, -1, -20736, -65536,
		255, 0, 0, 0, 1, 0, 1);
		
		insertVisualizatorRow(db,"Preset 19",   0, 1, 1, 0, 76, -65536, -3840, -16777216, -1, -16711761, -65536,
		255, 0, 0, 0, 1, 0, 1);
		
		insertVisualizatorRow(db,"Preset 20",   0, 1, 1, 1, 46,
		-5066062, -1, -10592674, -3947581, -13355980, -65536, 255, 1, 1, 1, 1, 1, 1);
		
		insertVisualizatorRow(db,"Preset 21",   0, 1, 1, 1, 41,
		-13312, -3565312, -256, -2185216, -8561664, -1, 255, 0, 1, 1, 1, 1, 1);
		
		insertVisualizatorRow(db,"Preset 22",   0, 1, 1, 0, 56,
		-16746497, -16729601, -16777216, -13312, -5888, -65536, 255, 0, 1, 1, 0, 1, 1);
    }

        /**
         * Like the equalizer insert, this does not check for an existing row with the same name.
         */
        public void insertVisualizatorPreset(String vName,  int vRect, int vGrad_True, int vGrad_Out_Span, int vGrad_Distance, int vWidth,
                      int color1, int color2, int color3, int color4, int color5, int color6, int alpha,
                      int gradOrPic, int G1, int G2, int G3, int G4, int G5){
                      
                      SQLiteDatabase db = getDatabase();
                      insertVisualizatorRow(db, vName, vRect, vGrad_True, vGrad_Out_Span,vGrad_Distance, vWidth,
                      color1, color2, color3, color4, color5, color6, alpha,
                      gradOrPic, G1, G2, G3, G4, G5);
    }
    
        /**
         * The argument order maps directly onto the columns: name, five layout values, six
         * colours, alpha, then the gradient-or-picture flag and the five gradient values.
         */
        private void insertVisualizatorRow(SQLiteDatabase db,   String vName,  int vRect, int vGrad_True, int vGrad_Out_Span, int vGrad_Distance, int vWidth,
                      int color1, int color2, int color3, int color4, int color5, int color6, int alpha,
                      int gradOrPic, int G1, int G2, int G3, int G4, int G5){
                
          ContentValues values = new ContentValues();
          values.put(VS_NAME_COL, vName); 
          values.put(VS_RECT_COL, vRect); 
          values.put(VS_GRADUATED_COL, vGrad_True);
          values.put(VS_GRAD_COLOR_ANT_COL, vGrad_Out_Span);
          values.put(VS_GRAD_COL_DIST_COL, vGrad_Distance);
          values.put(VS_COL_COUNT_COL, vWidth);
          values.put(VS_COLOR1_COL, color1);
          values.put(VS_COLOR2_COL, color2);
          values.put(VS_COLOR3_COL, color3);
          values.put(VS_COLOR4_COL, color4);
          values.put(VS_COLOR5_COL, color5);
          values.put(VS_COLOR6_COL, color6);
          values.put(VS_ALPHA_COL,  alpha);
                                    
          values.put(VS_GRAD_OR_PIC_COL, gradOrPic);
          values.put(VS_GRAD_COLOR1_COL, G1);
          values.put(VS_GRAD_COLOR2_COL, G2);
          values.put(VS_GRAD_COLOR3_COL, G3); 
          values.put(VS_GRAD_COLOR4_COL, G4); 
          values.put(VS_GRAD_COLOR5_COL, G5);
              
          db.insert(TABLE_VS, null, values);
    }
    
    public Cursor getVisualizatorPresets() {

        String strSQL = "SELECT  * FROM "+ TABLE_VS;
        // Every visualizer preset; the caller owns the cursor.
        return getDatabase().rawQuery(strSQL, new String[]{});
    }
    
    /**
     * Returns 0 when the count throws, so createVisualizatorTable seeds the defaults.
     */
    public int getVisualizatorCount(SQLiteDatabase db)
	{
		int count = 0;
		try
		{
			count = (int) DatabaseUtils.queryNumEntries(db, TABLE_VS);
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, e.toString());
		}
		return count;
	}
    
    public void deleteVisualizatorPreset(String vName){
    	// Deletes every preset row carrying this name.
    	SQLiteDatabase db = getDatabase();
        db.delete(TABLE_VS,
				VS_NAME_COL + " = ? ",new String[]{String.valueOf(vName)});
    }
    
      /**
       * Returns the number of rows updated; 0 means no preset has the name. Unlike the equalizer
       * update, exceptions propagate to the caller without a retry.
       */
      public int updateVisualizatorPreset(String vName,  int vRect, int vGrad_True, int vGrad_Out_Span, int vGrad_Distance, int vWidth,
                  int color1, int color2, int color3, int color4, int color5, int color6, int alpha,
                  int gradOrPic, int G1, int G2, int G3, int G4, int G5){
                
        SQLiteDatabase db=getDatabase();
          ContentValues values = new ContentValues();
          values.put(VS_NAME_COL, vName); 
          values.put(VS_RECT_COL, vRect); 
          values.put(VS_GRADUATED_COL, vGrad_True);
          values.put(VS_GRAD_COLOR_ANT_COL, vGrad_Out_Span);
          values.put(VS_GRAD_COL_DIST_COL, vGrad_Distance);
          values.put(VS_COL_COUNT_COL, vWidth);
          values.put(VS_COLOR1_COL, color1);
          values.put(VS_COLOR2_COL, color2);
          values.put(VS_COLOR3_COL, color3);
          values.put(VS_COLOR4_COL, color4);
          values.put(VS_COLOR5_COL, color5);
          values.put(VS_COLOR6_COL, color6);
          values.put(VS_ALPHA_COL,  alpha);
                                    
          values.put(VS_GRAD_OR_PIC_COL, gradOrPic);
          values.put(VS_GRAD_COLOR1_COL, G1);
          values.put(VS_GRAD_COLOR2_COL, G2);
          values.put(VS_GRAD_COLOR3_COL, G3); 
          values.put(VS_GRAD_COLOR4_COL, G4); 
          values.put(VS_GRAD_COLOR5_COL, G5);
             
          return db.update(TABLE_VS, values, VS_NAME_COL+" = ?", new String[]{String.valueOf(vName)});
    }
	
	/**
	 * Returns the id of the song with the given path, -1 if there is none
	 * and Long.MAX_VALUE if the query fails.
	 */

	public long getSongIdByPath(String path) {
		SQLiteDatabase db = getDatabase();
		Cursor cursor = null;
		long id = -1;
		try {
			cursor = db.query(TABLE_SONGS, new String[]{_ID_COL}, DATA_COL + " = ?", new String[]{path},
					null, null, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return Long.MAX_VALUE;
		}
		// When several songs share a path, the id of the first row returned is used.
		if(cursor != null && cursor.getCount() > 0) {
			try
			{
			cursor.moveToFirst();
				id = cursor.getLong(0);
			}
			catch(Exception e)
			{
				// A read failure is logged and -1 is returned.
				Log.e(LOG_TAG, "getSongIdByPath: "+e.toString());
				e.printStackTrace();
			}
		}
		if(cursor != null)
		{
			cursor.close();
		}
		Log.i(LOG_TAG," getSongIdByPath play songId = "+id);
		return id;
	}

	public void incrementListingCount(String path) {
		SQLiteDatabase db =  getDatabase();
		// The increment happens inside SQL, so no read is needed first; a path with no song
		// changes nothing, and a NULL counter stays NULL.
		String strSQL = "UPDATE " + TABLE_SONGS + 	" SET " + COUNTER_COL +" = "+COUNTER_COL+" + 1"+
				" WHERE " + DATA_COL + " = ?";
		db.execSQL(strSQL, new String[]{path});
	}

	public void updateSongPath(String oldPath, String newPath)
	{
		SQLiteDatabase db = getDatabase();
		ContentValues cv = new ContentValues();
		cv.put(DATA_COL, newPath);
		// Rewrites every row whose path equals oldPath.
		db.update(TABLE_SONGS, cv, DATA_COL + " = ?", new String[]{oldPath});
	}

	public void updateRecentlyPlayed(String path, String date)
	{
		SQLiteDatabase db = getDatabase();
		ContentValues cv = new ContentValues();
		// The date is stored as given; the recently-played query sorts on this column.
		cv.put(RECENTLY_PLAYED_COL, date);
		db.update(TABLE_SONGS, cv, DATA_COL + " = ?", new String[]{path});
	}

	/**
	 * Counts every schema entry (tables, indexes and other objects) and treats 13 or more as
	 * complete. It checks no names, so any 13 entries pass. Returns a boolean for the
	 * constructor's first-run check.
	 */
	public boolean hasFullSchema()
	{
		// just do a simple count and make sure everything is there
		SQLiteDatabase db = getDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM sqlite_master", new String[]{});
		int count = cursor.getCount();
		cursor.close();
		return (count>= 13) ? true : false;
	}

	/**
	 * Writes a turn's origin and its track entries in one transaction and returns the new entry
	 * keys. Turn 0 is emptied first, so its contents are replaced; tracks for any other turn are
	 * appended to what is there.
	 */
	public long[] setTurnSongs(boolean resetFrom, int frmValue, long[] trackIds, int turnId, int[] position, int status, int isCurrentPlay) {


		SQLiteDatabase db = getDatabase();
		long[]mSongIds=new long[(int)trackIds.length];
		db.beginTransaction();
		try {
			if (turnId==0){
				// delete queue tracks
				db.delete(TABLE_TURNS_SUPPORT, TURNS_TURN_ID_COL+" = ?",new String[]{String.valueOf(turnId)});
			}

			// resetFrom clears the origin; otherwise frmValue picks which MainActivity value is
			// stored.
			if (resetFrom){
				ContentValues  values = new ContentValues();
				values.put(TURN_FROM_COL, 0);
				values.putNull(TURN_FROM_STR_COL);
				db.update(TABLE_TURN, values, TURNS_TURN_ID_COL + " = " + turnId, null);
			}else{
				String fromStr = null;
				// States 2, 3, 4 and 6 store a counter, and state 5 stores MainActivity.currentTag
				// rather than the path used by setTurnFrom; any other value stores NULL. Example:
				// frmValue 4 stores String.valueOf(MainActivity.counterY).
				switch (frmValue) {
					case 2:
						fromStr=String.valueOf(MainActivity.counterV);
						break;
					case 3:
						fromStr=String.valueOf(MainActivity.counterW);
						break;
					case 4:
						fromStr=String.valueOf(MainActivity.counterY);
						break;
					case 5:
						fromStr=MainActivity.currentTag;
						break;
					case 6:
						fromStr=String.valueOf(MainActivity.backStackDepth);
						break;
				}

				ContentValues  values = new ContentValues();
				values.put(TURN_FROM_COL, frmValue);
				values.put(TURN_FROM_STR_COL, fromStr);
				db.update(TABLE_TURN, values, TURNS_TURN_ID_COL + " = " + turnId, null);
			}

			// position must be at least as long as trackIds; every entry gets the same status and
			// playing flag.
			for (int i = 0; i < trackIds.length; i++)
			{
				ContentValues values = new ContentValues();
				values.put(TURN_SONG_ID_COL, trackIds[i]);
				values.put(TURNS_TURN_ID_COL, turnId);
				values.put(TURN_SONG_POSITION_COL, position[i]);
				values.put(TURN_SONG_STATUS_COL, status);
				values.put(TURN_SONG_IS_PLAYING_COL, isCurrentPlay);
				// The new turn_support_id is narrowed to int before being stored in the long
				// array.
				mSongIds[i] = (int) db.insert(TABLE_TURNS_SUPPORT, null, values);
			}
			db.setTransactionSuccessful();
		}finally {
			db.endTransaction();

		}
		return mSongIds;
	}

}
