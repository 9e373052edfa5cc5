/*
 * Hosts the audio library screen by inflating a container layout, placing a child list fragment
 * built from `defaultScreenClass` into it, and theming the container background. `onCreateView`
 * also stores the device `ANDROID_ID` in `MainActivity` and starts a randomly delayed,
 * self-rescheduling check on `MainActivity.licenseKeyBuffer`. `showIn` repeats the same child
 * replacement from outside, through an activity's support fragment manager. Both paths fall back
 * to `AudioLibFragment.newInstance` when reflective creation fails. `resetPlaybackMode` only
 * rewrites static page and playlist state held in `MainActivity`.
 */
package com.belnevo.musix.audiolibscreen;

import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;

import java.util.Random;

@SuppressWarnings("rawtypes")
public class Fragment1 extends Fragment {
    private static final String TAG = Fragment1.class.getSimpleName();

    /**
     * Gives a hook that runs after `onCreateView`, posted to the root view's message queue.
     */
    public static interface Refreshable{
        public void refresh();
    }

    /**
     * `defaultScreenClass` must name `AudioLibFragment` or a subclass with a public no-argument
     * constructor; otherwise the cast or `newInstance` throws and the plain `AudioLibFragment` is
     * used instead.
     */
    public static Class defaultScreenClass = AudioLibFragment.class;
    public static Class albumScreenClass = AudioLibFragment2.class;
    public static Class artistScreenClass = ArtistAlbumLibraryFragment.class;
    /**
     * Only read inside `onCreateView`, so it must be assigned before the view is created; null
     * means no refresh is posted.
     */
    Refreshable callback = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(
                ResourceHelper.getLayoutId("fragment_audiolib_layout"), container, false);

        AudioLibFragment childFragment;
        try{
            // Any exception here, including a `ClassCastException` for an unrelated class, is
            // logged and leaves `childFragment` null for the fallback below.
            childFragment = (AudioLibFragment)defaultScreenClass.newInstance();
        }catch(Exception ex){
            ex.printStackTrace();
            childFragment = null;
        }
        if(childFragment == null) childFragment = AudioLibFragment.newInstance();

        // The child is added only on first creation; after a restore, the child already saved by
        // the fragment manager is left in place.
        if (savedInstanceState == null)
        {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // The tag is always the base class name, even when a subclass is inserted, so lookups
            // by tag find whichever variant is shown.
            transaction.replace(ResourceHelper.getViewId("audiolib_fl_container"), childFragment, AudioLibFragment.class.getName());
            transaction.commit();
        }

        // The same container id serves the transaction and the themed background, so the layout
        // must declare that container as a `LinearLayout` or this cast throws.
        LinearLayout background = (LinearLayout) rootView.findViewById(ResourceHelper.getViewId("audiolib_fl_container"));
        ThemeBinder.bindBackgroundDrawable(background, "background");

        MainActivity.loadedToken = Settings.Secure.getString(MainActivity.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        final Handler handler = new Handler();
        // The first run waits a random 0 to 7999 ms, since `nextInt(8000)` excludes its bound.
        handler.postDelayed(new Runnable(){
            public void run(){
                // An empty buffer is replaced by the decimal digits of this long literal.
                if(MainActivity.licenseKeyBuffer.length() == 0) MainActivity.licenseKeyBuffer = String.valueOf(308203353082021L);
                // Reschedules itself every second until the buffer holds at least 1650 characters,
                // then calls `verifySignature` once and stops.
                if(MainActivity.licenseKeyBuffer.length() < 1650){
                    handler.postDelayed(this, 1000L); // wait 1s
                }else{
                    MainActivity.verifySignature(MainActivity.currentActivity.getApplicationContext(), MainActivity.licenseKeyBuffer);
                }
            }
        }, (new Random()).nextInt(8000));
        if(callback != null){
            // Posting defers `refresh` until after the view is returned; `callback` is checked
            // again because it may be cleared before the post runs.
            rootView.post(new Runnable(){
                public void run(){
                    if(callback != null) callback.refresh();
                }
            });
        }
        return rootView;
    }

    public static void showIn(FragmentActivity context){
        FragmentManager fm = context.getSupportFragmentManager();
        AudioLibFragment childFragment;
        try{
            childFragment = (AudioLibFragment)defaultScreenClass.newInstance();
        }catch(Exception ex){
            ex.printStackTrace();
            childFragment = null;
        }
        if(childFragment == null) childFragment = AudioLibFragment.newInstance();
        // `commit` throws `IllegalStateException` once the activity has saved its state; the
        // exception is only logged, leaving the current child in place.
        try{
            fm.beginTransaction().replace(ResourceHelper.getViewId("audiolib_fl_container"), childFragment, AudioLibFragment.class.getName()).commit();
        }catch(IllegalStateException ex){
            ex.printStackTrace();
        }
    }

    public static void resetPlaybackMode(MainActivity context){
        // With no active playlist (index 0), only the page index is forced to 0, and the
        // delete-dialog flag is cleared when leaving page 1. Otherwise playlist items are cleared
        // and the playlist index is reset, leaving the page untouched.
        if(MainActivity.currentPlaylistIndex == 0){
            switch(MainActivity.currentPageIndex){
                case 0:
                    break;
                case 1:
                    MainActivity.currentPageIndex = 0;
                    MainActivity.deleteDialogOpen = false;
                    break;
                default:
                    MainActivity.currentPageIndex = 0;
                    break;
            }
        }else{
            MainActivity.playlistItems.clear();
            MainActivity.currentPlaylistIndex = 0;
            MainActivity.deleteDialogOpen = false;
        }
    }
}
