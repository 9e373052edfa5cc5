/*
 * Turns byte-pair spectrum frames into animated vertical bars, with optional falling peak caps, on
 * an Android Canvas. loadSettings or reloadSettings copies one preset row from the media database
 * into the static VisualizerConfig fields. setupPaints then builds the colour array, shader and
 * bar width from that config and the size given to setViewSize. drawBars uses all of this state on
 * each frame. Calls must run in this order, because drawBars returns at once while barCount is
 * still zero. Per-bar height and peak arrays carry the animation from one frame to the next.
 */
package com.belnevo.musix.visualizator;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.database.MediaDatabase;
import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.preference.CachedPrefs;
import com.belnevo.musix.preference.CachedSettings;

import java.util.ArrayList;

// 负责绘制简单条形样式
public class BarRenderer {
    private Context context;

    /**
     * Per-bar arrays that hold top y coordinates, so a smaller value means a taller bar;
     * peakSpeeds holds each cap's fall speed. They are reallocated whenever barCount changes.
     */
    private float[] barHeights, prevHeights, peakHeights, peakSpeeds;
    float[] spectrum;

    private int viewHeight = 0, barAreaWidth = 0, barCount = 0;
    private LinearGradient gradient;
    public Paint barPaint = new Paint(), peakPaint = new Paint();
    /**
     * Set to false by setupPaints and true at the end of drawBars, so the first frame after new
     * settings seeds prevHeights and peakHeights instead of easing from stale values.
     */
    private boolean historyValid = false;
    private int[] gradientColors;
    private GradientDrawable gradientDrawable;
    /**
     * Horizontal space taken out of the view width, half on each side, so the bars stay centred.
     */
    private float siftMargin;
    private float barWidth = 0f;
    int sampleStep;
    float drawX = 0f;
    float fallDistance = 0;
    Handler handler;

    // 频谱历史帧，用于平均
    ArrayList<float[]> spectrumHistory = new ArrayList<float[]>();

    BarRenderer(Context c) {
        context = c;
        siftMargin = context.getResources().getDimension(ResourceHelper.getDimenId("vis_lock_sift"));
    }

    /**
     * The bar area is the view width minus the margin, which is used later for barWidth.
     */
    void setViewSize(int w, int h) {
        viewHeight = h;
        barAreaWidth = w - (int)siftMargin;
    }

