/*
 * Shows a non-cancelable reminder whose message resource is a format string filled with the whole
 * days left until the time stored in MainActivity.encodedExpiry. Both buttons record the current
 * time under remind_date in CachedPrefs through saveRemindDate, and the negative button first
 * calls TopButtonsPreference.onBuyClicked.
 */
package com.belnevo.musix.dialogs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.preference.CachedPrefs;
import com.belnevo.musix.preference.TopButtonsPreference;

import java.io.UnsupportedEncodingException;

public class RemindDialog extends DialogFragment {
	private int messageId = ResourceHelper.getStringId("dialog_remind_message");
	private String message = "";
	private int titleId = ResourceHelper.getStringId("dialog_remind_title");
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {		
		LayoutInflater li = getActivity().getLayoutInflater();
		View view = li.inflate(ResourceHelper.getLayoutId("dialog_yes_no"), null, false);

		String msg = "";
		if (messageId > 0)
			msg = getResources().getString(messageId);
		else
			msg = message;
		
		Long laterTrial = 0L;
		String tt = "0";
		// If the UTF-8 conversion throws, tt keeps "0" and parses to 0, which yields a large
		// negative day count.
		byte[] data2 = Base64.decode(MainActivity.encodedExpiry, Base64.DEFAULT);			
		try {
			tt = new String(data2, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// An unparseable value falls back to now, giving 0 days; e.g. an expiry 302400000 ms ahead
		// divides by 86400000 ms per day to 3, and half a day in the past also truncates toward
		// zero to 0.
		try {
			laterTrial = Long.parseLong(tt);
		} catch (NumberFormatException e) {
			laterTrial = System.currentTimeMillis();
		}
		
		// Days left until the stored expiry time
		msg = String.format(msg, (int)((laterTrial - System.currentTimeMillis())/86400000) + "");
		
		FontTextView tv = (FontTextView) view.findViewById(ResourceHelper.getViewId("dialog_yes_no_tv_data"));
		ThemeBinder.bindFontTextView(tv, "DialogNormalText");
		tv.setText(msg);
		
		// Back presses and outside touches cannot dismiss it, so a close by either button goes
		// through saveRemindDate.
		this.setCancelable(false);
		
		BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
		builder.setTitle(titleId);
		builder.setCustomView(view);
		builder.setNegativeButton(ResourceHelper.getStringId("dialog_end_buy"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				TopButtonsPreference.onBuyClicked();
				saveRemindDate(getActivity());
			}
		});

		builder.setPositiveButton(ResourceHelper.getStringId("dialog_please_rate_later"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				saveRemindDate(getActivity());
			}
		});

		return builder.create();
	}
	
	/**
	 * Static, so it can be called without a dialog instance; it stores the current epoch
	 * milliseconds under remind_date.
	 */
	public static void saveRemindDate(Activity activity) {
		long t = System.currentTimeMillis();
		CachedPrefs cp = CachedPrefs.getInstance(activity);
		cp.putLong("remind_date", t);
		cp.flush();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

}
