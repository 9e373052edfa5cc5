/*
 * A track context dialog that supplies the lite PlayerControls fragment as its info fragment;
 * createInfoFragment delegates to sendTrack, which builds a new one on each call.
 */
package com.belnevo.musix.lite.dialogs;

import com.belnevo.musix.covergrid.InfoTrackFragment;
import com.belnevo.musix.dialogs.TrackContextDialog;
import com.belnevo.musix.lite.covergrid.PlayerControls;

public class ControlsProvider extends TrackContextDialog {
	
	@Override
	protected InfoTrackFragment createInfoFragment() {
		return sendTrack();
	}
	
	protected PlayerControls sendTrack(){
		return new PlayerControls();
	}


}
