/*
 * Keeps file observers on the music folders stored in the media database and reacts to changes
 * under them. refreshWatchers reads the stored folder list, stops any previous watcher and starts
 * one recursive watcher over every stored folder. When a file or folder is created, deleted or
 * moved, the watcher first removes stored folders that are gone or empty and notifies the main
 * list handler. It then adds a new directory as a root, or, for a path ending in a known audio
 * extension, broadcasts a media-mounted intent for external storage.
 */
package com.belnevo.musix.database;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import com.belnevo.musix.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderWatchManager {

	private String tag = getClass().getSimpleName();
	private FolderWatcher watcher = null;
	ArrayList<String> folderPaths;
	private Context context;

	public FolderWatchManager(final Context context) {
		this.context = context;
	}

	public void refreshWatchers() {
		folderPaths = new ArrayList<String>();
		final Cursor c = MediaDatabase.getInstance(context).getFolders();
		if (c != null) {
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				folderPaths.add(c.getString(c.getColumnIndex("folder")));
			}
			c.close();
		}
		// The old observer tree has to stop before the field is replaced, or its observers would
		// keep delivering events with nothing left to stop them.
		if (watcher != null)
			watcher.stopWatching();
		// A null path adds no root, so the roots come only from addRootPath below.
		watcher = new FolderWatcher(null, RecursiveFileObserver.CREATE | RecursiveFileObserver.DELETE
										  | RecursiveFileObserver.MOVED_FROM | RecursiveFileObserver.MOVED_TO);

		if (folderPaths != null) {
			if (folderPaths.size() > 0) {
				for (String folderPath : folderPaths) {
					if (folderPath.length() == 0)
						continue;
					// A trailing slash is cut so joined event paths carry one separator:
					// "/sdcard/Music/" becomes "/sdcard/Music".
					if (folderPath.substring(folderPath.length() - 1).equals("/"))
						folderPath = folderPath.substring(0, folderPath.length() - 1);

					Log.d(tag, "Folder watching:" + folderPath);
					watcher.addRootPath(folderPath);
				}
				// Skipped when no folders are stored, so the new watcher then stays idle.
				watcher.startWatching();
			}
		}
	}

	private class FolderWatcher extends RecursiveFileObserver {
		public FolderWatcher(final String path, final int mask) {
			super(path, mask);
		}

		@Override
		public void onEvent(final int event, final String path) {

			// Runs first so a created directory gets its own observer before the database checks.
			super.onEvent(event, path);

			if (((event & RecursiveFileObserver.MOVED_TO) > 0) || ((event & RecursiveFileObserver.CREATE) > 0)
					|| ((event & RecursiveFileObserver.MOVED_FROM) > 0) || ((event & RecursiveFileObserver.DELETE) > 0)) {

				Log.d(tag, "File operating:" + path);

				// 检查是否有文件目录被删除了，有的话把它从数据库删除
				List<String> list = MediaDatabase.getInstance(context).getFolderList();
				for (String folder : list)
				{
					File folderFile = new File(folder);
					String[] children = folderFile.list();
					// A missing folder, or a directory whose listing is empty, is removed; when
					// list() returns null the folder stays as long as it exists.
					if (!folderFile.exists() || (children != null && children.length == 0))
					{
						MediaDatabase.getInstance(context).deleteFolder(folder);
						if (MainActivity.listHandler != null) {
							Message msg = new Message();
							// One message goes out per removed folder, carrying an int array
							// holding 11.
							msg.obj = new int[]{11};
							MainActivity.listHandler.sendMessage(msg);
						}
					}
				}

				// New folders are added to the watch list; any other change to an audio file triggers a media rescan
				File f = new File(path);
				if ((((event & RecursiveFileObserver.CREATE) > 0) || ((event & RecursiveFileObserver.MOVED_TO) > 0))
						&& f.isDirectory()) {
					watcher.addRootPath(path);
				} else {
					for (String ext : MainActivity.audioExtensions) {
						// Matching is by lowercased suffix, so "Song.MP3" matches an extension
						// listed in lower case.
						if (path.toLowerCase().endsWith(ext)) {
							final Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED,
									Uri.parse("file://" + Environment.getExternalStorageDirectory()));
							try {
								context.sendBroadcast(intent);
							} catch (SecurityException ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			}
		}
	}
}
