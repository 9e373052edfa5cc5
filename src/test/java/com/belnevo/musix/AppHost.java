package com.belnevo.musix;

import android.Manifest;
import java.lang.reflect.Field;
import com.belnevo.musix.preference.CachedPrefs;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.g.MenuItem;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.belnevo.musix.audiolibscreen.AudioLibFragment2;
import com.belnevo.musix.lite.ActivityMain;
import com.belnevo.musix.lite.folderstree.TreeViewListDemo;
import com.belnevo.musix.lite.player.ServicePlayer;
import com.belnevo.musix.player.UpdateService;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import stubs.media.ExternalStorageDocumentsProvider;
import stubs.media.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the lite app under Robolectric as a device would: a music folder served by the media-store stand-in,
 * each audio file known to the device's player with its duration, the storage permission granted, and the
 * launcher activity started from the manifest's launcher intent. The device's behaviour that every run needs
 * (its TabHost, its player, its media volumes) is in {@link HostShadows}.
 */
public class AppHost {

    /** Writes a few small tagged MP3 files (silent MPEG-1 Layer III frames) into the folder. */
    public static File makeMusic(File folder) throws Exception {
        String[][] tracks = {
                {"Morning Light", "The Examples", "First Album", "Rock", "1", "2001"},
                {"Evening Rain", "The Examples", "First Album", "Rock", "2", "2001"},
                {"Quiet Street", "Sample Singer", "Second Album", "Jazz", "1", "2010"}};
        for (int i = 0; i < tracks.length; i++) {
            File f = new File(new File(folder, tracks[i][2]), String.format("%02d %s.mp3", i + 1, tracks[i][0]));
            if (f.exists()) continue;
            f.getParentFile().mkdirs();
            writeSilentMp3(f, 3 + i);
            Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
            AudioFile audio = AudioFileIO.read(f);
            Tag tag = audio.getTagOrCreateAndSetDefault();
            tag.setField(FieldKey.TITLE, tracks[i][0]);
            tag.setField(FieldKey.ARTIST, tracks[i][1]);
            tag.setField(FieldKey.ALBUM, tracks[i][2]);
            tag.setField(FieldKey.GENRE, tracks[i][3]);
            tag.setField(FieldKey.TRACK, tracks[i][4]);
            tag.setField(FieldKey.YEAR, tracks[i][5]);
            audio.commit();
        }
        return folder;
    }

    private static void writeSilentMp3(File f, int seconds) throws IOException {
        // 128 kbit/s, 44.1 kHz, mono: 417-byte frames, 38.28 a second; zero side info decodes as silence
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC4;
        try (FileOutputStream out = new FileOutputStream(f)) {
            for (int i = 0; i < seconds * 44100 / 1152; i++) out.write(frame);
        }
    }

    public static ServiceController<ServicePlayer> service;
    /** The player service's binder, as the app holds it. */
    public static UpdateService player;
    /** The launched main screen. */
    public static ActivityMain activity;
    public static ActivityController<ActivityMain> main;
    private static int startId;
    private static boolean serviceCreated;
    private static boolean serviceBound;
    private static byte[] certificate;