    /**
     * Picks a preset row, either from the bound player or from the stored preference, and copies
     * its columns into VisualizerConfig. Within 60 seconds of
     * VisualizerSettingsFragment2.lastDestroyedMillis it schedules a delayed check and leaves the
     * config unchanged.
     */
    void loadSettings(VisualizerViewer visualizerViewer) {
        Cursor curs = MediaDatabase.getInstance(context)
                .getVisualizatorPresets();
        int savedPreset = CachedPrefs.getInstance(context)
                .getInt("vs_settings_position", 1);
        int preset = savedPreset;
        if (visualizerViewer.player != null) {
            try {
                // Bit 0x40 is cleared from the player's value here, so pendingVisualizer below can
                // only come from the stored preference.
                preset = visualizerViewer.player
                        .loadVisualizerSettings(0)
                        & ~0x40;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        boolean pendingVisualizer = (preset & 0x40) > 0;
        preset &= ~0x40;
        // 距 lastDestroyedMillis 未满 60 秒时延后处理
        if (preset > curs.getCount() || !FragmentPlayer.pendingFlag
                || VisualizerSettingsFragment2.lastDestroyedMillis
                + 60000L > System
                .currentTimeMillis()) {
            if (VisualizerSettingsFragment2.lastDestroyedMillis
                    + 60000L > System
                    .currentTimeMillis()) {
                // A non-null handler means a check is already scheduled, which keeps repeated
                // calls from queuing duplicate runnables.
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                    final VisualizerViewer visualizer = visualizerViewer;
                    // The delay is the time left in the window. For example, if the fragment was
                    // destroyed 45000 ms ago, the delay is 60000 - 45000 = 15000 ms.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (VisualizerSettingsFragment2.lastDestroyedMillis
                                    + 60000L <= System
                                    .currentTimeMillis()) {
                                // Once the window has passed and the flag is still false, the
                                // viewer's data is cleared, a message is shown only if the
                                // activity is resumed, and preset 1 is written to both the
                                // preferences and the player.
                                if (!FragmentPlayer.pendingFlag) {
                                    visualizer.updateData(null);
                                    if (MainActivity.resumed) {
                                        MainActivity
                                                .showMessage(ResourceHelper
                                                        .getStringId("dialog_pro_only_visualiser"));
                                    }
                                    CachedPrefs
                                            .getInstance(
                                                    MainActivity.currentActivity)
                                            .putInt(
                                                    "vs_settings_position",
                                                    1);
                                    CachedPrefs.getInstance(
                                            MainActivity.currentActivity)
                                            .flush();
                                    if (visualizer.player != null) {
                                        try {
                                            visualizer.player
                                                    .saveVisualizerSettings(
                                                            1,
                                                            0);
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // Clearing the handler lets a later loadSettings call schedule a
                                // new check.
                                handler = null;
                            } else {
                                // If the runnable fires early, it reposts itself for the remaining
                                // time rather than acting.
                                handler
                                        .postDelayed(
                                                this,
                                                VisualizerSettingsFragment2.lastDestroyedMillis
                                                        - System.currentTimeMillis()
                                                        + 60000L);
                            }
                        }
                    }, VisualizerSettingsFragment2.lastDestroyedMillis
                            - System.currentTimeMillis()
                            + 60000L);
                }
                // The cursor must be closed on this early-return path too, because the code that
                // normally closes it is skipped.
                curs.close();
                return;
            } else if (pendingVisualizer) {
                // Resets the stored preset to 1 when the stored value carried bit 0x40.
                CachedPrefs.getInstance(context).putInt(
                        "vs_settings_position",
                        1);
                CachedPrefs.getInstance(context).flush();
            }
            preset = 1;
        }
        // Cursor positions are zero-based, so preset 1 is the second row. If moveToPosition fails,
        // for example when preset equals the row count, VisualizerConfig keeps its previous
        // values.
        if (curs.moveToPosition(preset)) {
            VisualizerConfig.gradientStroke = curs.getInt(
                    curs.getColumnIndex("Grad_Stoub")) == 1;
            VisualizerConfig.gradientShift = curs.getInt(
                    curs.getColumnIndex("Probil_Grad")) == 1;
            VisualizerConfig.rectLine = curs.getInt(curs
                    .getColumnIndex("Rect_Line"));
            // Bars are drawn as stacked segments only when the segment height is greater than 5.
            VisualizerConfig.wideLines = VisualizerConfig.rectLine - 5 > 0;
            // The stored column count is reduced by one before it becomes the bar count.
            VisualizerConfig.columns = curs.getInt(curs
                    .getColumnIndex("colsNumber")) - 1;
            VisualizerConfig.colors[0] = curs.getInt(curs
                    .getColumnIndex("mColor1"));
            VisualizerConfig.colors[1] = curs.getInt(curs
                    .getColumnIndex("mColor2"));
            VisualizerConfig.colors[2] = curs.getInt(curs
                    .getColumnIndex("mColor3"));
            VisualizerConfig.colors[3] = curs.getInt(curs
                    .getColumnIndex("mColor4"));
            VisualizerConfig.colors[4] = curs.getInt(curs
                    .getColumnIndex("mColor5"));
            VisualizerConfig.colors[5] = curs.getInt(curs
                    .getColumnIndex("mColor6"));
            VisualizerConfig.alpha = curs.getInt(curs
                    .getColumnIndex("mAlfa"));
            VisualizerConfig.picture = curs.getInt(curs
                    .getColumnIndex("Pic_True")) == 1;
            VisualizerConfig.useColor1 = curs.getInt(curs
                    .getColumnIndex("ColorTrue1")) == 1;
            VisualizerConfig.useColor2 = curs.getInt(curs
                    .getColumnIndex("ColorTrue2")) == 1;
            VisualizerConfig.useColor3 = curs.getInt(curs
                    .getColumnIndex("ColorTrue3")) == 1;
            VisualizerConfig.useColor4 = curs.getInt(curs
                    .getColumnIndex("ColorTrue4")) == 1;
            VisualizerConfig.useColor5 = curs.getInt(curs
                    .getColumnIndex("ColorTrue5")) == 1;
        }
        curs.close();
    }

