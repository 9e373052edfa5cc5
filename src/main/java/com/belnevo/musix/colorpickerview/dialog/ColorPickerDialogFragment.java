/*
 * Shows a color-choosing dialog with two panels: one fixed at the starting color and one that
 * follows the picker. Before the dialog is created, the caller sets a callback owner (a fragment
 * or a context), the initial color and, optionally, an id. onCreateDialog builds the view and
 * routes picker changes to onColorChanged. The OK button sends the result through
 * ColorSelectionCallback. Whichever owner is set is cast to that interface, so it must implement
 * it.
 */
package com.belnevo.musix.colorpickerview.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.colorpickerview.view.ColorPanelView;
import com.belnevo.musix.colorpickerview.view.ColorPickerView;
import com.belnevo.musix.dialogs.BaseDialog;

public class ColorPickerDialogFragment extends DialogFragment implements ColorPickerView.OnColorChangedListener {

    private ColorPickerView colorPicker;
    private ColorPickerView.OnColorChangedListener colorChangedListener;
    private ColorPanelView oldColorPanel, newColorPanel;

    private Fragment targetFragment;
    private Context targetContext;

    /**
     * Stays 0 if no setter runs before onCreateDialog, and both panels start from it.
     */
    private int initialColor = 0;
    /**
     * Stays 0 unless setCallbackFragmentWithId is used; it is passed back unchanged so the owner
     * can tell which of its colors was edited.
     */
    private int targetId;

    private Dialog dialog;

    public interface ColorSelectionCallback {
        void onColorSelected(int color, boolean hasBeenChanged, int targetId);
    }

    public int getColor() {
        return colorPicker.getColor();
    }

    public static ColorPickerDialogFragment newInstance() {
        return new ColorPickerDialogFragment();
    }

    /**
     * The setters only store values, so they take effect only if called before onCreateDialog
     * reads them.
     */
    public void setCallbackFragment(Fragment targetFragment, int initialColor) {
        this.targetFragment = targetFragment;
        this.initialColor = initialColor;
    }

    public void setCallbackFragmentWithId(Fragment targetFragment, int targetId, int initialColor) {
        setCallbackFragment(targetFragment, initialColor);

        this.targetId = targetId;
    }

    /**
     * If a fragment is also set, confirmSelection reports to the fragment and never reaches this
     * context.
     */
    public void setCallbackContext(Context context, int initialColor) {
        this.targetContext = context;
        this.initialColor = initialColor;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View dialogView = getActivity().getLayoutInflater().inflate(ResourceIds.getLayoutId("dialog_color_picker"), null, false);

        this.colorPicker = (ColorPickerView) dialogView.findViewById(ResourceIds.getViewId("color_picker_view"));
        this.oldColorPanel = (ColorPanelView) dialogView.findViewById(ResourceIds.getViewId("color_panel_old"));
        this.newColorPanel = (ColorPanelView) dialogView.findViewById(ResourceIds.getViewId("color_panel_new"));

        // The listener is attached before setColor, so any change notification from that call
        // already reaches the new panel.
        this.colorPicker.setOnColorChangedListener(this);
        this.oldColorPanel.setColor(initialColor);
        this.colorPicker.setColor(initialColor, true);

        BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
        builder.setTitle(ResourceIds.getStringId("visualizer_settings_picker_title"));
        builder.setCustomView(dialogView);
        builder.setPositiveButton(ResourceIds.getStringId("alert_dialog_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmSelection();
            }
        });
        // Cancel just closes the dialog and no callback is made.
        builder.setNegativeButton(ResourceIds.getStringId("alert_dialog_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });

        dialog = builder.create();
        return dialog;
    }

    // Reports the picked color to whichever callback owner was set, then closes the dialog
    public void confirmSelection() {
        // The result compares the two panels, not the picker history: starting at red, moving away
        // and back to red gives false.
        boolean hasBeenChanged = newColorPanel.getColor() != oldColorPanel.getColor();

        if(targetFragment != null)
            ((ColorSelectionCallback) targetFragment).onColorSelected(getColor(), hasBeenChanged, targetId);
        else if(targetContext != null)
            ((ColorSelectionCallback) targetContext).onColorSelected(getColor(), hasBeenChanged, targetId);

        dialog.dismiss();
    }

    @Override
    public void onColorChanged(int color) {
        // This panel is what confirmSelection compares against the old panel.
        this.newColorPanel.setColor(color);

        if(colorChangedListener != null)
            colorChangedListener.onColorChanged(color);
    }
}
