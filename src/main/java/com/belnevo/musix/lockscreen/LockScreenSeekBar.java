package com.belnevo.musix.lockscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The lock screen's track bar. The player's ticks move it through seekProgress unless the user
 * holds it; a position the user picks goes to LockScreen.sbHandler as msg.what (ms).
 */
public class LockScreenSeekBar extends SeekBar {

    private boolean tracking = false;

    public LockScreenSeekBar(Context context) {
        super(context);
        init();
    }

    public LockScreenSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LockScreenSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tracking = false;
                if (LockScreen.sbHandler != null) {
                    LockScreen.sbHandler.sendEmptyMessage(seekBar.getProgress());
                }
            }
        });
    }

    /** Shows the player's position, unless the user is holding the bar. */
    public void seekProgress(int progress) {
        if (!tracking) {
            setProgress(progress);
        }
    }
}
