/*
 * A settings screen for the spectrum visualizer. It loads named presets from the media database
 * into VisualizerSettings objects, shows the selected one through seek bars, check boxes and six
 * color panels, and draws a live sample in SpectrumView. A user change first copies the current
 * values into the row named "Manual" and makes that row current, so the edit lands on Manual. The
 * flags updatingUi and applyingPreset are raised while code fills the views, so listeners that
 * fire from those setters don't redirect to Manual. On pause the position goes to preferences and
 * the player service; on destroy the view values are copied into VisualizerConfig's static fields.
 */
package com.belnevo.musix.visualizator;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.belnevo.musix.CustomToast;
import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.colorpickerview.dialog.ColorPickerDialogFragment;
import com.belnevo.musix.colorpickerview.view.ColorPanelView;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.dialogs.AnchoredDialog;
import com.belnevo.musix.dialogs.BaseDialog;
import com.belnevo.musix.i.TopBarStyler;
import com.belnevo.musix.overscroll.EdgeEffectListView;
import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.preference.CachedPrefs;

import java.util.ArrayList;

/**
 * Three callbacks come back here: MainActivity.Callback through onFinished, the color picker
 * through onColorSelected, and the name dialog through onNameSaved.
 */
public class VisualizerSettingsFragment2 extends Fragment implements MainActivity.Callback, ColorPickerDialogFragment.ColorSelectionCallback, PresetNameDialog.NameSavedListener {

	/**
	 * Time onDestroy last ran; onCreateView compares it with the current time to expire a position
	 * flagged with 0x40 after 60000 ms.
	 */
	public static long lastDestroyedMillis;
	private static final String TAG = VisualizerSettingsFragment2.class.getSimpleName();
	private SeekBar rowsSeekBar;
	private SeekBar closeSeekBar;
	private SeekBar transparencySeekBar;
	private ColorPanelView colorPanel1;
	private ColorPanelView colorPanel2;
	private ColorPanelView colorPanel3;
	private ColorPanelView colorPanel4;
	private ColorPanelView colorPanel5;
	private ColorPanelView colorPanel6;
	private CheckBox gradCheckBox;
	private CheckBox probilCheckBox;
	private FontTextView percentText;
	private FontTextView closeText;
	private FontTextView rowsText;
	private CheckBox color6CheckBox;
	private CheckBox color1CheckBox;
	private CheckBox color2CheckBox;
	private CheckBox color3CheckBox;
	private CheckBox color4CheckBox;
	private CheckBox color5CheckBox;
	private RelativeLayout spectrumContainer;
	private SpectrumView spectrumView;
	/**
	 * Which panel the open picker edits, 0 for panel 1 through 5 for panel 6; colorClickListener
	 * sets it and onColorSelected reads it.
	 */
	private short selectedColorIndex = 0;
	/**
	 * Incremented per drawn bar index in onDraw; the loop runs to bar count minus one, so the bar
	 * count must stay at most 102 to fit this array and barHeights.
	 */
	private float[] barOffsets = new float[101];
	private boolean restoredState = false;
	/**
	 * The preset the views edit and SpectrumView draws; after any user change this is the Manual
	 * entry of presets.
	 */
	private VisualizerSettings currentPreset = null;
	private MediaDatabase presetDb;
	private FontTextView presetNameText;
	private ImageView spinnerIcon;
	private ImageView saveButton;
	private ImageView deleteButton;
	/**
	 * Names in the same order as presets, rebuilt by refreshPresetList; presetIndex indexes both
	 * arrays.
	 */
	private String[] presetNames;
	private ArrayList<VisualizerSettings> presets;
	private int presetIndex = 0;
	/**
	 * Position of the row named "Manual", found by loadPresets; it stays 0 when no row has that
	 * name.
	 */
	private int manualIndex = 0;
	/**
	 * Raised by selectPreset so listeners fired by its setters skip switchToManualPreset and the
	 * two-color check.
	 */
	private boolean updatingUi = false;
	/**
	 * Raised by applyPresetToViews; switchToManualPreset does nothing while it is set.
	 */
	private boolean applyingPreset = false;
	private static Activity activity;
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
			// Calling switchToManualPreset before writing the new value lets Manual copy the old
			// values; the write below then lands on Manual.
			if (!updatingUi)
				switchToManualPreset();

			if (arg0.getId() == ResourceHelper.getViewId("viz_seekBar_rows")) {
				
				// The mode field holds the row count: 0 while rows are off, otherwise progress +
				// 6.
				currentPreset.setMode(getRowCount());
				
				rowsText.setText("" + currentPreset.getMode());

			} else if (arg0.getId() == ResourceHelper
					.getViewId("viz_seekBar_colse")) {
				
				// Progress 0 gives a bar count of 7, and the label shows 6, the number of bars
				// onDraw paints, because it loops to barCount - 1.
				currentPreset.setBarCount(7 + closeSeekBar.getProgress());
				
				closeText.setText("" + (currentPreset.getBarCount() - 1));
				
			} else if (arg0.getId() == ResourceHelper.getViewId("viz_seekBar_transpirent")){
				
				// Sensitivity holds the alpha value 255 - progress; with the maximum of 230 it
				// spans 25 to 255.
				currentPreset.setSensitivity(getTransparency());
				
				// The label scales progress 0..230 to 0..90 percent: progress 115 shows 45% while
				// the alpha is 140.
				percentText.setText((int)((transparencySeekBar.getProgress() / 230f) * 90f) + "%");
				
			}

