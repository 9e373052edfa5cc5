/*
 * Makes the now-playing fragment use a ControlsProvider as its track context dialog:
 * createFragment delegates to scheduleInitialPlay, which returns a new instance on every call.
 */
package com.belnevo.musix.lite.turn;

import com.belnevo.musix.dialogs.TrackContextDialog;
import com.belnevo.musix.lite.dialogs.ControlsProvider;
import com.belnevo.musix.turn.NowPlayingFragment;

public class TurnModelProvider extends NowPlayingFragment {

    protected ControlsProvider scheduleInitialPlay(){
        ControlsProvider controlsProvider =new ControlsProvider();
        return controlsProvider;
    }

    @Override
    protected TrackContextDialog createFragment(){
        return scheduleInitialPlay();
    }


}
