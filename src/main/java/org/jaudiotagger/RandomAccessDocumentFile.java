/*
 * Gives random-access reads and writes on one file, served by a RandomAccessFile or, where the
 * path lies inside a persisted document-tree permission, by input and output stream channels
 * opened through the content resolver on the matching DocumentFile. On API levels above 19 each
 * constructor calls resolveUri to find that DocumentFile. On level 19 and up, every I/O method
 * first reopens the stream it needs and falls back to randomAccessFile when that stream is null.
 * Reads use the input channel and writes the output channel, so seek moves both. The static fields
 * cache one shared instance for getInstance.
 */
package org.jaudiotagger;

import android.content.Intent;
import android.content.UriPermission;
import android.os.Build;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;

import com.belnevo.musix.MainActivity;
import com.belnevo.musix.dialogs.AskDocumentDialog;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

public class RandomAccessDocumentFile
{
    /**
     * Stays false during construction, because it can only be set afterwards, so the resolveUri
     * call made by a constructor never shows the permission dialog.
     */
    private boolean askForPermission = false;

    /**
     * Every constructor overwrites this, and newInstance restores it afterwards, so getInstance
     * compares against the path of thisInstance.
     */
    private static String file;
    /**
     * Shared instance handed out by getInstance on API levels above 19; close sets it to null when
     * it closes this same object.
     */
    private static RandomAccessDocumentFile thisInstance;
    /**
     * Stays null when the path is a directory or the open fails, because that exception is printed
     * and swallowed.
     */
    private RandomAccessFile randomAccessFile;
    /**
     * Set only by resolveUri when a writable document matching the path is found; both reopen
     * methods need it to open their streams.
     */
    private DocumentFile editableFile = null;
    private FileOutputStream outputStream = null;
    private FileInputStream inputStream = null;

