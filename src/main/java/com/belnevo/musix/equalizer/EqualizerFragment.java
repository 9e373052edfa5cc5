/*
 * Drives an equalizer screen: eight vertical band bars, a pre-amp bar, bass and treble bars, a
 * balance bar, and a list of named presets read from MediaDatabase through one Cursor whose row
 * positions match the presetNames array. Moving a bar or loading a preset ends in
 * pushBandsToService, which turns bar progress into band levels, sends them with bass, treble,
 * balance and the on/off flag to MainActivity.playerService, and queues one delayed save to
 * EqualizerSettings and CachedPrefs. GraphView redraws a curve of the same band levels over a
 * themed bitmap. onCreate restores the saved settings, onCreateView builds and fills the views
 * while the initializing flag keeps anything from reaching the service, and onResume adds the
 * graph.
 */
package com.belnevo.musix.equalizer;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.dialogs.AnchoredDialog;
import com.belnevo.musix.dialogs.BaseDialog;
import com.belnevo.musix.dialogs.NameInputDialog;
import com.belnevo.musix.help.HelpFragment;
import com.belnevo.musix.i.TopBarStyler;
import com.belnevo.musix.overscroll.EdgeEffectListView;
import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.preference.CachedPrefs;
import com.belnevo.musix.visualizator.VisualizerSpinnerAdapter;

/**
 * Also serves as the MainActivity.Callback whose onFinished resets the preset table, and as the
 * NameInputDialog.NameListener whose onNameChosen either overwrites a same-named preset or creates
 * a new one.
 */
public class EqualizerFragment extends Fragment implements MainActivity.Callback, NameInputDialog.NameListener
{

	/**
	 * Bass and treble bars. Their progress is shown divided by 100, so 1300 shows as 13, and while
	 * dragged they are held at least max/20 away from either end.
	 */
	public CustomSeekBar trebleSeekBar, bassSeekBar;
    /**
     * Band bars reach a band level of 0 at progress 1000 when the pre-amp bar sits at 500. Reset
     * puts the bands at 1100 and the pre-amp at 550.
     */
    public VerticalSeekBar band1SeekBar, band2SeekBar, band3SeekBar, band4SeekBar, band5SeekBar, band6SeekBar,
            band7SeekBar, band8SeekBar, preAmpSeekBar;
    /**
     * Balance bar whose centre is progress 5. Its label shows progress minus 5, so 5 reads 0 and 7
     * reads 2.
     */
    public SeekBar balanceSeekBar;

    private ImageView spinnerArrow, topBarGlow;
	private RelativeLayout topBar;
    ImageView eqToggleButton, saveButton, resetButton, deleteButton, prevButton, nextButton;
	/**
	 * selectedPreset is the row used for the picker highlight, for delete and for
	 * refreshPresetList. The band levels are the values pushBandsToService last computed, and
	 * every save call and the graph use them as they stand until it runs again.
	 */
	public int selectedPreset = 0, trebleProgress, bassProgress, preAmpOffset ,balanceProgress,
            band1Level, band2Level, band3Level, band4Level, band5Level, band6Level, band7Level, band8Level;
    /**
     * Cursor row of the preset in effect. It is passed to each EqualizerSettings.save call, and
     * the delayed save writes it as equalizer_current.
     */
    int activePreset = 0;
    FontTextView balanceValueView, trebleValueView, bassValueView;
    RelativeLayout graphContainer;
    GraphView graphView;
    /**
     * Preset names in cursor row order, rebuilt by refreshPresetList. Any index into this array is
     * also used as a cursor position.
     */
    String[] presetNames;
    MediaDatabase presetDatabase;
    /**
     * Owned by this fragment: refreshPresetList closes the previous cursor before querying again,
     * and onDestroy closes the last one. Every load moves its position, so code that reads columns
     * must move it first.
     */
    Cursor presetCursor;
    /**
     * Themed background for GraphView, built by themeChangeListener. onDraw scales it on each
     * draw, so it must be set before the graph is first drawn.
     */
    Bitmap graphBitmap;
    
