package com.belnevo.musix;

import android.content.Context;

/**
 * CustomToast under the name some callers use; CustomToast.makeCustomToast builds it.
 */
public class MessageToast extends CustomToast {

	public MessageToast(Context context) {
		super(context);
	}
}
