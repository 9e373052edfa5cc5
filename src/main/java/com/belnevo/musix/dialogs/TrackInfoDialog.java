/*
 * Shows a menu around one piece of track text: a header showing that text, a YouTube search, a
 * Google web search, copying to the clipboard and, when the "editable" argument is true, tag
 * editing. The arguments trackData, editable and tagEdit are read when the dialog is built. The
 * three public static helpers each act on the text and then dismiss the current instance if there
 * is one, so they can also be called when no dialog is open. Choosing tag editing sends an int
 * array of 30 and tagEdit to MainActivity.tagsHandler and then dismisses.
 */
package com.belnevo.musix.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.belnevo.musix.MainActivity;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.overscroll.EdgeEffectListView;

import java.util.ArrayList;

public class TrackInfoDialog extends DialogFragment {

	public TrackInfoDialog() {
	    activity = getActivity();
	    instance = this;
	}

	ArrayList<MenuItem> menuItems;
	MenuItemAdapter adapter;
	/**
	 * Static, so it is shared by all instances and overwritten whenever a dialog is built.
	 */
	static String trackData;
	private static Activity activity;
	
	/**
	 * Forwarded unchanged as the second element of the edit message.
	 */
	int tagEdit = 0;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		activity = getActivity();
		instance = this;
		
		View root = activity.getLayoutInflater().inflate(ResourceIds.getLayoutId("dialog_long_click_playlist"), null, false);
		ThemeBinder.bindBackgroundDrawable((View) root.findViewById(ResourceIds.getViewId("rlBackground")),"menu_bg");
		Dialog dialog = new Dialog(activity,ResourceIds.getStyleId("AlertDialogCustom"));
		dialog.setContentView(root);
		dialog.getWindow().setLayout(MiscUtils.getMenuWidth(activity), LayoutParams.WRAP_CONTENT);
		
		// Requires arguments to be set; missing keys read as null, false and 0. A null trackData
		// yields a header with null text and label id 0, which the adapter draws as an action row
		// showing "ERR".
		trackData = getArguments().getString("trackData");
		boolean editable = getArguments().getBoolean("editable");
		tagEdit = getArguments().getInt("tagEdit");
		
		menuItems = new ArrayList<MenuItem>();
				
		menuItems.add(new MenuItem(trackData));
		menuItems.add(new MenuItem(ResourceIds.getStringId("info_track_dialog_youtube"),"menu_ic_info_youtube"));		
		menuItems.add(new MenuItem(ResourceIds.getStringId("info_track_dialog_google"),"menu_ic_info_google"));
		menuItems.add(new MenuItem(ResourceIds.getStringId("info_track_dialog_copy"),"menu_ic_info_copy"));
		if(editable) {
			menuItems.add(new MenuItem(ResourceIds.getStringId("info_track_dialog_edit"),"menu_ic_tag_editor"));
		}
		
		adapter = new MenuItemAdapter(activity, menuItems);		
		EdgeEffectListView listview = (EdgeEffectListView)root.findViewById(ResourceIds.getViewId("dialog_long_click_lv"));
		ThemeBinder.bindSelectorDrawable((AbsListView)listview,"menu_item_selector");
		
		listview.setEdgeEffectColor(ResourceIds.getColor2("over_scroll"));
		
		ThemeBinder.bindDividerDrawable(listview, "menu_divider");
		
		listview.setAdapter(adapter);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MenuItem currentItem = menuItems.get(position);
				
				// Header taps match no branch and do nothing; the search and copy helpers dismiss
				// the dialog themselves, while the edit branch dismisses it here.
				if(currentItem.getLabelId()==ResourceIds.getStringId("info_track_dialog_youtube")) {
				    openYoutubeSearch(activity, trackData);
				} else if(currentItem.getLabelId()==ResourceIds.getStringId("info_track_dialog_google")) {
					openGoogleSearch(activity, trackData);
				} else if(currentItem.getLabelId()==ResourceIds.getStringId("info_track_dialog_copy")) {
					copyToClipboard(activity, trackData);				    					
				} else if(currentItem.getLabelId()==ResourceIds.getStringId("info_track_dialog_edit")) {		
					// Without a handler no edit message is sent, yet the dialog is still
					// dismissed.
					if(MainActivity.tagsHandler!=null) {
						Message outMsg = new Message();
						outMsg.obj =new int[]{ 30, tagEdit };
						MainActivity.tagsHandler.sendMessage(outMsg);
					}
					if (instance != null)instance.dismiss();
				}
			}
		});
		
		
		return dialog;
	}
	
	/**
	 * Sends a SEARCH intent addressed to the YouTube package with the text as "query". NEW_TASK
	 * lets the start work from a non-activity context. Any start failure, such as the app being
	 * absent, is swallowed and the dialog is still dismissed.
	 */
	public static void openYoutubeSearch(Context context, String trackData) {
		Intent intent = new Intent("android.intent.action.SEARCH");
	    intent.setPackage("com.google.android.youtube");
	    intent.putExtra("query", trackData);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    try {
	    	context.startActivity(intent);
		} catch (Exception e) {
			
		}	    
	    if (instance != null) instance.dismiss();
	    
	    
	}
	
	/**
	 * Tries a WEB_SEARCH intent first. If no activity accepts it, it opens a Google search URL
	 * with a VIEW intent, and a failure there is also ignored. The dialog is dismissed in every
	 * case.
	 */
	public static void openGoogleSearch(Context context, String trackData) {
		Intent intent = new Intent("android.intent.action.WEB_SEARCH");
		intent.putExtra("query", trackData);
		
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			// Fall back to opening the search page in a browser
			Uri uri = Uri.parse("http://www.google.com/search?q="+Uri.encode(trackData));
			// Uri.encode percent-escapes the text, so "A & B" reaches the page as a single q value
			// of A%20%26%20B.
			Intent it  = new Intent("android.intent.action.VIEW", uri);
			try {
				context.startActivity(it);
			} catch (Exception e2) {
			}
			
		}
		
	    if (instance != null) instance.dismiss();
	}

	/**
	 * Puts the text on the primary clip as plain text with the clip label "label", replacing
	 * whatever the clipboard held, then dismisses.
	 */
	public static void copyToClipboard(Context context, String trackData) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData data = ClipData.newPlainText("label", trackData);
		clipboard.setPrimaryClip(data);
	    if (instance != null) instance.dismiss();
	    
	}
	
	static TrackInfoDialog instance = null;

}
