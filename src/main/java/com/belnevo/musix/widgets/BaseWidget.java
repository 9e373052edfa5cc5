/*
 * Draws and refreshes home-screen player widgets from playback state, for concrete subclasses that
 * supply a layout, background and text color. State arrives either as an intent from the player
 * (data and cover actions) or is rebuilt from CachedSettings on update, enable and resize, and
 * updateWidget turns it into RemoteViews for every widget id of the calling class. While playing,
 * a one-second Handler ticker extrapolates the position from the last state's send time and
 * partially updates the time text and progress bar. The static fields hold that last state and are
 * shared by every subclass in the process, so the ticker always reads what updateWidget stored
 * most recently.
 */
package com.belnevo.musix.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.belnevo.musix.AppConstants;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.player.AlbumArtLoader;
import com.belnevo.musix.player.MusicPlayerService;
import com.belnevo.musix.preference.CachedSettings;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseWidget extends AppWidgetProvider {
    /**
     * Last known position, taken from the current_time extra; updateProgress adds elapsed
     * wall-clock milliseconds to it.
     */
    private static int currentTime = 0;
    private static int duration = 0;
    /**
     * Wall-clock time at which the last state intent was built; the base for extrapolating the
     * position.
     */
    private static long sendTimestamp = 0L;
    private static boolean isPlaying = false;
    /**
     * When true, missing text, playlist and count extras leave the views as they are instead of
     * writing placeholders; only read in the code shown.
     */
    private static boolean placeholderSuppressed = false;
    /**
     * Static, so runtime registration happens at most once per process whichever subclass instance
     * asks first.
     */
    private static boolean broadcastsRegistered = false;
    /**
     * At most one running ticker per concrete widget class, so a new instance handling a broadcast
     * can stop the ticker started by an earlier instance.
     */
    private static final Map<Class<?>, BaseWidget> activeTickers = new HashMap<>();
    /**
     * Set lazily by onUpdate, updateWidget or startUpdates; the ticker and updateCover use it
     * rather than their own argument.
     */
    Context context;
    Handler handler = null;
    /**
     * Redraws the progress, then reposts itself one second later while a handler exists;
     * stopUpdates clears the handler, so a stop made inside updateProgress prevents the repost.
     */
    Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            BaseWidget.this.updateProgress(BaseWidget.this.context);
            if (BaseWidget.this.handler != null) {
                BaseWidget.this.handler.postDelayed(this, 1000L);
            }
        }
    };
    public final String logTag = getClass().getSimpleName();

    public BaseWidget() {
        Log.d(logTag, "BaseWidget " + this);
    }

    /**
     * Runs ticks on the calling thread's looper, so this must be called from a thread that has
     * one. The old ticker of this class, on this or another instance, is stopped before this
     * instance is registered and posted.
     */
    void startUpdates(Context context) {
        this.context = context;
        Log.d(logTag, "Starting update widgets");
        if (handler != null) {
            handler.removeCallbacks(progressTicker);
        }
        stopUpdates(context);
        activeTickers.put(getClass(), this);
        handler = new Handler(Looper.myLooper());
        handler.post(progressTicker);
    }

    /**
     * Cancels this instance's pending tick and, if another instance of the same class was the
     * registered ticker, stops it as well. The recursion ends because the entry has already been
     * removed, so the nested call finds nothing.
     */
    void stopUpdates(Context context) {
        if (handler != null) {
            handler.removeCallbacks(progressTicker);
        }
        handler = null;
        BaseWidget active = activeTickers.remove(getClass());
        if (active != null && active != this) {
            active.stopUpdates(context);
        }
    }

    protected abstract int getBackgroundRes();

    protected int getSecondaryTextColor() {
        return Color.WHITE;
    }

    protected abstract int getLayoutId();

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d(logTag, "onEnabled");
        // Registers the runtime receiver, shows the placeholder cover, then asks the player
        // service to send its state.
        registerBroadcasts(context);
        showDefaultCover(context);
        sendPlayerCommand(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Log.d(logTag, "onDeleted");
        // Drops every per-widget setting of the removed ids; the key spellings must match the ones
        // updateWidget reads, including the keys that have no underscore before the id.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        for (int appWidgetId : appWidgetIds) {
            editor.remove("widget_background_type_" + appWidgetId);
            editor.remove("widget_background_color_" + appWidgetId);
            editor.remove("widget_outline_type_" + appWidgetId);
            editor.remove("widget_outline_color_" + appWidgetId);
            editor.remove("widget_background_transparence_" + appWidgetId);
            editor.remove("widget_shadow_transparence_" + appWidgetId);
            editor.remove("widget_setting_changed" + appWidgetId);
            editor.remove("widget_setting_text_size_" + appWidgetId);
            editor.remove("widget_setting_height_limit_value" + appWidgetId);
        }

        editor.apply();
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(logTag, "onDisabled");
        // The last widget of this class is gone, so its ticker must not keep posting.
        stopUpdates(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (this.context == null) {
            this.context = context;
        }

        Log.d(logTag, "Update screen widget");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        registerBroadcasts(context);
        // The state intent is passed straight to updateAllWidgets, not broadcast, so the widgets
        // are redrawn from cached values at once.
        updateAllWidgets(context, this.buildStateIntent(context));
    }

    /**
     * Rebuilds the last player state from CachedSettings with neutral defaults. Duration is always
     * put, defaulting to 0, so updateWidget's check for a missing duration passes and the widget
     * is drawn even before any playback. The send time is set to now, which makes updateProgress
     * extrapolate from this moment.
     */
    public Intent buildStateIntent(Context context) {
        Log.d(logTag, "Restoring widget state");
        Intent outIntent = new Intent(AppConstants.getSendDataToWidgetAction());
        outIntent.setComponent(new ComponentName(context, BaseWidget.class));
        CachedSettings cached = CachedSettings.getInstance(context);
        outIntent.putExtra("com.belnevo.musix.next_track", cached.getString("com.belnevo.musix.next_track", ""));
        outIntent.putExtra("com.belnevo.musix.title", cached.getString("com.belnevo.musix.title", ""));
        outIntent.putExtra("com.belnevo.musix.artist", cached.getString("com.belnevo.musix.artist", ""));
        outIntent.putExtra("com.belnevo.musix.album_name", cached.getString("com.belnevo.musix.album_name", ""));
        outIntent.putExtra("com.belnevo.musix.album_image", cached.getString("com.belnevo.musix.album_image", ""));
        outIntent.putExtra("com.belnevo.musix.duration", cached.getInt("com.belnevo.musix.duration", 0));
        outIntent.putExtra("com.belnevo.musix.data", cached.getString("com.belnevo.musix.data", ""));
        outIntent.putExtra("com.belnevo.musix.turn_id", cached.getInt("com.belnevo.musix.turn_id", -1));
        outIntent.putExtra("com.belnevo.musix.position", cached.getInt("com.belnevo.musix.position", -1));
        outIntent.putExtra("com.belnevo.musix.playlist_size", cached.getInt("com.belnevo.musix.playlist_size", 0));
        outIntent.putExtra("com.belnevo.musix.rowid", cached.getInt("com.belnevo.musix.rowid", 0));
        outIntent.putExtra("com.belnevo.musix.is_playing", cached.getBoolean("com.belnevo.musix.is_playing", false));
        outIntent.putExtra("com.belnevo.musix.repeat", cached.getInt("com.belnevo.musix.repeat", 0));
        outIntent.putExtra("com.belnevo.musix.current_playlist_name", cached.getString("com.belnevo.musix.current_playlist_name", ""));
        outIntent.putExtra("com.belnevo.musix.current_playlist_id", cached.getInt("com.belnevo.musix.current_playlist_id", -1));
        outIntent.putExtra("com.belnevo.musix.time_od_sending", System.currentTimeMillis());
        outIntent.putExtra("com.belnevo.musix.current_time", cached.getInt("com.belnevo.musix.current_time", 0));
        return outIntent;
    }

    protected Intent createPlayerIntent(Context context) {
        Intent intent = new Intent(context, MusicPlayerService.class);
        intent.setComponent(new ComponentName(context, MusicPlayerService.class));
        intent.setFlags(268435456);
        return intent;
    }

    private void sendPlayerCommand(Context context) {
        Intent outIntent = createPlayerIntent(context);
        outIntent.setAction(AppConstants.getPlayerCommandAction());
        outIntent.putExtra("command", 114);
        // From API 26 a background app must use startForegroundService to start a service; older
        // versions use startService.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(outIntent);
        } else {
            context.startService(outIntent);
        }
    }

    /**
     * Only needed from API 26, where implicit broadcasts are not delivered to most
     * manifest-declared receivers. This instance is registered on the application context, so it
     * keeps receiving these actions after the current broadcast ends.
     */
    public void registerBroadcasts(Context context) {
        if (Build.VERSION.SDK_INT >= 26 && !broadcastsRegistered) {
            Log.d(logTag, "initBroadcasts " + this);
            IntentFilter filter = new IntentFilter(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            filter.addAction(AppConstants.getWidgetUpdateAction());
            filter.addAction(AppConstants.getSendDataToWidgetAction());
            filter.addAction(AppConstants.getSendCoverToWidgetAction());
            context.getApplicationContext().registerReceiver(this, filter);
            broadcastsRegistered = true;
        }
    }

    /**
     * Routes by action, compared case-insensitively: update ticks progress, data redraws all
     * widgets, cover swaps the artwork. Other actions are ignored here after the super call has
     * handled them.
     */
    private void dispatchAction(Context context, Intent intent) {
        Log.d(logTag, "Starting broadcast workout");
        registerBroadcasts(context);
        if (intent.getAction().equalsIgnoreCase(AppConstants.getAppWidgetUpdateAction())) {
            updateProgress(context);
        } else if (intent.getAction().equalsIgnoreCase(AppConstants.getSendDataToWidgetAction())) {
            updateAllWidgets(context, intent);
        } else if (intent.getAction().equalsIgnoreCase(AppConstants.getSendCoverToWidgetAction())) {
            updateCover(context, intent);
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("WidgetCommandReceiver", "Catched broadcast");
        super.onReceive(context, intent);
        Log.d(logTag, "onReceive");
        dispatchAction(context, intent);
    }

    /**
     * Synchronized with the ticker and cover updates so the static state and the RemoteViews
     * pushes of one instance do not interleave.
     */
    private synchronized void updateAllWidgets(Context context, Intent intent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
        if (appWidgetIds.length >= 1) {
            for(int widgetId : appWidgetIds) {
                this.updateWidget(context, widgetId, intent);
            }
        }
    }

    /**
     * Hook for subclasses, called last before the views are pushed, so changes made here override
     * the shared setup.
     */
    protected void customizeViews(RemoteViews views) {

    }

    private void updateWidget(Context context, int widgetId, Intent data) {
        // The -128 default marks a missing duration extra; intents without it are ignored
        // entirely.
        if (data.getIntExtra("com.belnevo.musix.duration", -128) != -128) {
            if (this.context == null) {
                this.context = context;
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            RemoteViews views = new RemoteViews(ResourceHelper.getRemotePackage(), this.getLayoutId());

            try {
                Log.d(logTag, "Updating UI elements for screen widget skin:" + views.getPackage() + " id=" + views.getLayoutId() + " resources=" + ResourceHelper.getActiveResources());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Sets the play/pause icon and the static playing flag, and starts or stops the
            // ticker. It runs once per widget id, so each id restarts the ticker.
            if (data.getBooleanExtra("com.belnevo.musix.is_playing", false)) {
                views.setImageViewResource(ResourceHelper.getViewId("widget_play_pause"), ResourceHelper.getDrawableId("sidebar_btn_pause"));
                isPlaying = true;
                startUpdates(context);
            } else {
                views.setImageViewResource(ResourceHelper.getViewId("widget_play_pause"), ResourceHelper.getDrawableId("sidebar_btn_play"));
                isPlaying = false;
                stopUpdates(context);
            }

            // Alpha 0 to 255 for the background image, defaulting to fully opaque.
            int shadow_trance = preferences.getInt("widget_background_transparence_" + widgetId, 255);
            int backgroundType = preferences.getInt("widget_background_type_" + widgetId, 0);
            // Type 0 uses the subclass's own background, type 1 the metal drawable, both with any
            // tint cleared; any other value tints a plain shape with the stored color, defaulting
            // to opaque black.
            if (backgroundType == 0) {
                views.setInt(ResourceHelper.getViewId("widget_background"), "setColorFilter", 0);
                views.setImageViewResource(ResourceHelper.getViewId("widget_background"), this.getBackgroundRes());
            } else if (backgroundType == 1) {
                views.setInt(ResourceHelper.getViewId("widget_background"), "setColorFilter", 0);
                views.setImageViewResource(ResourceHelper.getViewId("widget_background"), ResourceHelper.getDrawableId("widget_bg_metal"));
            } else {
                views.setImageViewResource(ResourceHelper.getViewId("widget_background"), ResourceHelper.getDrawableId("widget_shape"));
                views.setInt(ResourceHelper.getViewId("widget_background"), "setColorFilter", preferences.getInt("widget_background_color_" + widgetId, Color.argb(255, 0, 0, 0)));
            }

            int backgroundViewId = ResourceHelper.getViewId("widget_background");
            // setImageAlpha exists only from API 16, so older versions fall back to setAlpha.
            if (Build.VERSION.SDK_INT >= 16) {
                views.setInt(backgroundViewId, "setImageAlpha", shadow_trance);
            } else {
                views.setInt(backgroundViewId, "setAlpha", shadow_trance);
            }

            // Outline type 0 hides it, 1, the default, shows the untinted textured border, and any
            // other value shows a plain border tinted with the stored color.
            int outlineType = preferences.getInt("widget_outline_type_" + widgetId, 1);
            if (outlineType == 0) {
                views.setViewVisibility(ResourceHelper.getViewId("widget_outline"), View.INVISIBLE);
            } else if (outlineType == 1) {
                views.setViewVisibility(ResourceHelper.getViewId("widget_outline"), View.VISIBLE);
                views.setInt(ResourceHelper.getViewId("widget_outline"), "setColorFilter", 0);
                views.setImageViewResource(ResourceHelper.getViewId("widget_outline"), ResourceHelper.getDrawableId("widget_texture_border"));
            } else {
                views.setViewVisibility(ResourceHelper.getViewId("widget_outline"), View.VISIBLE);
                views.setImageViewResource(ResourceHelper.getViewId("widget_outline"), ResourceHelper.getDrawableId("widget_border"));
                views.setInt(ResourceHelper.getViewId("widget_outline"), "setColorFilter", preferences.getInt("widget_outline_color_" + widgetId, Color.argb(255, 0, 0, 0)));
            }

            if (preferences.getBoolean("widget_shadow_transparence_" + widgetId, true)) {
                views.setViewVisibility(ResourceHelper.getViewId("widget_shadow"), View.VISIBLE);
            } else {
                views.setViewVisibility(ResourceHelper.getViewId("widget_shadow"), View.INVISIBLE);
            }

            if (data.getBooleanExtra("com.belnevo.musix.standout_enable", false)) {
                views.setImageViewResource(ResourceHelper.getViewId("widget_standout"), ResourceHelper.getDrawableId("widget_btn_float_on"));
            } else {
                views.setImageViewResource(ResourceHelper.getViewId("widget_standout"), ResourceHelper.getDrawableId("widget_btn_float_off"));
            }

            if (Build.VERSION.SDK_INT >= 16) {
                TypedValue typedValue = new TypedValue();
                Resources.Theme theme = context.getTheme();
                theme.resolveAttribute(android.R.attr.textSize, typedValue, true);
                TypedArray arr = context.obtainStyledAttributes( android.R.style.TextAppearance_DeviceDefault_Small, new int[] { android.R.attr.textSize });
                // Base size in pixels from the platform's small text style; -1 if the style has no
                // text size.
                int baseTextSize = arr.getDimensionPixelSize(0, -1);
                // The stored per-widget offset is in sp and added in pixels. For example, with a
                // 36 px base and an offset that converts to 6 px, the sizer is 42 px and the list
                // position gets 42 minus the pixel value of 2 sp.
                float sizer = (float)baseTextSize + MiscUtils.spToPx(preferences.getInt("widget_setting_text_size_" + widgetId, 0), context);
                arr.recycle();
                // Built-in backgrounds use the subclass's secondary color, while custom colors
                // choose white or black by average brightness: rgb(0,0,0) averages 0, below 128,
                // so white; rgb(200,200,50) averages 150, so black.
                if (backgroundType == 0 || backgroundType == 1) {
                    views.setTextColor(ResourceHelper.getViewId("widget_next_track_name"), this.getSecondaryTextColor());
                    views.setTextColor(ResourceHelper.getViewId("widget_title_textView"), this.getSecondaryTextColor());
                    views.setTextColor(ResourceHelper.getViewId("widget_playlist_name"), this.getSecondaryTextColor());
                } else {
                    int bgColor = preferences.getInt("widget_background_color_" + widgetId, Color.argb(255, 0, 0, 0));
                    int brightness;
                    // Light text on dark custom backgrounds, dark text on light ones
                    if ((Color.red(bgColor) + Color.blue(bgColor) + Color.green(bgColor)) / 3 < 128) {
                        brightness = Color.WHITE;
                    } else {
                        brightness = Color.BLACK;
                    }

                    views.setTextColor(ResourceHelper.getViewId("widget_next_track_name"), brightness);
                    views.setTextColor(ResourceHelper.getViewId("widget_title_textView"), brightness);
                    views.setTextColor(ResourceHelper.getViewId("widget_playlist_name"), brightness);
                }

                views.setTextViewTextSize(ResourceHelper.getViewId("widget_time_textView"), 0, sizer);
                views.setTextViewTextSize(ResourceHelper.getViewId("widget_duration_textView"), 0, sizer);
                views.setTextViewTextSize(ResourceHelper.getViewId("widget_track_pos_in_list"), 0, sizer - MiscUtils.spToPx(2.0F, context));
                views.setTextViewTextSize(ResourceHelper.getViewId("widget_next_track_name"), 0, sizer);
                views.setTextViewTextSize(ResourceHelper.getViewId("widget_playlist_name"), 0, sizer);
                // Only the medium class gets artist and title text 2 sp larger than the rest.
                if (this.getClass().getSimpleName().equals(MediumWidget.class.getSimpleName())) {
                    sizer += MiscUtils.spToPx(2.0F, context);
                }

                views.setTextViewTextSize(ResourceHelper.getViewId("widget_artist_textView"), 0, sizer);
                views.setTextViewTextSize(ResourceHelper.getViewId("widget_title_textView"), 0, sizer);
            } else {
                TypedValue typedValue = new TypedValue();
                Resources.Theme theme = context.getTheme();
                theme.resolveAttribute(android.R.attr.textSize, typedValue, true);
                TypedArray arr = context.obtainStyledAttributes( android.R.style.TextAppearance_DeviceDefault_Small, new int[] { android.R.attr.textSize });
                int baseTextSize = arr.getDimensionPixelSize(0, -1);
                // This branch subtracts 5 from the stored offset before conversion and sets sizes
                // through reflection, since it is taken only below API 16.
                float sizer = (float)baseTextSize + MiscUtils.spToPx(preferences.getInt("widget_setting_text_size_" + widgetId, 0) - 5, context);
                arr.recycle();
                views.setFloat(ResourceHelper.getViewId("widget_time_textView"), "setTextSize", sizer);
                views.setFloat(ResourceHelper.getViewId("widget_duration_textView"), "setTextSize", sizer);
                views.setFloat(ResourceHelper.getViewId("widget_track_pos_in_list"), "setTextSize", sizer - MiscUtils.spToPx(2.0F, context));
                views.setFloat(ResourceHelper.getViewId("widget_next_track_name"), "setTextSize", sizer);
                views.setFloat(ResourceHelper.getViewId("widget_playlist_name"), "setTextSize", sizer);
                if (this.getClass().getSimpleName().equals(MediumWidget.class.getSimpleName())) {
                    sizer += MiscUtils.spToPx(2.0F, context);
                }

                views.setFloat(ResourceHelper.getViewId("widget_artist_textView"), "setTextSize", sizer);
                views.setFloat(ResourceHelper.getViewId("widget_title_textView"), "setTextSize", sizer);
            }

            // Null when the id is not bound to a provider; nothing in the widget is then
            // refreshed.
            AppWidgetProviderInfo widgetInfo = widgetManager.getAppWidgetInfo(widgetId);
            if (widgetInfo != null) {
                Intent intent = new Intent("android.appwidget.action.APPWIDGET_CONFIGURE");
                intent.setComponent(widgetInfo.configure);
                intent.putExtra("appWidgetId", widgetId);
                // PendingIntent matching ignores extras, so a request code derived from the widget
                // id keeps each widget's appWidgetId extra instead of reusing the first widget's
                // intent.
                PendingIntent configrationNotify = PendingIntent.getActivity(context, widgetId + 500, intent, 0);
                views.setOnClickPendingIntent(ResourceHelper.getViewId("widget_config"), configrationNotify);
                String extraText = data.getStringExtra("com.belnevo.musix.artist");
                // A null, empty or literal "null" string counts as missing; then the placeholder
                // is written unless suppressed.
                if (extraText != null && extraText.length() != 0 && !extraText.equals("null")) {
                    views.setTextViewText(ResourceHelper.getViewId("widget_artist_textView"), extraText);
                } else if (!placeholderSuppressed) {
                    views.setTextViewText(ResourceHelper.getViewId("widget_artist_textView"), context.getString(ResourceHelper.getStringId("widget_open_player_text")));
                }

                extraText = data.getStringExtra("com.belnevo.musix.title");
                if (extraText != null && extraText.length() != 0 && !extraText.equals("null")) {
                    views.setTextViewText(ResourceHelper.getViewId("widget_title_textView"), extraText);
                } else if (!placeholderSuppressed) {
                    views.setTextViewText(ResourceHelper.getViewId("widget_title_textView"), "");
                }

                extraText = data.getStringExtra("com.belnevo.musix.next_track");
                if (extraText != null && extraText.length() != 0 && !extraText.equals("null")) {
                    views.setTextViewText(ResourceHelper.getViewId("widget_next_track_name"), extraText);
                } else if (!placeholderSuppressed) {
                    views.setTextViewText(ResourceHelper.getViewId("widget_next_track_name"), "");
                }

                extraText = data.getStringExtra("com.belnevo.musix.current_playlist_name");
                if (extraText != null && extraText.length() != 0 && !extraText.equals("null")) {
                    views.setTextViewText(ResourceHelper.getViewId("widget_playlist_name"), extraText);
                } else if (!placeholderSuppressed) {
                    views.setTextViewText(ResourceHelper.getViewId("widget_playlist_name"), "");
                }

                // 0 selects the queue icon and 1 the favorites icon; larger ids, or a missing id
                // (-1) when not suppressed, get the generic playlist icon.
                int playlistId = data.getIntExtra("com.belnevo.musix.current_playlist_id", -1);
                if (playlistId == 0) {
                    views.setImageViewResource(ResourceHelper.getViewId("widget_playlist_img"), ResourceHelper.getDrawableId("tab_ic_queue"));
                } else if (playlistId == 1) {
                    views.setImageViewResource(ResourceHelper.getViewId("widget_playlist_img"), ResourceHelper.getDrawableId("tab_ic_favorite"));
                } else if (playlistId > 1 || !placeholderSuppressed) {
                    views.setImageViewResource(ResourceHelper.getViewId("widget_playlist_img"), ResourceHelper.getDrawableId("tab_ic_playlist"));
                }

                // Position is zero-based, so position 4 of 12 is shown as "5/12".
                if (data.getIntExtra("com.belnevo.musix.position", -1) >= 0 && data.getIntExtra("com.belnevo.musix.playlist_size", 0) > 0) {
                    views.setTextViewText(ResourceHelper.getViewId("widget_track_pos_in_list"),
                            String.valueOf(data.getIntExtra("com.belnevo.musix.position", -1) + 1)
                            + "/" + String.valueOf(data.getIntExtra("com.belnevo.musix.playlist_size", 0)));
                } else if (!placeholderSuppressed) {
                    views.setTextViewText(ResourceHelper.getViewId("widget_track_pos_in_list"),
                            context.getString(ResourceHelper.getStringId("widget_default_song_count")));
                }

                // Stored statically for updateProgress. The time is written only when 0 <= current
                // <= duration and duration > 0; otherwise the previous text and bar stay as they
                // were.
                sendTimestamp = data.getLongExtra("com.belnevo.musix.time_od_sending", System.currentTimeMillis());
                currentTime = data.getIntExtra("com.belnevo.musix.current_time", -1);
                duration = data.getIntExtra("com.belnevo.musix.duration", -1);
                if (currentTime <= duration && currentTime >= 0 && duration > 0) {
                    views.setTextViewText(ResourceHelper.getViewId("widget_time_textView"), MiscUtils.formatDuration((long) currentTime));
                    views.setTextViewText(ResourceHelper.getViewId("widget_duration_textView"), MiscUtils.formatDuration((long) duration));
                    views.setProgressBar(ResourceHelper.getViewId("widget_track_progress"), duration, currentTime, false);
                }

                PendingIntent openPlayerIntent = PendingIntent.getActivity(context, widgetId, createClickIntent(context), 0);
                views.setOnClickPendingIntent(ResourceHelper.getViewId("widget_layout"), openPlayerIntent);
                // Each button's request code is its command, because the service intents differ
                // only in the command extra and would otherwise share one PendingIntent.
                this.bindControl(context, views, 3, ResourceHelper.getViewId("widget_play_pause"));
                this.bindControl(context, views, 4, ResourceHelper.getViewId("widget_next"));
                this.bindControl(context, views, 5, ResourceHelper.getViewId("widget_previous"));
                this.bindControl(context, views, 12, ResourceHelper.getViewId("widget_sb_zone_0"));
                this.bindControl(context, views, 8, ResourceHelper.getViewId("widget_sb_zone_1"));
                this.bindControl(context, views, 9, ResourceHelper.getViewId("widget_sb_zone_2"));
                this.bindControl(context, views, 10, ResourceHelper.getViewId("widget_sb_zone_3"));
                this.bindControl(context, views, 11, ResourceHelper.getViewId("widget_sb_zone_4"));
                this.bindControl(context, views, 13, ResourceHelper.getViewId("widget_standout"));
                data.getStringExtra("com.belnevo.musix.album_image");
                // The spacer bitmaps are blank images as wide as the screen and half the stored
                // limit tall, so 120 gives 60 px and 121 also gives 60; at 0 both spacers are
                // cleared.
                int heightLimit = preferences.getInt("widget_setting_height_limit_value" + widgetId, 0);
                int spacerHeight = heightLimit / 2;
                int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
                Bitmap bitmap = null;
                if (spacerHeight > 0 && widthPixels > 0) {
                    bitmap = Bitmap.createBitmap(widthPixels, spacerHeight, Bitmap.Config.ARGB_8888);
                }

                if (bitmap != null && bitmap.getHeight() > 0) {
                    views.setImageViewBitmap(ResourceHelper.getViewId("widget_top_spacer"), bitmap);
                    views.setImageViewBitmap(ResourceHelper.getViewId("widget_bottom_spacer"), bitmap);
                    // Taps on the spacers open the widget's configuration screen, like the config
                    // button.
                    views.setOnClickPendingIntent(ResourceHelper.getViewId("widget_top_spacer"), configrationNotify);
                    views.setOnClickPendingIntent(ResourceHelper.getViewId("widget_bottom_spacer"), configrationNotify);
                } else {
                    views.setImageViewBitmap(ResourceHelper.getViewId("widget_top_spacer"), null);
                    views.setImageViewBitmap(ResourceHelper.getViewId("widget_bottom_spacer"), null);
                }

                customizeViews(views);
                try {
                    // The full update replaces every view set before, so this call must follow all
                    // the setup above.
                    widgetManager.updateAppWidget(widgetId, views);
                    widgetManager.notifyAppWidgetViewDataChanged(widgetId, ResourceHelper.getViewId("widget_layout"));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * The component is replaced with MainActivity, so this opens the app's main screen rather than
     * the service named in the constructor.
     */
    protected Intent createClickIntent(Context context) {
        Intent intent = new Intent(context, MusicPlayerService.class);
        intent.setComponent(new ComponentName(context, MainActivity.class));
        intent.setFlags(268435456);
        return intent;
    }

    /**
     * Only acts while playing. For example, a current time of 30000 ms sent 2500 ms ago shows
     * 32500. Reaching the duration exactly draws that last frame and stops the ticker; passing it
     * stops the ticker without drawing.
     */
    private synchronized void updateProgress(Context context) {
        if (isPlaying) {
            // Estimate the playback position from the time the state was sent
            int extrapolatedTime = currentTime + (int)(System.currentTimeMillis() - sendTimestamp);
            if (extrapolatedTime == duration) {
                extrapolatedTime = duration;
                stopUpdates(context);
            } else if (extrapolatedTime > duration) {
                stopUpdates(context);
                return;
            }
            RemoteViews views = new RemoteViews(ResourceHelper.getRemotePackage(), getLayoutId());
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            views.setTextViewText(ResourceHelper.getViewId("widget_time_textView"), MiscUtils.formatDuration((long) extrapolatedTime));
            views.setProgressBar(ResourceHelper.getViewId("widget_track_progress"), duration, extrapolatedTime, false);
            int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
            // The partial update changes only the time text and the bar, leaving the rest of each
            // widget as last drawn.
            widgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
        }
    }

    /**
     * If the active skin's resources cannot be found, the remote source falls back to the app's
     * own package before any RemoteViews is built. The loader's artwork is used only for the cover
     * action and only while it exists and is not recycled; otherwise the default cover drawable is
     * shown.
     */
    private synchronized void updateCover(Context context, Intent data) {
        Bitmap resized = null;
        try {
            ResourceHelper.getActiveResources();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            ResourceHelper.setRemoteSource(context.getPackageName(), null);
        }

        RemoteViews views = new RemoteViews(ResourceHelper.getRemotePackage(), getLayoutId());
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        if (data.getAction().equals(AppConstants.getSendCoverToWidgetAction())
                && AlbumArtLoader.getInstance(this.context).artwork != null
                && !AlbumArtLoader.getInstance(this.context).artwork.isRecycled()) {
            Bitmap vec = AlbumArtLoader.getInstance(this.context).artwork;
            resized = vec;
        }

        if (resized != null && !resized.isRecycled()) {
            views.setImageViewBitmap(ResourceHelper.getViewId("widget_cover"), resized);
        } else {
            views.setImageViewResource(ResourceHelper.getViewId("widget_cover"), ResourceHelper.getDrawableId("widget_album_cover"));
        }

        try {
            int[] ids = widgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
            widgetManager.partiallyUpdateAppWidget(ids, views);
        } catch (BadParcelableException e) {
            e.printStackTrace();
        }

    }

    /**
     * Resets only the cover image of every widget of this class to the default drawable, keeping
     * the other views.
     */
    private synchronized void showDefaultCover(Context context) {
        RemoteViews views = new RemoteViews(ResourceHelper.getRemotePackage(), getLayoutId());
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        views.setImageViewResource(ResourceHelper.getViewId("widget_cover"), ResourceHelper.getDrawableId("widget_album_cover"));

        try {
            widgetManager.partiallyUpdateAppWidget(widgetManager.getAppWidgetIds(new ComponentName(context, this.getClass())), views);
        } catch (NullPointerException | BadParcelableException e) {
            e.printStackTrace();
        }

    }

    private void bindControl(Context context, RemoteViews views, int command, int id) {
        Intent outIntent = createPlayerIntent(context);
        outIntent.setAction(AppConstants.getPlayerCommandAction());
        outIntent.putExtra("command", command);
        PendingIntent buttonPendingIntent = PendingIntent.getService(context, command, outIntent, 0);
        views.setOnClickPendingIntent(id, buttonPendingIntent);
    }

    /**
     * Uses the provider's minimum size, not the current size on the home screen; returns {0, 0}
     * when the id has no provider info.
     */
    public static int[] getWidgetSize(int id, Context context) {
        int[] position = new int[2];
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(id);
        if (context != null && info != null) {
            position[0] = info.minWidth;
            position[1] = info.minHeight;
            position = calcCellSize(context, position[0], position[1]);
        }

        return position;
    }

    /**
     * Counts cells by dividing the size plus one cell by the smaller of the 80 dp cell width and
     * the 100 dp cell height, then subtracts 16 dp of padding. If those convert to 80, 100 and 16
     * px, a 180x110 minimum gives 3x2 cells and a result of {224, 184}.
     */
    private static int[] calcCellSize(Context context, int width, int height) {
        int calcSize = 80;
        int cellSize = (int) MiscUtils.dpToPx((float) calcSize, context);
        int cellHeight = (int) MiscUtils.dpToPx((float) ((int) (calcSize * 1.25F)), context);
        int recSize = Math.min(cellSize, cellHeight);
        int cellW = (int) ((double) (width + recSize) / (double) recSize);
        int cellH = (int) ((double) (height + recSize) / (double) recSize);
        cellSize = cellSize * cellW - (int) MiscUtils.dpToPx(16, context);
        cellHeight = cellHeight * cellH - (int) MiscUtils.dpToPx(16, context);
        return new int[]{cellSize, cellHeight};
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // A resize redraws from cached state so spacing and sizes can be applied to the new
        // options.
        Intent stateIntent = buildStateIntent(context);
        updateAllWidgets(context, stateIntent);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        Log.d(logTag, "onAppWidgetOptionsChanged");
    }
}
