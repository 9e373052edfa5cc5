/*
 * Asks a yes/no question using BaseDialog with a custom layout. Yes dismisses the dialog and then
 * runs the callback given to setProceedCallback, if any; No only dismisses. The callback is held
 * only in a field, not in the arguments, so it must be set on the instance that is shown.
 */
package com.belnevo.musix.dialogs;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.belnevo.musix.ResourceIds;

public class AskDocumentDialog extends DialogFragment {
	/**
	 * Resolved when the fragment is constructed and used as the title in onCreateDialog.
	 */
	int headTextRes = ResourceIds.getStringId("dialog_ask_document_head");
	
	/**
	 * Implemented by the caller to run the action that follows a Yes.
	 */
	public interface ProceedCallback{
		void proceed();
	}
	
	private ProceedCallback proceedCallback;

	public void setProceedCallback(ProceedCallback proceedCallback) {
		this.proceedCallback = proceedCallback;
	}

	@Override
	@TargetApi(12)
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(ResourceIds.getLayoutId("dialog_ask_document"), null, false);
		
		BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
		builder.setTitle(getString(headTextRes)).setCustomView(view);
		builder.setPositiveButton(ResourceIds.getStringId("dialog_ask_document_yes"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is dismissed before proceed() runs, so the callback starts with this
				// dialog already closing.
				dismiss();
				// With no callback set, Yes behaves like No.
				if(proceedCallback != null)
					proceedCallback.proceed();
			}
		});
		builder.setNegativeButton(ResourceIds.getStringId("dialog_ask_document_no"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	
}
