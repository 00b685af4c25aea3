/*
 * A GL surface view that turns touch gestures into changes on its renderer and passes settings
 * through to it. One finger rotates by adding to the renderer's angles; two fingers zoom by the
 * ratio of successive finger distances and pan by the movement of their midpoint. Most setters
 * skip the call while no renderer has been set, and errors appear as toasts on the UI thread.
 */
package com.norberen.surface3dlite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Toast;

import java.io.File;

public class YourGLSurfaceView extends GLSurfaceView implements ErrorHandler{
	static final float TOUCH_SCALE_FACTOR = 1.0f;
	/**
	 * Finger distance at the previous zoom step; each new zoom is measured against it.
	 */
	float oldDist = 10f;
	/**
	 * Gesture state: none, drag, rotation, zoom or trans; static, so every instance shares it.
	 */
	static String mode = "none";
	float scale = 1.0f;
	float scaleZ = 1.0f;
	float newDist;
	float transXo;
	float transYo;
	
	private float previousX;
    private float previousY;
    private float density;
    
	/**
	 * Pointer position from the previous event, used for each move's delta.
	 */
	float prevX;
	float prevY;
	float curX;
	float curY;
	
	/**
	 * Per-move rotation increments, static and shared by all instances.
	 */
	static float angleX;
	static float angleY;
    private YourGLRenderer renderer;
    
    /**
     * Distance between pointers 0 and 1; the event must carry at least two pointers.
     */
    protected final float fingerDist(final MotionEvent event)
    {
       float x = event.getX(0) -  event.getX(1);
       float y = event.getY(0) -  event.getY(1);
       return (float) Math.sqrt(x * x + y * y);
    }
    public YourGLSurfaceView(Context context){
        super(context);
        
        }

    public YourGLSurfaceView(Context context, AttributeSet attrs){
        super(context, attrs);

        // 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and an 8-bit stencil
        // buffer; the alpha bits match the translucent format set next.
        setEGLConfigChooser(8, 8, 8, 8, 16, 8);

        getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }   

    /**
     * Stores the renderer for the touch and setting methods before GLSurfaceView starts its render
     * thread with it.
     */
    public void setRenderer(YourGLRenderer renderer, float _density){
        this.renderer = renderer;
        density = _density;
        super.setRenderer(renderer);
    }
    
    public void handleError(final ErrorType type, final String message) {
    	
    	// post runs the toast on the UI thread, where it must be shown, so this may be called from
    	// any thread.
    	post(new Runnable() {

            public void run() {
            	String output = null;
            	
            	switch (type) {
				case BUFFER_CREATION_ERROR:
            		output = String.format(getContext().getResources().getString(R.string.lesson_eight_error_could_not_create_vbo), message);
					break;
            	default:
            		output = String.format(getContext().getResources().getString(R.string.lesson_eight_error_unknown), message);
            		break;
				}	
            	
            	Toast.makeText(getContext(), output, Toast.LENGTH_LONG).show();
            }
    	});
    }
    
    
    public boolean onTouchEvent(final MotionEvent event){
        if (event != null) {
        	if (renderer != null) {
        		final int count = event.getPointerCount();
        		final int action = event.getAction();   
        		
        		curX = event.getX();
                curY = event.getY();
        		
        		// Masking strips the pointer index so a second finger's down event matches
        		// ACTION_POINTER_DOWN.
        		switch (action & MotionEvent.ACTION_MASK) {
                	case MotionEvent.ACTION_DOWN:
                		renderer.speedX = 0; renderer.speedY = 0;
                		mode = "drag";
                		break;
                	case MotionEvent.ACTION_POINTER_DOWN:
                		// Records the starting distance and midpoint; mode stays none until a move
                		// decides between zoom and pan.
                		oldDist = fingerDist(event);
                		transXo = (event.getX(0) + event.getX(1))/2;
                		transYo = (event.getY(0) + event.getY(1))/2;
                		renderer.speedX = 0; renderer.speedY = 0;
                		mode = "none";
                		break;
                	case MotionEvent.ACTION_UP:
                		mode = "none";
                		break;
                	case MotionEvent.ACTION_MOVE:
                		float dx = (curX-prevX)/4;
                		float dy = (curY-prevY)/4;
                		double d = Math.sqrt(dx*dx+dy*dy);
                		
                		if (count>1) {
                			curX = event.getX(0); curY = event.getY(0);
                			newDist = fingerDist(event);
                			
                			float tX = (event.getX(0) + event.getX(1))/2;
                			float tY = (event.getY(0) + event.getY(1))/2;
                			tX = tX - transXo;
                			tY = tY - transYo;
                			
		            		// s is the mean of width and height; zoom applies only beyond s/5,
		            		// e.g. 160 px for a 1000 by 600 view.
		            		float s = ((float) getWidth() + getHeight())/2;
		            		if (newDist >s/5){
		            			// Ratio to the last step's distance, so the zoom passed on is
		            			// incremental: fingers going from 200 to 220 px give 1.1.
		            			scale = newDist/oldDist;
		                		if ( scale < 0.001f){
		                			scale = 0.001f;
		                		}
		                		renderer.zoom = scale;
		                		oldDist=newDist;
		                		mode = "zoom";
		            		}
		            		// Both checks can run in one move, so mode ends as trans whenever the
		            		// stored midpoint is off the origin.
		            		if((transXo != 0) | (transYo != 0)){
		            			// Midpoint shift scaled by 20/s, so 40 px with s of 800 pans 1
		            			// unit; y is negated because screen y grows downward. The midpoint
		            			// is then re-stored so each step is incremental.
		            			renderer.setTrans(tX/s*20, -(tY/s*20));
		            			transXo = (event.getX(0) + event.getX(1))/2;
		                		transYo = (event.getY(0) + event.getY(1))/2;
                        		mode = "trans";
		            			
		            		}
                		}else if(mode.equals("zoom")||mode.equals("trans")) {
                			break;
                		}else {// one finger
		                	dx = (curX-prevX)/3;
		                	dy = (curY-prevY)/3;
		            		d = Math.sqrt(dx*dx+dy*dy);
		            		
		                	angleX =  dx * TOUCH_SCALE_FACTOR;
	                		angleY =  dy * TOUCH_SCALE_FACTOR;	
	                		
	                		// Moves under 1.5 px add the raw delta with rotMode on; larger ones
	                		// are divided by 35, so a 30 px drag gives dx 10 and adds about 0.29
	                		// to angleX.
	                		if (d <0.5){
	                			renderer.rotMode=true;
	                			mode = "drag";
	                		}else { //rotation
	                			renderer.rotMode=false;
	                			angleX = angleX/35;
		                		angleY = angleY/35;
		                		mode = "rotation";
	                		}
	                		renderer.speedX = 0; renderer.speedY = 0; 
	                		renderer.angleX += angleX;
	                		renderer.angleY += angleY;	                		
                		}
                	}                		
        		// Saved after every event, including down, so the first move is measured from the
        		// touch-down point.
        		prevX = curX;
        		prevY = curY;
			}
		}
        // The event is consumed in every case, even without a renderer.
        return true;
    }
           
