/*
 * Shows the list of saved playlists plus a leading "new playlist" row, and adds the chosen source
 * to the picked playlist. onCreateDialog works out the source from the arguments and from
 * MainActivity's static page state. The source is one track Item, a folder path whose tracks are
 * collected in the background, or a database cursor of an artist, album or genre. It then fills
 * the list from MediaDatabase.getAllTurns. A click routes to AddTracksTask, AddTracksCursorTask or
 * NewPlaylistDialog depending on which source is set. The cursor stays open until a task receives
 * it or a cancel path closes it.
 */
package com.belnevo.musix.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belnevo.musix.AddTracksCursorTask;
import com.belnevo.musix.AddTracksTask;
import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.SortHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.audiolibscreen.ArtistAlbumLibraryFragment;
import com.belnevo.musix.audiolibscreen.AudioLibFragment;
import com.belnevo.musix.audiolibscreen.AudioLibFragment2;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.overscroll.EdgeEffectListView;
import com.belnevo.musix.turn.FragmentTurn;
import com.belnevo.musix.turn.NowPlayingFragment;
import com.belnevo.musix.turn.PlaylistIconTextAdapter;
import com.belnevo.musix.turn.PlaylistItem;

import java.util.ArrayList;

public class PlaylistDialog extends DialogFragment {
    // For adding tracks to playlist
    PlaylistIconTextAdapter adapter;
    /**
     * Row 0 is always the synthetic "new playlist" entry, and the stored playlists follow in
     * cursor order.
     */
    ArrayList<PlaylistItem> turns;
    MediaDatabase dbHelper;
    /**
     * Index into whichever list matches the source branch (queue page, audio library adapter,
     * artist/album items or all tracks).
     */
    int trackPosition;

    private Activity activity;
    private String folderPath = null;
    private Item item = null;
    /**
     * Only set for the artist, album and genre pages; it is handed to AddTracksCursorTask or
     * closed in onCancel or in NewPlaylistDialog's onCancelled.
     */
    private Cursor cursor;
    private boolean fromQueue = false;
    private boolean fromAudiolibCategory = false;
    private int audiolibId;
    private String playlistName;
    /**
     * When true, the playlist the track is taken from is left out of the list, so a track is not
     * offered back to its own queue.
     */
    private boolean excludeCurrentTurn = false;
    private Runnable dismissCallback = null;
    
