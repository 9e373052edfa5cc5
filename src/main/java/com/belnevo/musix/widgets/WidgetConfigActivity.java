/*
 * Lets the user style one home-screen app widget while a live preview of that widget is shown.
 * onCreate reads the widget id from the launching intent and binds the themed controls. It then
 * calls loadSettings, which reads this widget's values from the default shared preferences under
 * keys ending in the id. When the widget info exists, onCreate inflates the widget's initial
 * layout into a preview frame sized like the widget and registers a receiver that fills the
 * preview with player data; a Timer moves the elapsed time forward between broadcasts. Every style
 * control reruns applyPreviewStyle, and saveAndFinish writes the same keys back, returns RESULT_OK
 * and sends a player command.
 */
package com.belnevo.musix.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belnevo.musix.AppConstants;
import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.colorpickerview.dialog.ColorPickerDialogFragment;
import com.belnevo.musix.colorpickerview.view.ColorPanelView;
import com.belnevo.musix.dialogs.MenuArrayAdapter;
import com.belnevo.musix.player.MusicPlayerService;
import com.belnevo.musix.i.TopBarStyler;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as click listener for the preview's cover, root and buttons, as listener for the
 * transparency seek bar, and as callback for the color picker dialog; subclasses can override
 * getBackgroundImageName, getDefaultTextColor, createPlayerIntent and createClickIntent.
 */
