/*
 * Shows a non-cancelable upgrade dialog when ads are missing. The work is posted to a handler and
 * retried every 200 ms until MainActivity reports it is resumed. A check on the dialog's tag keeps
 * repeated calls from stacking more than one dialog.
 */
package com.belnevo.musix.lite.dialogs;

import android.app.Activity;
import android.os.Handler;

import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.dialogs.DialogManager;

public class AdLackDialogPresenter extends DialogManager {
	GoProDialog lackAdDialog = null;
	
	public AdLackDialogPresenter(Activity activity) {
		super(activity);
		lackAdDialog = null;
	}

	public void showLackAdDialog() {
		// The Handler binds to the calling thread's looper, so this method must be called on a
		// thread that has one.
		final Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (MainActivity.resumed) {
					
					// Both checks test the same tag, so a dialog is created only when no fragment
					// is already shown under tag_lack_ad_dialog.
					boolean alreadyAddedFragment = false;

					if (MainActivity.fragmentManager
							.findFragmentByTag("tag_lack_ad_dialog") != null) {
						alreadyAddedFragment = true;
					}

					if (MainActivity.fragmentManager
							.findFragmentByTag("tag_lack_ad_dialog") == null
							&& !alreadyAddedFragment) {
						
						lackAdDialog = new GoProDialog();
						lackAdDialog.setTitle(ResourceIds.getStringId("dialog_lack_ad_title"));
						// It is made non-cancelable, so only the dialog's own controls can close
						// it.
						lackAdDialog.setCancelableOption(false);
						lackAdDialog.show(MainActivity.fragmentManager, "tag_lack_ad_dialog");
						
					}

				} else {
					// retry until the activity is resumed
					handler.postDelayed(this, 200);
				}

			}

		});

	}
}
