/*
 * Settings row with a button that starts a full media rescan and resets the player after the user
 * confirms in a dialog. The confirm handler launches the scan through MediaScanner with a progress
 * display. Then, if the shared player service is connected, it pauses playback, turns shuffle off
 * and sets the current index to -1. A RemoteException during the reset prints the error and asks
 * MainActivity to reconnect the service.
 */
package com.belnevo.musix.preference;

import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.os.RemoteException;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.database.MediaScanner;
import com.belnevo.musix.dialogs.BaseDialog;

public class RescanPreference extends Preference {

	/**
	 * Kept for the dialog builder and the scanner. The confirm handler casts it to
	 * FragmentActivity, so this preference must be created with a FragmentActivity context or
	 * confirming throws ClassCastException.
	 */
	private Context context;
	
	public RescanPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
	}

	public RescanPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public RescanPreference(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot false the row gets the parent's layout params, and the preference list
		// attaches it.
		View layout = inflater.inflate(ResourceHelper.getLayoutId("pref_with_button"), parent, false);
		Button btnFullRescan = (Button) layout.findViewById(ResourceHelper.getViewId("pref_btn_full_rescan"));
		// The button's text color and background, and the icon's image, are bound through
		// ThemeBinder by resource name.
		ThemeBinder.bindTextColor(btnFullRescan, "pref_button_selector");
		ThemeBinder.bindBackgroundDrawable(btnFullRescan, "common_btn_selector");
		ImageView imageView = (ImageView) layout.findViewById(ResourceHelper.getViewId("ivRescanIcon"));
		ThemeBinder.bindImageDrawable(imageView, "menu_ic_rescan_mediastore");
		btnFullRescan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// INIT DIALOG
				BaseDialog.Builder builder = new BaseDialog.Builder(context);
				builder.setTitle(ResourceHelper.getStringId("dialog_rescan_title"));
				builder.setIcon("menu_ic_rescan_mediastore");
				builder.setMessage(ResourceHelper.getStringId("dialog_rescan_message"));
				builder.setPositiveButton(ResourceHelper.getStringId("alert_dialog_ok"), new DialogInterface.OnClickListener() {
					// On OK the scan starts before the player is touched, and it runs whether or
					// not the service is connected.
					public void onClick(DialogInterface dialog, int which) {
				        // FULL RESCAN
				        new MediaScanner(context).startScanWithProgress((FragmentActivity) context, 2);
				        // playerService is a static field on MainActivity; when it is null the
				        // reset is skipped.
				        if (MainActivity.playerService != null) {
							try {
								// Each reset step is guarded by the current state, so a stopped
								// player is not paused and shuffle is changed only when it is on.
								if (MainActivity.playerService.isPlaying())
									MainActivity.playerService.pause();
								if (MainActivity.playerService.isShuffle())
									MainActivity.playerService.setShuffle(false);
								MainActivity.playerService.setCurrentIndex(-1);
							} catch (RemoteException e) {
								// A failure in any call skips the remaining reset steps.
								e.printStackTrace();
								MainActivity.reconnectService();
							}
						}
					}
				});
				builder.setNegativeButton(ResourceHelper.getStringId("alert_dialog_cancel"), new DialogInterface.OnClickListener() {
					// The cancel handler runs no code.
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				builder.create();
				builder.show();
			}
		});
		return layout;
	}

}
