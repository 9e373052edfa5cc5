/*
 * Edits the wave visualizer's presets. The fragment pulls preset names and values from
 * MainActivity.playerService, shows the selected preset in five wave colour panels, plume and
 * shadow colour panels and five check boxes, and previews it live in an inner WaveformView.
 * Presets are held as names in presetNames and as BarSettings in presets, with currentIndex
 * pointing into both, and every list load goes through loadPresets, which retries every 100 ms
 * until the service is bound. A colour choice, check box toggle or slider move rewrites the
 * service's "Manual" preset and selects it. Choosing, deleting or naming a preset ends in
 * onItemSelected, which reports the index to the service and refreshes the controls.
 */
package com.belnevo.musix.visualizator;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.colorpickerview.dialog.ColorPickerDialogFragment;
import com.belnevo.musix.colorpickerview.view.ColorPanelView;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.preference.CachedPrefs;
import com.belnevo.musix.i.TopBarStyler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves as the colour picker callback, the preset panel's listener and the name dialog's
 * listener, so every preset action comes back through this class.
 */
public class VisualizerSettingsFragment extends Fragment implements ColorPickerDialogFragment.ColorSelectionCallback, PresetPanel.PresetListener, PresetNameDialog.NameSavedListener {
	/**
	 * Preview view created in onViewCreated; it is redrawn after every control refresh and every
	 * Manual save.
	 */
	WaveformView waveformView;
	private ColorPanelView plumeColorPanel, shadowColorPanel;
	/**
	 * Indexed by wave channel: panel 0 colours the main wave, and panels 1 to 4 colour the
	 * secondary waves drawn by WaveformView.
	 */
	private ColorPanelView[] colorPanels = new ColorPanelView[5];
	private CheckBox plumeColorChb, shadowColorChb, hasPeaksChb, filledChb, darkenArtChb;
	private MediaDatabase presetHelper;
	private PresetPanel presetPanel;

	/**
	 * Parallel to presets: entry i of each describes the same service preset, in the order
	 * getWavePresetNames returned. loadPresets replaces both together.
	 */
	private String[] presetNames;
	private List<BarSettings> presets;
	/**
	 * Holds the System.currentTimeMillis value taken when an instance of this fragment was last
	 * destroyed.
	 */
	public static long lastDestroyTime;

	/**
	 * Selected preset position with the 64 flag bit cleared; it indexes presetNames and presets,
	 * and is sent to the service with bit 64 added when the background loader is disabled.
	 */
	private int currentIndex = 0;
	/**
	 * True while updateControlsFromPreset pushes preset values into the controls, so the
	 * listeners' saveManualPreset calls do nothing and loading a preset is not saved back as
	 * Manual.
	 */
	private boolean updatingUi = false;

