/*
 * Builds a fixed four-stop gradient with alpha 200 and wraps it in a UIGradientSelector, passing
 * null as the third argument.
 */
package com.norberen.surface3dlite;

import android.graphics.Color;

public class GreenSelector {

	public UIGradientSelector getRainbow() {
		int n = 4;
		int alpha = 200;
		// Create array for gradient colors, n colors for middle view, 2 colors
		// for side views
		final int[] gradientColors = new int[n];
		final int[] gradientColorsO = new int[2];

		gradientColors[3] = Color.argb(alpha, 0x7A, 0xD3, 0x3F);
		gradientColors[2] = Color.argb(alpha, 0x54, 0xD4, 0x65);
		gradientColors[1] = Color.argb(alpha, 0x2E, 0xD6, 0x8A);
		gradientColors[0] = Color.argb(alpha, 0x08, 0xD7, 0xAF);
		// The two side colors repeat the last and first middle stops, so the side views show the
		// two ends of the gradient.
		gradientColorsO[1] = Color.argb(alpha, 0x7A, 0xD3, 0x3F);
		gradientColorsO[0] = Color.argb(alpha, 0x08, 0xD7, 0xAF);

		return new UIGradientSelector(gradientColors,
				gradientColorsO, null);

	}
}
