/*
 * Serves external storage files as tree documents; unlike the real DocumentsProvider, a document
 * outside the granted tree gives an empty cursor here, not a SecurityException.
 */
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the device's external storage documents provider ("com.android.externalstorage.documents"),
 * which Robolectric lacks: the storage's files as documents "primary:relative/path" under the tree that the
 * folder picker (ACTION_OPEN_DOCUMENT_TREE) grants, answering the document and children queries and file opens
 * of DocumentsContract's tree URIs, and its delete-document call (DocumentFile.delete()) on the real file. A
 * plain provider: Robolectric hands a query to the provider in the form that DocumentsProvider refuses.
 * Register it for {@link #AUTHORITY}.
 */
public class ExternalStorageDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT = "primary";
    private static final String[] DOCUMENT = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File file(String documentId) throws FileNotFoundException {
        if (!documentId.startsWith(ROOT + ":")) throw new FileNotFoundException(documentId);
        File f = new File(Environment.getExternalStorageDirectory(), documentId.substring(ROOT.length() + 1));
        if (!f.exists()) throw new FileNotFoundException(documentId);
        return f;
    }

    private static void addRow(MatrixCursor c, String documentId, File f) {
        boolean dir = f.isDirectory();
        // Only an .mp3 name gets a real MIME type here, where the real provider maps each
        // extension.
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, dir ? Document.MIME_TYPE_DIR
                        : f.getName().endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream")
                .add(Document.COLUMN_FLAGS, dir ? Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_DELETE
                        : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE)
                .add(Document.COLUMN_SIZE, f.length())
                .add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
    }

    /** tree/ID/document/ID: the document; tree/ID/document/ID/children: its children. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : DOCUMENT);
        try {
            String id = DocumentsContract.getDocumentId(uri);
            if (!id.startsWith(DocumentsContract.getTreeDocumentId(uri))) return c;
            File f = file(id);
            if (!"children".equals(uri.getLastPathSegment())) {
                addRow(c, id, f);
            } else {
                File[] children = f.listFiles();
                String prefix = id.endsWith(":") ? id : id + "/";
                if (children != null) {
                    for (File child : children) addRow(c, prefix + child.getName(), child);
                }
            }
        } catch (FileNotFoundException | IllegalArgumentException e) {
            // no such document: no rows
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    /** DocumentsContract.deleteDocument: the document's file goes from the storage. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only deletion is answered; other DocumentsContract calls such as createDocument get
        // ContentProvider's null here.
        if (!"android:deleteDocument".equals(method)) return super.call(method, arg, extras);
        try {
            File f = file(DocumentsContract.getDocumentId((Uri) extras.getParcelable("uri")));
            if (!f.delete()) throw new IllegalStateException("not deleted: " + f);
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, where DocumentsProvider gives the document's MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Returns null here, and delete and update return 0, where DocumentsProvider throws
        // UnsupportedOperationException.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
