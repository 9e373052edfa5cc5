/*
 * Shows a long-press menu for an audio library entry (an artist, album or genre category, or a
 * folder) and runs the chosen action on it. onCreateDialog reads the fragment arguments into
 * fields and builds the rows. A click handler sends each row to play, addToQueue, addToPlaylist,
 * confirmDelete or share. Those methods pick their database query from the static
 * MainActivity.currentPageIndex (2 artist, 3 album, 4 genre, 5 folder), or use the filesystem when
 * folderPath is set. Playback is staged through delayed Runnables (a 500 ms pager lock, then the
 * list-swap animation) before prepareFile builds the new list, and each of the five actions
 * dismisses this dialog.
 */
package com.belnevo.musix.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.belnevo.musix.AddTracksCursorTask;
import com.belnevo.musix.AddTracksTask;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.PrepareCursorTask;
import com.belnevo.musix.PrepareMusicListTask;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.audiolibscreen.AudioLibFragment2;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.database.MediaScanner;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.overscroll.EdgeEffectListView;
import com.belnevo.musix.preference.CachedPrefs;
import com.belnevo.musix.turn.FragmentTurn;
import com.belnevo.musix.turn.NowPlayingFragment;

import java.io.File;
import java.util.ArrayList;

public class ContextDialogAudiolib
        extends DialogFragment {

    /**
     * Rows shown in the list, in the same order as the adapter positions, so a click position
     * indexes straight into this list.
     */
    ArrayList<MenuItem> menuItems;
    MenuItemAdapter adapter;
    /**
     * Null when the entry is a database category; when set, share and delete work on the folder on
     * disk instead of querying by category.
     */
    String folderPath = null;
    /**
     * Index of this folder in AudioLibFragment2.folderItems, removed from that list after a folder
     * delete.
     */
    private int folderPosition;
    /**
     * When true, the delete and send rows are left out of the menu.
     */
    private boolean isFolderPathUpper = false;
    int categoryId;
    /**
     * Used as the menu header text and as the lookup key for the album query, which goes by name
     * rather than by categoryId.
     */
    String categoryName;
    private MediaDatabase database;
    /**
     * Written by the prepareFile Runnables just before their tasks run, so the folder case's
     * onPostExecute reads the values set moments earlier in the same Runnable.
     */
    private int sortBy;
    private int sortOrder;

    /**
     * Inflates the menu layout, sizes the window to the app's menu width, loads the arguments, and
     * wires the row clicks to the action methods.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View inflatedView = getActivity().getLayoutInflater()
                .inflate(ResourceHelper.getLayoutId("dialog_long_click_playlist"), null, false);

        ThemeBinder.bindBackgroundDrawable(
                inflatedView.findViewById(ResourceHelper.getId("rlBackground")), "menu_bg");

        Dialog dialog = new Dialog(getActivity(), ResourceHelper.getStyleId("AlertDialogCustom"));
        dialog.setContentView(inflatedView);

        Window window = dialog.getWindow();
        // Width comes from MiscUtils so every context menu has the same width, and the height
        // wraps the rows.
        window.setLayout(
                new MiscUtils().getMenuWidth(getActivity()),
                WindowManager.LayoutParams.WRAP_CONTENT);

        // Shared database instance; the Runnables and tasks created later keep using it after the
        // dialog is gone.
        database = MediaDatabase.getInstance(getActivity());

        // Bundle.getInt returns 0 when a key is missing, so a folder menu without an id gets
        // categoryId 0.
        categoryId = getArguments().getInt("audiolibCategoryId");
        categoryName = getArguments().getString("audiolibCategoryName");
        folderPath = getArguments().getString("audiolibFolderPath");
        folderPosition = getArguments().getInt("folderPosition");

        isFolderPathUpper = getArguments().getBoolean("audiolibFolderPathUpper", false);

        // For a folder, the header shows only the last path segment, e.g. "/sdcard/Music/Rock"
        // becomes "Rock", and that replaces any category name that was passed in.
        if (folderPath != null) {
            categoryName = new File(folderPath).getName();
        }
        final EdgeEffectListView contextListView = (EdgeEffectListView) inflatedView.findViewById(ResourceHelper.getId("dialog_long_click_lv"));

        // populate data
        menuItems = new ArrayList<MenuItem>();
        // The header row comes first, at position 0, ahead of the action rows.
        menuItems.add(new MenuItem(categoryName));
        menuItems.add(new MenuItem(ResourceHelper.getStringId("audiolib_dialog_long_click_play"), "menu_ic_play"));
        menuItems.add(new MenuItem(ResourceHelper.getStringId("audiolib_dialog_long_click_add_to_queue"), "menu_ic_track_add_queue"));
        menuItems.add(new MenuItem(ResourceHelper.getStringId("audiolib_dialog_long_click_add_to_playlist"), "menu_ic_track_add"));
        // With isFolderPathUpper set, the menu has four rows (header, play, queue, playlist);
        // otherwise it has six.
        if (!isFolderPathUpper) {
            menuItems.add(new MenuItem(ResourceHelper.getStringId("audiolib_dialog_long_click_delete"), "menu_ic_delete"));
            menuItems.add(new MenuItem(ResourceHelper.getStringId("audiolib_dialog_long_click_send"), "menu_ic_send"));
        }

        adapter = new MenuItemAdapter(getActivity(), menuItems);
        ThemeBinder.bindSelectorDrawable(contextListView, "menu_item_selector");
        contextListView.setEdgeEffectColor(ResourceHelper.getColor("over_scroll"));
        ThemeBinder.bindDividerDrawable(contextListView, "menu_divider");
        contextListView.setAdapter(adapter);
        contextListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Actions are matched by the row's string resource id, not by position, so leaving
                // out delete and send does not shift the mapping for the other rows.
                MenuItem item = menuItems.get(position);

                if (item.getLabelId() == ResourceHelper.getStringId("audiolib_dialog_long_click_play")) {
                    play();
                } else if (item.getLabelId() == ResourceHelper.getStringId("audiolib_dialog_long_click_add_to_queue")) {
                    addToQueue();
                } else if (item.getLabelId() == ResourceHelper.getStringId("audiolib_dialog_long_click_add_to_playlist")) {
                    addToPlaylist();
                } else if (item.getLabelId() == ResourceHelper.getStringId("audiolib_dialog_long_click_delete")) {
                    confirmDelete();
                } else if (item.getLabelId() == ResourceHelper.getStringId("audiolib_dialog_long_click_send")) {
                    share();
                }
            }
        });

        return dialog;
    }

    /**
     * Dismisses this menu and opens PlaylistDialog, passing the category id, folder path and title
     * so that dialog can gather the tracks itself.
     */
    private void addToPlaylist() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ContextDialogAudiolib.this.dismiss();

            }
        });

        FragmentManager fm = getFragmentManager();
        PlaylistDialog psd = new PlaylistDialog();

        Bundle bundle = new Bundle();
        // These flags tell PlaylistDialog that the tracks come from a library category or folder
        // and not from the play queue.
        bundle.putBoolean("fromAudiolibCategory", true);
        bundle.putBoolean("fromQueue", false);
        bundle.putInt("audiolibId", categoryId);
        bundle.putString("audiolibFolderPath", folderPath);
        bundle.putString("audiolibTitle", categoryName);
        psd.setArguments(bundle);
        psd.show(fm, "fragment_add_playlist");
    }

    /**
     * Appends the tracks of the current category or folder to the queue, using background tasks,
     * and closes the menu straight away without waiting for them.
     */
    private void addToQueue() {
        // The queue page's empty view is hidden before the queue task starts, even when nothing
        // ends up being queued.
        NowPlayingFragment.setEmptyState(0, false);
        Cursor cursor = null;

        // Page indices other than 2 to 5 queue nothing, but the empty view has already been hidden
        // and the dialog still closes.
        switch (MainActivity.currentPageIndex) {
            case 2:
                // The artist cursor is handed to AddTracksCursorTask together with the artist-page
                // sort settings, so queued tracks follow the same order as the open artist list.
                cursor = database.getSongsByArtist(categoryId, null);
                if (cursor != null) {
                    int sortBy = CachedPrefs.getInstance(getActivity()).getInt("inside_artist_sort_by", 0);
                    int sortOrder = CachedPrefs.getInstance(getActivity()).getInt("inside_artist_sort_order", 0);

                    AddTracksCursorTask rmt = new AddTracksCursorTask(getActivity(), 0, sortBy, sortOrder, categoryId);
                    rmt.execute(cursor);
                }
                break;
            case 3:
                // The album query is keyed by categoryName, while categoryId is still passed on to
                // the task.
                cursor = database.getSongsByAlbum(categoryName, null);
                if (cursor != null) {
                    int sortBy = CachedPrefs.getInstance(getActivity()).getInt("inside_album_sort_by", 0);
                    int sortOrder = CachedPrefs.getInstance(getActivity()).getInt("inside_album_sort_order", 0);

                    AddTracksCursorTask rmt = new AddTracksCursorTask(getActivity(), 0, sortBy, sortOrder, categoryId);
                    rmt.execute(cursor);
                }
                break;
            case 4:
                // The genre query passes an empty string as its second argument, where the artist
                // and album queries pass null.
                cursor = database.getSongsInGenre(categoryId, "");
                if (cursor != null) {
                    int sortBy = CachedPrefs.getInstance(getActivity()).getInt("inside_genre_sort_by", 0);
                    int sortOrder = CachedPrefs.getInstance(getActivity()).getInt("inside_genre_sort_order", 0);

                    AddTracksCursorTask rmt = new AddTracksCursorTask(getActivity(), 0, sortBy, sortOrder, categoryId);
                    rmt.execute(cursor);
                }
                break;
            case 5:
                // The queue name is read here on the UI thread, where the fragment is still
                // attached, because the background task runs after dismiss.
                final String queueName = getResources().getString(ResourceHelper.getStringId("queue_name"));

                // Message 22 is sent to the player handler before folder scanning begins, and
                // message 17 follows only when the scan finds no items.
                if (MainActivity.playerHandler3 != null) {
                    Message msg = new Message();
                    msg.obj = 22;
                    MainActivity.playerHandler3.sendMessage(msg);
                }

                AsyncTask atLoadTracks = new AsyncTask<Void, Void, Void>() {
                    ArrayList<Item> items;

                    @Override
                    protected void onPostExecute(Void res) {
                        // AddTracksTask starts only when collectItems returned a non-empty list; a
                        // null or empty result sends message 17 instead.
                        if (items != null && items.size() != 0) {
                            AddTracksTask startPlayback = new AddTracksTask(
                                    AudioLibFragment2.activity, 0, queueName);
                            startPlayback.execute(items);
                        } else {
                            if (MainActivity.playerHandler3 != null) {
                                Message msg = new Message();
                                msg.obj = 17;
                                MainActivity.playerHandler3.sendMessage(msg);
                            }
                        }
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        Log.d("AsyncTask", "ContextDialogAudiolib 177 start");
                        // collectItems walks folderPath off the UI thread; the static
                        // AudioLibFragment2.activity is used because this dialog may be detached
                        // by then.
                        items = AudioLibFragment2.collectItems(
                                AudioLibFragment2.activity, folderPath);
                        Log.d("AsyncTask", "ContextDialogAudiolib 177 end");
                        return null;
                    }
                };
                atLoadTracks.execute();
                break;
        }
        // Runs right after the tasks are started, so the menu closes while the cursor or folder
        // loading may still be in progress.
        this.dismiss();
    }

    /**
     * Builds a list of file Uris for the entry and offers them through a multi-item share chooser.
     */
    private void share() {
        ArrayList<Uri> uris;
        Cursor cursor = null;

        // In category mode each track path comes from the MediaStore DATA column; a page index
        // other than 2 to 4 leaves the cursor null, so the list stays empty.
        if (folderPath == null) {
            switch (MainActivity.currentPageIndex) {
                case 2:
                    cursor = database.getSongsByArtist(categoryId, null);
                    break;
                case 3:
                    cursor = database.getSongsByAlbum(categoryName, null);
                    break;
                case 4:
                    cursor = database.getSongsInGenre(categoryId, "");
                    break;
            }

            uris = new ArrayList<Uri>();

            if (cursor != null) {
                int songCount = cursor.getCount();

                // Reads every row by absolute position and closes the cursor once the paths are
                // copied out.
                for (int i = 0; i < songCount; i++) {
                    cursor.moveToPosition(i);
                    String path = cursor.getString(
                            cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    uris.add(Uri.fromFile(new File(path)));
                }
                cursor.close();
            }
        } else {
            uris = new ArrayList<Uri>();

            File folderFile = new File(folderPath);
            // Only the folder's direct entries are listed, subfolders included as entries and not
            // expanded; listFiles returns null when the path cannot be read, and the list then
            // stays empty.
            File[] files = folderFile.listFiles();

            if (files != null) {
                for (File file : files) {
                    uris.add(Uri.fromFile(file));
                }
            }
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // The wildcard type lets the chooser offer targets for any kind of file, since a folder
        // can hold more than audio.
        shareIntent.setType("*/*");
        // If the chooser cannot start, the exception is only printed, and the menu is still
        // dismissed below.
        try {
            startActivity(Intent.createChooser(shareIntent,
                    getString(ResourceHelper.getStringId("share_sound"))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.dismiss();
    }

    /**
     * Opens a separate confirmation dialog and closes this menu at once; delete() runs later, only
     * if the user taps OK.
     */
    private void confirmDelete() {
        BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
        builder.setIcon("menu_ic_delete");
        builder.setTitle(ResourceHelper.getStringId("dialog_delete_track_title"));
        builder
                .setMessage(getResources()
                        .getString(ResourceHelper.getStringId("dialog_delete_track_message_one_file")))
                .setPositiveButton(ResourceHelper.getStringId("alert_dialog_ok"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs after this fragment has been dismissed, so delete() relies
                                // on the fields and static state captured earlier rather than on
                                // getActivity().
                                delete();
                            }
                        })
                .setNegativeButton(ResourceHelper.getStringId("alert_dialog_cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        });
        builder.create();
        builder.show();

        this.dismiss();
    }

    /**
     * Removes either every track of the category, through MediaScanner, or the whole folder from
     * disk, and then updates the folder list.
     */
    private void delete() {
        Cursor cursor = null;
        if (folderPath == null) {
            switch (MainActivity.currentPageIndex) {
                case 2:
                    cursor = database.getSongsByArtist(categoryId, null);
                    break;
                case 3:
                    cursor = database.getSongsByAlbum(categoryName, null);
                    break;
                case 4:
                    cursor = database.getSongsInGenre(categoryId, "");
                    break;
            }

            // Paths are collected first and the cursor is closed before MediaScanner.deleteTracks
            // receives the whole list in one call.
            if (cursor != null) {
                int songCount = cursor.getCount();
                ArrayList<String> tracksList = new ArrayList<String>();

                for (int i = 0; i < songCount; i++) {
                    cursor.moveToPosition(i);
                    String path = cursor.getString(
                            cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    tracksList.add(path);
                }
                cursor.close();

                MediaScanner scanner = new MediaScanner(MainActivity.currentActivity);
                scanner.deleteTracks(tracksList);
            }
        } else {
            // Deletes the folder and everything under it, then removes its row by the position
            // captured when the menu opened.
            AudioLibFragment2.deleteFileRecursively(new File(folderPath));

            // notify adapter
            AudioLibFragment2.folderItems.remove(folderPosition);
            AudioLibFragment2.folderAdapter.notifyDataSetChanged();

        }
        this.dismiss();
    }

    /**
     * Switches to the first tab and clears the now-playing empty state at once, then starts the
     * playlist change after a delay.
     */
    private void play() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentTurn.tabHost.setCurrentTab(0);
                NowPlayingFragment.setEmptyState(0, false);
                // The pager stays locked for 500 ms so the page cannot be swiped while the tab
                // switch settles; prepareFile runs only after it is unlocked.
                MainActivity.pager.lock();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.pager.unlock();
                        prepareFile();
                    }
                }, 500);
            }
        });

        // Dismisses right away; the delayed Runnable runs after the dialog is gone, which is why
        // prepareFile reads from static references.
        this.dismiss();
    }

    /**
     * Runs about 500 ms plus NowPlayingFragment.animateListSwap() after the click. Sort
     * settings are read only when each Runnable runs, so the current preferences are used.
     */
    void prepareFile() {
        // Each case posts its playlist Runnable after the delay returned by animateListSwap, so
        // the new list is built only once the swap animation has played.
        switch (MainActivity.currentPageIndex) {
            case 2:
                Runnable changeArtistPlaylist = new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is long dismissed by now, so the static
                        // AudioLibFragment2.activity is used instead of getActivity().
                        sortBy = CachedPrefs.getInstance(AudioLibFragment2.activity).getInt("inside_artist_sort_by", 0);
                        sortOrder = CachedPrefs.getInstance(AudioLibFragment2.activity).getInt("inside_artist_sort_order", 0);
                        // The artist cursor goes to PrepareCursorTask along with the sort settings
                        // just read, and the task builds the new list in that order.
                        Cursor cursor = database.getSongsByArtist(categoryId, null);

                        PrepareCursorTask rmt = new PrepareCursorTask(
                                0,
                                (FragmentActivity) AudioLibFragment2.activity, 0, sortBy, sortOrder, categoryId);

                        rmt.execute(cursor);

                    }
                };

                long delay = NowPlayingFragment.animateListSwap();
                new Handler().postDelayed(changeArtistPlaylist, delay);

                break;
            case 3:
                Runnable changeAlbumPlaylist = new Runnable() {
                    @Override
                    public void run() {
                        sortBy = CachedPrefs.getInstance(AudioLibFragment2.activity).getInt("inside_album_sort_by", 0);
                        sortOrder = CachedPrefs.getInstance(AudioLibFragment2.activity).getInt("inside_album_sort_order", 0);
                        // As in addToQueue, the album lookup uses categoryName, while categoryId
                        // is still passed on to the task.
                        Cursor cursor = database.getSongsByAlbum(categoryName, null);

                        PrepareCursorTask rmt = new PrepareCursorTask(
                                0,
                                (FragmentActivity) AudioLibFragment2.activity, 0, sortBy, sortOrder, categoryId);

                        rmt.execute(cursor);
                    }
                };

                long delay1 = NowPlayingFragment.animateListSwap();
                new Handler().postDelayed(changeAlbumPlaylist, delay1);

                break;
            case 4:
                Runnable changeGenrePlaylist = new Runnable() {
                    @Override
                    public void run() {
                        sortBy = CachedPrefs.getInstance(AudioLibFragment2.activity).getInt("inside_genre_sort_by", 0);
                        sortOrder = CachedPrefs.getInstance(AudioLibFragment2.activity).getInt("inside_genre_sort_order", 0);
                        // Same genre query as in addToQueue, read with the genre-page sort
                        // settings.
                        Cursor cursor = database.getSongsInGenre(categoryId, "");

                        PrepareCursorTask rmt = new PrepareCursorTask(
                                0,
                                (FragmentActivity) AudioLibFragment2.activity, 0, sortBy, sortOrder, categoryId);

                        rmt.execute(cursor);
                    }
                };

                long delay2 = NowPlayingFragment.animateListSwap();
                new Handler().postDelayed(changeGenrePlaylist, delay2);

                break;
            case 5:
                Runnable changeFolderPlaylist = new Runnable() {
                    @Override
                    public void run() {
                        // The folder sort settings are stored in the fields because onPostExecute
                        // below reads sortBy and sortOrder when it creates PrepareMusicListTask.
                        sortBy = CachedPrefs.getInstance(AudioLibFragment2.activity).getInt("inside_folder_sort_by", 0);
                        sortOrder = CachedPrefs.getInstance(AudioLibFragment2.activity).getInt("inside_folder_sort_order", 0);

                        // The same 22 and 17 messages as in addToQueue surround the folder scan.
                        if (MainActivity.playerHandler3 != null) {
                            Message msg = new Message();
                            msg.obj = 22;
                            MainActivity.playerHandler3.sendMessage(msg);
                        }

                        AsyncTask atLoadTracks = new AsyncTask<Void, Void, Void>() {
                            ArrayList<Item> items;

                            @Override
                            protected void onPostExecute(Void res) {
                                // PrepareMusicListTask gets the collected items together with
                                // folderPath; an empty or null result sends message 17 and builds
                                // no list.
                                if (items != null && items.size() != 0) {
                                    PrepareMusicListTask task = new PrepareMusicListTask(
                                            0,
                                            AudioLibFragment2.activity,
                                            0,
                                            sortBy,
                                            sortOrder,
                                            false, folderPath);
                                    task.execute(items);
                                } else {
                                    if (MainActivity.playerHandler3 != null) {
                                        Message msg = new Message();
                                        msg.obj = 17;
                                        MainActivity.playerHandler3.sendMessage(msg);
                                    }
                                }
                            }

                            @Override
                            protected Void doInBackground(Void... params) {
                                Log.d("AsyncTask", "ContextDialogAudiolib 394 start");
                                items = AudioLibFragment2.collectItems(
                                        AudioLibFragment2.activity, folderPath);
                                Log.d("AsyncTask", "ContextDialogAudiolib 394 end");
                                return null;
                            }
                        };
                        atLoadTracks.execute();


                    }
                };

                // A page index outside 2 to 5 posts nothing, so play() then only switches the tab
                // and clears the empty state.
                long delay3 = NowPlayingFragment.animateListSwap();
                new Handler().postDelayed(changeFolderPlaylist, delay3);
                break;
        }
    }
}
