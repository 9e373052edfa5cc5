/*
 * Lite settings screen built on the base settings. After the base onCreate it marks the top
 * buttons row for the full version, forces both lockscreen checkboxes off and makes their clicks
 * show the full-version prompt. Visualizer settings go to the same prompt, the folder chooser
 * opens TreeViewListDemo for a result, and the about page is swapped in with animations. Incoming
 * messages are ignored.
 */
package com.belnevo.musix.lite.preference;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.lite.ActivityMain;
import com.belnevo.musix.lite.folderstree.TreeViewListDemo;

public class SettingsFragment extends com.belnevo.musix.preference.SettingsFragment{

	/**
	 * Opens the full app's store page and prints the exception if no app can handle the market
	 * link.
	 */
	View.OnClickListener marketClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belnevo.musix"));
			try{
			startActivity(intent);
			}catch(ActivityNotFoundException e){
				e.printStackTrace();
			}

		}
	};
	

	/**
	 * Returns a new fragment with no arguments set.
	 */
	public static SettingsFragment disableBtOptionsForLastfm() {
		SettingsFragment fragment = new SettingsFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// Runs after super.onCreate, which finds the top buttons row: in the lite app its buy
		// button leads to the full version in the store.
		topButtonsPreference.showFullVersion();
		
        // The cast and the calls below assume the preference with this key exists; if it does not,
        // findPreference returns null and setChecked throws.
        final CheckBoxPreference lockscreenPreference = (CheckBoxPreference) findPreference(getString(ResourceIds.getStringId("preference_key_lockscreen")));
        // The box is unchecked on each creation. A click first toggles it, then the listener
        // unchecks it again, so it never stays checked, and returning true marks the click as
        // handled.
        lockscreenPreference.setChecked(false);
        lockscreenPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                lockscreenPreference.setChecked(false);
                ActivityMain.showGoFullVersionDialog();
                return true;
            }
        });
        // Same pattern as the lockscreen box, but the prompt is shown before the box is unchecked.
        final CheckBoxPreference lockscreenHidePreference = (CheckBoxPreference) findPreference(getString(ResourceIds.getStringId("preference_key_lockscreen_hide")));
        lockscreenHidePreference.setChecked(false);
        lockscreenHidePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ActivityMain.showGoFullVersionDialog();
                lockscreenHidePreference.setChecked(false);
                return true;
            }
        });
	}

	@Override
	protected void onMessage(Message message) {
	}
	
	@Override
	protected void openVisualizerSettings(){

				ActivityMain.showGoFullVersionDialog();
			}
	
	@Override
	public View onCreateView(LayoutInflater arg0, ViewGroup arg1, Bundle arg2) {
		View view = super.onCreateView(arg0, arg1, arg2);
        return view;
	}

	@Override
	protected void openFolderChooser() {
		// Request code 12376 goes to the hosting activity's startActivityForResult, so the result
		// is delivered to that activity and not to this fragment.
		Intent intent = new Intent(getActivity(),TreeViewListDemo.class);
		getActivity().startActivityForResult(intent, 12376);
	}

	@Override
	protected void openAbout(){
		// The flag on ActivityMain is set before the transaction runs.
		ActivityMain.aboutShown = true;
		
		// Replaces the container holding the fragment tagged mSettingsFragment with the about page
		// tagged mAbout, and throws NullPointerException if no fragment has that tag. Because the
		// change is added to the back stack, Back returns to settings, and exit_prefs plays both
		// on exit and on pop exit.
		getFragmentManager()
				.beginTransaction()
				.setCustomAnimations(ResourceIds.getAnimatorId("empty"), ResourceIds.getAnimatorId("exit_prefs"),
						ResourceIds.getAnimatorId("empty"), ResourceIds.getAnimatorId("exit_prefs"))
						.replace(getFragmentManager().findFragmentByTag("mSettingsFragment").getId(), AboutFragment.newInstance2(),"mAbout")
						.addToBackStack(null).commit();
		
	}
}
