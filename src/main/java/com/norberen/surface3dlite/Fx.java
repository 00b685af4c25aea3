package com.norberen.surface3dlite;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * Slide animations for views that are hidden (slide_up) or shown (slide_down).
 */
public class Fx {
	public static void slide_up(Context ctx, View v) {
		v.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.slide_up));
	}

	public static void slide_down(Context ctx, View v) {
		v.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.slide_down));
	}
}
