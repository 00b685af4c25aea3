package com.norberen.surface3dlite;

import android.graphics.drawable.StateListDrawable;

public class UIGradientSelector extends StateListDrawable {

	/**
	 * _colors is used for the default state, _fcolors for the focused state
	 * and _pcolors for the pressed state (falls back to _colors when null).
	 */
	public UIGradientSelector(int[] _colors, int[] _fcolors, int[] _pcolors) {
		
		UIGradientDrawable d = new UIGradientDrawable(_colors);		
		UIGradientDrawable f = new UIGradientDrawable(_fcolors);
		UIGradientDrawable p = null;
		if(_pcolors == null)
			p = d;
		else
			p = new UIGradientDrawable(_pcolors);
		
		 
		// States are matched in the order they are added, so focused wins over pressed when both
		// are set.
		addState(new int[]{
						 android.R.attr.state_focused
				 },
				 f);

		addState(new int[]{
						 android.R.attr.state_pressed
				 },
				 p);
		
		// The default gradient applies only when the view is neither pressed nor focused.
		addState(new int[]{
						 -android.R.attr.state_pressed,
						 -android.R.attr.state_focused
				 },
				 d);
	}
	
}
