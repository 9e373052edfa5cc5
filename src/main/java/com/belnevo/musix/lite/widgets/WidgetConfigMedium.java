/*
 * Configuration screen for the medium widget. Its player intents target the lite ServicePlayer and
 * its click intents open the lite ActivityMain, both built with this activity as context.
 */
package com.belnevo.musix.lite.widgets;

import android.content.Intent;

import com.belnevo.musix.lite.ActivityMain;
import com.belnevo.musix.lite.player.ServicePlayer;
import com.belnevo.musix.widgets.WidgetConfigBase;

/**
 * Lite-версия WidgetConfigMedium.
 * Наследуется от WidgetConfigBase.
 */
public class WidgetConfigMedium extends WidgetConfigBase {

    @Override
    protected Intent createPlayerIntent() {
        return new Intent(this, ServicePlayer.class);
    }

    @Override
    protected Intent createClickIntent() {
        return new Intent(this, ActivityMain.class);
    }
}