    /**
     * Read only inside onCreateDialog, so it has to be set before the dialog is shown.
     */
    public void setExcludeCurrentTurn(boolean exclude) {
        this.excludeCurrentTurn = exclude;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = getActivity();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View mainGroup = inflater.inflate(ResourceIds.getLayoutId("add_to_playlist"), null, false);

        // MAINGROUD BACKGROUND
        View mainBackground = mainGroup.findViewById(ResourceIds.getViewId("rlBackground"));
        ThemeBinder.bindBackgroundDrawable(mainBackground, "menu_bg");
        
        FontTextView topInfoView = (FontTextView)mainGroup.findViewById(ResourceIds.getViewId("title"));
        ThemeBinder.bindFontTextView(topInfoView, "MenuTitleText");
        ThemeBinder.bindBackgroundDrawable(topInfoView, "queue_info_background");

        // A plain Dialog with a custom style is used here, not BaseDialog, and its width is fixed
        // to the menu width with height wrapping the list.
        Dialog alertDialog = new Dialog(getActivity(), ResourceIds.getStyleId("AlertDialogCustom"));
        alertDialog.setContentView(mainGroup);
        alertDialog.getWindow().setLayout(MiscUtils.getMenuWidth(getActivity()), ViewGroup.LayoutParams.WRAP_CONTENT);

        // The arguments Bundle must be set; a missing "trackPosition" or "audiolibId" reads as 0,
        // and a missing folder path or title as null.
        trackPosition = getArguments().getInt("trackPosition");
        fromQueue = getArguments().getBoolean("fromQueue", false);
        fromAudiolibCategory = getArguments().getBoolean("fromAudiolibCategory", false);

        // Stays -1 unless the source is the queue; it is both the exclusion key and the "turnId"
        // passed to NewPlaylistDialog.
        int turnId = -1;

        audiolibId = getArguments().getInt("audiolibId");
        folderPath = getArguments().getString("audiolibFolderPath");
        playlistName = getArguments().getString("audiolibTitle");
        dbHelper = MediaDatabase.getInstance(getActivity());

        if (fromQueue) {
            if (excludeCurrentTurn) {
                // With exclusion on, the source is the currently playing playlist rather than the
                // visible tab.
                turnId = MainActivity.currentPlaylistId;
                item = MainActivity.itemsByPage.get(turnId).get(trackPosition);
            } else {
                // The tab tag has to be a numeric playlist id; a non-numeric tag makes
                // Integer.parseInt throw.
                turnId = Integer.parseInt(FragmentTurn.tabHost.getCurrentTabTag());
                item = MainActivity.itemsByPage.get(turnId).get(trackPosition);
            }
        } else if (MainActivity.currentPageIndex == 0) {
            // Source branches are checked in order, and the first match wins. Page index 0 takes
            // the track from the audio library adapter's visible list.
            item = (Item) AudioLibFragment.trackAdapter.getVisibleItems().get(trackPosition);
        } else if (MainActivity.currentPlaylistIndex != 0) {
            item = ArtistAlbumLibraryFragment.trackItems.get(trackPosition);
        } else if (fromAudiolibCategory && folderPath == null && audiolibId == 0) {
            // Only reached when the earlier page checks failed; it reads from the full track list
            // when no folder or category id narrows it.
            item = (Item) MainActivity.getAllTracks(getActivity()).get(trackPosition);
        } else if (audiolibId > 0) {
            cursor = null;
            // Pages 2, 3 and 4 load artist, album and genre songs; any other page leaves cursor
            // null, so a click then has no item, folder or cursor to add.
            switch (MainActivity.currentPageIndex) {
                case 2:
                    // Artists page
                    cursor = dbHelper.getSongsByArtist(audiolibId, null);
                    break;
                case 3:
                    // Albums page
                    cursor = dbHelper.getSongsByAlbumId(audiolibId, null);
                    break;
                case 4:
                    // Genres page
                    cursor = dbHelper.getSongsInGenre(audiolibId, "");
                    break;
                default:
                    break;
            }
        }

        // The cursor is walked by position and closed right after, so the list holds copies of the
        // id, name and order columns.
        Cursor cursorTurns = dbHelper.getAllTurns();
        int countTurns = cursorTurns.getCount();

        turns = new ArrayList<PlaylistItem>(countTurns);
        for (int i = 0; i < countTurns; i++) {
            cursorTurns.moveToPosition(i);
            // Keeps a row unless exclusion is on and its turn_id equals turnId. For example, with
            // exclusion on and turnId 5, rows 3 and 7 are kept and row 5 is dropped; with
            // exclusion off, all rows are kept.
            if (excludeCurrentTurn && turnId != cursorTurns.getInt(cursorTurns.getColumnIndex("turn_id")) || !excludeCurrentTurn) {
                turns.add(new PlaylistItem(cursorTurns.getInt(cursorTurns.getColumnIndex("turn_id")), cursorTurns.getString(cursorTurns.getColumnIndex("turn")), cursorTurns.getInt(cursorTurns.getColumnIndex("turn_order"))));
            }
        }

        cursorTurns.close();

        // Inserted after the loop so it always sits at index 0 with value -1, which the click
        // handler treats as "create a new playlist".
        turns.add(0, new PlaylistItem(-1, getString(ResourceIds.getStringId("audiolib_track_dialog_long_click_add_new_playlist"))));
        adapter = new PlaylistIconTextAdapter(getActivity(), ResourceIds.getLayoutId("icon_text_list_item"), turns);
        EdgeEffectListView listView = (EdgeEffectListView) mainGroup.findViewById(ResourceIds.getViewId("dialog_long_click_lv"));
        listView.setEdgeEffectColor(ResourceIds.getColor2("over_scroll"));
        ThemeBinder.bindDividerDrawable(listView, "menu_divider");

        listView.setAdapter(adapter);
        // Copied into a final local so the click listener can capture it.
        final int selectedTurnId = turnId;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view,
                int position, long arg3) {
                int type = -1;
                String name = "";
                // Position 0 keeps type -1 and an empty name, which selects the new-playlist
                // branches below.
                if (position > 0) {
                    type = turns.get(position).getType();
                    name = turns.get(position).getName();
                }
                // A single track takes priority over the folder and cursor sources.
                if (item != null) {
                    // NewPlaylistDialog gets the track position, source playlist and queue flag so
                    // it can re-locate the track itself; nothing is added here.
                    if (type == -1) {
                        // CREATING A NEW PLAYLIST AND PUTTING IT INTO THAT PLAYLIST
                        FragmentManager fm = getFragmentManager();
                        NewPlaylistDialog fragment = new NewPlaylistDialog();
                        Bundle bundle = new Bundle();
                        bundle.putInt("trackPosition", trackPosition);
                        bundle.putInt("turnId", selectedTurnId);
                        bundle.putBoolean("fromQueue", fromQueue);
                        bundle.putString("plName", playlistName);
                        fragment.setArguments(bundle);
                        fragment.show(fm, "fragment_add_playlist");
                    } else {
                        // ADDING TO EXISTING PLAYLIST
                        ArrayList<Item> it = new ArrayList<Item>(1);
                        // A copy is added, so the queued entry and the new playlist entry are
                        // separate objects.
                        it.add(item.copy());

                        // Marks the target playlist as non-empty before the background add starts.
                        NowPlayingFragment.setEmptyState(type, false);

                        new AddTracksTask(getActivity(), type, name).execute(it);
                    }
                } else if (folderPath != null) {
                    // A folder source with an existing playlist sorts the target, signals message
                    // 22, gathers the folder's items in the background and then adds them.
                    if (type >= 0) {
                        // Sort type 9 and sort order 16 are set on the target before adding. The
                        // cursor path below passes the same pair to AddTracksCursorTask.
                        FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(type)).setSortBy(9);
                        FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(type)).setSortOrder(16);
                        NowPlayingFragment.setEmptyState(type, false);

                        // playerHandler3 may be null, in which case the message is skipped and the
                        // add still goes ahead.
                        if (MainActivity.playerHandler3 != null) {
                            Message msg = new Message();
                            msg.obj = 22;
                            MainActivity.playerHandler3.sendMessage(msg);
                        }
                        final int playlistTurnId = type;
                        final String playlistTurnName = name;
                        // collectItems runs off the main thread, and onPostExecute hands the
                        // result back on the main thread, where AddTracksTask is started.
                        new AsyncTask<Void, Void, Void>() {
                            ArrayList<Item> items;

                            @Override
                            protected Void doInBackground(Void... params) {
                                Log.d("AsyncTask", "PlaylistListDialog 192 start");
                                items = AudioLibFragment2.collectItems(AudioLibFragment2.activity, folderPath);
                                Log.d("AsyncTask", "PlaylistListDialog 192 end");
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                onItemsLoaded(result);
                            }

                            protected void onItemsLoaded(Void result) {
                                // An empty or null result sends message 17 instead of starting an
                                // add.
                                if (items != null && items.size() != 0) {
                                    new AddTracksTask(activity, playlistTurnId, playlistTurnName, true).execute(items);
                                } else {
                                    if (MainActivity.playerHandler3 != null) {
                                        Message msg = new Message();
                                        msg.obj = 17;
                                        MainActivity.playerHandler3.sendMessage(msg);
                                    }
                                }
                            }
                        }.execute();
                    } else {
                        // The new-playlist path for a folder source: the add happens only once the
                        // listener reports the created playlist's id and name.
                        FragmentManager fm = getFragmentManager();
                        NewPlaylistDialog fragment = new NewPlaylistDialog();
                        fragment.setListener(new NewPlaylistDialog.PlaylistListener() {
                            @Override
                            public void onPlaylistCreated(final int playlistId, final String playlistName) {
                                NowPlayingFragment.setEmptyState(playlistId, false);

                                // This path uses the saved sort settings, while the cursor path
                                // further down uses getSortBy and getSortOrder.
                                SortHelper sortHelper = new SortHelper(activity);
                                int savedSortOrder = sortHelper.getSavedSortOrder();
                                int savedSortBy = sortHelper.getSavedSortBy();
                                FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(playlistId)).setSortBy(savedSortBy);
                                FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(playlistId)).setSortOrder(savedSortOrder);

                                if (MainActivity.playerHandler3 != null) {
                                    Message msg = new Message();
                                    msg.obj = 22;
                                    MainActivity.playerHandler3.sendMessage(msg);
                                }

                                new AsyncTask<Void, Void, Void>() {
                                    ArrayList<Item> items;

                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        Log.d("AsyncTask", "PlaylistListDialog 230 start");
                                        items = AudioLibFragment2.collectItems(AudioLibFragment2.activity, folderPath);
                                        Log.d("AsyncTask", "PlaylistListDialog 230 end");
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {
                                        onItemsLoaded(result);
                                    }

                                    protected void onItemsLoaded(Void result) {
                                        if (items != null && items.size() != 0) {
                                            new AddTracksTask(activity, playlistId, playlistName, true).execute(items);
                                        } else {
                                            if (MainActivity.playerHandler3 != null) {
                                                Message msg = new Message();
                                                msg.obj = 17;
                                                MainActivity.playerHandler3.sendMessage(msg);
                                            }
                                        }
                                    }
                                }.execute();
                            }

                            @Override
                            public void onCancelled() {
                                // User cancelled, do nothing
                            }
                        });

                        Bundle bundle = new Bundle();
                        bundle.putString("plName", playlistName);
                        fragment.setArguments(bundle);
                        fragment.show(fm, "new_playlist_tag");
                    }
                } else if (type >= 0) {
                    // An existing playlist with a cursor source gets the same 9/16 pair that is
                    // passed to the task.
                    FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(type)).setSortBy(9);
                    FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(type)).setSortOrder(16);
                    // Ownership of the cursor passes to the task here; onCancel does not run after
                    // dismiss(), so it is not closed twice.
                    new AddTracksCursorTask(activity, type, 9, 16, -1).execute(cursor);
                } else {
                    FragmentManager fm = getFragmentManager();
                    NewPlaylistDialog fragment = new NewPlaylistDialog();
                    fragment.setListener(new NewPlaylistDialog.PlaylistListener() {
                        @Override
                        public void onPlaylistCreated(final int playlistId, final String playlistName) {
                            NowPlayingFragment.setEmptyState(playlistId, false);

                            SortHelper sortHelper = new SortHelper(activity);
                            // Sort values come from SortHelper's current settings and are applied
                            // to the new playlist and passed to the task as one pair.
                            int sortingVersion = sortHelper.getSortBy();
                            int trackOrder = sortHelper.getSortOrder();
                            FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(playlistId)).setSortBy(sortingVersion);
                            FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(playlistId)).setSortOrder(trackOrder);
                            new AddTracksCursorTask(activity, playlistId, sortingVersion, trackOrder, -1).execute(cursor);
                        }

                        @Override
                        public void onCancelled() {
                            // User cancelled, release the cursor
                            if (cursor != null) {
                                // Cancelling the new-playlist dialog is the only place the cursor
                                // is released on this path, since this dialog has already
                                // dismissed itself.
                                cursor.close();
                            }
                        }
                    });

                    Bundle bundle = new Bundle();
                    bundle.putString("plName", playlistName);
                    fragment.setArguments(bundle);
                    fragment.show(fm, "new_playlist_tag");
                }
                if (dismissCallback != null) {
                    dismissCallback.run();
                }
                // Runs after any follow-up dialog is shown; the callbacks use the activity field
                // captured at creation, because getActivity() can be null once this fragment is
                // detached.
                dismiss();
            }
        });
        return alertDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or outside-tap cancels without a click, so the cursor loaded for the artist, album
        // or genre page is closed here.
        if (cursor != null) {
            cursor.close();
        }
    }
}
