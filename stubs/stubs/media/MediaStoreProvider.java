/*
 * Mirrors the media store's audio, artist, album, genre and image tables from one folder in an
 * in-memory database; unlike MediaStore it never notifies observers of changes, and its internal
 * volume is always empty, where a device's holds system sounds.
 */
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the device's media store (the "media" authority), which Robolectric lacks. It serves the
 * audio files of one music folder, with the tags that jaudiotagger reads from them, as MediaStore's audio
 * media, artists, albums, genres and genre members, and the folder's images as image media. The folder is
 * read again whenever its files change, as a device's media scanner would; a file keeps its id.
 * Register it for the "media" authority and point it at a folder with {@link #setMusicFolder(File)}.
 */
public class MediaStoreProvider extends ContentProvider {
    public static final String AUTHORITY = "media";
    private static final String TAG = "MediaStoreProvider";
    private static final String[] AUDIO = {"mp3", "m4a", "ogg", "flac", "wav", "wma", "aac"};
    private static final String[] IMAGES = {"jpg", "jpeg", "png"};

    private static File musicFolder;
    private SQLiteDatabase db;
    private String scannedState;
    private final Map<String, Long> ids = new HashMap<String, Long>();

    public static void setMusicFolder(File folder) {
        musicFolder = folder;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        refresh();
        String[] target = target(uri);
        if (target == null) return null;
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(target[0].equals("genre_members")
                ? "audio JOIN genre_members ON audio._id = genre_members.audio_id" : target[0]);
        builder.appendWhere(target[1]);
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder, uri.getQueryParameter("limit"));
    }

    /** The table a uri names, and the condition its path adds. */
    private static String[] target(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 3) return null;
        // the internal volume holds no user files
        String where = "external".equals(path.get(0)) ? "1" : "0";
        String kind = path.get(1) + "/" + path.get(2);
        if (kind.equals("audio/genres") && path.size() > 4 && "members".equals(path.get(4))) {
            return new String[]{"genre_members", where + " AND genre_id=" + Long.parseLong(path.get(3))};
        }
        String table = kind.equals("audio/media") ? "audio" : kind.equals("audio/artists") ? "artists"
                : kind.equals("audio/albums") ? "albums" : kind.equals("audio/genres") ? "genres"
                : kind.equals("images/media") ? "images" : null;
        if (table == null) return null;
        if (path.size() > 3) where += " AND _id=" + Long.parseLong(path.get(3));
        return new String[]{table, where};
    }

    private static String where(String[] target, String selection) {
        return selection == null || selection.isEmpty() ? target[1] : target[1] + " AND (" + selection + ")";
    }

    /** Reads the folder again when a file was added, removed or changed since the last read. */
    private void refresh() {
        if (db == null) {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
                    + " artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, duration INTEGER, year INTEGER,"
                    + " track INTEGER, date_added INTEGER, date_modified INTEGER, _size INTEGER, mime_type TEXT,"
                    + " is_music INTEGER, is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER)");
            db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT, number_of_albums INTEGER,"
                    + " number_of_tracks INTEGER)");
            db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, artist TEXT, album_art TEXT,"
                    + " minyear INTEGER, maxyear INTEGER, numsongs INTEGER)");
            db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
            db.execSQL("CREATE TABLE genre_members (genre_id INTEGER, audio_id INTEGER)");
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT, _size INTEGER,"
                    + " width INTEGER, height INTEGER, date_added INTEGER)");
        }
        List<File> files = new ArrayList<File>();
        if (musicFolder != null) collect(musicFolder, files);
        StringBuilder state = new StringBuilder();
        for (File f : files) state.append(f.getPath()).append(f.lastModified()).append(f.length()).append('\n');
        if (state.toString().equals(scannedState)) return;
        scannedState = state.toString();
        db.beginTransaction();
        try {
            for (String t : new String[]{"audio", "artists", "albums", "genres", "genre_members", "images"}) {
                db.delete(t, null, null);
            }
            for (File f : files) {
                if (hasExtension(f, IMAGES)) addImage(f);
                else addAudio(f);
            }
            db.execSQL("INSERT INTO artists SELECT artist_id, artist, COUNT(DISTINCT album_id), COUNT(*) FROM audio GROUP BY artist_id");
            db.execSQL("INSERT INTO albums SELECT album_id, album, artist, NULL, MIN(year), MAX(year), COUNT(*) FROM audio GROUP BY album_id");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void collect(File folder, List<File> out) {
        File[] children = folder.listFiles();
        if (children == null) return;
        for (File f : children) {
            if (f.isDirectory()) collect(f, out);
            else if (hasExtension(f, AUDIO) || hasExtension(f, IMAGES)) out.add(f);
        }
    }

    private static boolean hasExtension(File f, String[] extensions) {
        String name = f.getName().toLowerCase(Locale.ROOT);
        for (String e : extensions) {
            if (name.endsWith("." + e)) return true;
        }
        return false;
    }

    private long idOf(String key) {
        Long id = ids.get(key);
        if (id == null) {
            id = (long) ids.size() + 1;
            ids.put(key, id);
        }
        return id;
    }

    private void addAudio(File f) {
        String title = f.getName().replaceFirst("\\.[^.]*$", "");
        String artist = "<unknown>";
        String album = f.getParentFile().getName();
        String genre = null;
        int year = 0;
        int track = 0;
        long duration = 0;
        try {
            AudioFile audio = AudioFileIO.read(f);
            duration = audio.getAudioHeader().getTrackLength() * 1000L;
            Tag tag = audio.getTag();
            if (tag != null) {
                if (!tag.getFirst(FieldKey.TITLE).isEmpty()) title = tag.getFirst(FieldKey.TITLE);
                if (!tag.getFirst(FieldKey.ARTIST).isEmpty()) artist = tag.getFirst(FieldKey.ARTIST);
                if (!tag.getFirst(FieldKey.ALBUM).isEmpty()) album = tag.getFirst(FieldKey.ALBUM);
                if (!tag.getFirst(FieldKey.GENRE).isEmpty()) genre = tag.getFirst(FieldKey.GENRE);
                year = number(tag.getFirst(FieldKey.YEAR));
                track = number(tag.getFirst(FieldKey.TRACK));
            }
        } catch (Exception e) {
            Log.w(TAG, "no tags read from " + f + ": " + e);
        }
        long id = idOf("audio:" + f.getPath());
        ContentValues row = new ContentValues();
        row.put("_id", id);
        row.put("_data", f.getPath());
        row.put("_display_name", f.getName());
        row.put("title", title);
        row.put("artist", artist);
        row.put("artist_id", idOf("artist:" + artist));
        row.put("album", album);
        row.put("album_id", idOf("album:" + album));
        row.put("duration", duration);
        row.put("year", year);
        row.put("track", track);
        // date_added is the file's modification time here, where MediaStore records when the file
        // entered the store.
        row.put("date_added", f.lastModified() / 1000);
        row.put("date_modified", f.lastModified() / 1000);
        row.put("_size", f.length());
        // The MIME type is "audio/" plus the extension, so song.mp3 gives "audio/mp3" where
        // MediaStore gives "audio/mpeg".
        row.put("mime_type", "audio/" + f.getName().substring(f.getName().lastIndexOf('.') + 1));
        // Every audio file counts as music and none as ringtone, notification or alarm, while
        // MediaStore's scanner sets these by the file's folder.
        row.put("is_music", 1);
        db.insert("audio", null, row);
        if (genre != null) {
            long genreId = idOf("genre:" + genre);
            ContentValues g = new ContentValues();
            g.put("_id", genreId);
            g.put("name", genre);
            db.insertWithOnConflict("genres", null, g, SQLiteDatabase.CONFLICT_IGNORE);
            ContentValues member = new ContentValues();
            member.put("genre_id", genreId);
            member.put("audio_id", id);
            db.insert("genre_members", null, member);
        }
    }

    private static int number(String text) {
        // "3/12" track numbers and "2001-05-01" dates count by their leading digits
        String digits = text == null ? "" : text.trim().replaceFirst("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private void addImage(File f) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), bounds);
        ContentValues row = new ContentValues();
        row.put("_id", idOf("image:" + f.getPath()));
        row.put("_data", f.getPath());
        row.put("mime_type", f.getName().toLowerCase(Locale.ROOT).endsWith(".png") ? "image/png" : "image/jpeg");
        row.put("_size", f.length());
        row.put("width", bounds.outWidth);
        row.put("height", bounds.outHeight);
        row.put("date_added", f.lastModified() / 1000);
        db.insert("images", null, row);
    }

    /** An audio or image item's type is its mime type (the ringtone setting takes only audio items). */
    @Override
    public synchronized String getType(Uri uri) {
        refresh();
        String[] target = target(uri);
        if (target == null || uri.getPathSegments().size() != 4 || !target[0].matches("audio|images")) return null;
        Cursor row = db.query(target[0], new String[]{"mime_type"}, target[1], null, null, null, null);
        try {
            return row.moveToFirst() ? row.getString(0) : null;
        } finally {
            row.close();
        }
    }

    /** A file inserted as a row (a ringtone) keeps the row's id when the folder is read again. */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        refresh();
        String[] target = target(uri);
        if (target == null) return null;
        // An inserted row lasts only until the folder is read again, and then returns only if its
        // _data file lies in the folder, where MediaStore keeps it.
        long id = db.insert(target[0], null, values);
        if (id >= 0 && target[0].equals("audio") && values.getAsString("_data") != null) ids.put("audio:" + values.getAsString("_data"), id);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        refresh();
        String[] target = target(uri);
        // Only rows go here, where MediaStore also deletes the file; the rows come back when any
        // file in the folder changes and it is read again.
        return target == null ? 0 : db.delete(target[0], where(target, selection), selectionArgs);
    }

    /** A file moved through an update keeps its id when the folder is read again. */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        refresh();
        String[] target = target(uri);
        if (target == null) return 0;
        String moved = values.getAsString("_data");
        if (target[0].equals("audio") && moved != null) {
            Cursor rows = db.query("audio", new String[]{"_id"}, where(target, selection), selectionArgs, null, null, null);
            while (rows.moveToNext()) ids.put("audio:" + moved, rows.getLong(0));
            rows.close();
        }
        // Updated values last only until the folder is read again, when rows are rebuilt from the
        // files' tags, where MediaStore keeps them.
        return db.update(target[0], values, where(target, selection), selectionArgs);
    }
}
