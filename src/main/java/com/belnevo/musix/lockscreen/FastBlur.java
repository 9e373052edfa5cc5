package com.belnevo.musix.lockscreen;

import android.graphics.Bitmap;

/**
 * Stack blur: each pixel becomes a weighted mean of its neighbours within radius, the weight
 * falling off linearly with distance, done as a horizontal and then a vertical pass.
 */
public class FastBlur {

	/**
	 * Returns sentBitmap blurred by radius (at least 1), or null for a radius below 1. With
	 * canReuseInBitmap the given bitmap is blurred in place (it must be mutable); otherwise a copy.
	 */
	public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
		Bitmap bitmap;
		if (canReuseInBitmap) {
			bitmap = sentBitmap;
		} else {
			bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
		if (radius < 1) {
			return null;
		}

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);

		// the weights of one side sum to (radius + 1)^2
		int divsum = (radius + 1) * (radius + 1);
		int[] a = new int[w * h];
		int[] r = new int[w * h];
		int[] g = new int[w * h];
		int[] b = new int[w * h];

		// horizontal pass
		for (int y = 0; y < h; y++) {
			blurLine(pix, y * w, 1, w, radius, divsum, a, r, g, b);
		}
		for (int i = 0; i < pix.length; i++) {
			pix[i] = (a[i] << 24) | (r[i] << 16) | (g[i] << 8) | b[i];
		}
		// vertical pass
		for (int x = 0; x < w; x++) {
			blurLine(pix, x, w, h, radius, divsum, a, r, g, b);
		}
		for (int i = 0; i < pix.length; i++) {
			pix[i] = (a[i] << 24) | (r[i] << 16) | (g[i] << 8) | b[i];
		}

		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Blurs the count pixels starting at start, step apart, into the channel arrays. Pixels past
	 * either end repeat the end pixel.
	 */
	private static void blurLine(int[] pix, int start, int step, int count, int radius, int divsum,
			int[] outA, int[] outR, int[] outG, int[] outB) {
		for (int i = 0; i < count; i++) {
			long sa = 0, sr = 0, sg = 0, sb = 0;
			for (int k = -radius; k <= radius; k++) {
				int j = Math.min(count - 1, Math.max(0, i + k));
				int p = pix[start + j * step];
				int weight = radius + 1 - Math.abs(k);
				sa += ((p >>> 24) & 0xff) * weight;
				sr += ((p >> 16) & 0xff) * weight;
				sg += ((p >> 8) & 0xff) * weight;
				sb += (p & 0xff) * weight;
			}
			int o = start + i * step;
			outA[o] = (int) (sa / divsum);
			outR[o] = (int) (sr / divsum);
			outG[o] = (int) (sg / divsum);
			outB[o] = (int) (sb / divsum);
		}
	}
}
