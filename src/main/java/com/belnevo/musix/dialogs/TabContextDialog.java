/*
 * Builds a themed long-press menu for one tab (turn) and runs the chosen action on that turn.
 * Which rows appear depends on the turn id in the arguments. Each tap is matched by its row's
 * label resource id: most rows dismiss this menu and open another dialog fragment with the turn
 * id, while clear acts at once through MainActivity. Closing a tab marks it not open in
 * MediaDatabase, moves the queue and playback selection away through removeTurnSelection, drops it
 * from FragmentTurn.turnInfos, then reloads the turns in an AsyncTask and rebuilds the tab bar on
 * the UI thread. removeTurnSelection reads and writes static state shared with MainActivity and
 * FragmentTurn.
 */
package com.belnevo.musix.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;

import com.belnevo.musix.MainActivity;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.audiolibscreen.AudioLibFragment2;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.overscroll.EdgeEffectListView;
import com.belnevo.musix.turn.FragmentTurn;

import java.util.ArrayList;

/**
 * Context menu dialog when button long pressed on tabs. Dialog to control
 * different turn parameters.
 */

public class TabContextDialog extends DialogFragment {
   MenuItemAdapter     adapter;
   ArrayList<MenuItem> items;
   private int         turnId;
   private String      turnName;
   /**
    * Static so the static removeTurnSelection can reach MediaDatabase; it is set only in
    * onCreateDialog, so it holds whichever activity last created one of these menus.
    */
   private static Activity activity;

   private MediaDatabase libraryHelper;

   /**
    * Reads the turn from the arguments, builds the row list for it and wires each row to an
    * action; the returned Dialog uses a custom style instead of a default alert.
    */
   @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
      activity = getActivity();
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

      // Width comes from the shared menu-width helper, and the height wraps the rows so short
      // menus stay compact.
      dialog.getWindow().setLayout(new MiscUtils().getMenuWidth(getActivity()), LayoutParams.WRAP_CONTENT);
      libraryHelper = MediaDatabase.getInstance(getActivity());
      // The caller must supply arguments with turnId and turnName; both keys are read without a
      // fallback.
      turnId = getArguments().getInt("turnId");
      turnName = getArguments().getString("turnName");
      items = new ArrayList<MenuItem>();
      // The single-argument row shows the turn name as a header and is matched by none of the
      // click branches.
      items.add(new MenuItem(turnName));
      items.add(new MenuItem(ResourceIds
         .getStringId("submenu_queue_playlist_new"), "menu_ic_playlist_new"));
      items.add(new MenuItem(ResourceIds
         .getStringId("submenu_queue_playlist_copy"), "menu_ic_playlist_copy"));
      // Rename and delete are offered only for ids above 1. For example, turnId 1 gives header,
      // new, copy, clear, arrange and close (6 rows), while turnId 0 gives the same list without
      // close (5 rows).
      if(turnId > 1) {
         items.add(new MenuItem(ResourceIds
            .getStringId("submenu_queue_playlist_rename"), "menu_ic_playlist_rename"));
      }
      items.add(new MenuItem(ResourceIds
         .getStringId("submenu_queue_playlist_clear"), "menu_ic_playlist_clear"));
      if(turnId > 1) {
         items.add(new MenuItem(ResourceIds
            .getStringId("submenu_queue_playlist_delete"), "menu_ic_delete"));
      }
      items.add(new MenuItem(ResourceIds
         .getStringId("submenu_queue_playlist_arrange_tabs"), "menu_ic_playlist_arrange"));
      // Close is offered for every turn except id 0.
      if(turnId != 0) {
         items.add(new MenuItem(ResourceIds
            .getStringId("submenu_queue_playlist_close"), "menu_ic_playlist_close"));
      }


      adapter = new MenuItemAdapter(getActivity(), items);

      EdgeEffectListView listView =
         (EdgeEffectListView)v.findViewById(ResourceIds
            .getViewId("dialog_long_click_lv"));


      ThemeBinder.bindSelectorDrawable(listView, "menu_item_selector");
      listView.setEdgeEffectColor(ResourceIds.getColor2("over_scroll"));
      ThemeBinder.bindDividerDrawable(listView, "menu_divider");

