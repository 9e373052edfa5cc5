/*
 * Draws an animated multi-band sine waveform from raw audio bytes onto a Canvas. show() must run
 * first: it builds the paints, starts the fade of the background shadow and loads the wave preset
 * from the UpdateService through loadSettings(). setSize() supplies the dimensions that draw() and
 * buildPath() map onto. Each draw() call downsamples the bytes and averages five bands over a
 * five-frame history. It then advances a phase per band and renders four band waves plus one or
 * more band-0 lines. All of these reuse the shared wave buffer and Path.
 */
package com.belnevo.musix.visualizator;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.belnevo.musix.MainActivity;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.player.UpdateService;
import com.belnevo.musix.preference.CachedPrefs;

import java.util.ArrayList;
import java.util.Arrays;

public class WaveformRenderer{

    // cached data
    private int height = 0, width = 0;
    /**
     * Visibility requested by the last show() call; a change in it starts a fade.
     */
    private boolean wasVisible = false;

    boolean fadingIn = false; // fading in or out
    /**
     * Fade progress: the animation runs steps ticks, and step counts ticks already run.
     */
    int steps = 0, step = 0;
    int startAlpha = 176, alpha = -1; // -1 default; 176 = OPAQUE * 0.69f

    /**
     * Non-null only while the fade runs; draw() uses this to pick the per-frame gradient over the
     * cached one.
     */
    Handler animHandler; // used while animation is running
    /**
     * Non-null while a delayed settings check is pending, so loadSettings() never schedules two at
     * once.
     */
    Handler delayHandler;
    private Context context;

    /**
     * Each tick moves alpha by an even share toward the target and reposts itself every 50 ms.
     * Example: fading out from 176 over 10 steps lowers alpha by 17 per tick.
     */
    Runnable fadeRunnable = new Runnable() {
        public void run() {
            if (fadingIn)
                alpha += (176 - startAlpha) / steps;
            else
                alpha -= startAlpha / steps;

            // step rises only after this check, so the runnable runs steps + 1 times. The last run
            // snaps alpha to exactly 176 or 0, dropping the remainder of the integer division.
            if (step >= steps) {
                alpha = fadingIn ? 176 : 0;
                animHandler = null;
            } else if (animHandler != null)
                animHandler.postDelayed(this, 50);

            step++;
        }
    };

    /*
   	 * ------PAINTS------
   	 */
    public Paint strokePaint = null;
    public Paint glowPaint = null;
    private Path path = new Path();
    private Paint blendPaint = new Paint();
    LinearGradient gradient;
    Paint gradientPaint;
    private BarSettings settings;

    /**
     * Current sine phase in radians for each of the five bands, carried across frames.
     */
    double[] phases = new double[5];

    double[] levels;
    /**
     * Per-band rolling history of recent levels, at most five entries each, so each level is a
     * five-frame moving average.
     */
    ArrayList<Double>[] histories = new ArrayList[5];
    ArrayList<Double> history = new ArrayList<Double>();
    /**
     * Sample buffer shared by both drawing loops in draw(); it is reallocated only when the wave
     * width changes.
     */
    double wave[];

