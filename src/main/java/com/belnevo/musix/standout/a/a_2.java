package com.belnevo.musix.standout.a;

/**
 * Window flags returned from StandOutWindow.a(int) (the flags of the StandOut floating-window
 * framework, same bits).
 */
public class a_2 {
	/** The window moves when its body is dragged. */
	public static final int f = 1 << 5;
	/** Resizing keeps the window's aspect ratio. */
	public static final int k = 1 << 10;
	/** Two fingers may resize the window. */
	public static final int l = 1 << 11;
	/** The window never takes input focus. */
	public static final int m = 1 << 12;
	/** No focus indicator is drawn around the window. */
	public static final int n = 1 << 13;
	/** The framework's compatibility fixes are not applied. */
	public static final int o = 1 << 14;
}
