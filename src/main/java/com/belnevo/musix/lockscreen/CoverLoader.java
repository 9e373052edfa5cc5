/*
 * Loads a track's album art and animates it into two image views, a cover and a blurred
 * background. execute asks TagHelper for the artwork and updates actualImgPth, then onPreExecute
 * slides the old cover out and sets animationEnd. An AsyncTask blurs the artwork off the main
 * thread and passes both bitmaps to progressUpdate. progressUpdate waits for animationEnd, slides
 * the new cover in, and crossfades the background only after that. restoreAllBitmaps rebuilds both
 * images from the file at actualImgPth.
 */
package com.belnevo.musix.lockscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belnevo.musix.AnimUtils;
import com.belnevo.musix.database.TagHelper;
import com.belnevo.musix.ResourceIds;

import java.io.File;
import java.lang.ref.WeakReference;

public class CoverLoader  {
    public final String LOG_TAG = getClass().getSimpleName();
    static final String FILE_NAME_BG="ls_bgbmp.tmp";
    static final String FILE_NAME_COVER="ls_coverbmp.tmp";
    static final String IMAGE_PATH_TAG="lockscreen_imgpth";
    /**
     * Weak so the loader does not keep the views, and the screen holding them, alive; every use
     * goes through get() and may find null.
     */
    private  WeakReference<ImageView> backgroundWR;
    private  WeakReference<ImageView> albumCoverWR;

    /**
     * Wall-clock millis at which the old cover's slide-out ends; progressUpdate delays showing the
     * new cover until then.
     */
    private  long animationEnd=0;
    private String loadingImgPth;
    private Context context;
    /**
     * Set in the artwork callback: it becomes the track path when art comes from a source other
     * than the store, becomes empty when there is no art, and stays unchanged for store art.
     */
    public String actualImgPth;
    public String actualFilePth;

    int coverHeight=-1;
    int coverWidth =-1;

    private Bitmap bgBitmap;
    private Bitmap coverBitmap;

    public static final String SAVE_INSTANCE_COVER="cover_loader_cover";
    public static final String SAVE_INSTANCE_BG="cover_loader_bg";
    public static final String SAVE_INSTANCE_PATH="cover_loader_path";
    public static final String SAVE_INSTANCE_TRACK="cover_loader_track";




    Bitmap getBgBitmap(){
        return bgBitmap;
    }

    Bitmap getCoverBitmap(){
        return coverBitmap;
    }


    void setBgBitmap(Bitmap bgBitmap){
        this.bgBitmap=bgBitmap;
    }

    void setCoverBitmap(Bitmap coverBitmap){
        this.coverBitmap=coverBitmap;
    }

    void saveAllBitmaps(){
    }

    void restoreAllBitmaps(){
        // actualImgPth must be non-null, since new File(null) throws; nothing happens when no file
        // exists at the path.
        if(new File(actualImgPth).exists()){
            coverBitmap = BitmapFactory.decodeFile(actualImgPth);
            // A null bitmap is still set, which clears the cover; only a recycled one is skipped,
            // because drawing it would throw.
            if(albumCoverWR.get()!=null)
                if(coverBitmap==null || !coverBitmap.isRecycled())
                    albumCoverWR.get().setImageBitmap(coverBitmap);
            // The background is the blur of a half-height copy, whereas execute blurs the full
            // artwork.
            bgBitmap= coverBitmap==null ? null : FastBlur.doBlur(scaleImage(coverBitmap,2), 10, false);
            if(backgroundWR.get()!=null)
                if(bgBitmap==null || !bgBitmap.isRecycled())
                    backgroundWR.get().setImageBitmap(bgBitmap);
        }
    }

    /**
     * Scales bmp to the cover view's height divided by k, keeping the aspect ratio; the bitmap's
     * own height stands in when the view is not laid out. Example: an 800x600 bitmap with view
     * height 480 and k=2 gives height 240 and width (int)(1.333*240)=320. Returns null if the view
     * is gone, either side of bmp is zero, or scaling throws, for instance on a computed width of
     * 0.
     */
    Bitmap scaleImage(Bitmap bmp, int k) {
        Bitmap result=null;
        if(albumCoverWR.get()!=null){
            int h;
            if(albumCoverWR.get().getHeight()>0)h=albumCoverWR.get().getHeight();
            else h=bmp.getHeight();//original size

            if( bmp.getWidth()!=0&&bmp.getHeight()!=0) {
                float aspectRatio =  (float)bmp.getWidth() / (float)bmp.getHeight();
                int w = (int)(aspectRatio*(h/k));
                Log.d("coverloader", "h: "+h+" k: "+k+" "+bmp.getWidth()+":"+bmp.getHeight());
                try{
                    result = Bitmap.createScaledBitmap(bmp, w,h/k, true);
                }catch (Exception e){
                    result=null;
                }
            }
        }

        return result;
    }

