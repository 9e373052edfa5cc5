/*
 * Reuses the base audio library screen's view as it is and keeps handles to its root layout and
 * its container view for the lite build.
 */
package com.belnevo.musix.lite.audiolibscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belnevo.musix.ResourceIds;

public class Fragment1 extends com.belnevo.musix.audiolibscreen.Fragment1 {

    public static boolean initialized = false;
    RelativeLayout rootLayout;

    View flContainer;


    public Fragment1() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View toReturn = super.onCreateView(inflater, container, savedInstanceState);
        // The cast assumes the superclass inflates a RelativeLayout as the root; any other root
        // type throws ClassCastException here.
        rootLayout = (RelativeLayout) toReturn;
        // The id is looked up by resource name at run time, and the field stays null if the
        // inflated layout has no view with that id.
        flContainer = toReturn.findViewById(ResourceIds.getViewId("audiolib_fl_container"));
        return toReturn;

    }
}
