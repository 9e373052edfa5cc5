/*
 * Shows a non-cancelable message dialog with one OK button; its title and body string resources
 * come from ResourceHelper defaults and can be replaced through setters before showing. The ids
 * are written in onSaveInstanceState and read back in onCreateDialog, while okAction and
 * okListener live only in fields and are not put in the bundle. By default OK dismisses the
 * fragment and then posts okAction to a Handler.
 */
package com.belnevo.musix.dialogs;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;

public class ThanksDialog extends DialogFragment {
	private int titleId = ResourceHelper.getStringId("dialog_thanks_title");
	private int bodyId = ResourceHelper.getStringId("dialog_thanks_message");
	private Runnable okAction = null;
	private OnClickListener okListener = null;
	
	public void setOkAction(Runnable okAction) {
		this.okAction = okAction;
	}

	public void setTitleId(int titleId) {
		this.titleId = titleId;
	}

	public void setBodyId(int bodyId) {
		this.bodyId = bodyId;
	}
	
	public void setOkListener(OnClickListener listener) {
		this.okListener = listener;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {		
		if (savedInstanceState != null) {
			// Saved ids override the defaults; the second argument keeps the current value when a
			// key is missing.
			titleId = savedInstanceState.getInt("head", titleId);
			bodyId = savedInstanceState.getInt("body", bodyId);
		}
		
		LayoutInflater li = getActivity().getLayoutInflater();
		View view = li.inflate(ResourceHelper.getLayoutId("dialog_yes_no"), null, false);

		String msg = getResources().getString(bodyId);
		
		FontTextView tv = (FontTextView) view.findViewById(ResourceHelper.getViewId("dialog_yes_no_tv_data"));
		ThemeBinder.bindFontTextView(tv, "DialogNormalText");
		tv.setText(msg);
		
		this.setCancelable(false);
		
		BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
		builder.setTitle(titleId);
		builder.setCustomView(view);
		OnClickListener listener = new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dismiss();
				if (okAction != null)
					new Handler().post(okAction);
			}
		};
		
		// A custom listener replaces the default one, so neither dismiss nor okAction runs unless
		// that listener does them itself.
		if (okListener != null)
			listener = okListener;
		
		builder.setPositiveButton(ResourceHelper.getStringId("alert_dialog_ok"), listener);

		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the current ids, so values given through the setters survive a configuration
		// change.
		outState.putInt("head", titleId);
		outState.putInt("body", bodyId);
		super.onSaveInstanceState(outState);
	}

}
