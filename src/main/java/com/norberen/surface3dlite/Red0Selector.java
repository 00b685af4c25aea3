/*
 * Builds a button selector from four semi-transparent colours sampled from phase-shifted sine
 * waves; the default state uses all four and the focused state runs from the last back to the
 * first.
 */
package com.norberen.surface3dlite;

import android.graphics.Color;

public class Red0Selector {

    public UIGradientSelector getRainbow(){
    	float hueStart = -0.8f;
    	
        int rainbow[] = new int[4];
        
        float hue_range = 0.6f;
        float num = 3.f; // number of colors;
        for (int i=0; i< 4 ; i++){
        	float h = hue_range*(i/num)+hueStart;
            h *= 5.f;
            h = h / 3f;
            double hue = h;
            float x = 0.4961f;
	    	// Amplitude 0.4961 around 0.5, times 256, keeps each channel within 0 to 255.
	    	int red= (int) ((Math.sin(hue-2.9)*x+.5)*256);
	    	int green= (int)((Math.sin(hue-0.9)*x+.5)*256);
	    	int blue = (int) ((Math.sin(hue+1.1)*x+.5)*256);
            rainbow[i] = Color.argb(200, red,green,blue);
        }

        return (new UIGradientSelector(
                rainbow,
                new int[]{
                        rainbow[3],
                        rainbow[0],
                }, null));
    }   
}