	public static VisualizerSettingsFragment newInstance() {
		return new VisualizerSettingsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		presetHelper = MediaDatabase.getInstance(getActivity());

		currentIndex = CachedPrefs.getInstance(MainActivity.currentActivity).getInt("mwav_vis_current_item", 0);
		if (MainActivity.playerService != null)
			try {
				// The CachedPrefs value is only a fallback; when the service is bound, its stored
				// mode-2 selection wins with bit 64 masked off. Example: a stored 67 gives index
				// 3.
				currentIndex = MainActivity.playerService.loadVisualizerSettings(2) & ~64;
			} catch (RemoteException e) {
				e.printStackTrace();
				MainActivity.reconnectService();
			}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(ResourceHelper.getLayoutId("vis_settings_multiwave"), container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		lastDestroyTime = System.currentTimeMillis();

		if (MainActivity.playerService != null) {
			try {
				try {

					// Writes the current controls back under the selected preset's name. The outer
					// catch swallows any other exception raised while reading the views or
					// indexing presetNames, so execution still reaches the CachedPrefs write
					// below.
					MainActivity.playerService.saveWavePreset(presetNames[currentIndex],
							new int[]{colorPanels[0].getColor(), colorPanels[1].getColor(), colorPanels[2].getColor(), colorPanels[3].getColor(), colorPanels[4].getColor()},
							plumeColorChb.isChecked(), plumeColorPanel.getColor(),
							shadowColorChb.isChecked(), shadowColorPanel.getColor(),
							hasPeaksChb.isChecked(), filledChb.isChecked(), darkenArtChb.isChecked());

					// Bit 64 is added when the background loader is disabled, and onCreate and
					// loadPresets strip it when reading back. Example: index 2 with the loader off
					// is saved as 66.
					MainActivity.playerService.saveVisualizerSettings(currentIndex + (MainActivity.backgroundLoader.isEnabled() ? 0 : 64), 2);
				} catch (RemoteException e) {
					e.printStackTrace();
					MainActivity.reconnectService();
				}
			} catch (Exception e) {
			}
		}

		// The index is also kept locally, so onCreate has a value when the service is not bound.
		CachedPrefs prefs = CachedPrefs.getInstance(MainActivity.currentActivity);
		prefs.putInt("mwav_vis_current_item", currentIndex);
		prefs.flush();
	}

	/**
	 * Non-null once a delayed loadPresets retry has been scheduled; it is set back to null after a
	 * successful load, so a later call can schedule again.
	 */
	Handler handler = null;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		ThemeBinder.bindBackgroundDrawable(view.findViewById(ResourceHelper.getViewId("llBackground")), "background");
		ThemeBinder.bindBackgroundDrawable(view.findViewById(ResourceHelper.getViewId("eq_divider")), "eq_divider");
		ThemeBinder.bindFontTextViews(new FontTextView[]{
				(FontTextView) view.findViewById(ResourceHelper.getViewId("color_panel_1_tv")),
				(FontTextView) view.findViewById(ResourceHelper.getViewId("color_panel_2_tv")),
				(FontTextView) view.findViewById(ResourceHelper.getViewId("color_panel_3_tv")),
				(FontTextView) view.findViewById(ResourceHelper.getViewId("color_panel_4_tv")),
				(FontTextView) view.findViewById(ResourceHelper.getViewId("color_panel_5_tv"))
		}, "VisWaveColorText", view);
		ThemeBinder.bindFontTextViews(new FontTextView[]{
				(FontTextView) view.findViewById(ResourceHelper.getViewId("tvSetup1")),
				(FontTextView) view.findViewById(ResourceHelper.getViewId("tvSetup2")),
				(FontTextView) view.findViewById(ResourceHelper.getViewId("tvSetup3")),
				(FontTextView) view.findViewById(ResourceHelper.getViewId("tvSetup4")),
				(FontTextView) view.findViewById(ResourceHelper.getViewId("tvSetup5"))
		}, "VisWaveSettingsHeadText", view);
		TopBarStyler.styleDividers(getContext(), (android.view.ViewGroup) view, "viz_divider");

		// Panels are looked up by resource name, and their ids double as the viewId passed back to
		// onColorSelected.
		colorPanels[0] = (ColorPanelView) view.findViewById(ResourceHelper.getViewId("color_panel_1"));
		colorPanels[1] = (ColorPanelView) view.findViewById(ResourceHelper.getViewId("color_panel_2"));
		colorPanels[2] = (ColorPanelView) view.findViewById(ResourceHelper.getViewId("color_panel_3"));
		colorPanels[3] = (ColorPanelView) view.findViewById(ResourceHelper.getViewId("color_panel_4"));
		colorPanels[4] = (ColorPanelView) view.findViewById(ResourceHelper.getViewId("color_panel_5"));
		plumeColorChb = (CheckBox) view.findViewById(ResourceHelper.getViewId("plume_color_chb"));
		ThemeBinder.bindCheckBoxButtonDrawable(plumeColorChb, "checkbox_selector");
		plumeColorPanel = (ColorPanelView) view.findViewById(ResourceHelper.getViewId("plume_color"));
		shadowColorChb = (CheckBox) view.findViewById(ResourceHelper.getViewId("shadow_color_chb"));
		ThemeBinder.bindCheckBoxButtonDrawable(shadowColorChb, "checkbox_selector");
		shadowColorPanel = (ColorPanelView) view.findViewById(ResourceHelper.getViewId("shadow_color"));
		hasPeaksChb = (CheckBox) view.findViewById(ResourceHelper.getViewId("has_peaks_chb"));
		ThemeBinder.bindCheckBoxButtonDrawable(hasPeaksChb, "checkbox_selector");
		filledChb = (CheckBox) view.findViewById(ResourceHelper.getViewId("filled_chb"));
		ThemeBinder.bindCheckBoxButtonDrawable(filledChb, "checkbox_selector");
		darkenArtChb = (CheckBox) view.findViewById(ResourceHelper.getViewId("darken_art_chb"));
		ThemeBinder.bindCheckBoxButtonDrawable(darkenArtChb, "checkbox_selector");
		presetPanel = (PresetPanel) view.findViewById(ResourceHelper.getViewId("preset_panel"));
		presetPanel.setTextStyle("VisWavePresetNameText");
		ImageView btnNext = (ImageView) view.findViewById(ResourceHelper.getViewId("vis_next"));
		btnNext.setOnClickListener(navClickListener);
		ImageView btnPrev = (ImageView) view.findViewById(ResourceHelper.getViewId("vis_previous"));
		btnPrev.setOnClickListener(navClickListener);
		ThemeBinder.bindImageDrawable(btnPrev, "vis_previous_selector");
		ThemeBinder.bindImageDrawable(btnNext, "vis_next_selector");

		// Added in code rather than inflated; it reads the check boxes and colour panels directly
		// on each draw, which is why they are looked up above.
		waveformView = new WaveformView(getActivity());
		((RelativeLayout) view.findViewById(ResourceHelper.getViewId("visualLayout"))).addView(waveformView);

		// Listeners are attached only after the presets arrive and the controls are filled, so
		// neither the first fill nor an early press can reach saveManualPreset while presets is
		// still null.
		loadPresets(new Runnable() {

			@Override
			public void run() {
				updateControlsFromPreset();
				colorPanels[0].setOnClickListener(colorClickListener);
				colorPanels[1].setOnClickListener(colorClickListener);
				colorPanels[2].setOnClickListener(colorClickListener);
				colorPanels[3].setOnClickListener(colorClickListener);
				colorPanels[4].setOnClickListener(colorClickListener);
				plumeColorChb.setOnCheckedChangeListener(checkedListener);
				plumeColorPanel.setOnClickListener(colorClickListener);
				shadowColorChb.setOnCheckedChangeListener(checkedListener);
				shadowColorPanel.setOnClickListener(colorClickListener);
				hasPeaksChb.setOnCheckedChangeListener(checkedListener);
				filledChb.setOnCheckedChangeListener(checkedListener);
				darkenArtChb.setOnCheckedChangeListener(checkedListener);
				// Repeats the selection from a task posted to the panel, so it runs after the
				// current callback has finished.
				presetPanel.post(selectCurrentRunnable);
			}
		});
	}

