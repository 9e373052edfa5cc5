/*
 * Builds a fragment-hosted yes/no dialog whose text comes from a string resource, or from a plain
 * message field when the resource id is not positive, and whose cancelability depends on
 * MainActivity state. When MainActivity.encodedExpiry is non-empty, onCreateDialog decodes it from
 * Base64, parses the result as milliseconds, and compares it with the current time. The OK button
 * opens the system application settings screen, sends MainActivity's update broadcast and finishes
 * MainActivity.currentActivity, while the Cancel button has an empty listener.
 */
package com.belnevo.musix.dialogs;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;

import java.io.UnsupportedEncodingException;

public class AaarghDialog extends DialogFragment {
	/**
	 * Resolved by name through ResourceHelper when the fragment is constructed; a value above zero
	 * makes onCreateDialog show this resource string instead of the message field.
	 */
	private int messageId = ResourceHelper.getStringId("dialog_aaargh_message");
	private String message = "";
	private int titleId = ResourceHelper.getStringId("dialog_aaargh_title");

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater li = getActivity().getLayoutInflater();
		View view = li.inflate(ResourceHelper.getLayoutId("dialog_yes_no"), null, false);

		String msg = "";
		// A non-positive id selects the message field, which is initialised to an empty string.
		if (this.messageId > 0)
			msg = getResources().getString(this.messageId);
		else
			msg = this.message;

		FontTextView tv = (FontTextView) view.findViewById(ResourceHelper.getViewId("dialog_yes_no_tv_data"));
		ThemeBinder.bindFontTextView(tv, "DialogNormalText");
		tv.setText(msg);

		// The dialog cannot be cancelled once the stored expiry time has passed or for key index 2
		if (!MainActivity.encodedExpiry.equals("")) {
			Long t = System.currentTimeMillis();
			String tt = "0";
			// encodedExpiry holds Base64 text of a decimal millisecond count; if the UTF-8
			// conversion throws, tt keeps "0", so the parsed expiry is 0 and counts as already
			// past.
			byte[] data2 = Base64.decode(MainActivity.encodedExpiry, Base64.DEFAULT);			
			try {
				tt = new String(data2, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Long laterTrial = Long.parseLong(tt);

			// Key index 2 blocks cancelling whatever the time; otherwise cancelling is blocked
			// once the difference is zero or negative, e.g. expiry 1000 ms and now 1500 ms gives
			// -500.
			if (MainActivity.getSetupKeyIndex() == 2) {
				this.setCancelable(false);
			} else if ((laterTrial - t) <= 0) {
				this.setCancelable(false);       
			}
		}

		BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
		builder.setTitle(this.titleId);
		builder.setCustomView(view);

		builder.setPositiveButton(ResourceHelper.getStringId("alert_dialog_ok"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The settings screen is started from this fragment before the current activity is
				// finished.
				startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
				MainActivity.sendUpdateBroadcast();
				MainActivity.currentActivity.finish();
			}
		});

		builder.setNegativeButton(ResourceHelper.getStringId("alert_dialog_cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

}
