/*
 * Shows a themed menu of cover-art actions: a header, automatic lookup, choosing an image and,
 * when showDelete is true, deletion. Tapping an action builds a Message whose obj is an int array
 * starting with 31, followed by the action's code, sends it to MainActivity.tagsHandler and
 * dismisses the dialog through the static instance. The static activity and instance are set in
 * both the constructor and onCreateDialog and cleared in onDestroy only when this object is still
 * the current one.
 */
package com.belnevo.musix.dialogs;

import android.app.Activity;
import android.app.Dialog;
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

public class TrackCoverDialog extends DialogFragment{
	public TrackCoverDialog() {
	    // The activity is read again in onCreateDialog, where the fragment is attached.
	    activity = getActivity();
	    instance = this;
	}
	
	ArrayList<MenuItem> menuItems;
	MenuItemAdapter adapter;	
	private static Activity activity;
	
	/**
	 * Read only in onCreateDialog, so it must be set before the dialog is shown; changing it later
	 * has no effect on the list.
	 */
	public boolean showDelete = true;

	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = getActivity();
		instance = this;
		
		View root = activity.getLayoutInflater().inflate(ResourceIds.getLayoutId("dialog_long_click_playlist"), null, false);
		ThemeBinder.bindBackgroundDrawable((View) root.findViewById(ResourceIds.getViewId("rlBackground")),"menu_bg");
		Dialog dialog = new Dialog(activity,ResourceIds.getStyleId("AlertDialogCustom"));
		
		dialog.setContentView(root);
		
		dialog.getWindow().setLayout(MiscUtils.getMenuWidth(activity), LayoutParams.WRAP_CONTENT);

		menuItems = new ArrayList<MenuItem>();
		// The header text is resolved here so the adapter sees a non-null text and draws this row
		// as a header.
		menuItems.add(new MenuItem(getResources().getString(ResourceIds.getStringId("info_track_cover_header"))));
		menuItems.add(new MenuItem(ResourceIds.getStringId("info_track_cover_google_auto"),"menu_ic_cover_auto"));
		menuItems.add(new MenuItem(ResourceIds.getStringId("info_track_cover_change"),"menu_ic_cover_choose"));
		if(showDelete) menuItems.add(new MenuItem(ResourceIds.getStringId("info_track_cover_delete"),"menu_ic_delete"));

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
				
				Message outMsg = null;
				
				// Rows are matched by label id; the header has id 0, matches none of these, leaves
				// outMsg null and keeps the dialog open.
				if(currentItem.getLabelId()==ResourceIds.getStringId("info_track_cover_google_auto")) {
					outMsg = new Message();
					outMsg.obj =new int[]{ 31, 1 };
				} else if(currentItem.getLabelId()==ResourceIds.getStringId("info_track_cover_change")) {
					outMsg = new Message();
					outMsg.obj =new int[]{ 31, 2 };
				} else if(currentItem.getLabelId()==ResourceIds.getStringId("info_track_cover_delete")) {
					outMsg = new Message();
					outMsg.obj =new int[]{ 31, 4 };
				}
				
				if(outMsg!=null) {
					// Without a handler the message is dropped, but the dialog is still dismissed
					// below.
					if(MainActivity.tagsHandler!=null) MainActivity.tagsHandler.sendMessage(outMsg);
					
					if (instance != null) {
						instance.dismiss();
					}				    					    
				}
			}
		});
		return dialog;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing only when this is the current instance keeps a newer dialog's references from
		// being wiped by an older dialog's destroy.
		if (instance == this) {
			activity = null;
			instance = null;
		}
	}
	
	static TrackCoverDialog instance = null;
}