	Runnable selectCurrentRunnable = new Runnable() {

		@Override
		public void run() {
			presetPanel.setSelectedItem(currentIndex);
		}
	};

	/**
	 * Requires presets to be loaded and currentIndex to be in range; it copies the cached
	 * BarSettings into every control, then redraws the preview.
	 */
	private void updateControlsFromPreset() {
		updatingUi = true;
		BarSettings settings = presets.get(currentIndex);
		presetPanel.setSelectedItem(currentIndex);
		colorPanels[0].setColor(settings.colors[0]);
		colorPanels[1].setColor(settings.colors[1]);
		colorPanels[2].setColor(settings.colors[2]);
		colorPanels[3].setColor(settings.colors[3]);
		colorPanels[4].setColor(settings.colors[4]);
		plumeColorChb.setChecked(settings.lineEnabled);
		// Controls are filled in the same order used for the saveWavePreset and BarSettings
		// constructor arguments, whatever the BarSettings field names say.
		plumeColorPanel.setColor(settings.lineWidth);
		shadowColorChb.setChecked(settings.pictureEnabled);
		shadowColorPanel.setColor(settings.frame);
		hasPeaksChb.setChecked(settings.outlineEnabled);
		filledChb.setChecked(settings.mirrored);
		darkenArtChb.setChecked(settings.shadowEnabled);

		updatingUi = false;

		waveformView.invalidateView();
	}

