/*
 * A KeyboardView that lets the standard key drawing run, then paints translucent backgrounds over
 * keys other than space, lowercase letters and digits, and labels the done key with a string
 * resource. The two animation helpers attach a listener to a given animation so that the view's
 * visibility changes only when that animation ends.
 */
package com.norberen.surface3dlite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.Animation;

import java.util.List;

public class CustomKeyboardView extends KeyboardView {

	/**
	 * Field initializers run after the superclass constructor, so getContext already returns the
	 * constructing context here.
	 */
	Context context = this.getContext();

	public CustomKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	public void onDraw(Canvas canvas) {	
		// The default keys are drawn first, so the overlay below lands on top of them.
		super.onDraw(canvas);
		if(this.getKeyboard() == null) return;
		int size = 16;

		// Above Honeycomb the view switches to a software layer and uses the larger text size 26;
		// older versions keep 16.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			this.setLayerType(LAYER_TYPE_SOFTWARE, null);
			size = 26;
		}

		List<Keyboard.Key> keys = this.getKeyboard().getKeys();
		Paint textPaint = new Paint();
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTypeface(Typeface.MONOSPACE);
		textPaint.setShadowLayer(1.5f, 1.5f, 1.5f, this.getResources().getColor(R.color.dark_gray));
		textPaint.setFakeBoldText(true);
		textPaint.setTextSize(size);
		textPaint.setColor(this.getResources().getColor(R.color.white));
		
		for (Keyboard.Key key : keys) {

			int code = (key.codes[0]);
			// Code 32, the space character, gets no overlay.
			if (code == 32){
				continue;
			}
			// Set per key, so only the done key gets alpha 100 and key_background1.
			int alpha = 45;
			int id = R.drawable.key_background2;

			if (key.codes[0] == Keyboard.KEYCODE_DONE) {
				alpha = 100;
				id = R.drawable.key_background1;
			}

			// letters and digits keep the default key background
			if( !((code >= 'a') && (code <= 'z')) && !((code >= '0') && (code <= '9')))
			{
				
				Drawable dr = context.getResources().getDrawable(id);
				dr.setBounds(key.x,key.y,key.x+key.width,key.y+key.height);
				dr.setAlpha(alpha);
	
				dr.draw(canvas);
			}

			if (key.codes[0] == Keyboard.KEYCODE_DONE) {
				// drawText treats y as the baseline, so shifting it down by a sixth of the key
				// height roughly centers the label; for a 60-pixel key the baseline sits 40 pixels
				// below the key top.
				int dy = key.height / 6;
				canvas.drawText(this.getResources().getString(R.string.go),
	                    key.x + key.width / 2,
	                    key.y + key.height / 2 + dy,
	                    textPaint);
			}

		}
	}

	public void showWithAnimation(Animation animation){
	    // This replaces any listener already on the animation; the view becomes visible only once
	    // the animation ends.
	    animation.setAnimationListener(new Animation.AnimationListener(){
	        public void onAnimationEnd(Animation animation) {
	            setVisibility(VISIBLE);
	        }

	        public void onAnimationRepeat(Animation animation) {}
	        public void onAnimationStart(Animation animation) {}
	    });
	    this.setAnimation(animation);
	}

	public void hideWithAnimation(Animation animation){
	    animation.setAnimationListener(new Animation.AnimationListener(){
	        public void onAnimationEnd(Animation animation) {
	            setVisibility(GONE);
	        }

	        public void onAnimationRepeat(Animation animation) {}
	        public void onAnimationStart(Animation animation) {}
	    });
	    this.setAnimation(animation);
	}

}
