package com.belnevo.musix.dialogs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.belnevo.musix.AppHost;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.lite.player.ServicePlayer;
import com.belnevo.musix.player.UpdateService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.TimeUnit;

/**
 * What MainActivity gives the dialogs: the activity and its fragment manager, the resumed flag,
 * the dialog controller, the sidebar and the player service's binder (the lite ServicePlayer,
 * started and bound).
 */
final class DialogHost {
    final FragmentActivity activity;
    final UpdateService service;
    final DialogManager controller;

    DialogHost() {
        ResourceHelper.init(RuntimeEnvironment.getApplication());
        try {
            AppHost.signPackage();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ServiceController<ServicePlayer> serviceController = Robolectric.buildService(ServicePlayer.class,
                new Intent(RuntimeEnvironment.getApplication(), ServicePlayer.class)).create().startCommand(0, 1);
        IBinder binder = serviceController.get().onBind(serviceController.getIntent());
        service = UpdateService.Stub.asInterface(binder);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MainActivity.currentActivity = activity;
        MainActivity.fragmentManager = activity.getSupportFragmentManager();
        MainActivity.resumed = true;
        MainActivity.playerService = service;
        // The menus size themselves against the main screen's sidebar.
        MainActivity.leftPanel = new RelativeLayout(activity);
        controller = new DialogManager(activity);
        MainActivity.playerController = controller;
        settle();
    }

    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
    }

    /** A view of the dialog shown under tag, looked up by its resource name. */
    View view(String tag, String id) {
        android.support.v4.app.DialogFragment fragment =
                (android.support.v4.app.DialogFragment) MainActivity.fragmentManager.findFragmentByTag(tag);
        return fragment.getDialog().findViewById(ResourceHelper.getViewId(id));
    }
}
