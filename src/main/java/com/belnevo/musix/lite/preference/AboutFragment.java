/*
 * About screen for the lite build. It reuses the base about view, then swaps in the lite app icon,
 * hides the pro marker and sets the lite player name. newInstance2 creates it with an empty
 * argument bundle.
 */
package com.belnevo.musix.lite.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevo.musix.ResourceIds;

public class AboutFragment extends com.belnevo.musix.preference.AboutFragment{

	public static AboutFragment newInstance2(){
		AboutFragment fragment = new  AboutFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Each lookup assumes the base layout contains that view; a missing id returns null and
		// the next call on it throws NullPointerException.
		ImageView iv_about_icon = (ImageView)view.findViewById(ResourceIds.getViewId("iv_about_icon"));
		iv_about_icon.setImageDrawable(getResources().getDrawable(ResourceIds.getDrawableId("lite_app_icon")));
		TextView textId = (TextView)view.findViewById(ResourceIds.getViewId("about_pro_marker"));
		textId.setVisibility(View.GONE);
		textId = (TextView)view.findViewById(ResourceIds.getViewId("tv_about_name"));
		// setText with an int treats the value as a string resource id, not as a number to
		// display.
		textId.setText(ResourceIds.getStringId("about_lite_player_name"));
		return view;
	}
}
