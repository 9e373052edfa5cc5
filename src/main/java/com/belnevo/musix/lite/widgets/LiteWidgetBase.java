/*
 * Base for the lite home-screen widgets: taps open the lite ActivityMain, player commands go to
 * the lite ServicePlayer, and the standout element is hidden. Subclasses supply only a layout and
 * a background.
 */
package com.belnevo.musix.lite.widgets;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.belnevo.musix.lite.ActivityMain;
import com.belnevo.musix.lite.player.ServicePlayer;
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.widgets.BaseWidget;

public abstract class LiteWidgetBase extends BaseWidget {

    @Override
    protected Intent createClickIntent(Context context) {
        return new Intent(context, ActivityMain.class);
    }

    @Override
    protected Intent createPlayerIntent(Context context) {
        return new Intent(context, ServicePlayer.class);
    }

    @Override
    protected void customizeViews(RemoteViews views) {
        // Applied to the RemoteViews that BaseWidget passes in; the view id is resolved by name at
        // run time.
        views.setViewVisibility(ResourceIds.getViewId("widget_standout"), View.GONE);
    }


}
