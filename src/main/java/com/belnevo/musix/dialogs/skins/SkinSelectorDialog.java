/*
 * Lists installed skins, meaning the app itself plus every package with an activity in the SKIN
 * category, and applies the one that is tapped. A tap notifies the optional listener and points
 * ResourceHelper at that package. While the skin_autohelp preference is true, a tap shows an
 * animated help panel instead of closing. The panel scales in and out from its top-right corner.
 * While it is visible, the cancel button and a full-size tap-catcher overlay hide it instead of
 * acting normally, and the dismiss callback hides it instead of writing skin_show_count.
 * consumeNextTouch carries the overlay's decision through one gesture. A list footer opens the
 * publisher's store search, falling back to the web page.
 */
package com.belnevo.musix.dialogs.skins;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnevo.musix.AppConstants;
import com.belnevo.musix.FontTextView;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.dialogs.BaseDialog;
import com.belnevo.musix.preference.CachedPrefs;

import java.util.ArrayList;
import java.util.List;

public class SkinSelectorDialog extends DialogFragment
{
    private int titleResId = ResourceHelper.getStringId("skin_selector_head");
    public interface OnSkinSelectedListener{
        public void onSkinSelected(String packageName);
    }

    ListView listView;
    SkinSelectorAdapter adapter;
    TextView helpText;
    OnSkinSelectedListener selectionListener;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String tempTitle = "";
        LayoutInflater factory = getActivity().getLayoutInflater();
        final View layout = factory.inflate(ResourceHelper.getLayoutId("skin_selector_list"), null, false);
        final RelativeLayout rootLayout = (RelativeLayout) layout.findViewById(ResourceHelper.getViewId("rlRoot"));
        final View footer = factory.inflate(ResourceHelper.getLayoutId("skin_selector_list_title"), null, false);
        helpText = (TextView) layout.findViewById(ResourceHelper.getViewId("tvHelpBody"));
        // Posted so that the width is known when the pivot is set. The panel starts GONE at scale
        // 0, so the first show grows from nothing.
        helpText.post(new Runnable()
        {
            public void run()
            {
				helpText.setPivotX(helpText.getWidth());
				helpText.setPivotY(0);
				helpText.setVisibility(View.GONE);
				helpText.setScaleX(0);
				helpText.setScaleY(0);
            }
        });
        ImageView ivHelpButton =  (ImageView) footer.findViewById(ResourceHelper.getViewId("ivHelpButton"));
        ivHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the panel: a visible panel animates out, and a hidden one becomes
                // visible and scales up over 200 ms.
                if(helpText.getVisibility() == View.VISIBLE){
                    hideHelp();
                }
                else{
					helpText.setVisibility(View.VISIBLE);
					helpText.animate().scaleX(1).scaleY(1).setDuration(200);
                }
            }
        });
        listView = (ListView) layout.findViewById(ResourceHelper.getViewId("lvSkinList"));
        tempTitle = getString(titleResId);
        // The list's first entry is always the app's own package, which the adapter shows as the
        // built-in skin.
        adapter = new SkinSelectorAdapter(getContext(), ResourceHelper.getLayoutId("skin_selector_item"), listInstalledSkins());
        listView.setAdapter(adapter);
        listView.post(new Runnable()
        {
            public void run()
            {   
				adapter.notifyDataSetChanged();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> adapterViewHead, View v, int index, long l)
            {
                if(selectionListener != null)selectionListener.onSkinSelected(adapter.getPackageAt(index));
                // The listener sees the package name before ResourceHelper is switched to it.
                ResourceHelper.setRemoteSource(adapter.getPackageAt(index), null);

                // The help is shown automatically only after the first selection
                if(CachedPrefs.getInstance(getContext()).getBoolean("skin_autohelp", true)){
					helpText.setVisibility(View.VISIBLE);
					helpText.animate().scaleX(1).scaleY(1).setDuration(200);
                    // Writing false and flushing means every later selection dismisses the dialog
                    // directly.
                    CachedPrefs.getInstance(getContext()).putBoolean("skin_autohelp", false);
                    CachedPrefs.getInstance(getContext()).flush();
                }
                else{
                    dismiss();
                }
            }
        });
        setCancelable(true);
        BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
        builder.setTitle(tempTitle);
        builder.setCustomView(layout);
        builder.setContentView(footer);
        builder.setDismissOnClick(false);
        final View tapCatcher = layout.findViewById(ResourceHelper.getViewId("vTapCatcher"));
        // Runs 200 ms later so the root layout has been measured, then stretches the tap catcher
        // to the root's width and height to cover the whole content.
        layout.postDelayed(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tapCatcher.getLayoutParams();
                layoutParams.width = rootLayout.getWidth();
                layoutParams.height = rootLayout.getHeight();
                tapCatcher.setLayoutParams(layoutParams);
            }
        },200);

        // While the help is visible, a touch hides it and the rest of that gesture is swallowed
        tapCatcher.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A press while help is visible hides it and sets the flag, so later events of
                // that gesture return true and are swallowed. Any other press clears the flag and
                // returns false, which lets the touch reach the views below.
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    if(helpText.getVisibility() == View.VISIBLE){
                        hideHelp();
                        consumeNextTouch = true;
                        return true;
                    }
                    consumeNextTouch = false;
                }
                return consumeNextTouch;
            }
        });

        // Like the tap catcher, cancel first hides a visible help panel and closes the dialog only
        // when the panel is already hidden.
        builder.setNegativeButton(ResourceHelper.getStringId("alert_dialog_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(helpText.getVisibility() == View.VISIBLE){
                    hideHelp();
                }
                else{
                    dismiss();
                }

            }
        });
        View footerView = getActivity().getLayoutInflater().inflate(ResourceHelper.getLayoutId("skin_selector_footer"), null);
		ThemeBinder.applyFontTextView((FontTextView) footerView.findViewById(ResourceHelper.getViewId("tvGetMore")), "DialogSkinsMoreText");
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Tries the store app's market URI first. ActivityNotFoundException means
					// nothing can open it, so the web URL is used instead.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExampleStudio")));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=ExampleStudio")));
				}
			}
		});
		// As a footer view, the "get more" row scrolls with the list after the last skin.
		listView.addFooterView(footerView);
		return builder.create();
    }
    /**
     * Set on a press that hid the help panel, and returned for the rest of that gesture.
     */
    boolean consumeNextTouch = false;
     private void hideHelp(){
		 // Scales to 0 over 200 ms and then sets GONE. The listener removes itself at the end
		 // because the show path reuses the same animator, and a leftover listener would turn the
		 // panel GONE again after it grew.
		 helpText.animate().scaleX(0).scaleY(0).setDuration(200).setListener(new Animator.AnimatorListener() {
			 @Override
			 public void onAnimationStart(Animator animation) {

			 }

			 @Override
			 public void onAnimationEnd(Animator animation) {
				 helpText.setVisibility(View.GONE);
				 helpText.animate().setListener(null);
			 }

			 @Override
			 public void onAnimationCancel(Animator animation) {

			 }

			 @Override
			 public void onAnimationRepeat(Animator animation) {

			 }
		 });
     }

    public void setOnSkinSelectedListener(OnSkinSelectedListener listener){
        selectionListener = listener;
    }
    /**
     * Own package first, then one entry per resolved activity. A package with several matching
     * MAIN activities therefore appears once for each of them.
     */
    private ArrayList<String> listInstalledSkins(){

        PackageManager pm = getContext().getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory("com.belnevo.musix.intent.category.SKIN");
        List<ResolveInfo> pkgAppsList = pm.queryIntentActivities( mainIntent, 0);
        ArrayList<String> alList = new ArrayList<String>();
        alList.add(getContext().getPackageName());
        for(ResolveInfo info : pkgAppsList){
            alList.add(info.activityInfo.packageName);
        }
        return alList;
    }
    /**
     * Needs onCreateDialog to have run, since the adapter is created there.
     */
    public void refreshSkins(){
        adapter.replaceSkins(listInstalledSkins());
        adapter.notifyDataSetInvalidated();
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dialog is gone either way; a visible help is only hidden
        if(helpText.getVisibility() == View.VISIBLE){
            hideHelp();
        }
        else{
            if(getActivity() != null){
                // Written only when no help panel was visible at dismissal and the fragment is
                // still attached, using the multi-process preferences mode.
                getActivity().getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_MULTI_PROCESS).edit().putInt("skin_show_count", -1).apply();
            }
        }
        super.onDismiss(dialog);
    }
}
