/*
 * Asks for a name in a text field prefilled with a unique default, and hands the confirmed text to
 * a listener fragment found by its tag. init must be called with the existing names and the
 * listener tag before the dialog is built. Both values are saved to the instance state and read
 * back in onCreateDialog after recreation. makeUnique swaps the trailing number of a taken name
 * for a counter value and checks the new name again.
 */
package com.belnevo.musix.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.ThemeBinder;

public class NameInputDialog extends DialogFragment {
	public interface NameListener {
		public void onNameChosen(String newName);
	}

	private Dialog dialog;
	private EditText nameEdit;
	private final String defaultName = "User 1";

	private String callbackTag;
	private String[] existingNames;

	/**
	 * Shared by all calls. It is reset to 0 before every return, so each top-level call starts
	 * counting from 0.
	 */
	private static int suffixCounter = 0;

	public void init(String[] existingNames, String callbackTag) {
		this.existingNames = existingNames;
		this.callbackTag = callbackTag;
	}

	/**
	 * Drops as many trailing characters as the counter has digits and appends the next value. With
	 * {"User 1"}, the first pass gives "User 1" again with the counter at 1, and the recursive
	 * pass gives "User 2".
	 */
	public static String makeUnique(String[] existing, String proposal) {
		for(int i = 0; i < existing.length; i++) {
			if(existing[i].equals(proposal)) {
				int suffixLength = ("" + suffixCounter).length();
				proposal = proposal.substring(0, proposal.length() - suffixLength) + (++suffixCounter);
				proposal = makeUnique(existing, proposal);
			}
		}
		suffixCounter = 0;
		return proposal;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// After recreation, the names and tag come from the state saved in onSaveInstanceState
		// instead of init.
		if(savedInstanceState != null) {
			existingNames = savedInstanceState.getStringArray("existingNames");
			callbackTag = savedInstanceState.getString("callbackTag");
		}
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		View inputMsgView = layoutInflater.inflate(ResourceIds.getLayoutId("dialog_input_field"),
				null, false);

		final EditText sultionInput = nameEdit = (EditText) inputMsgView.findViewById(ResourceIds.getViewId("dialog_input_field"));
		ThemeBinder.bindEditTextTheme(getActivity(), sultionInput, "EditText");
		sultionInput.setText(makeUnique(existingNames, defaultName));
		sultionInput.setSelection(sultionInput.length());

		BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
		builder.setTitle(ResourceIds.getStringId("visualizer_settings_save_title"));
		builder.setCustomView(inputMsgView);
		builder.setPositiveButton(ResourceIds.getStringId("alert_dialog_ok"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				confirmName();
			}
		});
		builder.setNegativeButton(ResourceIds.getStringId("alert_dialog_cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog = builder.create();
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArray("existingNames", existingNames);
		outState.putString("callbackTag", callbackTag);
	}

	public void confirmName() {
		// The fragment registered under callbackTag must implement NameListener. It receives the
		// text exactly as typed, with no uniqueness check.
		NameListener listener = (NameListener) getActivity().getFragmentManager().findFragmentByTag(callbackTag);
		listener.onNameChosen(nameEdit.getText().toString());
		dialog.dismiss();
	}
}
