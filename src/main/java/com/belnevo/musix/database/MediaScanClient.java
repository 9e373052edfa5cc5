/*
 * Adds one file to the system media store, then tells the rest of the app once that is done. The
 * constructor opens a MediaScannerConnection with this object as its client. When the connection
 * is ready, the scan of the file is started. When the scan completes, the connection is closed,
 * MediaScanner.rescanTrack receives the scanned path, and the caller's callback runs.
 */
package com.belnevo.musix.database;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Message;
import android.util.Log;

import com.belnevo.musix.MainActivity;

import java.io.File;

public class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
    private Context context;
    private MediaScannerConnection scanner;
    private File file;
    Runnable callback;

    public MediaScanClient(Context context, File f, Runnable _callback) {
    	Log.d("ChangeTag", "Scan Created");
    	this.context = context;
        this.file = f;
        this.callback = _callback;
        scanner = new MediaScannerConnection(context, this);
        scanner.connect();
    }

    @Override
    public void onMediaScannerConnected() {
    	Log.d("ChangeTag", "Scan Started");
    	// A null MIME type lets the scanner work out the type from the file itself.
    	scanner.scanFile(file.getAbsolutePath(), null);
    	
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
    	Log.d("ChangeTag", "Scan Completed");
    	scanner.disconnect();
    	MediaScanner.rescanTrack(context, path, new Runnable(){
			
			@Override
			public void run() {
				// The handler is static, so it may be null; in that case no message is sent.
				if (MainActivity.tagsHandler != null) {
					Message msg = new Message();
		            msg.obj = new int[]{ 17, 0 };
					MainActivity.tagsHandler.sendMessage(msg);
				}
				
			}
		});
    	if(callback != null)
    		callback.run();
    }
}
