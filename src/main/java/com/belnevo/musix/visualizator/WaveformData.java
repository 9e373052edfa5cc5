package com.belnevo.musix.visualizator;

/**
 * Sample waveform for the oscilloscope settings preview: five successive frames of 1024 unsigned
 * 8-bit samples, in the form Visualizer.getWaveForm gives them (128 is the centre line). Frame 4
 * is the newest; the earlier ones are its echoes.
 */
public class WaveformData {

    public static final int FRAME_COUNT = 5;
    public static final int FRAME_SIZE = 1024;

    public static final byte[][] frames = new byte[FRAME_COUNT][FRAME_SIZE];

    static {
        for (int f = 0; f < FRAME_COUNT; f++) {
            // Each frame moves the wave on a little, as a tone does between two captures.
            double shift = f * 0.35;
            for (int i = 0; i < FRAME_SIZE; i++) {
                double t = i * 2 * Math.PI / FRAME_SIZE;
                double v = 0.45 * Math.sin(3 * t + shift)
                        + 0.25 * Math.sin(7 * t + 2 * shift)
                        + 0.12 * Math.sin(19 * t + 3 * shift);
                // Fade in and out at the edges, like a windowed capture.
                v *= Math.sin(Math.PI * i / (FRAME_SIZE - 1));
                frames[f][i] = (byte) (128 + (int) Math.round(v * 127));
            }
        }
    }
}
