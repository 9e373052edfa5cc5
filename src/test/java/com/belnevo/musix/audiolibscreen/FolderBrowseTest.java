package com.belnevo.musix.audiolibscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.belnevo.musix.AppHost;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.database.Track;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/** The library's folders page: the scanned folders, and a folder row opening its tracks under a parent row. */
@RunWith(RobolectricTestRunner.class)
public class FolderBrowseTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private static List<String> folderRows() {
        List<String> titles = new ArrayList<>();
        ListView list = AudioLibFragment2.listView.getRefreshableView();
        for (int i = list.getHeaderViewsCount(); list.getAdapter() != null && i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            titles.add(row instanceof Track ? ((Track) row).getTitle() : String.valueOf(row));
        }
        return titles;
    }

    @Test
    public void aFolderRowListsTheFoldersTracks() throws Exception {
        File music = storage.newFolder("Music");
        AppHost.firstLaunch(music);
        MainActivity.pager.setCurrentItem(0);
        AppHost.settle(500);
        AppHost.activity.findViewById(ResourceHelper.getViewId("audiolib_ll_btn_folder")).performClick();
        // the scan's folders, in the order the scan stored them (the file system's listing order)
        List<String> folders = Arrays.asList(new File(music, "First Album").getPath(), new File(music, "Second Album").getPath());
        assertTrue(AppHost.waitFor(() -> AudioLibFragment2.listView != null
                && new TreeSet<>(folderRows()).equals(new TreeSet<>(folders)), 10000));

        ListView list = AudioLibFragment2.listView.getRefreshableView();
        shadowOf(list).performItemClick(folderRows().indexOf(folders.get(0)) + list.getHeaderViewsCount());
        // its parent, then its tracks in the folders' saved sort (by artist; one artist, so by file name)
        List<String> first = Arrays.asList("../", "Morning Light", "Evening Rain");
        assertTrue(AppHost.waitFor(() -> folderRows().equals(first), 10000));
        assertEquals(new File(music, "First Album").getPath(), MainActivity.currentPath);
    }
}
