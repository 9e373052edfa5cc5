/*
 * Shows a one-field dialog whose text starts as a name not in the list handed to setTarget, and on
 * OK passes the typed text to the target fragment and dismisses. setTarget fills both the fields
 * and the arguments. After a recreation the fields are empty, so onCreateDialog reads them back
 * from the arguments before filling the field through makeUnique.
 */
package com.belnevo.musix.visualizator;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.dialogs.BaseDialog;

/**
 * Asks for a preset name, prefilled with "User 1" made unique against the names from setTarget.
 * target must implement NameSavedListener. Both outlive a recreation as arguments and target fragment.
 */
public class PresetNameDialog extends DialogFragment 
{
	public static interface NameSavedListener
	{
		public void onNameSaved(String presetName);
	}
	
	private EditText nameInput;
	private Dialog dialog;
	private Fragment target;
	private final String defaultName = "User 1";
	private String[] existingNames;
	
	/**
	 * Counter shared by every level of makeUnique's recursion; each return resets it to 0, so the
	 * next call starts afresh.
	 */
	private int suffix = 0;
	
	public void setTarget(Fragment target, String[] names)
	{
		existingNames = names;
		
		this.target = target;
		// Kept for a dialog that the system recreates without calling setTarget
		Bundle args = new Bundle();
		args.putStringArray("names", names);
		setArguments(args);
		setTargetFragment(target, 0);
	}
	
	/**
	 * On a match, drops as many trailing chars as the current suffix has digits, bumps suffix and
	 * retries. With names {"User 1"}, suffix 0 drops "1" and tries "User 1", which still matches;
	 * it then drops "1" again and returns "User 2".
	 */
	public String makeUnique(String[] existingNames, String name)
	{
		for(int i = 0; i<existingNames.length; i++)
		{
			if(existingNames[i].equals(name))
			{
				int digitCount = (suffix + "").length();
				String baseName = name.substring(0, name.length() - digitCount); 
				suffix++;
				
				name = makeUnique(existingNames, baseName + suffix);
			}
		}
		
		suffix = 0;
		
		return name;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		View customView = inflater.inflate(ResourceHelper.getLayoutId("dialog_input_field"), null, false);
		nameInput = (EditText)customView.findViewById(ResourceHelper.getViewId("dialog_input_field"));
		
		ThemeBinder.bindEditTextTheme(getActivity(), nameInput, "EditText");
		
		// setTarget must run before the dialog is first created; existingNames is read here.
		if (existingNames == null) {
			existingNames = getArguments().getStringArray("names");
			target = getTargetFragment();
		}
		nameInput.setText(makeUnique(existingNames, defaultName));
		// Puts the cursor after the prefilled text.
		nameInput.setSelection(nameInput.length());
		
		BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
		
		builder.setTitle(ResourceHelper.getStringId("visualizer_settings_save_title"));
		
		builder.setCustomView(customView);
		
		builder.setPositiveButton(ResourceHelper.getStringId("alert_dialog_ok"), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) 
			{
				saveName();
			}
		});
		
		builder.setNegativeButton(ResourceHelper.getStringId("alert_dialog_cancel"), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {}
		});
		
		// Kept so saveName can dismiss it.
		dialog = builder.create();
		
		return dialog;
	}
	
	/**
	 * Passes the text as typed, empty or already taken included; target is cast to
	 * NameSavedListener, so it must be set and must implement it.
	 */
	public void saveName()
	{
		((NameSavedListener)target).onNameSaved(nameInput.getText().toString());
		
		dialog.dismiss();
	}
}
