package com.belnevo.musix.billing;

import android.content.Context;

import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.preference.CachedPrefs;

/**
 * The install and update record the trial time and BootScheduler read: the first-run time, the
 * version code of the first run, the time of the last update (or of a granted extension) and the
 * version code last seen. Kept in CachedPrefs.
 */
public class VersionInfo {

	private static final String FIRST_RUN_TIME = "version_first_run_time";
	private static final String LAST_VERSION_CODE = "version_last_version_code";
	private static final String LAST_UPDATE_TIME = "version_last_update_time";
	private static final String PREVIOUS_VERSION_CODE = "version_previous_version_code";

	private static VersionInfo instance;

	public static synchronized VersionInfo getInstance() {
		if (instance == null) {
			instance = new VersionInfo();
		}
		return instance;
	}

	private VersionInfo() {
	}

	/** The record can be read and written once the app's context is known. */
	public boolean isStarted() {
		return ResourceHelper.appContext != null;
	}

	private CachedPrefs prefs() {
		Context context = ResourceHelper.appContext;
		return CachedPrefs.getInstance(context);
	}

	/** 0 when no record is stored. */
	public long getFirstRunTime() {
		return prefs().getLong(FIRST_RUN_TIME, 0);
	}

	/** The version code stored with the first run. */
	public int getLastVersionCode() {
		return prefs().getInt(LAST_VERSION_CODE, 0);
	}

	public long getLastUpdateTime() {
		return prefs().getLong(LAST_UPDATE_TIME, 0);
	}

	/** The version code last seen running. */
	public int getPreviousVersionCode() {
		return prefs().getInt(PREVIOUS_VERSION_CODE, 0);
	}

	public void saveVersionInfo(long firstRunTime, int lastVersionCode, long lastUpdateTime, int previousVersionCode) {
		CachedPrefs prefs = prefs();
		prefs.putLong(FIRST_RUN_TIME, firstRunTime);
		prefs.putInt(LAST_VERSION_CODE, lastVersionCode);
		prefs.putLong(LAST_UPDATE_TIME, lastUpdateTime);
		prefs.putInt(PREVIOUS_VERSION_CODE, previousVersionCode);
		prefs.flush();
	}
}
