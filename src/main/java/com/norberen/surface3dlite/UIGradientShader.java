/*
 * Gives a shape's paint a left-to-right linear gradient over colours fixed at construction,
 * rebuilt at each resize.
 */
package com.norberen.surface3dlite;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;

public class UIGradientShader extends ShapeDrawable.ShaderFactory {
  private int[] colors;
  private float[] positions;

  public UIGradientShader(int[] c){
    init(c, null);
  }
  
  public UIGradientShader(int[] c, float[] p){
    init(c, p);  
  }
  
  private void init(int[] c, float[] p){
	  
	  // A gradient needs at least two colours, so null or empty input becomes white fading to
	  // transparent, and a single colour fades to transparent.
	  if(c == null || c.length == 0){
		  colors = new int[]{Color.argb(255, 255, 255, 255), Color.argb(0, 0, 0, 0)};
	  } else if(c.length == 1){
		  colors = new int[]{c[0], Color.argb(0, 0, 0, 0)};
	  } else {
		  colors = c;
	  }
	  positions = p;
  }

  @Override
  public Shader resize(int width, int height) {
    return(new LinearGradient(0, 0, width, 0, colors, positions, Shader.TileMode.REPEAT));
  }
}
