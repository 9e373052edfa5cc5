/*
 * Lets the user pick a vibration length in milliseconds on a seek bar, feel a preview, and save
 * it. The value is read from and written to shared preferences under vibrationTimerPrefKey. On
 * save it is also broadcast in an intent so other components can apply it, and the optional
 * listener is then notified. Closing the dialog any other way saves nothing.
 */
package com.belnevo.musix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.belnevo.musix.AppConstants;
import com.belnevo.musix.FontTextView;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;

public class VibrationDialogFragment extends DialogFragment {

	public static interface OnVibrationSetListener {
		public void onVibrationSet();
    }

	/**
	 * Optional callback set before showing; it may stay null, and then saving notifies no one.
	 */
	private OnVibrationSetListener listener = null;
	
	public void setListener(OnVibrationSetListener listener) {
		this.listener = listener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
		View content = inflater.inflate(ResourceHelper.getLayoutId("dialog_preference_vibration"), null, false);
        // Stored duration, defaulting to AppConstants.seekbarMax when nothing has been saved; the
        // same preferences file and mode are used again when saving.
        int time = getActivity().getSharedPreferences(
                AppConstants.getPreferencesName(), getActivity().MODE_MULTI_PROCESS).getInt(AppConstants.vibrationTimerPrefKey,
			AppConstants.seekbarMax);
        final FontTextView valueText = (FontTextView) content.findViewById(ResourceHelper.getViewId("current_value"));
        ThemeBinder.bindFontTextView(valueText, "DialogVibrationTimeText");
        valueText.setText(String.valueOf(time) + " ms");
        final SeekBar bar = (SeekBar) content.findViewById(ResourceHelper.getViewId("sbVibrationTime"));
        ThemeBinder.bindSeekBarTheme(getContext(), bar, "SeekBarStyle");
        // Limits the choice to 0 through 300 ms, whatever value was stored.
        bar.setMax(300);
        bar.setProgress(time);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // snap to steps of 10 ms
                progress = progress / 10 * 10;
                // Rounds down, so 157 becomes 150. The nested change this triggers already sees a
                // multiple of 10, so the rounding settles there.
                seekBar.setProgress(progress);
                valueText.setText(String.valueOf(progress) + " ms");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Vibrates once for the chosen time as a preview when the user lets go; any
                // failure here is only printed.
                try {
                    ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(seekBar.getProgress());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
		setCancelable(true);
		BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
        builder.setTitle(ResourceHelper.getStringId("preference_vibration"));
		builder.setCustomView(content);
		builder.setPositiveButton(ResourceHelper.getStringId("fade_close"), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
                // Saves the bar value with apply, which writes in the background, then broadcasts
                // the same value under the same key.
                getActivity().getSharedPreferences(AppConstants.getPreferencesName(),
                        getActivity().MODE_MULTI_PROCESS).edit().putInt(AppConstants.vibrationTimerPrefKey,
						bar.getProgress()).apply();
				Intent setVibrationTimeIntent = new Intent("com.belnevo.musix.broadcastUpodataGlobalSetting");
				setVibrationTimeIntent.putExtra(AppConstants.vibrationTimerPrefKey, bar.getProgress());
				getActivity().sendBroadcast(setVibrationTimeIntent);
				// The listener is called only after the value has been saved and broadcast.
				if (listener != null) {
					listener.onVibrationSet();
				}
			}
		});
		return builder.create();
	}
	
}
