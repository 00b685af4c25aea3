/*
 * Builds a fixed four-stop gradient with alpha 200 and wraps it in a UIGradientSelector, passing
 * null as the third argument.
 */
package com.norberen.surface3dlite;

import android.graphics.Color;

public class BlueSelector {

	public UIGradientSelector getRainbow() {
		int n = 4;
		int alpha = 200;
		// Create array for gradient colors, n colors for middle view, 2 colors
		// for side views
		final int[] gradientColors = new int[n];
		final int[] gradientColorsO = new int[2];

		gradientColors[3] = Color.argb(alpha, 0x27, 0x98, 0xC2);
		gradientColors[2] = Color.argb(alpha, 0x3A, 0x6F, 0xD1);
		gradientColors[1] = Color.argb(alpha, 0x4E, 0x46, 0xE1);
		gradientColors[0] = Color.argb(alpha, 0x61, 0x1C, 0xF0);
		// The two side colors repeat the last and first middle stops, so the side views show the
		// two ends of the gradient.
		gradientColorsO[1] = Color.argb(alpha, 0x27, 0x98, 0xC2);
		gradientColorsO[0] = Color.argb(alpha, 0x61, 0x1C, 0xF0);

		return new UIGradientSelector(gradientColors,
				gradientColorsO, null);

	}
}
