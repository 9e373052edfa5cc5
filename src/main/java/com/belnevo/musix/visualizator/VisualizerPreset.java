/*
 * Holds one visualizer preset: a name, bar count, color, speed, smoothing and four style flags. It
 * is built either from separate values or from a nine-element string array.
 */
package com.belnevo.musix.visualizator;

public class VisualizerPreset {
    String name;
    int barCount;
    int barColor;
    int speed;
    int smoothing;
    boolean glow;
    boolean wavy;
    boolean mirror;
    boolean gradient;

    public VisualizerPreset(String name, int barCount,int barColor,boolean glow, boolean mirror, int speed, int smoothing, boolean wavy, boolean gradient) {
        this.name = name;
        this.barCount = barCount;
        this.barColor = barColor;
        this.speed = speed;
        this.smoothing = smoothing;
        this.glow = glow;
        this.wavy = wavy;
        this.mirror = mirror;
        this.gradient = gradient;
    }

    public VisualizerPreset(String presetData[]) {
        // The array order is name, barCount, barColor, speed, smoothing, glow, mirror, wavy,
        // gradient. A null array or any other length leaves every field at its default. A
        // non-numeric number field throws NumberFormatException.
        if(presetData != null && presetData.length == 9) {
            this.name = presetData[0];
            this.barCount = Integer.parseInt(presetData[1]);
            this.barColor = Integer.parseInt(presetData[2]);
            this.speed = Integer.parseInt(presetData[3]);
            this.smoothing = Integer.parseInt(presetData[4]);
            this.glow = Boolean.parseBoolean(presetData[5]);
            this.wavy = Boolean.parseBoolean(presetData[7]);
            this.mirror = Boolean.parseBoolean(presetData[6]);
            this.gradient = Boolean.parseBoolean(presetData[8]);
        }
    }


}
