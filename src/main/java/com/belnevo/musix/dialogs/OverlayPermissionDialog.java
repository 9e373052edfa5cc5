/*
 * Asks the user to grant the draw-over-other-apps permission. The positive button opens the system
 * overlay-permission screen for this package and flags the request on MainActivity. Any dismissal
 * writes -1 under "skin_show_count" in shared preferences, using the activity captured when the
 * dialog was built.
 */
package com.belnevo.musix.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.belnevo.musix.AppConstants;
import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.ThemeBinder;

public class OverlayPermissionDialog extends DialogFragment {
    /**
     * Captured in onCreateDialog so onDismiss can still reach preferences; it stays null if the
     * dialog was never created.
     */
    private Activity activity;
    /**
     * Resolved when the fragment is constructed, so ResourceIds must already be usable at that
     * point.
     */
    private int titleResId = ResourceIds.getStringId("float_ask_head");

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        activity = getActivity();
        View mainGroup = inflater.inflate(ResourceIds.getLayoutId("dialog_overlay_ask"), null, false);

        FontTextView tvMessage = (FontTextView) mainGroup.findViewById(ResourceIds.getViewId("tvMainText"));
        ThemeBinder.bindFontTextView(tvMessage, "DialogNormalText");

        String title = getString(titleResId);

        setCancelable(true);
        BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setCustomView(mainGroup);
        builder.setNegativeButton(ResourceIds.getStringId("float_ask_later"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        builder.setPositiveButton(ResourceIds.getStringId("float_ask_turn_on"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The package: URI makes the settings screen open directly on this app's entry.
                Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + getActivity().getPackageName()));
                // Set before the settings screen opens so MainActivity can tell, on return, that
                // the request came from here.
                MainActivity.overlayPermissionRequested = true;
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult with request code 3213.
                startActivityForResult(intent, 3213);
            }
        });
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal: "later", back, outside tap, or after the settings screen is
        // launched.
        if (activity != null) {
            // Reset the stored show count to -1
            activity.getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS)
                    .edit()
                    .putInt("skin_show_count", -1)
                    .apply();
        }
    }
}
