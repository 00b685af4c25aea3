/*
 * Draws a 3D surface plot with OpenGL ES 2.0 inside a GLSurfaceView. The grids val_x1, val_x2 and
 * val_matrix hold each vertex's x, y and height. When onSurfaceCreated runs, the inner HeightMap
 * turns them into an interleaved vertex buffer (position, normal, color) and a triangle-strip
 * index buffer, reading the grids, min/max, mode and colormap only then. onSurfaceChanged sets the
 * viewport and projection. onDrawFrame consumes the pending pan, zoom and rotation, uploads
 * matrices and uniforms, draws the surface, optionally draws three labelled axes through Line, and
 * can read the frame back into a PNG file.
 */
package com.norberen.surface3dlite;

import static android.opengl.GLES20.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class YourGLRenderer implements GLSurfaceView.Renderer {
    /**
     * Grid size in columns and rows; setNumPixel replaces both and reallocates all three grids.
     * Indices are cast to short and drawn as GL_UNSIGNED_SHORT, so SIZE_PER_SIDE_X *
     * SIZE_PER_SIDE_Y must stay within 65536 vertices.
     */
    private int SIZE_PER_SIDE_X = 46;
    private int SIZE_PER_SIDE_Y = 46;
   
    /**
     * x and y coordinates of each grid point, indexed [col][row]. setNumPixel swaps in new arrays,
     * so references taken earlier no longer feed the renderer.
     */
    public float[][] val_x1=new float[SIZE_PER_SIDE_X][SIZE_PER_SIDE_Y];
    public float[][] val_x2=new float[SIZE_PER_SIDE_X][SIZE_PER_SIDE_Y];
    private float pi=3.142f;
         
    /**
     * setXRange and setYRange keep each range centred on zero; the ranges feed the axis-length
     * fallback in onDrawFrame.
     */
    private float MIN_POSITION = -pi;
    private float POSITION_RANGE = (2.0f * pi);

    private float MIN_POSITIONY = -pi;
    private float POSITION_RANGEY = (2.0f * pi);
     
    /**
     * These names must match the shader sources read from the raw resources; the three attribute
     * names are also handed to createAndLinkProgram.
     */
    private static final String RENDER_MODE_UNIFORM = "u_renderMode";
    private static final String TRANSP_MODE_UNIFORM = "u_transpMode";
    private static final String LIGHT_POSITION_UNIFORM = "u_LightPos";
    private static final String MVP_MATRIX_UNIFORM = "u_MVPMatrix";
    private static final String MV_MATRIX_UNIFORM = "u_MVMatrix";
    private static final String POSITION_ATTRIBUTE = "a_Position";
    private static final String NORMAL_ATTRIBUTE = "a_Normal";
    private static final String COLOR_ATTRIBUTE = "a_Color";
    /**
     * Set by setSaveFrame and cleared by onDrawFrame, so each request captures exactly one frame.
     */
    private boolean saveFrame = false;
    
    /**
     * When true at surface creation, the accumulated rotation resets to identity; when false, the
     * orientation carries over to the recreated surface.
     */
    public boolean reset_rotation = true;
    private Bitmap preImg = null;
    private File imagePath;
    
    private static final String COLOR_MODE_UNIFORM = "u_colorMode";
    private HeightMap heightMap;
	private int Width,Height;
    
    private static final int BYTES_PER_FLOAT = 4;
    private static final int BYTES_PER_SHORT = 2;
    private static final int POSITION_DATA_SIZE_IN_ELEMENTS = 3;
    private static final int NORMAL_DATA_SIZE_IN_ELEMENTS = 3;
    private static final int COLOR_DATA_SIZE_IN_ELEMENTS = 4;    
    /**
     * 10 floats of 4 bytes give 40 bytes per vertex; within it the normal starts at byte 12 and
     * the color at byte 24.
     */
    private static final int STRIDE = (POSITION_DATA_SIZE_IN_ELEMENTS + NORMAL_DATA_SIZE_IN_ELEMENTS + COLOR_DATA_SIZE_IN_ELEMENTS) * BYTES_PER_FLOAT;
    
    private static final String TAG = "Renderer";
    
    private float transX=0,transY=0;
    private float transDelX=0,transDelY=0;
	/**
	 * Static, so shared by every renderer instance. With rotMode true, each frame adds
	 * speedX/speedY degrees to the accumulated rotation; with it false, the angles themselves grow
	 * each frame, so the spin rate keeps increasing.
	 */
	static float angleX,angleY,tangleX=0,tangleY=0;
	static float speedX,speedY;
	static boolean rotMode=true;
	/**
	 * scale is the lasting model scale; zoom is a one-frame multiplier that onDrawFrame applies to
	 * scale and then resets to 1.
	 */
	static float scale = 1f,zoom=1f,scaleZ = -1f;
	private int has_axis = 0,mode=0;
    
    private final float[] modelMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] projectionMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    /**
     * Persists across frames: each frame's currentRotation is multiplied onto it, so the model
     * keeps its orientation between gestures.
     */
    private final float[] accumulatedRotation = new float[16];
    private final float[] currentRotation = new float[16];    
	private final float[] lightModelMatrix = new float[16];
    private final float[] temporaryMatrix = new float[16];
    private float[] mMMatrix = new float[16];
 
	/**
	 * w = 1 makes the translation in lightModelMatrix apply when the position is transformed.
	 */
	private final float[] lightPosInModelSpace = new float[] {10f, 5f, 20f, 1f};
	private final float[] lightPosInWorldSpace = new float[4];
	private final float[] lightPosInEyeSpace = new float[4];
    
    private int program;
     
    private final MainActivity mainActivity;
    
    private int mvpMatrixUniform;
    private int mvMatrixUniform;
    private int lightPosUniform;
    /**
     * Static and refreshed each frame; HeightMap.render and Line.draw both write the color mode
     * through it.
     */
    static int colorModeUniform;
    private int renderModeUniform;
    private int transpModeUniform;
    private int positionAttribute;
    private int normalAttribute;
    private int colorAttribute;
    private final ErrorHandler errorHandler; 
    /**
     * Holds the most recent screenshot bitmap after takeScreenshot.
     */
    static Bitmap screenImg; 
    
    /**
     * Stores the caller's array itself; HeightMap reads it only in its constructor, so new values
     * show only once the surface is recreated.
     */
    public void setMatrix(float[][] val){
    	val_matrix=val;
	}

	private float[][] val_matrix = new float[SIZE_PER_SIDE_X][SIZE_PER_SIDE_Y];
	 
	 
	/**
	 * Height range used for coloring; if val_max is not above val_min, every vertex gets one fixed
	 * color.
	 */
	private float val_min=0;
	private float val_max=0;
	/**
	 * Largest |x| or |y| found in the grid; sets the half-length of the axes.
	 */
	private float maxLength = pi;
	private float specular_on=1f;
	private float translucent_on=0f;
	/**
	 * Above 0.5, the strip index list is drawn as GL_TRIANGLES instead of GL_TRIANGLE_STRIP.
	 */
	private float triStrip_on=0f;
	private float color_on=1f;
	/**
	 * Below 1 selects the default color ramp, 1 to 3 a second ramp, and 4 or more a third; see the
	 * HeightMap constructor.
	 */
	private int colormap=3;
	@SuppressWarnings("unused")
	public void setInput(String str, boolean hcl) {
	}
	    
    /**
     * mainActivity serves as the Context for reading shader resources and for the media scanner;
     * errorHandler receives buffer-creation failures.
     */
    public YourGLRenderer(MainActivity mainActivity, ErrorHandler errorHandler)
    {
        this.mainActivity = mainActivity;
        this.errorHandler = errorHandler;
    }    

    @Override 
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) 
    {
    	// Set the background clear color to black.
        glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

        // Built here so its GL buffers are created on the GL thread with a live context; the grid
        // data must already be in place.
        heightMap = new HeightMap();       
        
        // The axis Line is made here if axes are on, else by the first frame that draws them.
        if(has_axis>0)
        	line = new Line();


		// Blending is switched on only at surface creation. A later setTranslucentOn changes only
		// the uniform sent each frame. GL_ONE with GL_ONE_MINUS_SRC_ALPHA is the
		// premultiplied-alpha blend.
		if(translucent_on>0.5f){
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);	
    	}
		glEnable(GLES20.GL_DEPTH_TEST);

		glEnable(GL10.GL_ALPHA_TEST);
        
        // Camera sits at z = -0.5 looking down -z with y up. The model is pushed to z = -12, so it
        // lies 11.5 units ahead, well inside the near plane of 1 and far plane of 1000.
        final float eyeX = 0.0f;
        final float eyeY = 0.0f;
        final float eyeZ = -0.5f;

        final float lookX = 0.0f;
        final float lookY = 0.0f;
        final float lookZ = -5.0f;

        final float upX = 0.0f;
        final float upY = 1.0f;
        final float upZ = 0.0f;

        Matrix.setLookAtM(viewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ,     upX, upY, upZ);
     
        final String vertexShader = RawResourceReader.readTextFileFromRawResource(mainActivity, R.raw.per_pixel_vertex_shader_no_tex);                
        final String fragmentShader = RawResourceReader.readTextFileFromRawResource(mainActivity, R.raw.per_pixel_fragment_shader_no_tex);
		final int vertexShaderHandle = ShaderHelper.compileShader(GL_VERTEX_SHADER, vertexShader);
        final int fragmentShaderHandle = ShaderHelper.compileShader(GL_FRAGMENT_SHADER, fragmentShader);
                
        program = ShaderHelper.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle, 
        		new String[] {POSITION_ATTRIBUTE, NORMAL_ATTRIBUTE, COLOR_ATTRIBUTE});
        
		// Skipping the reset keeps the previous orientation when the surface is recreated.
		if(reset_rotation){			
		    // Initialize the accumulated rotation matrix
	        Matrix.setIdentityM(accumulatedRotation, 0);
		}   
        
    }    
    
    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height) 
    {

        // Kept for takeScreenshot, which reads back exactly this many pixels.
        Width=width;		
        Height=height;
        onsurfacechanged(width, height);
    }
    /**
     * +1 after a portrait layout, -1 after a landscape one, 0 before the first; lets a rotation of
     * the device be detected and the plot rescaled.
     */
    static int last_aspect=0;
    
    public void onsurfacechanged(int width, int height){
    	
        
        // Set the OpenGL viewport to the same size as the surface.
        GLES20.glViewport(0, 0, width, height);

         
		 
         
         // A 1080x1920 portrait surface gives ratio 0.5625, so the frustum spans x from -0.5625 to
         // 0.5625 and y from -1 to 1 at the near plane.
         final float ratio = (float) width / height;
         final float left = -ratio;
         final float right = ratio;
         final float bottom = -1.0f;
         final float top = 1.0f;
         
    	 // Switching landscape to portrait sets zoom to 1/1.65 and the reverse sets 1.65; the
    	 // first call and repeated calls with the same orientation use 1. onDrawFrame multiplies
    	 // scale by zoom once and then resets it, so a switch to landscape makes the plot 1.65
    	 // times larger.
    	 if(ratio<1.f){
    	  	    if(last_aspect<0)		//home landscape
    	  	    	zoom=1f/1.65f;
    	  	    else
    	  	    	zoom=1;
    	  	    last_aspect=1;
    	    }
    	  else {
    	         if(last_aspect>0)		//home portrait
    	        	 zoom=1.65f;
    	         else
    	        	 zoom=1;
    	         last_aspect=-1;
    	     }
         
         // Create the perspective projection matrix.
         final float near = 1.0f;
         final float far = 1000.0f;
         
         Matrix.frustumM(projectionMatrix, 0, left, right, bottom, top, near, far);
    }


    /**
     * Owns one vertex buffer and one index buffer: the constructor fills and uploads them, render
     * draws them, release deletes them and zeroes the ids.
     */
    class HeightMap
    {
        final int[] vbo = new int[1];
        final int[] ibo = new int[1];
        int indexCount;
        HeightMap()
        {
            try {       

                // 10 floats per vertex; the default 46x46 grid gives 2116 vertices and 21160
                // floats.
                final float[] heightMapVertexData = new float[SIZE_PER_SIDE_X * SIZE_PER_SIDE_Y * (POSITION_DATA_SIZE_IN_ELEMENTS + NORMAL_DATA_SIZE_IN_ELEMENTS + COLOR_DATA_SIZE_IN_ELEMENTS)];
	            
				final float min_val=val_min;
				final float max_val=val_max;
				final float val_rng = (val_max>val_min)?(val_max-val_min):1;
	            int offset = 0;
	              
 				// Recomputed below as the largest |x| or |y| in the grid.
 				maxLength=0.f;
            
	            // First, build the data for the vertex buffer
	            for(int row = 0; row < SIZE_PER_SIDE_Y; row++) 
	            {
	                for(int col = 0; col < SIZE_PER_SIDE_X; col++) 
	                {
	                	
	                	// Layout per vertex is position, normal, color; render() relies on these
	                	// offsets through STRIDE.
	                	heightMapVertexData[offset++] = val_x1[col][row];
	                	heightMapVertexData[offset++] = val_x2[col][row];
	                    heightMapVertexData[offset++] = val_matrix[col][row];
	                    
		                // Height above val_min; drives the color ramp below.
		                final float incY = val_matrix[col][row]-val_min;
	                    
	                    // In this mode the normal is the point's own position scaled to unit
	                    // length. A point at the origin has length 0 and gives NaN components.
	                    if(mode >=1){	//read in normal vector format
	                    	float tlength=Matrix.length(val_x1[col][row],  val_x2[col][row], val_matrix[col][row]);
	                    	 heightMapVertexData[offset++] = val_x1[col][row]/tlength;
	                    	 heightMapVertexData[offset++] = val_x2[col][row]/tlength;
	                    	 heightMapVertexData[offset++] =val_matrix[col][row]/tlength;
	
	                    }else{			//calculate normal vector
		                    final float cordX1,cordX2,cordX1m,cordX2m;
		                    // Finite differences: forward at the first column or row, backward
		                    // elsewhere. A grid with fewer than 2 columns or rows indexes past the
		                    // end, and the catch below reports it.
		                    if (col==0) {
		                    	cordX1 = val_matrix[col+1][row];
		                    	cordX1m = val_matrix[col][row];
		                    } else {
		                    	cordX1 = val_matrix[col][row];
		                    	cordX1m = val_matrix[col-1][row];
		                    }
		                    float valX = cordX1- cordX1m;
		                    	
		                    if (row==0) {
		                    	cordX2 = val_matrix[col][row+1];
		                    	cordX2m = val_matrix[col][row];
		                    } else {
		                    	cordX2 = val_matrix[col][row];
		                    	cordX2m = val_matrix[col][row-1];
		                    }
		                    float valY = cordX2-cordX2m;

		                    final float subX1,subX2,subX1m,subX2m;
		                    if (col == 0) {
		                    	subX1 = val_x1[col+1][row];
		                    	subX1m = val_x1[col][row];
		                    } else {
		                    	subX1 = val_x1[col][row];
		                    	subX1m = val_x1[col-1][row];
		                    }
		                    float valX1 = subX1 - subX1m;
		                    
		                    if (row == 0) {
		                    	subX2 = val_x2[col][row+1];
		                    	subX2m = val_x2[col][row];
		                    } else {
		                    	subX2 = val_x2[col][row];
		                    	subX2m = val_x2[col][row-1];
		                    }
		                    float valY2 = subX2-subX2m;
		                    
		                    // The tangents are (1, 0, a) and (0, 1, b), with a = valX/|valX1| and
		                    // b = -valY/|valY2|; their cross product is (-a, -b, 1). A height rise
		                    // of 0.2 over an x step of 0.2 with flat y gives a = 1 and the unit
		                    // normal (-0.707, 0, 0.707). Repeated x or y coordinates make valX1 or
		                    // valY2 zero and the normal NaN.
		                    float[] svX={1,0,Math.signum(valX1)*valX/valX1};
		                    float[] svY={0,1,-Math.signum(valY2)*valY/valY2};
		                    float[] dz=new float[3];

		                    dz[0] = svX[1] * svY[2] - svX[2] * svY[1];
		                    dz[1] = svX[2] * svY[0] - svX[0] * svY[2];
		                    dz[2] = svX[0] * svY[1] - svX[1] * svY[0];
	                         
		                    float tlength=Matrix.length(dz[0],  dz[1], dz[2]);
		                    	 heightMapVertexData[offset++] = dz[0]/tlength;
		                    	 heightMapVertexData[offset++] = dz[1]/tlength;
		                    	 heightMapVertexData[offset++] = dz[2]/tlength;
		                    	                    }
		                    
		                    // The three channels are sines of x1 shifted by 2 radians each.
		                    // Default map: x1 = 5t, with t the height fraction. At t = 0 this
		                    // gives RGB (0.381, 0.111, 0.942); at t = 1 it gives (0.928, 0.094,
		                    // 0.410). Colormap 3 spans x1 from 0 to 1.25, colormap 1 from 3.33 to
		                    // 4.58, and colormap 4 from 2.5 to 3.5.
		                    double x1,x2,x3;
	 		        		final float range=val_max-val_min;
							if(colormap <1)			//default colormap
								{		x1 = incY/range*5f;
									x2 = x1 - 2.9;
									x3 = x1 - 0.9;
								}else if(colormap <4)	
								{		x1 = (3-colormap+incY/range*0.75f)*5f/3f;
									x2 = x1 - 2.9;
									x3 = x1 - 0.9;
								}else{
									x1 = ((float) (4.5-(colormap-1)) + (colormap==6 ? -0.3f : 0f) + incY/range*0.6f)*5f/3f;
									x2 = x1 - 2.9;
									x3 = x1 - 0.9;
								}
	 		        			
		        		float colorValR, colorValG, colorValB;
		        		
							// With no positive range the ramp would divide by zero, so the color
							// for x1 = 0 is used instead.
							if(! (val_max > val_min)){
								colorValR = 0.5f + 0.4961f * (float) Math.sin(-2.9);
								colorValG = 0.5f + 0.4961f * (float) Math.sin(-0.9);
								colorValB = 0.5f + 0.4961f * (float) Math.sin(1.1);
							}else{
								colorValR = 0.5f + 0.4961f * (float) Math.sin(x2);
								colorValG = 0.5f + 0.4961f * (float) Math.sin(x3);
								colorValB = 0.5f + 0.4961f * (float) Math.sin(x1 + 1.1);
							}
	                 
				
	                    heightMapVertexData[offset++] = colorValR;  // set the color on the vertices
	                    heightMapVertexData[offset++] = colorValG;
	                    heightMapVertexData[offset++] = colorValB;
	                    heightMapVertexData[offset++] = 1f;
	
	                    // maxLength tracks only the x and y extents, not the heights.
	                    if(Math.abs(val_x1[col][row]) > maxLength)
	                    	maxLength=Math.abs(val_x1[col][row]);
	                    
	                    if(Math.abs(val_x2[col][row]) > maxLength)
	                    	maxLength=Math.abs(val_x2[col][row]);
	              
	                }            
	            }

	            // Now build the index data
				int ioffset = 0;
				final short[] heightMapIndexData;
				
	            // One strip per pair of adjacent rows. With a 46x46 grid there are 45 strips of 92
	            // indices plus 88 degenerate indices, 4228 in total.
	            final int numStripsRequired = SIZE_PER_SIDE_Y - 1;
	            final int numDegensRequired = 2 * (numStripsRequired - 1);
	            final int verticesPerStrip = 2 * SIZE_PER_SIDE_X;
	            
	            heightMapIndexData = new short[(verticesPerStrip * numStripsRequired) + numDegensRequired];
	             
	            // Each strip after the first starts by repeating its first vertex, and each strip
	            // but the last ends by repeating its last top-row vertex. The repeats form
	            // zero-area triangles that link the strips into one draw call.
	            for(int y1 = 0; y1 < SIZE_PER_SIDE_Y - 1; y1++) {
	                // Degenerate index joining this strip to the previous one
	                if (y1 > 0) 
	                    heightMapIndexData[ioffset++] = (short) (y1 * SIZE_PER_SIDE_X);
	
	                for(int x = 0; x < SIZE_PER_SIDE_X; x++) {
	                    heightMapIndexData[ioffset++] = (short) ((y1 * SIZE_PER_SIDE_X + x));
	                    heightMapIndexData[ioffset++] = (short) (((1+y1) * SIZE_PER_SIDE_X + x));

	                }
	      
	                if (y1 < SIZE_PER_SIDE_Y - 2) 
	                    heightMapIndexData[ioffset++] = (short) ((1+y1) * SIZE_PER_SIDE_X + (SIZE_PER_SIDE_X-1));
	            }
	            
	            indexCount=heightMapIndexData.length;
	            
	            // glBufferData needs a direct buffer in native byte order; position(0) rewinds it
	            // after put.
	            final FloatBuffer heightMapVertexDataBuffer = ByteBuffer.allocateDirect(heightMapVertexData.length * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
	            heightMapVertexDataBuffer.put(heightMapVertexData).position(0);
	                    
	            final ShortBuffer heightMapIndexDataBuffer = ByteBuffer.allocateDirect(heightMapIndexData.length * BYTES_PER_SHORT).order(ByteOrder.nativeOrder()).asShortBuffer();
	            heightMapIndexDataBuffer.put(heightMapIndexData).position(0);
	
	            // Initialize the buffers.     
	            glGenBuffers(1, vbo, 0);
	            glGenBuffers(1, ibo, 0);          
	         
	            // An id of 0 means generation failed, and render() skips drawing in that case.
	            if (vbo[0] > 0 && ibo[0] > 0)
	            {
	                glBindBuffer(GL_ARRAY_BUFFER, vbo[0]);                
	                glBufferData(GL_ARRAY_BUFFER, heightMapVertexDataBuffer.capacity() * BYTES_PER_FLOAT, heightMapVertexDataBuffer, GL_STATIC_DRAW);
	        
	                glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, ibo[0]);                
	                glBufferData(GL_ELEMENT_ARRAY_BUFFER, heightMapIndexDataBuffer.capacity() * BYTES_PER_SHORT, heightMapIndexDataBuffer, GL_STATIC_DRAW);
	        
	                         // Unbinding matters because Line.draw passes a client-side
	                         // FloatBuffer, which a bound GL_ARRAY_BUFFER would turn into an
	                         // offset into this VBO.
	                         glBindBuffer(GL_ARRAY_BUFFER, 0);
	                glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);       
	            }
	            else
	            {
	                errorHandler.handleError(ErrorHandler.ErrorType.BUFFER_CREATION_ERROR, "glGenBuffers");
	            }
            } catch (Throwable t) 
            {
                Log.w(TAG, t);
                errorHandler.handleError(ErrorHandler.ErrorType.BUFFER_CREATION_ERROR, t.getLocalizedMessage());
            }
        }
        /**
         * Expects onDrawFrame to have called glUseProgram and looked up the attribute locations
         * first. The color mode is set to -1 here; Line.draw later sets 0, 1 or 2 for the axes.
         */
        void render()
        {
        	color_on=-1.f;

        	glUniform1f(colorModeUniform, color_on);
            if (vbo[0] > 0 && ibo[0] > 0)
            {
                glBindBuffer(GL_ARRAY_BUFFER, vbo[0]);                
                
                glVertexAttribPointer(positionAttribute, POSITION_DATA_SIZE_IN_ELEMENTS, GL_FLOAT, false,                         
                        STRIDE, 0);                             
                
                glEnableVertexAttribArray(positionAttribute);        
                
                glVertexAttribPointer(normalAttribute, NORMAL_DATA_SIZE_IN_ELEMENTS, GL_FLOAT, false,
                        STRIDE, POSITION_DATA_SIZE_IN_ELEMENTS * BYTES_PER_FLOAT);                        
                        
                glEnableVertexAttribArray(normalAttribute);    
                
                glVertexAttribPointer(colorAttribute, COLOR_DATA_SIZE_IN_ELEMENTS, GL_FLOAT, false, 
                        STRIDE, (POSITION_DATA_SIZE_IN_ELEMENTS + NORMAL_DATA_SIZE_IN_ELEMENTS) * BYTES_PER_FLOAT);
                        
                glEnableVertexAttribArray(colorAttribute);               
                
                glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, ibo[0]);           
        		// GL_TRIANGLES reads the strip index list in groups of three, which gives a
        		// different triangle set from the default strip.
        		if(triStrip_on > 0.5f)
        			glDrawElements(GL_TRIANGLES, indexCount, GL_UNSIGNED_SHORT, 0);
        		else    //		def
        			glDrawElements(GL_TRIANGLE_STRIP, indexCount, GL_UNSIGNED_SHORT, 0);
                
                glBindBuffer(GL_ARRAY_BUFFER, 0);
                glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);     
            }
        }    
        
        void release()
        {
            // Zeroing the ids makes render skip drawing and makes a second release do nothing.
            if (vbo[0] > 0)
            {
                glDeleteBuffers(vbo.length, vbo, 0);
                vbo[0] = 0;
            }
            if (ibo[0] > 0)
            {
                glDeleteBuffers(ibo.length, ibo, 0);
                ibo[0] = 0;
            }
        }
    }

	/**
	 * Created lazily, at surface creation if axes are on, otherwise by the first frame that draws
	 * axes.
	 */
	private Line line;

    @Override
    public void onDrawFrame(GL10 glUnused) 
    {
		  

    	// If every x and y is zero, axes fall back to half the larger range; the default 2*pi
    	// range gives 3.142.
    	if(maxLength < 0.0000001f){
	    	if(POSITION_RANGE > POSITION_RANGEY)
	    		maxLength=POSITION_RANGE/2;
	    		else
		    	maxLength=POSITION_RANGEY/2;
    	}

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    	    // Pan limits are ±15 in x for landscape, ±5 in portrait, and ±9 in y. A delta that
    	    // would cross a limit becomes a 0.05 step back. For example, transX 14.98 with delta
    	    // 0.1 would reach 15.08, so the delta becomes -0.05 and transX ends at 14.93.
    	    if(Width>Height){
    	    	if(transX+transDelX > 15)
    	    		transDelX = -0.05f;
    	    	if(transX+transDelX < -15)
    	    		transDelX = 0.05f;
    	    	if(transY+transDelY > 9)
    	    		transDelY = -0.05f;
    	    	if(transY+transDelY < -9)
    	    		transDelY = 0.05f;
    	    }else{
    	    	if(transX+transDelX > 5)
    	    		transDelX = -0.05f;
    	    	if(transX+transDelX < -5)
    	    		transDelX = 0.05f;
    	    	if(transY+transDelY > 9)
    	    		transDelY = -0.05f;
    	    	if(transY+transDelY < -9)
    	    		transDelY = 0.05f;
    	    }
        
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
	    // Set our per-vertex lighting program.
		GLES20.glUseProgram(program);
		 
		// Locations are looked up each frame after glUseProgram; render() and Line.draw read the
		// resulting fields.
		mvpMatrixUniform = GLES20.glGetUniformLocation(program, MVP_MATRIX_UNIFORM);
		mvMatrixUniform = GLES20.glGetUniformLocation(program, MV_MATRIX_UNIFORM);
		lightPosUniform = GLES20.glGetUniformLocation(program, LIGHT_POSITION_UNIFORM);
		renderModeUniform = GLES20.glGetUniformLocation(program, RENDER_MODE_UNIFORM);        
		transpModeUniform = GLES20.glGetUniformLocation(program, TRANSP_MODE_UNIFORM);        
		colorModeUniform = GLES20.glGetUniformLocation(program, COLOR_MODE_UNIFORM);   

		positionAttribute = GLES20.glGetAttribLocation(program, POSITION_ATTRIBUTE);
        normalAttribute = GLES20.glGetAttribLocation(program, NORMAL_ATTRIBUTE);
        colorAttribute = GLES20.glGetAttribLocation(program, COLOR_ATTRIBUTE);
                
        // Calculate position of the light. Push it into the distance.
        
		Matrix.setIdentityM(lightModelMatrix, 0);        
        // Model-space (10, 5, 20) moves to world (10, 12.5, 12). The view, with its eye at z =
        // -0.5, shifts z by 0.5, so eye space gets (10, 12.5, 12.5).
        Matrix.translateM(lightModelMatrix, 0, 0.0f, 7.5f, -8.0f);      
        
        Matrix.multiplyMV(lightPosInWorldSpace, 0, lightModelMatrix, 0, lightPosInModelSpace, 0);
        Matrix.multiplyMV(lightPosInEyeSpace, 0, viewMatrix, 0, lightPosInWorldSpace, 0);
        
        glUniform3f(lightPosUniform, lightPosInEyeSpace[0], lightPosInEyeSpace[1], lightPosInEyeSpace[2]);
           
        Matrix.setIdentityM(modelMatrix, 0);
        // Pan offset plus pending delta, then the fixed push to z = -12, then uniform scale.
        Matrix.translateM(modelMatrix, 0, 0.f + transX + transDelX, 0.0f + transY + transDelY, -12.0f);      
		Matrix.scaleM(modelMatrix, 0, scale, scale, scale);        
        if(rotMode){
        	angleX = speedX;
        	angleY = speedY;
        }else{
        	angleX += speedX;
        	angleY += speedY;
        }
        // Rotates angleX degrees about the y axis, then angleY degrees about the x axis.
        Matrix.setIdentityM(currentRotation, 0);        
        Matrix.rotateM(currentRotation, 0, angleX, 0.0f, 1.0f, 0.0f);        
        Matrix.rotateM(currentRotation, 0, angleY, 1.0f, 0.0f, 0.0f);        

        // Summed and wrapped with the float remainder, which keeps the sign, so each stays within
        // (-pi, pi).
        tangleX += angleX;
        tangleX %= 3.1415927f;
        tangleY += angleY;
        tangleY %= 3.1415927f;
        
        
        // The new rotation is multiplied on the left, so it turns the model about fixed axes
        // whatever its current orientation.
        Matrix.multiplyMM(temporaryMatrix, 0, currentRotation, 0, accumulatedRotation, 0);
        
        // Rotation
        System.arraycopy(temporaryMatrix, 0, accumulatedRotation, 0, 16);        
     
        // Rotate the model taking the overall rotation into account.         
        Matrix.multiplyMM(temporaryMatrix, 0, modelMatrix, 0, accumulatedRotation, 0);        
        System.arraycopy(temporaryMatrix, 0, modelMatrix, 0, 16);        
           
        // mvpMatrix briefly holds view * model and is uploaded as the modelview matrix before the
        // projection is multiplied in.
        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);       

		// Applied after this frame's matrices are built, so a zoom shows from the next frame;
		// scale never drops below 0.001.
		if(zoom!=1){
			scale *= zoom;
        	if(scale <1e-3)	scale=1e-3f;
    	} 


        // The pending deltas are consumed once, so each setTrans call moves the plot only one
        // frame's worth.
        transX += transDelX;
        transY += transDelY;
        transDelX = 0;
        transDelY = 0;
        zoom = 1;
        scaleZ = 1;
        
		// Pass in the modelview matrix.
        glUniformMatrix4fv(mvMatrixUniform, 1, false, mvpMatrix, 0);
        
        Matrix.multiplyMM(temporaryMatrix, 0, projectionMatrix, 0, mvpMatrix, 0);            
        System.arraycopy(temporaryMatrix, 0, mvpMatrix, 0, 16);        
        
        // Pass in the combined matrix.
        glUniformMatrix4fv(mvpMatrixUniform, 1, false, mvpMatrix, 0);
        
        // Pass in the light rendering mode.
        glUniform1f(renderModeUniform, specular_on);       
        glUniform1f(transpModeUniform, translucent_on);      
        
        // Render the heightmap.
        heightMap.render();
       	
	    // l uses maxLength before it is raised to the 1.6 floor, while Line.draw recomputes l from
	    // the raised value. With maxLength 1.0, the shafts end at 1.3 but the labels start from
	    // 2.08.
	    if(has_axis>0){ 
	        final float l = maxLength * 1.3f;
	        
	        if(maxLength < 1.6f) 
	        	maxLength=1.6f;
	        if(line == null)
	        	line = new Line();

	        // Six vertices make three segments: the shaft from -l to just short of the tip, and
	        // two barbs from the tip back to (±0.15, l-0.6). draw then adds the label geometry.
	        line.setPos(0.f, -l, 0.f, 0.f, l-0.01f, 0.f, 0.f, l, 0.f,   -0.15f, l-0.6f, 0f,      0.f, l, 0, 0.15f, l-0.6f, 0f);
	        // 1 draws the Y-shaped label on the y axis, 0 the X-shaped label on the x axis, and 2
	        // the Z-shaped label on the z axis.
	        line.draw(1.0f);  

	        line.setPos(-l, 0.f, 0.f, l-0.01f, 0.f, 0.f, l, 0.f, 0.f,    l-0.6f, -0.15f, 0f,      l, 0.f, 0f, l-0.6f, 0.15f, 0f);
	        line.draw(0.0f);            
	
	        line.setPos(0.f, 0.f, -l, 0.f, 0.f, l-0.01f, 0.f, 0.f, l,   -0.15f, 0f, l-0.6f,      0.f, 0f, l, 0.15f, 0f, l-0.6f);
	        line.draw(2.0f);      
    	}
        // Read back after drawing and before the buffer swap, so the capture holds this frame.
        if (saveFrame) {
        	saveFrame = false;
    		Bitmap bitmap = takeScreenshot(glUnused); 
    		saveBitmap(bitmap);
        }

    }
    
    /**
     * At 1 or above, normals come from the positions themselves; read only when HeightMap is
     * built.
     */
    public void setMode(int m){
    	mode=m;
    }
    
    /**
     * Holds 12 vertices drawn as 6 GL_LINES segments. setPos writes the first 6 (shaft and
     * arrowhead) and draw writes the last 6 (axis label).
     */
    public class Line        {
        final String vertexShaderCode =
                "attribute vec4 vPosition;"+
                "void main() {"+
                "  gl_Position = vPosition;"+
                "}";
    
        final String fragmentShaderCode =
                "precision mediump float;"+
                "uniform vec4 vColor;"+
                "void main() {"+
                "  gl_FragColor = vColor;"+
                "}";
        final int vbo[] = new int[1];
        final int ibo[] = new int[1];

        /** Number of coordinates per vertex. */
        final int COORDS_PER_VERTEX = 3;
        
        float lineCoords[]  = new float[36];   
        short lineInd[]  = new short[6];   
        
        /**
         * 36 floats at 3 per vertex give 12 vertices.
         */
        final int vertexCount = lineCoords.length / COORDS_PER_VERTEX;
        final int vertexStride = COORDS_PER_VERTEX * BYTES_PER_FLOAT;

        float color[] = { 1.0f, 0.0f, 0.0f, -1.f };
    
        final FloatBuffer vertexBuffer;
        int mProgram;
        int mPositionHandle;
        int mColorHandle;
        
        int indexCount;
        
        /**
         * Direct native-order buffer of 36 * 4 = 144 bytes, refilled from lineCoords on every
         * draw.
         */
        Line(){

            ByteBuffer bb = ByteBuffer.allocateDirect(
            // (number of coordinate values * 4 bytes per float)
                    lineCoords.length * BYTES_PER_FLOAT);
            // use the device hardware's native byte order
            bb.order(ByteOrder.nativeOrder());
    
            // create a floating point buffer from the ByteBuffer
            vertexBuffer = bb.asFloatBuffer();

            lineCoords[0] = 0f; lineCoords[1] = 0.f; lineCoords[2] = 0.f; 
            lineCoords[3] = 0f; lineCoords[4] = 0.f; lineCoords[5] = 5.f;
            
            lineCoords[6] = 0.f; lineCoords[7] = 0f; lineCoords[8] = 0f;
            lineCoords[9] = 0.f; lineCoords[10] = 0f; lineCoords[11] = 0.f;
            
            lineCoords[12] = 0.f; lineCoords[13] = 0.f; lineCoords[14] = 0.f;
            lineCoords[15] = 0.f; lineCoords[16] = 0.f; lineCoords[17] = 0.f;
            
            lineCoords[18] = 0.f+0.4f; lineCoords[19] = 0.f; lineCoords[20] = 5.f+0.4f; 
            lineCoords[21] = 0.f-0.4f; lineCoords[22] = 0.f; lineCoords[23] = 5.f+0.4f;
            lineCoords[24] = 0.f-0.4f; lineCoords[25] = 0.f; lineCoords[26] = 5.f+0.4f;
            lineCoords[27] = 0.f+0.4f; lineCoords[28] = 0.f; lineCoords[29] = 5.f+0.4f+0.7f;
            lineCoords[30] = 0.f+0.4f; lineCoords[31] = 0.f; lineCoords[32] = 5.f+0.4f+0.7f;
            lineCoords[33] = 0.f-0.4f; lineCoords[34] = 0.f; lineCoords[35] = 5.f+0.4f+0.7f;
        };
        /**
         * is picks the label and also becomes the color mode. Above 1 gives the z label, above 0
         * the y label, above -1 the x label; -1 or below keeps the previous label coordinates.
         */
        public void draw(float is){

            color_on = is;

		    // Computed from the current maxLength, so labels follow the floor that onDrawFrame
		    // applies.
		    final float l = maxLength * 1.3f;
    		if(is > 1f){
             lineCoords[18] = 0.f+0.4f; lineCoords[19] = 0.f; lineCoords[20] = l+0.4f; 
             lineCoords[21] = 0.f-0.4f; lineCoords[22] = 0.f; lineCoords[23] = l+0.4f;
             lineCoords[24] = 0.f-0.4f; lineCoords[25] = 0.f; lineCoords[26] = l+0.4f;
             lineCoords[27] = 0.f+0.4f; lineCoords[28] = 0.f; lineCoords[29] = l+1.1f;
             lineCoords[30] = 0.f+0.4f; lineCoords[31] = 0.f; lineCoords[32] = l+1.1f;
             lineCoords[33] = 0.f-0.4f; lineCoords[34] = 0.f; lineCoords[35] = l+1.1f;
             
   		    }else if(is > 0f){
   				lineCoords[18] = 0.f; lineCoords[19] = l+0.4f; lineCoords[20] = 0.f; 
   				lineCoords[21] = 0.f; lineCoords[22] = l+0.75f; lineCoords[23] = 0.f;
   				lineCoords[24] = 0.f; lineCoords[25] = l+0.75f; lineCoords[26] = 0.f;
   				lineCoords[27] = 0.f+0.4f; lineCoords[28] = l+1.1f; lineCoords[29] = 0.f;
   				lineCoords[30] = 0.f; lineCoords[31] = l+0.75f; lineCoords[32] = 0.f;
   				lineCoords[33] = 0.f-0.4f; lineCoords[34] = l+1.1f; lineCoords[35] = 0.f;
  		    }else if(is > -1){
            	lineCoords[18] = l+0.4f; lineCoords[19] = 0.f+0.4f; lineCoords[20] = 0.f; 
                lineCoords[21] = l+1.1f; lineCoords[22] = 0.f-0.4f; lineCoords[23] = 0.f;
                lineCoords[24] = l+0.75f; lineCoords[25] = 0.f; lineCoords[26] = 0.f;
                lineCoords[27] = l+1.1f; lineCoords[28] = 0.f+0.4f; lineCoords[29] = 0.f;
                lineCoords[30] = l+0.75f; lineCoords[31] = 0.f; lineCoords[32] = 0.f;
                lineCoords[33] = l+0.4f; lineCoords[34] = 0.f-0.4f; lineCoords[35] = 0.f;
            }	       

    		glUniform1f(colorModeUniform, color_on);        

  			// put advances the position to 36, so it must be rewound before glVertexAttribPointer
  			// reads from the start.
  			vertexBuffer.put(lineCoords);
        	vertexBuffer.position(0);
  
            // Client-side pointer; works only while no GL_ARRAY_BUFFER is bound, which
            // HeightMap.render ensures by unbinding.
            GLES20.glVertexAttribPointer(positionAttribute, COORDS_PER_VERTEX, GL_FLOAT, false,                         
                    vertexStride, vertexBuffer);                             
            
            GLES20.glEnableVertexAttribArray(positionAttribute);        
            GLES20.glDrawArrays(GL_LINES, 0, vertexCount);
            
       	    // Line width is persistent GL state, so it affects the segments drawn after this call,
       	    // including those in later frames.
       	    glLineWidth(5.0f);
        	}    

        public void setColor(float r, float g, float b, float a) {
        	color[0]=r;color[1]=g;color[2]=b;color[3]=a; 
        }

		/**
		 * The 18 values are six vertices, three coordinates each, making three segments. Buffer
		 * names are generated on the first call only.
		 */
		private void setPos(
        		float c, float d, float e, 
        		float f, float g, float h,  
        		float i, float j, float k,  
        		float ll, float m, float n,  
        		float o, float p, float q,  
        		float r, float s, float t){
        	
            lineCoords[0] = c; lineCoords[1] = d; lineCoords[2] = e;
            lineCoords[3] = f; lineCoords[4] = g; lineCoords[5] = h;
            lineCoords[6] = i; lineCoords[7] = j; lineCoords[8] = k;
            lineCoords[9] = ll; lineCoords[10] = m; lineCoords[11] = n;
            lineCoords[12] = o; lineCoords[13] = p; lineCoords[14] = q;
            lineCoords[15] = r; lineCoords[16] = s; lineCoords[17] = t;
            

            // The buffer names are generated once per Line, not on every call.
            if(vbo[0] == 0){
            	GLES20.glGenBuffers(1, vbo, 0);
            	GLES20.glGenBuffers(1, ibo, 0);
            }
        	    	            
        }
    }

    /**
     * Stores a pending pan delta that the next frame clamps and consumes; several calls before a
     * frame overwrite rather than add up.
     */
    public void setTrans(float transX, float transY){
		this.transDelX = transX;
		this.transDelY = transY;
    }

	/**
	 * The next frame saves a screenshot. A non-null prImg is drawn beneath it, and a null file
	 * makes saveBitmap pick a timestamped name.
	 */
	public void setSaveFrame(boolean frame, Bitmap prImg, File file){
		saveFrame = frame;
		imagePath = file;
		preImg = prImg;
	}
	
	/**
	 * Runs on the GL thread from onDrawFrame. The overlay takes preImg's size and config, with
	 * preImg at the origin and the frame on top at (0,0).
	 */
	public void saveBitmap(Bitmap bitmap) {

		if (preImg != null) {
			Bitmap overlay = Bitmap.createBitmap(
					preImg.getWidth(), preImg.getHeight(), preImg.getConfig());
			Canvas canvas = new Canvas(overlay);
			canvas.drawBitmap(preImg, new android.graphics.Matrix(), null);
			canvas.drawBitmap(bitmap, 0, 0, null);
			bitmap = overlay;
		}
		if(imagePath == null){
			// The quoted part puts ".png" straight after the 14 timestamp digits, giving
			// "Surface3D_" followed by the digits and the extension.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss'.png'");
			String dateStamp = sdf.format(new Date());
			File directory = new File(Environment.getExternalStorageDirectory(), "/Surface3DPlot");
			imagePath = new File(directory, "Surface3D_" + dateStamp);
		}
		
		File directory = new File(Environment.getExternalStorageDirectory(), "Surface3DPlot");
		// Any existing file is deleted first. mkdir creates only the last directory level.
		if(imagePath.exists())
			imagePath.delete();
		if(! directory.exists())
			directory.mkdir();
				
		try (FileOutputStream fos = new FileOutputStream(imagePath)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			String path=imagePath.getPath();
			MediaScannerConnection.scanFile(mainActivity, new String[]{path}, new String[] {"image/png"}, null);
		} catch (FileNotFoundException e) {
			Log.e("FileNotFound", e.getMessage(), e);
		} catch (IOException e) {
			Log.e("IO_ERROR", e.getMessage(), e);
		}
		// Cleared so the next save without a file gets a fresh timestamped name.
		imagePath = null;
	}
	
	/**
	 * Allocates two w*h int buffers; a 1080x1920 surface needs about 8.3 MB each. glReadPixels
	 * returns rows bottom-up, so the loop flips them into top-down order for the Bitmap.
	 * copyPixelsFromBuffer copies the raw bytes unchanged.
	 */
	public Bitmap takeScreenshot(GL10 gl) {

		final int w = Width;
		final int h = Height;
		
		final IntBuffer buf = IntBuffer.allocate(w*h);
		final IntBuffer buf2 = IntBuffer.allocate(w*h);
		gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);
		
		// Flip the rows vertically
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
						buf2.put((h-i-1)*w+j, buf.get(i*w+j));
			}
		}
		
		Bitmap bmp = Bitmap.createBitmap(w, h,Bitmap.Config.ARGB_8888);                        
		bmp.copyPixelsFromBuffer(buf2);
		screenImg = bmp;

		return bmp;
	}
	
	/**
	 * Read only when HeightMap is built, so it must come before the surface is created.
	 */
	public void setMinMax(float min, float max){
		val_min = min;
		val_max = max;
	}

	/**
	 * Replaces all three grids with new zero-filled arrays, discarding any data set earlier; call
	 * it before setMatrix or filling val_x1 and val_x2.
	 */
	public void setNumPixel(int numPixx, int numPixy){
		SIZE_PER_SIDE_X = numPixx;
		SIZE_PER_SIDE_Y = numPixy;
		val_matrix = new float[SIZE_PER_SIDE_X][SIZE_PER_SIDE_Y];
		val_x1=new float[SIZE_PER_SIDE_X][SIZE_PER_SIDE_Y];
		val_x2=new float[SIZE_PER_SIDE_X][SIZE_PER_SIDE_Y];
	}
	
	public void setXRange(float x){
		POSITION_RANGE = x;
		MIN_POSITION = -x/2;
	};
	public void setYRange(float y){
		POSITION_RANGEY = y;
		MIN_POSITIONY = -y/2;
	};
	
	/**
	 * Sent each frame as u_renderMode.
	 */
	public void setSpecularOn(float spec){
		specular_on=spec;
	}
	
	/**
	 * Any value above 0 draws the axes from the next frame.
	 */
	public void setDrawAxesOn(int axes){
		has_axis=axes;
	}
	
	/**
	 * Sent each frame as u_transpMode; blending itself is enabled only if this is above 0.5 when
	 * the surface is created.
	 */
	public void setTranslucentOn(float trans){
		translucent_on=trans;
	}
	
	public void setTriStripOn(float ts){
		triStrip_on=ts;
	}
	
	public void setColormap(int cmap){
		colormap=cmap;
	}
	
}
