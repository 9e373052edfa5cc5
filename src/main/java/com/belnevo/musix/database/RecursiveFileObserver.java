/*
 * Watches a set of root directories and every subdirectory beneath them by giving each directory
 * its own FileObserver. Roots are collected first, through the constructor or addRootPath, and
 * startWatching then walks each tree depth-first and starts one observer per existing directory.
 * Each child observer turns the name it receives into a full path and hands it to this object's
 * onEvent, which starts an observer for a newly created directory. Subclasses override onEvent and
 * call it to keep that behaviour.
 */
package com.belnevo.musix.database;

import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Watches the given root folders together with all of their subfolders.
 */
public class RecursiveFileObserver extends FileObserver {
	ArrayList<String> rootPaths;
	int mask;
	/**
	 * Null while stopped; startWatching creates it and stopWatching sets it back to null.
	 */
	List<DirectoryObserver> watchers;

	/**
	 * True from a startWatching that built observers until the next stopWatching.
	 */
	private boolean watching;
	public RecursiveFileObserver(final String rootPath, final int mask) {
		// FileObserver makes a File of its path since API 29, which a null path can't be; this
		// class never watches that path itself, only its roots.
		super(rootPath != null ? rootPath : "", mask);

		if (rootPath != null) {
			if (rootPaths == null)
				rootPaths = new ArrayList<String>();
			rootPaths.add(rootPath);
		}
		this.mask = mask;
		watching = false;
	}

	public void addRootPath(final String rootPath)
	{
		if (rootPaths == null)
			rootPaths = new ArrayList<String>();

		rootPaths.add(rootPath);
	}

	@Override
	public synchronized void startWatching() {
		// Builds the tree only when no observers exist, so a second call while running does
		// nothing and roots added later count only after stopWatching.
		if (watchers == null && rootPaths != null)
		{
			watchers = new ArrayList<DirectoryObserver>();
			final Stack<String> stack = new Stack<String>();

			for (String rootPath : rootPaths)
			{
				stack.push(rootPath);
			}
			// Recursively start up the observers in the entire tree
			while (!stack.empty()) {
				final String parent = stack.pop();
				File f = new File(parent);
				// Roots or children that do not exist are skipped; listFiles gives null for an
				// unreadable directory, which is then watched but not descended.
				if (f.exists())
				{
					watchers.add(new DirectoryObserver(parent, mask));

					final File[] files = f.listFiles();
					if (files == null)
						continue;
					for (int i = 0; i < files.length; ++i) {
						if (files[i].isDirectory()
								&& !files[i].getName().equals(".")
								&& !files[i].getName().equals(".."))
							stack.push(files[i].getPath());
					}
				}
			}

			// Observers start only after the whole walk has finished.
			for (int i = 0; i < watchers.size(); i++)
				watchers.get(i).startWatching();
			watching = true;
		}
	}

	@Override
	public synchronized void stopWatching() {
		if (watchers != null) {
			for (int i = 0; i < watchers.size(); i++)
				watchers.get(i).stopWatching();
			watchers.clear();
			watchers = null;
			watching = false;
		}
	}

	@Override
	public synchronized void onEvent(final int event, final String path) {
		if( watchers != null && (event & RecursiveFileObserver.CREATE) > 0 && new File( path ).isDirectory( ) ) {
			watchers.add(new DirectoryObserver(path, mask));
			watchers.get(watchers.size() - 1).startWatching();
		}
	}

	private class DirectoryObserver extends FileObserver {
		private String path;
		public DirectoryObserver(final String path, final int mask) {
			super(path, mask);
			this.path = path;
		}

		@Override
		public void onEvent(final int event, final String path) {
			// FileObserver passes a name relative to the watched directory: "a.mp3" under
			// "/sdcard/Music" becomes "/sdcard/Music/a.mp3".
			final String newPath = this.path + "/" + path;
			 RecursiveFileObserver.this.onEvent(event, newPath);
		}
	}
}
