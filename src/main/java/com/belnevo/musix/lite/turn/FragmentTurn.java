/*
 * Adds banner handling to the shared turn fragment. onTurnMessage takes integer codes: 26 detaches
 * the banner view and reports its height to ActivityMain.playlistHandler, and 27 hides the banner
 * container. The static bannerShown flag gates removal and is cleared on view creation, pause and
 * destroy. onCreate stores the newest instance in the static instance2.
 */
package com.belnevo.musix.lite.turn;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.appodeal.ads.BannerView;
import com.belnevo.musix.lite.ActivityMain;

public class FragmentTurn extends  com.belnevo.musix.turn.FragmentTurn{
    static FragmentTurn instance2;
    /**
     * Static, so it is shared by all instances. removeBanner leaves the views alone while it is
     * false, but it always ends by clearing it.
     */
    public static boolean bannerShown=false;
    private static String tag=FragmentTurn.class.getSimpleName();
    BannerView banner;

    private RelativeLayout bannerContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance2 =this;
    }





    Handler handler=null;


    private void hideBannerContainer(){
        if(bannerContainer!=null)
            bannerContainer.setVisibility(View.GONE);
    }


    @Override
    public void onPause() {
        bannerShown=false;
        super.onPause();
    }

    private void removeBanner(){
        if(bannerContainer!=null && bannerShown){
            // Finds the banner by the fixed view id 1233 and reads its height before detaching it
            // from its parent.
            banner=(BannerView)bannerContainer.findViewById(1233);
            if(banner!=null){
                int h=banner.getHeight();
                ((ViewGroup)banner.getParent()).removeView(banner);
                if(ActivityMain.playlistHandler!=null){
                    Message m=new Message();
                    // The payload is an int array of the code 19 and the removed height; nothing
                    // is sent when the handler is null.
                    m.obj=new int[]{19,h};
                    ActivityMain.playlistHandler.sendMessage(m);
                }
                banner=null;
            }
        }
        bannerShown=false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=super.onCreateView(inflater, container, savedInstanceState);
        bannerShown=false;
        return v;
    }

    @Override
    public void onDestroy() {
        bannerShown=false;
        super.onDestroy();
    }



    View.OnClickListener marketClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belnevo.musix"));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    };





    @Override
    protected void onTurnMessage(Message msg){
        // msg.obj must be an Integer or the cast throws; codes other than 26 and 27 are ignored.
        switch(((Integer)msg.obj).intValue()){
            case 26:
                removeBanner();
                break;
            case 27:
                hideBannerContainer();
                break;
        }
    }

}
