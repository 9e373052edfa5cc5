package com.belnevo.musix;

import android.content.Context;
import android.widget.Toast;

/**
 * The app's toast. MessageToast is the same toast under its other name: makeCustomToast builds
 * one, so callers may hold it as either type.
 */
public class CustomToast extends Toast {

	public CustomToast(Context context) {
		super(context);
	}

	public static MessageToast makeCustomToast(Context context, CharSequence text, int duration) {
		MessageToast toast = new MessageToast(context);
		// The text view of a plain text toast, so setText can change the text later.
		toast.setView(Toast.makeText(context, text, duration).getView());
		toast.setText(text);
		toast.setDuration(duration);
		return toast;
	}

	public static MessageToast makeCustomToast(Context context, int resId, int duration) {
		return makeCustomToast(context, context.getResources().getText(resId), duration);
	}
}