      listView.setAdapter(adapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Rows are matched by label id rather than position because the row set changes with
            // turnId, so positions shift from turn to turn.
            MenuItem item = items.get(position);
            if(item.getLabelId() == ResourceIds
               .getStringId("submenu_queue_playlist_new")) {
               showNewPlaylistDialog();
            } else if(item.getLabelId() == ResourceIds
               .getStringId("submenu_queue_playlist_clear")) {
               // Clearing needs no confirmation; it acts on the turn and closes the menu in the
               // same tap.
               MainActivity.clearPlaylist(turnId);
               dismiss();
            } else if(item.getLabelId() == ResourceIds
               .getStringId("submenu_queue_playlist_copy")) {
               showCopyDialog();
            } else if(item.getLabelId() == ResourceIds
               .getStringId("submenu_queue_playlist_delete")) {
               showDeleteDialog();
            } else if(item.getLabelId() == ResourceIds
               .getStringId("submenu_queue_playlist_rename")) {
               showRenameDialog();
            } else if(item.getLabelId() == ResourceIds
               .getStringId("submenu_queue_playlist_arrange_tabs")) {
               showArrangeDialog();
            } else if(item.getLabelId() ==ResourceIds.getStringId("submenu_queue_playlist_close")){
               closeTab();
            }

         }
      });
      return dialog;
   }


   /**
    * When the turn being removed is the queue tab or the playing playlist, this searches outward
    * from the queue tab's position for the nearest tab with a non-empty item list, checking left
    * then right at each distance. With tabs 0..4 and the queue at index 2, it checks 1, 3, 0, 4.
    * The loop stops only when both sides are out of range at the same distance. If the queue tab
    * is not found (tabPosition -1), the loop stops at once and resetToFirst stays true.
    */
   public static void removeTurnSelection(int turnId) {
      boolean resetToFirst = true;

      //Move to next tab
      if(turnId == MainActivity.queueTabPosition ||
         turnId == MainActivity.currentPlaylistId) {
         // The search starts from the queue tab's index, not from turnId's own index.
         int tabPosition = FragmentTurn.indexOfTurn(MainActivity.queueTabPosition);
         //Searching left
         int i = 1;
         int stoppedInd = -1;
         int turnNumberLeft;
         int turnNumberRight;
         while(true) {
            boolean bothNull;
            //If we can check left
            if((tabPosition >= 0) && ((tabPosition - i) >= 0)) {
               turnNumberLeft = FragmentTurn.turnInfos.get(tabPosition - i).getTurnId();
               if((MainActivity.itemsByPage.get(
                  turnNumberLeft) != null) &&
                  (MainActivity.itemsByPage.get(
                     turnNumberLeft).size() != 0)) {
                  resetToFirst = false;
                  stoppedInd=turnNumberLeft;
                  break;
               }
               bothNull = false;
            } else {
               bothNull = true;
            }
            if((tabPosition >= 0) && ((FragmentTurn.turnInfos.size() > (tabPosition + i)))) {
               //Searching right
               turnNumberRight = FragmentTurn.turnInfos.get(tabPosition + i).getTurnId();
               if((MainActivity.itemsByPage.get(
                  turnNumberRight) != null) &&
                  (MainActivity.itemsByPage.get(
                     turnNumberRight).size() != 0)) {
                  // Only a right-side match made while the left side was still in range clears
                  // resetToFirst. A left match clears it as well.
                  resetToFirst = bothNull;
                  stoppedInd=turnNumberRight;
                  break;
               }
               bothNull = false;
            }
            i++;
            //if nothing left to check
            if(bothNull) {
               break;
            }
         }
         //Switch queue tab to the found turn
         if(!resetToFirst && turnId == MainActivity.queueTabPosition && stoppedInd >= 0) {
            MainActivity.queueTabPosition = stoppedInd;
         }
         // if delete turn which played

         if(turnId == MainActivity.currentPlaylistId) {
            if(MainActivity.playerService != null) {
               // Reset state of items in current queue
               for(Item item : MainActivity.itemsByPage.get(
                  MainActivity.currentPlaylistId)) {
                  item.setYear(0);
               }
               try {
                  // Playback is stopped before the playlist id changes, so the service does not
                  // keep playing the removed list.
                  if(MainActivity.playerService.isPlaying()) {    MainActivity.playerService.stop();
                  }
                  // With no usable neighbour the playing list falls back to tab 0. Otherwise it
                  // follows queueTabPosition, which is the found neighbour if the removed turn was
                  // also the queue tab, or the unchanged queue tab if not.
                  if(resetToFirst) {
                     MainActivity.queueTabPosition = 0;
                  }
                  MainActivity.currentPlaylistId = MainActivity.queueTabPosition;
                  MainActivity.currentPosition = 0;
                  MainActivity.playerService
                     .setPlaylistId(MainActivity.currentPlaylistId);
                  // Uses the static activity, so some instance of this dialog must have run
                  // onCreateDialog first.
                  MainActivity.playerService.setPlaylistName(
                     MediaDatabase.getInstance(activity).getTurnName(
                        MainActivity.currentPlaylistId));
                  MainActivity.playerService.setCurrentIndex(0);
                  // Restart playback if current queue not empty
                  if(MainActivity.itemsByPage.get(
                     MainActivity.currentPlaylistId) != null &&
                     (MainActivity.itemsByPage.get(
                        MainActivity.currentPlaylistId).size() > 0)) {
                     // Playback restarts from index 0 of the new list, because currentPosition and
                     // the service index were both reset just above.
                     MainActivity.restartPlayback();
                     MainActivity.playerService.requestReload();
                  } else {
                     MainActivity.playerService.clearPlaylist();
                  }
               } catch(RemoteException e) {
                  // Changes already applied to MainActivity before the failing call are kept; only
                  // the service connection is re-established.
                  MainActivity.reconnectService();
                  e.printStackTrace();
               }
            }
         }

         return;
      }
   }


   /**
    * Dismissal is posted to the UI thread while the rest runs now. The turn is marked closed, then
    * removeTurnSelection runs before the turnInfos entry is removed, because its search uses
    * turnInfos positions and indexOfTurn.
    */
   private void closeTab() {
      // Captured now so the AsyncTask callbacks use this activity instead of calling getActivity
      // on the dismissed fragment.
      final FragmentActivity hostActivity = getActivity();
      getActivity().runOnUiThread(new Runnable() {
         public void run() {
            dismiss();

         }
      });
      if (turnId!=0){
         libraryHelper.setTurnOpen(turnId, 0);

         removeTurnSelection(turnId);

         int indexOfTurnToRemove=FragmentTurn.indexOfTurn(turnId);
         FragmentTurn.turnInfos.remove(indexOfTurnToRemove);
         //Async tabs reload
         new AsyncTask<Void, Void, Void>() {
            /**
             * Reload turnInfos
             */
            @Override
            protected Void doInBackground(Void... params) {
               Log.d("AsyncTask", "ContextDialogTabWidget 175 start");
               // The turns are reloaded off the UI thread; the tab widgets are only touched
               // afterwards in onPostExecute.
               FragmentTurn.loadTurns(hostActivity);
               Log.d("AsyncTask", "ContextDialogTabWidget 175 end");
               return null;
            }


            /**
             * Reclaim ui
             */
            @Override
            protected void onPostExecute(Void result) {
               // The tab to select is taken from queueTabPosition, which removeTurnSelection may
               // just have changed.
               int tabPosition=FragmentTurn.indexOfTurn(MainActivity.queueTabPosition);
               FragmentTurn.setUpTabs(tabPosition, hostActivity);
               // Refresh album screen
               AudioLibFragment2
                  .preparePlaylistsView(AudioLibFragment2.activity);
            }
         }.execute();
      }
   }
   /**
    * Closes this menu and opens the tab-ordering dialog with no arguments.
    */
   private void showArrangeDialog(){
      getActivity().runOnUiThread(new Runnable() {
         public void run() {
            dismiss();
         }
      });
      FragmentManager fm = getFragmentManager();
      ArrangePlaylistDialog dialog = new ArrangePlaylistDialog();
      dialog.show(fm, "fragment_arrange_playlist");
   }

   /**
    * The guard repeats the menu's rule for ids 0 and 1, so a stray call still cannot rename those
    * turns.
    */
   private void showRenameDialog(){
      getActivity().runOnUiThread(new Runnable() {
         public void run() {
            dismiss();
         }
      });
      //Prohibit rename of tabs with id 1 and id 0
      if(turnId!=1 && turnId!=0){
         FragmentManager fm = getFragmentManager();
         RenamePlaylistDialog dialog = new RenamePlaylistDialog();
         Bundle args = new Bundle();
         args.putInt("turn_id", turnId);
         dialog.setArguments(args);
         dialog.show(fm, "fragment_rename_playlist");
      }
   }

   private void showDeleteDialog(){
      // The flag is reset to false before the delete dialog opens.
      MainActivity.deleteDialogOpen = false;
      getActivity().runOnUiThread(new Runnable() {
         public void run() {
            dismiss();
         }

      });
      //Prohibit delete of tabs with id 1 and id 0
      if(turnId!=1&& turnId!=0){
         FragmentManager fm = getFragmentManager();
         DeletePlaylistDialog dialog = new DeletePlaylistDialog();
         Bundle args = new Bundle();
         args.putInt("turn_id", turnId);
         dialog.setArguments(args);
         dialog.show(fm, "fragment_dialog_delete");
      }
   }
   //Copy current tab "turnId" to a new tab
   private void showCopyDialog(){
      getActivity().runOnUiThread(new Runnable() {
         public void run() {
            dismiss();
         }


      });
      FragmentManager fm = getFragmentManager();
      CopyPlaylistDialog dialog = new CopyPlaylistDialog();
      Bundle args = new Bundle();
      //Get ID of source turn
      args.putInt("turn_id", turnId);
      dialog.setArguments(args);
      dialog.show(fm, "fragment_dialog_copy");
   }

   //Create new playlist
   private void showNewPlaylistDialog(){
      // Closes this menu and opens the new-playlist dialog, which is not told which turn was
      // pressed.
      getActivity().runOnUiThread(new Runnable() {
         public void run() {
            dismiss();

         }
      });
      FragmentManager fm = getFragmentManager();
      NewPlaylistDialog dialog = new NewPlaylistDialog();
      dialog.show(fm, "fragment_add_playlist");
   }
}
