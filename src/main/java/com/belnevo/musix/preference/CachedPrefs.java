/*
 * Keeps one shared in-memory copy of saved state read from MediaDatabase, plus a second map of
 * writes not yet saved. The instance loads either on the calling thread or in an AsyncTask, and
 * until loading ends getString returns null, the typed getters return their defaults and every put
 * is dropped. Writes go into pending and are not seen by reads until flush merges them into values
 * and passes them to saveStateAsync. Every instance method is synchronized on the instance, so
 * reads, writes and flush never interleave.
 */
package com.belnevo.musix.preference;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.belnevo.musix.database.MediaDatabase;

import java.util.HashMap;

public class CachedPrefs {
	private boolean loaded = false;
	/**
	 * Set by the first getInstance call; the Context and async flag of later calls are ignored
	 * until clearInstance sets it back to null.
	 */
	private static CachedPrefs instance;
	/**
	 * values holds the loaded state plus flushed writes; pending holds only the writes made since
	 * the last flush.
	 */
	private HashMap<String, String> values, pending;
	MediaDatabase store;
	private Context context;
	
	public static CachedPrefs getInstance(Context c) {
		if(instance == null) 
			instance = new CachedPrefs(c, false);
		return instance;
	}
	
	public static CachedPrefs getInstance(Context c, boolean asy) {
		if(instance == null)
			instance = new CachedPrefs(c, asy);
		return instance;
	}	
	
	public static synchronized void clearInstance() {
		instance = null;
	}
	
	/**
	 * In the async branch loaded turns true only in onPostExecute, on the main thread, after load
	 * has finished.
	 */
	private CachedPrefs(Context c, boolean asy) {
		context = c;
		
		// load the values, either on a background task or right away
		loaded = false;
		if (asy) {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					Log.d("AsyncTask", "AppSavedState 53 start");
					load();
					Log.d("AsyncTask", "AppSavedState 53 end");
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					onLoaded(result);
				}
				protected void onLoaded(Void void1) {
					loaded = true;
				}
			};
			
			task.execute(new Void[] {});
		} else {
			load();
			loaded = true;
		}
	}
	
	/**
	 * Replaces both maps, so writes still in pending are lost if load runs again.
	 */
	synchronized public void load() {
		// retrieve prefs from DB
		store = MediaDatabase.getInstance(context);
		values = store.loadSavedState();
		pending = new HashMap<String, String>();
	}
	
	synchronized public String getString(String key) {
		return getString(key, null);
	}
	
	synchronized public String getString(String key, String defValue) {
		if(!loaded)
			return null;
		String retVal = values.get(key);
		if(retVal != null)
			defValue = retVal;
		return defValue;		
	}
	
	synchronized public void putString(String key, String value) {
		if(!loaded) return;
		pending.put(key, value);
	}
	

	synchronized public int getInt(String key, int defValue) {
		if(!loaded)
			return defValue;
		
		// A missing key keeps defValue; a stored value that is not an int is logged and also keeps
		// it, so "abc" with default 5 returns 5.
		String val = getString(key);
	
		if(val != null)
			try {
				defValue = Integer.parseInt(val);
			} catch (Exception e) { e.printStackTrace(); }
		
		return defValue;
	}
	
	synchronized public void putInt(String key, int value) {
		if(!loaded) return;
		pending.put(key, "" + value);
	}
	
	synchronized public long getLong(String key, long defValue) {
		if(!loaded)
			return defValue;
		
		String val = getString(key);
	
		if(val != null)
			try {
				defValue = Long.parseLong(val);
			} catch (Exception e) { e.printStackTrace(); }
		
		return defValue;
	}
	
	synchronized public void putLong(String key, long value) {
		if(!loaded) return;
		pending.put(key, "" + value);
	}
	
	synchronized public boolean getBoolean(String key, boolean defValue) {
		if(!loaded)
			return defValue;
		
		String val = getString(key);
	
		if(val != null)
			try {
				// parseBoolean does not throw: "true" in any letter case gives true, and any other
				// stored text gives false, not the default.
				defValue = Boolean.parseBoolean(val);
			} catch (Exception e) { e.printStackTrace(); }
		
		return defValue;
	}
	
	synchronized public void putBoolean(String key, boolean value) {
		if(!loaded) return;
		pending.put(key, "" + value);
	}

	/**
	 * pending is swapped for a new map before saving, so puts made after this call go into the new
	 * map and never into the one handed to saveStateAsync.
	 */
	synchronized public void flush() {
		if(!loaded) return;
		values.putAll(pending);
		HashMap<String, String> swap = pending;
		pending = new HashMap<String, String>();
		store.saveStateAsync(swap);
	}
}
