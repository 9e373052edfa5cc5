/*
 * A fade-settings dialog that reads the player service's current fade settings into two seek bars
 * and three check boxes, then writes every change back at once. The view fields are shared with
 * the anonymous listeners, which recompute the crossfade length from fadeBar's progress and the
 * 10x box each time. After each write, the listeners post a message whose obj is an int array
 * holding 23 to MainActivity.listHandler when that handler exists. The listeners are attached only
 * after the initial values are set, so filling in the dialog makes no service calls. The close
 * button only asks MainActivity.playerController to dismiss.
 */
package com.belnevo.musix.dialogs;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceIds;
import com.belnevo.musix.ThemeBinder;

public class CrossfadeDialog extends DialogFragment{
	
	SeekBar fadeBar;
    SeekBar manualFadeBar;
    CheckBox tenXBox;
    FontTextView headText10x;
    FontTextView subText10x;
	
	/**
	 * onCreateDialog assigns fadeBar from the inflated layout, so a bar passed in here before the
	 * dialog is created is replaced.
	 */
	public void setFadeBar(SeekBar sb){
		fadeBar = sb;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		View v = inflater.inflate(ResourceIds.getLayoutId("dialog_fade"), null, false);
		ThemeBinder.bindImageDrawable((ImageView)v.findViewById(ResourceIds.getViewId("ivDivider"))
			, "list_divider"
		);
        ThemeBinder.bindFontTextViews(new FontTextView[]{
        		(FontTextView)v.findViewById(ResourceIds.getViewId("tvFade"))
        		, (FontTextView)v.findViewById(ResourceIds.getViewId("tvCross"))
        		, (FontTextView)v.findViewById(ResourceIds.getViewId("head10x"))
        	}, "DialogCrosfadeCheckBoxText", v);
        ThemeBinder.bindFontTextViews(new FontTextView[]{
        		(FontTextView)v.findViewById(ResourceIds.getViewId("tvSeekName1"))
        		, (FontTextView)v.findViewById(ResourceIds.getViewId("tvSeekName2"))
        	}, "DialogCrosfadeSeekNameText", v);
        ThemeBinder.bindFontTextView((FontTextView)v.findViewById(ResourceIds.getViewId("sub10x"))
        		, "DialogCrosfadeCheckBoxSubText"
        	);
		final CheckBox cbFadeOnPause = (CheckBox)v.findViewById(ResourceIds.getViewId("cbFadeOnPause"));
		ThemeBinder.bindCheckBoxCompoundDrawable(cbFadeOnPause, "checkbox_selector");
		
        final CheckBox cbCrossfade = (CheckBox)v.findViewById(ResourceIds.getViewId("cbCrossFade"));
        ThemeBinder.bindCheckBoxCompoundDrawable(cbCrossfade, "checkbox_selector");

        tenXBox = (CheckBox)v.findViewById(ResourceIds.getViewId("cb10X"));
        ThemeBinder.bindCheckBoxCompoundDrawable(tenXBox, "checkbox_selector");
        // Starts unchecked; only a stored length above 6000 ms checks it during loading.
        tenXBox.setChecked(false);

		fadeBar = (SeekBar)v.findViewById(ResourceIds.getViewId("sbFadeLength"));
        ThemeBinder.bindSeekBarTheme(getContext(), fadeBar, "SeekBarStyle");
        // With a maximum of 11, progress p gives 500 + 500·p ms, from 500 at 0 to 6000 at 11; with
        // the 10x box checked the range is 5000 to 60000.
        fadeBar.setMax(11);

        manualFadeBar = (SeekBar)v.findViewById(ResourceIds.getViewId("sbManFadeLength"));
        ThemeBinder.bindSeekBarTheme(getContext(), manualFadeBar, "SeekBarStyle");
        // With a maximum of 20 in steps of 100 ms, the manual fade ranges from 0 to 2000 ms.
        manualFadeBar.setMax(20);

        final FontTextView fadeLengthText = (FontTextView)v.findViewById(ResourceIds.getViewId("tvFadeLength"));
        final FontTextView manFadeText = (FontTextView)v.findViewById(ResourceIds.getViewId("tvManFadeLength"));
        ThemeBinder.bindFontTextViews(new FontTextView[]{
        		fadeLengthText, manFadeText
        	}, "DialogCrosfadeSeekValText", v);
        headText10x = (FontTextView)v.findViewById(ResourceIds.getViewId("head10x"));
        subText10x = (FontTextView)v.findViewById(ResourceIds.getViewId("sub10x"));
        
        // Without a service connection, nothing is loaded: the bars, the boxes and their enabled
        // state keep the layout's defaults.
        if (MainActivity.playerService != null){
			try {
				boolean auto_play = MainActivity.playerService.isFadePlay();
                boolean is_crossfade = MainActivity.playerService.isCrossfade();
                int fade_time = MainActivity.playerService.getCrossfadeLength();
                int manual_fade_time = MainActivity.playerService.getManualCrossfadeLength();

                // fade times above 6000 ms are stored with the 10x multiplier applied
                if (fade_time > 6000) {
                    fade_time = fade_time/10;
                    tenXBox.setChecked(true);
                }
                // Loading 20000 gives 2000 after the division, then progress (2000-500)/500 = 3,
                // shown as (500+1500)·10 = 20000. Values between steps are truncated down, so 1800
                // loads as progress 2, which is 1500. A stored 5000 made with the 10x box at
                // progress 0 reloads without the box as progress 9, which is the same length.
                fadeBar.setProgress((fade_time-500)/500);
                fadeLengthText.setText(String.format(getResources().getString(ResourceIds.getStringId("fade_ms"))
                		, (500+fadeBar.getProgress()*500) * (tenXBox.isChecked()?10:1))
             	);

                // Integer division snaps the manual length down to a 100 ms step; 1250 becomes
                // progress 12, shown as 1200.
                manualFadeBar.setProgress((0+manual_fade_time)/100);
                manFadeText.setText(String.format(getResources().getString(ResourceIds.getStringId("fade_ms"))
                		, 0+manualFadeBar.getProgress()*100)
                	);
                cbFadeOnPause.setChecked(auto_play);
                cbCrossfade.setChecked(is_crossfade);
                // The length controls are enabled, and shown at full or half opacity, according to
                // whether crossfade is on; cbCrossfade's listener repeats this on every toggle.
                fadeBar.setEnabled(is_crossfade);
                manualFadeBar.setEnabled(is_crossfade);
                tenXBox.setEnabled(is_crossfade);
                manFadeText.setAlpha(is_crossfade?1:0.5f);
                fadeLengthText.setAlpha(is_crossfade?1:0.5f);
                tenXBox.setAlpha(is_crossfade?1:0.5f);
                headText10x.setAlpha(is_crossfade?1:0.5f);
                subText10x.setAlpha(is_crossfade?1:0.5f);

			} catch (RemoteException e) {
				e.printStackTrace();
				MainActivity.reconnectService();
			}
		}
	    // Toggling 10x keeps the bar position and rescales the length shown and sent, for example
	    // from 2000 to 20000 at progress 3.
	    tenXBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				fadeLengthText.setText(String.format(getResources().getString(ResourceIds.getStringId("fade_ms"))
						, (500+fadeBar.getProgress()*500) * (tenXBox.isChecked()?10:1))
					);
				if (MainActivity.playerService != null) {
					try {
						// The service stores the multiplied length, which is why the loading code
						// divides values above 6000 by 10.
						MainActivity.playerService.setCrossfade(cbCrossfade.isChecked(), (500+fadeBar.getProgress()*500) * (tenXBox.isChecked()?10:1));
					} catch (RemoteException e) {
						e.printStackTrace();
						MainActivity.reconnectService();
					}
				}
				if (MainActivity.listHandler != null){
	        		Message msg = new Message();
	        		msg.obj = new int[]{23};
	    			MainActivity.listHandler.sendMessage(msg);
	        	}
			}
		});

        cbFadeOnPause.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	
        	
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean state) {
				if (MainActivity.playerService != null) {
					try {
						// Fade-on-pause is independent of crossfade, so this box stays enabled
						// when crossfade is off.
						MainActivity.playerService.setFadePlay(state);
					} catch (RemoteException e) {
						e.printStackTrace();
						MainActivity.reconnectService();
					}
				}
				if (MainActivity.listHandler != null){
	        		Message msg = new Message();
	        		msg.obj = new int[]{23};
	    			MainActivity.listHandler.sendMessage(msg);
	        	}
			}
		});
        cbCrossfade.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean state) {
				if (MainActivity.playerService != null) {
					try {
						// Sends the current length along with the new state, so turning crossfade
						// on applies the bar's position right away.
						MainActivity.playerService.setCrossfade(state, (500+fadeBar.getProgress()*500) * (tenXBox.isChecked()?10:1));
					} catch (RemoteException e) {
						e.printStackTrace();
						MainActivity.reconnectService();
					}
				}
				fadeBar.setEnabled(state);
				manualFadeBar.setEnabled(state);
				tenXBox.setEnabled(state);
				manFadeText.setAlpha(state?1:0.5f);
				fadeLengthText.setAlpha(state?1:0.5f);
                tenXBox.setAlpha(state?1:0.5f);
                headText10x.setAlpha(state?1:0.5f);
                subText10x.setAlpha(state?1:0.5f);
				if (MainActivity.listHandler != null){
	        		Message msg = new Message();
	        		msg.obj = new int[]{23};
	    			MainActivity.listHandler.sendMessage(msg);
	        	}
			}
		});
        fadeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				
				if (MainActivity.playerService != null) {
					try {
						MainActivity.playerService.setCrossfade(cbCrossfade.isChecked(), (500+fadeBar.getProgress()*500) * (tenXBox.isChecked()?10:1));
					} catch (RemoteException e) {
						e.printStackTrace();
						MainActivity.reconnectService();
					}
				}
				if (MainActivity.listHandler != null){
	        		Message msg = new Message();
	        		msg.obj = new int[]{23};
	    			MainActivity.listHandler.sendMessage(msg);
	        	}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				fadeLengthText.setText(String.format(getResources().getString(ResourceIds.getStringId("fade_ms"))
						, (500+fadeBar.getProgress()*500) * (tenXBox.isChecked()?10:1))
					);
			}
		});
        manualFadeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				if (MainActivity.playerService != null) {
					try {
						// The manual length is sent in milliseconds without the 10x multiplier,
						// which applies only to the automatic crossfade length.
						MainActivity.playerService.setManualCrossfadeLength((0+manualFadeBar.getProgress()*100));
					} catch (RemoteException e) {
						e.printStackTrace();
						MainActivity.reconnectService();
					}
				}
				if (MainActivity.listHandler != null){
	        		Message msg = new Message();
	        		msg.obj = new int[]{23};
	    			MainActivity.listHandler.sendMessage(msg);
	        	}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				manFadeText.setText(String.format(getResources().getString(ResourceIds.getStringId("fade_ms"))
						, 0+manualFadeBar.getProgress()*100)
				);
			}
		});

        // Back or an outside tap closes the fragment without running the close handler, so
        // dismissCrossfadeDialog is not called on that path.
        setCancelable(true);

		BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());

        builder.setTitle(ResourceIds.getStringId("fade_head"));
		builder.setCustomView(v);
	    builder.setPositiveButton(ResourceIds.getStringId("fade_close"), new DialogInterface.OnClickListener() {
			// The builder still dismisses the dialog after this handler by default; the controller
			// call runs first.
			public void onClick(DialogInterface dialog, int which) {
				// Settings were already applied by the listeners. This only dismisses the
				// dialog through the controller.
				if (MainActivity.playerController != null){
					MainActivity.playerController.dismissCrossfadeDialog();
				}
			}
		});
		
		return builder.create();
		
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

}
