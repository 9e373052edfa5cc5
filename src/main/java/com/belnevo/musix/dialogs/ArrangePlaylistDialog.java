/*
 * Lets the user reorder the playlists from getOpenTurns by dragging, leaving out the first row
 * returned. Each drop moves the item in the adapter and then writes every listed playlist's
 * 1-based position back to the database as its turn order. Turns are then reloaded on a background
 * thread, and the tabs are rebuilt on the UI thread with the queue tab still selected.
 */
package com.belnevo.musix.dialogs;

import android.app.Dialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.belnevo.musix.MainActivity;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.dragndrop.DragSortListView;
import com.belnevo.musix.turn.FragmentTurn;
import com.belnevo.musix.turn.PlaylistIconTextAdapter;
import com.belnevo.musix.turn.PlaylistItem;

import java.util.ArrayList;

public class ArrangePlaylistDialog extends DialogFragment
{
	PlaylistIconTextAdapter adapter;
	ArrayList<PlaylistItem> items;
	MediaDatabase database;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(ResourceIds.getLayoutId("dialog_all_playlists"), null, false);
		ThemeBinder.bindBackgroundDrawable(view.findViewById(ResourceIds.getViewId("rlBackground")), "menu_bg");

		Dialog dialog = new Dialog(getActivity() , ResourceIds.getStyleId("AlertDialogCustom"));
		dialog.setContentView(view);
		Window window = dialog.getWindow();
		new MiscUtils();
		window.setLayout(MiscUtils.getMenuWidth(getActivity()), LayoutParams.WRAP_CONTENT);

		database = MediaDatabase.getInstance(getActivity());
		Cursor turnCursor = database.getOpenTurns();
		int count = turnCursor.getCount();
		items = new ArrayList<PlaylistItem>(count);
		// the first turn is skipped
		for(int i = 1; i < count; i++)
		{
			turnCursor.moveToPosition(i);

			items.add(new PlaylistItem(turnCursor.getInt(turnCursor.getColumnIndex("turn_id")),
					turnCursor.getString(turnCursor.getColumnIndex("turn")),
					turnCursor.getInt(turnCursor.getColumnIndex("turn_order"))));

			Log.i("turn", "id = " + turnCursor.getInt(turnCursor.getColumnIndex("turn_id")) + " name = " + 
					turnCursor.getString(turnCursor.getColumnIndex("turn")));
		}
		turnCursor.close();

		adapter = new PlaylistIconTextAdapter(getActivity(), ResourceIds.getLayoutId("icon_text_list_item"), items);
		DragSortListView lv = (DragSortListView)view.findViewById(ResourceIds.getViewId("dialog_lv"));
		ThemeBinder.bindDividerDrawable(lv, "menu_divider");

		lv.setAdapter(adapter);
		// dropListener is a field initializer, so it is already assigned when the fragment is
		// constructed, before onCreateDialog runs.
		lv.setDropListener(dropListener);

		return dialog;

	}

	/**
	 * Called after a drag ends, with the source and target positions in the list.
	 */
	private DragSortListView.DropListener dropListener =
			new DragSortListView.DropListener()
			{
				@Override
				public void drop(int from, int to)
				{
					PlaylistItem item = adapter.getItemAt(from);
					// Remove-then-insert shifts the rows in between. For example, [A,B,C] with
					// from=0 and to=2 becomes [B,C] and then [B,C,A].
					adapter.removeItem(item);
					adapter.insertItem(item, to);

					adapter.notifyDataSetChanged();
					
					for (PlaylistItem it : items)
					{
						// indexOf gives a 0-based position, and adding 1 makes stored orders start
						// at 1. For example, the third item gets order 3.
						int order = items.indexOf(it) + 1;
					    // All orders are written on the UI thread before the background reload
					    // starts, so loadTurns reads the new order.
					    database.setTurnOrder(it.getType(), order);
					}
					
					// The activity is captured once so that the background work and onPostExecute
					// use the same reference.
					final FragmentActivity activity = getActivity();
					(new AsyncTask<Void,Void,Void>(){
						@Override
						protected Void doInBackground(Void... arg0) 
						{
							Log.d("AsyncTask", "ArrangePlaylistDialog 89 start");
							FragmentTurn.loadTurns(activity);
							Log.d("AsyncTask", "ArrangePlaylistDialog 89 end");
							return null;
						}
						@Override
						protected void onPostExecute(Void result) {
							// The tab index is looked up again from queueTabPosition because the
							// reorder may have moved the queue tab.
							FragmentTurn.setUpTabs(FragmentTurn.indexOfTurn(MainActivity.queueTabPosition), activity);
						}
					}).execute();
				}
			};

}