    /**
     * Hands the surface data to the renderer and clears its reset_rotation flag.
     */
    public void setFunc(float[][] _matrix){    	
    	if(renderer!=null) {
    		renderer.setMatrix(_matrix);
    		renderer.reset_rotation = false;
    	}
    }
    public void setx1Func(float[][] _xRange){
    	if(renderer!=null)renderer.val_x1 = _xRange;
    }
    public void setx2Func(float[][] _yRange){
    	if(renderer!=null)renderer.val_x2 = _yRange;
    }
    
    public void setInput(String oneline, boolean equationOK){
    }
    
    public void setSaveFrame(boolean _save_figure, Bitmap _bitmap, File _path){
    	if(renderer!=null)
    		renderer.setSaveFrame(_save_figure, _bitmap, _path);
    }
 
    public void setNumPixel(int x, int y){
    	if(renderer!=null)
    		renderer.setNumPixel(x, y);
    }

    public void setXRange(float x){
    	if(renderer!=null)
    		renderer.setXRange(x);
    }

    public void setYRange(float y){
    	if(renderer!=null)
    		renderer.setYRange(y);
    }
    
    public void setMinMax(float MIN, float MAX){
    	if(renderer!=null)
    		renderer.setMinMax(MIN, MAX);
    }
    
    public void setSpecularOn(float s){
    	if(renderer!=null)
    		renderer.setSpecularOn(s);
    }
    
    public void setDrawAxesOn(int i){
    	if(renderer!=null)
    		renderer.setDrawAxesOn(i);
    }
    
    public void setTranslucentOn(float t){
    	if(renderer!=null)
    		renderer.setTranslucentOn(t);
    }
    public void setTriStripOn(float t){
       	if(renderer!=null)
    		renderer.setTriStripOn(t);
    }
    
    public void setColormap(int colorMap){
    	if(renderer!=null)
    		renderer.setColormap(colorMap);
    }
    
    /**
     * Stops any spin and adds to the renderer's angles like a one-finger drag; this one needs a
     * renderer to be set.
     */
    public void setAngles(float _angleX, float _angleY){
    	renderer.speedX = 0; renderer.speedY = 0; 
		renderer.angleX += _angleX;
		renderer.angleY += _angleY;	
    }
    
    /**
     * Returns a new two-element array of the renderer's tangleX and tangleY.
     */
    public float[] getAngles(){
    	float[] tangles = {renderer.tangleX, renderer.tangleY};
    	return tangles;
    }
    
    public void setMode(int m){
    	renderer.setMode(m);
    }
    
    public void resetRotation(boolean _reset_rotation){
    	renderer.reset_rotation=_reset_rotation;
    }


}
