package com.belnevo.musix.covergrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevo.musix.AppHost;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.database.TagHelper;
import com.belnevo.musix.dialogs.TrackCoverDialog;
import com.belnevo.musix.dialogs.TrackLongClickDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import stubs.media.ExternalStorageDocumentsProvider;

/**
 * Covers in track info (opened from the library): a tap on the cover offers its menu; "choose" opens the
 * device's images (served by the media store), the one picked and applied is written into the file, and
 * "delete" takes it out again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackCoverTest {

    private static View view(String id) {
        return AppHost.activity.findViewById(ResourceHelper.getViewId(id));
    }

    private static String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Taps the cover and, in the menu it opens, the row with the given label. */
    private static void coverMenu(String label) throws Exception {
        View cover = view("info_track_iv_album");
        long t = SystemClock.uptimeMillis();
        cover.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        cover.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        AppHost.settle(400);
        AppHost.pickInDialog(TrackCoverDialog.class, label);
        AppHost.settle(500);
    }

    @Test
    public void aDeviceImagePickedAsCoverIsWrittenIntoTheFileAndDeletedFromIt() throws Exception {
        Robolectric.setupContentProvider(ExternalStorageDocumentsProvider.class, ExternalStorageDocumentsProvider.AUTHORITY);
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        new File(music, "First Album").mkdirs();
        ImageIO.write(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB), "png", new File(music, "First Album/folder.png"));
        AppHost.firstLaunch(music);

        // Songs, long press on the first track, Info
        ListView songs = AppHost.openSongs();
        int row = songs.getHeaderViewsCount();
        View child = songs.getChildAt(row - songs.getFirstVisiblePosition());
        songs.getOnItemLongClickListener().onItemLongClick(songs, child != null ? child : songs, row, songs.getItemIdAtPosition(row));
        AppHost.pickInDialog(TrackLongClickDialog.class, "audiolib_track_dialog_long_click_info");
        AppHost.waitFor(() -> view("info_track_tv_file") != null && view("info_track_tv_file").isShown(), 5000);
        AppHost.settle(1000);
        File file = new File(text("info_track_tv_file"));
        assertFalse(TagHelper.getInstance().hasArtwork(file));

        // "choose": the app asks for the storage, the user agrees and picks it in the system's picker
        coverMenu("info_track_cover_change");
        ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getViewId("button2")).performClick();
        AppHost.settle(300);
        ShadowActivity.IntentForResult picker = shadowOf((Activity) AppHost.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        shadowOf((Activity) AppHost.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .setData(Uri.parse("content://" + ExternalStorageDocumentsProvider.AUTHORITY + "/tree/primary%3A"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        AppHost.settle(500);
        // as written, the next check only finds the file under the grant (canWriteFile says no); then it opens
        coverMenu("info_track_cover_change");
        coverMenu("info_track_cover_change");

        // the device's images (one here), the one picked and applied
        CoverGridFragment local = (CoverGridFragment) InfoTrackFragment.coverPages.get(0).fragment;
        assertTrue(AppHost.waitFor(() -> local.grid != null && local.grid.getAdapter() != null && local.grid.getAdapter().getCount() == 1, 5000));
        GridView grid = local.grid;
        shadowOf(grid).populateItems();
        assertTrue(AppHost.waitFor(() -> ((ImageSearchHelper.ImageInfo) grid.getAdapter().getItem(0)).bitmap != null, 5000));
        shadowOf(grid).performItemClick(0);
        assertTrue(AppHost.waitFor(() -> view("search_cover_apply").isShown(), 5000));
        // the preview's caption: its size, format and "Loaded"
        assertTrue(AppHost.waitFor(() -> text("info_track_tv_cover_info").matches("\\d+ x \\d+, png, Loaded"), 5000));
        view("search_cover_apply").performClick();
        assertTrue(AppHost.waitFor(() -> TagHelper.getInstance().hasArtwork(file), 10000));

        // the written cover is shown as the track's own; "delete" takes it out of the file
        String fromTrack = AppHost.activity.getString(ResourceHelper.getStringId("info_track_cover_from_track"));
        assertTrue(AppHost.waitFor(() -> text("info_track_tv_cover_info").endsWith(fromTrack), 10000));
        coverMenu("info_track_cover_delete");
        assertTrue(AppHost.waitFor(() -> !TagHelper.getInstance().hasArtwork(file), 10000));
    }
}