			spectrumView.updateColors();
		}
	};

	/**
	 * Shared by color boxes 1 to 5. Each box toggles one preset flag that updateColors reads to
	 * decide whether the matching panel's color joins the gradient.
	 */
	private CompoundButton.OnCheckedChangeListener colorCheckListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			if (!updatingUi) {
				// getColorCount still reads the preset before this change. With two colors on,
				// unchecking one gives 2 - 1 = 1 < 2, so the change is undone: at least two colors
				// stay on, which LinearGradient needs. The check is skipped while
				// applyPresetToViews runs.
				if (!isChecked && !applyingPreset && getColorCount() - 1 < 2) {
					// Re-checking fires this listener again with isChecked true, which passes the
					// guard and writes true back to the preset.
					buttonView.setChecked(true);
					CustomToast.makeCustomToast(getActivity()
							.getApplicationContext(), ResourceHelper
							.getStringId("visualizer_settings_toast"),
							Toast.LENGTH_SHORT).show();
					return;
				}
				switchToManualPreset();
			}
			if (buttonView.getId() == ResourceHelper
					.getViewId("viz_checkBox_color1")) {
				
				// Box 1 maps to the smoothing flag, which updateColors treats as "use panel 1's
				// color"; boxes 2 to 5 map the same way to the flags for panels 2 to 5.
				currentPreset.setSmoothing(isChecked);
				
			} else if (buttonView.getId() == ResourceHelper
					.getViewId("viz_checkBox_color2")) {

				currentPreset.setFilled(isChecked);
				
			} else if (buttonView.getId() == ResourceHelper
					.getViewId("viz_checkBox_color3")) {
				
				currentPreset.setAnimated(isChecked);
				
			} else if (buttonView.getId() == ResourceHelper
					.getViewId("viz_checkBox_color4")) {

				currentPreset.setLooping(isChecked);
				
			} else if (buttonView.getId() == ResourceHelper
					.getViewId("viz_checkBox_color5")) {

				currentPreset.setVisible(isChecked);
				
			}

			spectrumView.updateColors();
		}
	};

	/**
	 * Each panel's label opens the picker seeded with that panel's color and records the panel
	 * index; the chosen color comes back only later, through onColorSelected.
	 */
	private View.OnClickListener colorClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v.getId() == ResourceHelper.getViewId("color_panel_6_tv")) {
				openColorPicker(colorPanel6.getColor());
				selectedColorIndex = 5;
				return;
			} else if (v.getId() == ResourceHelper
					.getViewId("color_panel_5_tv")) {
				openColorPicker(colorPanel5.getColor());
				selectedColorIndex = 4;
				return;
			} else if (v.getId() == ResourceHelper
					.getViewId("color_panel_4_tv")) {
				openColorPicker(colorPanel4.getColor());
				selectedColorIndex = 3;
				return;
			} else if (v.getId() == ResourceHelper
					.getViewId("color_panel_3_tv")) {
				openColorPicker(colorPanel3.getColor());
				selectedColorIndex = 2;
				return;
			} else if (v.getId() == ResourceHelper
					.getViewId("color_panel_2_tv")) {
				openColorPicker(colorPanel2.getColor());
				selectedColorIndex = 1;
				return;
			} else if (v.getId() == ResourceHelper
					.getViewId("color_panel_1_tv")) {
				openColorPicker(colorPanel1.getColor());
				selectedColorIndex = 0;
				return;
			}
		}
	};
	/**
	 * Rows label color read from the themed layout, so setRowsEnabled can restore it after graying
	 * the label.
	 */
	private int defaultTextColor = Color.WHITE;
	private CheckBox enableRowsCheckBox;
	/**
	 * Mirrors the rows box for onDraw, which draws segmented bars when this is true.
	 */
	private boolean rowsEnabled = false;

	public static VisualizerSettingsFragment2 newInstance() {
		return new VisualizerSettingsFragment2();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {

			restoredState = true;

		}

		// Shared database handle, used for loading, saving, deleting and resetting presets.
		presetDb = MediaDatabase.getInstance(getActivity());
		activity = getActivity();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(
				ResourceHelper.getLayoutId("vis_settings_spectrum"), container,
				false);

		ThemeBinder.bindBackgroundDrawable(
				(View) v.findViewById(ResourceHelper.getViewId("llBackground")),
				"background");
		ThemeBinder.bindBackgroundDrawable(
				(View) v.findViewById(ResourceHelper
						.getViewId("eq_divider")),
				"eq_divider");
		
		TopBarStyler.styleDividers(getContext(), (ViewGroup) v, "settings_divider" );

		percentText = ((FontTextView) v.findViewById(ResourceHelper
				.getViewId("proz")));
		closeText = ((FontTextView) v.findViewById(ResourceHelper
				.getViewId("stoub")));
		rowsText = ((FontTextView) v.findViewById(ResourceHelper
				.getViewId("radki")));
		
		ThemeBinder.bindFontTextViews(new FontTextView[]{percentText, closeText, rowsText}, "VisSpectreSettingsPercentText", v);
		
		// Read after theming, so it holds the themed color rather than the layout default.
		defaultTextColor = rowsText.getTextColors().getDefaultColor();

		colorPanel1 = (ColorPanelView) v.findViewById(ResourceHelper
				.getViewId("color_panel_1"));
		FontTextView colorPanel1TV = (FontTextView) v.findViewById(ResourceHelper
				.getViewId("color_panel_1_tv"));
		colorPanel2 = (ColorPanelView) v.findViewById(ResourceHelper
				.getViewId("color_panel_2"));
		FontTextView colorPanel2TV = (FontTextView) v.findViewById(ResourceHelper
				.getViewId("color_panel_2_tv"));
		colorPanel3 = (ColorPanelView) v.findViewById(ResourceHelper
				.getViewId("color_panel_3"));
		FontTextView colorPanel3TV = (FontTextView) v.findViewById(ResourceHelper
				.getViewId("color_panel_3_tv"));
		colorPanel4 = (ColorPanelView) v.findViewById(ResourceHelper
				.getViewId("color_panel_4"));
		FontTextView colorPanel4TV = (FontTextView) v.findViewById(ResourceHelper
				.getViewId("color_panel_4_tv"));
		colorPanel5 = (ColorPanelView) v.findViewById(ResourceHelper
				.getViewId("color_panel_5"));
		FontTextView colorPanel5TV = (FontTextView) v.findViewById(ResourceHelper
				.getViewId("color_panel_5_tv"));
		colorPanel6 = (ColorPanelView) v.findViewById(ResourceHelper
				.getViewId("color_panel_6"));
		FontTextView colorPanel6TV = (FontTextView) v.findViewById(ResourceHelper
				.getViewId("color_panel_6_tv"));
		
		ThemeBinder.bindFontTextViews(new FontTextView[]{colorPanel1TV, colorPanel2TV, colorPanel3TV, colorPanel4TV, colorPanel5TV, colorPanel6TV}, "VisSpectreColorText", v);
		
		ThemeBinder.bindFontTextViews(new FontTextView[]{(FontTextView) v.findViewById(ResourceHelper
				.getViewId("textViewVis9")),(FontTextView) v.findViewById(ResourceHelper				
		.getViewId("textViewVis8")),(FontTextView) v.findViewById(ResourceHelper				
		.getViewId("textViewVis7")),(FontTextView) v.findViewById(ResourceHelper				
		.getViewId("textViewVis6")),(FontTextView) v.findViewById(ResourceHelper		
		.getViewId("textViewVis5"))}, "VisSpectreSettingsHeadText", v);
		
		ThemeBinder.bindFontTextViews(new FontTextView[]{(FontTextView) v.findViewById(ResourceHelper
				.getViewId("textViewVis9_2")),(FontTextView) v.findViewById(ResourceHelper				
		.getViewId("textViewVis6_2"))}, "VisSpectreSettingsSubText", v);

		spectrumContainer = (RelativeLayout) v.findViewById(ResourceHelper
				.getViewId("vizualMacket"));
		spectrumView = new SpectrumView(getActivity());
		// The preview is a quarter of the screen height minus 10 px tall; attachSpectrumView adds
		// it to its container later.
		int height = getResources().getDisplayMetrics().heightPixels / 4 - 10;
		spectrumView
				.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, height));

		gradCheckBox = (CheckBox) v.findViewById(ResourceHelper
				.getViewId("viz_checkBox_Grad"));
		ThemeBinder.bindCheckBoxButtonDrawable(gradCheckBox, "checkbox_selector");
		// Toggles the enabled flag. When it is on, onDraw builds one gradient per bar from the
		// bar's top down; otherwise the whole view shares the gradient from updateColors.
		gradCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (!updatingUi)
							switchToManualPreset();

						currentPreset.setEnabled(isChecked);

						spectrumView.updateColors();

					}
				});

		color6CheckBox = (CheckBox) v.findViewById(ResourceHelper
				.getViewId("viz_checkBox_color6"));
		ThemeBinder.bindCheckBoxButtonDrawable(color6CheckBox, "checkbox_selector");

		color6CheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (!updatingUi)
							switchToManualPreset();

						// Toggles the 2 px peak markers that onDraw paints above each bar in panel
						// 6's color.
						currentPreset.setShowPeaks(isChecked);

						spectrumView.updateColors();

					}
				});
		rowsSeekBar = (SeekBar) v.findViewById(ResourceHelper
				.getViewId("viz_seekBar_rows"));
		ThemeBinder.bindSeekBarTheme(getContext(), rowsSeekBar, "SeekBarStyle");
		
		probilCheckBox = (CheckBox) v.findViewById(ResourceHelper
				.getViewId("viz_checkBox_probil"));
		ThemeBinder.bindCheckBoxButtonDrawable(probilCheckBox, "checkbox_selector");
		probilCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (!updatingUi)
							switchToManualPreset();

						// The inverted flag makes onDraw narrow each bar by 3 px and leave a 3 px
						// gap after it.
						currentPreset.setInverted(isChecked);

						spectrumView.updateColors();
					}
				});
		transparencySeekBar = (SeekBar) v.findViewById(ResourceHelper
				.getViewId("viz_seekBar_transpirent"));
		
		
		ThemeBinder.bindSeekBarTheme(getContext(), transparencySeekBar, "SeekBarStyle");
		
		// A maximum of 230 keeps getTransparency at 25 or more, so the preview colors always keep
		// some opacity.
		transparencySeekBar.setMax(230);
		
		closeSeekBar = (SeekBar) v.findViewById(ResourceHelper
				.getViewId("viz_seekBar_colse"));
		
		ThemeBinder.bindSeekBarTheme(getContext(), closeSeekBar, "SeekBarStyle");
		color1CheckBox = (CheckBox) v.findViewById(ResourceHelper
				.getViewId("viz_checkBox_color1"));
		ThemeBinder.bindCheckBoxButtonDrawable(color1CheckBox, "checkbox_selector");
		color2CheckBox = (CheckBox) v.findViewById(ResourceHelper
				.getViewId("viz_checkBox_color2"));
		ThemeBinder.bindCheckBoxButtonDrawable(color2CheckBox, "checkbox_selector");
		color3CheckBox = (CheckBox) v.findViewById(ResourceHelper
				.getViewId("viz_checkBox_color3"));
		ThemeBinder.bindCheckBoxButtonDrawable(color3CheckBox, "checkbox_selector");
		color4CheckBox = (CheckBox) v.findViewById(ResourceHelper
				.getViewId("viz_checkBox_color4"));
		ThemeBinder.bindCheckBoxButtonDrawable(color4CheckBox, "checkbox_selector");
		color5CheckBox = (CheckBox) v.findViewById(ResourceHelper
				.getViewId("viz_checkBox_color5"));
		ThemeBinder.bindCheckBoxButtonDrawable(color5CheckBox, "checkbox_selector");
		
		color1CheckBox.setBackgroundDrawable(null);
		color2CheckBox.setBackgroundDrawable(null);
		color3CheckBox.setBackgroundDrawable(null);
		color4CheckBox.setBackgroundDrawable(null);
		color5CheckBox.setBackgroundDrawable(null);
		color6CheckBox.setBackgroundDrawable(null);

		saveButton = (ImageView) v.findViewById(ResourceHelper
				.getViewId("viz_save_settings"));
		ThemeBinder.bindImageDrawable(saveButton, "viz_settings_ic_save");
		// Opens the name dialog with the current names; the entered name returns through
		// onNameSaved.
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				PresetNameDialog dialog = new PresetNameDialog();
				dialog.setTarget(VisualizerSettingsFragment2.this, presetNames);
				dialog.show(fm, "vis_edit_name");

			}
		});

		presetNameText = (FontTextView) v.findViewById(ResourceHelper
				.getViewId("spinner_tv"));
		ThemeBinder.bindBackgroundDrawable((View) presetNameText, "spinner_selector");
		ThemeBinder.bindFontTextView(presetNameText, "VisSpectrePresetNameText");

		spinnerIcon = (ImageView) v.findViewById(ResourceHelper
				.getViewId("spinner_ic"));
		ThemeBinder.bindImageDrawable(spinnerIcon, "spinner_ic_open");

		ImageView previousButton = (ImageView) v
				.findViewById(ResourceHelper.getViewId("viz_previous"));
		ThemeBinder.bindImageDrawable(previousButton, "vis_previous_selector");
		previousButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Wraps from the first preset to the last.
					if (presetIndex - 1 < 0)
						presetIndex = presetNames.length - 1;
					else
						presetIndex--;

					selectPreset(presetIndex);

					spectrumView.updateColors();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		ImageView nextButton = (ImageView) v.findViewById(ResourceHelper
				.getViewId("viz_next"));
		ThemeBinder.bindImageDrawable(nextButton, "vis_next_selector");
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Wraps from the last preset back to the first.
					if (presetIndex + 1 >= presets.size())
						presetIndex = 0;
					else
						presetIndex++;

					selectPreset(presetIndex);

					spectrumView.updateColors();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		deleteButton = (ImageView) v.findViewById(ResourceHelper
				.getViewId("viz_delete_settings"));
		ThemeBinder.bindImageDrawable(deleteButton, "viz_settings_ic_delete");
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Only presets at index 2 and above can be deleted; taps on the first two do
				// nothing.
				if (presetIndex >= 2) {
					new BaseDialog.Builder(getActivity())
							.setTitle(
									ResourceHelper
											.getStringId("visualizer_settings_del_title"))
							.setMessage(
									ResourceHelper
											.getStringId("visualizer_settings_del_msg"))
							.setNegativeButton(
									ResourceHelper
											.getStringId("alert_dialog_cancel"),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									})
							.setPositiveButton(
									ResourceHelper
											.getStringId("alert_dialog_ok"),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

											// Deletes by name, then reloads from the database,
											// rebuilds the names and selects index 0, in that
											// order, because selectPreset indexes both rebuilt
											// lists.
											presetDb.deleteVisualizatorPreset(presets
													.get(presetIndex).getName());

											presetIndex = 0;

											loadPresets();

											refreshPresetList();

											selectPreset(presetIndex);

										}
									}).create().show();

				}

			}

		});

		enableRowsCheckBox = (CheckBox) v.findViewById(ResourceHelper
				.getViewId("viz_checkBox_enable_rows"));
		ThemeBinder.bindCheckBoxButtonDrawable(enableRowsCheckBox, "checkbox_selector");

		enableRowsCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setRowsEnabled(isChecked);
					}
				});

		// On a fresh start the stored position is used only when FragmentPlayer.pendingFlag is
		// set, otherwise preset 1; after recreation the stored position is always used.
		if (savedInstanceState == null) {
			if (FragmentPlayer.pendingFlag) {
				presetIndex = CachedPrefs.getInstance(MainActivity.currentActivity).getInt("vs_settings_position", 1);
			} else {
				presetIndex = 1;
			}
		} else
			presetIndex = CachedPrefs.getInstance(MainActivity.currentActivity).getInt("vs_settings_position", 1);

		// A connected player service overrides either value with the position it stores.
		if (MainActivity.playerService != null) {
			try {
				presetIndex = MainActivity.playerService.loadVisualizerSettings(0);
			} catch (RemoteException e) {
				e.printStackTrace();
				MainActivity.reconnectService();
			}
		}

		// 0x40 marks a position that expires one minute after this screen was closed
		if ((presetIndex & 0x40) > 0)
			if (lastDestroyedMillis + 60000L < System.currentTimeMillis())
				if (!MainActivity.backgroundLoader.isProUnlocked()) {
					// Only a flagged position older than the limit, for a user without the pro
					// unlock, falls back to preset 1 and writes 1 to both stores. Example: 67
					// (index 3 plus 64) read 61 s after close resets to 1.
					presetIndex = 1;
					CachedPrefs.getInstance(MainActivity.currentActivity).putInt(
		                    "vs_settings_position", 1);
					CachedPrefs.getInstance(MainActivity.currentActivity).flush();

					if (MainActivity.playerService != null) {
						try {
							MainActivity.playerService.saveVisualizerSettings(1, 0);

						} catch (RemoteException e) {
							e.printStackTrace();
							MainActivity.reconnectService();
						}
					}
				}

		// Clears the flag so presetIndex is a plain list position: 67 becomes 3.
		presetIndex &= ~0x40;

		// Must run before attachSpectrumView and refreshPresetList, since both read presets and
		// currentPreset.
		loadPresets();

		attachSpectrumView();

		refreshPresetList();

		// Posted so it runs after layout. showPresetName returns early while the save and delete
		// buttons still report zero positions, and updateColors needs the view's real height for
		// the gradient.
		v.post(new Runnable() {

			@Override
			public void run() {

				showPresetName(presetNameText.getText().toString());

				spectrumView.updateColors();

			}
		});

		// The color, seek bar and color box listeners are attached only here, so
		// applyPresetToViews in attachSpectrumView filled those views without firing them.
		colorPanel1TV.setOnClickListener(colorClickListener);
		colorPanel2TV.setOnClickListener(colorClickListener);
		colorPanel3TV.setOnClickListener(colorClickListener);
		colorPanel4TV.setOnClickListener(colorClickListener);
		colorPanel5TV.setOnClickListener(colorClickListener);
		colorPanel6TV.setOnClickListener(colorClickListener);

		rowsSeekBar.setOnSeekBarChangeListener(seekBarListener);
		transparencySeekBar.setOnSeekBarChangeListener(seekBarListener);
		closeSeekBar.setOnSeekBarChangeListener(seekBarListener);

		color1CheckBox.setOnCheckedChangeListener(colorCheckListener);
		color2CheckBox.setOnCheckedChangeListener(colorCheckListener);
		color3CheckBox.setOnCheckedChangeListener(colorCheckListener);
		color4CheckBox.setOnCheckedChangeListener(colorCheckListener);
		color5CheckBox.setOnCheckedChangeListener(colorCheckListener);

		return v;
	}

	@Override
	public void onDestroy() {
		// Copies the view values into VisualizerConfig while the views still exist, records the
		// close time for the 0x40 expiry, and sends message 4 to the player's visualizer handler
		// when one exists.
		pushSettingsToVisualizer();
		lastDestroyedMillis = System.currentTimeMillis();
		if (FragmentPlayer.visualizerHandler != null)
			FragmentPlayer.visualizerHandler.sendEmptyMessage(4);

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * When off, grays the label, shows 0 and disables the rows bar; when on, shows progress + 6.
	 * The mode is written from the views only outside selectPreset.
	 */
	private void setRowsEnabled(boolean isChecked) {

		if (!updatingUi)
			switchToManualPreset();

		if (isChecked) {

			rowsText.setText("" + getRowCount());

			rowsText.setTextColor(defaultTextColor);

			rowsSeekBar.setEnabled(true);
			rowsEnabled = true;

		} else {
			rowsText.setText("0");
			
			rowsText.setTextColor(Color.GRAY);
			
			rowsSeekBar.setEnabled(false);
			rowsEnabled = false;
		}

		if (!updatingUi)
			currentPreset.setMode(getRowCount());

		spectrumView.updateColors();

	}

	/**
	 * Returns 0 when rows are off, otherwise 6 plus progress: progress 4 gives 10.
	 */
	private int getRowCount(){
		return !enableRowsCheckBox.isChecked() ? 0 : rowsSeekBar.getProgress() + 6; 
	}
	
	/**
	 * Inverse of getRowCount. A count of 0 unchecks the box, whose listener grays the label; any
	 * other count checks it and sets progress to count - 6, so 10 gives 4.
	 */
	private void setRowCount(int count){
		if(count == 0){
			rowsText.setText("0");
			enableRowsCheckBox.setChecked(false);
		} else {
			enableRowsCheckBox.setChecked(true);
			rowsSeekBar.setProgress(count - 6);
		}
	}
	
	/**
	 * Alpha and progress run in opposite directions: progress 55 gives 200.
	 */
	private int getTransparency(){
		return 255 - transparencySeekBar.getProgress();
	}
	
	/**
	 * Alpha 200 sets progress 55; an alpha below 25 asks for more than the maximum of 230, and
	 * SeekBar clamps it there.
	 */
	private void setTransparency(int transparency){ 
		transparencySeekBar.setProgress((255 - transparency));
	}
	
	/**
	 * Shows the name, cutting it with an ellipsis when its width plus 80 px exceeds the gap
	 * between the delete and save buttons, then places the drop-down icon after the text.
	 */
	private void showPresetName(String name) {
		
		if (name == null)
			return;
			
		presetNameText.setText(name);
		
		// The gap is 0 before layout, which is why the first call is posted from onCreateView.
		int spaceWith = saveButton.getLeft() - deleteButton.getRight();

		if (spaceWith == 0)
			return;

		Rect bounds = new Rect();
		Paint textPaint = presetNameText.getPaint();
		textPaint.getTextBounds(name, 0, name.length(), bounds);
		
		// Example: a 260 px name in a 300 px gap gives 340 > 300, so prefixes from 5 characters up
		// are measured until their width plus 80 reaches 300.
		if (bounds.width() + 80 > spaceWith) {
			int nameLen = 5;
			do {
				textPaint.getTextBounds(name, 0, nameLen, bounds);
				nameLen++;
			} while (bounds.width() + 80 < spaceWith);

			// The loop's increment leaves nameLen one past the last prefix it measured; capping at
			// length - 1 keeps at least one character replaced by the ellipsis.
			if (nameLen >= name.length())
				nameLen = name.length() - 1;

			presetNameText.setText(name.substring(0, nameLen) + "...");
		}

		// The icon's x is half of the label width plus the text's right edge and the padding
		// difference, plus 15; when the name was cut, bounds holds the last prefix measured.
		spinnerIcon
				.setX((presetNameText.getWidth()
						+ bounds.right
						+ presetNameText.getPaddingLeft() - presetNameText
						.getPaddingRight()) / 2 + 15);
	}

	/**
	 * Rebuilds presetNames from presets, shows the name at presetIndex, and rebinds the label to
	 * open an anchored list of all names with the current one marked.
	 */
	private void refreshPresetList() {

		// Add spinner items
		presetNames = new String[presets.size()];

		for (int i = 0; i < presets.size(); i++)
			presetNames[i] = presets.get(i).getName();

		showPresetName(presetNames[presetIndex]);

		presetNameText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final AnchoredDialog dialog = new AnchoredDialog(
						getActivity());
				final VisualizerSpinnerAdapter adapter = new VisualizerSpinnerAdapter(
						getActivity(), ResourceHelper
								.getLayoutId("visualizator_spinner"),
						presetNames);
				EdgeEffectListView list = new EdgeEffectListView(getActivity());
				list.setEdgeEffectColor(ResourceHelper.getColor2("over_scroll"));
				list.setSelector(ResourceHelper.getDrawable2("dialog_item_selector"));
				adapter.setSelectedPosition(presetIndex);

				list.setAdapter(adapter);
				list.setDivider(ResourceHelper.getDrawable2("menu_divider"));
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {

						// Picking from the list applies that preset through selectPreset, so no
						// switch to Manual happens.
						presetIndex = position;

						selectPreset(presetIndex);

						dialog.dismissAnchored();

					}
				});
				dialog.showAnchored(list).show();
			}
		});
	}

	/**
	 * Replaces presets with a new object per database row, mapping each column to one
	 * VisualizerSettings field; integer flags read as true only when they equal 1. With a null
	 * cursor, presets stays empty and currentPreset keeps its old object.
	 */
	private void loadPresets() {

		presets = new ArrayList<VisualizerSettings>();

		// Laden von einer Voreinstellung
		Cursor visualCursor = presetDb.getVisualizatorPresets();
		if (visualCursor != null) {
			int count = visualCursor.getCount();

			for (int i = 0; i < count; i++) {

				VisualizerSettings preset = null;

				visualCursor.moveToPosition(i);
				preset = new VisualizerSettings();
				preset.setName(visualCursor.getString(visualCursor
						.getColumnIndex("NAME")));

				// The last row named "Manual" wins if several exist.
				if (preset.getName().equals("Manual"))
					manualIndex = i;

				preset.setMode(visualCursor.getInt(visualCursor
						.getColumnIndex("Rect_Line")));
				preset.setEnabled(visualCursor.getInt(visualCursor
						.getColumnIndex("Grad_Stoub")) == 1 ? true : false);
				preset.setInverted(visualCursor.getInt(visualCursor
						.getColumnIndex("Probil_Grad")) == 1 ? true : false);
				preset.setBarCount(visualCursor.getInt(visualCursor
						.getColumnIndex("colsNumber")));
				preset.setBarWidth(visualCursor.getInt(visualCursor
						.getColumnIndex("mColor1")));
				preset.setBarGap(visualCursor.getInt(visualCursor
						.getColumnIndex("mColor2")));
				preset.setFadeSpeed(visualCursor.getInt(visualCursor
						.getColumnIndex("mColor3")));
				preset.setMinLevel(visualCursor.getInt(visualCursor
						.getColumnIndex("mColor4")));
				preset.setMaxLevel(visualCursor.getInt(visualCursor
						.getColumnIndex("mColor5")));
				preset.setColorIndex(visualCursor.getInt(visualCursor
						.getColumnIndex("mColor6")));
				preset.setSensitivity(visualCursor.getInt(visualCursor
						.getColumnIndex("mAlfa")));
				preset.setShowPeaks(visualCursor.getInt(visualCursor
						.getColumnIndex("Pic_True")) == 1 ? true : false);
				preset.setSmoothing(visualCursor.getInt(visualCursor
						.getColumnIndex("ColorTrue1")) == 1 ? true : false);
				preset.setFilled(visualCursor.getInt(visualCursor
						.getColumnIndex("ColorTrue2")) == 1 ? true : false);
				preset.setAnimated(visualCursor.getInt(visualCursor
						.getColumnIndex("ColorTrue3")) == 1 ? true : false);
				preset.setLooping(visualCursor.getInt(visualCursor
						.getColumnIndex("ColorTrue4")) == 1 ? true : false);
				preset.setVisible(visualCursor.getInt(visualCursor
						.getColumnIndex("ColorTrue5")) == 1 ? true : false);

				presets.add(preset);

			}

			// A stored position past the end of the list falls back to 0.
			if (presets.size() <= presetIndex)
				presetIndex = 0;

			// currentPreset becomes a fresh object, so unsaved edits held by the previous object
			// are dropped.
			currentPreset = presets.get(presetIndex);

			visualCursor.close();
		}

	}

	/**
	 * Pushes every field of the chosen preset into the views with updatingUi raised. Listeners
	 * that fire write the same values back into this preset and never switch to Manual.
	 */
	private void selectPreset(int presetid) {
		updatingUi = true;

		showPresetName(presetNames[presetid]);

		currentPreset = presets.get(presetid);

		setRowCount(currentPreset.getMode());
		
		gradCheckBox.setChecked( currentPreset.isEnabled() );
		
		probilCheckBox.setChecked( currentPreset.isInverted() );
		
		// Inverse of the bar count mapping: 7 bars give progress 0.
		closeSeekBar.setProgress( currentPreset.getBarCount() - 7 );

		colorPanel1.setColor( currentPreset.getBarWidth() );

		colorPanel2.setColor( currentPreset.getBarGap() );

		colorPanel3.setColor( currentPreset.getFadeSpeed() );

		colorPanel4.setColor( currentPreset.getMinLevel() );

		colorPanel5.setColor( currentPreset.getMaxLevel() );

		colorPanel6.setColor( currentPreset.getColorIndex() );
		
		setTransparency( currentPreset.getSensitivity() );

		color6CheckBox.setChecked( currentPreset.isShowPeaks() );

		color1CheckBox.setChecked( currentPreset.isSmoothing() );

		color2CheckBox.setChecked( currentPreset.isFilled() );
		
		color3CheckBox.setChecked( currentPreset.isAnimated() );

		color4CheckBox.setChecked( currentPreset.isLooping() );

		color5CheckBox.setChecked( currentPreset.isVisible() );

		// The panels show opaque colors; the sensitivity alpha is applied only in the preview.
		colorPanel1.setAlpha(255);
		colorPanel2.setAlpha(255);
		colorPanel3.setAlpha(255);
		colorPanel4.setAlpha(255);
		colorPanel5.setAlpha(255);
		colorPanel6.setAlpha(255);
		
		spectrumView.updateColors();
		
		updatingUi = false;
	}

	/**
	 * Counts the enabled flags among the five gradient colors, 0 to 5; panel 6's peak color isn't
	 * counted. updateColors sizes its color array with this.
	 */
	private int getColorCount() {
		int count = 0;

		if (currentPreset.isSmoothing())
			count++;

		if (currentPreset.isFilled())
			count++;

		if (currentPreset.isAnimated())
			count++;

		if (currentPreset.isLooping())
			count++;

		if (currentPreset.isVisible())
			count++;
		return count;
	}

	/**
	 * Like selectPreset, but raises applyingPreset instead of updatingUi. Listeners still run
	 * their bodies, switchToManualPreset does nothing, and the two-color rule is skipped, so a
	 * preset with fewer colors can still be shown.
	 */
	private void applyPresetToViews(VisualizerSettings preset) {
		applyingPreset = true;

		color1CheckBox.setChecked(preset.isSmoothing());
		color2CheckBox.setChecked(preset.isFilled());
		color3CheckBox.setChecked(preset.isAnimated());
		color4CheckBox.setChecked(preset.isLooping());
		color5CheckBox.setChecked(preset.isVisible());
		color6CheckBox.setChecked(preset.isShowPeaks());

		colorPanel1.setColor(preset.getBarWidth());
		colorPanel2.setColor(preset.getBarGap());
		colorPanel3.setColor(preset.getFadeSpeed());
		colorPanel4.setColor(preset.getMinLevel());
		colorPanel5.setColor(preset.getMaxLevel());
		colorPanel6.setColor(preset.getColorIndex());

		setTransparency( preset.getSensitivity() );
		
		closeSeekBar.setProgress(preset.getBarCount() - 7);

		setRowCount( preset.getMode() );

		percentText.setText(
				(int)(( transparencySeekBar.getProgress() / 230f) * 90f)
				+ "%");

		// Reads currentPreset, not preset; each caller here passes currentPreset.
		closeText.setText("" + (currentPreset.getBarCount() - 1));

		rowsText.setText("" + getRowCount());

		gradCheckBox.setChecked(preset.isEnabled());
		probilCheckBox.setChecked(preset.isInverted());

		// Runs after the rows box is set, so the label, bar state and rowsEnabled match it; with
		// updatingUi false it also writes the row count into the current preset's mode.
		setRowsEnabled(enableRowsCheckBox.isChecked());

		spectrumView.updateColors();
		
		applyingPreset = false;

	}

	/**
	 * Fills the views from currentPreset before the preview is added, so its first draw uses the
	 * loaded values.
	 */
	private void attachSpectrumView() {
		
		
		if (currentPreset != null)
			applyPresetToViews(currentPreset);
		
		spectrumContainer.addView(spectrumView);
		
		spectrumView.updateColors();		
		
	}

	@Override
	public void onColorSelected(int dialogId, boolean fromPresetsPanel,
			int color) {

		// Only colors from the presets panel are taken. The new color is stored in the panel and in
		// the current preset, and saving and pushing read it from the panel.
		if (!fromPresetsPanel)
			return;

		if (!updatingUi)
			switchToManualPreset();
		
		// Routes the color to the panel recorded when the picker opened, updating the panel and
		// the matching preset field; an index outside 0 to 5 changes nothing.
		switch(selectedColorIndex){
		case 0:
			colorPanel1.setColor(color);
			currentPreset.setBarWidth(color);
			break;
		case 1:
			colorPanel2.setColor(color);
			currentPreset.setBarGap(color);
			break;
		case 2:
			colorPanel3.setColor(color);
			currentPreset.setFadeSpeed(color);
			break;
		case 3:
			colorPanel4.setColor(color);
			currentPreset.setMinLevel(color);
			break;
		case 4:
			colorPanel5.setColor(color);
			currentPreset.setMaxLevel(color);
			break;
		case 5:
			colorPanel6.setColor(color);
			currentPreset.setColorIndex(color);
			break;
		}
		spectrumView.updateColors();
	}

	/**
	 * Uses the platform fragment manager, while the name dialog uses the support manager; the
	 * picker calls onColorSelected on this fragment.
	 */
	private void openColorPicker(int color) {

		ColorPickerDialogFragment ccFragment = ColorPickerDialogFragment
				.newInstance();
		ccFragment.setCallbackFragment(this, color);

		ccFragment.show(getActivity().getFragmentManager(), "colorPickerTag");

	}

	// Copies the current values into the "Manual" preset and makes it the current one
	private void switchToManualPreset(){
		// While applyPresetToViews runs this does nothing. Since each field is copied from
		// currentPreset, a call while Manual is already current copies Manual onto itself.
		if(!applyingPreset){
		showPresetName("Manual");
		// Keeps presetIndex on Manual, so onPause saves the Manual row.
		presetIndex = manualIndex;
		
		VisualizerSettings manualPreset  = presets.get(manualIndex);
			
		manualPreset.setMode(currentPreset.getMode());
		manualPreset.setEnabled(currentPreset.isEnabled());
		manualPreset.setInverted(currentPreset.isInverted());
		manualPreset.setBarCount(currentPreset.getBarCount());
		manualPreset.setBarWidth(currentPreset.getBarWidth());
		manualPreset.setBarGap(currentPreset.getBarGap());
		manualPreset.setFadeSpeed(currentPreset.getFadeSpeed());
		manualPreset.setMinLevel(currentPreset.getMinLevel());
		manualPreset.setMaxLevel(currentPreset.getMaxLevel());
		manualPreset.setColorIndex(currentPreset.getColorIndex());
		manualPreset.setSensitivity(currentPreset.getSensitivity());
		manualPreset.setShowPeaks(currentPreset.isShowPeaks());
		manualPreset.setSmoothing(currentPreset.isSmoothing());
		manualPreset.setFilled(currentPreset.isFilled());
		manualPreset.setAnimated(currentPreset.isAnimated());
		manualPreset.setLooping(currentPreset.isLooping());
		manualPreset.setVisible(currentPreset.isVisible());
		
		currentPreset = manualPreset;
		
		}
	}
	
	/**
	 * Writes the row named presetName from the view states rather than from currentPreset, except
	 * for the bar count; boxes go as 0 or 1, and the alpha as 255 minus progress.
	 */
	private void saveCurrentPreset(String presetName) {
		int gradStoub = gradCheckBox.isChecked() ? 1 : 0;
		int probilGrad = probilCheckBox.isChecked() ? 1 : 0;
		int pikTrue = color6CheckBox.isChecked() ? 1 : 0;
		int colorTrue1 = color1CheckBox.isChecked() ? 1 : 0;
		int colorTrue2 = color2CheckBox.isChecked() ? 1 : 0;
		int colorTrue3 = color3CheckBox.isChecked() ? 1 : 0;
		int colorTrue4 = color4CheckBox.isChecked() ? 1 : 0;
		int colorTrue5 = color5CheckBox.isChecked() ? 1 : 0;
		int colorsCount = currentPreset.getBarCount();
		int mColor1 = colorPanel1.getColor();
		int mColor2 = colorPanel2.getColor();
		int mColor3 = colorPanel3.getColor();
		int mColor4 = colorPanel4.getColor();
		int mColor5 = colorPanel5.getColor();
		int mColor6 = colorPanel6.getColor();
		int mAlfa = getTransparency();

		// The argument order follows the columns loadPresets reads, with the literal 1 in the
		// third place.
		presetDb.updateVisualizatorPreset(
				presetName,
				getRowCount(),
				1,
				gradStoub,
				probilGrad,
				colorsCount,
				mColor1,
				mColor2,
				mColor3,
				mColor4,
				mColor5,
				mColor6,
				mAlfa,
				pikTrue,
				colorTrue1,
				colorTrue2,
				colorTrue3,
				colorTrue4,
				colorTrue5);		
	}
	
	/**
	 * Copies the view state into VisualizerConfig's static fields. A NullPointerException is
	 * printed, and the copy stops at the field where it occurred.
	 */
	private void pushSettingsToVisualizer() {
		try {
		
		VisualizerConfig.gradientStroke = gradCheckBox.isChecked();
		VisualizerConfig.gradientShift = probilCheckBox.isChecked();
		VisualizerConfig.rectLine = getRowCount();
		// The row count is 0 or at least 6, so this is true exactly when rows are on.
		VisualizerConfig.wideLines = VisualizerConfig.rectLine - 5 > 0;
		// Columns is the number of bars drawn: a bar count of 7 gives 6.
		VisualizerConfig.columns = currentPreset.getBarCount() - 1;

		VisualizerConfig.colors[0] = colorPanel1.getColor();
		VisualizerConfig.colors[1] = colorPanel2.getColor();
		VisualizerConfig.colors[2] = colorPanel3.getColor();
		VisualizerConfig.colors[3] = colorPanel4.getColor();
		VisualizerConfig.colors[4] = colorPanel5.getColor();
		VisualizerConfig.colors[5] = colorPanel6.getColor();

		VisualizerConfig.alpha = getTransparency();
		VisualizerConfig.picture = color6CheckBox.isChecked();
		VisualizerConfig.useColor1 = color1CheckBox.isChecked();
		VisualizerConfig.useColor2 = color2CheckBox.isChecked();
		VisualizerConfig.useColor3 = color3CheckBox.isChecked();
		VisualizerConfig.useColor4 = color4CheckBox.isChecked();
		VisualizerConfig.useColor5 = color5CheckBox.isChecked();
		

		
	} catch (NullPointerException e) {		
		
		e.printStackTrace();
	}
		
	}
	
	/**
	 * Preview drawn from currentPreset and the panel colors with no audio input; bar heights
	 * follow a fixed sine curve.
	 */
	class SpectrumView extends View {
		/**
		 * Top edge of each bar, recomputed on every draw.
		 */
		private float[] barHeights = new float[101];
		private Paint gradientPaint = new Paint();
		private Paint markerPaint = new Paint();
		LinearGradient gradient;
		int[] colors;

		public SpectrumView(Context context) {
			super(context);
		}

		/**
		 * Collects the enabled colors of panels 1 to 5 in panel order, each with the preset's
		 * sensitivity as its alpha, then builds a top-to-bottom gradient across the view height.
		 */
		public void updateColors() {
			
			colors = new int[getColorCount()];
			
			int colorIndex = 0;

			if (currentPreset.isSmoothing()) {
				colors[colorIndex] = Color.argb(currentPreset.getSensitivity(), Color.red(colorPanel1.getColor()),
						Color.green(colorPanel1.getColor()), Color.blue(colorPanel1.getColor())); 
				colorIndex++;
			}

			if (currentPreset.isFilled()) {
				colors[colorIndex] = Color.argb(currentPreset.getSensitivity(), Color.red(colorPanel2.getColor()),
						Color.green(colorPanel2.getColor()), Color.blue(colorPanel2.getColor())); 
				colorIndex++;
			}

			if (currentPreset.isAnimated()) {
				
				colors[colorIndex] = Color.argb(currentPreset.getSensitivity(), Color.red(colorPanel3.getColor()),
						Color.green(colorPanel3.getColor()), Color.blue(colorPanel3.getColor())); 
				colorIndex++;
				
			}

			if (currentPreset.isLooping()) {
				colors[colorIndex] = Color.argb(currentPreset.getSensitivity(), Color.red(colorPanel4.getColor()),
						Color.green(colorPanel4.getColor()), Color.blue(colorPanel4.getColor())); 
				colorIndex++;
			}

			if (currentPreset.isVisible()){
				colors[colorIndex] = Color.argb(currentPreset.getSensitivity(), Color.red(colorPanel5.getColor()),
						Color.green(colorPanel5.getColor()), Color.blue(colorPanel5.getColor())); 
				colorIndex++;
			}

			// LinearGradient throws with fewer than two colors, so with one or none the paint
			// keeps its previous shader.
			if (colors.length > 1) {
				gradientPaint = null;
				gradientPaint = new Paint();
				gradientPaint.setAntiAlias(false);
				// Before layout getHeight is 0, which is why onCreateView calls this again from a
				// posted runnable.
				gradient = new LinearGradient(0, 0, 0, getHeight(), colors,
						null, Shader.TileMode.CLAMP);
				gradientPaint.setDither(true);
				gradientPaint.setShader(gradient);
			}
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// Stays 1 px when the bar count is 0 or less.
			float barWidth = 1;
			
			// Example: 600 px wide and 7 bars gives 600 / 6 = 100 px per bar, or 97 px plus a 3 px
			// gap when inverted.
			if (currentPreset.getBarCount() > 0)
				if (currentPreset.isInverted())
					barWidth = (float) this.getWidth()
							/ (currentPreset.getBarCount() - 1) - 3;
				else
					barWidth = (float) this.getWidth()
							/ (currentPreset.getBarCount() - 1);

			
			if (currentPreset.isShowPeaks()) {
				// Peak markers take panel 6's color at full opacity, ignoring the sensitivity
				// alpha.
				markerPaint.setColor(Color.rgb(Color.red(colorPanel6.getColor()),
						Color.green(colorPanel6.getColor()), Color.blue(colorPanel6.getColor())));
				
			}

			float angle = 0f;
			float left = 0;

			for (int i = 0; i < currentPreset.getBarCount() - 1; i++) {

				// sample sine curve, pi / 3 spread over all bars
				angle += 1.0471976f / (currentPreset
						.getBarCount() - 1);

				// The value is the bar's top edge, so a larger sine means a shorter bar. With 6
				// bars the first top sits at sin 10° ≈ 17% of the height (a bar 83% tall) and the
				// last at sin 60° ≈ 87% (a bar 13% tall).
				barHeights[i] = Math.round(Math.sin(angle) * getHeight());
				

				// Each bar gets its own gradient from 10 px above its top to the bottom, so every
				// bar shows the full color ramp.
				if (currentPreset.isEnabled()) {
					try {
						gradient = new LinearGradient(left,
								barHeights[i] - 10, left, getHeight(), colors,
								null, Shader.TileMode.CLAMP);
						gradientPaint.setDither(true);
						gradientPaint.setShader(gradient);
					} catch (Exception e) {
						
						e.printStackTrace();
					}
				}

				if (rowsEnabled){
					// Segments are mode px tall with 2 px gaps, stacked up from the bottom while
					// their lower edge is below the bar top: height 200 and mode 6 draw 194–200,
					// 186–192, and so on.
					for (int j = getHeight(); barHeights[i] < j; j -= (currentPreset
							.getMode() + 2)) {
						canvas.drawRect(left, j - currentPreset.getMode(),
								left + barWidth, j, gradientPaint);
					
					}
					
				} else  canvas.drawRect(left, barHeights[i],
							left + barWidth, getHeight(), gradientPaint);

				// Peak marker just above the bar

				if (currentPreset.isShowPeaks()) {

					// A 2 px marker starting 20 px above the bar top.
					canvas.drawRect(left, barHeights[i] - 22, left + barWidth,
							barHeights[i] - 20, markerPaint);

					
				}

				// Inverted bars advance by width plus 3, which matches the 3 px taken off
				// barWidth.
				if (currentPreset.isInverted())
					left = left + barWidth + 3;
				else
					left = left + barWidth;

				barOffsets[i] += 1;

			}
		}
	}

	@Override
	public void onNameSaved(final String presetName) {
		// The name dialog's result goes through the same path as a direct call.
		savePresetByName(presetName);
	}

	/**
	 * Rejects "Default" and the empty name. An existing name is overwritten in place and
	 * reselected; any other name is inserted as a new row.
	 */
	public void savePresetByName(String name) {
		if ( name.equals("Default")
				||  name.equals("")
				||  name == null)
			return;
		
		if (presetNames != null)
		for (int i=0 ; i < presetNames.length; i++) {

			if (presetNames[i].equals(name)) {		
				
				saveCurrentPreset(name);

				// The saved preset's position, so loadPresets makes it current and
				// refreshPresetList shows its name.
				presetIndex = i;

				loadPresets();

				refreshPresetList();
				
				return;
			}
		}
		
		// Same view-to-column mapping as saveCurrentPreset, but inserting a new row.
		int gradStoub = gradCheckBox.isChecked() ? 1 : 0;
		int probilGrad = probilCheckBox.isChecked() ? 1 : 0;
		int pikTrue = color6CheckBox.isChecked() ? 1 : 0;
		int colorTrue1 = color1CheckBox.isChecked() ? 1 : 0;
		int colorTrue2 = color2CheckBox.isChecked() ? 1 : 0;
		int colorTrue3 = color3CheckBox.isChecked() ? 1 : 0;
		int colorTrue4 = color4CheckBox.isChecked() ? 1 : 0;
		int colorTrue5 = color5CheckBox.isChecked() ? 1 : 0;
		int colorsCount = currentPreset.getBarCount();
		int mColor1 = colorPanel1.getColor();
		int mColor2 = colorPanel2.getColor();
		int mColor3 = colorPanel3.getColor();
		int mColor4 = colorPanel4.getColor();
		int mColor5 = colorPanel5.getColor();
		int mColor6 = colorPanel6.getColor();
		int mAlfa = getTransparency();

		presetDb.insertVisualizatorPreset(
				name,
				getRowCount(),
				1,
				gradStoub,
				probilGrad,
				colorsCount,
				mColor1,
				mColor2,
				mColor3,
				mColor4,
				mColor5,
				mColor6,
				mAlfa,
				pikTrue,
				colorTrue1,
				colorTrue2,
				colorTrue3,
				colorTrue4,
				colorTrue5);

		// Update the spinner
		presetIndex = presets.size();

		// presetIndex was set to the old list size, the position the new row takes when the cursor
		// lists it last; if that is out of range, loadPresets resets it to 0.
		loadPresets();

		refreshPresetList();
		
	}
	

	// Persist our current position in the preferences and the service

	private void persistPosition() {

		try {
			
			CachedPrefs preferences = CachedPrefs.getInstance(MainActivity.currentActivity);
			// Stores presetIndex plus 64 for a user without the pro unlock, otherwise the plain
			// index; onCreateView reads that 64 as the 0x40 flag. Example: index 3 stores 67 or 3.
			preferences.putInt("vs_settings_position", (MainActivity.backgroundLoader.isProUnlocked() ? 0 : 64) + presetIndex);
			preferences.flush();
		} catch (Exception e) {
					e.printStackTrace();
		}
		

		// The service gets the same value, since onCreateView prefers the service's position over
		// the preference.
		if (MainActivity.playerService != null) {
			try {
				MainActivity.playerService.saveVisualizerSettings((MainActivity.backgroundLoader.isProUnlocked() ? 0 : 64) + presetIndex, 0);
			} catch (RemoteException e) {
				e.printStackTrace();
				MainActivity.reconnectService();
			}
		}
	}

	@Override
	public void onPause() {

		super.onPause();

		// Only the Manual row is saved automatically; named presets change only through the save
		// dialog.
		if (presetIndex == manualIndex)
			saveCurrentPreset("Manual");
		
		persistPosition();
	}

	/**
	 * Resets the preset table, then reloads with position 1 and refills the views, preview and
	 * name list in that order.
	 */
	@Override
	public void onFinished() {
				
		presetDb.resetVisualizatorTable();
		
		presetIndex = 1;		
		
		loadPresets();	
		
		if (currentPreset != null) {	
			applyPresetToViews(currentPreset);
		}
		spectrumView.updateColors();		
		
		refreshPresetList();
	}

}
