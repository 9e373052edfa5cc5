package com.belnevo.musix.standout;

import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.standout.ui.Window;

/**
 * The floating player window that the service shows while the app is in the background.
 */
public class OverlayWindow extends StandoutPlayerWindow {

    @Override
    int getLayoutId() {
        return ResourceHelper.getLayoutId("standout_player_layout");
    }

    /**
     * The transparent margins around the cover were measured: they are saved with the geometry,
     * so the next show keeps the visible square on the screen.
     */
    @Override
    public void onWindowPaddingChanged(Window window) {
        a(window.getLayoutParams());
    }
}
