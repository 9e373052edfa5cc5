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
    public void queueRowReadsBackAsBuilt() {
        Item item = queueRow(42, "Song", 185000, 311, 5, 1, 1, 1999, 3, 4, 12);

        assertEquals(42, item.getSongId());
        assertEquals(42, item.getMusicId());
        assertEquals("/music/Song.mp3", item.getLabel());
        assertEquals(185000, item.getTrackId());
        assertEquals(311, item.getTurnSupportId());
        assertEquals(311, item.getRowId());
        assertEquals(5, item.getFlags());
        assertEquals(5, item.getPlayFlags());
        assertEquals(1, item.getState());
        assertEquals(1, item.getFavoriteState());
        assertEquals(1000L, item.getArtistId());
        assertEquals(2000L, item.getFileDate());
        assertEquals(3, item.getMediaId());
        assertEquals(4, item.getTrack());
        assertEquals(12, item.getListingCount());
        assertEquals("/art/9.jpg", item.getAlbumArt());
        assertEquals("/art/9.jpg", item.getMime());
    }

    @Test
    public void selectionFlagIsOneFieldUnderEveryName() {
        Item item = queueRow(1, "A", 1000, 10, 0, 0, 0, 2000, 0, 1, 0);
        // The library screens select through the track number, the queue dialogs through flags.
        item.setTrackNumber(item.getTrackNumber() | 1);
        assertEquals(1, item.getFlags() & 1);
        item.setFlags(item.getFlags() | 4);
        assertEquals(5, item.getTrackNumber());
        assertEquals(4, item.getPlayFlags() & 4);

        item.setQueueId(99);
        assertEquals(99, item.getDuration());
        item.setState(2);
        assertEquals(2, item.getYear());
        item.setPosition(6);
        assertEquals(6, item.getBitrate());
        item.setIndex(8);
        assertEquals(8, item.getMediaId());
    }

    @Test
    public void parcelAndCopyKeepTheQueueFields() {
        Item item = queueRow(42, "Song", 185000, 311, 5, 2, 1, 1999, 3, 4, 12);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Item back = Item.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(true, item.isSameAs(back));
        assertEquals(311, back.getTurnSupportId());
        assertEquals(2, back.getState());
        assertEquals(true, item.isSameAs(new Item(item)));
    }

    @Test
    public void durationSortUsesTheTrackLengthNotTheQueueRow() {
        ArrayList<Item> items = new ArrayList<>();
        items.add(queueRow(1, "Long", 300000, 1, 0, 0, 0, 2000, 0, 1, 0));
        items.add(queueRow(2, "Short", 60000, 2, 0, 0, 0, 2000, 1, 2, 0));
        items.add(queueRow(3, "Mid", 120000, 3, 0, 0, 0, 2000, 2, 3, 0));

        Collections.sort(items, Item.sortByDurationAsc);
        assertEquals("Short", items.get(0).getTitle());
        assertEquals("Long", items.get(2).getTitle());

        // Track number sort reads the track column, position sort the list position.
        Collections.sort(items, Item.sortByTrackNumberDesc);
        assertEquals("Mid", items.get(0).getTitle());
        Collections.sort(items, Item.sortBySortOrderAsc);
        assertEquals("Long", items.get(0).getTitle());
    }
}