    /**
     * Does the same row copy as loadSettings but without the 60-second delay or any preference
     * writes. It reads from CachedSettings and clears bit 0x40 from both sources.
     */
    void reloadSettings(VisualizerViewer visualizerViewer) {
        Cursor curs = MediaDatabase.getInstance(context)
                .getVisualizatorPresets();
        int savedPreset = CachedSettings.getInstance(context).getInt(
                "vs_settings_position",
                1)
                & ~0x40;
        int preset = savedPreset;
        if (visualizerViewer.player != null) {
            try {
                preset = visualizerViewer.player
                        .loadVisualizerSettings(0)
                        & ~0x40;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Falls back to the second row when the index is out of range or
        // FragmentPlayer.pendingFlag is false.
        if (preset > curs.getCount() || !FragmentPlayer.pendingFlag) {
            preset = 1;
        }
        if (curs.moveToPosition(preset)) {
            VisualizerConfig.gradientStroke = curs.getInt(
                    curs.getColumnIndex("Grad_Stoub")) == 1;
            VisualizerConfig.gradientShift = curs.getInt(
                    curs.getColumnIndex("Probil_Grad")) == 1;
            VisualizerConfig.rectLine = curs.getInt(curs
                    .getColumnIndex("Rect_Line"));
            VisualizerConfig.wideLines = VisualizerConfig.rectLine - 5 > 0;
            VisualizerConfig.columns = curs.getInt(curs
                    .getColumnIndex("colsNumber")) - 1;
            VisualizerConfig.colors[0] = curs.getInt(curs
                    .getColumnIndex("mColor1"));
            VisualizerConfig.colors[1] = curs.getInt(curs
                    .getColumnIndex("mColor2"));
            VisualizerConfig.colors[2] = curs.getInt(curs
                    .getColumnIndex("mColor3"));
            VisualizerConfig.colors[3] = curs.getInt(curs
                    .getColumnIndex("mColor4"));
            VisualizerConfig.colors[4] = curs.getInt(curs
                    .getColumnIndex("mColor5"));
            VisualizerConfig.colors[5] = curs.getInt(curs
                    .getColumnIndex("mColor6"));
            VisualizerConfig.alpha = curs.getInt(curs
                    .getColumnIndex("mAlfa"));
            VisualizerConfig.picture = curs.getInt(curs
                    .getColumnIndex("Pic_True")) == 1;
            VisualizerConfig.useColor1 = curs.getInt(curs
                    .getColumnIndex("ColorTrue1")) == 1;
            VisualizerConfig.useColor2 = curs.getInt(curs
                    .getColumnIndex("ColorTrue2")) == 1;
            VisualizerConfig.useColor3 = curs.getInt(curs
                    .getColumnIndex("ColorTrue3")) == 1;
            VisualizerConfig.useColor4 = curs.getInt(curs
                    .getColumnIndex("ColorTrue4")) == 1;
            VisualizerConfig.useColor5 = curs.getInt(curs
                    .getColumnIndex("ColorTrue5")) == 1;
        }
        curs.close();
    }

    /**
     * Must run after setViewSize and after a settings load, because the gradient uses viewHeight
     * and barWidth uses barAreaWidth and columns.
     */
    void setupPaints(boolean inPreview) {
        historyValid = false; // 参数可能已变化，重置历史
        barCount = VisualizerConfig.columns;
        // Preset alpha is applied only in preview; otherwise every colour is fully opaque.
        int alpha = (inPreview ? VisualizerConfig.alpha : 255);
        int colorsCount = 0;
        if (VisualizerConfig.useColor1) {
            colorsCount++;
        }
        if (VisualizerConfig.useColor2) {
            colorsCount++;
        }
        if (VisualizerConfig.useColor3) {
            colorsCount++;
        }
        if (VisualizerConfig.useColor4) {
            colorsCount++;
        }
        if (VisualizerConfig.useColor5) {
            colorsCount++;
        }
        // Only the enabled colours 1 to 5 are kept, in order. LinearGradient throws
        // IllegalArgumentException when given fewer than two colours, so at least two must be
        // enabled.
        gradientColors = new int[colorsCount];
        int index = 0;
        if (VisualizerConfig.useColor1) {
            gradientColors[index++] = Color.argb(alpha,
                    Color.red(VisualizerConfig.colors[0]),
                    Color.green(VisualizerConfig.colors[0]),
                    Color.blue(VisualizerConfig.colors[0]));
        }
        if (VisualizerConfig.useColor2) {
            gradientColors[index++] = Color.argb(alpha,
                    Color.red(VisualizerConfig.colors[1]),
                    Color.green(VisualizerConfig.colors[1]),
                    Color.blue(VisualizerConfig.colors[1]));
        }
        if (VisualizerConfig.useColor3) {
            gradientColors[index++] = Color.argb(alpha,
                    Color.red(VisualizerConfig.colors[2]),
                    Color.green(VisualizerConfig.colors[2]),
                    Color.blue(VisualizerConfig.colors[2]));
        }
        if (VisualizerConfig.useColor4) {
            gradientColors[index++] = Color.argb(alpha,
                    Color.red(VisualizerConfig.colors[3]),
                    Color.green(VisualizerConfig.colors[3]),
                    Color.blue(VisualizerConfig.colors[3]));
        }
        if (VisualizerConfig.useColor5) {
            gradientColors[index++] = Color.argb(alpha,
                    Color.red(VisualizerConfig.colors[4]),
                    Color.green(VisualizerConfig.colors[4]),
                    Color.blue(VisualizerConfig.colors[4]));
        }

        barPaint = null;
        barPaint = new Paint();
        barPaint.setAntiAlias(false);

        // 颜色范围
        gradient = new LinearGradient(0, viewHeight / 2, 0, viewHeight,
                gradientColors, null, Shader.TileMode.CLAMP);

        barPaint.setDither(true);
        barPaint.setShader(gradient);

        // With gradientShift, 3 px of each slot becomes a gap that drawBars adds back after each
        // bar. For example, 600 px across 30 bars gives 20 px bars, or 17 px bars plus a 3 px gap.
        if (VisualizerConfig.gradientShift) {
            barWidth = (float)barAreaWidth / barCount - 3;
        } else {
            barWidth = (float)barAreaWidth / barCount;
        }

        if (VisualizerConfig.picture) {
            // The peak colour comes from the sixth preset colour with its alpha dropped, so the
            // cap is opaque.
            peakPaint.setColor(Color.rgb(Color.red(VisualizerConfig.colors[5]),
                    Color.green(VisualizerConfig.colors[5]),
                    Color.blue(VisualizerConfig.colors[5])));
        }

        // This drawable is used for solid bars when gradientStroke is on, so each bar carries the
        // full gradient over its own height.
        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                gradientColors);

    }

    /**
     * Each call advances the animation by one frame, so frame rate affects easing speed and peak
     * fall speed.
     */
    void drawBars(Canvas canvas, byte[] bytes) {

        if (barCount == 0) {
            return;
        }

        // Resetting drawX first makes each frame start at the left margin.
        drawX = siftMargin / 2;

        if (bytes == null || bytes.length < 2) {
            return;
        }

        if (barHeights == null || barHeights.length != barCount) {
            barHeights = new float[barCount];
            prevHeights = new float[barCount];
            peakHeights = new float[barCount];
            peakSpeeds = new float[barCount];
        }

        // 原始幅度
        spectrum = new float[bytes.length / 2];
        // Each pair of bytes becomes a squared magnitude, with its natural log taken only when
        // positive, so silence stays 0. For example, the bytes 3 and 4 give 9 + 16 = 25 and ln 25
        // ≈ 3.22.
        for (int i = 0; i < spectrum.length; i++) {
            spectrum[i] = (bytes[i * 2] * bytes[i * 2] + bytes[i * 2 + 1]
                    * bytes[i * 2 + 1]);
            if (spectrum[i] > 0) {
                spectrum[i] = (float)Math.log(spectrum[i]);
            }
        }

        // 相邻频点小平滑
        for (int i = 0; i < spectrum.length - 1; i++) {
            // This averages each bin with its right neighbour, which has not been modified yet in
            // this pass. Zero bins are left untouched.
            if (spectrum[i] > 0 && spectrum[i + 1] > 0) {
                spectrum[i] = (spectrum[i] + spectrum[i + 1]) / 2;
            }
        }

        // 历史平均（窗口=2）
        spectrumHistory.add(spectrum);
        // Only the last two frames are kept, so every bin is the mean of this frame and the one
        // before it.
        if (spectrumHistory.size() > 2) {
            spectrumHistory.remove(0);
        }
        float[] smoothSpectrum = new float[spectrum.length];
        for (int i = 0; i < smoothSpectrum.length; i++) {
            float sum = 0;
            for (int h = 0; h < spectrumHistory.size(); h++) {
                sum += spectrumHistory.get(h)[i];
            }
            smoothSpectrum[i] = sum / spectrumHistory.size();
        }

        // 抽样步长
        sampleStep = bytes.length / (barCount * 6);

        for (int i = 0; i < barCount; i++) {
            fallDistance = 0;

            // The log magnitude is scaled so that a value of 8 fills the full view height.
            barHeights[i] = smoothSpectrum[i * sampleStep + 20]
                    * viewHeight / 8.0f;

            // The first third of the bars, at the low-bin end, is damped to 80%.
            if (i < barCount / 3) {
                barHeights[i] *= 0.8;
            }

            // The height is converted to a top y coordinate. For example, with viewHeight 400 and
            // a value of 4, the height is 200 and the top is 400 - 200 - 10 = 190.
            barHeights[i] = viewHeight - barHeights[i] - 10;

            // The top is clamped at 20% of the view height, so no bar reaches the upper fifth of
            // the view.
            if (barHeights[i] < viewHeight * 0.2) {
                barHeights[i] = (float)(viewHeight * 0.2);
            }

            // 初始化历史
            if (!historyValid) {
                prevHeights[i] = barHeights[i];
                peakHeights[i] = barHeights[i];
            }

            // 条形升高时每帧靠近目标 1/5
            if (prevHeights[i] > barHeights[i]) {
                barHeights[i] = prevHeights[i] - (prevHeights[i] - barHeights[i]) / 5.0f;
                fallDistance = prevHeights[i] - barHeights[i];
            }

            // 条形降低时每帧靠近目标 1/8
            if (prevHeights[i] < barHeights[i]) {
                // A top that moves down is eased 1/8 of the way per frame. For example, from 200
                // toward 280 it becomes 210, so bars fall more slowly than they rise.
                barHeights[i] = prevHeights[i] + (barHeights[i] - prevHeights[i]) / 8.0f;
            }

            prevHeights[i] = barHeights[i];

            if (VisualizerConfig.wideLines) {
                if (VisualizerConfig.gradientStroke) {// 渐变
                    gradient = new LinearGradient(drawX, barHeights[i] - 10,
                            drawX, viewHeight, gradientColors, null,
                            Shader.TileMode.CLAMP);

                    barPaint.setDither(true);
                    barPaint.setShader(gradient);
                }

                // Segments of rectLine px with 2 px gaps are stacked from the bottom while their
                // lower edge stays below the bar top.
                for (int j = viewHeight; barHeights[i] < j; j -= VisualizerConfig.rectLine + 2) {
                    canvas.drawRect(drawX, j - VisualizerConfig.rectLine,
                            drawX + barWidth, j, barPaint);
                }
            } else {
                if (VisualizerConfig.gradientStroke) {// 渐变
                    gradientDrawable.setBounds((int)drawX,
                            (int)barHeights[i] - 10, (int)(drawX + barWidth),
                            viewHeight);
                    gradientDrawable.draw(canvas);
                } else {
                    canvas.drawRect(drawX, barHeights[i] - 10, drawX + barWidth,
                            viewHeight, barPaint);
                }
            }

            if (VisualizerConfig.picture) {
                // When the bar top comes within 20 px of the cap, the cap jumps to the bar top
                // minus this frame's rise and its speed resets. Otherwise the cap falls by 1.2
                // times its speed, which grows by one each frame, so it moves 0, 1.2, 2.4 px and
                // so on.
                if (peakHeights[i] + 20 > barHeights[i]) {
                    peakHeights[i] = barHeights[i] - fallDistance;
                    peakSpeeds[i] = 0;
                } else {
                    peakHeights[i] = (float)(peakHeights[i] + 1.2 * peakSpeeds[i]);
                }
                // The cap is a 2 px strip drawn 20 to 22 px above peakHeights.
                canvas.drawRect(drawX, peakHeights[i] - 22, drawX + barWidth,
                        peakHeights[i] - 20, peakPaint);
                peakSpeeds[i] += 1;
            }

            drawX += barWidth;
            if (VisualizerConfig.gradientShift) {
                drawX += 3;
            }

        }

        historyValid = true; // 首帧后才启用历史
    }

}
