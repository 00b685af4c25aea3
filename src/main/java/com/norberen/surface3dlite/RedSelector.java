/*
 * Builds a button selector from four fixed colours at alpha 200, stepping evenly from RGB (181,
 * 210, 6) at index 0 to (216, 85, 71) at index 3; focused runs last to first.
 */
package com.norberen.surface3dlite;

import android.graphics.Color;

public class RedSelector{

    public UIGradientSelector getRainbow(){
        int rainbow[] = new int[4];
        rainbow[3]=Color.argb(200, 181+35, 210-125, 6+65);
        rainbow[2]=Color.argb(200, 181+23, 210-83, 6+43);
        rainbow[1]=Color.argb(200, 181+12, 210-42, 6+22); 
        rainbow[0]=Color.argb(200, 181, 210, 6);
        return (new UIGradientSelector(
                rainbow,
                new int[]{
                        rainbow[3],
                        rainbow[0],
                }, null));
    }   
}
