/*
 * Keeps one shared in-memory copy of saved state read from ServiceDatabase, with writes held in
 * pending until apply or commit merges them into values and passes them to the database.
 * getInstance builds the instance with loading on the calling thread, so it is fully loaded when
 * returned. apply and commit write to the database only while store.open is true; otherwise the
 * change stays in values for this process only. runOnStore runs work on the store's execute method
 * while the store is open, or at once otherwise.
 */
package com.belnevo.musix.preference;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.belnevo.musix.database.ServiceDatabase;

import java.util.HashMap;

public class CachedSettings {
	/**
	 * Log tag used by apply.
	 */
	private String tag = CachedSettings.class.getSimpleName();
	private boolean loaded = false;
	/**
	 * Built by getInstance and kept until clearInstance sets it back to null.
	 */
	private static CachedSettings instance;
	private HashMap<String, String> values, pending;
	ServiceDatabase store;
	private Context context;
	
	public static CachedSettings getInstance(Context c) {
		if(instance == null)
			instance = new CachedSettings(c, false);
		return instance;
	}
	
	public static void clearInstance() {
		instance = null;
	}
	
	private CachedSettings(Context c, boolean asy) {
		context = c;
		
		// load the values, either on a background task or right away
		loaded = false;
		// With asy false, load runs on the calling thread and loaded is true before the
		// constructor returns.
		if (asy) {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					Log.d("AsyncTask", "ServSavedState 49 start");
					load();
					Log.d("AsyncTask", "ServSavedState 49 end");
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					onLoaded(result);
				}
				protected void onLoaded(Void result) {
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
	 * Also replaces pending, so writes not yet applied or committed are lost.
	 */
	synchronized public void load() {
		// retrieve prefs from DB
		store = ServiceDatabase.getInstance(context);
		values = store.getSavedState();
		pending = new HashMap<String, String>();
	}
	
	synchronized public String getString(String key) {
		return getString(key, null);
	}
	
	/**
	 * Until loading ends this gives null even when a default is passed; afterwards a missing key
	 * gives defValue.
	 */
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
		
		// A stored value that is not an int, such as "12x", is logged and the default is returned.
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
				// parseBoolean does not throw: any stored text other than "true" in some letter
				// case gives false, not the default.
				defValue = Boolean.parseBoolean(val);
			} catch (Exception e) { e.printStackTrace(); }
		
		return defValue;
	}
	
	synchronized public void putBoolean(String key, boolean value) {
		if(!loaded) return;
		pending.put(key, "" + value);
	}

	/**
	 * Merges pending into values first so reads see the change at once, then hands the same map to
	 * queueSaveState; the fresh pending map keeps later writes out of it.
	 */
	synchronized public void apply() {
		values.putAll(pending);
		HashMap<String, String> swap = pending;
		pending = new HashMap<String, String>();
		Log.d(tag, "Apply");
		if(store.open) store.queueSaveState(swap);
	}
	
	/**
	 * Same merge and swap as apply, but the map goes to saveState instead of queueSaveState.
	 */
	synchronized public void commit() {
		values.putAll(pending);
		HashMap<String, String> swap = pending;
		pending = new HashMap<String, String>();
		if(store.open) store.saveState(swap);
	}
	
	/**
	 * With no store or a closed one, r runs at once on the calling thread.
	 */
	synchronized public void runOnStore(Runnable r) {
		if(store != null && store.open) {
			store.execute(r);
		} else {
			r.run();
		}
	}
}
