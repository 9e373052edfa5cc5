/*
 * Draws live audio bytes from the player service in one of three styles (bars, waveform or
 * spectrum) and keeps whether the view is switched on. The style and an off bit share one int,
 * visStyle, which is written to the player with saveVisualizerTab and read back with
 * loadVisualizerTab. startUpdates runs a loop on a Handler that fetches bytes, stores them through
 * applyData in vusData or oscData and invalidates. onDraw then hands that array to the renderer of
 * the current style. loadAlbumArt checks in the background whether the track has a picture and
 * configures the active renderer from the result, while saveState and resumeVisualizer persist and
 * restore the last arrays through CachedPrefs.
 */
package com.belnevo.musix.visualizator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.database.TagHelper;
import com.belnevo.musix.lockscreen.LockScreen;
import com.belnevo.musix.player.UpdateService;
import com.belnevo.musix.preference.CachedPrefs;
import com.belnevo.musix.standout.StandoutPlayerWindow;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class VisualizerViewer extends View
{
    
    private final String tag = this.getClass().getSimpleName();

	private Context appContext;
	
    /**
     * Row ID of the track last seen by applyData. Whenever the player reports a different row ID,
     * album art is checked again.
     */
    private int lastSourceId = 0;
    
    public static int viewWidth = 200;
    /**
     * These flags are static, so every instance shares them. needsSetup is set by updateData and
     * cleared by applyData after a reconnect. While isLoading is set, loadAlbumArt's completion
     * skips its redraw. useSlowRefresh changes the update-loop period from 30 ms to a flat 180 ms.
     */
    public static boolean needsSetup = true;
    public static boolean isLoading = false;
    public static boolean useSlowRefresh = false;

    /**
     * Only the first resumeVisualizer call restores the saved arrays from preferences; later calls
     * keep the arrays already in memory.
     */
    private boolean firstResume = true;

    protected UpdateService player = null;
    
    protected VisualizerDrawer waveRenderer = null;
    protected BarRenderer barRenderer = null;
    protected WaveformRenderer spectrumRenderer = null;
    
    /**
     * vusData feeds bars and spectrum (styles 0 and 2), and oscData feeds the waveform (style 1).
     * applyData overwrites whichever one matches visStyle.
     */
    private byte[] vusData;
    private byte[] oscData;

    private Handler pollHandler;

    /**
     * Only reposts itself every 100 ms on pollHandler. startPolling begins the chain and
     * stopPolling removes it.
     */
    private Runnable pollRunnable = new Runnable() {   
        @Override
        public void run()
        {
            pollHandler.postDelayed(pollRunnable, 100);
        }
    };
    /**
     * lastFftData is the last waveform buffer fetched. alternate chooses whether the next waveform
     * tick fetches a new buffer (true) or draws the cached second half (false).
     */
    byte[] lastFftData;
    boolean alternate = true;
    
    // bit 0x100 set means the visualizer is off; the low values select the style (0 bars, 1 waveform, 2 spectrum)
    public int visStyle = 256;

    int counter = 0;
    long lastUpdateTime = -1;
    long startTime = System.currentTimeMillis();
    /**
     * Holds the pending album-art check and its start time, which loadAlbumArt uses to drop repeat
     * requests made within 500 ms.
     */
    private AsyncTask<Void, Void, Void> loadTask = null;
    private long lastLoadTime = -1;

    /**
     * Creates the view and its three renderers.
     * @param context the Android context
     * @param attrs XML attributes passed in from the layout XML file
     */
    public VisualizerViewer(final Context context, AttributeSet attrs) {
        super(context, attrs);
        appContext = context;
        visStyle = 0;
        if (player != null)
        {
            try
            {
                visStyle = player.loadVisualizerTab();
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        this.viewContext = context;
        firstResume = true;
        
        // The renderers must exist before initPlayer runs, because connectPlayer calls
        // loadSettings on all three of them.
        waveRenderer = new VisualizerDrawer();
        barRenderer = new BarRenderer(appContext);
        spectrumRenderer = new WaveformRenderer();
        
        // In the layout editor neither the player lookup nor the background album-art task runs.
        if (!isInEditMode())
        {
            initPlayer();
            loadAlbumArt();
        }
        
    }

    public void clearLoading()
    {
        isLoading = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!isInEditMode())
        {
            // The new height h is stored in the shared static viewWidth. Album art is then checked
            // again and every renderer gets the new size.
            VisualizerViewer.viewWidth = h;
            loadAlbumArt();
            resizeRenderers(w, h);
        }
    }
    
    void resizeRenderers(int w, int h)
    {
        waveRenderer.setViewSize(w, h);
        barRenderer.setViewSize(w, h);
        spectrumRenderer.setSize(w, h);
    }
    
    public void initData()
    {
        // Resets vusData to 1024 zeros and oscData to 1024 bytes of 127. updateData(null) then
        // applies whichever buffer suits the current style.
        vusData = new byte[1024];
        oscData = new byte[1024];
        Arrays.fill(oscData, (byte) 127);
        updateData(null);
    }

    /**
     * Starts the periodic poll runnable on the view's handler.
     */
    public void startPolling()
    {
        // View.getHandler returns null while the view is detached. In that case nothing is posted
        // and the field stays null, so a later call can try again.
        if(pollHandler==null){
            pollHandler = getHandler();
        }
        if (pollHandler != null) {
            pollHandler.post(pollRunnable);
        }
    }

    /**
     * Stops the periodic poll runnable.
     */
    public void stopPolling() {
        if (pollHandler != null) {
            pollHandler.removeCallbacks(pollRunnable);
        }
    }
    
    /**
     * The whole style word, not just the off bit, is written to the player with saveVisualizerTab.
     */
    void updateVisState(boolean visOn)
    {
        // Only bit 0x100 changes and the style bits are kept: turning on turns 0x101 into 1, and
        // turning off turns 1 into 0x101.
        if(visOn){
            visStyle &= ~0x100;
        }else{
            visStyle = visStyle|0x100;
        }
        if (player != null)
        {
            try
            {
                player.saveVisualizerTab(visStyle);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void startVisualizer()
    {
        // Works as a toggle. When the off bit is set it clears it, saves the word, fades the view
        // in and starts the update loop unless one is already scheduled; otherwise it hands off to
        // stopVisualizer.
        if((visStyle&0x100)!=0){
            updateVisState(true);
            
            visStyle &= ~0x100;
            Log.d(tag, "startStopVisualizer start");
            Animation fadeInAnim = AnimationUtils.loadAnimation(viewContext, ResourceHelper.getAnimId("fade_in"));
            startAnimation(fadeInAnim);
            setVisibility(View.VISIBLE);
            setupVisualizerFx();
            updateData(null);
            if(updateHandler==null){
                startUpdates();
            }
        }else{
            
            stopVisualizer();
        }
    }
    
    public void stopVisualizer()
    {
        // The bit is set here and again inside updateVisState, which also saves the word. The view
        // is then hidden and the update loop ended.
        visStyle = visStyle|0x100;
        updateVisState(false);
        Log.d(tag, "startStopVisualizer stop");
        Animation fadeOutAnim = AnimationUtils.loadAnimation(viewContext, ResourceHelper.getAnimId("fade_out"));
        startAnimation(fadeOutAnim);
        setVisibility(View.INVISIBLE);
        stopUpdates();
    }
    
    public void toggleVisualizer()
    {
        // Only starts or stops the update loop to match the off bit; visStyle itself is left
        // unchanged.
        if((visStyle&0x100)==0){
            if(updateHandler==null){
                startUpdates();
            }
        }else{
            stopUpdates();
        }
    }
    
    public boolean setupVisualizerFx()
    {
        Log.d(tag, "setupVisualizerFxAndUI");
        // isVisualizerOn first reloads visStyle from the player when one is set, so the test on
        // the next lines sees the player's word.
        if(isVisualizerOn()){
            Log.d(tag, "setupVisualizer");
            
            if((visStyle&0x100)==0&&updateHandler==null){        
                startUpdates();
                
            }
            return true;
        }
        return false;
    }
    public void cycleStyle(){

        // Worked cycle: 0 becomes 1, and 1 becomes 2. From 2, startVisualizer finds the off bit
        // clear and calls stopVisualizer, giving 0x102 = 258. The next call falls to the last
        // branch, where startVisualizer clears the bit (back to 2) and setVisStyle(0) selects
        // bars.
        if(visStyle==0){
            setVisStyle(1);
            setupVisualizerFx();
            loadAlbumArt();
            updateData(null);
            if (player != null)
            {
                try
                {
                    player.initVisualizer();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        }else if(visStyle==1){
            setVisStyle(2);
            setupVisualizerFx();
            loadAlbumArt();
            updateData(null);
            if (player != null)
            {
                try
                {
                    player.initVisualizer();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        }else if(visStyle==2){
            startVisualizer();
            if (player != null)
            {
                try
                {
                    // The switched-off branch calls clearVisualizer on the player, while the
                    // branches that pick a visible style call initVisualizer.
                    player.clearVisualizer();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        }else{
            startVisualizer();
            setVisStyle(0);
            loadAlbumArt();
            if (player != null)
            {
                try
                {
                    player.initVisualizer();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
    }
    /**
     * Non-null exactly while the update loop is scheduled. startUpdates, startVisualizer and
     * setupVisualizerFx test it so that a second loop is never started.
     */
    Handler updateHandler;
    /**
     * A tick that is already queued is removed from the handler, so the loop ends at once.
     */
    public void stopUpdates(){
        if(updateHandler!=null){
            updateHandler.removeCallbacksAndMessages(null);
        }
        updateHandler = null;
    }
    public void startUpdates(){
        if(updateHandler==null){
            
            // new Handler() binds to the calling thread's Looper, so startUpdates must run on a
            // thread that has one. Every tick and its invalidate then run on that thread.
            updateHandler = new Handler();
            updateHandler.post(new Runnable()
            {
                long lastTime;
                byte[] data = null;
            
                @Override
                public void run()
                {
                    // Looks for a player in a fixed order (MainActivity, then LockScreen, then
                    // StandoutPlayerWindow) and retries on each tick until one is found.
                    if(player==null){
                        if(MainActivity.playerService!=null){
                            player = MainActivity.playerService;
                        }else if(LockScreen.iService!=null){
                            player = LockScreen.iService;
                        }else if(StandoutPlayerWindow.playerService!=null){
                            player = StandoutPlayerWindow.playerService;
                        }
                    }
                    // Marks the start of this tick so that the delay at the end can subtract the
                    // time the tick took.
                    lastTime = System.currentTimeMillis();
                    if(player!=null)
                        try{
                        if(player.asBinder().isBinderAlive()){
                            if(player.isPrepared()){
                                // Bars and spectrum ask getVisualizerBytes(true); the waveform asks
                                // getVisualizerBytes(false) and draws the result in two halves on
                                // alternate ticks.
                                if(visStyle==0||visStyle == 2){
                                    data = player.getVisualizerBytes(true);
                                }else
                                if(visStyle==1){
                                    // alternate between the two halves of one fetched buffer
                                    if(alternate||lastFftData==null){
                                        byte[] d2 = player.getVisualizerBytes(false);
                                        // An unchanged buffer draws nothing, and alternate is
                                        // flipped twice, so the next tick fetches again. A new
                                        // buffer draws its first half, and the next tick draws the
                                        // second half from the cached copy without fetching. For
                                        // 1024 bytes the first copy holds 512 bytes (0..511) and
                                        // the second 512 bytes (512..1023).
                                        if(!Arrays.equals(d2, lastFftData))
                                        {
                                            lastFftData = d2;
                                            data = Arrays.copyOfRange(lastFftData, 0, lastFftData.length / 2);
                                        } else
                                        {
                                            data = null;
                                            alternate = !alternate;
                                        }
                                    }else{
                                        data = Arrays.copyOfRange(lastFftData, lastFftData.length / 2,lastFftData.length);
                                    }
                                    alternate = !alternate;
                                }
                                // null data, such as an unchanged waveform buffer, draws nothing
                                // this tick. The data field keeps its value between ticks, and
                                // style 0 and 2 ticks overwrite it on every fetch.
                                if(data!=null)
                                {
                                    applyData(data);
                                    onVisualizerIdle();
                                }
                            }
                        }else{
                            // With a dead binder nothing is fetched this tick, and the player is
                            // replaced by MainActivity's service when that is set.
                            Log.d(tag, "isBinderAlive: "+player.asBinder().isBinderAlive());
                            if(MainActivity.playerService!=null){
                                player = MainActivity.playerService;
                            }
                        }
                    }catch(Exception e){
                        // Any failure, including a RemoteException, is only logged, so the loop
                        // still reschedules below.
                        e.printStackTrace();
                    }
                    if(updateHandler!=null){
                        // The period is 30 ms minus the time this tick took: a tick of 8 ms waits
                        // 22 ms. A tick longer than 30 ms gives a negative delay, which Handler
                        // treats as zero.
                        updateHandler.postDelayed(this,useSlowRefresh?180:30-(System.currentTimeMillis()-lastTime));
                    }else{
                        updateHandler = null;
                    }
                    
                }
            });
            
        }
    }
    
    /**
     * Reverses Arrays.toString: "[12, -3, 127]" loses its brackets, is split on ", " and yields
     * {12, -3, 127}. A null input or the text "null" returns null. If an element fails to parse,
     * the exception is logged and the partly filled array is returned, with its remaining entries
     * zero.
     */
    public byte[] parseByteArray(String str){
        byte[] result = null;
        try{
            if(str!=null){
                if(!str.equals("null")){
                    String[] arr = str.substring(1, str.length()-1).split(", ");
                    result = new byte[arr.length];
                    for(int i = 0; i < arr.length; i++){
                        result[i] = Byte.parseByte(arr[i]);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    public void resetLoadingAfterDelay()
    {
        // isLoading is set at once and cleared on a pool thread after one second. If that sleep is
        // interrupted, the flag stays set.
        isLoading=true;
        new AsyncTask(){

            @Override
            protected Object doInBackground(Object[] params)
            {
                return waitAndClear((Void[]) params);
            }

            protected Void waitAndClear(Void... drawer)
            {
                Log.d("AsyncTask", "VisualizerViewer 456 start");
                try
                {
                    TimeUnit.SECONDS.sleep(1);

                    isLoading = false;
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                Log.d("AsyncTask", "VisualizerViewer 456 end");
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }
    /**
     * Stops the loop first so that no tick replaces the arrays while they are being saved. Each
     * array is stored as Arrays.toString text, which resumeVisualizer reads back with
     * parseByteArray.
     */
    public void saveState()
    {
        Log.d(tag, "destroyVisualizer");
        stopUpdates();
        

        isLoading = false;
        
        CachedPrefs prefs = CachedPrefs.getInstance(viewContext);

        Log.d(tag, "onPause isVisualizer: " + visStyle);
        if (vusData != null)
            prefs.putString("vusByteArray", Arrays.toString(vusData));
        if (oscData != null)
            prefs.putString("oscVisByteArray", Arrays.toString(oscData));
            prefs.flush();
    }
    
    /**
     * This class writes the style word with saveVisualizerTab and reads it back here with loadVisualizerTab, so
     * the player's value overrides the local one whenever a player is set.
     */
    public boolean isVisualizerOn(){
        if (player != null)
        {
            try
            {
                visStyle = player.loadVisualizerTab();
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        // The visualizer is on when bit 0x100 is clear: a word of 2 means on, 258 means off.
        return (visStyle&0x100)==0;
    }
    
    protected Context viewContext;
    /**
     * The whole word is saved, off bit included, so setVisStyle(1) also switches the visualizer
     * on.
     */
    public void setVisStyle(int style){
        visStyle = style;
        if(player!=null){
            try
            {
                player.saveVisualizerTab(style);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void reconnectPlayer()
    {
        // Only reconnects while MainActivity reports a bound service; otherwise nothing changes.
        if(MainActivity.isServiceBound)
            resumeVisualizer(MainActivity.playerService);
    }
    
    public void resumeVisualizer(UpdateService service)
    {
        player = service;
        
        try
        {
            // isVisualizerOn pulls visStyle from the new service before the visibility is chosen.
            boolean isVisualizer = isVisualizerOn();
            Log.d(tag, "resumeVisualizer isVisualizer==" + isVisualizer);
            if (isVisualizer)
            {
                setVisibility(View.VISIBLE);
                setupVisualizerFx();
                CachedPrefs prefs = CachedPrefs.getInstance(viewContext);
                // When nothing was saved, vusByteArray defaults to the text of 1024 zeros. A
                // missing oscVisByteArray parses to null, so updateData then falls back to a new
                // 1024-byte buffer of 127 for the waveform.
                String b8arr = prefs.getString("vusByteArray", Arrays.toString(new byte[1024]));
                String osc8arr = prefs.getString("oscVisByteArray", null);

                if (b8arr == null)
                {
                    byte[] tmp = new byte[1024];
                    Arrays.fill(tmp, (byte) 127);
                    osc8arr = Arrays.toString(tmp);
                }
                
                if (firstResume)
                {
                    firstResume = false;
                    vusData = parseByteArray(b8arr);
                    oscData = parseByteArray(osc8arr);
                    if (visStyle == 0||visStyle == 2)
                    {
                        updateData(vusData);
                    }
                    else if (visStyle == 1)
                    {
                        updateData(oscData);
                    }
                }
            }
            else
            {
                setVisibility(View.INVISIBLE);
            }
       }
       catch (Exception e)
       {
           e.printStackTrace();
           Log.e(this.tag,"Exception:::resumeVisualizer:::"+e.toString());
       }
    }
    /**
     * Updates the data collection and requests a redraw.
     *
     * @param data the new data to be drawn.
     */
    public void updateData(byte[] data)
    {
        // Makes the next applyData reconnect the player and check album art again before it stores
        // the data.
        needsSetup = true;
        if (isVisualizerOn())
        {
            // Arrays shorter than 2 bytes, null included, fall back to the cached buffer of the
            // current style, which is created if missing. When the visualizer is off, nothing is
            // stored or redrawn.
            if(data!=null&&data.length>=2){
                applyData(data);
            }else if(visStyle==0||visStyle == 2){
                if(vusData==null){
                    vusData = new byte[1024];
                }
                applyData(vusData);
            }else if(visStyle==1){
                if(oscData==null){
                    oscData = new byte[1024];
                    Arrays.fill(oscData, (byte) 127);
                }
                applyData(oscData);
            }
        }
    }
    private void applyData(byte[] data)
    {
        try
        {
            if (player != null)
            {
                // A change in getCurrentRowId from the last value seen triggers an album-art reload.
                if(player.getCurrentRowId()!=lastSourceId){
                    lastSourceId = player.getCurrentRowId();
                    loadAlbumArt();
                }
            }
        }catch (RemoteException e)
        {
            e.printStackTrace();
        }
        if (needsSetup)
        {
            needsSetup = false;
            initPlayer();
            loadAlbumArt();
        }
        // With the off bit set, visStyle matches none of 0, 1 or 2, so the data is not stored, but
        // redraw still invalidates.
        if (visStyle == 0||visStyle == 2)
        {
            vusData = data;
        }
        else if (visStyle == 1)
        {
            oscData = data;
        }
        redraw();
    }
    private void onVisualizerIdle()
    {
    }

    /**
     * invalidate only schedules onDraw, which reads vusData or oscData at draw time.
     */
    private void redraw()
    {
        invalidate();
    }

    /**
     * Picks up the player service and loads the settings of all renderers.
     */
    public void initPlayer()
    {
        connectPlayer(null);
    }

    /**
     * Uses the same lookup order as the update loop. Renderer settings are reloaded on every call,
     * even when no player was found and null is passed on. whenDone runs on the calling thread
     * after the settings are loaded.
     */
    protected void connectPlayer(final Runnable whenDone)
    {
        if (player == null)
        {
            if (MainActivity.playerService != null)
            {
                player = MainActivity.playerService;
            }
            else if(LockScreen.iService!=null){
                player = LockScreen.iService;
            }
            else if(StandoutPlayerWindow.playerService!=null){
                player = StandoutPlayerWindow.playerService;
            }
        }
        
        barRenderer.loadSettings(this);
        waveRenderer.loadSettings(viewContext, player, this);
        spectrumRenderer.loadSettings(viewContext, player, this);
        
        if (whenDone != null)
            whenDone.run();
    }

    public void reconnectAndRedraw() {
        connectPlayer(new Runnable() {
            
            @Override
            public void run() {
                loadAlbumArt();
            }
        });
    }


    /** Checks in the background whether the current track has album art and sets up the renderer of the current style. */
    public void loadAlbumArt()
    {
        // Example: a request 300 ms after the last start is dropped while that task is still
        // pending, and one 600 ms after it cancels the task and starts a new one. A cancelled
        // AsyncTask never reaches onPostExecute, so the newest task is the one that configures the
        // renderer.
        if (loadTask != null)
        {
            if (System.currentTimeMillis() - lastLoadTime < 500)
                return;// we already have a running loadtask

            if (System.currentTimeMillis() - lastLoadTime >= 500)
                loadTask.cancel(true);
        }

        lastLoadTime = System.currentTimeMillis();

        final VisualizerViewer viewer = this;
        loadTask = new AsyncTask<Void, Void, Void>()
        {
            boolean hasArt = false;

            @Override
            protected Void doInBackground(Void... drawer)
            {
                Log.d("AsyncTask", "VisualizerViewer 726 start");
                try
                {   // wait if no player service is available yet
                    // Polls every 100 ms until a player service appears. cancel(true) interrupts
                    // the sleep, which ends the task with no result.
                    while (player == null)
                    {
                        try
                        {
                            if (MainActivity.playerService != null)
                            {
                                player = MainActivity.playerService;
                            }
                            else if(LockScreen.iService!=null){
                                player = LockScreen.iService;
                            }
                            else if(StandoutPlayerWindow.playerService!=null){
                                player = StandoutPlayerWindow.playerService;
                            }
                            Thread.sleep(100);
                        }
                        catch (InterruptedException e)
                        {
                            return null;
                        }
                    }

                    // first check if a cover is embedded
                    try
                    {
                        // The string from getCurrentSoundUri is used as the current track's file
                        // path, both here and in the folder search below.
                        String path = player.getCurrentSoundUri();
                        File file = new File(path);
                        // A null or unreadable path is logged and leaves hasArt false, so the
                        // checks below still run.
                        hasArt = TagHelper.getInstance().hasArtwork(file);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // then check the custom image and any picture file in the track's folder
                    if (!hasArt)
                    {
                        if (player != null)
                        {
                            String genrePic = null;

                            // Use custom image as bitmap source
                            genrePic = player.getAlbumImage();

                            // A null or empty album image path is skipped, and the named file must
                            // exist and be a regular file.
                            if (genrePic != null && !genrePic.equals(""))
                            {
                                File picFile = new File(genrePic);
                                if (picFile.exists() && picFile.isFile())
                                {
                                    hasArt = true;
                                }
                            }
                        }

                        if (!hasArt)
                        {
                            if (player != null)
                            {
                                String path = player.getCurrentSoundUri();
                                if (path != null)
                                {
                                    File file = new File(path);
                                    if (file.exists())
                                    {
                                        // The folder is the path up to its last slash:
                                        // "/music/a/song.mp3" gives "/music/a".
                                        String dir = path.substring(0, path.lastIndexOf("/"));
                                        Bitmap bmp = null;
                                        file = new File(dir);
                                        try
                                        {   // find any decodable picture file in the track's directory
                                            if (file != null && file.isDirectory() && file.list() != null && file.list().length > 0)
                                            {
                                                for (String item : file.list())
                                                {
                                                    // Names are compared in lower case, so "Cover.JPG"
                                                    // matches. The first picture that decodes with
                                                    // positive width and height ends the search. Running
                                                    // out of memory while decoding counts as no picture,
                                                    // and the search goes on.
                                                    if (!(new File(item).isDirectory()) && (item.toLowerCase().endsWith("jpg") || item.toLowerCase().endsWith("jpeg") || item.toLowerCase().endsWith("jpe") || item.toLowerCase().endsWith("bmp") || item.toLowerCase().endsWith("png")))
                                                    {
                                                        try
                                                        {
                                                            bmp = BitmapFactory.decodeFile(dir + "/" + item);
                                                        }
                                                        catch (OutOfMemoryError e)
                                                        {
                                                            bmp = null;
                                                        }
                                                        if (bmp != null && bmp.getWidth() > 0 && bmp.getHeight() > 0)
                                                        {
                                                            hasArt = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        catch (NullPointerException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                    else
                                        hasArt = false; // no art if invalid filename
                                }
                                else
                                    hasArt = false;
                            }
                        }
                    }
                }
                catch (RemoteException e1)
                {
                    // A RemoteException from the player anywhere above ends the checks, and hasArt
                    // keeps whatever had been found up to that point.
                    e1.printStackTrace();
                }

                Log.d("AsyncTask", "VisualizerViewer 726 end");
                return null;
            }

            /**
             * Sets up the renderer of the current style with the album art flag and redraws.
             */
            @Override
            protected void onPostExecute(Void drawer)
            {
                // onPostExecute runs on the main thread. Bars get a hardware layer, while waveform
                // and spectrum get a software layer. With the off bit set, no renderer is set up.
                if (visStyle == 0)
                {
                    setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    barRenderer.setupPaints(hasArt);
                    
                } else if (visStyle == 1)
                {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    waveRenderer.setupVisualizer(appContext, hasArt, player, viewer);
                } else if (visStyle == 2) {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    spectrumRenderer.show(appContext, hasArt, player, viewer);
                }
                
                // While isLoading is set no redraw is requested. Clearing loadTask lets the next
                // loadAlbumArt start at once, without the 500 ms check.
                if(!isLoading)
                    redraw();
                    
                loadTask = null;
            }
        };
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Non-null while a retryDraw is pending; during that time onDraw draws nothing.
     */
    Handler drawHandler;
    
    /**
     * Draws the current style; if its paints are not ready yet, they are reloaded on the main thread.
     */
    @Override
    protected void onDraw(final Canvas canvas)
    {
        if (visStyle == 0)
        {
            
            // && binds tighter than ||, so this reads as "both paints ready, or a retry pending".
            // For example, with barPaint null and no retry pending, a retry is posted. Any onDraw
            // before it runs takes the outer branch but draws nothing, and posts no second retry.
            if(barRenderer.barPaint != null && barRenderer.peakPaint != null||drawHandler!=null){
                if (drawHandler == null) {
                    barRenderer.drawBars(canvas, vusData);
                }
            }
            else
            {
                drawHandler = new Handler(Looper.getMainLooper());
                drawHandler.post(retryDraw);
            }
        }
        else if (visStyle == 1)
        {
            if(waveRenderer.strokePaint != null && waveRenderer.glowPaint != null||drawHandler!=null){
                if (drawHandler == null) {
                    waveRenderer.drawFrame(canvas, oscData);
                }
            }
            else
            {
                drawHandler = new Handler(Looper.getMainLooper());
                drawHandler.post(retryDraw);
            }
        }
        else if (visStyle == 2)
        {
            if(spectrumRenderer.strokePaint != null && spectrumRenderer.glowPaint != null||drawHandler!=null){
                if (drawHandler == null) {
                    spectrumRenderer.draw(canvas, vusData);
                }
            }
            else
            {
                drawHandler = new Handler(Looper.getMainLooper());
                drawHandler.post(retryDraw);
            }
        }
    }
    
    /**
     * loadAlbumArt's completion sets up the current renderer and redraws. drawHandler is cleared
     * right away, so the next onDraw can draw or schedule another retry.
     */
    Runnable retryDraw = new Runnable()
    {
        public void run() {
            loadAlbumArt();
            drawHandler = null;
        }
    };
}
