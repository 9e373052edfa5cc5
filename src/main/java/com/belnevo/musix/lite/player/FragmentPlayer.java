/*
 * Lite player screen. It builds the base player view and supplies PlayerControls as the track info
 * fragment. It then removes the visualizer and sends clicks on the widget button, and clicks or
 * long presses on the visualizer area, to the full-version prompt. It also reports audio
 * permission as granted, ignores widget toggling and returns the lite package name.
 */
package com.belnevo.musix.lite.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnevo.musix.covergrid.InfoTrackFragment;
import com.belnevo.musix.lite.ActivityMain;
import com.belnevo.musix.lite.covergrid.PlayerControls;

public class FragmentPlayer extends com.belnevo.musix.player.FragmentPlayer  {
	@Override
	protected InfoTrackFragment createTrackInfoFragment() {
		return updateViews();
	}
	
	protected PlayerControls updateViews(){
		return new PlayerControls();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // This replaces any click listener the superclass set, because a view holds only one.
        widgetButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityMain.showGoFullVersionDialog();
			}
		});

        // The visualizer is stopped before it is detached, and the cast assumes its parent is a
        // ViewGroup.
        if(visualizer!=null){
        	visualizer.stopVisualizer();
        	((ViewGroup)visualizer.getParent()).removeView(visualizer);
        }
		visualizerLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityMain.showGoFullVersionDialog();
			}
		});

        visualizerLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ActivityMain.showGoFullVersionDialog();
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
		});
		return view;
    }
    


	@Override
	public boolean requestAudioPermission() {
		return true;
	}

	@Override
	public void toggleWidget(boolean turnOn) {
		
	}

	@Override
	protected String getAppPackage() {
		return "com.belnevo.musix.lite";
	}
}
