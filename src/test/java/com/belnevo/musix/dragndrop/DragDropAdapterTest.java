/*
 * Binds rows of a DragDropAdapter over a three-item queue page and checks each row's texts, check
 * state, favorite icon and alpha, then moves a row with remove and insert. The adapter is built
 * over the same ArrayList the test keeps in page. titles() reads that list, so the reorder check
 * passes only if the adapter's calls act on it. ResourceIds.init runs first in the setup because
 * every layout and view id lookup goes through it.
 */
package com.belnevo.musix.dragndrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belnevo.musix.ResourceIds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DragDropAdapterTest {

    private Context context;
    private ArrayList<Item> page;
    private DragDropAdapter<Item> adapter;

    /**
     * Only the id, title, duration, flags and favorite vary between rows. The title also builds
     * the path, the file name and the artist, which is why row A shows "Artist A".
     */
    private static Item row(long songId, String title, long duration, int flags, int favorite) {
        return new Item(songId, title, 7, 9, "/music/" + title + ".mp3", duration, title + ".mp3", "Artist " + title,
                "Album", 100 + songId, flags, 0, favorite, 2001, 1000L, 2000L, 0, 1, 0L, null);
    }

    @Before
    public void queuePage() {
        context = RuntimeEnvironment.getApplication();
        ResourceIds.init(context);
        page = new ArrayList<>();
        // A (flags 0, favorite 1) is a plain favorite row, B (flags 1) is checked and C (flags 4)
        // is dimmed, as the assertions below show.
        page.add(row(1, "A", 185000, 0, 1));
        page.add(row(2, "B", 61000, 1, 0));
        page.add(row(3, "C", 5000, 4, 0));
        adapter = new DragDropAdapter<Item>(context, ResourceIds.getLayoutId("fragment_nowplaying_listview_item_layout"), page);
    }

    private View bind(int position) {
        // A null convertView leaves nothing to recycle, so each call binds a fresh row; the
        // FrameLayout is the parent the row is bound under.
        return adapter.getView(position, null, new FrameLayout(context));
    }

    private static String text(View row, String id) {
        return ((TextView) row.findViewById(ResourceIds.getViewId(id))).getText().toString();
    }

    @Test
    public void queueRowsShowTheirTrack() {
        View first = bind(0);
        // The label is one-based: index 0 shows "1".
        assertEquals("1", text(first, "item_tv_position"));
        assertEquals("A", text(first, "item_tv_title"));
        assertEquals("Artist A", text(first, "item_tv_artist"));
        // 185000 ms is 185 s, which is 3 min 5 s, shown with two digits per part as "03:05".
        assertEquals("03:05", text(first, "item_tv_duration"));
        assertEquals(View.VISIBLE, first.findViewById(ResourceIds.getViewId("item_iv_favorites")).getVisibility());
        assertFalse(((Checkable) first).isChecked());

        // Selected rows are checked, switched-off rows dimmed.
        View second = bind(1);
        assertTrue(((Checkable) second).isChecked());
        assertEquals(View.INVISIBLE, second.findViewById(ResourceIds.getViewId("item_iv_favorites")).getVisibility());
        // Flag 4 gives alpha 0.4, while B's alpha of 1 shows that flag 1 checks a row without
        // dimming it.
        assertEquals(0.4f, bind(2).getAlpha(), 0.001f);
        assertEquals(1f, second.getAlpha(), 0.001f);
    }

    @Test
    public void dropReordersTheTurnPageItself() {
        // NowPlayingFragment's drop: the row is taken out and put back at its new place.
        Item moved = adapter.getItem(0);
        adapter.remove(moved);
        // After A is removed the list is [B, C], so index 2 is the end, and A lands third with
        // position label "3".
        adapter.insert(moved, 2);
        assertEquals("[B, C, A]", titles());
        assertEquals("A", text(bind(2), "item_tv_title"));
        assertEquals("3", text(bind(2), "item_tv_position"));
    }

    private String titles() {
        ArrayList<String> t = new ArrayList<>();
        // The order is read from page rather than from the adapter, which shows the backing list
        // itself was reordered.
        for (Item item : page) t.add(item.getTitle());
        return t.toString();
    }
}
