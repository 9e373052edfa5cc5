/*
 * Builds the app's settings screen from an XML preference resource and wires each entry to a
 * dialog, a sub-screen, a shared-preferences write or a call on MainActivity's player service.
 * onCreate binds the preference manager to the app's named multi-process preferences file and
 * inflates the entries. onCreateView then themes the layout, sets summaries from stored values and
 * attaches click and change listeners. Most list-style options keep two values in step: a visible
 * summary string written under the preference's own key, and a numeric index under a separate
 * AppConstants key that later dialogs read back. While its view exists the fragment publishes a
 * Handler as MainActivity.listHandler, and other code, this class included, posts int[] codes to
 * it to refresh summaries and the Bluetooth option state.
 */
package com.belnevo.musix.preference;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnAttachStateChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevo.musix.AppConstants;
import com.belnevo.musix.CharsetFixer;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.MessageToast;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.database.MediaScanner;
import com.belnevo.musix.dialogs.BaseDialog;
import com.belnevo.musix.dialogs.CheckableArrayAdapter;
import com.belnevo.musix.dialogs.ListDialogBuilder;
import com.belnevo.musix.dialogs.NotificationSkinDialog;
import com.belnevo.musix.dialogs.VibrationDialogFragment;
import com.belnevo.musix.dialogs.skins.SkinSelectorDialog;
import com.belnevo.musix.folderstree.FolderPickerActivity;
import com.belnevo.musix.i.TopBarStyler;
import com.belnevo.musix.visualizator.VisualizerSettingsFragment3;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import static com.belnevo.musix.ResourceHelper.getAnimId;
import static com.belnevo.musix.ResourceHelper.getAnimatorId;
import static com.belnevo.musix.ResourceHelper.getArrayId;
import static com.belnevo.musix.ResourceHelper.getLayoutId;
import static com.belnevo.musix.ResourceHelper.getStringId;
import static com.belnevo.musix.ResourceHelper.getViewId;
import static com.belnevo.musix.ResourceHelper.getXmlId;

public class SettingsFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener, MainActivity.Callback {
    /**
     * Scan-folder entry; its summary is the folder list built by getFolderSummary, set when the
     * view is built and again when handler code 11 arrives.
     */
    private Preference folderScanPreference;
    /**
     * Rescan entry; onActivityResult writes the folder list into its summary when the folder
     * picker returns with request code 12376.
     */
    private RescanPreference rescanPreference;
    /**
     * Host activity, saved in onCreate. It is static, so every instance and all nested listeners
     * share the activity of the most recently created fragment.
     */
    private static Activity activity;
    /**
     * Kept in a field so handler code 23 can recompute the fade summary without looking the entry
     * up again.
     */
    private Preference fadePreference;
    /**
     * Bluetooth checkboxes that disableBtOptionsForLastfm locks and enableBtOptions frees. They
     * are looked up in onCreate, so they exist before onCreateView's scrobble check may lock them.
     */
    StyleableCheckBoxPreference btInOneLinePreference;
    StyleableCheckBoxPreference btSendTagsPreference;
    /**
     * Public static seek bar handed to the sidebar dialog's addSeekBar; this class only reads it
     * and never assigns it.
     */
    public static SeekBar sidebarSeekBar;
    /**
     * Header entry whose shown state handler codes 3 and 4 switch through showBuyState and
     * showDonateState.
     */
    protected TopButtonsPreference topButtonsPreference;
    /**
     * Overlay in the top bar that TopBarTouchListener fades in on press and hides after release.
     */
    private ImageView topbarGlowView;
    /**
     * The preference list taken from the inflated layout by the framework's android.R.id.list id.
     */
    AbsListView listView;
    /**
     * Non-null only while listView is attached to a window: it is registered with ResourceHelper
     * on attach and removed on detach, so at most one listener per fragment is registered at a
     * time.
     */
    ResourceHelper.ChangeListener dataChangeListener;

