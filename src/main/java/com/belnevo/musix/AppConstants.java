package com.belnevo.musix;

import android.appwidget.AppWidgetManager;

import com.belnevo.musix.lite.CommandBroadcastReceiver;

/**
 * Names the service, widgets, receivers and screens share: the preference file and its keys,
 * broadcast actions, the receiver class of UI-update broadcasts, sort-key sets and a few numbers.
 */
public class AppConstants {

	/** Set by MainActivity and the service: true when the package is the full version's. */
	public static boolean fullVersion = false;

	// preference keys (file getPreferencesName())
	public static final String skinPkgPrefKey = "skin_package";
	public static final String notificationMainTextColorPrefKey = "notification_main_text_color";
	public static final String notificationSecondTextColorPrefKey = "notification_second_text_color";
	public static final String vibrationTimerPrefKey = "vibration_timer";
	public static final String encodingPrefKey = "tag_encoding";
	public static final String languageNumPrefKey = "language_num";
	public static final String sidebarPosPrefKey = "sidebar_pos";
	public static final String sidebarLastPrefKey = "sidebar_last_right";
	public static final String sensorSensPrefKey = "sensor_sensitivity";
	public static final String orientationNumPrefKey = "orientation_num";
	public static final String orientationLockPrefKey = "orientation_lock";
	public static final String audiofocusNumPrefKey = "audiofocus_num";

	// service settings keys (CachedSettings); the option flag is the HUD switch
	public static final String hudPrefKey = "hud_enabled";
	public static final String featurePrefKey = hudPrefKey;
	public static final String USE_VIS_FIX_PREF_KEY = "use_vis_fix";

	/** The vibration length travels in the global-setting broadcast under its preference key. */
	public static final String globalSettingExtraKey = vibrationTimerPrefKey;

	// page transformation settings: file and keys
	public static final String transformationsPrefsName = "transformations_settings";
	public static final String effectPrefsName = "effect";
	public static final String speedPrefsName = "speed";
	public static final String bgPrefsName = "background";
	public static final String reflectionsPrefsName = "reflections";
	public static final String reducePrefsName = "reduce_refresh";

	/**
	 * Sort keys of each page: [0] menu index of the order item, [1] order code, [2] menu index of
	 * the sort item, [3] sort code.
	 */
	public static final String[] audiolibSearchSortKeys = { "audiolib_search_sort_order_position",
			"audiolib_search_sort_order", "audiolib_search_sort_by_position", "audiolib_search_sort_by" };
	public static final String[] audiolibSortKeys = { "audiolib_sort_order_position", "audiolib_sort_order",
			"audiolib_sort_by_position", "audiolib_sort_by" };
	public static final String[] artistsSortKeys = { "artists_sort_order_position", "artists_sort_order",
			"audiolib_artists_sort_by_position", "audiolib_artists_sort_by" };
	public static final String[] albumsSortKeys = { "albums_sort_order_position", "albums_sort_order",
			"audiolib_albums_sort_by_position", "audiolib_albums_sort_by" };
	public static final String[] genresSortKeys = { "genres_sort_order_position", "genres_sort_order",
			"audiolib_genres_sort_by_position", "audiolib_genres_sort_by" };
	public static final String[] insideArtistSortKeys = { "inside_artist_sort_order_position",
			"inside_artist_sort_order", "inside_artist_sort_by_position", "inside_artist_sort_by" };
	public static final String[] insideAlbumSortKeys = { "inside_album_sort_order_position",
			"inside_album_sort_order", "inside_album_sort_by_position", "inside_album_sort_by" };
	public static final String[] insideGenreSortKeys = { "inside_genre_sort_order_position",
			"inside_genre_sort_order", "inside_genre_sort_by_position", "inside_genre_sort_by" };
	public static final String[] insidePlaylistSortKeys = { "inside_playlist_sort_order_position",
			"inside_playlist_sort_order", "inside_playlist_sort_by_position", "inside_playlist_sort_by" };
	public static final String[] insideFolderSortKeys = { "inside_folder_sort_order_position",
			"inside_folder_sort_order", "inside_folder_sort_by_position", "inside_folder_sort_by" };

	/** Default vibration length in ms (the setting's bar goes to 300). */
	public static final int seekbarMax = 40;
	/** Finger travel in dp before the pager takes a drag over. */
	public static final int seekbarDefault = 10;
	/** A page change needs a scroll of at least width / pageSize (width / listItemSize in landscape). */
	public static final int pageSize = 3;
	public static final int listItemSize = 5;

	/** Rating names logged for ratings 1 to 5. */
	public static final String[] ratingLabels = { "1 star", "2 stars", "3 stars", "4 stars", "5 stars" };

	public static String getPreferencesName() {
		return "musix_preferences";
	}

	public static String getUiUpdateAction() {
		return "com.belnevo.musix.broadcastreceiverUIupdate";
	}

	public static String getSendDataToUiAction() {
		return "com.belnevo.musix.action.send_data_to_ui";
	}

	public static String getSendCoverToUiAction() {
		return "com.belnevo.musix.action.send_cover_to_ui";
	}

	public static String getSendDataToWidgetAction() {
		return "com.belnevo.musix.action.send_data_to_widget";
	}

	public static String getSendCoverToWidgetAction() {
		return "com.belnevo.musix.action.send_cover_to_widget";
	}

	public static String getPlayerCommandAction() {
		return "com.belnevo.musix.action.player_command";
	}

	public static String getWidgetUpdateAction() {
		return "com.belnevo.musix.action.widget_update";
	}

	/** The system's widget update, on which the widgets redraw their progress. */
	public static String getAppWidgetUpdateAction() {
		return AppWidgetManager.ACTION_APPWIDGET_UPDATE;
	}

	public static String getPlayerThreadService() {
		return "MusicPlayerServiceThread";
	}

	/** The manifest receiver of UI-update broadcasts: the full version's or the lite one. */
	public static Class<?> getCommandReceiverClass() {
		return fullVersion ? IntentReceiver.class : CommandBroadcastReceiver.class;
	}
}