    /**
     * Takes no arguments. All state is set up in onCreate and onCreateView.
     */
    public static EqualizerFragment newInstance()
    {
        return new EqualizerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Kept in a static field. The top bar touch animation and the delayed save use it instead
        // of getActivity().
        hostActivity = getActivity();
        presetDatabase = MediaDatabase.getInstance(getActivity());
        equalizerEngine = new EqualizerSettings();
        // restore returns an index that seeds both the active and the selected preset. The
        // engine's balance, bass and height fields are read later to position those bars.
        activePreset = equalizerEngine.restore(getActivity());
        selectedPreset = activePreset;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Without a container there is nothing to attach to, so no layout is built and no view
        // below is looked up.
        if(container==null) return null;
        
        View layout = inflater.inflate(
                ResourceIds.getLayoutId("equalizer_layout"), container, false);
        
        RelativeLayout rlBackground = (RelativeLayout) layout.findViewById(ResourceIds.getViewId("rlBackground"));
        ThemeBinder.bindBackgroundDrawable(rlBackground, "background");

        ThemeBinder.bindBackgroundDrawable((View)layout.findViewById(ResourceIds.getViewId("tvAmplify")),"eq_divider_2");
        ThemeBinder.bindBackgroundDrawable((View)layout.findViewById(ResourceIds.getViewId("rlAmpDivider")),"eq_divider");
        ThemeBinder.bindBackgroundDrawable((View)layout.findViewById(ResourceIds.getViewId("bass_number")),"time_plate");
        ThemeBinder.bindBackgroundDrawable((View)layout.findViewById(ResourceIds.getViewId("height_namber")),"time_plate");
        ThemeBinder.bindBackgroundDrawable((View)layout.findViewById(ResourceIds.getViewId("balance_number")),"time_plate");
        ThemeBinder.bindFontTextView((FontTextView)layout.findViewById(ResourceIds.getViewId("tvEqReset")), "EqResetText");
        ThemeBinder.bindFontTextView((FontTextView)layout.findViewById(ResourceIds.getViewId("tvAmplify")), "EqAmpHeadText");
        ThemeBinder.bindFontTextView((FontTextView)layout.findViewById(ResourceIds.getViewId("text_balance")), "EqBalanceNameText");
        ThemeBinder.bindFontTextView((FontTextView)layout.findViewById(ResourceIds.getViewId("text_height")), "EqTrebleNameText");
        ThemeBinder.bindFontTextView((FontTextView)layout.findViewById(ResourceIds.getViewId("text_Bass")), "EqBassNameText");

        ThemeBinder.bindFontTextViews(new FontTextView[]{
        		(FontTextView)layout.findViewById(ResourceIds.getViewId("tvPreAmp")),
                (FontTextView)layout.findViewById(ResourceIds.getViewId("tvEq1")),
                (FontTextView)layout.findViewById(ResourceIds.getViewId("tvEq2")),
                (FontTextView)layout.findViewById(ResourceIds.getViewId("tvEq3")),
                (FontTextView)layout.findViewById(ResourceIds.getViewId("tvEq4")),
                (FontTextView)layout.findViewById(ResourceIds.getViewId("tvEq5")),
                (FontTextView)layout.findViewById(ResourceIds.getViewId("tvEq6")),
                (FontTextView)layout.findViewById(ResourceIds.getViewId("tvEq7")),
                (FontTextView)layout.findViewById(ResourceIds.getViewId("tvEq8"))
                }, "EqBarsText", layout);

        topBar = (RelativeLayout) layout.findViewById(ResourceIds.getViewId("topbar_layout"));
        topBarGlow = (ImageView) layout.findViewById(ResourceIds.getViewId("topbar_pressed_glow"));
        spinnerArrow = (ImageView) layout.findViewById(ResourceIds.getViewId("spinner_ic"));
        ThemeBinder.bindImageDrawable(spinnerArrow, "spinner_ic_open");
        topBar.setOnTouchListener(new TouchFadeListener());

        eqToggleButton = (ImageView) layout.findViewById(ResourceIds.getViewId("eq_true_false"));

        skinStyler = new ThemeBinder.ThemeIconHelper(eqToggleButton);
        band1SeekBar = (VerticalSeekBar) layout.findViewById(ResourceIds.getViewId("seekbar2"));
        band1SeekBar.setOnSeekBarChangeListener(seekBarListener);
        band2SeekBar = (VerticalSeekBar) layout.findViewById(ResourceIds.getViewId("seekbar3"));
        band2SeekBar.setOnSeekBarChangeListener(seekBarListener);
        band3SeekBar = (VerticalSeekBar) layout.findViewById(ResourceIds.getViewId("seekbar4"));
        band3SeekBar.setOnSeekBarChangeListener(seekBarListener);
        band4SeekBar = (VerticalSeekBar) layout.findViewById(ResourceIds.getViewId("seekbar5"));
        band4SeekBar.setOnSeekBarChangeListener(seekBarListener);
        band5SeekBar = (VerticalSeekBar) layout.findViewById(ResourceIds.getViewId("seekbar6"));
        band5SeekBar.setOnSeekBarChangeListener(seekBarListener);
        band6SeekBar = (VerticalSeekBar) layout.findViewById(ResourceIds.getViewId("seekbar7"));
        band6SeekBar.setOnSeekBarChangeListener(seekBarListener);
        band7SeekBar = (VerticalSeekBar) layout.findViewById(ResourceIds.getViewId("seekbar8"));
        band7SeekBar.setOnSeekBarChangeListener(seekBarListener);
        band8SeekBar = (VerticalSeekBar) layout.findViewById(ResourceIds.getViewId("seekbar9"));
        band8SeekBar.setOnSeekBarChangeListener(seekBarListener);
        preAmpSeekBar = (VerticalSeekBar) layout.findViewById(ResourceIds.getViewId("seekbar1"));

        ThemeBinder.bindSeekBarProgressDrawable(preAmpSeekBar, "vertical_seekbar_eq");
        ThemeBinder.bindSeekBarProgressDrawable(band1SeekBar, "vertical_seekbar_eq");
        ThemeBinder.bindSeekBarProgressDrawable(band2SeekBar, "vertical_seekbar_eq");
        ThemeBinder.bindSeekBarProgressDrawable(band3SeekBar, "vertical_seekbar_eq");
        ThemeBinder.bindSeekBarProgressDrawable(band4SeekBar, "vertical_seekbar_eq");
        ThemeBinder.bindSeekBarProgressDrawable(band5SeekBar, "vertical_seekbar_eq");
        ThemeBinder.bindSeekBarProgressDrawable(band6SeekBar, "vertical_seekbar_eq");
        ThemeBinder.bindSeekBarProgressDrawable(band7SeekBar, "vertical_seekbar_eq");
        ThemeBinder.bindSeekBarProgressDrawable(band8SeekBar, "vertical_seekbar_eq");
        
        preAmpSeekBar.setOnSeekBarChangeListener(seekBarListener);
        // Initial pre-amp position. 550 gives a pre-amp offset of +50 in pushBandsToService.
        preAmpSeekBar.setProgressAndThumb(550);
        bassSeekBar = (CustomSeekBar) layout.findViewById(ResourceIds.getViewId("Bass_seekBar"));
        bassSeekBar.setOnSeekBarChangeListener(seekBarListener);
        trebleSeekBar = (CustomSeekBar) layout.findViewById(ResourceIds.getViewId("Height_seekBar"));
        trebleSeekBar.setOnSeekBarChangeListener(seekBarListener);
        balanceSeekBar = (SeekBar) layout.findViewById(ResourceIds.getViewId("balance_seekBar"));
        ThemeBinder.bindSeekBarTheme(getActivity(), balanceSeekBar, "Eq_SeekBar_balance");
        balanceSeekBar.setThumbOffset(0);
        // Balance starts from the engine's restored value. It is set before the listener is
        // attached, so this call reaches no listener.
        balanceSeekBar.setProgress(equalizerEngine.balance);
        balanceSeekBar.setOnSeekBarChangeListener(seekBarListener);
        eqToggleButton.setOnClickListener(toggleListener);

        graphContainer = (RelativeLayout) layout.findViewById(ResourceIds.getViewId("grafok"));

        presetNameView = (FontTextView) layout.findViewById(ResourceIds.getViewId("spinner_tv"));
        ThemeBinder.bindFontTextView(presetNameView, "EqPresetNameText");
        ThemeBinder.bindBackgroundDrawable((View)presetNameView, "spinner_selector");
        
        FrameLayout piwo = (FrameLayout) layout.findViewById(ResourceIds.getViewId("TopPanelEq"));
        TopBarStyler.styleTopBar(piwo,"top_bar_eq");

        // Tapping the top bar leaves the screen. TouchFadeListener returns false, so this click
        // still fires after the glow has started.
        topBar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().onBackPressed();
            }
        });

        saveButton = (ImageView) layout.findViewById(ResourceIds.getViewId("eq_save_settings"));
        ThemeBinder.bindImageDrawable(saveButton, "viz_settings_ic_save");
        saveButton.setOnClickListener(new SaveClickListener());
        
        resetButton = (ImageView) layout.findViewById(ResourceIds.getViewId("eq_reset_settings"));
        ThemeBinder.bindBackgroundDrawable((View)resetButton, "batton_reset_eq_selector");
        ThemeBinder.bindImageDrawable((ImageView)layout.findViewById(ResourceIds.getViewId("ivEqScale")),
                "eq_scale");
        resetButton.setOnClickListener(new ResetClickListener());

        deleteButton = (ImageView) layout.findViewById(ResourceIds.getViewId("eq_delete_settings"));
        ThemeBinder.bindImageDrawable(deleteButton, "viz_settings_ic_delete");
        deleteButton.setOnClickListener(new DeleteClickListener());

        prevButton = (ImageView) layout.findViewById(ResourceIds.getViewId("eq_previous"));
        prevButton.setBackgroundDrawable(null);
        ThemeBinder.bindImageDrawable(prevButton, "batton_prew_eq_selector");
        prevButton.setOnClickListener(new PrevClickListener());

        nextButton = (ImageView) layout.findViewById(ResourceIds.getViewId("eq_next"));
        nextButton.setBackgroundDrawable(null);
        ThemeBinder.bindImageDrawable(nextButton, "batton_next_eq_selector");
        nextButton.setOnClickListener(new NextClickListener());

        // Fills presetNames and the cursor and positions the bars on selectedPreset. It must run
        // after the save and delete buttons and the name view are looked up, because
        // showPresetName reads them. initializing is still true here, so the push inside
        // loadPresetAt sends nothing to the service and queues no delayed save.
        refreshPresetList();

        presetNameView.setOnClickListener(new PresetPickerListener());
        ((TextView)layout.findViewById(ResourceIds.getViewId("topbar_tv_title"))).setText(ResourceIds.getStringId("equalizer"));
        
        // Rebuilds the graph background and colour from the current theme. onResume calls it once
        // directly and hands it to ThemeBinder together with the graph view.
        themeChangeListener = new ResourceIds.ChangeListener()
		{
			
			@Override
			public void getPositiveButton() 
			{
				// used to rebuild the graph
				graphBitmap = Bitmap.createBitmap(
						((BitmapDrawable) ResourceIds.getDrawable2("eq_graph")).getBitmap());
				graphView.setGraphColor(ResourceIds.getColor2("eq_graph_color"));
				graphView.invalidate();
			}
		};

        bassValueView = (FontTextView) layout.findViewById(ResourceIds.getViewId("bass_number"));
        ThemeBinder.bindFontTextView(bassValueView, "EqBassValText");
        trebleValueView = (FontTextView) layout.findViewById(ResourceIds.getViewId("height_namber"));
        ThemeBinder.bindFontTextView(trebleValueView, "EqTrebleValText");
        balanceValueView = (FontTextView) layout.findViewById(ResourceIds.getViewId("balance_number"));
        ThemeBinder.bindFontTextView(balanceValueView, "EqBalanceValText");
        // Labels use integer arithmetic: balance shows progress minus 5, while bass and treble
        // show progress divided by 100, so 1350 shows 13.
        balanceValueView.setText(""+(balanceSeekBar.getProgress() - 5));
        bassValueView.setText("" + (bassSeekBar.getProgress() / 100));
        trebleValueView.setText("" + (trebleSeekBar.getProgress() / 100));

        // The on/off state comes from the cached preference, which defaults to off, and decides
        // which button image is bound.
        eqEnabled = CachedPrefs.getInstance(getActivity()).getBoolean("equalizer", false);
        if(eqEnabled)
        	skinStyler.bind("batton_work_eq_selector");
        else
        	skinStyler.bind("batton_work_eq_selector_off");

        // Reopens the preset that the delayed save stored as equalizer_current, with row 1 as the
        // default. If that row does not exist, the bars keep what refreshPresetList set.
        loadPresetAt(CachedPrefs.getInstance(hostActivity).getInt("equalizer_current", 1));
        
        MainActivity.updateOtherButtons();

        // From here on pushBandsToService talks to the service and queues saves. Everything above
        // only filled the views.
        initializing = false;
        return layout;
    }
    
    /**
     * Shows a glow over the top bar while it is pressed. The glow fades in on down, fades out on
     * up or cancel, and is hidden once the fade-out's duration hint has passed.
     */
    private class TouchFadeListener implements View.OnTouchListener 
    {
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			switch(event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				Animation fadeIn = AnimationUtils.loadAnimation(hostActivity, ResourceIds.getAnimId("fast_fade_in"));
				topBarGlow.setVisibility(ImageView.VISIBLE);
				topBarGlow.startAnimation(fadeIn);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				final Animation fadeOut = AnimationUtils.loadAnimation(hostActivity, ResourceIds.getAnimId("fast_fade_out"));
				topBarGlow.startAnimation(fadeOut);
				// The glow is hidden only after the fade-out time, so the animation is not cut
				// short. The Handler belongs to the UI thread that delivers the touch.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						topBarGlow.setVisibility(ImageView.INVISIBLE);
					}
				}, fadeOut.computeDurationHint());
				break;
			}

			// Returning false leaves the event unconsumed, so the top bar's click listener still
			// runs.
			return false;
		}
    }
    
    /**
     * When FragmentPlayer.pendingFlag is false, the button only asks playerController, if present,
     * to show its dialog. Otherwise it opens a NameInputDialog that is given the current preset
     * names.
     */
    private class SaveClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if(!FragmentPlayer.pendingFlag)
            {
                if(MainActivity.playerController!=null)
                    MainActivity.playerController.showEqualiserProDialog();
            }
            else
            {
                FragmentManager fragmentManager = getActivity().getFragmentManager();
                NameInputDialog inputDialog = new NameInputDialog();
                inputDialog.init(presetNames,"fragmentEqualizer");
                inputDialog.show(fragmentManager, "fragment_edit_name");
            }
        }
    }
    
    /**
     * Resets the bars to their defaults: bands at 1100 and pre-amp at 550, which push as a level
     * of 1100 - 1000 + 50 = 150 for each band.
     */
    private class ResetClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            Log.i("eq", "UpdateEQSettings");
            band1SeekBar.setProgressAndThumb(1100);
            band2SeekBar.setProgressAndThumb(1100);
            band3SeekBar.setProgressAndThumb(1100);
            band4SeekBar.setProgressAndThumb(1100);
            band5SeekBar.setProgressAndThumb(1100);
            band6SeekBar.setProgressAndThumb(1100);
            band7SeekBar.setProgressAndThumb(1100);
            band8SeekBar.setProgressAndThumb(1100);
            preAmpSeekBar.setProgressAndThumb(550);
            equalizerEngine.save(getActivity(), preAmpSeekBar.getProgress(), band1Level, band2Level,
                    band3Level, band4Level, band5Level, band6Level, band7Level, band8Level,
                    bassSeekBar.getProgress(), trebleSeekBar.getProgress(),
                    balanceSeekBar.getProgress(), activePreset);
            // Recomputes the levels from the reset bars and sends them, so the graph redraws from
            // those levels.
            pushBandsToService();
            graphView.refreshGraph();
            // Then switches to the row named Default, if there is one, and saves again.
            resetToDefault();
        }
    }
    
    /**
     * Deletes the selected preset after a confirmation dialog. Presets named Default or Manual
     * never get the dialog.
     */
    private class DeleteClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (!presetNames[selectedPreset].equals("Default")&&
                    !presetNames[selectedPreset].equals("Manual"))
            {
                // The current settings are saved before the dialog opens, whatever the user
                // chooses afterwards.
                equalizerEngine.save(getActivity(), preAmpSeekBar.getProgress(), band1Level, band2Level,
                        band3Level, band4Level, band5Level, band6Level, band7Level, band8Level,
                        bassSeekBar.getProgress(), trebleSeekBar.getProgress(),
                        balanceSeekBar.getProgress(), activePreset);
                new BaseDialog.Builder(getActivity())
                        .setTitle(ResourceIds.getStringId("visualizer_settings_del_title"))
                        .setMessage(ResourceIds.getStringId("visualizer_settings_del_msg"))
                        .setNegativeButton(ResourceIds.getStringId("alert_dialog_cancel"),
                                new DialogInterface.OnClickListener()
                                {
                                    // Cancel only closes the dialog.
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    }
                                })
                        .setPositiveButton(ResourceIds.getStringId("alert_dialog_ok"),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // OK removes the row named presetNames[selectedPreset].
                                        deletePreset();
                                    }
                                })
                        .create().show();
            }
        }
    }
    
    /**
     * Steps to the previous preset and wraps from row 0 to the last row. With 5 presets and
     * activePreset 0, it loads row 4.
     */
    private class PrevClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            int nextPreset = activePreset - 1;
            Log.i("eq", nextPreset + " eq");
            if (nextPreset < 0)
                nextPreset = presetNames.length - 1;
            // moveToPosition fails on an empty cursor. In that case only the push and the graph
            // refresh run, with the bars unchanged.
            if (presetCursor.moveToPosition(nextPreset))
            {
                // loadPresetAt already sets the bars and both preset indexes, and it saves. It
                // leaves the cursor on the same row, so the reads below repeat the same values.
                loadPresetAt(nextPreset);
                showPresetName(presetNames[nextPreset]);
                band1SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_1")));
                band2SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_2")));
                band3SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_3")));
                band4SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_4")));
                band5SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_5")));
                band6SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_6")));
                band7SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_7")));
                band8SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_8")));
                preAmpSeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("POWER")));
                equalizerEngine.save(getActivity(), preAmpSeekBar.getProgress(), band1Level,
                        band2Level, band3Level, band4Level, band5Level, band6Level, band7Level,
                        band8Level, bassSeekBar.getProgress(), trebleSeekBar.getProgress(),
                        balanceSeekBar.getProgress(), activePreset);
                activePreset = nextPreset;
            }
            pushBandsToService();
            graphView.refreshGraph();
        }
    }
    
    /**
     * Steps to the next preset and wraps after the last row, so activePreset 4 of 5 loads row 0.
     * Unlike the previous button, it saves the current settings before moving.
     */
    private class NextClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            equalizerEngine.save(getActivity(), preAmpSeekBar.getProgress(), band1Level, band2Level,
                    band3Level, band4Level, band5Level, band6Level, band7Level, band8Level,
                    bassSeekBar.getProgress(), trebleSeekBar.getProgress(),
                    balanceSeekBar.getProgress(), activePreset);
            int nextPreset = activePreset + 1;
            Log.i("eq", nextPreset + " eq");
            if (nextPreset > presetNames.length - 1)
                nextPreset = 0;
            if (presetCursor.moveToPosition(nextPreset))
            {
                loadPresetAt(nextPreset);
                showPresetName(presetNames[nextPreset]);
                band1SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_1")));
                band2SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_2")));
                band3SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_3")));
                band4SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_4")));
                band5SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_5")));
                band6SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_6")));
                band7SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_7")));
                band8SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_8")));
                preAmpSeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("POWER")));
                activePreset = nextPreset;
            }
            pushBandsToService();
            graphView.refreshGraph();
        }
    }
    
    /**
     * Opens the preset list anchored to the name view and highlights selectedPreset. Tapping a row
     * loads that row by its position and closes the list.
     */
    private class PresetPickerListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            final AnchoredDialog dialog=new AnchoredDialog(getActivity());
            VisualizerSpinnerAdapter adapter = new VisualizerSpinnerAdapter(getActivity(),
                    ResourceIds.getLayoutId("visualizator_spinner"), presetNames);
            EdgeEffectListView view = new EdgeEffectListView(getActivity());
            view.setEdgeEffectColor(ResourceIds.getColor2("over_scroll"));
            view.setSelector(ResourceIds.getDrawable2("dialog_item_selector"));
            adapter.setSelectedPosition(selectedPreset);
            view.setAdapter(adapter);
            view.setDivider(ResourceIds.getDrawable2("menu_divider"));
            view.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    loadPresetAt(position);
                    dialog.dismissAnchored();
                }
            });
            dialog.showAnchored(view).show();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Posted so that it runs later on the UI thread. showPresetName reads the save and delete
        // buttons' positions, and while both are still 0 it does not shorten the name.
        view.post(new Runnable() {
            @Override
            public void run() {
                // Keeps the array index in range by falling back to row 0. This still needs at
                // least one preset name.
                if (selectedPreset >= presetNames.length) selectedPreset = 0;
                showPresetName(presetNames[selectedPreset]);

                // Registers help targets for the band 4 bar, the pre-amp bar and the on/off
                // button, then restarts the help display.
                HelpFragment.add(8, band4SeekBar, 4, 4, 0, 0, false);
                HelpFragment.add(9, preAmpSeekBar, 4, 4, 0, 0, false);
                HelpFragment.add(10, eqToggleButton, 4, 4, 0, -20, false);

                HelpFragment.restart();
            }
        });
    }
    
    @Override
    public void onNameChosen(String newName)
    {
        // Empty names and Default are ignored. An existing name is overwritten with the current
        // bars, and any other name creates a new row.
        if(!newName.equals("")&&!newName.equals("Default"))
        {
            boolean needsCreate=true;
            // Linear scan of the cursor rows for an exact, case-sensitive match. The first match
            // wins.
            if(presetCursor.moveToFirst())
                do
                {
                    if(presetCursor.getString(presetCursor.getColumnIndex("NAME")).equals(newName))
                    {
                        selectPreset(newName);
                        needsCreate=false;
                        break;
                    }
                }while(presetCursor.moveToNext());

            if(needsCreate)
            {
                saveNewPreset(newName);
            }
        }
    }
    
    /**
     * Moves the bars to the cursor row at position and makes that row both the active and the
     * selected preset. An out-of-range position leaves the bars and indexes alone but still pushes
     * and redraws.
     */
    private void loadPresetAt(int position)
    {
        boolean loaded = presetCursor.moveToPosition(position);
        if(loaded)
        {
            showPresetName(presetCursor.getString(presetCursor.getColumnIndex("NAME")));
            band1SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_1")));
            band2SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_2")));
            band3SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_3")));
            band4SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_4")));
            band5SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_5")));
            band6SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_6")));
            band7SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_7")));
            band8SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_8")));
            preAmpSeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("POWER")));
            activePreset=position;
            selectedPreset=position;
        }

        // The push runs before the save, so the band levels passed to save are those of the row
        // just loaded.
        pushBandsToService();
        if(loaded)
                    equalizerEngine.save(getActivity(), preAmpSeekBar.getProgress(), band1Level, band2Level, band3Level,
                            band4Level, band5Level, band6Level, band7Level, band8Level,bassSeekBar.getProgress(),
                            trebleSeekBar.getProgress(), balanceSeekBar.getProgress(),position);
        // graphView is still null during onCreateView, until onResume or the first drag creates
        // it.
        if(graphView!=null)
        graphView.refreshGraph();
    }

    /**
     * Shared by all twelve bars, which it tells apart by view id.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // Only user drags act here. Programmatic setProgress calls, including the clamps
            // below, arrive with fromUser false and are ignored.
            if (fromUser)
            {
                Log.i("eq", "seekBarChangeListener");
                // Every user move recomputes the levels and sends them at once.
                pushBandsToService();
                // Wrapped because graphView may not exist yet.
                try{
                    graphView.refreshGraph();
                } catch (Exception x) {}
                // Keeps bass and treble within max/20 of both ends, so a max of 2000 limits the
                // bar to 100..1900. Each rule applies only to the bar being dragged.
                if (bassSeekBar.getProgress()>(bassSeekBar.getMax()-(bassSeekBar.getMax()/20)) &&
                        seekBar.getId() == bassSeekBar.getId())
                    bassSeekBar.setProgress(bassSeekBar.getMax()-(bassSeekBar.getMax()/20));

                if (bassSeekBar.getProgress()<bassSeekBar.getMax()/20 && seekBar.getId() == bassSeekBar.getId())
                    bassSeekBar.setProgress(bassSeekBar.getMax()/20);

                if (trebleSeekBar.getProgress()>(trebleSeekBar.getMax()-(trebleSeekBar.getMax()/20))
                        && seekBar.getId() == trebleSeekBar.getId())
                    trebleSeekBar.setProgress(trebleSeekBar.getMax()-(trebleSeekBar.getMax()/20));

                if (trebleSeekBar.getProgress()<trebleSeekBar.getMax()/20 && seekBar.getId() == trebleSeekBar.getId())
                    trebleSeekBar.setProgress(trebleSeekBar.getMax()/20);

                // The balance label is refreshed on every user change of any bar, not only the
                // balance bar.
                balanceValueView.setText("" + (balanceSeekBar.getProgress() - 5));

                if (seekBar.getId() == bassSeekBar.getId())
                {
                    // Integer division, so 1950 shows 19. The thumb is then placed at the
                    // progress, which the clamps above may have changed.
                    int bassProg = bassSeekBar.getProgress() / 100;
                    bassValueView.setText("" + bassProg);
                    bassSeekBar.setProgressAndThumb(bassSeekBar.getProgress());
                }
                else
                    if (seekBar.getId() == trebleSeekBar.getId())
                    {
                        int trebleProg = trebleSeekBar.getProgress() / 100;
                        trebleValueView.setText("" + trebleProg);
                        trebleSeekBar.setProgressAndThumb(trebleSeekBar.getProgress());
                    }
            }
        }

        // If no graph exists yet, one is created and added here, without the layout params or
        // theme listener that onResume sets.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            if (graphView == null)
            {
                graphView = new GraphView(getActivity());
                graphContainer.addView(graphView);
            }
        }

        // Releasing a band or pre-amp bar stores the current bars into the Manual preset and
        // switches to it. Releasing bass, treble or balance changes no preset.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            Log.i("eq", "onStopTrackingTouch");
            if(seekBar.getId()!=bassSeekBar.getId()&&seekBar.getId()!=trebleSeekBar.getId()&&
                    seekBar.getId()!=balanceSeekBar.getId())
            selectPreset("Manual");
        }
    };

    /**
     * Switches the equalizer on or off. It does nothing at all while MainActivity.playerService is
     * null.
     */
    private View.OnClickListener toggleListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Log.i("eq", "clickListener");
            if (MainActivity.playerService != null)
            {
                // Vibrates for the number of milliseconds the service's global setting returns.
                // Any failure there is only logged.
                try {
                    ((Vibrator) getActivity().getSystemService("vibrator"))
                            .vibrate(MainActivity.playerService.getGlobalSetting());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Turning on sends the current balance first, then updates the shared button,
                // persists the flag and pushes all bands with eqEnabled now true.
                if (!eqEnabled)
                {
                    eqEnabled = true;
                    skinStyler.bind("batton_work_eq_selector");
                    // A failed remote call asks MainActivity to reconnect to the service.
                    try {
                        MainActivity.playerService.setBalance(balanceSeekBar.getProgress(), eqEnabled);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        MainActivity.reconnectService();
                    }
                    MainActivity.setEqualizerButtonState(true);
                    CachedPrefs prefs = CachedPrefs.getInstance(getActivity());
                    prefs.putBoolean("equalizer", eqEnabled);
                    prefs.flush();
                    pushBandsToService();
                }
                else
                {
                    // Turning off persists the flag first, pushes the bands with eqEnabled false,
                    // and then re-centres the balance on the service.
                    eqEnabled = false;
                    skinStyler.bind("batton_work_eq_selector_off");
                    CachedPrefs prefs = CachedPrefs.getInstance(getActivity());
                    prefs.putBoolean("equalizer", eqEnabled);
                    prefs.flush();
                    MainActivity.setEqualizerButtonState(false);
                    pushBandsToService();
                    try {
                        // 5 is the centre position of the balance bar
                        MainActivity.playerService.setBalance(5, eqEnabled);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        MainActivity.reconnectService();
                    }
                }
            }
        }
    };
    
    /**
     * Puts the bars at 1100 and 550. If a row named Default exists, it loads that row and forces
     * the bars back to those values, whatever the row holds. It then saves with activePreset,
     * which is the Default row's position when that row was found.
     */
    private void resetToDefault()
    {
        band1SeekBar.setProgressAndThumb(1100);
        band2SeekBar.setProgressAndThumb(1100);
        band3SeekBar.setProgressAndThumb(1100);
        band4SeekBar.setProgressAndThumb(1100);
        band5SeekBar.setProgressAndThumb(1100);
        band6SeekBar.setProgressAndThumb(1100);
        band7SeekBar.setProgressAndThumb(1100);
        band8SeekBar.setProgressAndThumb(1100);
        preAmpSeekBar.setProgressAndThumb(550);
    	// Without a Default row, the bars keep the reset values and activePreset stays unchanged.
    	if(presetCursor.moveToFirst())
    	{
    		do
    		{
        		if(presetCursor.getString(presetCursor.getColumnIndex("NAME")).equals("Default"))
        		{
        			loadPresetAt(presetCursor.getPosition());
        			showPresetName(presetNames[presetCursor.getPosition()]);
                    band1SeekBar.setProgressAndThumb(1100);
                    band2SeekBar.setProgressAndThumb(1100);
                    band3SeekBar.setProgressAndThumb(1100);
                    band4SeekBar.setProgressAndThumb(1100);
                    band5SeekBar.setProgressAndThumb(1100);
                    band6SeekBar.setProgressAndThumb(1100);
                    band7SeekBar.setProgressAndThumb(1100);
                    band8SeekBar.setProgressAndThumb(1100);
                    preAmpSeekBar.setProgressAndThumb(550);
                    break;
        		}
        	}while(presetCursor.moveToNext());
    	}
        equalizerEngine.save(getActivity(), preAmpSeekBar.getProgress(), band1Level, band2Level, band3Level,band4Level,
                band5Level, band6Level, band7Level,band8Level, bassSeekBar.getProgress(),
                trebleSeekBar.getProgress(), balanceSeekBar.getProgress(), activePreset);
    }
    
    /**
     * The label that opens the preset list. showPresetName writes its text and shortens it when
     * needed.
     */
    FontTextView presetNameView;

    /**
     * Inserts a new row with the current bar values, reloads the list, then loads the last cursor
     * row. Bass, treble and balance are afterwards taken from the equalizerEngine fields, once
     * refreshPresetList has called restore().
     */
    public void saveNewPreset(String name)
    {
        // Saving first stores the current bass, treble and balance in EqualizerSettings before
        // refreshPresetList calls restore().
        equalizerEngine.save(getActivity(), preAmpSeekBar.getProgress(), band1Level, band2Level, band3Level,
                band4Level, band5Level, band6Level, band7Level, band8Level,
                bassSeekBar.getProgress(), trebleSeekBar.getProgress(),
                balanceSeekBar.getProgress(), activePreset);
    	// The arguments are bands 1-8, then pre-amp, then treble before bass, then balance.
    	presetDatabase.insertEqualizerPreset(name,band1SeekBar.getProgress(),band2SeekBar.getProgress(),
    			band3SeekBar.getProgress(),band4SeekBar.getProgress(),band5SeekBar.getProgress(),
    			band6SeekBar.getProgress(),band7SeekBar.getProgress(), band8SeekBar.getProgress(),
    			preAmpSeekBar.getProgress(),trebleSeekBar.getProgress(),bassSeekBar.getProgress(),
    			balanceSeekBar.getProgress());
    	refreshPresetList();
    	// moveToPosition(count - 1) fails only on an empty cursor.
    	if(presetCursor.moveToPosition(presetCursor.getCount()-1))
    	{
            loadPresetAt(presetCursor.getCount()-1);
            showPresetName(presetNames[presetCursor.getCount()-1]);
            band1SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_1")));
            band2SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_2")));
            band3SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_3")));
            band4SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_4")));
            band5SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_5")));
            band6SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_6")));
            band7SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_7")));
            band8SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_8")));
            preAmpSeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("POWER")));
            trebleSeekBar.setProgressAndThumb(equalizerEngine.height);
            bassSeekBar.setProgressAndThumb(equalizerEngine.bass);
            balanceSeekBar.setProgress(equalizerEngine.balance);
    	}
    }
    
    /**
     * Writes the current bars over the row with this name, reloads the list and makes that row
     * active. If no name matches, position stays 0 and row 0 is loaded; if several match, the last
     * one wins.
     */
    public void selectPreset(String name)
    {
        equalizerEngine.save(getActivity(), preAmpSeekBar.getProgress(), band1Level, band2Level, band3Level,
                band4Level, band5Level, band6Level, band7Level, band8Level,
                bassSeekBar.getProgress(), trebleSeekBar.getProgress(),
                balanceSeekBar.getProgress(), activePreset);
    	presetDatabase.updateEqualizerPreset(name,band1SeekBar.getProgress(),band2SeekBar.getProgress(),
    			band3SeekBar.getProgress(),band4SeekBar.getProgress(),band5SeekBar.getProgress(),
    			band6SeekBar.getProgress(),band7SeekBar.getProgress(),band8SeekBar.getProgress(),
    			preAmpSeekBar.getProgress(), trebleSeekBar.getProgress(), bassSeekBar.getProgress(),
    			balanceSeekBar.getProgress());
    	refreshPresetList();
    	int position=0;
    	for(int i=0;i<presetNames.length;i++)
    		if(presetNames[i].equals(name))
    			position=i;
    	if(presetCursor.moveToPosition(position))
	{
        loadPresetAt(position);
        showPresetName(presetNames[position]);

        band1SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_1")));
        band2SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_2")));
        band3SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_3")));
        band4SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_4")));
        band5SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_5")));
        band6SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_6")));
        band7SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_7")));
        band8SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_8")));

        preAmpSeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("POWER")));
        // Treble, bass and balance are taken from the engine rather than from the row.
        trebleSeekBar.setProgressAndThumb(equalizerEngine.height);
        bassSeekBar.setProgressAndThumb(equalizerEngine.bass);
        balanceSeekBar.setProgress(equalizerEngine.balance);
	}
    }
    
    /**
     * Removes the row named at selectedPreset, then reselects row 0 and reloads. The push and
     * graph refresh here come after those inside loadPresetAt, and graphView must exist by this
     * point.
     */
    public void deletePreset()
    {
        presetDatabase.deleteEqualizerPreset(presetNames[selectedPreset]);
    	selectedPreset=0;
    	refreshPresetList();
    	pushBandsToService();
    	graphView.refreshGraph();
 
    }
    
    
    /**
     * Re-reads EqualizerSettings and the preset table, rebuilds presetNames row by row, and loads
     * selectedPreset if it is still a valid row. On an empty table presetNames is empty and no bar
     * moves.
     */
    public void refreshPresetList()
    {
        Log.i("eq", "addSpinner");
        equalizerEngine.restore(getActivity());
        // The old cursor is closed before the field is replaced, because every other method reads
        // this one field.
        if (presetCursor != null) presetCursor.close();
        presetCursor = presetDatabase.getEqualizerPresets();
        presetNames = new String[presetCursor.getCount()];
        int i=0;
        if(presetCursor.moveToFirst())
        {
            do
            {
                presetNames[i] = presetCursor.getString(presetCursor.getColumnIndex("NAME"));
                i++;
            }while(presetCursor.moveToNext());
        }
        
        if(presetCursor.moveToPosition(selectedPreset))
        {
            loadPresetAt(selectedPreset);
            showPresetName(presetNames[selectedPreset]);

            band1SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_1")));
            band2SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_2")));
            band3SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_3")));
            band4SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_4")));
            band5SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_5")));
            band6SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_6")));
            band7SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_7")));
            band8SeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("EQ_8")));

            preAmpSeekBar.setProgressAndThumb(presetCursor.getInt(presetCursor.getColumnIndex("POWER")));
            // Treble and bass come from the engine rather than from the row. Balance is only
            // logged, and its bar is left as it is.
            trebleSeekBar.setProgressAndThumb(equalizerEngine.height);
            bassSeekBar.setProgressAndThumb(equalizerEngine.bass);
         	Log.i("MusixEqualizer", ""+equalizerEngine.balance);
        }
    }
    
    /**
     * Holds the saved settings. save() takes the pre-amp progress, the eight band levels, bass,
     * treble and balance progress, and a preset index, in that order.
     */
    EqualizerSettings equalizerEngine;
    /**
     * Non-null while a delayed save is queued. pushBandsToService schedules a new one only when
     * this is null, so a burst of changes within 200 ms yields one save.
     */
    Handler updateHandler;
    ResourceIds.ChangeListener themeChangeListener;
    /**
     * Static, so it is shared by every instance of this fragment.
     */
    private static Activity hostActivity;

    private boolean eqEnabled;
    ThemeBinder.ThemeIconHelper skinStyler;
    /**
     * True until onCreateView finishes. While it is true, pushBandsToService only computes levels.
     */
    private boolean initializing = true;

    /**
     * Creates the graph on the first resume with full-size params and registers it with
     * ThemeBinder for theme changes. The background is built before the view is added, because
     * onDraw scales graphBitmap.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (graphView == null)
        {
            graphView = new GraphView(getActivity());
            graphView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));

            ThemeBinder.bindWindowListener(graphView, themeChangeListener);
            themeChangeListener.getPositiveButton();
            graphContainer.addView(graphView);
        }
    }

    /**
     * Adds nothing of its own. The settings live in EqualizerSettings and CachedPrefs.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    	// Releases the preset cursor together with the fragment.
    	presetCursor.close();
    }
    
    /**
     * Turns bar progress into service values and sends them. The pre-amp offset is progress - 500,
     * and each band level is progress - 1000 plus that offset, so pre-amp 450 and band 1300 give
     * -50 and 250. Any exception, such as a null service, is caught and logged by the outer catch.
     */
    private void pushBandsToService()
    {
        try {
                bassProgress = bassSeekBar.getProgress();
                trebleProgress = trebleSeekBar.getProgress();
                balanceProgress = balanceSeekBar.getProgress();

                Log.i("eq", "changeEqualizer");

                preAmpOffset = preAmpSeekBar.getProgress() - 500;
                band1Level = band1SeekBar.getProgress() - 1000+preAmpOffset;
                band2Level = band2SeekBar.getProgress() - 1000+preAmpOffset;
                band3Level = band3SeekBar.getProgress() - 1000+preAmpOffset;
                band4Level = band4SeekBar.getProgress() - 1000+preAmpOffset;
                band5Level = band5SeekBar.getProgress() - 1000+preAmpOffset;
                band6Level = band6SeekBar.getProgress() - 1000+preAmpOffset;
                band7Level = band7SeekBar.getProgress() - 1000+preAmpOffset;
                band8Level = band8SeekBar.getProgress() - 1000+preAmpOffset;

            if(!initializing) {
                try {
                    // The service applies the value after band 8 as the balance (its volume
                    // curve, saved as "Balans"), the next as bass and the last as treble (added to
                    // the upper bands, saved as "Height").
                    MainActivity.playerService.setEqualizer(band1Level, band2Level, band3Level, band4Level, band5Level, band6Level, band7Level,
                            band8Level, balanceProgress, bassProgress, trebleProgress, eqEnabled);
                    // Balance is sent again through its own call, with the same on/off flag.
                    MainActivity.playerService.setBalance(balanceProgress, eqEnabled);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    MainActivity.reconnectService();
                }

                // The runnable reads the bars when it fires, so the last values within the 200 ms
                // window are the ones saved.
                if (updateHandler == null) {
                    updateHandler = new Handler(Looper.getMainLooper());
                    updateHandler.postDelayed(delayedSaveRunnable, 200);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the settings and records activePreset as equalizer_current for the next onCreateView.
     * It then clears updateHandler, so the next change can queue another save.
     */
    Runnable delayedSaveRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            equalizerEngine.save(getActivity(), preAmpSeekBar.getProgress(), band1Level, band2Level,
                    band3Level, band4Level, band5Level, band6Level, band7Level, band8Level,
                    bassSeekBar.getProgress(), trebleSeekBar.getProgress(),
                    balanceSeekBar.getProgress(), activePreset);
            CachedPrefs.getInstance(hostActivity).putInt("equalizer_current", activePreset);
            CachedPrefs.getInstance(hostActivity).flush();
            updateHandler = null;
        }
    };

    /**
     * Graph heights in pixels: the band level divided by 30 and truncated at indexes 1-8, and zero
     * at 0 and 9. onDraw reads only 1-8 and may clamp them in place. A level of 150 gives 5.
     */
    int[] bandHeights=new int[10];

    // Shows the preset name, shortened with "..." when it does not fit between the delete and save buttons.
    private void showPresetName(String name) {
        if (name != null) {
            presetNameView.setText(name);
            // Width between the delete button's right edge and the save button's left edge. It is
            // 0 before layout, and then nothing is measured.
            int available = saveButton.getLeft() - deleteButton.getRight();
            if (available != 0) {
                Rect bounds = new Rect();
                Paint paint = presetNameView.getPaint();
                paint.getTextBounds(name, 0, name.length(), bounds);
                // 80 pixels are kept free in addition to the text.
                if (bounds.width() + 80 > available) {
                    // Grows the prefix from 5 characters until it no longer fits, then keeps the
                    // prefix one character shorter. If 5 and 6 characters fit and 7 do not, end
                    // finishes at 8 and cut is 6, showing six characters plus "...".
                    int end = 5;
                    while (true) {
                        try {
                            paint.getTextBounds(name, 0, end, bounds);
                            end++;
                            if (bounds.width() + 80 < available) {
                                continue;
                            }
                        } catch (IndexOutOfBoundsException e) {
                            // Measuring past the end of the name throws. The catch falls through
                            // to cutting at the current end.
                            e.printStackTrace();
                        }
                        // cut is capped at name.length() - 1.
                        int cut = end - 2 >= name.length() ? name.length() - 1 : end - 2;
                        presetNameView.setText(name.substring(0, cut) + "...");
                        break;
                    }
                }
                // bounds holds the last measured text, either the full name or a prefix. The arrow
                // goes at half of (label width + text right edge + left padding - right padding)
                // plus 15, so width 300, text right 120 and equal padding give 225.
                spinnerArrow.setX((presetNameView.getWidth() + bounds.right + presetNameView.getPaddingLeft()
                        - presetNameView.getPaddingRight()) / 2 + 15);
            }
        }
    }

    /**
     * Static. It marks the equalizer as not shown in MainActivity and asks MainActivity to hide
     * the main container after a delay.
     */
    public static void resetServiceState()
    {
        MainActivity.equalizerShown = false;
        MainActivity.hideMainContainerDelayed();
    }
    
    /**
     * Draws the themed background scaled to the view, then seven curve segments joining band
     * points 1 to 8 around a zero line at half the view height.
     */
    class GraphView extends View
    {
        private Paint bitmapPaint=new Paint();
        private int graphColor = ResourceIds.getColor2("eq_graph_color");
        /**
         * graphColor is declared first, so it already holds the theme colour when this initializer
         * runs.
         */
        Paint curvePaint=new Paint(){{setStyle(Paint.Style.STROKE);setStrokeCap(Cap.ROUND);setStrokeWidth(2);setAntiAlias(true);setColor(graphColor);}};
        Bitmap scaledBitmap;
        Path curvePath=new Path();
        Point lastPoint;
        /**
         * Builds bandHeights from the band levels present at creation, in the same way as
         * refreshGraph.
         */
        public GraphView(Context context)
        {
            super(context);
            initPaints();
            bandHeights[0]=0;
            bandHeights[1] = (int) ((band1Level) / 30);
            bandHeights[2] = (int) ((band2Level) / 30);
            bandHeights[3] = (int) ((band3Level) / 30);
            bandHeights[4] = (int) ((band4Level) / 30);
            bandHeights[5] = (int) ((band5Level) / 30);
            bandHeights[6] = (int) ((band6Level) / 30);
            bandHeights[7] = (int) ((band7Level)/30);
            bandHeights[8] = (int) ((band8Level)/30);
            bandHeights[9]=0;
            invalidate();
        }

        /**
         * Changes only the paint. The caller invalidates, as themeChangeListener does.
         */
        public void setGraphColor(int color) {
            curvePaint.setColor(color);
            graphColor = color;
        }
        
        private void initPaints()
        {
            bitmapPaint.setStrokeWidth(1);
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setStrokeCap(Paint.Cap.BUTT);
            lastPoint = new Point();
        }

        /**
         * Recomputes the heights from the current band levels and requests a redraw. Every caller
         * runs pushBandsToService first, so the levels are current.
         */
        public void refreshGraph() 
        {
        	bandHeights[0]=0;
            bandHeights[1] = (int) ((band1Level) / 30);
            bandHeights[2] = (int) ((band2Level) / 30);
            bandHeights[3] = (int) ((band3Level) / 30);
            bandHeights[4] = (int) ((band4Level) / 30);
            bandHeights[5] = (int) ((band5Level) / 30);
            bandHeights[6] = (int) ((band6Level) / 30);
            bandHeights[7] = (int) ((band7Level)/30);
            bandHeights[8] = (int) ((band8Level)/30);
            bandHeights[9]=0;
            invalidate();
		}

		@Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            // A scaled copy of graphBitmap is made on every draw. This needs graphBitmap to be
            // set, which onResume ensures before adding its graph.
            scaledBitmap=Bitmap.createScaledBitmap(graphBitmap, getWidth(), getHeight(), false);

            canvas.drawBitmap(scaledBitmap,0, 0, bitmapPaint);

            curvePath.reset();
            // step is the integer segment width, so a 300 px wide view gives 42. x starts at 6 and
            // advances by (width - 12) / 7 as a float, about 41.14.
            int step=(getWidth())/7;
            int height=getHeight()/2;
            float x = 6;
            for(int pointPos=1;pointPos<=7;pointPos++)
            {
                // Heights are clamped to 10 px inside half the view height, and the clamped value
                // is written back into bandHeights. In a 200 px tall view, a height of 100 becomes
                // 90 and is drawn at y = 10.
                if(Math.abs(bandHeights[pointPos])>height-10)
                bandHeights[pointPos]=(int) Math.copySign(height-10, bandHeights[pointPos]);

                if(Math.abs(bandHeights[pointPos+1])>height-10)
                    bandHeights[pointPos+1]=(int) Math.copySign(height-10, bandHeights[pointPos+1]);

                // Screen y grows downward, so positive levels are drawn above the zero line.
                curvePath.moveTo(x,height-bandHeights[pointPos]);
                // Both control points sit half a step across, at the start and end heights. This
                // gives flat tangents at each band point, so the segments join smoothly.
                curvePath.cubicTo(step/2+x,height-bandHeights[pointPos],step/2+x,height-bandHeights[pointPos+1],
                        step+x,height-bandHeights[pointPos+1]);
               x+=(float) (getWidth()-12)/7;
            }
            canvas.drawPath(curvePath,curvePaint);
        }
    }

	/**
	 * Resets the preset table through MediaDatabase and selects row 1. It then centres balance at
	 * 5, zeroes bass, treble and their labels, pushes, and loads row 1 again.
	 */
	@Override
	public void onFinished() 
	{
		presetDatabase.resetEqualizerTable();
		selectedPreset=1;
		refreshPresetList();
		balanceSeekBar.setProgress(5);
        bassSeekBar.setProgressAndThumb(0);
        trebleSeekBar.setProgressAndThumb(0);
        balanceValueView.setText("0");
        bassValueView.setText("0");
        trebleValueView.setText("0");
		pushBandsToService();
		// Loading after the push saves row 1 as the active preset, using the values just reset.
		loadPresetAt(selectedPreset);
	}
}