    /**
     * Returns a fresh fragment with no arguments; every value it shows is read later from the
     * preference file, the service and MainActivity's static fields.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * The file name and multi-process mode must be set before addPreferencesFromResource, so the
     * inflated entries read and write the app's named file rather than the default preferences
     * file.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved before anything else, because listeners created later in onCreateView use this
        // static field rather than getActivity().
        activity = getActivity();
        getPreferenceManager().setSharedPreferencesMode(
                Context.MODE_MULTI_PROCESS);
        getPreferenceManager().setSharedPreferencesName(
                AppConstants.getPreferencesName());
        addPreferencesFromResource(getXmlId("preferences"));

        // Looked up here, before onCreateView, because the scrobble check there may call
        // disableBtOptionsForLastfm, which uses both fields.
        btInOneLinePreference = (StyleableCheckBoxPreference) findPreference(getString(getStringId("preference_key_bt_in_one_line")));
        btSendTagsPreference = (StyleableCheckBoxPreference) findPreference(getString(getStringId("preference_key_bt_send_tags")));

        // flattenPreferences returns only leaf entries, so categories keep their own layout while
        // every other entry gets the shared item layout.
        List<Preference> preferences = flattenPreferences(this.getPreferenceScreen());
        for (Preference pref : preferences) {
            if (pref != null)
                pref.setLayoutResource(getLayoutId("preference_base_item"));
        }

        // Both casts need the XML to declare these keys with these classes; for a missing key
        // findPreference returns null and the field stays null.
        topButtonsPreference = (TopButtonsPreference) findPreference(getString(getStringId("preference_key_top_buttons")));
        rescanPreference = (RescanPreference) findPreference(getString(getStringId("preference_key_folder_for_scan_btn")));
    }

    @Override
    public void onDestroyView() {
        // Cleared before the view is torn down, so senders that null-check
        // MainActivity.listHandler stop posting to this fragment's callback once its views are
        // gone.
        MainActivity.listHandler = null;
        super.onDestroyView();
    }

    /**
     * Inflates the themed layout, then configures entries: category titles, listeners and
     * summaries, a final pass that syncs every styleable checkbox from its stored boolean, and
     * last the handler publication. Summaries for service-backed entries are correct only if
     * MainActivity.playerService is connected at this point.
     */
    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId("pref_layout"), container, false);
        View top = view.findViewById(getViewId("pref_layout_parent"));
        // Background, list selector and divider are bound by drawable name through ThemeBinder
        // rather than by resource id.
        ThemeBinder.bindBackgroundDrawable(top, "background");

        // The top bar title is set from a string resource; the top bar itself is styled by name
        // through TopBarStyler.
        TextView tv_title = (TextView) view.findViewById(getViewId("topbar_tv_title"));
        tv_title.setText(getResources().getString(getStringId("preference_title_settings")));

        TopBarStyler.styleTopBar((ViewGroup) view.findViewById(getViewId("includeTop")),
                "top_bar_settings");

        RelativeLayout back = (RelativeLayout) view.findViewById(getViewId("topbar_layout"));
        topbarGlowView = (ImageView) view.findViewById(getViewId("topbar_pressed_glow"));

        listView = (AbsListView) view.findViewById(android.R.id.list);
        ThemeBinder.bindSelectorDrawable(listView, "queue_item_selector");

        // Only a ListView has dividers, so any other AbsListView in the layout skips this binding.
        if (listView instanceof ListView) {
            ThemeBinder.bindDividerDrawable((ListView) listView, "settings_divider");
        }

        // Tying the change listener to attach and detach means ResourceHelper stops notifying the
        // adapter of a list that is no longer on screen.
        listView.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {


            @Override
            public void onViewAttachedToWindow(View arg0) {
                // The null check stops a second attach from registering a duplicate listener.
                if (dataChangeListener == null) {
                    dataChangeListener = new ResourceHelper.ChangeListener() {

                        @Override
                        public void getPositiveButton() {
                            // Redraws every row after a ResourceHelper change; the cast needs the
                            // list's adapter to be a BaseAdapter.
                            if (listView != null && listView.getAdapter() != null) {
                                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                            }
                        }
                    };
                    ResourceHelper.addChangeListener(dataChangeListener);
                }

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Unregisters and clears the field so the next attach registers afresh.
                if (dataChangeListener != null) {
                    ResourceHelper.removeChangeListener(dataChangeListener);
                    dataChangeListener = null;
                }

            }
        });

        // The touch listener returns false, so this click listener still receives the tap: a press
        // shows the glow and the release goes back.
        back.setOnTouchListener(new TopBarTouchListener());
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Each category takes a string key for its title through setTitleKey. All five categories
        // must exist in the XML, because a null lookup would make the setTitleKey call throw.
        StyleablePreferenceCategory general_c = (StyleablePreferenceCategory) findPreference(getString(getStringId("preference_category_key_general")));
        general_c.setTitleKey("settings_title_general");

        StyleablePreferenceCategory ui_c = (StyleablePreferenceCategory) findPreference(getString(getStringId("preference_category_key_ui")));
        ui_c.setTitleKey("settings_title_ui");

        StyleablePreferenceCategory sound_c = (StyleablePreferenceCategory) findPreference(getString(getStringId("preference_category_key_sound")));
        sound_c.setTitleKey("settings_title_sound");

        StyleablePreferenceCategory headset_c = (StyleablePreferenceCategory) findPreference(getString(getStringId("preference_category_key_headset")));
        headset_c.setTitleKey("settings_title_headset");

        StyleablePreferenceCategory other_c = (StyleablePreferenceCategory) findPreference(getString(getStringId("preference_category_key_other")));
        other_c.setTitleKey("settings_title_other");

        // Returns true so the framework stores the new value, then asks the service to refresh its
        // metadata 2000 ms later; a RemoteException there triggers reconnectService.
        findPreference(getString(getStringId("preference_key_bt_in_one_line"))).setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // new Handler() binds to the looper of the calling thread, the UI thread here, so
                // the delayed refresh also runs on it.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        if (MainActivity.playerService != null) {
                            try {
                                MainActivity.playerService.refreshMetadata();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                MainActivity.reconnectService();
                            }
                        }
                    }
                }, 2000);
                return true;
            }
        });

        // Optional entry, wired only if the XML declares it.
        Preference p = findPreference(getString(getStringId("preference_key_transformations_settings")));
        if (p != null) {
            p.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Replaces the whole container holding the fragment tagged mSettingsFragment,
                    // so that tag must exist. The back stack entry lets Back return to the
                    // settings list, and the same animators are used for entering and popping.
                    activity.getFragmentManager().beginTransaction().
                            setCustomAnimations(
                                    getAnimatorId("empty"),
                                    getAnimatorId("exit_prefs"),
                                    getAnimatorId("empty"),
                                    getAnimatorId("exit_prefs")).
                            replace(getFragmentManager().findFragmentByTag("mSettingsFragment").getId(),
                                    TransformationsSettingsFragment.newInstance(),
                                    "mTransformationsSettingsFragment").
                            addToBackStack(null).
                            commit();
                    // Opening the transformations screen puts MainActivity into edit mode and out
                    // of reset mode.
                    MainActivity.inResetMode = false;
                    MainActivity.inEditMode = true;
                    return true;
                }
            });
        }

        p = findPreference(getString(getStringId("preference_key_select_skin")));
        if (p != null) {
            p.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A new dialog is built on every click and shown on
                    // MainActivity.fragmentManager rather than on this fragment's manager.
                    SkinSelectorDialog skinSelectorDialog = new SkinSelectorDialog();
                    skinSelectorDialog.setOnSkinSelectedListener(new SkinSelectorDialog.OnSkinSelectedListener() {

                        @Override
                        public void onSkinSelected(String pkg) {
                            SharedPreferences sp = getActivity().getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS);

                            // Choosing the app's own package removes the stored key instead of
                            // saving it, so the key holds a package name only for other packages.
                            // The service is told about the package in both cases, and a
                            // RemoteException there is only logged.
                            if (activity.getPackageName().equals(pkg)) {
                                sp.edit().remove(AppConstants.skinPkgPrefKey).apply();
                            } else {
                                sp.edit().putString(AppConstants.skinPkgPrefKey, pkg).apply();
                            }

                            if (MainActivity.playerService != null) {
                                try {
                                    MainActivity.playerService.loadSkin(pkg);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    });
                    // The dialog tag is fixed, so each click shows a new dialog under the same
                    // tag.
                    skinSelectorDialog.show(MainActivity.fragmentManager, "tag_skin_select_dialog");
                    return true;
                }
            });
        }

        // The click goes through openVisualizerSettings, which checks the stored expiry first, so
        // it may show the end dialog instead of the screen.
        Preference visualizerPref = findPreference(getString(getStringId("preference_key_visualizer_settings")));
        if (visualizerPref != null) {
            visualizerPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openVisualizerSettings();

                    return true;
                }
            });
        }

        // The initial check state comes from MainActivity.samsungVisualizerFix; the loop near the
        // end of this method later sets it again from the stored boolean for this key.
        final StyleableCheckBoxPreference samsungVisualizerPref = (StyleableCheckBoxPreference) findPreference(getString(getStringId("preference_key_samsung_vis")));

        if (samsungVisualizerPref != null) {
            samsungVisualizerPref.setChecked(MainActivity.samsungVisualizerFix);
            samsungVisualizerPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference arg0, Object arg1) {
                    // Returns false on every path, so the framework never persists this value; the
                    // checkbox is set by hand. With no service connected the click changes
                    // nothing. On a RemoteException the static flag is restored to its previous
                    // value.
                    if (MainActivity.playerService != null) {
                        boolean previous = MainActivity.samsungVisualizerFix;
                        try {
                            MainActivity.samsungVisualizerFix = (Boolean) arg1;
                            MainActivity.playerService.setSessionEffects(MainActivity.samsungVisualizerFix);
                            ((StyleableCheckBoxPreference) arg0).setChecked(MainActivity.samsungVisualizerFix);
                            if (MainActivity.samsungVisualizerFix) {
                                MessageToast.makeCustomToast(activity, getStringId("preference_toast_samsung_fix"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            MainActivity.samsungVisualizerFix = previous;
                            MainActivity.reconnectService();
                        }
                        return false;
                    }
                    return false;
                }
            });
        }
        // The stored index (default 0) picks the summary text from the language array, so the
        // array order must match the indexes saved on click.
        Preference languagePreference = findPreference(getString(getStringId("preference_key_language")));
        final CheckableArrayAdapter languageAdapter = CheckableArrayAdapter.createFromResource(getActivity(),
                getArrayId("preference_array_language"), getLayoutId("simple_list_item_single_choice"));
        int selected = languagePreference.getSharedPreferences().getInt(AppConstants.languageNumPrefKey, 0);
        languagePreference.setSummary(languageAdapter.getItem(selected).toString());
        languagePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The dialog's checked row is found from the summary text, not the stored index,
                // so the two must stay in step; the click handler below updates both on every
                // pick.
                int position = languageAdapter.getPosition(languagePreference.getSummary().toString());
                new ListDialogBuilder(getActivity()).addAdapterList(languageAdapter, position, new OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        // Writes the label under the preference's key, shows a toast and saves
                        // position arg2 under languageNumPrefKey; nothing in this handler
                        // reapplies the language.
                        setPreferenceValue(languagePreference, languageAdapter.getItem(arg2).toString());
                        MessageToast.makeCustomToast(getActivity(),
                                getStringId("preference_on_language_changed_toast"), Toast.LENGTH_SHORT).show();
                        SharedPreferences sp = getActivity().getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS);
                        sp.edit().putInt(AppConstants.languageNumPrefKey, arg2).apply();
                    }
                }).addContainer().setTitle(getString(getStringId("preference_title_language"))).
                        setNegativeButton(getStringId("alert_dialog_cancel"), new DialogInterface.OnClickListener() {

                            // Cancel only closes the dialog; picks are saved solely in
                            // onItemClick.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create().show();
                return true;
            }
        });

        Preference audiofocusPreference = findPreference(getString(getStringId("preference_key_audiofocus")));
        final CheckableArrayAdapter audiofocusAdapter = CheckableArrayAdapter.createFromResource(getActivity(),
                getArrayId("preference_array_audiofocus"), getLayoutId("simple_list_item_single_choice"));
        // Defaults to index 3 when nothing is stored, so the audiofocus array needs at least four
        // entries for the first summary.
        int selectedAudiofocus = audiofocusPreference.getSharedPreferences().getInt(AppConstants.audiofocusNumPrefKey, 3);
        audiofocusPreference.setSummary(audiofocusAdapter.getItem(selectedAudiofocus).toString());
        audiofocusPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                int position = audiofocusAdapter.getPosition(audiofocusPreference.getSummary().toString());
                new ListDialogBuilder(getActivity()).addAdapterList(audiofocusAdapter, position, new OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        // Saves the label and the index; this handler does not call the service.
                        setPreferenceValue(audiofocusPreference, audiofocusAdapter.getItem(arg2).toString());
                        SharedPreferences sp = getActivity().getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS);
                        sp.edit().putInt(AppConstants.audiofocusNumPrefKey, arg2).apply();

                    }
                }).addContainer().setTitle(getString(getStringId("preference_title_audiofocus"))).
                        setNegativeButton(getStringId("alert_dialog_cancel"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create().show();
                return true;
            }
        });

        // Unlike the other list options, the scrobble mode is held by the service: it is read
        // through getScrobbleMode and falls back to 0 when the service is absent or the call
        // fails.
        Preference scrobblingPreference = findPreference(getString(getStringId("preference_key_scrobbling")));
        final AppListAdapter scrobblingAdapter = new AppListAdapter(getActivity(),
                getActivity().getResources().getStringArray(getArrayId("preference_array_scrobbling")),
                getActivity().getResources().getStringArray(getArrayId("preference_array_scrobbling_package")));
        int selectedScrobbling;
        if (MainActivity.playerService != null) {
            try {
                selectedScrobbling = MainActivity.playerService.getScrobbleMode();
            } catch (RemoteException e) {
                e.printStackTrace();
                selectedScrobbling = 0;
            }
        } else
            selectedScrobbling = 0;

        // Mode 2 locks the Bluetooth checkboxes when the screen is built; the same check runs
        // again on handler code 29 after each pick.
        if (selectedScrobbling == 2) {
            disableBtOptionsForLastfm();
        }

        // Each scrobbler row is an AppListAdapter.AppItem. Its label is both the summary and what
        // indexOfLabel later searches for.
        scrobblingPreference.setSummary(((AppListAdapter.AppItem) scrobblingAdapter.getItem(selectedScrobbling)).label);
        // Marks the current mode's row in the adapter so the dialog opens with it selected.
        scrobblingAdapter.selectItem(selectedScrobbling);
        scrobblingPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // indexOfLabel maps the summary back to a row, so it depends on the summary
                // holding exactly the label written by setPreferenceValue.
                int a = scrobblingAdapter.indexOfLabel(scrobblingPreference.getSummary().toString());
                new ListDialogBuilder(getActivity()).addPreferenceList(scrobblingAdapter, a, new OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        // The summary changes even when the service is absent, but
                        // setScrobbleMode, selectItem and the code 29 message run only when it is
                        // connected. Trace: picking row 2 sends {29} to listHandler, this
                        // fragment's own handler, which re-reads mode 2 from the service and calls
                        // disableBtOptionsForLastfm.
                        setPreferenceValue(scrobblingPreference, ((AppListAdapter.AppItem) scrobblingAdapter.getItem(arg2)).label);

                        if (MainActivity.playerService != null) {
                            try {
                                MainActivity.playerService.setScrobbleMode(arg2);
                                scrobblingAdapter.selectItem(arg2);

                                if (MainActivity.listHandler != null) {
                                    Message msg = new Message();
                                    // scrobbler changed
                                    msg.obj = new int[]{29};
                                    MainActivity.listHandler.sendMessage(msg);
                                }
                            } catch (RemoteException e) {
                                // A failed call is only logged; the adapter selection and the
                                // Bluetooth state are left as they were.
                                e.printStackTrace();
                            }
                        }
                    }
                }).addContainer().setTitle(getString(getStringId("preference_title_scrobbler"))).
                        setNegativeButton(getStringId("alert_dialog_cancel"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create().show();
                return true;
            }
        });

        Preference orientationPreference = findPreference(getString(getStringId("preference_key_orientation")));
        final CheckableArrayAdapter orientationAdapter = CheckableArrayAdapter.createFromResource(getActivity(),
                getArrayId("preference_array_orientation"), getLayoutId("simple_list_item_single_choice"));
        // The stored index (default 0) picks the summary from the orientation array.
        int selectedOrientation = orientationPreference.getSharedPreferences().getInt(AppConstants.orientationNumPrefKey, 0);
        orientationPreference.setSummary(orientationAdapter.getItem(selectedOrientation).toString());
        orientationPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                SharedPreferences sp = getActivity().getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS);
                // The lock checkbox defaults to true and is saved on each toggle, separately from
                // the list pick and from Cancel.
                boolean isLockChecked = sp.getBoolean(AppConstants.orientationLockPrefKey, true);

                int position = orientationAdapter.getPosition(orientationPreference.getSummary().toString());
                new ListDialogBuilder(getActivity()).addAdapterList(orientationAdapter, position, new OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        // apply() updates the in-memory copy at once, so a read of
                        // orientationNumPrefKey in this process during applyOrientation sees the
                        // new index.
                        setPreferenceValue(orientationPreference, orientationAdapter.getItem(arg2).toString());
                        SharedPreferences sp = getActivity().getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS);
                        sp.edit().putInt(AppConstants.orientationNumPrefKey, arg2).apply();
                        MainActivity.applyOrientation(getActivity());

                    }
                }).addCheckBox(getString(getStringId("orientation_chb_title")), isLockChecked, new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences sp = getActivity().getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS);
                        sp.edit().putBoolean(AppConstants.orientationLockPrefKey, isChecked).apply();
                    }
                }).addContainer().setTitle(getString(getStringId("preference_title_orientation"))).
                        setNegativeButton(getStringId("alert_dialog_cancel"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create().show();
                return true;
            }
        });

        // Looked up by a literal key rather than a string resource. Two stored indexes (default 0)
        // build the summary; indexes 0 and 2 give "#1 " + item 0 + ", #2 " + item 2.
        final Preference notificationColorPreference = findPreference("preference_key_notification_text_color");
        final CheckableArrayAdapter colorAdapter = CheckableArrayAdapter.createFromResource(getActivity(),
                getArrayId("preference_array_colors"), getLayoutId("simple_list_item_single_choice"));
        int selectedColor1 = notificationColorPreference.getSharedPreferences().getInt(AppConstants.notificationMainTextColorPrefKey, 0);

        int selectedColor2 = notificationColorPreference.getSharedPreferences().getInt(AppConstants.notificationSecondTextColorPrefKey, 0);
        notificationColorPreference.setSummary("#1 " + colorAdapter.getItem(selectedColor1).toString() + ", #2 "
                + colorAdapter.getItem(selectedColor2).toString());
        notificationColorPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                NotificationSkinDialog notificationSkinDialog = new NotificationSkinDialog();
                notificationSkinDialog.setListener(new NotificationSkinDialog.SkinChangeListener() {

                    @Override
                    public void onSkinChanged() {
                        // Rebuilt from the two stored indexes each time the dialog reports a
                        // change.
                        notificationColorPreference.setSummary("#1 " + colorAdapter.getItem(notificationColorPreference.getSharedPreferences().getInt(AppConstants.notificationMainTextColorPrefKey, 0)).toString() + ", #2 "
                                + colorAdapter.getItem(notificationColorPreference.getSharedPreferences().getInt(AppConstants.notificationSecondTextColorPrefKey, 0)).toString());
                    }
                });
                // The dialog is shown on MainActivity.fragmentManager, like the other dialogs on
                // this screen.
                notificationSkinDialog.show(MainActivity.fragmentManager, "NotificationColorTextsDialog");
                return true;
            }

        });

        final Preference vibrationPreference = findPreference("preference_key_vibration");
        // The stored duration defaults to AppConstants.seekbarMax; a stored 40 gives the summary
        // "40 ms".
        int vibrationDuration = vibrationPreference.getSharedPreferences().getInt(AppConstants.vibrationTimerPrefKey, AppConstants.seekbarMax);
        vibrationPreference.setSummary(String.valueOf(vibrationDuration) + " ms");
        vibrationPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                VibrationDialogFragment vibrationDialogFragment = new VibrationDialogFragment();
                vibrationDialogFragment.setListener(new VibrationDialogFragment.OnVibrationSetListener() {

                    @Override
                    public void onVibrationSet() {
                        // Re-read from the preference file when the dialog reports a new value,
                        // using the same default.
                        int vibrationDuration = vibrationPreference.getSharedPreferences().getInt(AppConstants.vibrationTimerPrefKey, AppConstants.seekbarMax);
                        vibrationPreference.setSummary(String.valueOf(vibrationDuration) + " ms");
                    }
                });
                vibrationDialogFragment.show(MainActivity.fragmentManager, "vibrationTimeDialog");
                return true;
            }
        });

        // The summary reflects the service's two fade flags; the click opens the crossfade dialog
        // through playerController when it exists, and handler code 23 refreshes the summary.
        fadePreference = findPreference(getString(getStringId("preference_key_fade")));
        updateFadeSummary(fadePreference);
        fadePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (MainActivity.playerController != null)
                    MainActivity.playerController.showCrossfadeDialog();
                return true;
            }
        });

        // The framework runs an entry's own onClick before this listener, so a two-state entry is
        // already toggled and saved when applyKeepScreenOn runs.
        findPreference(getString(getStringId("preference_key_keep_screen_turned"))).setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                MainActivity.applyKeepScreenOn(getActivity());
                return true;
            }
        });

        fadePreference = findPreference(getString(getStringId("preference_key_fade")));
        updateFadeSummary(fadePreference);
        fadePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (MainActivity.playerController != null)
                    MainActivity.playerController.showCrossfadeDialog();
                return true;
            }
        });

        Preference sidebarPreference = findPreference(getString(getStringId("preference_key_sidebar")));
        final CheckableArrayAdapter sidebarAdapter = CheckableArrayAdapter.createFromResource(getActivity(),
                getArrayId("preference_array_sidebar"), getLayoutId("simple_list_item_single_choice"));
        // The stored index (default 0) picks the summary; the sensitivity seek bar starts enabled
        // only when MainActivity.isSensorMode is set.
        int selectedSidebarPos = sidebarPreference.getSharedPreferences().getInt(AppConstants.sidebarPosPrefKey, 0);
        sidebarPreference.setSummary(sidebarAdapter.getItem(selectedSidebarPos).toString());

        sidebarPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                int position = sidebarAdapter.getPosition(sidebarPreference.getSummary().toString());

                // Kept in a final local so the item listener can enable or disable the seek bar
                // inside the same open dialog.
                final ListDialogBuilder sidebarDialog = new ListDialogBuilder(getActivity());

                sidebarDialog.addAdapterList(sidebarAdapter, position, new OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        setPreferenceValue(sidebarPreference, sidebarAdapter.getItem(arg2).toString());
                        SharedPreferences sp = getActivity().getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS);
                        // The index is saved before the switch, so every position, including
                        // unknown ones that reach default, is stored.
                        sp.edit().putInt(AppConstants.sidebarPosPrefKey, arg2).apply();

                        // Position 0 puts the sidebar on the left and 1 on the right; both leave
                        // auto mode and disable the sensitivity seek bar. Position 2 turns on auto mode and enables it.
                        // The sidebar handler always gets code 20 in an Integer[].
                        switch (arg2) {
                            case 0:
                                MainActivity.isLeftHanded = false;
                                MainActivity.isSensorMode = false;

                                if (MainActivity.backgroundHandler != null) {
                                    Message msg = new Message();
                                    msg.obj = new Integer[]{20};
                                    MainActivity.backgroundHandler.sendMessage(msg);
                                }

                                sidebarDialog.disableSeekBar();
                                break;

                            case 1:
                                MainActivity.isLeftHanded = true;
                                MainActivity.isSensorMode = false;

                                if (MainActivity.backgroundHandler != null) {
                                    Message msg = new Message();
                                    msg.obj = new Integer[]{20};
                                    MainActivity.backgroundHandler.sendMessage(msg);
                                }

                                sidebarDialog.disableSeekBar();
                                break;

                            case 2:
                                MainActivity.isSensorMode = true;

                                // Before auto mode takes over, the current isLeftHanded value is
                                // saved under sidebarLastPrefKey.
                                sp.edit().putBoolean(AppConstants.sidebarLastPrefKey, MainActivity.isLeftHanded).apply();

                                if (MainActivity.backgroundHandler != null) {
                                    Message msg = new Message();
                                    msg.obj = new Integer[]{20};
                                    MainActivity.backgroundHandler.sendMessage(msg);
                                }
                                sidebarDialog.enableSeekBar();
                                break;
                            default:
                                break;
                        }
                    }
                }).addSeekBar(100, getActivity().getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS)
                        .getInt(AppConstants.sensorSensPrefKey, 30), MainActivity.isSensorMode, sidebarSeekBar, new OnSeekBarChangeListener() {

                    // The seek bar runs to 100 and starts at the stored sensitivity, default 30;
                    // only onStopTrackingTouch acts, the other two callbacks are empty.
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Saves only when the drag ends on a value different from
                        // MainActivity.sensorThreshold, so a drag that returns to the same value
                        // writes nothing.
                        if (MainActivity.sensorThreshold != seekBar.getProgress()) {
                            MainActivity.sensorThreshold = seekBar.getProgress();
                            SharedPreferences sp = getActivity().getSharedPreferences(AppConstants.getPreferencesName(),
                                    Context.MODE_MULTI_PROCESS);
                            sp.edit().putInt(AppConstants.sensorSensPrefKey, seekBar.getProgress()).apply();
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    }
                }).addContainer().setDismissOnClick2(false);

                // Every pick and every seek change is saved as soon as it happens, so the close
                // button has nothing left to store.
                sidebarDialog.setTitle(getString(getStringId("preference_title_sidebar"))).
                        setNegativeButton(getStringId("shop_close"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create().show();

                return true;
            }
        });

        // Opens the rate dialog with fixed arguments when playerController exists; returns false
        // either way.
        findPreference(getString(getStringId("preference_key_translate")))
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (MainActivity.playerController != null)
                            MainActivity.playerController.showRateDialog(false, false, -1, null, 4);

                        return false;
                    }
                });

        // The map links encoding names (its keys, default ISO-8859-1) to display labels (its
        // values); the summary shows the label for the stored name, and an unknown stored name
        // gives a null summary.
        final Preference encodingPreference = findPreference(getString(getStringId("preference_key_encoding")));
        final SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                AppConstants.getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        String encoding = sharedPreferences.getString(AppConstants.encodingPrefKey,
                "ISO-8859-1");

        LinkedHashMap<String, String> encodingMap = CharsetFixer.getEncodingMap(activity);

        encodingPreference.setSummary(encodingMap.get(encoding));

        encodingPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // The map is rebuilt on each click. Adapter rows come from its values and the
                // saved name from its keys at the same index, which relies on the LinkedHashMap's
                // single iteration order: picking the third label saves the third key.
                LinkedHashMap<String, String> mEncodingMap = CharsetFixer.getEncodingMap(SettingsFragment.this.activity);

                final CheckableArrayAdapter encodingAdapter = new CheckableArrayAdapter<Object>(getActivity(),
                        getLayoutId("simple_list_item_single_choice"),
                        mEncodingMap.values().toArray());

                String encoding = sharedPreferences.getString(AppConstants.encodingPrefKey,
                        "ISO-8859-1");

                int position = encodingAdapter.getPosition(mEncodingMap.get(encoding));

                ListDialogBuilder encodingListDialogBuilder = new ListDialogBuilder(getActivity());

                // The list height is fixed before the list is added, since this list can be longer
                // than the others.
                encodingListDialogBuilder.setListHeight(300);
                encodingListDialogBuilder.addAdapterList(encodingAdapter, position,
                        new OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> arg0, View arg1,
                                                    int arg2, long arg3) {
                                // The new encoding is saved before the rescan prompt appears, so
                                // choosing Cancel keeps the new encoding without a rescan.
                                setPreferenceValue(encodingPreference,
                                        (String) encodingAdapter.getItem(arg2));

                                sharedPreferences.edit().putString(
                                        AppConstants.encodingPrefKey,
                                        (String) (mEncodingMap.keySet()
                                                .toArray())[arg2]).apply();

                                BaseDialog.Builder dialog = new BaseDialog.Builder(
                                        activity);
                                dialog.setTitle(getStringId("dialog_rescan_title"));
                                dialog.setIcon("menu_ic_rescan_mediastore");
                                dialog.setMessage(getStringId("dialog_rescan_message"));
                                dialog.setPositiveButton(
                                        getStringId("alert_dialog_ok"),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialogInterface,
                                                    int which) {
                                                // OK starts a media scan with progress on the host,
                                                // which must be a FragmentActivity for the cast,
                                                // then stops playback and empties the queue; the
                                                // service steps are skipped if it is absent.
                                                MediaScanner scanner = new MediaScanner(
                                                        activity);
                                                scanner.startScanWithProgress(
                                                        (FragmentActivity) activity,
                                                        2);

                                                if (MainActivity.playerService != null) {
                                                    try {
                                                        // Pause and clear run only when needed, and the
                                                        // current index is set to -1 in every case, so
                                                        // nothing points into the emptied queue.
                                                        if (MainActivity.playerService.isPlaying()) {
                                                            MainActivity.playerService.pause();
                                                        }

                                                        if (MainActivity.playerService.hasTracks()) {
                                                            MainActivity.playerService.clearPlaylist();
                                                        }

                                                        MainActivity.playerService.setCurrentIndex(-1);
                                                    } catch (RemoteException e) {
                                                        e.printStackTrace();
                                                        MainActivity.reconnectService();
                                                    }
                                                }
                                            }
                                        });
                                dialog.setNegativeButton(
                                        getStringId("alert_dialog_cancel"),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialogInterface,
                                                    int which) {

                                            }
                                        });

                                dialog.create();
                                dialog.show();
                            }
                        }).addContainer().setTitle(getString(getStringId("preference_title_encoding"))).
                        setNegativeButton(getStringId("alert_dialog_cancel"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create().show();

                return true;
            }

        });

        // Returns false; openAbout has already committed the transaction.
        findPreference(getString(getStringId("preference_key_about_program"))).setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                openAbout();
                return false;
            }
        });

        // The handler ignores newValue: it reads the stored flag, flips it, writes it itself and
        // returns false, so the framework does not store the value again. Nothing happens when
        // MainActivity.currentActivity is null.
        final StyleableCheckBoxPreference mFullscreenPreference = (StyleableCheckBoxPreference) findPreference(getString(getStringId("preference_key_fullscreen")));
        mFullscreenPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {
                int topOffset = 0;

                if (MainActivity.currentActivity != null) {
                    if (MainActivity.currentActivity.getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS)
                            .getBoolean(getResources()
                            .getString(getStringId("preference_key_fullscreen")), false)) {
                        // Leaving fullscreen swaps FLAG_FULLSCREEN for FLAG_FORCE_NOT_FULLSCREEN
                        // and sets the offset to minus the status bar height; entering does the
                        // reverse with plus that height.
                        MainActivity.currentActivity.getWindow().clearFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        MainActivity.currentActivity.getWindow().addFlags(
                                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

                        SharedPreferences.Editor editor = preference.getEditor();
                        editor.putBoolean(getString(getStringId("preference_key_fullscreen")), false);
                        editor.apply();
                        mFullscreenPreference.setChecked(false);
                        topOffset = -MainActivity.statusBarHeight;
                    } else {
                        MainActivity.currentActivity.getWindow().clearFlags(
                                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        MainActivity.currentActivity.getWindow().addFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);

                        SharedPreferences.Editor editor = preference.getEditor();
                        editor.putBoolean(getString(getStringId("preference_key_fullscreen")), true);
                        editor.apply();
                        mFullscreenPreference.setChecked(true);
                        topOffset = MainActivity.statusBarHeight;
                    }

                    // The content view relayouts for the new window flags, then each non-null
                    // handler gets {19, offset}; with a 24 px status bar, entering fullscreen
                    // sends {19, 24} and leaving sends {19, -24}.
                    MainActivity.currentActivity.findViewById(android.R.id.content).requestLayout();

                    if (MainActivity.mainHandler2 != null) {
                        Message msg = new Message();
                        msg.obj = new int[]{19, topOffset};
                        MainActivity.mainHandler2.sendMessage(msg);
                    }

                    if (MainActivity.playerHandler != null) {
                        Message msg = new Message();
                        msg.obj = new int[]{19, topOffset};
                        MainActivity.playerHandler.sendMessage(msg);
                    }

                    if (MainActivity.playerHandler2 != null) {
                        Message msg = new Message();
                        msg.obj = new int[]{19, topOffset};
                        MainActivity.playerHandler2.sendMessage(msg);
                    }

                    if (MainActivity.playlistHandler != null) {
                        Message msg = new Message();
                        msg.obj = new int[]{19, topOffset};
                        MainActivity.playlistHandler.sendMessage(msg);
                    }
                }

                return false;
            }
        });

        // The initial state is asked from the service; a RemoteException triggers reconnectService
        // and leaves the state as inflated.
        StyleableCheckBoxPreference hudPreference = (StyleableCheckBoxPreference) findPreference(getString(getStringId(
                "preference_key_hud")));
        if (hudPreference != null) {
            if (MainActivity.playerService != null) {
                try {
                    hudPreference.setChecked(MainActivity.playerService.getOptionFlag());
                } catch (RemoteException e) {
                    e.printStackTrace();
                    MainActivity.reconnectService();
                }
            }

            // On API 19 and lower the entry is removed from the UI category, so no change listener
            // is attached.
            if (android.os.Build.VERSION.SDK_INT <= 19) {
                PreferenceCategory category = (PreferenceCategory) findPreference(getString(getStringId(
                        "preference_category_key_ui")));
                if (category != null)
                    category.removePreference(hudPreference);
            } else {
                final StyleableCheckBoxPreference hudCheckBox = hudPreference;
                hudCheckBox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference arg0, Object arg1) {
                        // Flips the box by hand instead of using arg1, sends the new state to the
                        // service and returns false, so the framework does not store it.
                        hudCheckBox.setChecked(!(hudCheckBox.isChecked()));

                        if (MainActivity.playerService != null) {
                            try {
                                MainActivity.playerService.setOptionFlag(hudCheckBox.isChecked());
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                MainActivity.reconnectService();
                            }
                        }
                        return false;
                    }
                });
            }

        }

        // The summary lists every scan folder from the media database, one per line.
        folderScanPreference = findPreference(getString(getStringId("preference_key_folder_for_scan_dialog")));

        if (folderScanPreference != null) {
            folderScanPreference.setSummary(getFolderSummary());
        }


        if (folderScanPreference != null)
            folderScanPreference.setSummary(getFolderSummary());

        // Opens the folder picker; its result comes back with request code 12376.
        folderScanPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                openFolderChooser();

                return false;
            }
        });

        // Because this runs after the listeners above, each styleable checkbox ends with its
        // stored boolean (false when absent), replacing any state set earlier from the service or
        // static flags.
        List<Preference> preferences = flattenPreferences(this.getPreferenceScreen());
        for (Preference pref : preferences) {
            if (pref instanceof StyleableCheckBoxPreference) {
                boolean mChecked = pref.getSharedPreferences().getBoolean(pref.getKey(), false);

                ((StyleableCheckBoxPreference) pref).setChecked(mChecked);
            }
        }

        // Published last, once every entry the callback touches has been set up.
        MainActivity.listHandler = new Handler(messageCallback);

        PromoPreference promoPreference = (PromoPreference) findPreference(getString(getStringId("preference_key_try_toucher")));

        return view;
    }

    /**
     * Forces send-tags on and one-line off, greys both out with the same summary, and writes both
     * booleans to the preference file so the stored values match the locked boxes.
     */
    private void disableBtOptionsForLastfm() {
        btSendTagsPreference.setChecked(true);
        btSendTagsPreference.setEnabled(false);
        btSendTagsPreference.setSummary(getStringId("needed_for_lastfm"));

        SharedPreferences sp = activity.getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(getString(getStringId("preference_key_bt_send_tags")), true);
        editor.apply();

        btInOneLinePreference.setChecked(false);
        btInOneLinePreference.setEnabled(false);
        btInOneLinePreference.setSummary(getStringId("needed_for_lastfm"));
        sp = activity.getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS);
        editor = sp.edit();
        editor.putBoolean(getString(getStringId("preference_key_bt_in_one_line")), false);
        editor.apply();
    }

    /**
     * Re-enables both boxes and resets their summaries, but leaves the checked values that
     * disableBtOptionsForLastfm set.
     */
    private void enableBtOptions() {
        btSendTagsPreference.setEnabled(true);
        btSendTagsPreference.setSummary(null);

        btInOneLinePreference.setEnabled(true);
        btInOneLinePreference.setSummary(getStringId("preference_summary_bt_in_one_line"));
    }

    /**
     * Started from the host activity with request code 12376, the code onActivityResult checks.
     */
    protected void openFolderChooser() {
        Intent i = new Intent(getActivity(), FolderPickerActivity.class);
        getActivity().startActivityForResult(i, 12376);
    }


    /**
     * The expiry is held Base64-encoded in MainActivity.encodedExpiry; its UTF-8 text must parse
     * as a long in milliseconds, the unit of System.currentTimeMillis(), for the check below.
     */
    protected void openVisualizerSettings() {
        long time;
        String dateString = "";
        byte[] data = Base64.decode(MainActivity.encodedExpiry, Base64.DEFAULT);
        try {
            dateString = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // A decoding failure yields "0", which parses to time 0 and so counts as already past.
            dateString = "0";
        }
        try {
            time = Long.parseLong(dateString);
        } catch (NumberFormatException e) {
            // Text that is not a number falls back to the current time.
            time = System.currentTimeMillis();
        }

        // the stored expiry time has passed
        if (time - System.currentTimeMillis() < 0) {
            // An expired time shows the end dialog through playerController and opens nothing.
            MainActivity.playerController.showEndDialog(-1, -1);
            return;
        }

        // flagQ is set only on the path that opens the screen.
        MainActivity.flagQ = true;


        VisualizerSettingsFragment3 visualizerSettingsFragment = VisualizerSettingsFragment3.
                newInstance();
        FragmentManager fm = getFragmentManager();

        // Same container, animators and back stack handling as the transformations screen, under
        // the tag mVisualizerSettingsActivity.
        fm.beginTransaction().
                setCustomAnimations(
                        getAnimatorId("empty"),
                        getAnimatorId("exit_prefs"),
                        getAnimatorId("empty"),
                        getAnimatorId("exit_prefs")).
                replace(getFragmentManager().findFragmentByTag("mSettingsFragment").getId(), visualizerSettingsFragment,
                        "mVisualizerSettingsActivity").
                addToBackStack(null).
                commit();
    }

    /**
     * Marks the about screen as shown in MainActivity, then swaps in AboutFragment in the same
     * container and with the same animators as the other sub-screens.
     */
    protected void openAbout() {
        MainActivity.aboutShown = true;

        FragmentManager fm = getFragmentManager();
        fm.beginTransaction().
                setCustomAnimations(
                        getAnimatorId("empty"),
                        getAnimatorId("exit_prefs"),
                        getAnimatorId("empty"),
                        getAnimatorId("exit_prefs")).
                replace(getFragmentManager().findFragmentByTag("mSettingsFragment").getId(),
                        AboutFragment.newInstance(),
                        "mAbout").
                addToBackStack(null).
                commit();

    }

    /**
     * Leaves the summary untouched when the service is absent. A RemoteException leaves both flags
     * false and gives the off summary. Example: crossfade on and play fade off selects
     * fade_sub_cross.
     */
    private void updateFadeSummary(Preference preference) {
        boolean isFadingForPlay = false;
        boolean isFadingForCross = false;

        if (MainActivity.playerService != null) {
            try {
                isFadingForPlay = MainActivity.playerService.isFadePlay();
                isFadingForCross = MainActivity.playerService.isCrossfade();
            } catch (RemoteException e) {
                e.printStackTrace();
                MainActivity.reconnectService();
            }

            if (!isFadingForCross && !isFadingForPlay) {
                preference.setSummary(getStringId("fade_sub_off"));
            } else if (isFadingForCross && !isFadingForPlay) {
                preference.setSummary(getStringId("fade_sub_cross"));
            } else if (!isFadingForCross && isFadingForPlay) {
                preference.setSummary(getStringId("fade_sub_play"));
            } else {
                preference.setSummary(getStringId("fade_sub_both"));
            }
        }
    }

    /**
     * Empty hook run after every message, including codes the switch ignores; subclasses can
     * override it.
     */
    protected void onMessage(Message message) {
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Only logs the changed key; registered in onResume and removed in onPause, so it fires
        // only while the fragment is resumed.
        Log.i("pref", "key = " + key);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        super.onResume();
        // The same file name and mode are set again before registering, so the listener is
        // registered on the file the entries use.
        getPreferenceManager().setSharedPreferencesMode(
                Context.MODE_MULTI_PROCESS);
        getPreferenceManager().setSharedPreferencesName(
                AppConstants.getPreferencesName());

        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters from the manager's current preferences, the same instance registered in
        // onResume.
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Static helper that leaves reset mode and asks MainActivity to hide its main container after
     * a delay; it touches no fragment state.
     */
    public static void reloadPlayerState() {
        MainActivity.inResetMode = false;
        MainActivity.hideMainContainerDelayed();
    }

    /**
     * Runs on the thread of the Handler built in onCreateView. msg.obj must be an int[] whose
     * first element is the code; codes 3, 4, 11, 23 and 29 are handled and any other only reaches
     * onMessage.
     */
    Handler.Callback messageCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            switch (((int[]) msg.obj)[0]) {
                case 3:
                    // Needs topButtonsPreference, which onCreate looks up.
                    topButtonsPreference.showBuyState();
                    break;

                // scan folders changed
                case 11:
                    if (folderScanPreference != null) {
                        folderScanPreference.setSummary(getFolderSummary());
                    }

                    break;

                // scrobbler changed
                case 29:
                    // Same mode lookup as in onCreateView: mode 2 locks the Bluetooth boxes, any
                    // other value, including the fallback 0, unlocks them.
                    int selectedScrobbling;
                    if (MainActivity.playerService != null) {
                        try {
                            selectedScrobbling = MainActivity.playerService.getScrobbleMode();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            selectedScrobbling = 0;
                        }
                    } else
                        selectedScrobbling = 0;
                    if (selectedScrobbling == 2) {
                        disableBtOptionsForLastfm();
                    } else {
                        enableBtOptions();
                    }
                    break;

                case 4:
                    topButtonsPreference.showDonateState();

                    // An open item dialog is made cancelable and dismissed once the donate state
                    // is shown.
                    if (topButtonsPreference.itemDialog != null && topButtonsPreference.itemDialog.isDialogShown()) {
                        topButtonsPreference.itemDialog.setCancelable(true);
                        topButtonsPreference.itemDialog.dismiss();
                    }
                    break;

                // fade settings changed
                case 23:
                    if (fadePreference != null) {
                        updateFadeSummary(fadePreference);
                    }

                default:
                    break;
            }
            onMessage(msg);
            return true;
        }
    };

    /**
     * Reads the folder column of every row the media database returns and joins the paths, one per
     * line; an empty table gives an empty string.
     */
    public String getFolderSummary() {
        Cursor cursor = MediaDatabase.getInstance(getActivity()).getFolders();

        StringBuilder sb = new StringBuilder();
        int count = cursor.getCount();
        for (int i = 0; i < count; i++) {
            cursor.moveToPosition(i);
            String f = cursor
                    .getString(cursor
                            .getColumnIndexOrThrow("folder"));
            // Keeps the text after the first "storage" in the path; a path without it is kept
            // whole. Example: "/storage/emulated/0/Music" splits into "/" and "/emulated/0/Music",
            // and the line "/emulated/0/Music" is appended.
            String[] splitted = f.split("storage", 2);
            sb.append(splitted[splitted.length - 1]);
            sb.append("\n");
        }

        // The cursor is closed here after the loop, on the normal return path.
        cursor.close();
        return sb.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Matches the request code from openFolderChooser; the picker is started on the host
        // activity, so this runs only if that activity passes its results on to this fragment.
        if (requestCode == 12376) {
            rescanPreference.setSummary(getFolderSummary());
        }
    }

    /**
     * Fades the glow in on press; on release or cancel it fades out and the view is hidden after
     * the animation's duration hint, so the overlay ends hidden.
     */
    private class TopBarTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Animation anim;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    anim = AnimationUtils.
                            loadAnimation(activity, getAnimId("fast_fade_in"));
                    topbarGlowView.setVisibility(View.VISIBLE);
                    topbarGlowView.startAnimation(anim);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    anim = AnimationUtils.
                            loadAnimation(activity, getAnimId("fast_fade_out"));
                    topbarGlowView.startAnimation(anim);
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            topbarGlowView.setVisibility(View.INVISIBLE);
                        }
                    }, anim.computeDurationHint());
                    break;
            }

            // Returning false leaves the touch unconsumed, so the view's click handling still
            // runs.
            return false;
        }

    }

    /**
     * Shows the value as the summary and stores it as a string under the preference's own key;
     * commit() writes synchronously, unlike the apply() calls elsewhere.
     */
    private void setPreferenceValue(Preference preference, String value) {
        preference.setSummary(value);
        SharedPreferences.Editor editor = preference.getEditor();
        editor.putString(preference.getKey(), value);
        editor.commit();
    }

    /**
     * Depth-first walk that returns only non-group entries in XML order; groups are descended into
     * but not added, null children are skipped, and a null root gives an empty list. Example: a
     * screen with two categories of three entries each gives six.
     */
    private ArrayList<Preference> flattenPreferences(PreferenceGroup root) {
        ArrayList<Preference> preferences = new ArrayList<Preference>();

        if (root instanceof PreferenceGroup) {
            PreferenceGroup preferenceGroup = (PreferenceGroup) root;
            int preferenceCount = preferenceGroup.getPreferenceCount();

            for (int i = 0; i < preferenceCount; i++) {
                Preference singlePreference = preferenceGroup.getPreference(i);

                if (singlePreference instanceof PreferenceGroup) {
                    preferences.addAll(flattenPreferences((PreferenceGroup) singlePreference));
                } else if (singlePreference != null) {
                    preferences.add(singlePreference);
                }
            }
        }

        return preferences;
    }

    @Override
    public void onFinished() {
        List<Preference> preferences = flattenPreferences(this.getPreferenceScreen());

        for (Preference pref : preferences) {
            if (pref instanceof StyleableCheckBoxPreference) {
                if (pref.getKey().equals(getString(getStringId("preference_key_play_on_start")))) {
                    ((StyleableCheckBoxPreference) pref).setChecked(false);
                } else {
                    ((StyleableCheckBoxPreference) pref).setChecked(true);
                }
            }
        }
    }
}
