/*
 * A track info fragment whose cover auto-search, manual cover, cover deletion and edit-state
 * change each open the full-version prompt instead of doing their work.
 */
package com.belnevo.musix.lite.covergrid;

import com.belnevo.musix.covergrid.InfoTrackFragment;
import com.belnevo.musix.lite.ActivityMain;

public class PlayerControls extends InfoTrackFragment {

	

    @Override
    protected void startAutoSearch() {
        ActivityMain.showGoFullVersionDialog();
    }

    @Override
    protected void onManualCover() {
        ActivityMain.showGoFullVersionDialog();
    }

    @Override
    protected void onDeleteCover() {
        ActivityMain.showGoFullVersionDialog();
    }

    @Override
    protected void setEditState(int state) {
        ActivityMain.showGoFullVersionDialog();
    }
    
}
