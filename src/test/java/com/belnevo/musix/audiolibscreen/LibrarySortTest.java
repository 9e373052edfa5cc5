package com.belnevo.musix.audiolibscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.belnevo.musix.AppConstants;
import com.belnevo.musix.AppHost;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.preference.CachedPrefs;
import com.belnevo.musix.pulltosort.PullToSortListViewAudioLib;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The library's sort popup, opened by pulling the songs list down: a picked order or field reorders the list shown; order and field are kept. */
@RunWith(RobolectricTestRunner.class)
public class LibrarySortTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private static List<String> titles() {
        ListView list = AudioLibFragment2.listView.getRefreshableView();
        List<String> titles = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            titles.add(((Item) list.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    /** Pulls the list down past its header and lets go, as a finger would. */
    private static void pull(PullToSortListViewAudioLib list) {
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (float y : new float[]{150, 160, 400}) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 400, 0));
        AppHost.settle(1000);
    }

    @Test
    public void aPickedOrderReordersTheSongs() throws Exception {
        File music = AppHost.makeMusic(storage.newFolder("Music"));
        // file dates: Morning Light newest, Quiet Street oldest
        long now = System.currentTimeMillis();
        new File(music, "First Album/01 Morning Light.mp3").setLastModified(now - 1000000);
        new File(music, "First Album/02 Evening Rain.mp3").setLastModified(now - 2000000);
        new File(music, "Second Album/03 Quiet Street.mp3").setLastModified(now - 3000000);
        AppHost.firstLaunch(music);
        MainActivity.pager.setCurrentItem(0);
        AppHost.settle(500);
        // the songs' saved sort: by file name (4), A to Z (16)
        CachedPrefs prefs = CachedPrefs.getInstance(AppHost.activity);
        prefs.putInt(AppConstants.audiolibSortKeys[3], 4);
        prefs.putInt(AppConstants.audiolibSortKeys[1], 16);
        prefs.flush();
        AppHost.activity.findViewById(ResourceHelper.getViewId("audiolib_ll_btn_songs")).performClick();
        List<String> byFile = Arrays.asList("Morning Light", "Evening Rain", "Quiet Street");
        assertTrue(AppHost.waitFor(() -> AudioLibFragment2.listView != null && titles().equals(byFile), 10000));

        pull(AudioLibFragment2.listView);
        AppHost.pick(AppHost.shownMenu(), "submenu_sort_order_z_a", 1000);

        assertEquals(Arrays.asList("Quiet Street", "Evening Rain", "Morning Light"), titles());
        assertEquals(17, prefs.getInt(AppConstants.audiolibSortKeys[1], 0));

        // each field row sorts by the value it names, Z to A; ties keep file name order
        String[][] expected = {
                {"submenu_sort_artist", "Morning Light", "Evening Rain", "Quiet Street"},
                {"submenu_sort_track_name", "Quiet Street", "Morning Light", "Evening Rain"},
                {"submenu_sort_duration", "Quiet Street", "Evening Rain", "Morning Light"},
                {"submenu_sort_year", "Quiet Street", "Morning Light", "Evening Rain"},
                {"submenu_sort_file_date", "Morning Light", "Evening Rain", "Quiet Street"}};
        for (String[] row : expected) {
            pull(AudioLibFragment2.listView);
            AppHost.pick(AppHost.shownMenu(), row[0], 1000);
            assertEquals(row[0], Arrays.asList(row).subList(1, 4), titles());
        }

        // A picked field is kept, and the popup's header rows stay headers.
        pull(AudioLibFragment2.listView);
        AppHost.pick(AppHost.shownMenu(), "submenu_sort_track_number", 1000);
        assertEquals(3, prefs.getInt(AppConstants.audiolibSortKeys[3], 0));
    }
}