	/**
	 * Fetches all presets from the service and runs r once they are in place. This happens at once
	 * when the service is bound, or from a Handler retry every 100 ms until it is.
	 */
	private void loadPresets(final Runnable r) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (MainActivity.playerService != null) {
					try {
						boolean hasDefault = false;
						boolean hasManual = false;

						String[] p = MainActivity.playerService.getWavePresetNames();
						if (p != null && p.length > 0) {
							for (String s : p) {
								if (s != null && s.equals("Manual")) {
									hasManual = true;
								}
								if (s != null && s.equals("Default")) {
									hasDefault = true;
								}
							}
						}

						// Both built-in names must exist; if either is missing, the service is
						// asked to add its built-ins and the name list is fetched again.
						if (!hasDefault || !hasManual) {
							MainActivity.playerService.addBuiltInWavePresets();
							p = MainActivity.playerService.getWavePresetNames();
						}

						// Each load replaces currentIndex with the service's stored selection,
						// with bit 64 removed.
						currentIndex = MainActivity.playerService.loadVisualizerSettings(2) & ~64;
						presetNames = new String[p.length];
						presets = new ArrayList<BarSettings>();
						for (int i = 0; i < p.length; i++) {
							// Each preset comes back as a string array whose first element is its
							// display name; the whole array is handed to BarSettings.
							String[] extras = MainActivity.playerService.loadWavePreset(p[i]);
							presetNames[i] = extras[0];
							presets.add(new BarSettings(extras));
						}

						presetPanel.setSpinnerData(presetNames);
						handler = null;

						if (r != null) {
							r.run();
						}
					} catch (RemoteException e) {
						e.printStackTrace();
						MainActivity.reconnectService();
						// A failed call reconnects and schedules this same runnable again after
						// 100 ms, creating the Handler on the first failure.
						if (handler == null) {
							handler = new Handler();
						}
						handler.postDelayed(this, 100);
					}
				} else {
					// The service is still unbound on a retry, so poll again in 100 ms.
					handler.postDelayed(this, 100);
				}
			}
		};

		// Only the first call while the service is unbound schedules a poll. If handler is already
		// non-null, this request and its callback r are not scheduled.
		if (MainActivity.playerService == null) {
			if (handler == null) {
				handler = new Handler();
				handler.postDelayed(runnable, 100);
			}
		} else {
			runnable.run();
		}

	}

	/**
	 * resId identifies which panel opened the dialog and comes back as viewId in onColorSelected.
	 */
	private void showColorPicker(int resId, int color) {
		ColorPickerDialogFragment fragment = ColorPickerDialogFragment.newInstance();
		fragment.setCallbackFragmentWithId(this, resId, color);
		fragment.show(getActivity().getFragmentManager(), "colorPickerTag");

	}

	View.OnClickListener colorClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showColorPicker(v.getId(), ((ColorPanelView) v).getColor());
		}
	};

	View.OnClickListener navClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Navigation wraps around: with five presets, next from index 4 goes to 0, and
			// previous from 0 goes to 4.
			if (v.getId() == ResourceHelper.getViewId("vis_next")) {
				if (currentIndex + 1 < presetNames.length) {
					onItemSelected(currentIndex + 1);
				} else {
					onItemSelected(0);
				}
			} else if (v.getId() == ResourceHelper.getViewId("vis_previous")) {
				if (currentIndex - 1 < 0) {
					onItemSelected(presetNames.length - 1);
				} else {
					onItemSelected(currentIndex - 1);
				}
			}
		}
	};

	@Override
	public void onColorSelected(int newColor, boolean ok, int viewId) {
		// Only a confirmed choice (ok true) updates a panel. Any confirmed choice, even one whose
		// id matches no panel, is then saved as the Manual preset.
		if (ok) {
			if (viewId == ResourceHelper.getViewId("shadow_color")) {
				shadowColorPanel.setColor(newColor);
			} else if (viewId == ResourceHelper.getViewId("plume_color")) {
				plumeColorPanel.setColor(newColor);
			} else if (viewId == ResourceHelper.getViewId("color_panel_1")) {
				colorPanels[0].setColor(newColor);
			} else if (viewId == ResourceHelper.getViewId("color_panel_2")) {
				colorPanels[1].setColor(newColor);
			} else if (viewId == ResourceHelper.getViewId("color_panel_3")) {
				colorPanels[2].setColor(newColor);
			} else if (viewId == ResourceHelper.getViewId("color_panel_4")) {
				colorPanels[3].setColor(newColor);
			} else if (viewId == ResourceHelper.getViewId("color_panel_5")) {
				colorPanels[4].setColor(newColor);
			}

			saveManualPreset();
		}
	}

	/**
	 * Every toggle saves the whole control state as Manual; during updateControlsFromPreset, the
	 * updatingUi flag makes that save a no-op.
	 */
	CheckBox.OnCheckedChangeListener checkedListener = new CheckBox.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			saveManualPreset();
		}
	};

	public void setTransparency(int progress, boolean save) {

	}

	public void setGraphStep(int progress, boolean save) {

	}

	/**
	 * Routes the two slider ids to their setters with save set to false, then saves the control
	 * state as Manual like any other edit.
	 */
	SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (seekBar.getId() == ResourceHelper.getViewId("transparency_sb")) {
				setTransparency(progress, false);
			} else if (seekBar.getId() == ResourceHelper.getViewId("graph_step_sb")) {
				setGraphStep(progress, false);
			}

			saveManualPreset();
		}
	};

	/**
	 * Captures all controls into the service's Manual preset, switches the selection to it and
	 * updates the local cached copy. The whole method is skipped while updatingUi is set.
	 */
	private void saveManualPreset() {
		if (!updatingUi) {
			int realIndex = 0;
			if (MainActivity.playerService != null) {
				try {
					MainActivity.playerService.saveWavePreset("Manual",
							new int[]{colorPanels[0].getColor(), colorPanels[1].getColor(), colorPanels[2].getColor(), colorPanels[3].getColor(), colorPanels[4].getColor()},
							plumeColorChb.isChecked(), plumeColorPanel.getColor(),
							shadowColorChb.isChecked(), shadowColorPanel.getColor(),
							hasPeaksChb.isChecked(), filledChb.isChecked(), darkenArtChb.isChecked());
					// realIndex ends as the last position named Manual in the service list, or
					// stays 0 when none matches or the service is unbound.
					String[] p = MainActivity.playerService.getWavePresetNames();
					for (int i = 0; i < p.length; i++) {
						if (p[i] != null && p[i].equals("Manual")) {
							realIndex = i;
						}
					}
					// Saves selection 1 in mode 2 with no 64 flag added.
					MainActivity.playerService.saveVisualizerSettings(1, 2);
				} catch (RemoteException e) {
					e.printStackTrace();
					MainActivity.reconnectService();
				}
			}

			presetPanel.setSelectedItem(realIndex);
			// Forced to 1 whatever realIndex is, matching the 1 passed to saveVisualizerSettings above.
			currentIndex = 1;

			// The local copy is replaced too, so re-selecting Manual or redrawing the preview
			// shows these values without reloading from the service.
			BarSettings settings = new BarSettings("Manual", new int[]{colorPanels[0].getColor(), colorPanels[1].getColor(), colorPanels[2].getColor(), colorPanels[3].getColor(), colorPanels[4].getColor()},
					plumeColorChb.isChecked(), plumeColorPanel.getColor(),
					shadowColorChb.isChecked(), shadowColorPanel.getColor(),
					hasPeaksChb.isChecked(), filledChb.isChecked(), darkenArtChb.isChecked());

			presets.set(realIndex, settings);

			waveformView.invalidateView();
		}
	}

	@Override
	public void onItemSelected(int id) {
		currentIndex = id;
		if (MainActivity.playerService != null)
			try {
				try {
					MainActivity.playerService.saveVisualizerSettings(currentIndex + (MainActivity.backgroundLoader.isEnabled() ? 0 : 64), 2);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				MainActivity.reconnectService();
			}
		updateControlsFromPreset();
	}

	@Override
	public void onDelete() {
		// The first two entries cannot be deleted. After the selected one is removed, the list is
		// reloaded and entry 1 is selected.
		if (currentIndex > 1) {
			if (MainActivity.playerService != null)
				try {
					MainActivity.playerService.removeWavePreset(presetNames[currentIndex]);
				} catch (RemoteException e) {
					e.printStackTrace();
					MainActivity.reconnectService();
				}
			loadPresets(new Runnable() {

				@Override
				public void run() {
					onItemSelected(1);
				}
			});
		}
	}

	@Override
	public void onSave() {
		// The dialog receives the current names and reports its result through onNameSaved.
		FragmentManager fm = getActivity().getSupportFragmentManager();
		PresetNameDialog dialog = new PresetNameDialog();
		dialog.setTarget(this, presetNames);
		dialog.show(fm, "vis_edit_name");
	}

	@Override
	public void onNameSaved(String name) {
		// The name Default is ignored. The cached BarSettings of the selected preset is taken
		// before the control values are written under the new name.
		if (!name.equals("Default")) {
			BarSettings preset = presets.get(currentIndex);
			if (MainActivity.playerService != null)
				try {
					MainActivity.playerService.saveWavePreset(name,
							new int[]{colorPanels[0].getColor(), colorPanels[1].getColor(), colorPanels[2].getColor(), colorPanels[3].getColor(), colorPanels[4].getColor()},
							plumeColorChb.isChecked(), plumeColorPanel.getColor(),
							shadowColorChb.isChecked(), shadowColorPanel.getColor(),
							hasPeaksChb.isChecked(), filledChb.isChecked(), darkenArtChb.isChecked());
					MainActivity.playerService.saveVisualizerSettings(currentIndex, 2);
				} catch (RemoteException e) {
					e.printStackTrace();
					MainActivity.reconnectService();
				}
			// An existing name keeps its position: the captured BarSettings is stored there and
			// selected. A new name triggers a reload, after which the last entry of the list is
			// selected.
			int index = findPresetIndex(name);
			if (index >= 0) {
				presets.set(index, preset);
				onItemSelected(index);
			} else {
				loadPresets(new Runnable() {

					@Override
					public void run() {
						onItemSelected(presetNames.length - 1);
					}
				});
			}
		}
	}

	/**
	 * Exact, case-sensitive match; returns the first position found, or -1 when no name matches.
	 */
	private int findPresetIndex(String name) {
		for (int i = 0; i < presetNames.length; i++) {
			if (presetNames[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Static preview of the current controls: four secondary sine waves from channels 1 to 4, then
	 * the main wave of channel 0 with optional plume copies, glow and a darkened band, all
	 * recomputed on every draw.
	 */
	class WaveformView extends View {

		private Paint strokePaint = null;
		private Paint glowPaint = null;
		int viewHeight = 0;
		int viewWidth = 0;

		int channelCount = 5;

		Context context;
		/**
		 * Pixels per sample: the sample count is roughly width / spacing, plus an extra 15 % that
		 * is later trimmed off the left.
		 */
		int spacing = 8;

		ArrayList<Double>[] channelHistory = new ArrayList[channelCount];
		double[] channelPhase = new double[channelCount];

		double[] sampleWeights;
		byte[] sineSamples;

		public WaveformView(Context context) {

			super(context);
			this.context = context;
			// Drawn in software so the BlurMaskFilter on glowPaint is applied.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {

			super.onSizeChanged(w, h, oldw, oldh);
			viewHeight = h;
			viewWidth = w;
		}

		void invalidateView() {
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			drawWaves(canvas);
		}

		void drawWaves(Canvas canvas) {

			// Paints are created lazily on the first draw and then reused; their style, width,
			// colour and alpha are set again for each path below.
			if (strokePaint == null) {
				strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				strokePaint.setStyle(Paint.Style.STROKE);
				strokePaint.setStrokeWidth(2f);
			}

			if (glowPaint == null) {
				glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				glowPaint.setStrokeJoin(Paint.Join.ROUND);
				glowPaint.setStrokeCap(Paint.Cap.ROUND);
				glowPaint.setStyle(Paint.Style.STROKE);
				glowPaint.setStrokeWidth(8f);
				glowPaint.setDither(true);
				glowPaint.setMaskFilter(new BlurMaskFilter(10f, BlurMaskFilter.Blur.NORMAL));
			}

			// Byte table of sine values scaled to ±32, built once and kept.
			if (sineSamples == null) {
				float rad = 0;
				sineSamples = new byte[1024];
				for (int i = 0; i < sineSamples.length; i++) {
					rad += 0.0010226539f;
					sineSamples[i] = (byte) Math.round(32 * Math.sin(rad));
				}
			}

			boolean solidAreaEnabled = filledChb.isChecked();

			// Integer division happens before the 1.15 factor. Example: width 1080 gives 1080 / 8
			// = 135, and 135 * 1.15 truncates to 155 samples.
			int sampleCount = (int) (viewWidth / spacing * 1.15);

			byte[] buffer = sineSamples;

			{
				byte[] buffer2 = downsample(buffer);
				buffer = buffer2;
			}

			// Sized on the first draw and again whenever the sample count changes with the width.
			if (sampleWeights == null || sampleWeights.length != sampleCount) {
				sampleWeights = new double[sampleCount];

				// Edge taper: the first third rises from 0.1 toward about 1.1 and the last third
				// mirrors it, while the middle third is 1. Example: for 155 samples the third is
				// 51, so weight 0 is 0.1, weight 50 is about 1.07, and weights 51 to 101 are 1.
				for (int i = 0; i < sampleWeights.length / 3; i++) {
					sampleWeights[i] = (double) i / ((double) sampleWeights.length / 3) + 0.1;
				}
				for (int i = 0; i < sampleWeights.length / 3; i++) {
					sampleWeights[sampleWeights.length - i - 1] = (double) i / ((double) sampleWeights.length / 3) + 0.1;
				}
				for (int i = sampleWeights.length / 3; i < (sampleWeights.length / 3) * 2; i++) {
					sampleWeights[i] = 1f;
				}
			}

			double[][] samples = new double[channelCount][sampleCount];
			double[] amplitudes = new double[channelCount];

			for (int i = 0; i < channelCount; i++) {
				// Works out to 3 + i with five channels: 3, 4, 5, 6, 7.
				amplitudes[i] = (double) (3 + i) * 5d / (double) channelCount;
			}

			// Vertical gradient from transparent at the top, through black at alpha 176 in the
			// middle, back to transparent at the bottom; it is drawn under the waves.
			if (darkenArtChb.isChecked()) {
				LinearGradient gradient = new LinearGradient(viewWidth / 2, 0, viewWidth / 2, viewHeight, new int[]{
						0,
						Color.argb(176, 0, 0, 0),
						0
				}, null, Shader.TileMode.CLAMP);
				Paint paint = new Paint();
				paint.setDither(true);
				paint.setShader(gradient);
				canvas.drawRect(0, 0, viewWidth, viewHeight, paint);
			}

			// Secondary waves for channels 1 to 4; channel 0 is drawn after them so it sits on
			// top.
			for (int k = 1; k < amplitudes.length; k++) {
				double[] samplesLucky = samples[k];
				double lastPart = 0.1;
				for (int i = 0; i < samplesLucky.length; i++) {
					double peak = 0;

					// Peaks add a faster sine only where its magnitude is at least 0.8, which
					// gives short spikes on the wave; elsewhere peak stays 0.
					if (hasPeaksChb.isChecked()) {
						peak = Math.sin(62.800000000000004 * i / (samplesLucky.length - 1) - channelPhase[k]);
						if (Math.abs(peak) < 0.8 || amplitudes[k] < 1) {
							peak = 0;
						}
					}

					// Height scale is 127 less 8.5 per channel, times the current envelope step,
					// times a quarter of the amplitude. Example: k = 2 starts at (127 - 17) * 0.1
					// * 5 / 4 = 13.75.
					double soundGoodPos = (127 - (((double) k * 8.5))) * lastPart * (Math.abs(amplitudes[k]) / 4);
					samplesLucky[i] = (peak + Math.sin(10.99 * i / (samplesLucky.length - 1) - channelPhase[k])) * soundGoodPos;

					// At each sign change or exact zero, the envelope step lastPart is taken from
					// sampleWeights at that position. The height therefore changes only between
					// half-waves and follows the edge taper.
					if (samplesLucky[i] == 0 || (i > 0 && ((samplesLucky[i - 1] <= 0 && samplesLucky[i] >= 0) || (samplesLucky[i - 1] >= 0 && samplesLucky[i] <= 0)))) {
						//pull down
						lastPart = sampleWeights[i];
						samplesLucky[i] *= lastPart;
					}
				}

				double[] samples2;
				// Smoothing works in place, clamping keeps values within the range buildPath
				// scales for, and the first 15 % is dropped. Example: 155 samples lose 23 and keep
				// 132.
				samples2 = smoothPeaks(samplesLucky);
				samplesLucky = samples2;
				for (int i = 0; i < samplesLucky.length; i++) {
					if (samplesLucky[i] > 127) {
						samplesLucky[i] = 127;
					}

					if (samplesLucky[i] < -126) {
						samplesLucky[i] = -126;
					}
				}
				samplesLucky = Arrays.copyOfRange(samplesLucky, (int) (((double) samplesLucky.length) * 0.15), samplesLucky.length);
				Path path = buildPath(samplesLucky, solidAreaEnabled);

				// Filled mode closes each path along the centre line, so the paint must fill
				// rather than stroke.
				if (solidAreaEnabled) {
					strokePaint.setStyle(Paint.Style.FILL);
				} else {
					strokePaint.setStyle(Paint.Style.STROKE);
				}

				strokePaint.setStrokeWidth(MiscUtils.dpToPx(1.5f, context));
				strokePaint.setColor(colorPanels[k].getColor());
				strokePaint.setAlpha(104);

				// The blurred glow is drawn first, so the wave lies on top of it.
				if (shadowColorChb.isChecked()) {
					glowPaint.setColor(shadowColorPanel.getColor());
					canvas.drawPath(path, glowPaint);
				}

				canvas.drawPath(path, strokePaint);
			}

			// Main wave: one pass when filled or when the plume is off, otherwise 15 passes. Pass
			// 0 is the wave itself, and passes 1 to 14 are fainter plume copies.
			for (int k = 0; k < (solidAreaEnabled || !plumeColorChb.isChecked() ? 1 : 15); k++) {
				double[] samplesLucky = samples[0];
				double lastPart = 0.1;
				for (int i = 0; i < samplesLucky.length; i++) {

					double soundGoodPos = (Math.abs(amplitudes[0]) / 4) * (((double) (127 - (((double) k * 8.5)))) * lastPart);
					double theCorePhase = 10.99 * i / (samplesLucky.length - 1);

					double complication = 1;
					double compTop = 0;

					// Each plume copy is stretched and shifted: its phase gains k * 4.396 / 15, is
					// divided by 1.2 + k / 15, then offset by 0.942. Example: k = 5 divides by
					// about 1.53 and has an amplitude base of 127 - 42.5 = 84.5.
					if (k > 0 && k < 15) {
						compTop = k;
						complication = 1.2 + (compTop / 15d);
						theCorePhase += compTop * 4.396 / 15d;
					} else if (k >= 15) {
						compTop = (40 - k);
						complication = 1.2 + (compTop / 15d);
						theCorePhase += compTop * 4.396 / 15d;
					}

					theCorePhase /= complication;

					if (k > 0) {
						theCorePhase += 0.942;
					}

					samplesLucky[i] = Math.sin(theCorePhase - channelPhase[0]) * soundGoodPos;

					if (samplesLucky[i] == 0 || (i > 0 && ((samplesLucky[i - 1] <= 0 && samplesLucky[i] >= 0) || (samplesLucky[i - 1] >= 0 && samplesLucky[i] <= 0)))) {
						//pull down
						lastPart = sampleWeights[i];
						samplesLucky[i] *= lastPart;
					}
				}

				double[] samples2;
				samples2 = smoothPeaks(samplesLucky);
				samplesLucky = samples2;
				for (int i = 0; i < samplesLucky.length; i++) {
					if (samplesLucky[i] > 127) {
						samplesLucky[i] = 127;
					}

					if (samplesLucky[i] < -126) {
						samplesLucky[i] = -126;
					}
				}
				samplesLucky = Arrays.copyOfRange(samplesLucky, (int) (((double) samplesLucky.length) * 0.15), samplesLucky.length);
				Path path = buildPath(samplesLucky, solidAreaEnabled);

				if (solidAreaEnabled) {
					strokePaint.setStyle(Paint.Style.FILL);
				} else {
					strokePaint.setStyle(Paint.Style.STROKE);
				}

				// Pass 0 is the main wave, 2 dp wide in colour panel 0, and its glow appears only
				// in filled mode. Plume copies use the plume colour and keep the 2 dp width set on
				// pass 0.
				if (k == 0) {
					strokePaint.setStrokeWidth(MiscUtils.dpToPx(2f, context));

					strokePaint.setColor(colorPanels[0].getColor());

					if (shadowColorChb.isChecked() && filledChb.isChecked()) {
						glowPaint.setColor(shadowColorPanel.getColor());
						canvas.drawPath(path, glowPaint);
					}
				} else {
					strokePaint.setColor(plumeColorPanel.getColor());
				}

				// An outlined main wave is fully opaque. A filled main wave and the plume copies
				// use 63 - 2k, so pass 1 is 61 and pass 14 is 35.
				if (k == 0 && !solidAreaEnabled) {
					strokePaint.setAlpha(255);
				} else {
					strokePaint.setAlpha(63 - (k * 2));
				}

				canvas.drawPath(path, strokePaint);
			}
		}

		/**
		 * Shared by every buildPath call; the returned Path is reset by the next call, so it must
		 * be drawn before another is built.
		 */
		private Path wavePath = new Path();

		/**
		 * Maps a sample v to y = height / 2 + v * (height / 3) / 128, so ±128 spans a third of the
		 * height on each side. Example: height 300 and v = 64 give y = 150 + 50 = 200. Point i
		 * sits at x = width * (i + 1) / n.
		 */
		private Path buildPath(double[] samples, boolean solidAreaEnabled) {
			wavePath.reset();
			Point mPrev;
			if (solidAreaEnabled) {
				mPrev = new Point(0, viewHeight / 2);
			} else {
				mPrev = new Point(0, (int) ((float) viewHeight / 2F + (float) samples[0] * ((float) viewHeight / 3F) / 128F));
			}

			wavePath.moveTo(mPrev.x, mPrev.y);

			for (int i = 1; i < samples.length; i++) {
				float x = viewWidth * (i + 1F) / samples.length;
				float y = (float) viewHeight / 2F + (float) samples[i] * ((float) viewHeight / 3F) / 128F;

				wavePath.lineTo(x, y);
			}

			// Filled mode runs back to the centre line at the right edge and closes, enclosing the
			// area between the wave and the centre.
			if (solidAreaEnabled) {
				wavePath.lineTo(viewWidth, viewHeight / 2);
				wavePath.close();
			}

			return wavePath;
		}

		/**
		 * Keeps every second value; an odd-length input loses its last element.
		 */
		private byte[] downsample(byte[] values) {
			byte[] newBytes = new byte[values.length / 2];
			for (int i = 0; i < newBytes.length; i++) {
				newBytes[i] = values[i * 2];
			}
			return newBytes;
		}

		// Averages out sharp slope changes in place, at most five passes.
		private double[] smoothPeaks(double[] samples) {
			boolean passNoPeaks = false;
			int safeCnt = 0;
			while (!passNoPeaks && safeCnt < 5) {
				passNoPeaks = true;
				// For each triple, a1 / a2 compares the next slope with the previous one. When its
				// magnitude exceeds 0.1, the middle value becomes the neighbours' mean. Example:
				// 0, 10, 12 gives 2 / 10 = 0.2, so 10 becomes 6. A zero previous slope gives an
				// infinite ratio, which is smoothed, or NaN, which is left alone. Arrays shorter
				// than three come back unchanged.
				for (int i = 0; i < samples.length - 2; i++) {
					double a2 = (samples[i + 1] - samples[i]);
					double a1 = (samples[i + 2] - samples[i + 1]);

					if (Math.abs(a1 / a2) > 0.1) {
						samples[i + 1] = (samples[i + 2] + samples[i]) / 2;
						passNoPeaks = false;
					}
				}
				safeCnt++;
			}

			return samples;
		}
	}
}
