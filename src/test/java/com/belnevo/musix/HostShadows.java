package com.belnevo.musix;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFileIO;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * The device's own behaviour where Robolectric's stand-ins differ, for every run of the app (the start command
 * and all tests): registered in src/test/resources/robolectric.properties.
 */
public class HostShadows {

    /** The device's own TabHost: Robolectric's stand-in keeps the tabs in a list of its own and shows no tab's page. */
    @Implements(android.widget.TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(android.widget.TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /**
     * The device's player: given no file yet it answers a duration of 0 and ignores a seek (Robolectric's
     * stand-in throws on both), and it plays the app's own assets (opened with AssetManager.openFd), whose
     * length it reads from the asset as a device's decoder would.
     */
    @Implements(android.media.MediaPlayer.class)
    public static class DevicePlayer extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected int getDuration() {
            return getDataSource() == null ? 0 : super.getDuration();
        }

        @Implementation
        @Override
        protected void seekTo(int msec) {
            if (getDataSource() != null) super.seekTo(msec);
        }

        @Implementation
        @Override
        protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
            DataSource source = DataSource.toDataSource(fd, offset, length);
            if (getMediaInfo(source) == null) {
                AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
                for (String name : assets.list("")) {
                    try (AssetFileDescriptor asset = assets.openFd(name)) {
                        if (asset.getStartOffset() == offset && asset.getLength() == length) {
                            addMediaInfo(source, new MediaInfo(assetMillis(assets, name), 0));
                        }
                    } catch (FileNotFoundException compressed) {
                        // a compressed asset (text) or a folder has no descriptor and is no sound
                    }
                }
            }
            super.setDataSource(fd, offset, length);
        }

        private static int assetMillis(AssetManager assets, String name) throws IOException {
            File copy = File.createTempFile("asset", name);
            try (InputStream in = assets.open(name)) {
                Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return (int) Math.round(AudioFileIO.read(copy).getAudioHeader().getPreciseTrackLength() * 1000);
            } catch (Exception e) {
                throw new IOException("unreadable asset " + name, e);
            } finally {
                copy.delete();
            }
        }
    }

    /**
     * The media store's volume of a file: a device's storage lies under /storage, the host's wherever
     * Environment.getExternalStorageDirectory() is; a file on it is external media.
     */
    @Implements(MediaStore.Audio.Media.class)
    public static class DeviceMediaPaths {
        @Implementation
        protected static Uri getContentUriForPath(String path) {
            return path.startsWith(Environment.getExternalStorageDirectory().getPath())
                    ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        }
    }

    /**
     * The device's context: a bind starts nothing (Robolectric lists it among the started services too, so it is
     * marked for the host), and a broadcast with a component reaches that component alone, the receiver the
     * manifest declares (Robolectric also hands it to every receiver registered for its action).
     */
    @Implements(className = "android.app.ContextImpl")
    public static class DeviceContext extends ShadowContextImpl {
        /** The intents of the binds not yet handed to their service. */
        public static final Set<Intent> BINDS = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

        @Implementation
        @Override
        protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
            BINDS.add(service);
            return super.bindService(service, connection, flags);
        }

        @Implementation
        @Override
        protected void sendBroadcast(Intent intent) {
            if (intent.getComponent() == null) {
                super.sendBroadcast(intent);
                return;
            }
            List<ShadowApplication.Wrapper> receivers = ReflectionHelpers.getField(
                    Shadow.extract(ShadowInstrumentation.getInstrumentation()), "registeredReceivers");
            synchronized (receivers) {
                List<ShadowApplication.Wrapper> all = new ArrayList<>(receivers);
                receivers.clear();
                // the manifest's receivers were registered first, when the app was installed
                for (ShadowApplication.Wrapper wrapper : all) {
                    if (wrapper.broadcastReceiver.getClass().getName().equals(intent.getComponent().getClassName())) {
                        receivers.add(wrapper);
                        break;
                    }
                }
                try {
                    super.sendBroadcast(intent);
                } finally {
                    receivers.clear();
                    receivers.addAll(all);
                }
            }
        }
    }
}
