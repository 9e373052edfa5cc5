/*
 * Lets the user rename the turn whose id arrives in the turn_id argument, prefilling the input
 * with its current name from MediaDatabase. On OK, renamePlaylist writes the new name and the
 * current time to the database. It then reloads the turns on a background thread and, back on the
 * main thread, rebuilds the queue tabs, refreshes the audio library playlists view and dismisses
 * the dialog. An empty name only shows a toast.
 */
package com.belnevo.musix.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belnevo.musix.CustomToast;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.audiolibscreen.AudioLibFragment2;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.dialogs.BaseDialog.Builder;
import com.belnevo.musix.turn.FragmentTurn;

public class RenamePlaylistDialog extends DialogFragment {
	private EditText nameInput = null;
	private MediaDatabase turnDatabase = null;
	private BaseDialog dialog = null;
	private int turnId;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		turnDatabase = MediaDatabase.getInstance(getActivity());
		// The arguments bundle must carry turn_id; it is read on every creation and survives
		// fragment recreation with the arguments.
		turnId = getArguments().getInt("turn_id");

		LayoutInflater li = getActivity().getLayoutInflater();
		View view = li.inflate(ResourceHelper.getLayoutId("dialog_input_field"), null, false);

		Builder builder = new Builder(getActivity());
		builder.setTitle(getResources().getString(ResourceHelper.getStringId("submenu_queue_playlist_rename")));
		builder.setIcon("menu_ic_playlist_rename");
		builder.setCustomView(view);

		builder.setPositiveButton(ResourceHelper.getStringId("alert_dialog_ok"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				renamePlaylist();
			}
		});
		
		builder.setNegativeButton(ResourceHelper.getStringId("alert_dialog_cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		dialog = builder.create();
		nameInput = (EditText) view.findViewById(ResourceHelper.getViewId("dialog_input_field"));
		ThemeBinder.bindEditTextTheme(getContext(), nameInput, "EditText");
		nameInput.setText(turnDatabase.getTurnName(turnId));
		// Places the cursor after the prefilled name, so typing appends to it.
		nameInput.setSelection(nameInput.length());
		return dialog;
	}

	public void renamePlaylist() {
		// Only an exactly empty string is rejected; a name of only spaces is accepted.
		if (!nameInput.getText().toString().equals("")) {
			Time now = new Time();
			now.setToNow();

			turnDatabase.updateTurn(turnId, nameInput.getText().toString(), now.toString());

			// loadTurns runs off the main thread; the tab rebuild and view refresh wait for
			// onPostExecute, so they see the reloaded turns and run on the UI thread.
			new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... params) {
					android.util.Log.d("AsyncTask", "RenamePlaylistDialog 69 start");
					FragmentTurn.loadTurns(getActivity());
					android.util.Log.d("AsyncTask", "RenamePlaylistDialog 69 end");
					return null;
				}
				
				protected void onPostExecute(Void result) {
					FragmentTurn.setUpTabs(FragmentTurn.indexOfTurn(MainActivity.queueTabPosition), getActivity());
					AudioLibFragment2.preparePlaylistsView(AudioLibFragment2.activity);
					dialog.dismiss();
				};
			}.execute();

		} else {
			CustomToast.makeCustomToast(getActivity(), "Input new turn name", Toast.LENGTH_SHORT).show();
		}
	}

}
