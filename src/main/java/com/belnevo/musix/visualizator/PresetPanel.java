/*
 * A compound control that inflates preset_panel into itself, with a text label, an open icon, and
 * delete and save buttons. One click listener routes taps by view id. Delete asks for
 * confirmation, save forwards at once, and the label opens an anchored list of preset names.
 * Picking a name updates selectedIndex, the label text and the PresetListener. setSpinnerData must
 * supply presets before setSelectedItem or the popup can show them.
 */
package com.belnevo.musix.visualizator;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.dialogs.BaseDialog;
import com.belnevo.musix.dialogs.AnchoredDialog;
import com.belnevo.musix.overscroll.EdgeEffectListView;

public class PresetPanel extends RelativeLayout {

    private FontTextView spinnerText;
    private ImageView deleteButton;
    private ImageView saveButton;
    private ImageView spinnerIcon;
    private PresetListener presetListener;
    private String[] presets;
    private int selectedIndex = 0;
    private String textStyle = null;

    public PresetPanel(Context context) {
        super(context);
        initViews();
    }

    public PresetPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PresetPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public void setTextStyle(String style) {
        textStyle = style;
        // spinnerText is null only before initViews has run, so the style is applied at once when
        // the views exist.
        if (textStyle != null && spinnerText != null) {

            ThemeBinder.bindFontTextView(spinnerText, textStyle);

        }
    }

    private void initViews() {
        View panelView = LayoutInflater.from(getContext()).inflate(ResourceIds.getLayoutId("preset_panel"), this);
        this.spinnerText = (FontTextView) panelView.findViewById(ResourceIds.getViewId("spinner_tv"));
        if (textStyle != null) {

            ThemeBinder.bindFontTextView(spinnerText, textStyle);

        }

        ThemeBinder.bindBackgroundDrawable(spinnerText,"spinner_selector");

        this.deleteButton = (ImageView) panelView.findViewById(ResourceIds.getViewId("vis_delete_preset"));
        ThemeBinder.bindImageDrawable(deleteButton,"viz_settings_ic_delete");
        this.saveButton = (ImageView) panelView.findViewById(ResourceIds.getViewId("vis_save_preset"));
        ThemeBinder.bindImageDrawable(saveButton,"viz_settings_ic_save");

        this.spinnerIcon = (ImageView) panelView.findViewById(ResourceIds.getViewId("spinner_ic"));
        ThemeBinder.bindImageDrawable(spinnerIcon,"spinner_ic_open");

        // clickListener is a field initializer, so it is already assigned when the constructor
        // body calls initViews.
        spinnerText.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
    }

    OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ids are resolved by name on each click and compared against the tapped view, so one
            // listener serves all three views.
            if (v.getId() == ResourceIds.getViewId("vis_delete_preset")) {
                confirmDelete();
            } else if (v.getId() == ResourceIds.getViewId("vis_save_preset")) {
                savePreset();
            } else if (v.getId() == ResourceIds.getViewId("spinner_tv")) {
                showPresetPopup();
            }
        }
    };

    public void confirmDelete() {
        // Cancel runs an empty handler, and only OK reaches the listener's onDelete; with no
        // listener set, OK does nothing.
        new BaseDialog.Builder(getContext())
                .setTitle(ResourceIds.getStringId("visualizer_settings_del_title"))
                .setMessage(ResourceIds.getStringId("visualizer_settings_del_msg"))
                .setNegativeButton(ResourceIds.getStringId("alert_dialog_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setPositiveButton(ResourceIds.getStringId("alert_dialog_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (presetListener != null) {
                            presetListener.onDelete();
                        }
                    }
                })
                .create()
                .show();

    }

    public void savePreset() {
        // No confirmation step here, unlike delete.
        if (presetListener != null) {
            presetListener.onSave();
        }
    }

    public void setPresetClickListener(PresetListener listener) {
        this.presetListener = listener;
    }

    private void setSpinnerText(String str) {
        if (str != null) {
            spinnerText.setText(str);
            // Free space between the delete and save buttons; before layout both positions are 0,
            // so max is 0 and measuring is skipped.
            int max = saveButton.getLeft() - deleteButton.getRight();
            if (max != 0) {
                Rect rect = new Rect();
                Paint paint = spinnerText.getPaint();
                paint.getTextBounds(str, 0, str.length(), rect);
                // Shorten the text with an ellipsis when it does not fit between the buttons.
                if (rect.width() + 80 > max) {
                    // Grows the prefix from 5 characters and stops one past the first prefix whose
                    // width plus 80 reaches max. For example, with max 300, if 12 characters
                    // measure 225, then l ends at 13 and the first 13 characters plus "..." are
                    // shown.
                    int l = 5;
                    do {
                        paint.getTextBounds(str, 0, l, rect);
                        l++;
                    } while (rect.width() + 80 < max);
                    // Caps the cut so at least the last character is always dropped before the
                    // ellipsis is added.
                    if (l >= str.length())
                        l = str.length() - 1;
                    spinnerText.setText(str.substring(0, l) + "...");
                }
                // rect holds the bounds of the last measured text, either the full string or the
                // truncated prefix. With width 400, rect.right 200 and equal paddings, the icon
                // lands at 315.
                spinnerIcon.setX((int) ((spinnerText.getWidth() + rect.right + spinnerText.getPaddingLeft() - spinnerText.getPaddingRight()) / 2) + 15);
            }
        }
    }

    public void setSpinnerData(String[] data) {
        this.presets = data;
    }

    public void setSelectedItem(int position) {
        // A null array or a position at or past its end leaves both the selection and the label
        // unchanged.
        if (presets != null && presets.length > position) {
            selectedIndex = position;
            setSpinnerText(presets[position]);
        }
    }

    private void showPresetPopup() {
        final AnchoredDialog Popup = new AnchoredDialog(getContext());
        // A new adapter and list are built on every open, with the current selectedIndex marked.
        VisualizerSpinnerAdapter adapter = new VisualizerSpinnerAdapter(getContext(), ResourceIds.getLayoutId("visualizator_spinner"), presets);
        EdgeEffectListView listView = new EdgeEffectListView(getContext());
        listView.setEdgeEffectColor(ResourceIds.getColor2("over_scroll"));
        listView.setSelector(ResourceIds.getDrawable2("dialog_item_selector"));
        adapter.setSelectedPosition(selectedIndex);
        listView.setAdapter(adapter);
        listView.setDivider(ResourceIds.getDrawable2("menu_divider"));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener is told before the label changes, and the popup closes last; Popup
                // is final so this handler can dismiss it.
                selectedIndex = position;
                if (presetListener != null) {
                    presetListener.onItemSelected(position);
                }
                setSpinnerText(presets[position]);
                Popup.dismissAnchored();
            }
        });
        Popup.showAnchored(listView).show();
    }

    /**
     * Package-private callbacks for delete (after confirmation), save, and picking a preset by its
     * index in presets.
     */
    interface PresetListener {
        void onDelete();

        void onSave();

        void onItemSelected(int position);
    }

}
