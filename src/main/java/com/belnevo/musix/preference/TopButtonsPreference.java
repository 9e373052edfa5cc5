/*
 * Builds a settings row with buy, rate, share and support image buttons, inflated and styled from
 * named resources in onCreateView. The buy button's caption follows showBuyState or
 * showDonateState, depending on whether the background loader reports pro as unlocked.
 * showFullVersion points that button at a store page instead and sets fullShown, so later view
 * rebuilds keep that behaviour. A buy click goes to onBuyClicked, which runs isKnownAppRunning. On
 * a match it sends a message to MainActivity's background handler, and otherwise it opens an
 * ItemListDialog kept in a static field, so the state methods can refresh it while it is shown.
 * The context and the dialog are static and shared by every instance.
 */
package com.belnevo.musix.preference;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.dialogs.ItemListDialog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TopButtonsPreference extends Preference {

    /**
     * Static, so that the static onBuyClicked can store it and the instance state methods can
     * refresh it. It holds the dialog opened most recently and stays null until a buy click finds
     * no match.
     */
    static ItemListDialog itemDialog;
    static String logTag = TopButtonsPreference.class.getSimpleName();
    /**
     * Static and overwritten by every constructor, so every instance uses the context of the one
     * created last. showBuyState, showDonateState and shareApp all read it.
     */
    private static Context appContext;
    private FontTextView buyText;
    /**
     * Once this is true, onCreateView calls showFullVersion instead of wiring onBuyClicked, so the
     * store behaviour survives when the view is recreated.
     */
    private boolean fullShown = false;
    private ImageView buyButton;
    private ImageView rateButton;
    private ImageView shareButton;
    private ImageView supportButton;
    /**
     * One listener serves rate, share and support, dispatching on the view id resolved at click
     * time. Rate and support differ only in the second showRateDialog argument, and do nothing
     * while playerController is null.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == ResourceHelper.getViewId("rate_btn")) {
                if (MainActivity.playerController != null) {
                    MainActivity.playerController.showRateDialog(false, true);
                }
            } else if (v.getId() == ResourceHelper.getViewId("share_btn")) {
                shareApp();
            } else if (v.getId() == ResourceHelper.getViewId("support_btn")) {

                if (MainActivity.playerController != null) {
                    MainActivity.playerController.showRateDialog(false, false);
                }
            }
        }
    };

    public TopButtonsPreference(Context context) {
        super(context);
        appContext = context;
    }

    public TopButtonsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        appContext = context;
    }

    public TopButtonsPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        appContext = context;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The view returned by the superclass is discarded, and the custom layout inflated below
        // replaces the whole row.
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View buttonsView = inflater.inflate(ResourceHelper.getLayoutId("pref_top_buttons"), parent, false);

        buyButton = (ImageView) buttonsView.findViewById(ResourceHelper.getViewId("buy_btn"));
        ThemeBinder.bindImageDrawable(buyButton, "settings_btn_buy");
        ThemeBinder.bindBackgroundDrawable(buyButton, "common_btn_selector");
        buyText = (FontTextView) buttonsView.findViewById(ResourceHelper.getViewId("pref_top_buy_txt"));
        ThemeBinder.bindFontTextViews(new FontTextView[]{buyText, (FontTextView) buttonsView.findViewById(ResourceHelper.getViewId("tvRate")), (FontTextView) buttonsView.findViewById(ResourceHelper.getViewId("tvShare")), (FontTextView) buttonsView.findViewById(ResourceHelper.getViewId("tvSupport"))}, "SettingsTopButtonsText", buttonsView);
        // The caption is chosen before the click wiring. A null loader counts as locked and gives
        // the buy caption.
        if (MainActivity.backgroundLoader != null && MainActivity.backgroundLoader.isProUnlocked()) {
            showDonateState();
        } else {
            showBuyState();
        }
        // The first branch wires the buy dialog path. The else branch lets showFullVersion install
        // the store listener and the try-pro drawable, which replaces the settings_btn_buy image
        // bound above.
        if (!fullShown) {
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBuyClicked();
                }
            });
        } else {
            showFullVersion();
        }


        rateButton = (ImageView) buttonsView.findViewById(ResourceHelper.getViewId("rate_btn"));
        ThemeBinder.bindImageDrawable(rateButton, "settings_btn_rate");
        ThemeBinder.bindBackgroundDrawable(rateButton, "common_btn_selector");
        // Rate, share and support all share clickListener, which tells them apart by view id.
        rateButton.setOnClickListener(clickListener);

        shareButton = (ImageView) buttonsView.findViewById(ResourceHelper.getViewId("share_btn"));

        ThemeBinder.bindBackgroundDrawable(shareButton, "common_btn_selector");
        ThemeBinder.bindImageDrawable(shareButton, "settings_btn_share");

        shareButton.setOnClickListener(clickListener);

        supportButton = (ImageView) buttonsView.findViewById(ResourceHelper.getViewId("support_btn"));
        ThemeBinder.bindBackgroundDrawable(supportButton, "common_btn_selector");
        ThemeBinder.bindImageDrawable(supportButton, "settings_btn_support");
        supportButton.setOnClickListener(clickListener);
        return buttonsView;
    }

    /**
     * Needs buyButton and buyText from onCreateView. If it is called before the view exists, only
     * the flag is set, and the swap happens on the next onCreateView through the fullShown branch.
     */
    public void showFullVersion() {
        if (buyButton != null && buyText != null) {
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A market: scheme URI opened from MainActivity.currentActivity. If no app
                    // handles it, or currentActivity is null, the exception is caught and printed,
                    // and the click does nothing visible.
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belnevo.musix"));
                    try {
                        MainActivity.currentActivity.startActivity(browser);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            ThemeBinder.bindImageDrawable(buyButton, "lite_settings_btn_try_pro");

            // Uses setText(int), so the framework resolves the resource id to its string.
            buyText.setText(ResourceHelper.getStringId("preference_title_full"));
        }

        fullShown = true;
    }

    public void showBuyState() {
        // The string is read even when buyText is null, so appContext must already be set, which
        // means some constructor has run.
        String preference_title_buy = appContext.getString(ResourceHelper.getStringId("preference_title_buy"));
        if (buyText != null) {
            buyText.setText(preference_title_buy);
        }
        // Refreshes the item dialog only while it is shown. The buy state calls onItemsRefreshed,
        // and the donate state calls onItemsChanged instead.
        if (itemDialog != null) {
            if (itemDialog.isDialogShown()) {
                itemDialog.onItemsRefreshed();
            }
        }
    }

    public void showDonateState() {
        String preference_title_donate = appContext.getString(ResourceHelper.getStringId("preference_title_donate"));
        if (buyText != null) {
            buyText.setText(preference_title_donate);
        }
        if (itemDialog != null) {
            if (itemDialog.isDialogShown()) {
                itemDialog.onItemsChanged();
            }
        }
    }

    /**
     * Static, so it can be called without a preference instance. It needs
     * MainActivity.currentActivity for the check and MainActivity.fragmentManager for the dialog.
     */
    public static void onBuyClicked() {

        boolean b = isKnownAppRunning();
        if (b) {
            // When a match is found but backgroundHandler is null, the click does nothing at all.
            if (MainActivity.backgroundHandler != null) {
                Message msg1 = new Message();
                // The payload is a one-element Integer array holding 15, placed in obj. The what
                // and arg fields keep their defaults.
                msg1.obj = new Integer[]{15};
                MainActivity.backgroundHandler.sendMessage(msg1);
            }

        } else {
            // Each miss creates a new dialog and replaces the static reference, so only the newest
            // dialog receives state refreshes.
            itemDialog = new ItemListDialog();
            itemDialog.show(MainActivity.fragmentManager, "tag_item_list_dialog");
        }
    }

    /**
     * Runs the shell ps command and returns its standard output, one list entry per line,
     * including any header line. On IOException it returns whatever lines were read so far, which
     * may be none.
     */
    public static ArrayList<String> listProcesses() {
        ArrayList<String> list = new ArrayList<String>();
        try {
            Process process = Runtime.getRuntime().exec("ps");
            DataInputStream ins = new DataInputStream(process.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
            String line;
            line = reader.readLine();
            while (line != null) {
                list.add(line);
                line = reader.readLine();
            }
            ins.close();

        } catch (IOException e) {

            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns true if any known name appears as a substring in any of three sources: the last
     * token of each ps line, each running task's base activity string, and each running process
     * name. Known names come from four parallel MainActivity arrays joined index by index, and
     * foundPackages from the background loader is checked too when it is present. The loops never
     * exit early, so every entry is checked and logged, and once found is set it stays true.
     */
    public static boolean isKnownAppRunning() {
        ActivityManager manager = (ActivityManager) MainActivity
                .currentActivity
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no cap on the count. On recent Android versions this call returns
        // only the caller's own tasks.
        List<ActivityManager.RunningTaskInfo> runningTasks = manager.getRunningTasks(Integer.MAX_VALUE);
        List<ActivityManager.RunningAppProcessInfo> serviceList = manager.getRunningAppProcesses();
        List<String> processList = listProcesses();
        Log.d(logTag, "Started check (" + runningTasks.size() + " tasks, " + serviceList.size() + " services and " + processList.size() + " tasks from ps)");

        boolean found=false;

        for (int j = 0; j < processList.size(); j++) {
            // Takes the last space-separated token of the line. For example, "u0_a12 1234 56
            // some.pkg" gives "some.pkg". A line with no space gives the whole line, because
            // lastIndexOf returns -1 and -1 + 1 = 0.
            Log.d(logTag, "Checking task from ps:" + processList.get(j).substring(processList.get(j).lastIndexOf(" ") + 1));
            for (int i = 0; i < MainActivity.pkgPrefixes1.length; i++) {
                // Joins four parts from the same index, for example "a", "b", "c", "d" giving
                // "abcd". The loop bound is the prefixes length, so the other three arrays must be
                // at least that long.
                String knownPkgName = MainActivity.pkgPrefixes1[i]
                        + MainActivity.pkgSuffixes1[i]
                        + MainActivity.pkgMiddles1[i]
                        + MainActivity.pkgTails1[i];

                if (processList.get(j).substring(processList.get(j).lastIndexOf(" ") + 1).contains(knownPkgName)) {
                    Log.d(logTag, "Found task from ps known:" + processList.get(j).substring(processList.get(j).lastIndexOf(" ") + 1));
                    found = true;
                }
            }

            // The second array set works the same way as the first, and its loop is bounded by
            // pkgPrefixes2.length.
            for (int i = 0; i < MainActivity.pkgPrefixes2.length; i++) {
                String knownPkgName = MainActivity.pkgPrefixes2[i]
                        + MainActivity.pkgSuffixes2[i]
                        + MainActivity.pkgMiddles2[i]
                        + MainActivity.pkgTails2[i];

                if (processList.get(j).substring(processList.get(j).lastIndexOf(" ") + 1).contains(knownPkgName)) {
                    Log.d(logTag, "Found task from ps known:" + processList.get(j).substring(processList.get(j).lastIndexOf(" ") + 1));
                    found = true;
                }
            }

            // foundPackages is matched only when both the loader and the list are non-null.
            // Otherwise this source is skipped.
            if (MainActivity.backgroundLoader != null) {
                if (MainActivity.backgroundLoader.foundPackages != null) {
                    for (int i = 0; i < MainActivity.backgroundLoader.foundPackages.size(); i++) {
                        if (processList.get(j).substring(processList.get(j).lastIndexOf(" ") + 1).contains(MainActivity.backgroundLoader.foundPackages.get(i))) {
                            Log.d(logTag, "Found task from ps icon:" + processList.get(j).substring(processList.get(j).lastIndexOf(" ") + 1));
                            found = true;
                        }
                    }
                }

            }
        }

        // The same three checks, run against the base activity's short string, which has the form
        // "{package/class}". The substring test still finds package names inside the braces.
        for (int i = 0; i < runningTasks.size(); i++) {
            Log.d(logTag, "Checking task:" + runningTasks.get(i).baseActivity.toShortString());
            for (int j = 0; j < MainActivity.pkgPrefixes1.length; j++) {
                String knownPkgName = MainActivity.pkgPrefixes1[j]
                        + MainActivity.pkgSuffixes1[j]
                        + MainActivity.pkgMiddles1[j]
                        + MainActivity.pkgTails1[j];

                if (runningTasks.get(i).baseActivity.toShortString().contains(knownPkgName)) {
                    Log.d(logTag, "Found task known:" + runningTasks.get(i).baseActivity.toShortString());
                    found = true;
                }
            }

            for (int j = 0; j < MainActivity.pkgPrefixes2.length; j++) {
                String knownPkgName = MainActivity.pkgPrefixes2[j]
                        + MainActivity.pkgSuffixes2[j]
                        + MainActivity.pkgMiddles2[j]
                        + MainActivity.pkgTails2[j];

                if (runningTasks.get(i).baseActivity.toShortString().contains(knownPkgName)) {
                    Log.d(logTag, "Found task known:" + runningTasks.get(i).baseActivity.toShortString());
                    found = true;
                }
            }

            if (MainActivity.backgroundLoader != null) {
                if (MainActivity.backgroundLoader.foundPackages != null) {
                    for (int j = 0; j < MainActivity.backgroundLoader.foundPackages.size(); j++) {
                        if (runningTasks.get(i).baseActivity.toShortString().contains(MainActivity.backgroundLoader.foundPackages.get(j))) {
                            Log.d(logTag, "Found task icon:" + runningTasks.get(i).baseActivity.toShortString());
                            found = true;
                        }
                    }
                }

            }
        }

        // The same three checks, run against each running process name.
        for (int i = 0; i < serviceList.size(); i++) {
            Log.d(logTag, "Checking service:" + serviceList.get(i).processName);
            for (int j = 0; j < MainActivity.pkgPrefixes1.length; j++) {
                String knownPkgName = MainActivity.pkgPrefixes1[j]
                        + MainActivity.pkgSuffixes1[j]
                        + MainActivity.pkgMiddles1[j]
                        + MainActivity.pkgTails1[j];

                if (serviceList.get(i).processName.contains(knownPkgName)) {
                    Log.d(logTag, "Found service known:" + serviceList.get(i).processName);
                    found = true;
                }
            }

            for (int j = 0; j < MainActivity.pkgPrefixes2.length; j++) {
                String knownPkgName = MainActivity.pkgPrefixes2[j]
                        + MainActivity.pkgSuffixes2[j]
                        + MainActivity.pkgMiddles2[j]
                        + MainActivity.pkgTails2[j];

                if (serviceList.get(i).processName.contains(knownPkgName)) {
                    Log.d(logTag, "Found service known:" + serviceList.get(i).processName);
                    found = true;
                }
            }

            if (MainActivity.backgroundLoader != null) {
                if (MainActivity.backgroundLoader.foundPackages != null) {
                    for (int j = 0; j < MainActivity.backgroundLoader.foundPackages.size(); j++) {
                        if (serviceList.get(i).processName.contains(MainActivity.backgroundLoader.foundPackages.get(j))) {
                            Log.d(logTag, "Found service icon:" + serviceList.get(i).processName);
                            found = true;
                        }
                    }
                }

            }
        }

        Log.d(logTag, "Finished check");

        return found;
    }

    /**
     * Shares a plain-text store link built from this app's own package name, through a chooser
     * started from the shared static context.
     */
    private void shareApp() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "MusiX Player");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + appContext.getApplicationInfo().packageName);
        appContext.startActivity(Intent.createChooser(shareIntent, "Share link!"));
    }

}
