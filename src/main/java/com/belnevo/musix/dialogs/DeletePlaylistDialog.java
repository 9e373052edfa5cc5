/*
 * Confirms and carries out the deletion of the playlist whose id comes from the "turn_id"
 * argument. The setters replace the title, message, button texts or listeners, and a listener that
 * is set replaces the default behaviour entirely. By default, OK deletes the playlist from the
 * database and from the in-memory caches, then reloads turns on a background thread. It then
 * rebuilds the tabs, refreshes the playlists page when it is showing, and stops playback if the
 * deleted playlist is playing.
 */
package com.belnevo.musix.dialogs;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.audiolibscreen.AudioLibFragment2;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.turn.FragmentTurn;

public class DeletePlaylistDialog extends DialogFragment {
	int positiveTextRes = ResourceIds.getStringId("alert_dialog_ok");
	int negativeTextRes = ResourceIds.getStringId("alert_dialog_cancel");
	int titleRes = ResourceIds.getStringId("dialog_delete_playlist");
	/**
	 * Any value of 0 or below selects the default message, which is formatted with the playlist's
	 * name.
	 */
	int messageRes = -1;

	private MediaDatabase database;
	DialogInterface.OnClickListener positiveListener = null;
	DialogInterface.OnClickListener negativeListener = null;

	
	public void setMessageRes(int messageRes) {
		this.messageRes = messageRes;
	}
	public void setTitleRes(int titleRes) {
		this.titleRes = titleRes;
	}
	public void setNegativeTextRes(int negativeTextRes) {
		this.negativeTextRes = negativeTextRes;
	}
	public void setPositiveTextRes(int positiveTextRes) {
		this.positiveTextRes = positiveTextRes;
	}
	public void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
		this.positiveListener = positiveListener;
	}
	public void setNegativeListener(DialogInterface.OnClickListener negativeListener) {
		this.negativeListener = negativeListener;
	}

	@Override
	@TargetApi(12)
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();
		int turnId = -1;
		// Bundle.getInt returns 0 when the key is missing, so -1 remains only when there are no
		// arguments at all.
		if(getArguments() != null)
			turnId = getArguments().getInt("turn_id");

		database = MediaDatabase.getInstance(getActivity());
		
		View view = inflater.inflate(ResourceIds.getLayoutId("dialog_yes_no"), null, false);
		FontTextView tv = (FontTextView) view.findViewById(ResourceIds.getViewId("dialog_yes_no_tv_data"));
		ThemeBinder.bindFontTextView(tv, "DialogNormalText");
		// The name is put into the message resource with String.format, and Html.fromHtml lets
		// that resource carry markup.
		if(messageRes <= 0)
			tv.setText(Html.fromHtml(String.format(getResources().getString(ResourceIds.getStringId("dialog_delete_playlist_message")), 
					database.getTurnName(turnId))));
		else
			tv.setText(messageRes);

		BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
		builder.setTitle(getString(titleRes)).setCustomView(view);
		// A final copy lets the anonymous listener and the AsyncTask capture the id.
		final int deleteId = turnId;
		// If a positive listener was set, none of the deletion below runs.
		builder.setPositiveButton(positiveTextRes, positiveListener != null ? positiveListener : new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The selection, queued tracks and database row are removed first, then the
				// in-memory entries for this id. The id is boxed, so the remove call works by key
				// or element, never by position.
				TabContextDialog.removeTurnSelection(deleteId);
				database.removeAllTracksFromQueue(deleteId);
				database.deleteTurn(deleteId);
				MainActivity.itemsByPage.remove(Integer.valueOf(deleteId));

				// The index is looked up before the reload, while the deleted turn is still in
				// turnInfos.
				FragmentTurn.turnInfos.remove(FragmentTurn.indexOfTurn(deleteId));

				(new AsyncTask<Void,Void,Void>(){
					@Override
					protected Void doInBackground(Void... arg0) 
					{
						Log.d("AsyncTask", "YesNoDialog 93 start");
						FragmentTurn.loadTurns(getActivity());
						Log.d("AsyncTask", "YesNoDialog 93 end");
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						// The queue tab's index is recomputed because the deletion can shift tab
						// positions.
						FragmentTurn.setUpTabs(FragmentTurn.indexOfTurn(MainActivity.queueTabPosition), getActivity());
						if(MainActivity.currentPageIndex == 6)
							AudioLibFragment2.preparePlaylistsView(AudioLibFragment2.activity);

						// stop playback if the deleted playlist is the one playing
						if(MainActivity.currentPlaylistId == deleteId)
						{
							try {
								// A RemoteException means the service connection failed, so the
								// stack trace is printed and the service is reconnected.
								if(MainActivity.playerService != null && MainActivity.playerService.isPlaying()){
									MainActivity.playerService.stop();
								}
							} catch (RemoteException e) {
								e.printStackTrace();
								MainActivity.reconnectService();
							}	
						}
					}
				}).execute();

			}
		});
		// The default No listener is empty, so cancelling deletes nothing.
		builder.setNegativeButton(negativeTextRes, negativeListener != null ? negativeListener : new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

}
