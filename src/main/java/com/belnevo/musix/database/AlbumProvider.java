/*
 * Exposes albums_tbl through a content URI: query reads all albums or one by _id, insert adds a
 * row and returns its URI, and delete and update change nothing and report 0 rows. Query cursors
 * watch the request URI and insert notifies the URI it was given, so cursors open on the albums
 * URI learn of new rows.
 */
package com.belnevo.musix.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class AlbumProvider extends ContentProvider{
	
	private MediaDatabase dbHelper;
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private static String logTag = "DatabaseAccessUtility";

    public static final Uri CONTENT_URI = Uri.parse("content://com.belnevo.musix.contentprovider/albums");
    
    // some constants used in the URI Matcher
    private static final int ALBUM = 1;
    private static final int ALBUM_ID = 2;
    static {
        uriMatcher.addURI("com.belnevo.musix.contentprovider", "albums", ALBUM);
        uriMatcher.addURI("com.belnevo.musix.contentprovider", "albums/#", ALBUM_ID);
    }

    @Override
	public boolean onCreate() {
        Context context = getContext();
        dbHelper = MediaDatabase.getInstance(context);
    	
        return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		SQLiteDatabase db = dbHelper.getDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		qb.setTables("albums_tbl");
		// Grouping is applied to every query, so rows sharing an album name come back as one row.
		String groupBy="album";
		
		switch (uriMatcher.match(uri))
        {
            case ALBUM:
                break;
            case ALBUM_ID:
                // allow lookups by _id value
                qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
		
		Cursor cursor = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getDatabase();

		switch (uriMatcher.match(uri))
        {
            case ALBUM:
                // insert a new album into the database and get the db generated _id
                long id = db.insert("albums_tbl", null, values);

                // notify any observers of the change in the data set
                getContext().getContentResolver().notifyChange(uri, null);

                // return URI with appended _id of newly inserted record
                return Uri.parse(CONTENT_URI + "/" + id);
            // Only the collection URI takes inserts; albums/# and any other URI throw.
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}	
}
