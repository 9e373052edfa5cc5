/*
 * Holds one simple bar-style preset: a name, five colours, line and picture options, a frame
 * index, and outline, mirror and shadow flags. It can be built from explicit values or from a
 * 13-entry string array.
 */
package com.belnevo.musix.visualizator;

// 保存简单条形样式设置
public class BarSettings {

	String presetName;
	int[] colors = new int[5];

	int lineWidth;
	boolean lineEnabled;
	boolean outlineEnabled;
	boolean shadowEnabled;
	boolean mirrored;
	boolean pictureEnabled;

	int frame;

	/**
	 * The arguments do not follow the field order, so callers must pass selectedFrame sixth. The
	 * colors array is stored as given, not copied.
	 */
	BarSettings(String presetName, int[] colors, boolean lineEnabled,
			int lineWidth, boolean pictureEnabled, int selectedFrame,
			boolean outlineEnabled, boolean mirrored, boolean shadowEnabled) {
		this.presetName = presetName;
		this.colors = colors;
		this.frame = selectedFrame;

		this.lineEnabled = lineEnabled;
		this.lineWidth = lineWidth;
		this.pictureEnabled = pictureEnabled;
		this.frame = selectedFrame;

		this.outlineEnabled = outlineEnabled;
		this.mirrored = mirrored;
		this.shadowEnabled = shadowEnabled;
	}

	BarSettings(String[] prefs) {
		// With null or any length other than 13, the constructor returns early, leaving presetName
		// null, colors a fresh zero array and all other fields at their defaults.
		if (prefs == null || prefs.length != 13) {
			return;
		}
		presetName = prefs[0];
		colors = new int[5];
		// Integer.parseInt throws NumberFormatException on non-numeric entries, while
		// Boolean.parseBoolean gives true only for "true", ignoring case.
		colors[0] = Integer.parseInt(prefs[1]);
		colors[1] = Integer.parseInt(prefs[2]);
		colors[2] = Integer.parseInt(prefs[3]);
		colors[3] = Integer.parseInt(prefs[4]);
		colors[4] = Integer.parseInt(prefs[5]);

		lineEnabled = Boolean.parseBoolean(prefs[6]);
		lineWidth = Integer.parseInt(prefs[7]);
		pictureEnabled = Boolean.parseBoolean(prefs[8]);
		frame = Integer.parseInt(prefs[9]);

		outlineEnabled = Boolean.parseBoolean(prefs[10]);
		mirrored = Boolean.parseBoolean(prefs[11]);
		shadowEnabled = Boolean.parseBoolean(prefs[12]);
	}

}