    /**
     * Points the device at the music folder: media store, player media info, storage permission; the storage
     * that holds the folder (its parent) also served as documents, and the system's media scanner.
     */
    public static void installDevice(File musicFolder) throws Exception {
        MediaStoreProvider.setMusicFolder(musicFolder);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        ShadowEnvironment.setExternalStorageDirectory(musicFolder.getAbsoluteFile().getParentFile().toPath());
        Robolectric.setupContentProvider(ExternalStorageDocumentsProvider.class, ExternalStorageDocumentsProvider.AUTHORITY);
        registerMedia(musicFolder);
        Application app = RuntimeEnvironment.getApplication();
        signPackage();
        // The system's media scanner: asked to scan a mounted storage, it reports the music folder scanned.
        IntentFilter mounted = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        mounted.addDataScheme("file");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(musicFolder)));
            }
        }, mounted);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e7b21d846");
        // The service the app starts and binds: Android creates it when the app first does (deliverStartedServices).
        service = Robolectric.buildService(ServicePlayer.class);
        serviceCreated = false;
        serviceBound = false;
        IBinder binder = ReflectionHelpers.getField(service.get(), "binder");
        player = (UpdateService) binder;
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServicePlayer.class), binder);
        // On a device, unbinding a service does not call the client's onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Every installed app is signed: the package gets a certificate made here, of a key of its own. */
    public static void signPackage() throws Exception {
        if (certificate == null) certificate = selfSignedCertificate();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[]{new Signature(certificate)};
    }

    /** A self-signed X.509 certificate (DER) of a new RSA key, named "Musix host". */
    private static byte[] selfSignedCertificate() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        byte[] sha256WithRsa = der(0x30, der(0x06, new byte[]{0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 1, 0x0b}),
                new byte[]{5, 0});
        byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, new byte[]{0x55, 4, 3}), der(0x0c, "Musix host".getBytes("UTF-8")))));
        byte[] validity = der(0x30, der(0x17, "250101000000Z".getBytes("US-ASCII")), der(0x17, "491231235959Z".getBytes("US-ASCII")));
        byte[] tbs = der(0x30, der(0xa0, der(0x02, new byte[]{2})), der(0x02, new byte[]{1}), sha256WithRsa, name, validity, name,
                keys.getPublic().getEncoded());
        java.security.Signature signer = java.security.Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        return der(0x30, tbs, sha256WithRsa, der(0x03, bits));
    }

    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) body.write(part, 0, part.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int n = body.size();
        if (n >= 0x80) out.write(n >= 0x100 ? 0x82 : 0x81);
        if (n >= 0x100) out.write(n >> 8);
        out.write(n & 0xff);
        out.write(body.toByteArray(), 0, n);
        return out.toByteArray();
    }

    /**
     * Hands the service the app's starts and binds, as Android does: the first of them creates the service, a
     * start reaches onStartCommand, the first bind onBind; the app's connection hears of the bind when the main
     * looper next turns. (Robolectric lists binds among the started services; HostShadows marks them.)
     */
    public static void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            boolean bind = HostShadows.DeviceContext.BINDS.remove(intent);
            if (!ServicePlayer.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
                continue;
            }
            if (!serviceCreated) {
                serviceCreated = true;
                service.get().onCreate();
            }
            if (!bind) {
                service.get().onStartCommand(intent, 0, ++startId);
            } else if (!serviceBound) {
                serviceBound = true;
                service.get().onBind(intent);
            }
        }
    }

    private static void registerMedia(File folder) throws Exception {
        File[] children = folder.listFiles();
        if (children == null) return;
        for (File f : children) {
            if (f.isDirectory()) {
                registerMedia(f);
            } else if (f.getName().endsWith(".mp3")) {
                int ms = AudioFileIO.read(f).getAudioHeader().getTrackLength() * 1000;
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
            }
        }
    }

    /** Starts the launcher activity (create, start, resume) and lets the main looper run for a while. */
    public static ActivityController<ActivityMain> launch(long settleMillis) {
        return launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()), settleMillis);
    }

    /**
     * Starts the main screen with the intent (create, start, resume); then, as on a device, the service gets its
     * starts and the app's bind, and the screen hears of the bind once it shows.
     */
    public static ActivityController<ActivityMain> launch(Intent intent, long settleMillis) {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, intent)
                .create().start().postCreate(null).resume();
        deliverStartedServices();
        controller.visible().topActivityResumed(true);
        activity = controller.get();
        main = controller;
        deliverStartedServices();
        settle(settleMillis);
        return controller;
    }

    /**
     * The app's first launch on a device holding the music folder: launched, the folders it offers kept, the
     * scan done. The app keeps its state in statics, as a process does: one launch per test class (JVM).
     */
    public static ActivityMain firstLaunch(File musicFolder) throws Exception {
        installDevice(makeMusic(musicFolder));
        launch(3000);
        chooseFolders(20000);
        return activity;
    }

    /**
     * What the user does on the first launch: the app opens its folder picker (no folders chosen yet); the
     * user keeps the music folders it offers, all ticked, and presses OK, which stores them and starts the
     * scan, and closes the scan's result with OK. Returns when the picker has closed (or at once when no picker
     * was opened).
     */
    public static void chooseFolders(long timeoutMillis) throws InterruptedException {
        ActivityController<TreeViewListDemo> picker = startedFolderPicker();
        if (picker == null) return;
        View ok = picker.get().findViewById(ResourceHelper.getViewId("dialog_btn_ok"));
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!ok.isEnabled() && System.currentTimeMillis() < end) waitOnMainLooper();
        ok.performClick();
        while (!picker.get().isFinishing() && System.currentTimeMillis() < end) {
            waitOnMainLooper();
            View done = scanResultOk(picker.get());
            if (done != null && done.isEnabled()) done.performClick();
        }
        picker.pause().stop().destroy();
        settle(1000);
    }

    /** The folder picker that the app started, created as the device creates it; null when none was started. */
    public static ActivityController<TreeViewListDemo> startedFolderPicker() {
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && (next.getComponent() == null
                || !TreeViewListDemo.class.getName().equals(next.getComponent().getClassName())));
        return next == null ? null : Robolectric.buildActivity(TreeViewListDemo.class, next).setup();
    }

    /**
     * The OK of the scan's result, when the picker shows it: a scan that changed the library shows what it added
     * and removed, and the user closes that with OK.
     */
    public static View scanResultOk(TreeViewListDemo picker) {
        DialogFragment scan = (DialogFragment) picker.getSupportFragmentManager().findFragmentByTag("mProgressDialogScan");
        return scan == null || scan.getDialog() == null ? null : scan.getDialog().findViewById(ResourceHelper.getViewId("button2"));
    }

    /** On the library page, taps Songs; returns the list of all tracks once it is filled. */
    public static ListView openSongs() throws Exception {
        MainActivity.pager.setCurrentItem(0);
        settle(500);
        activity.findViewById(ResourceHelper.getViewId("audiolib_ll_btn_songs")).performClick();
        waitFor(() -> AudioLibFragment2.listView != null && AudioLibFragment2.listView.getRefreshableView().getCount() > 1, 10000);
        ListView list = AudioLibFragment2.listView.getRefreshableView();
        settle(500);
        return list;
    }

    /**
     * What the user does to play a song: on the library page, taps Songs, then the track at index (0 = the first
     * row under the list's header). Returns the list of all tracks.
     */
    public static ListView playFromSongs(int index) throws Exception {
        ListView list = openSongs();
        shadowOf(list).performItemClick(index + list.getHeaderViewsCount());
        waitFor(() -> player.isPlaying(), 10000);
        return list;
    }

    /** Runs the main looper (and lets background work go on) until done, at most timeoutMillis. */
    public static boolean waitFor(Callable<Boolean> done, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) return false;
            waitOnMainLooper();
        }
        return true;
    }

    /** Runs the main looper while background work (AsyncTasks on real threads) goes on. */
    public static void waitOnMainLooper() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        deliverStartedServices();
        Thread.sleep(20);
    }

    /**
     * Draws frames as the device's renderer would: views animate in computeScroll, which only a draw calls
     * (the pager's page change after a swipe or tap), while the main looper runs between frames.
     */
    public static void drawFrames(View root, long millis) {
        Bitmap frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        for (long t = 0; t < millis; t += 100) {
            root.draw(new Canvas(frame));
            settle(100);
        }
    }

    public static void settle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            deliverStartedServices();
        }
    }

    /**
     * A plain activity hosting one screen as MainActivity would, on a new app database (made as on
     * the first run: the database is process-wide) with the lite player service started and bound.
     */
    public static FragmentActivity hostScreen() throws Exception {
        ResourceHelper.init(RuntimeEnvironment.getApplication());
        signPackage();
        newDatabase();
        CachedPrefs.clearInstance();
        ServiceController<ServicePlayer> started = Robolectric.buildService(ServicePlayer.class,
                new Intent(RuntimeEnvironment.getApplication(), ServicePlayer.class)).create().startCommand(0, 1);
        MainActivity.playerService = UpdateService.Stub.asInterface(started.get().onBind(started.getIntent()));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MainActivity.currentActivity = activity;
        MainActivity.fragmentManager = activity.getSupportFragmentManager();
        MainActivity.resumed = true;
        return activity;
    }

    /** Shows the pager's page, taps the side panel's menu button and returns the popup menu's list. */
    public static ListView openMenu(int page) {
        MainActivity.pager.setCurrentItem(page);
        settle(500);
        activity.findViewById(ResourceHelper.getViewId("right_panel_iv_menu")).performClick();
        settle(500);
        return shownMenu();
    }

    /** The list of the popup menu shown last (the submenu once one is open). */
    public static ListView shownMenu() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (!popup.isShowing()) throw new AssertionError("no popup menu shown");
        return (ListView) popup.getContentView().findViewById(ResourceHelper.getViewId("listView"));
    }

    /**
     * Taps the row of a menu list (popup rows are g.MenuItem, dialog rows dialogs.MenuItem) whose label is the
     * string named label, then lets the main looper run for settleMillis.
     */
    public static void pick(ListView menu, String label, long settleMillis) {
        for (int i = 0; i < menu.getCount(); i++) {
            Object row = menu.getItemAtPosition(i);
            int id = row instanceof MenuItem ? ((MenuItem) row).getId() : ((com.belnevo.musix.dialogs.MenuItem) row).getLabelId();
            if (id == ResourceHelper.getStringId(label)) {
                shadowOf(menu).performItemClick(i);
                settle(settleMillis);
                return;
            }
        }
        throw new AssertionError("no menu row " + label);
    }

    /** Waits for a dialog fragment of the type to show its dialog, then taps the row labelled label in its menu list. */
    public static void pickInDialog(Class<?> type, String label) throws Exception {
        final Fragment[] found = {null};
        waitFor(() -> {
            for (Fragment f : MainActivity.fragmentManager.getFragments()) {
                if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) found[0] = f;
            }
            return found[0] != null;
        }, 5000);
        if (found[0] == null) throw new AssertionError("no " + type.getSimpleName() + " shown");
        pick((ListView) ((DialogFragment) found[0]).getDialog().findViewById(ResourceHelper.getViewId("dialog_long_click_lv")), label, 300);
    }

    /** A new app database, made as on the app's first run (the database is process-wide). */
    public static void newDatabase() throws Exception {
        Field instance = MediaDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field firstRun = MediaDatabase.class.getDeclaredField("firstRun");
        firstRun.setAccessible(true);
        firstRun.set(null, true);
    }
}
