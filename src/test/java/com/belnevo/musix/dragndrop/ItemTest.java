/*
 * Builds queue rows through the full Item constructor and checks that a parcel round trip and the
 * copy constructor both give an item isSameAs the original. It also checks that the comparators
 * order items by duration, track number and list position. queueRow fixes every argument except
 * the ones a queue row varies.
 */
package com.belnevo.musix.dragndrop;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ItemTest {

    /** A queue row built the way MainActivity.loadTurnTracks builds it from getTurnSongs. */
    private static Item queueRow(long songId, String title, long duration, long turnSupportId, int status,
                                 int play, int favorite, int year, int position, int track, long listens) {
        return new Item(songId, title, 7, 9, "/music/" + title + ".mp3", duration, title + ".mp3", "Artist", "Album",
                turnSupportId, status, play, favorite, year, 1000L, 2000L, position, track, listens, "/art/9.jpg");
    }

    @Test
    public void parcelAndCopyKeepTheQueueFields() {
        // Arguments in order: song 42, duration 185000, turnSupportId 311, status 5, play 2,
        // favorite 1, year 1999, position 3, track 4, listens 12.
        Item item = queueRow(42, "Song", 185000, 311, 5, 2, 1, 1999, 3, 4, 12);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The data position is rewound to 0 so that createFromParcel reads from the start of what
        // writeToParcel wrote.
        parcel.setDataPosition(0);
        Item back = Item.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(true, item.isSameAs(back));
        assertEquals(311, back.getTurnSupportId());
        // getState returns 2, the value passed as play, and not the status 5.
        assertEquals(2, back.getState());
        assertEquals(true, item.isSameAs(new Item(item)));
    }

    @Test
    public void durationSortUsesTheTrackLengthNotTheQueueRow() {
        ArrayList<Item> items = new ArrayList<>();
        // Durations are 300000, 60000 and 120000 ms, track numbers 1 to 3 and positions 0 to 2.
        items.add(queueRow(1, "Long", 300000, 1, 0, 0, 0, 2000, 0, 1, 0));
        items.add(queueRow(2, "Short", 60000, 2, 0, 0, 0, 2000, 1, 2, 0));
        items.add(queueRow(3, "Mid", 120000, 3, 0, 0, 0, 2000, 2, 3, 0));

        // Ascending duration gives Short (60000), Mid (120000), Long (300000).
        Collections.sort(items, Item.sortByDurationAsc);
        assertEquals("Short", items.get(0).getTitle());
        assertEquals("Long", items.get(2).getTitle());

        // Track number sort reads the track column, position sort the list position.
        Collections.sort(items, Item.sortByTrackNumberDesc);
        // Mid holds track 3, the highest, so it comes first in descending track order.
        assertEquals("Mid", items.get(0).getTitle());
        Collections.sort(items, Item.sortBySortOrderAsc);
        // Long holds position 0, so it comes first by list position.
        assertEquals("Long", items.get(0).getTitle());
    }
}
