/*
 * Shows a promo dialog with a custom layout. The try button opens a publisher search in the store
 * app, or the store's web page if no app handles that, and then dismisses. The later button only
 * dismisses.
 */
package com.belnevo.musix.dialogs;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.belnevo.musix.ResourceHelper;

public class TouchPromoDialogFragment extends DialogFragment {

	int titleRes = ResourceHelper.getStringId("toucher_promo_dialog_head");

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		View content = getActivity().getLayoutInflater().inflate(ResourceHelper.getLayoutId("dialog_try_toucher"), null, false);

		BaseDialog.Builder dialogBuilder = new BaseDialog.Builder(getActivity());
		dialogBuilder.setTitle(getString(titleRes));
        dialogBuilder.setCustomView(content);
		dialogBuilder.setPositiveButton(ResourceHelper.getStringId("toucher_promo_dialog_try"), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
                try {
                    // If no activity handles the store URI, ActivityNotFoundException sends the
                    // user to the web version instead; either way the dialog is dismissed
                    // afterwards.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExampleDeveloper")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper")));
				}
				TouchPromoDialogFragment.this.dismiss();
			}
		});
		dialogBuilder.setNegativeButton(ResourceHelper.getStringId("toucher_promo_dialog_later"), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				TouchPromoDialogFragment.this.dismiss();
			}
		});
		return dialogBuilder.create();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Adds nothing beyond the superclass's dismiss handling.
		super.onDismiss(dialog);
	}
}
