package com.belnevo.musix;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches lyrics by artist and title from a lyrics service answering GET address/artist/title
 * with JSON {"lyrics": "..."} (the lyrics.ovh API). The address is a setting (key
 * lyricsAddressPrefKey in the app's preferences), so runs and tests can point it elsewhere.
 */
public class LyricsFetcher {

	public static final String lyricsAddressPrefKey = "lyrics_address";
	public static final String defaultAddress = "https://api.lyrics.ovh/v1/";

	private static final int TIMEOUT_MS = 15000;

	/**
	 * Returns the lyrics, or null when the service has none or can't be reached. Blocks: call it
	 * off the main thread.
	 */
	public String fetchLyrics(String artist, String title) {
		if (artist == null || title == null) {
			return null;
		}
		HttpURLConnection connection = null;
		try {
			URL url = new URL(getAddress() + encode(artist) + "/" + encode(title));
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			String lyrics = new JSONObject(out.toString("UTF-8")).optString("lyrics", null);
			return lyrics == null || lyrics.trim().length() == 0 ? null : lyrics.trim();
		} catch (Exception e) {
			Log.d("LyricsFetcher", "No lyrics for " + artist + " - " + title + ": " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String getAddress() {
		String address = defaultAddress;
		Context context = ResourceHelper.appContext;
		if (context != null) {
			address = context.getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS)
					.getString(lyricsAddressPrefKey, defaultAddress);
		}
		return address.endsWith("/") ? address : address + "/";
	}

	private static String encode(String text) throws Exception {
		return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
	}
}
