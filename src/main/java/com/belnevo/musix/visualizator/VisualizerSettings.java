/*
 * Holds one visualizer configuration as a plain mutable bean: a name, several integer settings and
 * a set of on/off flags. Each field is read and written only through its own getter and setter,
 * with no checks, derived values or links between fields.
 */
package com.belnevo.musix.visualizator;

public class VisualizerSettings {

	/**
	 * Stays null until setName is called, so readers of getName must allow for null.
	 */
	private String name;
	/**
	 * Stored as a bare int; no set of allowed modes is checked here, so any int value is accepted.
	 */
	private int mode;
	private boolean enabled;
	private boolean inverted;
	/**
	 * The bar count, width and gap are accepted as given, including zero or negative values, and
	 * each is 0 until set.
	 */
	private int barCount;
	private int barWidth;
	private int barGap;
	private int fadeSpeed;
	/**
	 * The minimum and maximum levels are set independently, and nothing here keeps minLevel at or
	 * below maxLevel, so callers must keep them ordered.
	 */
	private int minLevel;
	private int maxLevel;
	private int colorIndex;
	private int sensitivity;
	/**
	 * Every boolean flag starts false, so a new instance reports not enabled and not visible until
	 * setEnabled(true) and setVisible(true) are called.
	 */
	private boolean showPeaks;
	private boolean smoothing;
	private boolean filled;
	private boolean animated;
	private boolean looping;
	private boolean visible;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	
	public int getMode() {
		return mode;
	}

	
	public void setMode(int mode) {
		this.mode = mode;
	}

	
	public boolean isEnabled() {
		return enabled;
	}

	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	
	public boolean isInverted() {
		return inverted;
	}

	
	public void setInverted(boolean inverted) {
		this.inverted = inverted;
	}

	
	public int getBarCount() {
		return barCount;
	}

	
	public void setBarCount(int barCount) {
		this.barCount = barCount;
	}

	
	public int getBarWidth() {
		return barWidth;
	}

	
	public void setBarWidth(int barWidth) {
		this.barWidth = barWidth;
	}

	
	public int getBarGap() {
		return barGap;
	}

	
	public void setBarGap(int barGap) {
		this.barGap = barGap;
	}

	
	public int getFadeSpeed() {
		return fadeSpeed;
	}

	
	public void setFadeSpeed(int fadeSpeed) {
		this.fadeSpeed = fadeSpeed;
	}

	
	public int getMinLevel() {
		return minLevel;
	}

	
	public void setMinLevel(int minLevel) {
		this.minLevel = minLevel;
	}

	
	public int getMaxLevel() {
		return maxLevel;
	}

	
	public void setMaxLevel(int maxLevel) {
		this.maxLevel = maxLevel;
	}

	
	public int getColorIndex() {
		return colorIndex;
	}

	
	public void setColorIndex(int colorIndex) {
		this.colorIndex = colorIndex;
	}

	
	public int getSensitivity() {
		return sensitivity;
	}

	
	public void setSensitivity(int sensitivity) {
		this.sensitivity = sensitivity;
	}

	
	public boolean isShowPeaks() {
		return showPeaks;
	}

	
	public void setShowPeaks(boolean showPeaks) {
		this.showPeaks = showPeaks;
	}

	
	public boolean isSmoothing() {
		return smoothing;
	}

	
	public void setSmoothing(boolean smoothing) {
		this.smoothing = smoothing;
	}

	
	public boolean isFilled() {
		return filled;
	}

	
	public void setFilled(boolean filled) {
		this.filled = filled;
	}

	
	public boolean isAnimated() {
		return animated;
	}

	
	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	
	public boolean isLooping() {
		return looping;
	}

	
	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	
	public boolean isVisible() {
		return visible;
	}

	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	
}