    /**
     * True only when actualImgPth equals loadingImgPth; loadingImgPth must be non-null or equals
     * throws.
     */
    private boolean actualResult(){
        return (actualImgPth!=null && loadingImgPth.equals(actualImgPth));
    }


    /**
     * Fades a visible view out over 500 ms, then swaps in a transparent drawable. Without
     * fillAfter the view returns to full opacity when the animation ends, so the swap is what
     * keeps it blank. Views that are not visible are left untouched.
     */
    static void disappearAnimation(final ImageView v){
        if(v.getVisibility()==View.VISIBLE){
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(500);
            anim.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationEnd(Animation animation) {
                    v.clearAnimation();
                    v.setAnimation(null);
                    v.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationStart(Animation animation) {}
            });
            v.clearAnimation();
            v.setAnimation(null);
            v.startAnimation(anim);
        }

    }




    /**
     * Crossfades the background from its current image to d over 500 ms, using transparent for a
     * missing side.
     */
    void transitBackground(Drawable d, ImageView tBackground){


        Drawable oldPlaceholder=tBackground.getDrawable();
        // A previous crossfade leaves a TransitionDrawable. Taking its second layer, the image it
        // faded to, stops layers from nesting on repeated calls.
        if(oldPlaceholder instanceof TransitionDrawable) oldPlaceholder=((TransitionDrawable)oldPlaceholder).getDrawable(1);
        if(oldPlaceholder==null) oldPlaceholder=new ColorDrawable(Color.TRANSPARENT);
        if(d==null) d=new ColorDrawable(Color.TRANSPARENT);
        TransitionDrawable crossfader =    new TransitionDrawable(new Drawable[] { oldPlaceholder,d});
        tBackground.setImageDrawable(crossfader);
        tBackground.setTag(loadingImgPth);
        crossfader.startTransition(500);
    }

    /**
     * Starts hiding the old cover and sets animationEnd, so progressUpdate knows when the new
     * cover may appear; it also records the cover view's current size.
     */
    protected void onPreExecute() {
        if(albumCoverWR!=null && albumCoverWR.get()!=null)
        {
            try{
                boolean oldCoverVisible=albumCoverWR.get().getVisibility()==View.VISIBLE;
                String oldImgPth=actualImgPth;
            }catch (NullPointerException e){
                e.printStackTrace();
                return;
            }
            // A visible cover with a non-null image path slides out. Otherwise the cover is hidden
            // at once and animationEnd is set to now, so progressUpdate does not wait.
            if(albumCoverWR.get().getVisibility()==View.VISIBLE && actualImgPth!=null){
                Log.d(LOG_TAG, "preExecute there is new image and old one is set - animating out");

                final Animation slideAnim= AnimationUtils.loadAnimation(context, ResourceIds.getAnimId("slide_down"));
                // slide_down starts 300 ms later on the main thread, and the view is made
                // invisible when the animation ends.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(albumCoverWR.get()!=null){
                            albumCoverWR.get().startAnimation(slideAnim);
                            slideAnim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    albumCoverWR.get().setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                        }

                    }
                }, 300);

                long finAnimTime=System.currentTimeMillis();
                // Example: a slide_down hint of 400 ms started at time t gives animationEnd =
                // t+700, covering the 300 ms delay plus the animation.
                animationEnd=finAnimTime+slideAnim.computeDurationHint()+ 300;
            }else {
                Log.d(LOG_TAG, "preExecute just hiding old image with no animation");
                animationEnd=System.currentTimeMillis();
                albumCoverWR.get().setVisibility(View.INVISIBLE);
            }

            //noinspection ConstantConditions
            if(albumCoverWR!=null && albumCoverWR.get()!=null){
                ImageView albumLayout=albumCoverWR.get();
                int albumCoverHeight=albumLayout.getHeight();
                int albumCoverWidth=albumLayout.getWidth();

                coverWidth =albumCoverWidth;
                coverHeight=albumCoverHeight;
            }

        }
    }

    /**
     * values[0] is the cover and values[1] the blur, so at least two elements are needed. A null
     * cover animates the cover out and fades the background; otherwise runnable r shows the new
     * cover.
     */
    protected void progressUpdate(final Bitmap... values) {
        if(albumCoverWR!=null){
            final Bitmap cover=values[0];
            final Bitmap blurred=values[1];
            if(cover!=null){
                Log.d(LOG_TAG, "progressUpdate setting new image on cover");
                // Shows the new cover, squares it and slides it up; the background changes only
                // when the slide ends. Any exception is printed and the remaining steps are
                // skipped.
                final Runnable r=new Runnable() {
                    @Override
                    public void run() {
                        try
                        {

                            Log.d(LOG_TAG, "progressUpdate actually setting album art");
                            if(albumCoverWR.get()!=null){
                                if(cover==null || !cover.isRecycled())
                                    albumCoverWR.get().setImageBitmap(cover);

                                albumCoverWR.get().setVisibility(View.VISIBLE);
                                // Posted so it runs after layout, when getHeight holds the
                                // measured height; setting width to height makes the cover square,
                                // so a 600-pixel-high cover becomes 600 wide.
                                albumCoverWR.get().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(LOG_TAG, "progressUpdate setting width of art");
                                        if(albumCoverWR!=null){
                                            ImageView albumLayout=albumCoverWR.get();
                                            if(albumLayout!=null){
                                                RelativeLayout.LayoutParams vLayoutParams = (RelativeLayout.LayoutParams) albumLayout.getLayoutParams();
                                                if(vLayoutParams!=null){
                                                    int albumCoverHeight=albumLayout.getHeight();
                                                    vLayoutParams.width = albumCoverHeight;
                                                    albumLayout.setLayoutParams(vLayoutParams);
                                                }
                                            }
                                        }
                                    }
                                });

                                Animation slideAnim= AnimationUtils.loadAnimation(context, ResourceIds.getAnimId("slide_up"));
                                albumCoverWR.get().setAnimation(null);
                                albumCoverWR.get().clearAnimation();
                                albumCoverWR.get().startAnimation(slideAnim);

                                slideAnim.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        {
                                            ImageView tBackground=backgroundWR.get();
                                            if(tBackground!=null){
                                                // A blur with zero width or height counts as
                                                // missing, so the old background fades out instead.
                                                if(blurred!=null && blurred.getHeight()>0 && blurred.getWidth()>0){
                                                    Log.d(LOG_TAG, "postExecute morf background");
                                                    transitBackground(new BitmapDrawable(context.getResources(),  blurred),tBackground);
                                                }else{
                                                    Log.d(LOG_TAG, "postExecute make background disappear");
                                                    disappearAnimation(tBackground);
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                };

                // While the slide-out is still running, r is posted for the remaining time, for
                // example 450 ms when animationEnd is 450 ms away. If the cover view is already
                // gone, r is dropped.
                if(System.currentTimeMillis()<animationEnd){
                    Log.d(LOG_TAG, "progressUpdate shedulling setting of art for "+(animationEnd-System.currentTimeMillis())+" millis");
                    if(albumCoverWR!=null && albumCoverWR.get()!=null){
                        albumCoverWR.get().postDelayed(r, animationEnd-System.currentTimeMillis());
                    }
                }else{
                    r.run();
                }

            }else{
                // No artwork: the cover animates out and the background fades, leaving both blank.
                AnimUtils.animateOut(context, albumCoverWR.get(), null);
                ImageView oldBackground=backgroundWR.get();
                if(oldBackground!=null)
                    disappearAnimation(oldBackground);
            }
        }

    }

    public CoverLoader(Context context, ImageView albumCover, ImageView background) {
        this.context=context;
        this.backgroundWR=new WeakReference(background);
        this.albumCoverWR=new WeakReference(albumCover);
    }

    /**
     * Passes the screen size in pixels to TagHelper along with actualFilePth and actualImgPth; all
     * later work starts in the callback.
     */
    public void execute() {
        TagHelper.getInstance().loadAlbumArt(context, context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels, actualFilePth, actualImgPth, new TagHelper.ArtworkCallback() {
            @Override
            public void onArtworkLoaded(Bitmap artwork, String source, String mimetype, int width, int height, long lastModified) {
                // The store source is recognised by comparing against the
                // info_track_cover_from_store string.
                if (artwork!=null && !source.equals(context.getResources().getString(ResourceIds.getStringId("info_track_cover_from_store")))){
                    actualImgPth=actualFilePth;
                } else if (artwork==null){
                    actualImgPth="";
                }
                // Called before blurring, so the old cover can leave while the blur runs.
                onPreExecute();
                new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... arg0) {
                        Log.d("AsyncTask", "CoverLoader 344 start");
                        Bitmap blurred;
                        // Missing or recycled art, or a blur that throws, yields null, which
                        // progressUpdate treats as no background.
                        if(artwork==null||artwork.isRecycled())
                            blurred=null;
                        else
                            try{
                                blurred= FastBlur.doBlur(artwork, 10, false);
                            }catch (Exception e){
                                e.printStackTrace();
                                blurred=null;
                            }
                        Log.d("AsyncTask", "CoverLoader 344 end");
                        return blurred;
                    }

                    // Runs on the main thread, keeps the blur as bgBitmap and hands both bitmaps
                    // to progressUpdate.
                    protected void onPostExecute(Bitmap result) {
                        bgBitmap=result;
                        progressUpdate(artwork, result);
                    }
                }.execute();
            }
        }, true);
    }

}
