/*
 * Presents premium items and donate items in two lists and starts a purchase through
 * MainActivity.backgroundLoader when an entry is tapped. A tap made before the loader's ready
 * callback has run is stored while a spinner replaces the lists; the callback then replays it, and
 * later taps act at once. A purchase starts only when tryExitApp returns false. While shown, the
 * dialog owns MainActivity.mainHandler, whose messages rebuild both adapters, and onDismiss
 * releases it. A stored expiry already in the past makes the dialog non-cancelable, with its
 * button reopening the end dialog.
 */
package com.belnevo.musix.dialogs;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.preference.CachedPrefs;
import com.belnevo.musix.preference.TopButtonsPreference;
import com.belnevo.musix.billing.ItemListAdapter;
import com.belnevo.musix.billing.ItemLists;

import java.io.UnsupportedEncodingException;

public class ItemListDialog extends DialogFragment implements AdapterView.OnItemClickListener {
	
	/**
	 * Static so that cancelPendingExit can stop the polling started by tryExitApp from anywhere;
	 * the two are always set together and cleared together.
	 */
	private static Handler exitHandler;
	private static Runnable exitRunnable;
	
	/**
	 * Set at the end of onCreateDialog and cleared in onDismiss; message code 4 changes the button
	 * and cancelability only while this is true.
	 */
	boolean dialogShown = false;
	public boolean isDialogShown(){
		return dialogShown;
	}
	
	ListView listView;
	ListView additionalListView;
	ItemListAdapter mainAdapter;
	ItemListAdapter additionalAdapter;
	LinearLayout rootLayout;
	ProgressBar progressBar;
	Button actionButton;
	
	/**
	 * Hook called when the items are refreshed
	 */
	public void onItemsRefreshed(){
		
	}
	
	/**
	 * Hook called when the items are changed
	 */
	public void onItemsChanged(){
		
	}
	
