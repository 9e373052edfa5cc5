/*
 * Lets the user pick a color choice for the notification's main text and for its secondary text,
 * and then pushes the choice out. Each choice is an index: 0, 1 or 2, matching the auto, black and
 * white radio buttons. onCreateDialog inflates the layout, paints two preview swatches, loads both
 * indices from shared preferences and wires each button to set its index and resync the checks.
 * applySkinSettings runs from the positive button and again from onDismiss. It writes both indices
 * back, posts a delayed broadcast and widget refresh, and notifies the optional
 * SkinChangeListener.
 */
package com.belnevo.musix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.belnevo.musix.AppConstants;
import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.ThemeBinder;

public class NotificationSkinDialog extends DialogFragment {
    
    /**
     * Selected main-text choice: 0 = auto, 1 = black, 2 = white. It is overwritten from
     * preferences in onCreateDialog and read by applySkinSettings.
     */
    private int mainColorIndex = 0;
    private int secondColorIndex = 0;
    private RadioButton mainAutoButton;
    private RadioButton mainBlackButton;
    private RadioButton mainWhiteButton;
    private RadioButton secondAutoButton;
    private RadioButton secondBlackButton;
    private RadioButton secondWhiteButton;
    /**
     * Optional callback; applySkinSettings skips it while null.
     */
    private SkinChangeListener listener = null;
    
    public interface SkinChangeListener {
        void onSkinChanged();
    }
    
