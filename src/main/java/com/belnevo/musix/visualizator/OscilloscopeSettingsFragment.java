/*
 * Settings screen for an oscilloscope-style visualizer with a live preview drawn by the inner
 * OscilloscopeView. It lets the user pick a stored preset or edit colors, glow, fill, echo,
 * darkening, transparency and graph step. Presets and the selected index live in the player
 * service. loadPresets fetches the presets into the presets list, updateControlsFromPreset pushes
 * the selected one into the controls and preview, and user edits go through saveManualPreset,
 * which writes a preset named "Manual" back. The updatingUi flag keeps programmatic control
 * changes from being saved as edits, and onDestroy writes the index back to the service and
 * CachedPrefs.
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
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.colorpickerview.dialog.ColorPickerDialogFragment;
import com.belnevo.musix.colorpickerview.view.ColorPanelView;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.i.TopBarStyler;
import com.belnevo.musix.preference.CachedPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener for the preset panel, the preset name dialog and the color picker; currentIndex indexes
 * both presets and presetNames, which loadPresets fills in the same order.
 */
public class OscilloscopeSettingsFragment extends Fragment implements PresetPanel.PresetListener, PresetNameDialog.NameSavedListener,
        ColorPickerDialogFragment.ColorSelectionCallback {

    /**
     * Wall-clock time in milliseconds of the latest onDestroy of any instance, held statically so
     * it outlives the fragment.
     */
    public static long lastDestroyTime = 0L;

    /**
     * Preview view created in onViewCreated; it reads presets.get(currentIndex) whenever
     * updatePaints is called.
     */
    OscilloscopeView oscilloscopeView;

    public static OscilloscopeSettingsFragment newInstance() {
        OscilloscopeSettingsFragment fragment = new OscilloscopeSettingsFragment();
        return fragment;
    }

    private SeekBar graphStepSeekBar;
    private SeekBar transparencySeekBar;
    private FontTextView graphStepText;
    private FontTextView transparencyText;
    private CheckBox shadowColorChb;
    private CheckBox filledChb;
    private CheckBox hasEchoChb;
    private CheckBox darkenArtChb;
    private ColorPanelView lineColorPanel;
    private ColorPanelView shadowColorPanel;
    /**
     * Position of the selected preset in presets and presetNames; loaded from prefs and then from
     * the service in onCreate.
     */
    private int currentIndex = 0;
    private List<VisualizerPreset> presets;
    private String[] presetNames;
    private MediaDatabase database;
    private PresetPanel presetPanel;
    /**
     * True while updateControlsFromPreset sets the controls, so the listeners it triggers skip
     * saveManualPreset.
     */
    private boolean updatingUi = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        database = MediaDatabase.getInstance(getActivity());

        // The saved prefs value is only a fallback; a reachable service overrides it below.
        CachedPrefs prefs = CachedPrefs.getInstance(MainActivity.currentActivity);
        currentIndex = prefs.getInt("osc_vis_current_item", 0);

        if (MainActivity.playerService != null) {
            try {
                // The service value may carry a 64 flag that onDestroy and onItemSelected add when
                // the background loader is disabled; the mask clears that bit so only the index
                // remains, e.g. 67 becomes 3.
                currentIndex = MainActivity.playerService.loadVisualizerSettings(1) & 0xFFFFFFBF;
            } catch (RemoteException e) {
                e.printStackTrace();
                MainActivity.reconnectService();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(ResourceIds.getLayoutId("vis_settings_oscilloscope"), container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        lastDestroyTime = System.currentTimeMillis();

        // presets is null if loading never finished, in which case nothing is sent to the service
        // and only the prefs index is stored.
        if (presets != null) {
            // The entry at position 1 is saved back under its own name, not the one at
            // currentIndex, with all nine fields in the order the service takes them.
            final VisualizerPreset currentPreset = presets.get(1);
            if (MainActivity.playerService != null) {
                try {
                    try {
                        MainActivity.playerService.saveOscilloscopePreset(currentPreset.name, currentPreset.barCount,
                                currentPreset.barColor, currentPreset.glow, currentPreset.mirror,
                                currentPreset.speed, currentPreset.smoothing, currentPreset.wavy, currentPreset.gradient);
                        // Stores the selection with 64 added when the background loader is
                        // disabled, e.g. index 3 is stored as 67; onCreate strips this flag again.
                        MainActivity.playerService.saveVisualizerSettings(currentIndex + (MainActivity.backgroundLoader.isEnabled() ? 0 : 64), 1);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                } catch (RemoteException e) {
                    e.printStackTrace();
                    MainActivity.reconnectService();
                }
            }
        }

        // Prefs keep the index even when the service was unreachable, for onCreate's fallback.
        CachedPrefs prefs = CachedPrefs.getInstance(MainActivity.currentActivity);
        prefs.putInt("osc_vis_current_item", currentIndex);
        prefs.flush();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        View llBackground = view.findViewById(ResourceIds.getViewId("llBackground"));
        ThemeBinder.bindBackgroundDrawable(llBackground, "background");

        ThemeBinder.bindBackgroundDrawable(view.findViewById(ResourceIds.getViewId("eq_divider")), "eq_divider");

        TopBarStyler.styleDividers(getContext(), (ViewGroup) view, "viz_divider");

        // Head texts
        ThemeBinder.bindFontTextViews(new FontTextView[] {
            (FontTextView) view.findViewById(ResourceIds.getViewId("tvSettings1")),
            (FontTextView) view.findViewById(ResourceIds.getViewId("tvSettings2")),
            (FontTextView) view.findViewById(ResourceIds.getViewId("tvSettings3")),
            (FontTextView) view.findViewById(ResourceIds.getViewId("tvSettings4")),
            (FontTextView) view.findViewById(ResourceIds.getViewId("tvSettings5")),
            (FontTextView) view.findViewById(ResourceIds.getViewId("tvSettings6")),
            (FontTextView) view.findViewById(ResourceIds.getViewId("tvSettings7"))
        }, "VisOscSettingsHeadText", view);

        ThemeBinder.bindFontTextViews(new FontTextView[] {
                (FontTextView) view.findViewById(ResourceIds.getViewId("tvSub1")),
                (FontTextView) view.findViewById(ResourceIds.getViewId("tvSub2"))
        }, "VisOscSettingsSubText", view);

        // *** SEEK BAR
        transparencySeekBar = (SeekBar) view.findViewById(ResourceIds.getViewId("transparency_sb"));
        ThemeBinder.bindSeekBarTheme(getContext(), transparencySeekBar, "SeekBarStyle");
        graphStepSeekBar = (SeekBar) view.findViewById(ResourceIds.getViewId("graph_step_sb"));
        ThemeBinder.bindSeekBarTheme(getContext(), graphStepSeekBar, "SeekBarStyle");

        transparencyText = (FontTextView) view.findViewById(ResourceIds.getViewId("transparency_tv"));
        graphStepText = (FontTextView) view.findViewById(ResourceIds.getViewId("graph_step_tv"));
        ThemeBinder.bindFontTextViews(new FontTextView[] {transparencyText, graphStepText}, "VisOscSettingsPercentText", view);

        shadowColorChb = (CheckBox) view.findViewById(ResourceIds.getViewId("shadow_color_chb"));
        ThemeBinder.bindCheckBoxButtonDrawable(shadowColorChb, "checkbox_selector");

        filledChb = (CheckBox) view.findViewById(ResourceIds.getViewId("filled_chb"));
        ThemeBinder.bindCheckBoxButtonDrawable(filledChb, "checkbox_selector");
        hasEchoChb = (CheckBox) view.findViewById(ResourceIds.getViewId("has_echo_chb"));
        ThemeBinder.bindCheckBoxButtonDrawable(hasEchoChb, "checkbox_selector");
        darkenArtChb = (CheckBox) view.findViewById(ResourceIds.getViewId("darken_art_chb"));
        ThemeBinder.bindCheckBoxButtonDrawable(darkenArtChb, "checkbox_selector");

        lineColorPanel = (ColorPanelView) view.findViewById(ResourceIds.getViewId("line_color"));
        shadowColorPanel = (ColorPanelView) view.findViewById(ResourceIds.getViewId("shadow_color"));

        presetPanel = (PresetPanel) view.findViewById(ResourceIds.getViewId("preset_panel"));
        presetPanel.setTextStyle("VisOscPresetNameText");
        presetPanel.setPresetClickListener(this);

        ImageView nextButton = (ImageView) view.findViewById(ResourceIds.getViewId("vis_next"));
        nextButton.setOnClickListener(navClickListener);
        ImageView previousButton = (ImageView) view.findViewById(ResourceIds.getViewId("vis_previous"));
        previousButton.setOnClickListener(navClickListener);
        ThemeBinder.bindImageDrawable(previousButton, "vis_previous_selector");
        ThemeBinder.bindImageDrawable(nextButton, "vis_next_selector");

        // The preview is built in code and added to the visualLayout container; it draws nothing
        // until updatePaints creates its paints.
        oscilloscopeView = new OscilloscopeView(getActivity());
        RelativeLayout visualLayout = (RelativeLayout) view.findViewById(ResourceIds.getViewId("visualLayout"));
        visualLayout.addView(oscilloscopeView);

        // Listeners are attached only after presets are loaded, so no edit can reach
        // saveManualPreset or index presets before the list exists; updateControlsFromPreset runs
        // before they are attached, so its setChecked and setProgress calls fire none of them.
        loadPresets(new Runnable() {
            @Override
            public void run() {
                updateControlsFromPreset();
                transparencySeekBar.setOnSeekBarChangeListener(seekBarListener);
                graphStepSeekBar.setOnSeekBarChangeListener(seekBarListener);

                shadowColorChb.setOnCheckedChangeListener(checkedListener);
                filledChb.setOnCheckedChangeListener(checkedListener);
                hasEchoChb.setOnCheckedChangeListener(checkedListener);
                darkenArtChb.setOnCheckedChangeListener(checkedListener);

                lineColorPanel.setOnClickListener(colorClickListener);
                shadowColorPanel.setOnClickListener(colorClickListener);

                // Posting defers the selection to a later pass of the UI thread, after the panel
                // has handled the spinner data set during loading.
                presetPanel.post(selectCurrentRunnable);
            }
        });
    }

    /**
     * Used to retry loading every 100 ms while the service is missing or failing; reset to null
     * after a successful load so a later load without a service starts a fresh retry chain.
     */
    Handler handler = null;

    /**
     * Copies the preset at currentIndex into every control; the seek bars get updateSeekBar true
     * so their progress moves too.
     */
    private void updateControlsFromPreset() {
        updatingUi = true;
        VisualizerPreset preset = presets.get(currentIndex);

        presetPanel.setSelectedItem(currentIndex);

        lineColorPanel.setColor(preset.barCount);
        shadowColorPanel.setColor(preset.barColor);
        shadowColorChb.setChecked(preset.glow);
        hasEchoChb.setChecked(preset.wavy);
        filledChb.setChecked(preset.mirror);
        darkenArtChb.setChecked(preset.gradient);

        setGraphStep(preset.smoothing, true);
        // The transparency bar shows 230 minus the stored alpha, e.g. a stored value of 200 puts
        // the bar at 30.
        setTransparency(230 - preset.speed, true);

        // Cleared before updatePaints, which reads presets directly rather than the controls.
        updatingUi = false;
        oscilloscopeView.updatePaints();
    }

    Runnable selectCurrentRunnable = new Runnable() {
        @Override
        public void run() {
            presetPanel.setSelectedItem(currentIndex);
        }
    };

    /**
     * Fetches the preset names from the service and makes sure "Manual" and "Default" both exist.
     * It then loads each preset by name and rebuilds presetNames and presets in the same order,
     * calling onLoadedCallback only on success.
     */
    private void loadPresets(final Runnable onLoadedCallback) {
        final Runnable loadRunnable = new Runnable() {
            @Override
            public void run() {
                if (MainActivity.playerService != null) {
                    try {
                        String[] values;
                        values = MainActivity.playerService.getOscilloscopePresetNames();
                        boolean hasManual = false;
                        boolean hasDefault = false;
                        // The scan stops early once both names are seen; null entries are skipped.
                        if (values != null && values.length > 0) {
                            for (String playlist : values) {
                                if (playlist != null && playlist.equals("Manual")) {
                                    hasManual = true;
                                }
                                if (playlist != null && playlist.equals("Default")) {
                                    hasDefault = true;
                                }
                                if (hasManual && hasDefault) {
                                    break;
                                }
                            }
                        }

                        // Adding the built-in presets and rereading the names makes values reflect
                        // the service's list after any additions.
                        if (!hasDefault || !hasManual) {
                            MainActivity.playerService.addBuiltInOscilloscopePresets();
                            values = MainActivity.playerService.getOscilloscopePresetNames();
                        }

                        presetNames = new String[values.length];
                        presets = new ArrayList<VisualizerPreset>();

                        for (int i = 0; i < values.length; i++) {
                            // Each preset arrives as a string array whose first element is its
                            // display name; VisualizerPreset builds the entry from the whole
                            // array.
                            String[] preset = MainActivity.playerService.loadOscilloscopePreset(values[i]);
                            presetNames[i] = preset[0];
                            presets.add(new VisualizerPreset(preset));
                        }

                        presetPanel.setSpinnerData(presetNames);

                        handler = null;

                        if (onLoadedCallback != null) {
                            onLoadedCallback.run();
                        }
                    } catch (RemoteException e) {
                        // On a remote failure the service is reconnected and this same runnable
                        // retries after 100 ms.
                        e.printStackTrace();
                        MainActivity.reconnectService();
                        if (handler == null) {
                            handler = new Handler();
                        }
                        handler.postDelayed(this, 100);
                    }
                } else {
                    handler.postDelayed(this, 100);
                }
            }
        };

        // With no service yet, the first attempt is delayed; a non-null handler means a retry
        // chain already exists, so no second one is started.
        if (MainActivity.playerService == null) {
            if (handler == null) {
                handler = new Handler();
                handler.postDelayed(loadRunnable, 100);
            }
        } else {
            loadRunnable.run();
        }
    }

    /**
     * The picker reports back through onColorSelected with the id passed here, which tells which
     * panel was tapped.
     */
    private void showColorPicker(int id, int currentColor) {
        ColorPickerDialogFragment fragment = ColorPickerDialogFragment.newInstance();
        fragment.setCallbackFragmentWithId(this, id, currentColor);
        fragment.show(getActivity().getFragmentManager(), "colorPickerTag");
    }

    View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ColorPanelView panel = (ColorPanelView) view;
            int currentColor = panel.getColor();
            showColorPicker(view.getId(), currentColor);
        }
    };

    /**
     * Steps through presets with wrap-around: with five presets, next from index 4 selects 0 and
     * previous from 0 selects 4.
     */
    View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == ResourceIds.getViewId("vis_next")) {
                if (currentIndex + 1 < presetNames.length) {
                    onItemSelected(currentIndex + 1);
                } else {
                    onItemSelected(0);
                }
            } else if (view.getId() == ResourceIds.getViewId("vis_previous")) {
                if (currentIndex - 1 < 0) {
                    onItemSelected(presetNames.length - 1);
                } else {
                    onItemSelected(currentIndex - 1);
                }
            }
        }
    };

    @Override
    public void onColorSelected(int dialogId, boolean fromTouch, int id) {
        if (fromTouch) {
            if (id == ResourceIds.getViewId("shadow_color")) {
                shadowColorPanel.setColor(dialogId);
            } else if (id == ResourceIds.getViewId("line_color")) {
                lineColorPanel.setColor(dialogId);
            }
            saveManualPreset();
        }
    }

    /**
     * Any checkbox change saves all controls as the Manual preset; saveManualPreset ignores it
     * while updatingUi is set.
     */
    CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            saveManualPreset();
        }
    };

    /**
     * Writes the current controls to the service as the preset "Manual", finds Manual's position
     * among the service's names, and replaces that entry in presets so the preview redraws from
     * it. Transparency is turned back into alpha as 230 minus progress, e.g. progress 30 stores
     * 200.
     */
    private void saveManualPreset() {
        int idx = 0;
        if (!updatingUi) {
            if (MainActivity.playerService != null) {
                try {
                    MainActivity.playerService.saveOscilloscopePreset("Manual", lineColorPanel.getColor(),
                    shadowColorPanel.getColor(), shadowColorChb.isChecked(),
                    filledChb.isChecked(), 230 - transparencySeekBar.getProgress(), graphStepSeekBar.getProgress(),
                    hasEchoChb.isChecked(), darkenArtChb.isChecked());
                    String[] values = MainActivity.playerService.getOscilloscopePresetNames();
                    idx = 0;
                    // The loop keeps the last match; idx stays 0 if no name matches or the service
                    // is missing.
                    for (int i = 0; i < values.length; i++) {
                        if (values[i] != null && values[i].equals("Manual")) {
                            idx = i;
                        }
                    }
                    // Stores selection 1 without the 64 background flag that onItemSelected may
                    // add.
                    MainActivity.playerService.saveVisualizerSettings(1, 1);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    MainActivity.reconnectService();
                }
            }
            presetPanel.setSelectedItem(idx);
            // currentIndex becomes 1 whatever idx was found, so updatePaints below reads
            // presets.get(1).
            currentIndex = 1;
            final VisualizerPreset newPreset = new VisualizerPreset("Manual", lineColorPanel.getColor(),
                    shadowColorPanel.getColor(),
                    shadowColorChb.isChecked(),
                    filledChb.isChecked(),
                    230 - transparencySeekBar.getProgress(),
                    graphStepSeekBar.getProgress(),
                    hasEchoChb.isChecked(),
                    darkenArtChb.isChecked());
            presets.set(idx, newPreset);
            oscilloscopeView.updatePaints();
        }
    }

    /**
     * Updates the percentage label of the moved bar without touching its progress, then saves all
     * controls as Manual; during updateControlsFromPreset the save is skipped because of
     * updatingUi.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (seekBar.getId() == ResourceIds.getViewId("transparency_sb")) {
                setTransparency(progress, false);
            } else if (seekBar.getId() == ResourceIds.getViewId("graph_step_sb")) {
                setGraphStep(progress, false);
            }
            saveManualPreset();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * The label shows progress as a whole percent of the bar's maximum, truncated: with a maximum
     * of 200, progress 115 gives 0.575 and shows 57%.
     */
    public void setTransparency(int progress, boolean updateSeekBar) {
        float fraction = progress / (float) transparencySeekBar.getMax();
        transparencyText.setText(((int) (fraction * 100)) + "%");
        if (updateSeekBar) {
            transparencySeekBar.setProgress(progress);
        }
    }

    /**
     * Same percent labelling for the graph step bar, whose progress becomes the preset's smoothing
     * value.
     */
    public void setGraphStep(int progress, boolean updateSeekBar) {
        float fraction = progress / (float) graphStepSeekBar.getMax();
        graphStepText.setText(((int) (fraction * 100)) + "%");
        if (updateSeekBar) {
            graphStepSeekBar.setProgress(progress);
        }
    }

    @Override
    public void onItemSelected(int index) {
        currentIndex = index;
        if (MainActivity.playerService != null) {
            try {
                MainActivity.playerService.saveVisualizerSettings(currentIndex + (MainActivity.backgroundLoader.isEnabled() ? 0 : 64), 1);
            } catch (RemoteException e) {
                e.printStackTrace();
                MainActivity.reconnectService();
            } catch (NullPointerException e) {
                e.printStackTrace();
                MainActivity.reconnectService();
            }
        }
        updateControlsFromPreset();
    }

    /**
     * Linear exact-match search in presetNames; returns -1 when the name is absent.
     */
    private int findPresetIndex(String name) {
        for (int i = 0; i < presetNames.length; i++) {
            if (presetNames[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onDelete() {
        if (currentIndex > 1) {
            if (MainActivity.playerService != null) {
                try {
                    MainActivity.playerService.removeOscilloscopePreset(presetNames[currentIndex]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    MainActivity.reconnectService();
                }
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
        // The dialog gets the current names along with this fragment as its target, and reports
        // the chosen name through onNameSaved.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        PresetNameDialog dialog = new PresetNameDialog();
        dialog.setTarget(this, presetNames);
        dialog.show(fm, "vis_edit_name");
    }

    @Override
    public void onNameSaved(String enteredName) {
        if (enteredName.equals("Default")) return;

        final VisualizerPreset preset = presets.get(currentIndex);

        if (MainActivity.playerService != null) {
            try {
                MainActivity.playerService.saveOscilloscopePreset(enteredName, preset.barCount, preset.barColor,
                        preset.glow, preset.mirror, preset.speed, preset.smoothing, preset.wavy, preset.gradient);
                MainActivity.playerService.saveVisualizerSettings(currentIndex, 1);
            } catch (RemoteException e) {
                e.printStackTrace();
                MainActivity.reconnectService();
            }
        }

        int index = findPresetIndex(enteredName);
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

    /**
     * Preview that draws waveform frames from WaveformData.frames using settings copied from the
     * current preset; width and height come from onSizeChanged and feed every coordinate.
     */
    class OscilloscopeView extends View {

        private Paint linePaint = null;
        private Paint shadowPaint = null;

        int alpha;
        int shadowColor;
        int lineColor;
        int width = 0;
        int height = 0;
        int smoothing;
        boolean glow;
        boolean filled;
        boolean wavy;
        boolean gradient;

        public OscilloscopeView(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            height = h;
            width = w;
        }

        void updatePaints() {
            // The blur mask filter set on shadowPaint is rendered through a software layer.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            VisualizerPreset preset = presets.get(currentIndex);
            // The code keeps the line color in barCount, the glow color in barColor, the alpha in
            // speed and the fill flag in mirror.
            lineColor = preset.barCount;
            shadowColor = preset.barColor;
            smoothing = preset.smoothing;
            glow = preset.glow;
            alpha = preset.speed;
            filled = preset.mirror;
            wavy = preset.wavy;
            gradient = preset.gradient;

            linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setColor(lineColor);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(2);
            linePaint.setAlpha(alpha);
            linePaint.setStrokeJoin(Paint.Join.ROUND);
            linePaint.setStrokeCap(Paint.Cap.ROUND);
            shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowPaint.setStrokeJoin(Paint.Join.ROUND);
            shadowPaint.setStrokeCap(Paint.Cap.ROUND);
            shadowPaint.setColor(shadowColor);
            shadowPaint.setStyle(Paint.Style.STROKE);
            shadowPaint.setStrokeWidth(8);
            shadowPaint.setDither(true);
            shadowPaint.setAlpha(alpha);
            shadowPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            drawScope(canvas);
        }

        /**
         * Draws an optional darkening band, then one or five wave paths, with older frames
         * fainter.
         */
        private void drawScope(Canvas canvas) {
            if (gradient) {
                // The gradient runs top to bottom from transparent through black at alpha 176 in
                // the middle back to transparent, darkening the center of the view behind the
                // waves.
                Shader shader = new LinearGradient(
                        width / 2, 0,
                        width / 2, height,
                        new int[]{Color.TRANSPARENT, Color.argb(176, 0, 0, 0), Color.TRANSPARENT}, null, Shader.TileMode.CLAMP
                );
                Paint p = new Paint();
                p.setDither(true);
                p.setShader(shader);
                canvas.drawRect(0, 0, width, height, p);
            }

            // Nothing past the gradient is drawn until updatePaints has run.
            if (linePaint == null) return;
            // With echo off only frame 4 is drawn; with echo on frames 0 to 4 are drawn in order,
            // so frame 4 lands on top.
            for (int i = (wavy ? 0 : 4); i < 5; i++) {
                Path path = buildWavePath(WaveformData.frames[i], filled);

                if (i == 4) {
                    linePaint.setAlpha(alpha);
                } else {
                    // Earlier frames fade linearly: for alpha 200, frame 0 gets 0, frame 1 gets 40
                    // and frame 3 gets 120, while frame 4 uses full alpha.
                    linePaint.setAlpha(alpha - alpha * (5 - i) / 5);
                }

                if (glow) {
                    // The glow uses the faded formula for every frame, so frame 4's glow gets 160
                    // of 200 while its line gets 200.
                    shadowPaint.setAlpha(alpha - alpha * (5 - i) / 5);
                    shadowPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
                    canvas.drawPath(path, shadowPaint);
                }
                if (filled) {
                    linePaint.setStyle(Paint.Style.FILL);
                } else {
                    linePaint.setStyle(Paint.Style.STROKE);
                }
                canvas.drawPath(path, linePaint);
            }
        }

        /**
         * Reused across calls to avoid allocating while drawing; each call overwrites the previous
         * path, so it must be drawn before the next one is built.
         */
        private Path wavePath = new Path();
        private Point prevPoint = new Point();

        /**
         * Adding 128 and narrowing to byte flips the sign bit, so -128 maps to 0, 0 to -128 and
         * 127 to -1. The result is scaled by half the height around the center, e.g. with height
         * 400, 0 gives y 0 and -1 gives 199, all in integer math.
         */
        private Path buildWavePath(byte[] dayta, boolean fill) {
            if (wavePath == null) {
                wavePath = new Path();
            }
            wavePath.reset();
            // Filled paths start and end on the center line, so close() encloses the area between
            // the wave and the middle.
            if (fill) {
                prevPoint.set(0, height / 2);
            } else {
                int waveHeight = height / 2;
                prevPoint.set(0, (new Byte((byte) (dayta[0] + 128))).intValue() * waveHeight / 128 + height / 2);
            }
            wavePath.moveTo(prevPoint.x, prevPoint.y);
            int v = 0;
            for (int i = 1; i < dayta.length; i++) {
                // Only every (51 - smoothing)th sample becomes a vertex: smoothing 50 keeps every
                // sample and smoothing 0 every 51st. Sample 0 only sets the start point of an
                // unfilled path.
                if (i % (51 - smoothing) == 0) {
                    // The integer division happens before the float conversion, e.g. width 1000,
                    // 1024 samples and i 51 give 1000*52/1024 = 50.
                    float x = (width * (i + 1) / dayta.length);
                    v = (byte) (dayta[i] + 128);
                    float y = v * (height / 2) / 128 + height / 2;
                    wavePath.lineTo(x, y);
                }
            }
            if (fill) {
                wavePath.lineTo(width, height / 2);
                wavePath.close();
            }
            return wavePath;
        }
    }
}