    void show(final Context context, final boolean animated,final UpdateService serv,final VisualizerViewer viewer) {

        // With no service yet, this retries every 500 ms using the viewer's player until one is
        // available.
        if(serv == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    show(context, animated, viewer.player,viewer);
                }
            }, 500);
        } else {
            if (!FragmentPlayer.pendingFlag) {
                if(VisualizerSettingsFragment.lastDestroyTime+60*1000 < System.currentTimeMillis()) {
                    try {
                        // Bit 0x40 in the stored value marks a pending selection. Once more than
                        // 60 s have passed since lastDestroyTime and pendingFlag is off, the
                        // stored value is reset to 0.
                        if ((serv.loadVisualizerSettings(2) & 0x40) > 0) {
                            serv.saveVisualizerSettings(0, 2);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (settings == null) {
                loadSettings(context,serv,viewer);
            }

            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(2);
            strokePaint.setAlpha(255);
            glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            glowPaint.setStrokeJoin(Join.ROUND);
            glowPaint.setStrokeCap(Cap.ROUND);
            glowPaint.setStyle(Style.STROKE);
            glowPaint.setStrokeWidth(8);
            glowPaint.setDither(true);
            glowPaint.setMaskFilter(new BlurMaskFilter(10, Blur.NORMAL));

            blendPaint.setColor(Color.argb(0xB4, 255, 255, 255));
            blendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

            // The first call picks the starting alpha: opaque shadow if shown, none if hidden.
            if (alpha < 0) {
                if (animated)
                    alpha = 176;
                else
                    alpha = 0;
            }

            // A fade restarts from the current alpha on every visibility change. It only starts a
            // new handler when none is running, because the running runnable already reads the
            // updated fields.
            if (wasVisible != animated) {
                steps = 10;
                step = 0;
                startAlpha = alpha;
                fadingIn = animated;

                if (animHandler == null) {
                    animHandler = new Handler();
                    animHandler.post(fadeRunnable);
                }
            }

            wasVisible = animated;
        }
    }

    void loadSettings(Context context,UpdateService serv,VisualizerViewer viewer) {
        this.context = context;
        if(serv != null) {
            // This preference default is replaced by the service value whenever the call succeeds.
            int prefsFxId = CachedPrefs.getInstance(context).getInt("mwav_vis_current_item",1);
            int historyCount = 2;
            int curId = prefsFxId;
            if(serv != null) {
                try {
                    curId = serv.loadVisualizerSettings(2);
                    historyCount = serv.getWavePresetNames().length;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // The 0x40 bit is a flag stored alongside the preset index; it is split off before
            // curId is used as an array index.
            boolean shouldSelectId = (curId & 0x40) > 0;
            curId = curId & ~0x40;
            final VisualizerViewer finalViewer = viewer;

            // The stored index is kept when it fits the preset count, pendingFlag is set and more
            // than 60 s have passed since lastDestroyTime.
            if(curId <= historyCount && FragmentPlayer.pendingFlag
                    && VisualizerSettingsFragment.lastDestroyTime + 60*1000 <= System.currentTimeMillis()) {
                // OK
            } else if(VisualizerSettingsFragment.lastDestroyTime + 60*1000 > System.currentTimeMillis()) {
                // Within 60 s of lastDestroyTime, a check is scheduled for the moment that window
                // ends. It re-arms itself if lastDestroyTime has moved forward meanwhile.
                if(delayHandler == null) {
                    delayHandler = new Handler(Looper.getMainLooper());
                    delayHandler.postDelayed(new Runnable() {
                        VisualizerViewer viewer = finalViewer;
                        @Override
                        public void run() {
                            if (VisualizerSettingsFragment.lastDestroyTime + 60 * 1000 > System.currentTimeMillis()) {
                                delayHandler.postDelayed(this,VisualizerSettingsFragment.lastDestroyTime + 60*1000 - System.currentTimeMillis());
                            } else {
                                // expired
                                if (!FragmentPlayer.pendingFlag) {
                                    // When the window has expired without pendingFlag, the
                                    // viewer's data is cleared and, if the activity is resumed, a
                                    // message is shown.
                                    viewer.updateData((byte[])null);

                                    if (MainActivity.resumed)
                                        MainActivity.showMessage(ResourceHelper.getStringId("dialog_pro_only_visualiser"));
                                }

                                delayHandler = null;
                            }
                        }
                    },VisualizerSettingsFragment.lastDestroyTime + 60*1000 - System.currentTimeMillis());
                }
            } else if(shouldSelectId) {
                // reset to the first item
                try {
                    serv.saveVisualizerSettings(0,2);
                    curId = 0&0xBF;
                } catch (RemoteException e) {
                    e.printStackTrace();
                    curId = 0;
                }
            }

            String realName = "";
            try {
                String[] history = serv.getWavePresetNames();
                // An index past the end of the name list falls back to the preset named "Default".
                if(history.length > curId) {
                    realName = history[curId];
                }else{
                    realName = "Default";
                }
                String[] kv = serv.loadWavePreset(realName);
                settings = new BarSettings(kv);
            } catch (RemoteException e) {
                e.printStackTrace();
                MainActivity.reconnectService();
            }
        }

    }

    void setSize(int width, int height) {
        // The cached gradient spans the old height, so any size change drops it for draw() to
        // rebuild.
        if (this.width != width || this.height != height) {
            gradient = null;
            gradientPaint = null;
        }
        this.height = height;
        this.width = width;
    }

    /**
     * Bytes are promoted to int before Math.abs, so -128 counts as 128. An empty array yields NaN
     * from 0.0 / 0.
     */
    private double averageAbs(byte[] array) {
        Integer sum = 0;
        for (byte b : array)
            sum += Math.abs(b);

        return sum.doubleValue() / array.length;
    }

    /**
     * An empty list averages to 0 instead of dividing by zero.
     */
    private double averageHistory(ArrayList<Double> array) {
        Double total = 0.;

        if (!array.isEmpty()) {
            for (Double d : array)
                total += Math.abs(d);

            return total / array.size();
        }

        return total;
    }

    byte[] downsampled;

    /**
     * Keeps every even-indexed byte, halving the rate; for example, 1024 bytes become 512. An odd
     * trailing byte is dropped. The returned buffer is reused across calls, so callers must not
     * keep it.
     */
    private byte[] downsample(byte[] sampledata) {
        if (downsampled == null || downsampled.length != sampledata.length / 2)
            downsampled = new byte[sampledata.length / 2];

        for (int i = 0; i < downsampled.length; i++)
            downsampled[i] = sampledata[i * 2];

        return downsampled;
    }

    boolean filled = true;

    /**
     * Works in place and returns the same array. Up to five passes replace a middle point with its
     * neighbours' mean whenever the next step exceeds a tenth of the previous one. It stops early
     * after a pass with no changes. When v1 is 0 and v2 is not, the ratio is infinite and the
     * point is averaged; when both are 0, the NaN ratio leaves it alone.
     */
    private double[] smooth(double[] temp) {
        int count = 0;

        do {
            boolean hasProcessed = true;

            for (int i = 0; i < temp.length - 2; i++) {
                double v1 = temp[i + 1] - temp[i];
                double v2 = temp[i + 2] - temp[i + 1];

                if ((Math.abs(v2 / v1)) > 0.1) {
                    temp[i + 1] = (temp[i] + temp[i + 2]) / 2;
                    hasProcessed = false;
                }
            }

            if (hasProcessed)
                break;

            count++;
        } while (count < 5);

        return temp;
    }

    void draw(Canvas canvas, byte[] data) {
        if (data == null)
            return;

        if (strokePaint == null || settings == null)
            return;

        // Mirrored presets draw closed, filled shapes around the centre line instead of open
        // strokes.
        filled = settings.mirrored;
        // The wave width comes from the view width; for example, width 800 gives 100 * 1.15 = 115
        // samples.
        int size = (int) (width / 8 * 1.15);

        byte[] sampledata = downsample(data);

        if(levels == null || levels.length != 5)
            levels = new double[5];

        // Levels start at 1.0 each frame, so an empty sample array still draws waves at that
        // level.
        for(int k=0;k<5;k++)
            levels[k] = 1.0;

        if (sampledata.length > 0) {
            if (histories[0] == null)
                histories[0] = new ArrayList<Double>();

            // down-sample & store history
            double normalizedLevel = averageAbs(Arrays.copyOfRange(sampledata, sampledata.length * 20 / 512, sampledata.length * 50 / 512)) / 4;
            histories[0].add(normalizedLevel);

            while (histories[0].size() > 5)
                histories[0].remove(0);

            levels[0] = averageHistory(histories[0]) ;
            // About 0.349 rad per frame wraps at 6.28, so a phase cycle takes roughly 18 frames.
            phases[0] += 0.3488888888888889;
            if(phases[0] >= 6.28){
                phases[0] = 0;
            }

            for(int i=1;i<5;i++) {
                if (histories[i] == null)
                    histories[i] = new ArrayList<Double>();

                // down-sample & store history
                normalizedLevel = averageAbs(Arrays.copyOfRange(sampledata, sampledata.length*i/5, sampledata.length *(i+1)/ 5)) / (i==0?4:i>2?0.5:1);
                histories[i].add(normalizedLevel);

                while (histories[i].size() > 5)
                    histories[i].remove(0);

                levels[i] = averageHistory(histories[i]);
                phases[i] += 0.3488888888888889;
                if(phases[i] >= 6.28){
                    phases[i] = 0;
                }
            }
        }
        // draw gradient
        if (settings.shadowEnabled && (wasVisible || animHandler != null)) {
            // During a fade the gradient is rebuilt each frame with the current alpha; otherwise a
            // cached one at 0xB0 is reused until setSize() clears it.
            if (animHandler != null) {
                LinearGradient gradient = new LinearGradient(
                        width / 2, 0, width / 2, height,
                        new int[]{0, Color.argb(alpha, 0, 0, 0), 0},
                        null, Shader.TileMode.CLAMP);

                Paint localPaint = new Paint();
                localPaint.setDither(true);
                localPaint.setShader(gradient);

                canvas.drawRect(0, 0, width, height, localPaint);
            } else {
                if (gradient == null) {
                    gradient = new LinearGradient(
                            width / 2, 0, width / 2, height,
                            new int[]{0, Color.argb(0xB0, 0, 0, 0), 0},
                            null, Shader.TileMode.CLAMP);
                }

                if (gradientPaint == null) {
                    gradientPaint = new Paint();
                    gradientPaint.setDither(true);
                    gradientPaint.setShader(gradient);
                }

                canvas.drawRect(0, 0, width, height, gradientPaint);
            }
        }
        // waveform rendering
        for (int k = 1; k < 5; k++) {
            if (wave == null || wave.length != size)
                wave = new double[size];

            double fadeK = 0.1d;
            for (int i = 0; i < wave.length; i++) {

                double fade = 0;
                if (settings.outlineEnabled) {
                    // smaller details
                    fade = Math.sin(62.800000000000004 * i / (wave.length - 1) - phases[k]);

                    // control smaller bars by levels
                    if (Math.abs(fade) < 0.8 || levels[k] < 1)
                        fade = 0;
                }

                // The main term spans 10.99 rad, about 1.75 cycles. fadeK here is the value set at
                // the most recent zero crossing, so the taper changes only at crossings.
                wave[i] = ((Math.sin(10.99 * i / (wave.length - 1) - phases[k]) + fade)) * ((127-k*8.5) * fadeK *(Math.abs(levels[k])/4));

                // detecting 0-points
                if (wave[i] == 0
                        || i > 0
                        && ((wave[i - 1] <= 0d && wave[i] >= 0d) || (wave[i - 1] >= 0d && wave[i] <= 0d))) {

                    // fadeK ramps from 0.1 up over the first third, stays 1.0 in the middle and
                    // ramps down over the last third. For example, with size 115, i = 19 gives 19
                    // / 38.33 + 0.1 ≈ 0.6.
                    if (i < size / 3) {
                        fadeK = ((double) i) / (size / 3d) + 0.1;
                    } else if (i >= size / 3 * 2) {
                        fadeK = ((double) (size - i)) / (size / 3d) + 0.1;
                    } else
                        fadeK = 1.0;

                    wave[i] *= fadeK;
                }
            }

            wave = smooth(wave);

            for (int i = 0; i < wave.length; i++) {
                // Clamping keeps the wave inside the ±128 scale used by buildPath(), so it stays
                // within the view height.
                if (wave[i] > 127) // max thresh
                    wave[i] = 127;
                if (wave[i] < -126) // min thresh
                    wave[i] = -126;
            }

            // The first 15% of the buffer is dropped before building the path; for example, 115
            // samples start at index 17, leaving 98.
            Path wPath = buildPath(Arrays.copyOfRange(wave, (int) ((double) wave.length * 0.15), wave.length), filled);

            if (filled)
                strokePaint.setStyle(Style.FILL);
            else
                strokePaint.setStyle(Style.STROKE);

            strokePaint.setStrokeWidth(MiscUtils.dpToPx(1.5f, context));
            strokePaint.setColor(settings.colors[k]);
            strokePaint.setAlpha(144);

            // draw frame
            if (settings.pictureEnabled) {
                glowPaint.setColor(settings.frame);
                canvas.drawPath(wPath, glowPaint);
            }

            canvas.drawPath(wPath, strokePaint);
        }

        // Fifteen lines are drawn only for open, unmirrored waves with lines enabled; otherwise
        // only the band-0 line is drawn.
        int lines = (!filled && settings.lineEnabled) ? 15 : 1;

        // lines animation
        for (int k = 0; k < lines; k++) {
            if (wave == null || wave.length != size)
                wave = new double[size];

            double fadeK = 0.1d;
            for (int i = 0; i < wave.length; i++) {

                // Line k > 0 is shifted by k * 4.396 / 15 and stretched by dividing by 1.2 + k /
                // 15, fanning the lines apart. All lines follow band 0's phase and level.
                wave[i] = Math.sin((k > 0 ? 0.942 : 0.0)
                        + (10.99 * i / (wave.length - 1)
                        + (k > 0 && k < 15 ? k * 4.396 / 15. : k >= 15 ? (40 - k) * 4.396 / 15. : 0.0))
                        / (k > 0 && k < 15 ? (1.2+k/15.)*1.0 : k >= 15 ? (1.2+(40-k)/15.)*1.0 : 1.0)
                        - phases[0]) * (Math.abs(levels[0])/4 * ((127-k*8.5)*fadeK));

                // detecting 0-points
                if (wave[i] == 0
                        || i > 0
                        && ((wave[i - 1] <= 0d && wave[i] >= 0d) || (wave[i - 1] >= 0d && wave[i] <= 0d))) {

                    if (i < size / 3) {
                        fadeK = ((double) i) / (size / 3d) + 0.1;
                    } else if (i >= size / 3 * 2) {
                        fadeK = ((double) (size - i)) / (size / 3d) + 0.1;
                    } else
                        fadeK = 1.0;

                    wave[i] *= fadeK;
                }
            }

            wave = smooth(wave);

            for (int i = 0; i < wave.length; i++) {
                if (wave[i] > 127) // max thresh
                    wave[i] = 127;
                if (wave[i] < -126) // min thresh
                    wave[i] = -126;
            }

            Path wPath = buildPath(Arrays.copyOfRange(wave, (int) ((double) wave.length * 0.15), wave.length), filled);

            if (filled)
                strokePaint.setStyle(Style.FILL);
            else
                strokePaint.setStyle(Style.STROKE);

            // The first line is the main band-0 wave at 2 dp. When filled, it gets the glow frame.
            // Later lines are 2 px wide and coloured from settings.lineWidth.
            if (k == 0) {
                strokePaint.setStrokeWidth(MiscUtils.dpToPx(2f, context));

                if (settings.pictureEnabled && filled) {
                    glowPaint.setColor(settings.frame);
                    canvas.drawPath(wPath, glowPaint);
                }

                strokePaint.setColor(settings.colors[0]);
            } else {
                strokePaint.setStrokeWidth(2);
                strokePaint.setColor(settings.lineWidth);
            }

            // The open main line is fully opaque; the other lines fade slightly with k, for
            // example alpha 125 for k = 1.
            if (k == 0 && !filled)
                strokePaint.setAlpha(255);
            else
                strokePaint.setAlpha(127 - k*2);

            canvas.drawPath(wPath, strokePaint);
        }
    }

    /**
     * Maps each value v to y = height/2 + v * (height/2) / 128, so positive values go down the
     * screen. For example, height 200 and v = 64 give y = 150. The single shared Path is reset and
     * returned, so it is valid only until the next call.
     */
    private Path buildPath(double[] data, boolean closed) {
        path.reset();

        if (data == null || data.length == 0)
            return path;

        // A closed shape starts and ends on the centre line, so filling it shades the area between
        // the wave and the middle.
        Point startAt = closed ? new Point(0, height / 2)
                : new Point(0, (int) (height / 2.0F + (float) data[0]
                * (height / 2.0F) / 128.0F));

        path.moveTo(startAt.x, startAt.y);

        for (int i = 1; i < data.length; i++) {
            // Points after the first sit at width * (i + 1) / n, which skips the x of index 1 and
            // ends exactly at the right edge.
            float x = ((float) width * (float) (i + 1)) / (float) data.length;
            float y = height / 2.0F + (float) data[i]
                    * (height / 2.0F) / 128.0F;

            path.lineTo(x, y);
        }

        if (closed) {
            path.lineTo(width, height / 2);
            path.close();
        }

        return path;
    }
}