    /**
     * Must be called before the dialog is dismissed to receive the notification, since the
     * listener is read only inside applySkinSettings.
     */
    public void setListener(SkinChangeListener listener) {
        this.listener = listener;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the view is handed to BaseDialog.Builder as its
        // custom content further down.
        final View headerView = inflater.inflate(ResourceIds.getLayoutId("dialog_notification_texts_color"), null, false);
        
        ImageView imageView = (ImageView) headerView.findViewById(ResourceIds.getViewId("preview_main_color"));
        // The main-color swatch shows a fixed color resource, not the saved choice, so it does not
        // change when a radio button is clicked.
        int mainColor = getContext().getResources().getColor(ResourceIds.getColorId("textNameArtist"));
        imageView.setBackgroundColor(mainColor);
        
        FontTextView tvHead1 = (FontTextView) headerView.findViewById(ResourceIds.getViewId("tvHead1"));
        FontTextView tvHead2 = (FontTextView) headerView.findViewById(ResourceIds.getViewId("tvHead2"));
        FontTextView cbText1 = (FontTextView) headerView.findViewById(ResourceIds.getViewId("cbText1"));
        FontTextView cbText2 = (FontTextView) headerView.findViewById(ResourceIds.getViewId("cbText2"));
        FontTextView cbText3 = (FontTextView) headerView.findViewById(ResourceIds.getViewId("cbText3"));
        FontTextView cbText4 = (FontTextView) headerView.findViewById(ResourceIds.getViewId("cbText4"));
        FontTextView cbText5 = (FontTextView) headerView.findViewById(ResourceIds.getViewId("cbText5"));
        FontTextView cbText6 = (FontTextView) headerView.findViewById(ResourceIds.getViewId("cbText6"));

        // Two header labels and six option labels get separate text styles; the arrays are built
        // inline, so adding a label to the layout means adding it here too.
        ThemeBinder.bindFontTextViews(new FontTextView[]{tvHead1, tvHead2}, "DialogColorHeadText", headerView);
        ThemeBinder.bindFontTextViews(new FontTextView[]{cbText1, cbText2, cbText3, cbText4, cbText5, cbText6}, "DialogColorRadioText", headerView);

        int titleColorSecond;
        ImageView imageView1 = (ImageView) headerView.findViewById(ResourceIds.getViewId("preview_second_color"));
        try {
            int[] attrs = new int[]{android.R.attr.textColor};
            int styleId = ResourceIds.getStyleId("NotificationTitle");
            // Reads textColor from the NotificationTitle style; Color.CYAN is used only if the
            // style lacks that attribute. If the lookup throws, the empty catch leaves the second
            // swatch at its layout background.
            TypedArray ta = getContext().obtainStyledAttributes(styleId, attrs);
            titleColorSecond = ta.getColor(0, Color.CYAN);
            imageView1.setBackgroundColor(titleColorSecond);
            ta.recycle();
        } catch (Exception e) {
        }
        
        // MODE_MULTI_PROCESS asks Android to reload the file across processes, so a value saved by
        // another process is picked up; a missing key gives 0 (auto).
        mainColorIndex = getActivity().getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS)
                .getInt(AppConstants.notificationMainTextColorPrefKey, 0);
        secondColorIndex = getActivity().getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS)
                .getInt(AppConstants.notificationSecondTextColorPrefKey, 0);
        
        // Main color radio buttons
        mainAutoButton = (RadioButton) headerView.findViewById(ResourceIds.getViewId("rb_main_color_auto"));
        // All six buttons follow the same pattern: theme the button, then on click store a fixed
        // index and call updateRadioButtons so the other two in its group are unchecked.
        ThemeBinder.bindRadioButtonTheme(getContext(), mainAutoButton, "RadioButtonStyle");
        mainAutoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainColorIndex = 0;
                updateRadioButtons();
            }
        });
        
        mainBlackButton = (RadioButton) headerView.findViewById(ResourceIds.getViewId("rb_main_color_black"));
        ThemeBinder.bindRadioButtonTheme(getContext(), mainBlackButton, "RadioButtonStyle");
        mainBlackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainColorIndex = 1;
                updateRadioButtons();
            }
        });
        
        mainWhiteButton = (RadioButton) headerView.findViewById(ResourceIds.getViewId("rb_main_color_white"));
        ThemeBinder.bindRadioButtonTheme(getContext(), mainWhiteButton, "RadioButtonStyle");
        mainWhiteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainColorIndex = 2;
                updateRadioButtons();
            }
        });
        
        // Second color radio buttons
        secondAutoButton = (RadioButton) headerView.findViewById(ResourceIds.getViewId("rb_second_color_auto"));
        ThemeBinder.bindRadioButtonTheme(getContext(), secondAutoButton, "RadioButtonStyle");
        secondAutoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                secondColorIndex = 0;
                updateRadioButtons();
            }
        });
        
        secondBlackButton = (RadioButton) headerView.findViewById(ResourceIds.getViewId("rb_second_color_black"));
        ThemeBinder.bindRadioButtonTheme(getContext(), secondBlackButton, "RadioButtonStyle");
        secondBlackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                secondColorIndex = 1;
                updateRadioButtons();
            }
        });
        
        secondWhiteButton = (RadioButton) headerView.findViewById(ResourceIds.getViewId("rb_second_color_white"));
        ThemeBinder.bindRadioButtonTheme(getContext(), secondWhiteButton, "RadioButtonStyle");
        secondWhiteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                secondColorIndex = 2;
                updateRadioButtons();
            }
        });
        
        // Runs once after the preferences load so the saved indices show as checked before the
        // user touches anything.
        updateRadioButtons();
        
        setCancelable(true);
        BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
        builder.setTitle(ResourceIds.getStringId("preference_notification_text_color"));
        builder.setCustomView(headerView);
        // Saves and notifies on the positive button; onDismiss calls applySkinSettings as well, so
        // closing by back or outside tap also saves the current selection.
        builder.setPositiveButton(ResourceIds.getStringId("fade_close"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                applySkinSettings();
            }
        });
        return builder.create();
    }
    
    /**
     * Fires for every way the dialog closes, including after the positive button, so
     * applySkinSettings can run twice in one close; each run saves the same indices.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        applySkinSettings();
    }
    
    /**
     * Persists both indices, then, after a 500 ms delay on the main thread, broadcasts them and
     * asks the player service to refresh widgets. The listener is called synchronously, before the
     * delayed work runs.
     */
    private void applySkinSettings() {
        // Save the selected settings
        getActivity().getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS)
                .edit()
                .putInt(AppConstants.notificationMainTextColorPrefKey, mainColorIndex)
                .apply();
        // A separate edit and apply per key; both are asynchronous writes to the same preferences
        // file.
        getActivity().getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS)
                .edit()
                .putInt(AppConstants.notificationSecondTextColorPrefKey, secondColorIndex)
                .apply();

        // Update the notification with the new color settings
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            int mainColor = mainColorIndex;
            int secondColor = secondColorIndex;

            // The runnable reads mainColorIndex and secondColorIndex when it runs, not when
            // posted, so a change within the 500 ms window is what gets sent.
            public void run() {
                Intent intent = new Intent("com.belnevo.musix.action.updata_notification_skin");
                intent.putExtra(AppConstants.notificationMainTextColorPrefKey, mainColorIndex);
                intent.putExtra(AppConstants.notificationSecondTextColorPrefKey, secondColorIndex);
                // Relies on MainActivity.currentActivity being set when the delay expires; the
                // broadcast carries both indices under the same keys used in preferences.
                MainActivity.currentActivity.sendBroadcast(intent);
                try {
                    // A RemoteException from the service call is only printed; the broadcast above
                    // has already gone out.
                    MainActivity.playerService.updateWidgets();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }, 500);
        
        // Notify listener that skin was changed
        if (listener != null) {
            // Called before the delayed broadcast, so at this point the listener can read the new
            // values from preferences but the notification has not yet been updated.
            listener.onSkinChanged();
        }
    }
    
    /**
     * Sets each button's checked state directly from the two indices, so exactly one button per
     * group is checked for values 0–2. A stored value outside 0–2 leaves that whole group
     * unchecked.
     */
    private void updateRadioButtons() {
        mainAutoButton.setChecked(mainColorIndex == 0);
        mainBlackButton.setChecked(mainColorIndex == 1);
        mainWhiteButton.setChecked(mainColorIndex == 2);
        
        secondAutoButton.setChecked(secondColorIndex == 0);
        secondBlackButton.setChecked(secondColorIndex == 1);
        secondWhiteButton.setChecked(secondColorIndex == 2);
    }
}