    /**
     * resolveUri runs before the RandomAccessFile is opened, so the document streams can exist
     * even when the RandomAccessFile stays null. The resolve step needs a level above 19, while
     * the I/O methods branch at 19 and up; on level 19 itself no DocumentFile is found, so they
     * fall back to randomAccessFile.
     */
    private RandomAccessDocumentFile(File f, String mode) throws FileNotFoundException
    {
        if (Build.VERSION.SDK_INT > 19) {
            resolveUri(f.getPath(), null);
        }
        try {
            if (!f.isDirectory()){
                randomAccessFile = new RandomAccessFile(f, mode);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        file = f.getPath();
    }

    private RandomAccessDocumentFile(String f, String mode) throws FileNotFoundException
    {
        if (Build.VERSION.SDK_INT > 19) {
            resolveUri(f, null);
        }
        try {
            if (!(new File(f)).isDirectory()){
                randomAccessFile = new RandomAccessFile(f, mode);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        file = f;
    }

    public void setAskForPermission( boolean b )
    {
        askForPermission = b;
    }

    /**
     * Above API level 19, returns the cached instance when f equals the path of the last
     * constructed instance, whatever mode is asked for. Otherwise it closes the cached one
     * (printing any error) and builds a replacement. Example: getInstance("a") then
     * getInstance("b") closes the "a" object, and a later getInstance("a") builds a new one. On
     * lower levels every call returns a new, uncached instance.
     */
    public static RandomAccessDocumentFile getInstance(String f, String mode) throws FileNotFoundException
    {
        if (Build.VERSION.SDK_INT > 19) {
            if (thisInstance == null) {
                thisInstance = new RandomAccessDocumentFile(f, mode);
            }else if (!f.equals(file)){
                try {
                    thisInstance.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
                thisInstance = new RandomAccessDocumentFile(f, mode);
            }
            return thisInstance;
        }else {
            return  new RandomAccessDocumentFile(f, mode);
        }
    }

    /**
     * Always a new instance. It does not replace thisInstance or the path getInstance compares
     * against.
     */
    public static RandomAccessDocumentFile newInstance(File f, String mode) throws FileNotFoundException
    {
        String current = file;
        RandomAccessDocumentFile instance = new RandomAccessDocumentFile(f, mode);
        file = current;
        return instance;
    }

    /**
     * Same caching as the String overload, comparing f.getPath() with the last constructed path.
     */
    public static RandomAccessDocumentFile getInstance(File f, String mode) throws FileNotFoundException
    {
        if (Build.VERSION.SDK_INT > 19) {
            if (thisInstance == null) {
                thisInstance = new RandomAccessDocumentFile(f, mode);
            }else if (!f.getPath().equals(file)){
                try {
                    thisInstance.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
                thisInstance = new RandomAccessDocumentFile(f, mode);
            }
            return thisInstance;
        }else {
            return  new RandomAccessDocumentFile(f, mode);
        }
    }

    public FileOutputStream getOutputStream(){
        return outputStream;
    }

    public DocumentFile getEditableFile(){
        return editableFile;
    }

    /**
     * On level 19 and up, it reopens both streams and sets each channel to pos, printing and
     * skipping any failure. randomAccessFile is moved only when at least one stream is missing, so
     * while both streams exist its pointer keeps its old value.
     */
    public void seek(long pos) throws IOException {
        if (Build.VERSION.SDK_INT >= 19) {
            try{
                reopenOutput();
                if (outputStream != null)
                    outputStream.getChannel().position(pos);
            }catch (Exception e){
                e.printStackTrace();
            }
            try{
                reopenInput();
                if (inputStream != null)
                    inputStream.getChannel().position(pos);
            }catch (Exception e){
                e.printStackTrace();
            }
            if (((outputStream == null) || (inputStream == null)) && (randomAccessFile != null))
                randomAccessFile.seek(pos);
        }else {
            randomAccessFile.seek(pos);
        }
    }

    /**
     * Writes go to the output stream when one exists and otherwise to randomAccessFile.
     */
    public void write(byte[] bytes) throws IOException {
        if (Build.VERSION.SDK_INT >= 19) {
            reopenOutput();
            if (outputStream != null)
                outputStream.write(bytes);
            else
                randomAccessFile.write(bytes);
        }else {
            randomAccessFile.write(bytes);
        }
    }

    public void write(byte[] bytes, int offset, int length) throws IOException {
        if (Build.VERSION.SDK_INT >= 19) {
            reopenOutput();
            if (outputStream != null)
                outputStream.write(bytes, offset, length);
            else
                randomAccessFile.write(bytes, offset, length);
        }else {
            randomAccessFile.write(bytes, offset, length);
        }
    }

    public final void writeBytes(String s) throws IOException {
        if (Build.VERSION.SDK_INT >= 19) {
            int len = s.length();
            byte[] b = new byte[len];
            s.getBytes(0, len, b, 0);
            write(b);
        }else {
            randomAccessFile.writeBytes(s);
        }
    }

    /**
     * The mask keeps the low byte, so writeByte(0x1FF) writes 0xFF.
     */
    public final void writeByte(int i) throws IOException {
        write(new byte[]{(byte)(i & 0xFF)});
    }

    public void write(int i) throws IOException {
        writeByte(i);
    }

    /**
     * On level 19 and up, it closes both streams and ignores close errors. It clears the cache
     * when this object is the cached one, so getInstance never hands out a closed instance, then
     * closes randomAccessFile if it exists.
     */
    public void close() throws IOException {
        if (Build.VERSION.SDK_INT >= 19) {
            try{
                if (outputStream != null) {
                    // Both streams are closed and reopened on next use. Close errors are dropped.
                    outputStream.close();
                }
                if (inputStream != null)
                    inputStream.close();
            }catch (IOException e){

            }
            if (thisInstance == this)
                thisInstance = null;
            if (randomAccessFile != null)
                randomAccessFile.close();
        }else {
            randomAccessFile.close();
        }
    }

    /**
     * With a document stream, the size comes from the input channel.
     */
    public long length() throws IOException {
        if (Build.VERSION.SDK_INT >= 19) {
            reopenInput();
            if (inputStream != null){
                return inputStream.getChannel().size();
            }else {
                return randomAccessFile.length();
            }
        }else {
            return randomAccessFile.length();
        }
    }

    /**
     * Shrinking truncates the output channel. Growing writes zero bytes from the current end and
     * then restores the position. Example: size 100 and newLength 150 writes 50 zero bytes at
     * offset 100 and moves back to the old position. The difference is cast to int, so a single
     * call can only grow the file within int range.
     */
    public void setLength(long newLength) throws IOException {
        if (Build.VERSION.SDK_INT >= 19) {
            reopenOutput();
            if (outputStream != null){
                long cSize = outputStream.getChannel().size();
                if (cSize > newLength){
                    outputStream.getChannel().truncate(newLength);
                }else if(cSize < newLength){
                    long pos = outputStream.getChannel().position();
                    outputStream.getChannel().position(cSize);
                    outputStream.write(new byte[(int) (newLength - cSize)]);
                    outputStream.getChannel().position(pos);
                }
            }else
                randomAccessFile.setLength(newLength);
        }else
        {
            randomAccessFile.setLength(newLength);
        }
    }

    /**
     * Reports the output channel's position, not the input channel's, so it follows seek and
     * writes on the stream path.
     */
    public long getFilePointer() throws IOException {
        if (Build.VERSION.SDK_INT >= 19) {
            reopenOutput();
            if (outputStream != null){
                return outputStream.getChannel().position();
            }else {
                return randomAccessFile.getFilePointer();
            }
        }else {
            return randomAccessFile.getFilePointer();
        }
    }

    /**
     * The byte is masked to 0..255, so a stored 0xFF returns 255 and only end of data returns -1.
     */
    public int read() throws IOException {
        if (Build.VERSION.SDK_INT >= 19) {
            reopenInput();
            if (inputStream != null){
                byte[] bytes = new byte[1];
                if(this.read(bytes) != -1)
                    return bytes[0] & 0xff;
                else
                    return -1;
            }else {
                return randomAccessFile.read();
            }
        }else {
            return randomAccessFile.read();
        }
    }

    /**
     * Reads into a temporary buffer of the same size and copies the whole buffer back, so entries
     * beyond the returned count become zero. Returns the channel's count, which is -1 at end of
     * data.
     */
    public int read(byte[] bytes) throws IOException {
        if (Build.VERSION.SDK_INT >= 19) {
            reopenInput();
            if (inputStream != null){
                ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
                int b = inputStream.getChannel().read(buffer);
                System.arraycopy(buffer.array(), 0, bytes, 0, bytes.length);
                return b;
            }else {
                return randomAccessFile.read(bytes);
            }
        }else {
            return randomAccessFile.read(bytes);
        }
    }

    public int read(byte[] bytes, int i, int length) throws IOException {
        if (Build.VERSION.SDK_INT >= 19) {
            reopenInput();
            if (inputStream != null){
                return inputStream.getChannel().read(ByteBuffer.wrap(bytes, i, length));
            }else {
                return randomAccessFile.read(bytes, i, length);
            }
        }else {
            return randomAccessFile.read(bytes, i, length);
        }
    }

    public final void readFully(byte[] bytes) throws IOException {
        readFully(bytes, 0, bytes.length);
    }

    /**
     * Repeats channel reads until length bytes arrive and throws EOFException if the channel ends
     * first. With length 0 the loop reads once, gets 0 and ends.
     */
    public final void readFully(byte[] bytes, int offset, int length) throws IOException {
        if (Build.VERSION.SDK_INT >= 19) {
            reopenInput();
            if (inputStream != null){
                int n = 0, count;
                do {
                    count = inputStream.getChannel().read(ByteBuffer.wrap(bytes, offset + n, length - n));
                    if (count < 0)
                        throw new EOFException();
                    n += count;
                } while (n < length);
            }else {
                randomAccessFile.readFully(bytes, offset, length);
            }
        }else {
            randomAccessFile.readFully(bytes, offset, length);
        }

    }

    /**
     * An end-of-data result from read() becomes EOFException. Otherwise the 0..255 value is cast
     * back to a signed byte, so 255 gives -1.
     */
    public final byte readByte() throws IOException {
        if (Build.VERSION.SDK_INT >= 19) {
            reopenInput();
            if (inputStream != null){
                int pos = read();
                if (pos < 0){
                    throw new EOFException();
                }else {
                    return (byte) pos;
                }
            }else {
                return randomAccessFile.readByte();
            }
        }else {
            return randomAccessFile.readByte();
        }
    }

    /**
     * Clamps the skip at the current length. Example: pointer 90, length 100 and count 20 seek to
     * 100 and return 10. A count of zero or less returns 0 and does not move.
     */
    public int skipBytes(int count) throws IOException {
        if (Build.VERSION.SDK_INT >= 19) {
            if (count <= 0)
                return 0;
            long pos = getFilePointer();
            long len = length();
            long newPos = pos + count;
            if (newPos > len)
                newPos = len;
            seek(newPos);
            return (int)(newPos - pos);
        }else {
            return randomAccessFile.skipBytes(count);
        }
    }


    /**
     * Opens a new output stream only when none exists or its channel is closed, and only if
     * resolveUri found a document. On failure it prints the error and leaves the field unchanged.
     */
    private void reopenOutput()
    {
        if ((outputStream == null) || !outputStream.getChannel().isOpen()){
            if (editableFile != null)
                try {
                    // "rw" matches the mode used in resolveUri. The cast
                    // requires the provider to return a file-backed stream.
                    outputStream = (FileOutputStream) MainActivity.currentActivity.getContentResolver().openOutputStream(editableFile.getUri(), "rw");
                }catch (FileNotFoundException e){
                    e.printStackTrace();
                }
        }
    }

    /**
     * Mirror of reopenOutput for the input stream, with the same conditions.
     */
    private void reopenInput()
    {
        if ((inputStream == null) || !inputStream.getChannel().isOpen()){
            if (editableFile != null)
                try {
                    inputStream = (FileInputStream) MainActivity.currentActivity.getContentResolver().openInputStream(editableFile.getUri());
                }catch (FileNotFoundException e){
                    e.printStackTrace();
                }
        }
    }

    /**
     * Returns the same output channel that write and seek use, so its position is shared with
     * them.
     */
    public FileChannel getWriteableChannel(){
        if (Build.VERSION.SDK_INT >= 19) {
            reopenOutput();
            if (outputStream != null){
                return outputStream.getChannel();
            }else {
                return randomAccessFile.getChannel();
            }
        }else {
            return randomAccessFile.getChannel();
        }
    }

    /**
     * When a document output stream exists, it opens a further stream on each call and returns its
     * channel. That stream is not stored, so close() does not close it. Otherwise it returns the
     * RandomAccessFile channel.
     */
    public FileChannel getWriteOnlyChannel(){
        if (Build.VERSION.SDK_INT >= 19) {
            if (outputStream != null){
                try {
                    FileOutputStream w = (FileOutputStream) MainActivity.currentActivity.getContentResolver().openOutputStream(editableFile.getUri(), "rw");
                    return w.getChannel();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return randomAccessFile.getChannel();
        }else {
            return randomAccessFile.getChannel();
        }
    }

    /**
     * Returns the shared input channel, whose position read and seek also move.
     */
    public FileChannel getReadableChannel(){
        if (Build.VERSION.SDK_INT >= 19) {
            reopenInput();
            if (inputStream != null){
                return inputStream.getChannel();
            }else {
                return randomAccessFile.getChannel();
            }
        }else {
            return randomAccessFile.getChannel();
        }
    }

    /**
     * Does nothing without a current activity. Each persisted tree permission becomes a filesystem
     * prefix; when path contains that prefix, the rest of the path is walked down the tree by
     * name. The first writable match becomes editableFile and both streams are opened on it. If no
     * permission matches, or none exist, askPermission runs.
     */
    public void resolveUri(String path, MainActivity.ActionCallback actionCallback)
    {
        if (MainActivity.currentActivity != null){
            List<UriPermission> permissionList =  MainActivity.currentActivity.getContentResolver().getPersistedUriPermissions();
            if ((permissionList != null)&&(permissionList.size() > 0)){
                DocumentFile validFile = null;

                for(UriPermission permission: permissionList){
                    String packName = permission.toString();
                    if ((packName != null)&&packName.contains("/")) {
                        // Last segment of the granted tree, e.g. "/primary" or a volume id
                        packName = packName.substring(packName.lastIndexOf("/"));
                        while (packName.contains("%"))
                            packName = packName.substring(0,packName.indexOf("%"));
                        if (packName.equals("/primary"))
                            packName = Environment.getExternalStorageDirectory().getPath();
                        // The second path segment is the tree id. Example: a tree id
                        // "primary:Music" with the prefix "/primary" gives the external storage
                        // path plus "/Music".
                        List<String> segments = permission.getUri().getPathSegments();
                        String treeId = (segments.size() > 1) ? segments.get(1) : "";
                        if ((treeId.indexOf(':') >= 0) && (treeId.indexOf(':') < treeId.length() - 1))
                            packName = packName + "/" + treeId.substring(treeId.indexOf(':') + 1);

                        String otherPart = null;
                        // otherPart keeps everything after the prefix, starting with its '/', and
                        // stays null when the prefix is not in the path.
                        if (path.contains(packName)) {
                            int index = path.indexOf(packName);
                            otherPart = path.substring(index + packName.length());
                        }
                        if (otherPart != null) {
                            // Walk down the granted tree one path segment at a time
                            DocumentFile parent = DocumentFile.fromTreeUri(MainActivity.currentActivity, permission.getUri());
                            // Each pass drops the leading '/', takes the name up to the next '/',
                            // and moves parent to the child with that name, or to null. Example:
                            // "/Album/song.mp3" first matches "Album", leaving "/song.mp3", then
                            // matches "song.mp3", after which no '/' remains and the loop stops.
                            do {
                                otherPart = otherPart.substring(1);
                                String desiredFile;
                                if (otherPart.contains("/"))
                                    desiredFile = otherPart.substring(0, otherPart.indexOf("/"));
                                else
                                    desiredFile = otherPart;
                                DocumentFile[] currentList = parent.listFiles();
                                boolean songFileFound = false;
                                for (DocumentFile child : currentList) {
                                    String candidate = child.getName();
                                    if ((candidate != null)&&candidate.equals(desiredFile)){
                                        songFileFound = true;
                                        parent = child;
                                        break;
                                    }
                                }
                                if (!songFileFound)
                                    parent = null;
                                if (otherPart.contains("/"))
                                    otherPart = otherPart.substring(otherPart.indexOf("/"));
                            }while (((otherPart).contains("/"))&&((parent != null))&&(parent.exists()));
                            // A remaining '/' means the walk stopped at a missing or nonexistent
                            // folder, so this permission gives no match.
                            if (otherPart.contains("/"))
                                parent = null;
                            if (parent != null){
                                // A match that cannot be written is passed over, and the loop
                                // tries the next permission.
                                if (parent.canWrite()){
                                    validFile = parent;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (validFile != null){
                    editableFile = validFile;
                    try {
                        outputStream = (FileOutputStream) MainActivity.currentActivity.getContentResolver().openOutputStream(editableFile.getUri(), "rw");
                    }catch (FileNotFoundException e){
                        e.printStackTrace();
                    }
                    try{
                        inputStream = (FileInputStream) MainActivity.currentActivity.getContentResolver().openInputStream(editableFile.getUri());
                    }catch (FileNotFoundException e){
                        e.printStackTrace();
                    }

                }else
                    askPermission(actionCallback);
            }else {
                askPermission(actionCallback);
            }
        }
    }

    /**
     * Acts only when askForPermission is true. The callback is registered under the same request
     * code that startActivityForResult uses, so the two values must stay equal for the tree
     * picker's result to reach it.
     */
    private void askPermission(MainActivity.ActionCallback actionCallback)
    {
        if (askForPermission){
            if (actionCallback != null)
                ((MainActivity) MainActivity.currentActivity).addActivityResultCallback(6518, actionCallback);

            AskDocumentDialog askDocumentDialog = new AskDocumentDialog();
            askDocumentDialog.setProceedCallback(new AskDocumentDialog.ProceedCallback() {
                @Override
                public void proceed() {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    MainActivity.currentActivity.startActivityForResult(intent, 6518);
                }
            });
            askDocumentDialog.show(MainActivity.fragmentManager, "dialog_ask_document");
        }
    }
}
