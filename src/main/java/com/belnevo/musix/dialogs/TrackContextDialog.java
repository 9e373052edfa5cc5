/*
 * Builds a long-press menu for one track in the current tab and routes each row to an action on
 * the shared MainActivity.itemsByPage lists. The track is found by tabIndex, parsed from the
 * current tab tag, and by trackPosition from the arguments, so both must still address the same
 * item when an action runs. The actions open a track info fragment, toggle the track's presence in
 * list 1 (Favorites) through TrackMover, switch the track on or off with flag bit 4 and push that
 * to the player service, remove it from the tab or delete its file after confirmation, copy it
 * through PlaylistDialog, or share it through MediaScanner.
 */
package com.belnevo.musix.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;

import com.belnevo.musix.AddTracksTask;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.TrackMover;
import com.belnevo.musix.covergrid.InfoTrackFragment;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.database.MediaScanner;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.overscroll.EdgeEffectListView;
import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.turn.FragmentTurn;
import com.belnevo.musix.turn.NowPlayingFragment;

import java.util.ArrayList;

/**
 * Dialog to control/modify single tracks
 */
public class TrackContextDialog extends DialogFragment {
   String trackData;
   String trackTitle;
   String trackArtist;
   int trackPosition;

   ArrayList<MenuItem> items;
   MenuItemAdapter     adapter;
   /**
    * Parsed from the current tab tag. It is used as the key into itemsByPage and compared with
    * currentPlaylistId.
    */
   private int         tabIndex;
   MediaDatabase       libraryHelper;
   int                 trackId;

   public TrackContextDialog() {

      activity = getActivity();
   }

   @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Get the layout inflater
      LayoutInflater inflater =
         getActivity().getLayoutInflater();

      //Преобразование темы
      View v =
         inflater.inflate(ResourceIds
            .getLayoutId("dialog_long_click_playlist"), null, false);
      ThemeBinder.bindBackgroundDrawable(v.findViewById(ResourceIds
         .getViewId("rlBackground")), "menu_bg");

      Dialog dialog = new Dialog(getActivity(), ResourceIds
         .getStyleId("AlertDialogCustom"));

      dialog.setContentView(v);
      dialog.getWindow().setLayout(MiscUtils.getMenuWidth(getActivity()), LayoutParams.WRAP_CONTENT);
      libraryHelper = MediaDatabase.getInstance(getActivity());

      // Arguments are optional. Without them trackPosition is 0 and the header reads "null -
      // null".
      if(getArguments() != null) {
         trackId       = getArguments().getInt("trackId");
         trackData     = getArguments().getString("trackData");
         trackTitle    = getArguments().getString("trackTitle");
         trackArtist   = getArguments().getString("trackArtist");
         trackPosition = getArguments().getInt("trackPosition");
      }

      //Translate current tab tag -> tabIndex
      tabIndex=Integer.parseInt(FragmentTurn.tabHost.getCurrentTabTag());

      items = new ArrayList<MenuItem>();
      items.add(new MenuItem(trackArtist + " - " + trackTitle));
      items.add(new MenuItem(ResourceIds
         .getStringId("queue_dialog_long_click_info"), "menu_ic_info"));

      // A favorite state of 1 offers the removal label; any other value offers the add label.
      if(MainActivity.itemsByPage.get(
         tabIndex).get(
         trackPosition).getFavoriteState()!=1) {
         items.add(new MenuItem(ResourceIds
            .getStringId("queue_dialog_long_click_add_to_favorite"), "menu_ic_favorite"));
      } else {
         items.add(new MenuItem(ResourceIds
            .getStringId("queue_dialog_long_click_add_from_favorite"), "menu_ic_favorite_off"));
      }

      items.add(new MenuItem(ResourceIds
         .getStringId("queue_dialog_long_click_copy"), "menu_ic_track_add"));

      items.add(new MenuItem(ResourceIds
         .getStringId("queue_dialog_long_click_remove"), "menu_ic_track_remove"));

      // Bit 4 of the flags marks a track as off. For example, flags 5 (binary 101) & 4 gives 4, so
      // the row offers switching it back on.
      if((MainActivity.itemsByPage.get(
         tabIndex).get(
         trackPosition).getFlags() & 4) >
         0) {
         items.add(new MenuItem(ResourceIds
            .getStringId("queue_dialog_long_click_on"), "menu_ic_track_off"));
      } else {
         items.add(new MenuItem(ResourceIds
            .getStringId("queue_dialog_long_click_off"), "menu_ic_track_off"));
      }

