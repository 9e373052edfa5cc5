/*
 * A visualizer whose width comes from the height it is given. It loads the settings of the bar,
 * wave and spectrum renderers before running an optional callback.
 */
package com.belnevo.musix.visualizator;

import android.content.Context;
import android.util.AttributeSet;

public class LockScreenVisualizer extends VisualizerViewer {

    public LockScreenVisualizer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    // Uses the height as the width so the view is square.
    @Override
    protected void onMeasure(int i, int j) {
        // Keeps the width's mode: width EXACTLY 500 with height AT_MOST 300 becomes width EXACTLY
        // 300.
        i = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(j), MeasureSpec.getMode(i));
        super.onMeasure(i, j);
    }


    @Override
    protected void connectPlayer(Runnable runnable) {
        barRenderer.loadSettings(this);
        waveRenderer.loadSettings(viewContext, player, this);
        spectrumRenderer.loadSettings(viewContext, player, this);
        // Runs only after all three renderers have loaded their settings.
        if (runnable != null) {
            runnable.run();
        }
    }
}
