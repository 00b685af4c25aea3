package com.norberen.surface3dlite;

import android.graphics.Color;

/**
 * Same sine sampling as Blue0Selector, starting at h = 1.5 instead of 0.5.
 */
public class Green0Selector {

	public UIGradientSelector getRainbow() {
		int n = 4;
		int alpha = 200;
		// Create array for gradient colors, n colors for middle view, 2 colors
		// for side views
		final int[] gradientColors = new int[n];
		final int[] gradientColorsO = new int[2];

		// Fill the color array with colors sampled along a sine rainbow
		float h = 1.5f, dh = 0.6f;
		for (int i = 0; i < n; i++) {
			// Angle runs from 1.5 * 5/3 = 2.5 at i=0 to 2.1 * 5/3 = 3.5 at i=3.
			double angle = (h + i / (float) (n - 1) * dh) * 2.0f * 2.5f
					/ 3f;
			// 256 * (0.5 ± 0.4961) stays within about 1..255, so each channel fits in one byte.
			int red = (int) (256 * (0.5 + 0.4961f * Math.sin(angle - 2.9)));
			int green = (int) (256 * (0.5 + 0.4961f * Math.sin(angle - 0.9)));
			int blue = (int) (256 * (0.5 + 0.4961f * Math.sin(angle + 1.1)));
			int color = Color.argb(alpha, red, green, blue);
			gradientColors[i] = color;
		}
		// The side colours are the gradient's end stops, so n must stay at least 4.
		gradientColorsO[1] = gradientColors[3];
		gradientColorsO[0] = gradientColors[0];

		return new UIGradientSelector(gradientColors,
				gradientColorsO, null);

	}
}