	/**
	 * Makes the positive button also show the trial-end dialog again, with its default texts.
	 * This does nothing until onCreateDialog has set actionButton.
	 */
	public void setBuyListener(){
		if(actionButton == null){
			return;
		}
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if(MainActivity.playerController != null){
					MainActivity.playerController.showEndDialog(-1, -1);
				}
			}
		});
	}
	
	/**
	 * Puts back a plain close action on the positive button, replacing the one set by
	 * setBuyListener; like it, this does nothing before onCreateDialog has run.
	 */
	public void setCloseListener(){
		if(actionButton == null){
			return;
		}
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@TargetApi(12)
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		View rootView = this.getActivity().getLayoutInflater().inflate(ResourceHelper.getLayoutId("dialog_items_list"), null, false);
		FontTextView headTextView = (FontTextView)rootView.findViewById(ResourceHelper.getViewId("tvDonateHead"));
		ThemeBinder.bindFontTextView(headTextView, "DialogItemListDonateHeadText");
		FontTextView subTextView = (FontTextView)rootView.findViewById(ResourceHelper.getViewId("tvDonateSub"));
		ThemeBinder.bindFontTextView(subTextView, "DialogItemListDonateSubText");
		ThemeBinder.bindCompoundDrawables(headTextView, "dialog_buy_icon_donate");
		final BaseDialog.Builder dialogBuilder = new BaseDialog.Builder(this.getActivity());
		dialogBuilder.setPositiveButton(ResourceHelper.getStringId("shop_close"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
		listView = (ListView)rootView.findViewById(ResourceHelper.getViewId("items_main_list"));
		ThemeBinder.bindSelectorDrawable(listView, "dialog_item_selector");
		// The hook runs here before either adapter exists, so an override cannot rely on them yet.
		if(MainActivity.backgroundLoader != null && MainActivity.backgroundLoader.checked)
			onItemsChanged();
		additionalListView = (ListView)rootView.findViewById(ResourceHelper.getViewId("items_additional_list"));
		ThemeBinder.bindSelectorDrawable(additionalListView, "dialog_item_selector");
		mainAdapter = new ItemListAdapter(getActivity(), ItemLists.premiumItems, ResourceHelper.getLayoutId("dialog_items_item"));
		additionalAdapter = new ItemListAdapter(getActivity(), ItemLists.donateItems, ResourceHelper.getLayoutId("dialog_items_item"));
		listView.setAdapter(mainAdapter);
		additionalListView.setAdapter(additionalAdapter);
		listView.setOnItemClickListener(this);
		additionalListView.setOnItemClickListener(this);
		// The donate list is dimmed until the loader reports checked; onItemClick also ignores
		// taps on it until then, and messageCallback restores full opacity once checked is true.
		if(MainActivity.backgroundLoader == null || !MainActivity.backgroundLoader.checked){
			additionalListView.setAlpha(0.5f);
		}
		rootLayout = (LinearLayout)rootView.findViewById(ResourceHelper.getViewId("items_list_root"));
		progressBar = (ProgressBar)rootView.findViewById(ResourceHelper.getViewId("items_list_pb"));
		ThemeBinder.bindIndeterminateDrawable(progressBar, "custom_spinner");
		progressBar.setVisibility(View.GONE);
		rootLayout.setVisibility(View.VISIBLE);
		dialogBuilder.setCustomView(rootView);
		dialogBuilder.setIcon("dialog_buy_icon");
		dialogBuilder.setTitle(ResourceHelper.getStringId("buy_header"));
		final BaseDialog dialog = dialogBuilder.create();
		// Taken after create() so that setBuyListener and setCloseListener, called below and from
		// message code 4, can replace the dismiss-only behaviour given to the builder.
		actionButton = dialogBuilder.getPositiveButton();
		// The stored value is Base64 text of a decimal number that is compared with
		// System.currentTimeMillis(), so it is read as milliseconds. For example, a decoded 1000
		// at a current time of 5000 gives -4000, which locks the dialog. If the UTF-8 decoding
		// fails, the fallback "0" is always in the past.
		if(!MainActivity.encodedExpiry.equals("")){
			final long currentTime = System.currentTimeMillis();
			byte[] data = Base64.decode(MainActivity.encodedExpiry, Base64.DEFAULT);
			String expiryString = "0";
			try {
				expiryString = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Long expiryValue = Long.valueOf(Long.parseLong(expiryString));
			long secondsLeft = expiryValue - currentTime;
			if(secondsLeft <= 0){
				setCancelable(false);
				setBuyListener();
			}
		}
		// Routes loader messages to messageCallback until onDismiss sets the field back to null.
		MainActivity.mainHandler = new Handler(messageCallback);
		dialogShown = true;
		if(MainActivity.backgroundLoader != null){
			// Runs once the loader is ready: a selection stored by onItemClick is replayed, then
			// the dialog closes, and callbackDone lets later taps act immediately. dismiss() can
			// throw IllegalStateException when the fragment state is already saved, so that case
			// is caught.
			MainActivity.backgroundLoader.setOnReadyCallback(new Runnable() {
				
				@Override
				public void run() {
					if(pendingSelection){
						if(!tryExitApp()){
							// Indices of 64 and above came from the additional list, so the main
							// list must hold fewer than 64 items. For example, additional position
							// 2 is stored as 66 and replayed as donateItems.get(2). A value of
							// -1 means nothing was selected.
							if(selectedIndex >= 64){
								MainActivity.backgroundLoader.launchPurchase(ItemLists.donateItems.get(selectedIndex - 64).sku);
							} else if(selectedIndex >= 0){
								MainActivity.backgroundLoader.launchPurchase(ItemLists.premiumItems.get(selectedIndex).sku);
							}
						}
						try{
							ItemListDialog.this.dismiss();
						} catch(IllegalStateException e){
							e.printStackTrace();
						}
					}
					callbackDone = true;
				}
			});
		}
		return dialog;
	}
	
	/**
	 * Removes the pending poll and forgets the handler and runnable; it does nothing when no poll
	 * was started.
	 */
	public static void cancelPendingExit(){
		if(exitHandler != null && exitRunnable != null){
			exitHandler.removeCallbacks(exitRunnable);
			exitHandler = null;
			exitRunnable = null;
		}
	}
	
	/**
	 * Returns true when TopButtonsPreference.isKnownAppRunning() is already true, after sending a
	 * message whose obj is an Integer array holding 15 to MainActivity.backgroundHandler.
	 * Otherwise it returns false and posts a runnable on the calling thread's looper that rechecks
	 * every 100 ms. Once the check passes, the runnable stores a flag in CachedPrefs, sends an
	 * update broadcast and finishes the current activity. Callers launch a purchase only on false,
	 * so the poll keeps running while the purchase flow is open.
	 */
	private boolean tryExitApp(){
		boolean result = true;
		exitHandler = new Handler();
		exitRunnable = new Runnable(){

			@Override
			public void run() {
				if(TopButtonsPreference.isKnownAppRunning()){
					CachedPrefs prefs = CachedPrefs.getInstance(MainActivity.currentActivity);
					prefs.putBoolean("com.belnevo.musix.action.service_exited", true);
					prefs.flush();
					MainActivity.sendUpdateBroadcast();
					MainActivity.currentActivity.finish();
					exitRunnable = null;
					exitHandler = null;
				} else {
					// cancelPendingExit nulls exitHandler, which ends this 100 ms repost loop.
					if(exitHandler != null)
						exitHandler.postDelayed(this, 100);
				}
			}
			
		};
		if(TopButtonsPreference.isKnownAppRunning()){
			if(MainActivity.backgroundHandler != null){
				Message message = new Message();
				message.obj = new Integer[] { 15 };
				MainActivity.backgroundHandler.sendMessage(message);
			}
			// Nothing is posted on this path, so the handler and runnable created above are
			// dropped.
			exitHandler = null;
			exitRunnable = null;
		} else {
			exitHandler.post(exitRunnable);
			result = false;
		}
		return result;
	}
	
	/**
	 * Taps made before the ready callback: pendingSelection marks a stored tap, selectedIndex
	 * holds it, with the 64 offset for donate items, and callbackDone turns true after the
	 * callback.
	 */
	boolean pendingSelection = false;
	int selectedIndex = -1;
	boolean callbackDone = false;
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Premium taps need only a non-null loader; donate taps also need checked, matching the
		// dimmed state of that list.
		if(parent == listView){
			if(MainActivity.backgroundLoader != null){
				if(callbackDone){
					if(!tryExitApp())
						MainActivity.backgroundLoader.launchPurchase(ItemLists.premiumItems.get(position).sku);
					dismiss();
				} else {
					pendingSelection = true;
					selectedIndex = position;
					// The spinner stays until the ready callback replays this selection and
					// dismisses the dialog.
					progressBar.setVisibility(View.VISIBLE);
					rootLayout.setVisibility(View.INVISIBLE);
				}
			}
		} else if(parent == additionalListView && 
				MainActivity.backgroundLoader != null && 
				MainActivity.backgroundLoader.checked){
			if(callbackDone){
				if(!tryExitApp())
					MainActivity.backgroundLoader.launchPurchase(ItemLists.donateItems.get(position).sku);
				dismiss();
			} else {
				pendingSelection = true;
				// additional list entries are stored with an offset of 64
				selectedIndex = position + 64;
				progressBar.setVisibility(View.VISIBLE);
				rootLayout.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Expects msg.obj to be an int array whose first element picks the action. Code 3 reruns
	 * onItemsRefreshed and builds new adapters from the current ItemLists. Code 4 also reruns
	 * onItemsChanged and, while the dialog is shown, makes it cancelable with a plain close
	 * button, which lifts the expiry lock. Every message ends by setting the donate list's opacity
	 * from the loader's checked flag.
	 */
	Handler.Callback messageCallback = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			int[] IDs = (int[])msg.obj;
			switch(IDs[0]){
			case 3:
				ItemListDialog.this.onItemsRefreshed();
				mainAdapter = new ItemListAdapter(getActivity(), ItemLists.premiumItems, ResourceHelper.getLayoutId("dialog_items_item"));
				additionalAdapter = new ItemListAdapter(getActivity(), ItemLists.donateItems, ResourceHelper.getLayoutId("dialog_items_item"));
				listView.setAdapter(mainAdapter);
				additionalListView.setAdapter(additionalAdapter);
				break;
			case 4:
				ItemListDialog.this.onItemsChanged();
				if(isDialogShown()){
					ItemListDialog.this.setCancelable(true);
					ItemListDialog.this.setCloseListener();
				}
				mainAdapter = new ItemListAdapter(getActivity(), ItemLists.premiumItems, ResourceHelper.getLayoutId("dialog_items_item"));
				additionalAdapter = new ItemListAdapter(getActivity(), ItemLists.donateItems, ResourceHelper.getLayoutId("dialog_items_item"));
				listView.setAdapter(mainAdapter);
				additionalListView.setAdapter(additionalAdapter);
				break;
			}
			if(!MainActivity.backgroundLoader.checked){
				additionalListView.setAlpha(0.5f);
			} else {
				additionalListView.setAlpha(1f);
			}
			return true;
		}
	};
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Clearing mainHandler keeps messageCallback from touching this dialog's views after it is
		// gone.
		dialogShown = false;
		MainActivity.mainHandler = null;
		super.onDismiss(dialog);
	}

}
