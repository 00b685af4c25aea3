/*
 * A dithered rounded rectangle, corner radius 5, filled with a horizontal gradient of the given
 * colours that is rebuilt for each size.
 */
package com.norberen.surface3dlite;

import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.shapes.RectShape;

public class UIGradientDrawable extends PaintDrawable {

    public UIGradientDrawable(int[] c){ 
       	super();
        ShaderFactory sf = new UIGradientShader(c);
        setShape(new RectShape());
        setCornerRadius(5f);
        setShaderFactory(sf);
        setDither(true);
    }

}
