package com.belnevo.musix.lite.widgets;

import android.content.Intent;

import com.belnevo.musix.lite.ActivityMain;
import com.belnevo.musix.lite.player.ServicePlayer;
import com.belnevo.musix.widgets.WidgetConfigSizeBase;

/**
 * Sends the player commands and the cover tap to the lite service and activity; all other
 * configuration logic comes from WidgetConfigSizeBase.
 */
public class WidgetConfigSmall extends WidgetConfigSizeBase {

    @Override
    protected Intent createPlayerIntent() {
        return new Intent(this, ServicePlayer.class);
    }

    @Override
    protected Intent createClickIntent() {
        return new Intent(this, ActivityMain.class);
    }
}
