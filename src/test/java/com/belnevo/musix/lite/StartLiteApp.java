package com.belnevo.musix.lite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevo.musix.AppHost;
import com.belnevo.musix.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see the README): runs the lite app under Robolectric from its manifest launcher with a
 * music folder (-Dmusic=FOLDER, else a few small tagged files made in target/music), writes a screenshot of the
 * library's tracks to target/main-screen.png, plays the first track and prints what the main screen shows.
 * Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLiteApp {

    @Test
    public void start() throws Exception {
        String given = System.getProperty("music");
        File music = given != null && !given.isEmpty() ? new File(given) : AppHost.makeMusic(new File("target/music").getAbsoluteFile());
        AppHost.installDevice(music);
        ActivityMain activity = AppHost.launch(3000).get();
        AppHost.chooseFolders(20000);
        View root = activity.getWindow().getDecorView();
        // The library's list of all tracks, as the user opens it (swipe to the library, tap Songs), is the screenshot.
        ListView list = AppHost.openSongs();
        AppHost.drawFrames(root, 1000);
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Then the first track is tapped, as the user would.
        shadowOf(list).performItemClick(list.getHeaderViewsCount());
        AppHost.waitFor(() -> AppHost.player.isPlaying(), 10000);
        AppHost.drawFrames(root, 1000);
        System.out.println("== playing: " + AppHost.player.isPlaying() + ", track: " + AppHost.player.getTrackName() + " ==");
        System.out.println("== Musix Lite: main screen (page " + MainActivity.viewPagerPosition + " of the pager) ==");
        printTexts(root, "");
        System.out.println("screenshot of the library: " + png.getAbsolutePath());
    }

    private static void printTexts(View view, String indent) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
        }
    }
}
