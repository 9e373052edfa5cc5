/*
 * Copies an existing playlist, the "turn" whose id arrives in the "turn_id" argument, into a new
 * turn whose name the user can edit. Before showing, it pre-fills the input with a free name
 * formed from the source name's base plus a counter. On OK it inserts a new turn row in
 * MediaDatabase and hands a copy of the source's items from MainActivity.itemsByPage to
 * AddTracksTask. A background task then reloads all turns, and on the UI thread it rebuilds the
 * tabs and copies the source's sort settings to the new turn. The fragment must be created with an
 * arguments bundle that holds "turn_id".
 */
package com.belnevo.musix.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.belnevo.musix.AddTracksTask;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.MessageToast;
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.dragndrop.Item;
import com.belnevo.musix.turn.FragmentTurn;

import java.util.ArrayList;

public class CopyPlaylistDialog extends DialogFragment{

	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();
		final int turnId = getArguments().getInt("turn_id");
		
		View viewAddPlaylist = (View) inflater.inflate(ResourceIds.getLayoutId("dialog_input_field"), null, false);
		final EditText nameInput = (EditText)viewAddPlaylist.findViewById(ResourceIds.getViewId("dialog_input_field"));
		ThemeBinder.bindEditTextTheme(getContext(), nameInput, "EditText");
		
		final MediaDatabase db = MediaDatabase.getInstance(getActivity());
		
        // A trailing positive number is stripped to find the base name. "Rock 2" gives "Rock".
        // "Rock" has no space, so lastIndexOf is -1, parsing the whole name fails and the name is
        // kept. "Rock 0" is kept as is, because 0 is not greater than zero.
        String turnName =db.getTurnName(turnId);
        String lastPart = turnName.substring(turnName.lastIndexOf(" ")+1);
        int lastPartNumber = -1;
        try{lastPartNumber = Integer.parseInt(lastPart);}catch(Exception e){e.printStackTrace();}
        if (lastPartNumber > 0 && turnName.lastIndexOf(" ") >= 0){
        	turnName = turnName.substring(0, turnName.lastIndexOf(" "));
        }
        
        // The counter starts at the number of turns with the base name, or at 1 when there are
        // none, and is raised until a name is free. For example, a count of 3 tries "Rock 3"; if
        // that exists it tries "Rock 4", and so on.
        int count = db.getTurnCountByName(turnName);
		if (count == 0) count = 1;
        
        while(db.turnExists(turnName+" "+count))count++;
		
		nameInput.setText(turnName+" "+count);
		// Puts the cursor at the end of the suggested name.
		nameInput.setSelection(nameInput.length());
		
		BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());

		builder.setTitle(getResources().getString(ResourceIds.getStringId("dialog_copy_playlist")));
		builder.setCustomView(viewAddPlaylist);

		builder.setPositiveButton(ResourceIds.getStringId("alert_dialog_ok"), new DialogInterface.OnClickListener() {
			// Because the builder keeps its default dismiss-on-click, the dialog closes right
			// after this handler returns, on the empty-name path as well.
			public void onClick(final DialogInterface dialog, int which)
			{
				String turnName = nameInput.getText().toString();
				
				if(!turnName.equals("")){
					Time mTime = new Time();
					mTime.setToNow();
					// Insert time and modification time both receive the same current timestamp
					// string.
					final int newTurnId = db.insertTurn(turnName, mTime.toString(), mTime.toString(), 0, 1);
                    // The source items are copied through MainActivity.copyItems before being
                    // handed to AddTracksTask, which adds them to the new turn on its own
                    // schedule.
                    ArrayList<Item> items2 = MainActivity.copyItems(MainActivity.itemsByPage.get(turnId));
                    AddTracksTask addTracks = new AddTracksTask(getActivity(), newTurnId, turnName);
                    addTracks.execute(items2);
                    new AsyncTask<Void, Void, Void>(){
                        @Override
                        protected Void doInBackground(Void... params) {
                            Log.d("AsyncTask","CopyPlaylistDialog 73 start");
                            // Reloading the turns runs off the UI thread; the tab rebuild in
                            // onPostExecute depends on it finishing first.
                            FragmentTurn.loadTurns(getActivity());
                            Log.d("AsyncTask","CopyPlaylistDialog 73 end");
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            FragmentTurn.setUpTabs(FragmentTurn.indexOfTurn(MainActivity.queueTabPosition), getActivity());
                            // Adds an info entry for the new turn when the reload did not produce
                            // one, so the sort copy below can find it.
                            if (FragmentTurn.indexOfTurn(newTurnId) < 0) {
                                FragmentTurn.turnInfos.add(new FragmentTurn.PlInfo(newTurnId, getActivity()));
                            }
                            // Sort field and order are copied from the source turn, so the source
                            // must be present in turnInfos; otherwise indexOfTurn gives a negative
                            // index and get() throws.
                            FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(newTurnId)).setSortBy(FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(turnId)).getSortBy());
                            FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(newTurnId)).setSortOrder(FragmentTurn.turnInfos.get(FragmentTurn.indexOfTurn(turnId)).getSortOrder());
                            dialog.dismiss();
                        }
                    }.execute();

				}else{
					MessageToast.makeCustomToast(getActivity(), "Input new turn name", 0).show();
				}
			}
		});
		// The empty listener leaves cancelling to the builder's default dismiss.
		builder.setNegativeButton(ResourceIds.getStringId("alert_dialog_cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		return builder.create();
	}

}
