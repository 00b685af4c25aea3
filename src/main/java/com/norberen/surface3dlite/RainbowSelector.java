/*
 * Builds one fixed gradient of four colours, all at alpha 200, and wraps it in a
 * UIGradientSelector along with a two-colour endpoint array.
 */
package com.norberen.surface3dlite;

import android.graphics.Color;

public class RainbowSelector {
	public RainbowSelector() {
	}

	public UIGradientSelector getRainbow() {
		// Purple
		// Cyan
		// A: 00 - ff (0 - 255)
		// R: 00 - ff (0 - 255)
		// G: 00 - ff (0 - 255)
		// B: 00 - ff (0 - 255)

		int[] gradient = { Color.argb(200, 97, 28, 240),
				Color.argb(200, 8, 215, 175), Color.argb(200, 181, 210, 6),
				Color.argb(200, 237, 24, 104) };
		// The endpoints repeat the first and last gradient colours, so both ends of the gradient
		// match them.
		int[] endpoints = { Color.argb(200, 97, 28, 240),
				Color.argb(200, 237, 24, 104) };
		return new UIGradientSelector(gradient, endpoints, null);
	}
}
