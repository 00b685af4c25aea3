/*
 * A full-screen help screen with four collapsible image panels, all hidden at start and shown at
 * most one at a time. The toggle handlers open a panel and collapse the others, and a separate
 * handler opens a store listing. Both the up button and the back key return to MainActivity and
 * finish this screen.
 */
package com.norberen.surface3dlite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

public class HelpActivity extends Activity {

	ListView help_list;
	ImageView content1, content2;
	private int[] helpIds = { R.id.content1, R.id.content2, R.id.content3,
			R.id.content4 };

	private ImageView[] txt_help = new ImageView[4];

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Window features must be requested before setContentView, so this call stays above it.
		getWindow().requestFeature(android.view.Window.FEATURE_ACTION_BAR_OVERLAY);
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#80000000")));
		
		setContentView(R.layout.help);

		// helpIds and txt_help share indexes, so panel i is the view with id helpIds[i]; all four
		// start hidden.
		for (int i = 0; i < helpIds.length; i++) {
			txt_help[i] = (ImageView) findViewById(helpIds[i]);
			if (txt_help[i].getVisibility() == ImageView.VISIBLE) {
				txt_help[i].setVisibility(ImageView.GONE);
			}
		}
	}


	@SuppressWarnings("deprecation")
	private void setBackgroundV16Minus(View view, BitmapDrawable background) {
		view.setBackgroundDrawable(background);
	}

	/**
	 * Go pro
	 */
	public void toggle_gopro(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Opens the store listing through an ACTION_VIEW intent on a market URI.
		intent.setData(Uri.parse("market://details?id=" + "com.norberen.s"));
		startActivity(intent);
	}

	/**
	 * Toggles a content view on click event
	 */
	public void toggle_content1(View v) {
		switch_imview(v, 0);
	}

	public void toggle_content2(View v) {
		switch_imview(v, 1);
	}

	public void toggle_content3(View v) {
		switch_imview(v, 2);
	}

	public void toggle_content4(View v) {
		switch_imview(v, 3);
	}

	/**
	 * index must be 0 to 3. Every other panel that is shown is collapsed first. The chosen panel
	 * then flips: it collapses if shown, and otherwise is made visible before slide_down runs on
	 * it.
	 */
	public void switch_imview(View v, int index) {
		for (int i = 0; i < helpIds.length; i++) {
			if (i != index && txt_help[i].isShown()) {
				Fx.slide_up(this, txt_help[i]);
				txt_help[i].setVisibility(ImageView.GONE);
			}
		}
		if (txt_help[index].isShown()) {
			Fx.slide_up(this, txt_help[index]);
			txt_help[index].setVisibility(ImageView.GONE);
		} else {
			txt_help[index].setVisibility(ImageView.VISIBLE);
			Fx.slide_down(this, txt_help[index]);
		}
	}


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	backtoMain();
                return true;

            default:  
                return super.onOptionsItemSelected(item);
        }
    }



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled here. Other keys, such as volume, keep the default handling.
		boolean handled = super.onKeyDown(keyCode, event);
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			backtoMain();
			handled = true;
			break;

		default:
			break;
		}
		return handled;
	}
	
	public void backtoMain(){
		// finish drops this activity from the back stack after MainActivity is started.
		Intent i = new Intent(this, MainActivity.class);			
		startActivity(i);
		finish();
	}
}
