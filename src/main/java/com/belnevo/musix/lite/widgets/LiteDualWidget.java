/*
 * Binds the shared notification widget to the lite app: taps open the lite ActivityMain, player
 * intents go to the lite ServicePlayer, and each update hides widget_standout in both the big and
 * small views.
 */
package com.belnevo.musix.lite.widgets;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.belnevo.musix.lite.ActivityMain;
import com.belnevo.musix.lite.player.ServicePlayer;
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.widgets.NotificationWidget;

public class LiteDualWidget extends NotificationWidget {


    public LiteDualWidget(Context context) {
        super(context);
    }

    @Override
    protected Intent createActivityIntent(Context context) {
        return new Intent(context, ActivityMain.class);
    }

    @Override
    protected Intent createPlayerIntent(Context context) {
        return new Intent(context, ServicePlayer.class);
    }

    @Override
    protected void onUpdate() {
        bigViews.setViewVisibility(ResourceIds.getViewId("widget_standout"), View.GONE);
        smallViews.setViewVisibility(ResourceIds.getViewId("widget_standout"), View.GONE);
    }

    /**
     * The widget and HUD notifications use distinct ids, 3 and 4, because posting under an id
     * already in use replaces that notification.
     */
    @Override
    public int getWidgetNotificationId() {
        return 3;
    }

    @Override
    public int getHudNotificationId() {
        return 4;
    }

}