public class WidgetConfigActivity extends Activity implements View.OnClickListener
        , SeekBar.OnSeekBarChangeListener, ColorPickerDialogFragment.ColorSelectionCallback {
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent's extras carry an id; it is appended
     * to every preference key read and written here.
     */
    int appWidgetId= AppWidgetManager.INVALID_APPWIDGET_ID;
    Spinner textSizeSpinner= null;

    TextView artistTextView, titleTextView, nextTrackTextView, timeTextView, durationTextView, trackPositionTextView;
    ProgressBar trackProgressBar;
    ImageView coverImageView;
    ImageButton nextButton, previousButton, playPauseButton;
    TextView playlistNameTextView;
    ImageView playlistImageView;

    ImageView backgroundImageView,outlineImageView,shadowImageView;

    /**
     * Filled from BaseWidget.getWidgetSize and used only to size the preview frame.
     */
    int widgetWidth, widgetHeight;

    BroadcastReceiver updateReceiver;

    FrameLayout previewLayout;
    View widgetView;

    TextView transparencyValueText,heightLimitTextView;
    RadioButton backgroundTextureRadio,backgroundTexture2Radio,backgroundColorRadio,outlineNotUseRadio,outlineTextureRadio,outlineColorRadio;
    ColorPanelView backgroundColorPanel,outlineColorPanel;
    SeekBar transparencySeekBar,heightLimitSeekBar;

    CheckBox shadowCheckBox;
    /**
     * Carries the widget id back to the host; onCreate sets it with RESULT_CANCELED, and only
     * saveAndFinish switches it to RESULT_OK.
     */
    Intent resultIntent;

    /**
     * Application context kept for Glide loads, radio theming and dp/px conversions.
     */
    private static Context appContext;

    /**
     * State from the last player broadcast; updateProgress adds the milliseconds since
     * sentTimestamp to currentTime, so currentTime and duration are treated as milliseconds.
     */
    boolean isPlaying= false;
    int currentTime= 0, duration= 0;
    long sentTimestamp= 0;
    Timer progressTimer= null;

    /**
     * Path of the cover currently loaded into the preview; an empty string means the default cover
     * drawable is shown and forces the next non-null path to load.
     */
    private String albumImagePath= "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 21 and up the status and navigation bars stop being translucent and the window
        // draws their backgrounds itself.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        // The skin package comes from the app's named preferences and is handed to ResourceHelper
        // before any of the ResourceHelper lookups below run.
        SharedPreferences settings = getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS);
        String skinPkg = settings.getString(AppConstants.skinPkgPrefKey, null);
        if (skinPkg != null) {
            ResourceHelper.setRemoteSource(skinPkg, null);
        }

        appContext= getApplicationContext();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // Setting a canceled result first means any finish that does not go through saveAndFinish
        // reports RESULT_CANCELED with the widget id.
        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_CANCELED, resultIntent);

        setContentView(ResourceHelper.getLayoutId("widget_config_layout"));

        FontTextView tvTitle = (FontTextView)findViewById(ResourceHelper.getViewId("topbar_tv_title"));
        tvTitle.setText(getResources().getString(ResourceHelper.getStringId("widget_musix")));

        ThemeBinder.bindBackgroundColor((View)findViewById(ResourceHelper.getViewId("scrollView")), "widget_config_bg_color");

        ViewGroup topBar = (ViewGroup)findViewById(ResourceHelper.getViewId("rlTopBar"));
        TopBarStyler.styleTopBar(topBar, "app_icon");

        // Bind all the settings UI elements to the theme
        Button btnClose= (Button)findViewById(ResourceHelper.getViewId("closeBtn"));

        // Each array is bound with its own style name, and the close button is passed with every
        // call.
        FontTextView[] tvAll = new FontTextView[]{
                (FontTextView)findViewById(ResourceHelper.getViewId("tvWidgetTransparency")),
                (FontTextView)findViewById(ResourceHelper.getViewId("text_shadow")),
        };
        ThemeBinder.bindFontTextViews(tvAll, "WidgetSettingsPrimaryText", btnClose);

        FontTextView[] tvRadioButtons = new FontTextView[]{
                (FontTextView)findViewById(ResourceHelper.getViewId("tvRadio1")),
                (FontTextView)findViewById(ResourceHelper.getViewId("tvRadio2")),
                (FontTextView)findViewById(ResourceHelper.getViewId("tvRadio3")),
                (FontTextView)findViewById(ResourceHelper.getViewId("tvRadio4")),
                (FontTextView)findViewById(ResourceHelper.getViewId("tvRadio5")),
                (FontTextView)findViewById(ResourceHelper.getViewId("tvRadio6")),
        };
        ThemeBinder.bindFontTextViews(tvRadioButtons, "WidgetSettingsComboText", btnClose);

        FontTextView[] tvSecondaryHeaders = new FontTextView[]{
                (FontTextView)findViewById(ResourceHelper.getViewId("tvBackgroundHead")),
                (FontTextView)findViewById(ResourceHelper.getViewId("tvOutlineHead")),

                // Transparency seek bar indicator percent
                (FontTextView)findViewById(ResourceHelper.getViewId("viz_settings_seekbar_thumb_indicator")),
                // Height limit
                (FontTextView)findViewById(ResourceHelper.getViewId("tvWidgetHeightLimit")),
                (FontTextView)findViewById(ResourceHelper.getViewId("widget_height_limit_indicator")),
                // Text size
                (FontTextView)findViewById(ResourceHelper.getViewId("widget_text_size_label")),
        };
        ThemeBinder.bindFontTextViews(tvSecondaryHeaders, "WidgetSettingsSecondaryText", btnClose);

        ThemeBinder.bindBackgroundDrawable((View)btnClose, "dialog_btn_selector");
        ThemeBinder.bindTextColor(btnClose, "pref_button_selector");

        // The close button is the explicit confirm path; it saves and returns RESULT_OK.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });

        // The six radio buttons form two groups of three but are checked and unchecked by hand:
        // each handler calls a select method that checks its own button and clears the other two,
        // then redraws the preview.
        backgroundTextureRadio= (RadioButton)findViewById(ResourceHelper.getViewId("widget_background_use_texture"));
        ThemeBinder.bindRadioButtonTheme(appContext, backgroundTextureRadio, "RadioButtonStyle");
        backgroundTextureRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBackgroundTexture();
                applyPreviewStyle();
            }
        });

        backgroundTexture2Radio= (RadioButton)findViewById(ResourceHelper.getViewId("widget_background_use_texture2"));
        ThemeBinder.bindRadioButtonTheme(appContext, backgroundTexture2Radio, "RadioButtonStyle");
        backgroundTexture2Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBackgroundTexture2();
                applyPreviewStyle();
            }
        });

        backgroundColorRadio= (RadioButton)findViewById(ResourceHelper.getViewId("widget_background_use_color"));
        ThemeBinder.bindRadioButtonTheme(appContext, backgroundColorRadio, "RadioButtonStyle");
        backgroundColorRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBackgroundColor();
                applyPreviewStyle();
            }
        });

        outlineNotUseRadio= (RadioButton)findViewById(ResourceHelper.getViewId("widget_outline_not_use"));
        ThemeBinder.bindRadioButtonTheme(appContext, outlineNotUseRadio, "RadioButtonStyle");
        outlineNotUseRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOutlineNotUse();
                applyPreviewStyle();
            }
        });

        outlineTextureRadio = (RadioButton)findViewById(ResourceHelper.getViewId("widget_outline_use_texture"));
        ThemeBinder.bindRadioButtonTheme(appContext, outlineTextureRadio, "RadioButtonStyle");
        outlineTextureRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOutlineTexture();
                applyPreviewStyle();
            }
        });

        outlineColorRadio = (RadioButton)findViewById(ResourceHelper.getViewId("widget_outline_use_color"));
        ThemeBinder.bindRadioButtonTheme(appContext, outlineColorRadio, "RadioButtonStyle");
        outlineColorRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOutlineColor();
                applyPreviewStyle();
            }
        });

        // Both color panels share colorClickListener, which tells them apart by view id.
        backgroundColorPanel = (ColorPanelView)findViewById(ResourceHelper.getViewId("widget_background_color"));
        backgroundColorPanel.setOnClickListener(colorClickListener);

        outlineColorPanel = (ColorPanelView)findViewById(ResourceHelper.getViewId("widget_outline_color"));
        outlineColorPanel.setOnClickListener(colorClickListener);

        // Eleven entries from -5 to +5 with the normal label at position 5, so position minus 5 is
        // the size offset in sp; for example "+2" sits at position 7 and gives offset 2, which is
        // stored and used by applyTextSize.
        String[] listItem = new String[] {
                "-5", "-4", "-3", "-2", "-1",
                getResources().getString(ResourceHelper.getStringId("widget_text_size_normal")),
                "+1", "+2", "+3", "+4", "+5" };

        MenuArrayAdapter spinnerDropdownAdapter = new MenuArrayAdapter(this, ResourceHelper.getLayoutId("simple_spinner_dropdown_item"), listItem);
        spinnerDropdownAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        textSizeSpinner= (Spinner)findViewById(ResourceHelper.getViewId("widget_text_size"));
        textSizeSpinner.setAdapter(spinnerDropdownAdapter);
        // Any selection, including the one made by loadSettings, recomputes the preview text
        // sizes.
        textSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                applyTextSize();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The transparency bar's value is the background alpha from 0 to 255; the activity's own
        // onProgressChanged snaps it and updates the percent label.
        transparencyValueText= (TextView)findViewById(ResourceHelper.getViewId("viz_settings_seekbar_thumb_indicator"));
        transparencySeekBar= (SeekBar)findViewById(ResourceHelper.getViewId("widget_background_transparence"));
        ThemeBinder.bindSeekBarTheme(this, transparencySeekBar, "SeekBarStyle");
        transparencySeekBar.setOnSeekBarChangeListener(this);

        shadowCheckBox= (CheckBox)findViewById(ResourceHelper.getViewId("shadow_chb"));
        shadowCheckBox.setBackgroundDrawable(null);
        ThemeBinder.bindCheckBoxButtonDrawable(shadowCheckBox, "checkbox_selector");
        // Toggling the shadow only redraws the preview; the value is read from the checkbox on
        // save.
        shadowCheckBox.setOnCheckedChangeListener(shadowCheckedListener);

        heightLimitTextView= (TextView)findViewById(ResourceHelper.getViewId("widget_height_limit_indicator"));
        heightLimitSeekBar= (SeekBar)findViewById(ResourceHelper.getViewId("widget_height_limit_value"));
        ThemeBinder.bindSeekBarTheme(this, heightLimitSeekBar, "SeekBarStyle");
        // Progress is in dp, from 0 to 120.
        heightLimitSeekBar.setMax(120);
        heightLimitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Snaps to a multiple of 10, for example 47 becomes 40 and the label reads
                // "-40dp"; setProgress re-enters this listener with 40, which maps to itself, so
                // the recursion stops there.
                int valInDp= (progress / 10) * 10;
                seekBar.setProgress(valInDp);
                heightLimitTextView.setText("-" + valInDp + "dp");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Runs before the preview is inflated, so listeners fired by its setProgress and
        // setChecked calls can reach applyPreviewStyle while the preview views are still null;
        // that method's catch-all absorbs this, and onCreate calls it again once the views are
        // bound.
        loadSettings();

        previewLayout= (FrameLayout)findViewById(ResourceHelper.getViewId("preview"));
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        // With no provider info there is no preview, no receiver and no service start, and
        // updateReceiver stays null.
        AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
        if (appWidgetInfo != null) {
            int sizes[] = BaseWidget.getWidgetSize(appWidgetId, this);

            widgetWidth = sizes[0];
            widgetHeight = sizes[1];

            ViewGroup.LayoutParams layoutParams = previewLayout.getLayoutParams();
            layoutParams.width= (int)widgetWidth;
            layoutParams.height= (int)widgetHeight;
            previewLayout.setLayoutParams(layoutParams);

            // Inflates the widget layout into the preview; returns the preview container
            widgetView= LinearLayout.inflate(this, appWidgetInfo.initialLayout, previewLayout);

            // Must follow the inflation because every view is looked up inside widgetView.
            bindWidgetViews();
            setPlaceholderInfo();

            // Each broadcast on the widget data action refreshes the preview; the receiver is
            // unregistered in onDestroy.
            updateReceiver= new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateFromIntent(intent);
                }
            };

            IntentFilter intentFilter= new IntentFilter(AppConstants.getSendDataToWidgetAction());
            registerReceiver(updateReceiver, intentFilter);

            applyPreviewStyle();

            startWidgetService();
        }
    }

    /**
     * Tells onColorSelected which panel the open picker belongs to: 1 for the outline, 2 for the
     * background; colorClickListener sets it before showing the dialog.
     */
    int colorTarget= 1;

    @Override
    public void onColorSelected(int color, boolean fromPresets, int dialogId) {
        // Only calls with fromPresets true change a panel; any other call leaves the panels and
        // preview untouched, and dialogId is not used.
        if(fromPresets == true) {
            switch (colorTarget) {
                case 1: {
                    outlineColorPanel.setColor(color);
                    break;
                }
                case 2: {
                    backgroundColorPanel.setColor(color);
                    break;
                }
            }

            applyPreviewStyle();
        }
    }

    View.OnClickListener colorClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opening the picker also switches that group to its color radio button, but the
            // preview is redrawn only once a color comes back.
            if (v.getId() == ResourceHelper.getViewId("widget_outline_color")) {
                colorTarget= 1;

                selectOutlineColor();

                showColorPicker(outlineColorPanel.getColor());
            } else if(v.getId() == ResourceHelper.getViewId("widget_background_color")) {
                colorTarget= 2;

                selectBackgroundColor();

                showColorPicker(backgroundColorPanel.getColor());
            }
        }
    };

    /**
     * The dialog is given this activity as its callback target and the panel's current color as
     * its start value.
     */
    private void showColorPicker(int colorInit) {
        ColorPickerDialogFragment dialogFragment= ColorPickerDialogFragment.newInstance();
        dialogFragment.setCallbackContext(this, colorInit);
        dialogFragment.show(getFragmentManager(), "colorPickerTag");
    }

    /**
     * Uses getViewIdFromPackage rather than getViewId because these views come from the widget's
     * own layout; next track, playlist name and playlist image are null-checked wherever they are
     * used, while the others are used directly.
     */
    private void bindWidgetViews()
    {
        artistTextView= (TextView)widgetView.findViewById(ResourceHelper.getViewIdFromPackage("widget_artist_textView"));
        titleTextView= (TextView)widgetView.findViewById(ResourceHelper.getViewIdFromPackage("widget_title_textView"));
        nextTrackTextView= (TextView)widgetView.findViewById(ResourceHelper.getViewIdFromPackage("widget_next_track_name"));
        timeTextView= (TextView)widgetView.findViewById(ResourceHelper.getViewIdFromPackage("widget_time_textView"));
        durationTextView= (TextView)widgetView.findViewById(ResourceHelper.getViewIdFromPackage("widget_duration_textView"));
        trackPositionTextView= (TextView)widgetView.findViewById(ResourceHelper.getViewIdFromPackage("widget_track_pos_in_list"));

        trackProgressBar= (ProgressBar)widgetView.findViewById(ResourceHelper.getViewIdFromPackage("widget_track_progress"));

        coverImageView= (ImageView)widgetView.findViewById(ResourceHelper.getViewIdFromPackage("widget_cover"));

        nextButton= (ImageButton)widgetView.findViewById(ResourceHelper.getViewIdFromPackage("widget_next"));
        previousButton= (ImageButton)widgetView.findViewById(ResourceHelper.getViewIdFromPackage("widget_previous"));
        playPauseButton= (ImageButton)widgetView.findViewById(ResourceHelper.getViewIdFromPackage("widget_play_pause"));

        playlistNameTextView= (TextView)widgetView.findViewById(ResourceHelper.getViewIdFromPackage("widget_playlist_name"));
        playlistImageView= (ImageView)widgetView.findViewById(ResourceHelper.getViewIdFromPackage("widget_playlist_img"));

        backgroundImageView= (ImageView)widgetView.findViewById(ResourceHelper.getViewIdFromPackage("widget_background"));
        outlineImageView= (ImageView)widgetView.findViewById(ResourceHelper.getViewIdFromPackage("widget_outline"));
        shadowImageView= (ImageView)widgetView.findViewById(ResourceHelper.getViewIdFromPackage("widget_shadow"));

        // The widget root, cover and three buttons all route to this activity's onClick.
        widgetView.findViewById(ResourceHelper.getViewIdFromPackage("widget_layout")).setOnClickListener(this);

        coverImageView.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
    }

    /**
     * Fills the preview with fixed sample text until a real broadcast arrives; the catch keeps a
     * missing view from aborting onCreate.
     */
    private void setPlaceholderInfo()
    {
        try {
            artistTextView.setText("Artist");
            titleTextView.setText("Title");
            if(nextTrackTextView != null)
                nextTrackTextView.setText("Next Artist - Title");

            timeTextView.setText("05:32");
            durationTextView.setText("07:46");
            trackPositionTextView.setText("6/15");

            trackProgressBar.setProgress(55);
            trackProgressBar.setMax(100);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Applies one player broadcast to the preview; stopping the running timer first keeps only one
     * timer ticking, and a new one is started below only while playing.
     */
    private void updateFromIntent(Intent intent) {
        try {
            if(isPlaying && progressTimer != null) {
                progressTimer.cancel();
                progressTimer.purge();
            }

            artistTextView.setText(intent.getStringExtra("com.belnevo.musix.artist"));
            titleTextView.setText(intent.getStringExtra("com.belnevo.musix.title"));
            if(nextTrackTextView != null)
                nextTrackTextView.setText(intent.getStringExtra("com.belnevo.musix.next_track"));

            // The position extra is zero-based, so position 5 with a playlist size of 15 shows
            // "6/15".
            trackPositionTextView.setText("" + (intent.getIntExtra("com.belnevo.musix.position", 0) + 1)
                    + "/" + intent.getIntExtra("com.belnevo.musix.playlist_size", 0));

            if (playlistNameTextView != null) {
                playlistNameTextView.setText(intent.getStringExtra("com.belnevo.musix.current_playlist_name"));
            }

            if (playlistImageView != null) {
                int currentPlaylistId = intent.getIntExtra("com.belnevo.musix.current_playlist_id", 0);

                // Playlist id 0 and id 1 each get their own icon; every other id shares the
                // generic playlist icon.
                if (currentPlaylistId == 0) {
                    playlistImageView.setImageDrawable(ResourceHelper.getDrawable("tab_ic_queue"));
                } else if (currentPlaylistId == 1) {
                    playlistImageView.setImageDrawable(ResourceHelper.getDrawable("tab_ic_favorite"));
                } else {
                    playlistImageView.setImageDrawable(ResourceHelper.getDrawable("tab_ic_playlist"));
                }
            }

            String currentAlbumImage = intent.getStringExtra("com.belnevo.musix.album_image");

            Log.d("WidgetConfig", "currentAlbumImage = " + currentAlbumImage);
            // The cover reloads only when the path differs from the loaded one, ignoring case; a
            // null extra resets to the default cover and clears the stored path.
            if (currentAlbumImage != null) //album cover changed, need to update image
            {
                Log.d("WidgetConfig", "currentAlbumImage = " + currentAlbumImage);
                if (albumImagePath == null || albumImagePath.length() == 0 ||
                        currentAlbumImage.compareToIgnoreCase(albumImagePath) != 0) {
                    albumImagePath = currentAlbumImage;
                    Uri imageUri = Uri.fromFile(new File(albumImagePath));
                    String uri = imageUri.toString();
                    Glide.with(appContext)
                            .load(uri)
                            .asBitmap()
                            .into(coverImageView);
                }
            } else {
                albumImagePath = "";
                coverImageView.setImageDrawable(ResourceHelper.getDrawable("widget_album_cover"));
            }

            // Without a timestamp extra the current time is used, so extrapolation starts from
            // zero elapsed time.
            sentTimestamp = intent.getLongExtra("com.belnevo.musix.time_od_sending", System.currentTimeMillis());
            currentTime= intent.getIntExtra("com.belnevo.musix.current_time", 0);

            //if current position is negative, set it to zero
            if (currentTime < 0) {
                currentTime = 0;
            }

            duration= intent.getIntExtra("com.belnevo.musix.duration", 0);

            timeTextView.setText(MiscUtils.formatDuration(currentTime));
            durationTextView.setText(MiscUtils.formatDuration(duration));

            trackProgressBar.setMax(duration);
            trackProgressBar.setProgress(currentTime);

            // While playing, the timer first fires after 500 ms and then every 500 ms; TimerTask
            // runs on the timer's own thread, so each tick posts updateProgress to the UI thread
            // before touching views.
            isPlaying= intent.getBooleanExtra("com.belnevo.musix.is_playing", false);
            if(isPlaying == true) {
                playPauseButton.setImageDrawable(ResourceHelper.getDrawable("sidebar_btn_pause"));

                progressTimer= new Timer();
                progressTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        WidgetConfigActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateProgress();
                            }
                        });
                    }
                }, 500, 500);
            } else {
                playPauseButton.setImageDrawable(ResourceHelper.getDrawable("sidebar_btn_play"));
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Estimates the playback position without a new broadcast: for example currentTime 60000 sent
     * 1500 ms ago gives 61500. Once the estimate reaches duration it is capped there and the timer
     * is stopped.
     */
    private void updateProgress()
    {
        if(isPlaying == true) {
            int elapsedTime= currentTime + (int)(System.currentTimeMillis() - sentTimestamp);
            if(elapsedTime >= duration)
            {
                elapsedTime= duration;
                progressTimer.cancel();
                progressTimer.purge();
            }

            timeTextView.setText(MiscUtils.formatDuration(elapsedTime));
            trackProgressBar.setMax(duration);
            trackProgressBar.setProgress(elapsedTime);
        }
    }

    /**
     * Text color used over both texture backgrounds; subclasses may override it.
     */
    protected int getDefaultTextColor() {
        int defaultellowColor= Color.BLACK;
        return defaultellowColor;
    }

    //apply all visual settings to widget preview
    private void applyPreviewStyle()
    {
        // The catch-all below swallows every failure, including calls made before the preview
        // views are bound.
        try
        {
            // Both texture modes clear the color filter with setColorFilter(0) so a tint from
            // color mode does not stay on the texture; the first texture's drawable name comes
            // from getBackgroundImageName.
            if(backgroundTextureRadio.isChecked()) {
                backgroundImageView.setColorFilter(0);
                backgroundImageView.setImageDrawable(ResourceHelper.getDrawable(getBackgroundImageName()));

                if(nextTrackTextView != null) nextTrackTextView.setTextColor(getDefaultTextColor());
                titleTextView.setTextColor(getDefaultTextColor());
                if(playlistNameTextView != null) playlistNameTextView.setTextColor(getDefaultTextColor());
            }
            else if(backgroundTexture2Radio.isChecked()) {
                backgroundImageView.setColorFilter(0);
                backgroundImageView.setImageDrawable(ResourceHelper.getDrawable("widget_bg_metal"));

                if(nextTrackTextView != null) nextTrackTextView.setTextColor(getDefaultTextColor());
                titleTextView.setTextColor(getDefaultTextColor());
                if(playlistNameTextView != null) playlistNameTextView.setTextColor(getDefaultTextColor());
            }
            else {
                // In color mode the shape is tinted with the panel color, and text turns white
                // when the average of red, green and blue is below 128; for example 0x336699
                // averages (51+153+102)/3 = 102, so text is white. Only title, next track and
                // playlist name are recolored.
                backgroundImageView.setImageDrawable(ResourceHelper.getDrawable("widget_shape"));
                backgroundImageView.setColorFilter(backgroundColorPanel.getColor());

                int RGBSum = Color.red(backgroundColorPanel.getColor()) + Color.blue(backgroundColorPanel.getColor());
                RGBSum += Color.green(backgroundColorPanel.getColor());
                RGBSum /= 3;

                if (RGBSum < 128) {
                    if(nextTrackTextView != null) nextTrackTextView.setTextColor(Color.WHITE);
                    titleTextView.setTextColor(Color.WHITE);
                    if(playlistNameTextView != null) playlistNameTextView.setTextColor(Color.WHITE);
                } else {
                    if(nextTrackTextView != null) nextTrackTextView.setTextColor(Color.BLACK);
                    titleTextView.setTextColor(Color.BLACK);
                    if(playlistNameTextView != null) playlistNameTextView.setTextColor(Color.BLACK);
                }
            }

            // The transparency progress is used directly as alpha, 0 to 255; setImageAlpha exists
            // from API 16, older versions use setAlpha.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                backgroundImageView.setImageAlpha(transparencySeekBar.getProgress());
            } else {
                backgroundImageView.setAlpha(transparencySeekBar.getProgress());
            }

            // Not-used hides the outline with INVISIBLE, which keeps its space in the layout; the
            // texture mode clears any tint, and the color mode tints the border drawable.
            if (outlineNotUseRadio.isChecked()) {
                outlineImageView.setVisibility(View.INVISIBLE);
            } else if (outlineTextureRadio.isChecked()) {
                outlineImageView.setVisibility(View.VISIBLE);
                outlineImageView.setColorFilter(0);
                outlineImageView.setImageDrawable(ResourceHelper.getDrawable("widget_texture_border"));
            } else {
                outlineImageView.setVisibility(View.VISIBLE);
                outlineImageView.setImageDrawable(ResourceHelper.getDrawable("widget_border"));
                outlineImageView.setColorFilter(outlineColorPanel.getColor());
            }

            // The shadow is never removed from the layout, only shown at alpha 255 or hidden at
            // alpha 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if(shadowCheckBox.isChecked()) {
                    shadowImageView.setImageAlpha(255);
                } else {
                    shadowImageView.setImageAlpha(0);
                }
            } else {
                if(shadowCheckBox.isChecked()) {
                    shadowImageView.setAlpha(255);
                } else {
                    shadowImageView.setAlpha(0);
                }
            }
        }catch(Exception ex) {
        }
    }

    /**
     * The base size is the device default small text size in pixels, or -1 if the attribute is
     * missing, plus the spinner offset converted from sp; for example position 7 adds 2 sp. The
     * track position text is 2 sp smaller, and if that view is null the time, duration, artist and
     * title sizes are left as they are.
     */
    private void applyTextSize()
    {
        // default small text size of the device theme plus the selected offset
        TypedArray textSizeAttrs= obtainStyledAttributes(android.R.style.TextAppearance_DeviceDefault_Small,
                new int[]{android.R.attr.textSize});
        float textSizeInPx= textSizeAttrs.getDimensionPixelSize(0, -1)
                + MiscUtils.spToPx(textSizeSpinner.getSelectedItemId() - 5, this);
        textSizeAttrs.recycle();

        if(playlistNameTextView != null)
            playlistNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPx);
        if(nextTrackTextView != null)
            nextTrackTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPx);

        if(trackPositionTextView != null) {
            trackPositionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPx - MiscUtils.spToPx(2.0f, this));
            timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPx);
            durationTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPx);

            // The medium screen (WidgetConfigBase and its lite subclass WidgetConfigMedium) draws
            // artist and title 2 sp larger, as BaseWidget draws the medium widget.
            if(this instanceof WidgetConfigBase) {
                textSizeInPx+= MiscUtils.spToPx(2.0f, this);
            }

            artistTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPx);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPx);
        }
    }

    /**
     * Returns an empty name here, so the first texture option shows the drawable named by a
     * subclass override.
     */
    String getBackgroundImageName()
    {
        return "";
    }

    /**
     * Each select method sets all three buttons of its group, which keeps exactly one checked
     * because the radios are not in a shared group.
     */
    private void selectOutlineNotUse()
    {
        outlineNotUseRadio.setChecked(true);
        outlineTextureRadio.setChecked(false);
        outlineColorRadio.setChecked(false);
    }

    private void selectOutlineTexture()
    {
        outlineNotUseRadio.setChecked(false);
        outlineTextureRadio.setChecked(true);
        outlineColorRadio.setChecked(false);
    }

    private void selectOutlineColor()
    {
        outlineNotUseRadio.setChecked(false);
        outlineTextureRadio.setChecked(false);
        outlineColorRadio.setChecked(true);
    }

    private void selectBackgroundTexture()
    {
        backgroundTextureRadio.setChecked(true);
        backgroundTexture2Radio.setChecked(false);
        backgroundColorRadio.setChecked(false);
    }

    private void selectBackgroundTexture2()
    {
        backgroundTextureRadio.setChecked(false);
        backgroundTexture2Radio.setChecked(true);
        backgroundColorRadio.setChecked(false);
    }

    private void selectBackgroundColor()
    {
        backgroundTextureRadio.setChecked(false);
        backgroundTexture2Radio.setChecked(false);
        backgroundColorRadio.setChecked(true);
    }

    CompoundButton.OnCheckedChangeListener shadowCheckedListener= new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            applyPreviewStyle();
        }
    };

    /**
     * Reads this widget's settings; the keys must match saveSettings exactly, including the
     * height-limit key, which has no underscore before the id in both places.
     */
    private void loadSettings()
    {
        int defaultColor= 0;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // A stored type of 0, or no stored value, picks the first texture, 1 picks the second
        // texture, and any other value picks color.
        if(settings.getInt("widget_background_type_" + appWidgetId, 0 ) == 0)
            selectBackgroundTexture();
        else if(settings.getInt("widget_background_type_" + appWidgetId, 0 ) == 1)
            selectBackgroundTexture2();
        else
            selectBackgroundColor();

        // A stored type of 0 hides the outline, 1 or no stored value picks the texture, and any
        // other value picks color.
        if(settings.getInt("widget_outline_type_" + appWidgetId, 1 ) == 0)
            selectOutlineNotUse();
        else if(settings.getInt("widget_outline_type_" + appWidgetId, 1 ) == 1)
            selectOutlineTexture();
        else
            selectOutlineColor();

        defaultColor= Color.BLACK;
        backgroundColorPanel.setColor(settings.getInt("widget_background_color_" + appWidgetId, defaultColor));

        // The outline color defaults to the theme's textNameArtist color; the background color
        // defaults to black.
        defaultColor= getResources().getColor(ResourceHelper.getColorId("textNameArtist"));
        outlineColorPanel.setColor(settings.getInt("widget_outline_color_" + appWidgetId, defaultColor));

        // The default 255 is fully opaque, and the percent label shows 255*100/254 = 100 in
        // integer math.
        transparencySeekBar.setProgress(settings.getInt("widget_background_transparence_" + appWidgetId, 255));
        transparencyValueText.setText("" + (transparencySeekBar.getProgress() * 100 / 254) + "%");

        shadowCheckBox.setChecked(settings.getBoolean("widget_shadow_transparence_" + appWidgetId, true));

        if(textSizeSpinner != null) {
            // The stored offset is shifted by 5 back to a spinner position, so the default 0
            // selects the normal entry.
            textSizeSpinner.setSelection((settings.getInt("widget_setting_text_size_" + appWidgetId, 0)) + 5);
        }

        // The height limit is stored in pixels; with no stored value it defaults to 0, or on
        // screens of 5 inches or more to 40 or 20 dp converted to pixels.
        int heightLimitValInPx= 0;

        // If the screen diagonal is 5 inches or greater, use a default height
        // limit of 40 dp for WidgetConfigBase (and its subclasses) and 20 dp otherwise
        if (getScreenDiagonal() >= 5.0) {
            if(this instanceof WidgetConfigBase)
                heightLimitValInPx= (int)MiscUtils.dpToPx(40, appContext);
            else
                heightLimitValInPx= (int)MiscUtils.dpToPx(20, appContext);
        }

        heightLimitValInPx= settings.getInt("widget_setting_height_limit_value" + appWidgetId, heightLimitValInPx);
        // Converted back to dp for the seek bar; for example at density 2.0 a stored 80 px shows
        // as 40 dp, and the bar's listener then snaps it to a multiple of 10.
        int heightLimitValInDp= (int)MiscUtils.pxToDp(heightLimitValInPx, appContext);

        heightLimitSeekBar.setProgress(heightLimitValInDp);
        heightLimitTextView.setText("-" +  heightLimitSeekBar.getProgress() + "dp");
    }

    /**
     * Writes this widget's settings under the keys loadSettings reads; a type key is written only
     * if one of its radio buttons is checked, and apply() stores the values in the background.
     */
    private void saveSettings()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();

        if(backgroundTextureRadio.isChecked())
            editor.putInt("widget_background_type_" + appWidgetId, 0);
        else if(backgroundTexture2Radio.isChecked())
            editor.putInt("widget_background_type_" + appWidgetId, 1);
        else if(backgroundColorRadio.isChecked())
            editor.putInt("widget_background_type_" + appWidgetId, 2);

        if(outlineNotUseRadio.isChecked())
            editor.putInt("widget_outline_type_" + appWidgetId, 0);
        else if(outlineTextureRadio.isChecked())
            editor.putInt("widget_outline_type_" + appWidgetId, 1);
        else if(outlineColorRadio.isChecked())
            editor.putInt("widget_outline_type_" + appWidgetId, 2);

        editor.putInt("widget_background_color_" + appWidgetId, backgroundColorPanel.getColor());
        editor.putInt("widget_outline_color_" + appWidgetId, outlineColorPanel.getColor());
        editor.putInt("widget_background_transparence_" + appWidgetId, transparencySeekBar.getProgress());
        editor.putBoolean("widget_shadow_transparence_" + appWidgetId, shadowCheckBox.isChecked());

        // Stores the spinner position minus 5, the same offset loadSettings adds 5 back to.
        if(textSizeSpinner != null)
            editor.putInt("widget_setting_text_size_" + appWidgetId, (int) textSizeSpinner.getSelectedItemId() - 5);

        // The dp value from the bar is saved in pixels, so the stored number depends on the screen
        // density.
        editor.putInt("widget_setting_height_limit_value" + appWidgetId, (int)MiscUtils.dpToPx(heightLimitSeekBar.getProgress(), appContext));

        editor.apply();
    }

    /** The player service that the commands go to; the lite config screens name the lite one. */
    protected Intent createPlayerIntent() {
        // Both service commands here are built from this intent.
        return new Intent(this, MusicPlayerService.class);
    }

    /** The screen that a tap on the preview's cover opens; the lite config screens name the lite one. */
    protected Intent createClickIntent() {
        return new Intent(this, MainActivity.class);
    }

    /**
     * Sends the fixed command 114 through the player command action; from API 26 the service has
     * to be started as a foreground service.
     */
    private void startWidgetService()
    {
        Intent playerCommandIntent = createPlayerIntent();
        playerCommandIntent.setAction(AppConstants.getPlayerCommandAction());
        playerCommandIntent.putExtra("command", 114);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(playerCommandIntent);
        } else {
            startService(playerCommandIntent);
        }
    }

    /**
     * Settings are written before RESULT_OK is set and the activity is finished; the player
     * command is sent afterwards.
     */
    public void saveAndFinish()
    {
        saveSettings();

        setResult(RESULT_OK, resultIntent);
        finish();

        startWidgetService();
    }

    @Override
    public void onBackPressed() {
        // Backing out also saves and confirms the widget, so there is no cancel path once the
        // screen is shown.
        saveAndFinish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // The cover or the widget root opens the screen named by createClickIntent; any other
        // registered view sends a player command whose number depends on which button was tapped.
        if (view == coverImageView || view.getId() == ResourceHelper.getViewIdFromPackage("widget_layout")) {
            startActivity(createClickIntent());
        } else {
            Intent playerCommandIntent = createPlayerIntent();
            playerCommandIntent.setAction(AppConstants.getPlayerCommandAction());

            if (view == nextButton) {
                playerCommandIntent.putExtra("command", 4);
            } else if (view == previousButton) {
                playerCommandIntent.putExtra("command", 5);
            } else if (view == playPauseButton) {
                playerCommandIntent.putExtra("command", 3);
            }

            // From API 26 the command goes through startForegroundService, as in
            // startWidgetService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(playerCommandIntent);
            } else {
                startService(playerCommandIntent);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the transparency bar is handled here; the height-limit bar has its own listener.
        // Calling setProgress re-enters this method with the snapped value, which maps to the same
        // percent, so the recursion stops after one extra call.
        if(transparencySeekBar == seekBar) {
            // The percent is rounded down to a multiple of 10, and the bar is moved to that
            // percent's alpha value, rounded. Example: progress 128 gives 128*100/255 = 50%, and
            // 50*255/100 = 127.5 rounds to 128.
            int progressPercent = (int) (progress * 100 / 255);
            progressPercent= (progressPercent / 10) * 10;

            seekBar.setProgress(Math.round(progressPercent * 255 / 100f));

            transparencyValueText.setText("" + progressPercent + "%");

            applyPreviewStyle();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    protected void onDestroy() {
        // Stopping the timer keeps its ticks from updating views of a destroyed activity.
        super.onDestroy();

        if (progressTimer != null) {
            progressTimer.cancel();
        }

        // The try covers the case where no receiver was registered because the widget info was
        // missing.
        try {
            unregisterReceiver(updateReceiver);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Computes the diagonal in inches from the pixel size and dpi on each axis; for example
     * 1080x1920 at 440 dpi gives 2.45 and 4.36 inches, about 5.0. If anything throws it returns 0,
     * which keeps the default height limit at 0.
     */
    public double getScreenDiagonal() {
        double screenInches = 0;

        try {
            DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
            float x = dm.widthPixels/dm.xdpi;
            float y = dm.heightPixels/dm.ydpi;
            screenInches = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        } catch (Throwable t) {}

        return screenInches;
    }
}