      items.add(new MenuItem(ResourceIds
         .getStringId("queue_dialog_long_click_delete"), "menu_ic_delete"));
      items.add(new MenuItem(ResourceIds
         .getStringId("queue_dialog_long_click_send"), "menu_ic_send"));

      adapter = new MenuItemAdapter(getActivity(), items);

      EdgeEffectListView listView =
         (EdgeEffectListView)v.findViewById(ResourceIds
            .getViewId("dialog_long_click_lv"));

      ThemeBinder.bindSelectorDrawable(listView, "menu_item_selector");
      listView.setEdgeEffectColor(ResourceIds.getColor2("over_scroll"));
      ThemeBinder.bindDividerDrawable(listView, "menu_divider");

      listView.setAdapter(adapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override public void onItemClick(AdapterView<?> parent, View view,
                                           int position, long id) {

            // Both favorite labels lead to the same toggle, and so do both on/off labels; the
            // toggles decide the direction from the item's current state.
            MenuItem item = items.get(position);

            if(item.getLabelId() == ResourceIds
               .getStringId("queue_dialog_long_click_info")) {
               showInfo();
            } else if(item.getLabelId() == ResourceIds
               .getStringId("queue_dialog_long_click_add_to_favorite") ||
               item.getLabelId() == ResourceIds
                  .getStringId("queue_dialog_long_click_add_from_favorite")) {
               toggleFavorite();
            } else if(item.getLabelId() == ResourceIds
               .getStringId("queue_dialog_long_click_off") ||
               item.getLabelId() == ResourceIds
                  .getStringId("queue_dialog_long_click_on")) {
               toggleTrackEnabled();
            } else if(item.getLabelId() == ResourceIds
               .getStringId("queue_dialog_long_click_remove")) {
               removeTrack();
            } else if(item.getLabelId() == ResourceIds
               .getStringId("queue_dialog_long_click_copy")) {
               copyToPlaylist();
            } else if(item.getLabelId() == ResourceIds
               .getStringId("queue_dialog_long_click_delete")) {
               deleteTrack();
            } else if(item.getLabelId() == ResourceIds
               .getStringId("queue_dialog_long_click_send")) {
               sendTrack();
            }

         }
      });

      return dialog;
   }


   /**
    * Shares the file path of the item at the current position, then closes the menu.
    */
   private void sendTrack() {

      new MediaScanner(getContext()).shareTrack(MainActivity.itemsByPage.get(
         tabIndex).get(trackPosition).getPath());
      dismiss();
   }


   /**
    * The menu closes first, and a confirmation dialog follows. OK runs deleteTrackFile; Cancel
    * does nothing.
    */
   private void deleteTrack() {
      dismiss();
      BaseDialog.Builder deleteDialog = new BaseDialog.Builder(getActivity());
      deleteDialog.setIcon("menu_ic_delete");
      deleteDialog.setTitle(ResourceIds
         .getStringId("dialog_delete_track_title"));
      String message = getResources().getString(ResourceIds
         .getStringId("dialog_delete_track_message_one_file"));
      deleteDialog.setMessage(message).setPositiveButton(ResourceIds
         .getStringId("alert_dialog_ok"), new DialogInterface.OnClickListener() {
         @Override public void onClick(DialogInterface dialog, int which) {
            deleteTrackFile();
         }
      }).setNegativeButton(ResourceIds
         .getStringId("alert_dialog_cancel"), new DialogInterface.OnClickListener() {
         @Override public void onClick(DialogInterface dialog, int which) {

         }
      });

      // Showing Alert Message
      deleteDialog.create();
      deleteDialog.show();
   }


   /**
    * Uses MainActivity.currentActivity because this dialog is already dismissed. The true flag is
    * what separates this from removeTrack, which passes false for a non-Favorites tab.
    */
   private void deleteTrackFile() {

      TrackMover trackMover = new TrackMover(MainActivity.currentActivity);
      trackMover.removeTracks(tabIndex, trackPosition, true);
      dismiss();
   }


   /**
    * PlaylistDialog receives the track position and fromQueue=true, so it knows the source is the
    * queue and not the library.
    */
   private void copyToPlaylist() {

      getActivity().runOnUiThread(new Runnable() {
         public void run() {
            dismiss();
         }
      });

      FragmentManager fm = getFragmentManager();
      PlaylistDialog dialog = new PlaylistDialog();

      Bundle args = new Bundle();
      args.putInt("trackPosition", trackPosition);
      args.putBoolean("fromQueue", true);

      dialog.setArguments(args);

      dialog.show(fm, "fragment_add_playlist");
   }


   /**
    * Tab 1 is the list that toggleFavorite treats as Favorites. There the item goes through
    * moveTrack, and the database row is deleted in its completion callback. Other tabs delete the
    * row first and then remove the item from the tab.
    */
   private void removeTrack() {

      if(tabIndex == 1) {
         // Delete track from database

         // Get song id
         final long songId = MainActivity.itemsByPage.get(
            tabIndex).get(trackPosition).getDuration();

         TrackMover trackMover = new TrackMover(getActivity());
         trackMover
            .moveTrack(
               MainActivity.itemsByPage.get(tabIndex).get(trackPosition), false, false,
               false, new Runnable() {
                  @Override public void run() {
                     MediaDatabase alaryProvider = MediaDatabase.getInstance(getActivity());
                     alaryProvider.deleteTurnSupport(songId);
                  }
               });
      } else {
         // Get song id
         final long songId = MainActivity.itemsByPage.get(
            tabIndex).get(trackPosition).getDuration();
         MediaDatabase alaryProvider = MediaDatabase.getInstance(getActivity());
         alaryProvider.deleteTurnSupport(songId);
         // Remove track from playlist
         TrackMover trackMover = new TrackMover(getActivity());
         trackMover.removeTracks(tabIndex, trackPosition, false);
      }
      dismiss();
   }


   /**
    * The new flag word is written through setTrackNumber and read back through getFlags. For
    * example, flags 6 becomes 6 & ~4 = 2 (switched on), and flags 2 becomes 2 | 4 = 6 (switched
    * off).
    */
   private void toggleTrackEnabled() {

      boolean newTrackState;

      // If track is currently off
      if((MainActivity.itemsByPage.get(
         tabIndex).get(trackPosition).getFlags() & 4) >
         0) {
         // Remove off flag
         MainActivity.itemsByPage.get(tabIndex).get(trackPosition)
            .setTrackNumber(MainActivity.itemsByPage.get(
               tabIndex).get(trackPosition).getFlags() & ~4);
         newTrackState = false;
      } else {
         // Add off flag
         MainActivity.itemsByPage.get(tabIndex).get(trackPosition)
            .setTrackNumber(MainActivity.itemsByPage.get(
               tabIndex).get(trackPosition).getFlags() | 4);
         newTrackState = true;
      }
      // Update queue adapter
      NowPlayingFragment.queueAdapter.notifyDataSetChanged();
      // Rebuild service track list if this is the playing playlist
      if(MainActivity.currentPlaylistId == tabIndex) {
         // Check if labels array assigned and size not mismatched
         if(MainActivity.labels == null ||
            MainActivity.labels.length !=
               MainActivity.itemsByPage.get(tabIndex).size()) {
            // Update list from current queue
            MainActivity.createTracksArrays();
         }
         // Track switched off
         if(newTrackState) {
            // Fill list item with selected to null string for skipping
            MainActivity.labels[trackPosition] = "";
            // Track switched on
         } else {
            // Fill list item with selected to full song path for playing
            MainActivity.labels[trackPosition] =
               MainActivity.itemsByPage.get(tabIndex).get(trackPosition)
                  .getPath();
         }
         // If player service running
         if(MainActivity.playerService != null) {
            // Pass new labels set to service instance
            try {
               // Only the changed slot is sent to the service, not the whole array.
               MainActivity.playerService.setTrackUri(trackPosition, MainActivity.labels[trackPosition]);
            } catch(RemoteException e) {
               e.printStackTrace();
               MainActivity.reconnectService();
            }
         }
      }
      // Mark queue as modified
      MainActivity.pendingRestore = true;
      dismiss();
   }


   /**
    * Looks up the item's path in list 1. An index of 0 or more means the track is already a
    * favorite, so it is removed through moveTrack and its database row is deleted afterwards.
    * Otherwise a copy is added to turn 1 by AddTracksTask once moveTrack completes.
    */
   private void toggleFavorite() {
      MainActivity.itemsByPage.get(
         tabIndex).get(trackPosition).getId();
      Item item = MainActivity.itemsByPage.get(
         tabIndex).get(trackPosition);
      //Get position of track in Favorite list
      int trackPositionForFavorites = new TrackMover(getActivity()).indexOfTrack(
         item.getPath(), MainActivity.itemsByPage.get(1));
      //Track already exist in Favorites
      if(trackPositionForFavorites>=0) {
         // Track already in Favorites: remove it

         // Get song id
         final long songId = MainActivity.itemsByPage
            .get(1)
            .get(new TrackMover().indexOfTrack(
               item.getPath(), MainActivity.itemsByPage.get(1)))
            .getDuration();
         new TrackMover(getActivity()).moveTrack(item,
            false, false, false, new Runnable() {
               @Override public void run() {
                  MediaDatabase alaryProvider = MediaDatabase.getInstance(getActivity());
                  alaryProvider.deleteTurnSupport(songId);
               }
            });
      } else {
         // Track not yet in Favorites: add it
         ArrayList<Item> itemList = new ArrayList<Item>();
         // A copy is added so list 1 holds its own Item rather than the instance in the current
         // tab.
         itemList.add(item.copy());
         final String FavoriteName =
            getResources().getString(ResourceIds
               .getStringId("favorites"));
         new TrackMover(getActivity()).moveTrack(item,
            true, false, false, new Runnable() {
               @Override public void run() {
                  (new AddTracksTask(getActivity(), 1,
                     FavoriteName, false)).execute(itemList);
               }
            });
      }
      dismiss();
   }


   //Информация по треку
   private static Activity activity;

   /**
    * Fills the arguments from the item's getters and opens the info fragment. If any getter or
    * lookup throws, the exception is printed and the fragment still opens with only the keys set
    * before the failure.
    */
   private void showInfo() {
      MediaDatabase libHelper = MediaDatabase.getInstance(getActivity());
      MainActivity.mainContainer.setVisibility(View.VISIBLE);

      // Fill track info data
      Bundle args = new Bundle();
      // Trying to pass item data to info view
      try {
         Item item = MainActivity.itemsByPage.get(
            tabIndex).get(trackPosition);
         // Album cover
         args.putString("albumCover",
            item.getMimeType());
         // Other metadata
         args.putString("artist", item.getArtist());
         args.putString("title", item.getTitle());
         args.putString("album", item.getAlbum());
         args.putInt("number", item.getSortOrder());
         // The info view reads these keys, so each key must stay paired with the getter it is
         // filled from here.
         args.putInt("year", item.getPlayCount());
         args.putLong("duration", item.getSize());
         args.putString("genre", libHelper.getGenreNameForSong(
            item.getId()));
         args.putString("file", item.getPath());
         args.putLong("dateFile", item.getAlbumId());
         args.putLong("dateAdd", item.getArtistId());
         args.putLong("listingCount",
            item.getDateTaken());
         args.putLong("trackId", item.getId());
         args.putString("other",
            FragmentPlayer.buildFileInfo(
               item.getPath()));
      } catch(Exception e) {
         e.printStackTrace();
      }
      // Show track info view
      showInfoFragment(getActivity(), args);
      // Close queue dialog
      dismiss();
   }


   /**
    * A protected factory, so a subclass can supply its own InfoTrackFragment.
    */
   protected InfoTrackFragment createInfoFragment() {
      return new InfoTrackFragment();
   }


   // Shows track info fragment in main container and adds it to back stack
   public void showInfoFragment(FragmentActivity activity, Bundle args) {

      // Indicate we in tag reader
      MainActivity.inTagMode = true;
      // Create new fragment instance
      InfoTrackFragment trackFragment = createInfoFragment();
      trackFragment.setArguments(args);
      // Initiate transaction
      activity
         .getFragmentManager()
         .beginTransaction()
         .setCustomAnimations(
            ResourceIds.getAnimatorId("pop_enter_prefs"), ResourceIds
               .getAnimatorId("pop_exit_prefs"), ResourceIds
               .getAnimatorId("pop_enter_prefs"), ResourceIds
               .getAnimatorId("pop_exit_prefs"))
         .replace(ResourceIds.getViewId("main_container"), trackFragment,
            "mInfoTrackFragment").addToBackStack(null).commit();
   }
}
