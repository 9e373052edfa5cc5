/*
 * Test base that runs the lite player service under Robolectric and drives it through its binder
 * interface. The setup registers fake media for three paths and then binds the service. Tests then
 * call giveQueue to hand over a queue built from those paths, and play to start a track. Each call
 * into the service is followed by settle, so debounced and posted work has finished before
 * assertions read state. restart tears the service down and binds a fresh one, so tests can check
 * what survives a service restart.
 */
package com.belnevo.musix.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belnevo.musix.database.ServiceDatabase;
import com.belnevo.musix.lite.player.ServicePlayer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/** Starts and binds the lite player service and hands it a queue as MainActivity does. */
abstract class PlayerServiceHarness {

    /**
     * Each path gets a fake media entry, and the queue handed to the service lists the same three
     * paths in the same order, so queue index i plays PATHS[i].
     */
    static final String[] PATHS = {"/music/one.mp3", "/music/two.mp3", "/music/three.mp3"};
    /**
     * Track length in milliseconds. Tests idle past it to make a track finish, so the registered
     * media and the queue's durations must both use this value.
     */
    static final int DURATION = 180000;

    ServiceController<ServicePlayer> controller;
    UpdateService service;

    @Before
    public void startService() {
        for (String path : PATHS) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                    new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        // The media info must be registered before binding, because the service may prepare a
        // track as soon as it starts.
        bind();
    }

    void bind() {
        controller = Robolectric.buildService(ServicePlayer.class,
                new Intent(RuntimeEnvironment.getApplication(), ServicePlayer.class)).create().startCommand(0, 1);
        // The binder comes from the same intent the controller started with, and tests call the
        // service only through this interface.
        service = UpdateService.Stub.asInterface(controller.get().onBind(controller.getIntent()));
        settle();
    }

    /** Stops the service, lets the database worker close the database as it was told, and starts it again. */
    void restart() throws Exception {
        controller.destroy();
        // A no-op task is queued on the database worker after the destroy. Waiting on its latch,
        // for up to 5 s with the result ignored, holds the rebind until the worker has reached
        // this task.
        final java.util.concurrent.CountDownLatch closed = new java.util.concurrent.CountDownLatch(1);
        ServiceDatabase.getInstance(RuntimeEnvironment.getApplication()).execute(new Runnable() {
            @Override
            public void run() {
                closed.countDown();
            }
        });
        closed.await(5, TimeUnit.SECONDS);
        bind();
    }

    /** Lets the service's 500 ms debounce pass and runs what the main looper has queued. */
    static void settle() {
        // First advances the paused main looper 600 ms, past the 500 ms debounce.
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        try {
            // A real 600 ms sleep covers work timed by the wall clock or run on other threads. The
            // idle that follows then runs whatever that work posted to the main looper.
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    void giveQueue() throws Exception {
        // The chunk call with -1 and nulls comes before playList, in the order the app uses for
        // its hand-over.
        service.addPlaylistChunk(-1, null, null, null, null, null, null, null);
        // Parallel arrays with one entry per track. Titles One, Two and Three are what
        // getTrackName returns for indexes 0, 1 and 2.
        service.playList(PATHS,
                new String[]{"Album", "Album", "Album"},
                new String[]{"One", "Two", "Three"},
                new String[]{"Artist", "Artist", "Artist"},
                new String[]{"", "", ""},
                new long[]{1, 2, 3},
                new int[]{DURATION, DURATION, DURATION});
        settle();
    }

    void play(int index) throws Exception {
        // The second argument is 0, so every track started this way begins at its start.
        service.playFrom(index, 0);
        settle();
    }
}
