package com.belnevo.musix.visualizator;

/**
 * The spectrum style in use, shared by the spectrum settings (which write it when they close) and
 * BarRenderer (which loads it from the selected preset row and draws with it). The defaults are
 * those of the "Default" preset row.
 */
public class VisualizerConfig {
    // Colours 1-5 of the bars and colour 6 of the peaks (columns mColor1..mColor6)
    public static int[] colors = {-16711896, -33024, -256, -33024, -51968, -32768};
    // Gradient along the bar (Grad_Stoub)
    public static boolean gradientStroke = true;
    // Gradient over the whole width instead of per bar (Probil_Grad)
    public static boolean gradientShift = true;
    // Segment height of stacked bars (Rect_Line); 0 draws solid bars
    public static int rectLine = 0;
    // Stacked segments instead of solid bars: rectLine > 5
    public static boolean wideLines = false;
    // Number of bars (colsNumber - 1)
    public static int columns = 30;
    // Alpha of the preview (mAlfa)
    public static int alpha = 229;
    // Peaks drawn in colour 6 (Pic_True)
    public static boolean picture = false;
    // Colours 1-5 used (ColorTrue1..ColorTrue5)
    public static boolean useColor1 = false, useColor2 = false, useColor3 = true,
            useColor4 = true, useColor5 = true;
}
