/*
 * Plots a typed function of two variables, or a grid of numbers read from a text file, as a 3D
 * surface, and can show a live camera preview behind the plot. Text from the edit field goes
 * through calOperation. Its onPreExecute checks the text against the coordinate mode, its
 * doInBackground fills val_matrix, val_x1 and val_x2 through evalFunc and getInputString (or
 * readTxt), and its onPostExecute hands the arrays and the display settings to the GL view.
 * Ranges, resolution, mode, display switches and an input history are kept in one
 * SharedPreferences file, and onCreate restores them before the first calculation. A custom
 * keyboard plus the history list form an edit mode that goCalMode and finishCalMode switch away
 * from. onARClick toggles the camera preview, and saveImage hands a camera picture and a file path
 * to the GL view.
 */
package com.norberen.surface3dlite;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.javia.arity.Symbols;

/**
 * Registered in onCreate as the callback of the camera SurfaceView's holder, so surfaceCreated,
 * surfaceChanged and surfaceDestroyed follow that surface's life rather than the activity's.
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Every preference helper below reads and writes this one private preferences file, so
     * settings, stored inputs and history keys all share a single key space.
     */
    private String MY_PREFS_NAME = "settings";
    /**
     * Key whose value is the comma-separated list of history keys, newest first; each listed key
     * maps to an "input::mode" string.
     */
    private String histIndex = "histindex";
    /**
     * checkandSetHistList keeps this many older entries and deletes the rest, so the list holds at
     * most 31 keys right after a new one is prepended.
     */
    private int maxHistLines = 30;
    /**
     * One evaluator is reused for every grid cell; evalFunc and getInputString call it from inside
     * doInBackground, off the UI thread.
     */
    private final Symbols symbols = new Symbols();
    private CustomEditText mFilterEditText;
    CustomKeyboardView keyView;
    private RelativeLayout mainFrame;
    private LinearLayout topmenu;
    ScrollView histHolder;
    /**
     * The PRE_ fields hold the inputs of the last drawn calculation for isSameCal. Their -1 start
     * values match no real size, mode or range, so the first calculation always counts as new.
     */
    int PRE_SIZE_PER_SIDE = -1;
    int PRE_SIZE_PER_SIDEY = -1;
    float PRE_POSITION_RANGE = -1;
    float PRE_POSITION_RANGEY = -1;
    int PRE_MODE = -1;
    private AdView mAdView;
    private ViewTreeObserver.OnGlobalLayoutListener keyLayoutListener;
    private static AdRequest adRequest;
    /**
     * Five-decimal approximation of pi. The range snapping below compares against multiples of
     * this value, and assigns them.
     */
    static float pi = 3.14159f;
    /**
     * The x axis starts at MIN_POSITION and spans POSITION_RANGE; the defaults give -π..π. The Y
     * pair does the same for the second axis. All four are stored in tenths by the range seek
     * bars.
     */
    private float MIN_POSITION = -pi;
    private float POSITION_RANGE = pi * 2f;
    private float MIN_POSITIONY = -pi;
    private float POSITION_RANGEY = pi * 2f;
    ImageButton refreshb, menub, openicon, coordicon, colorb;
    private YourGLSurfaceView glSurfaceView;
    private ProgressBar spinner;
    private YourGLRenderer renderer;
    private Dialog dlg;
    
    private boolean bs_shown = true;
    /**
     * Grid size in columns (X) and rows (Y). onCreate sets 28 on old platforms, then
     * retrieveStatus, the resolution bar and readTxt can replace it.
     */
    private int SIZE_PER_SIDE_X = 46;
    private int SIZE_PER_SIDE_Y = 46;
    /**
     * Indexed [column j][row i]. val_matrix holds the plotted height, and val_x1 and val_x2 hold
     * the other two coordinates of the vertex at that cell. evalFunc and readTxt reallocate all
     * three at the current grid size.
     */
    private float[][] val_matrix = new float[SIZE_PER_SIDE_X][SIZE_PER_SIDE_Y];
    private float[][] val_x1 = new float[SIZE_PER_SIDE_X][SIZE_PER_SIDE_Y];
    private float[][] val_x2 = new float[SIZE_PER_SIDE_X][SIZE_PER_SIDE_Y];
    /**
     * Smallest and largest plotted height of the last calculation, shown in the min and max labels
     * and passed on through setMinMax.
     */
    private float val_min = 0, val_max = 0;
    /**
     * Display switches kept as 0f or 1f so they can be stored as ints and passed to the GL view; a
     * toggle counts as on above 0.5.
     */
    private float set_specular = 1f, set_translucent = 0f, set_tristrip = 0f;
    private boolean redraw = true;
    private String input = "";
    String pre_input = "";
    /**
     * Set by onBackPressed when it closes the keyboard, so the calculation that follows only
     * refreshes the view and skips evaluation; doInBackground clears it.
     */
    private boolean is_back = false;
    private boolean orientation_change = false;
    /**
     * cb_num picks one of the seven color maps (0..6). draw_axes is 1 or 0. mode selects how the
     * input is read: 0 x,y; 1 three ';'-separated parts in u,v; 2 θ and z; 3 ρ and θ; 4 θ and φ.
     */
    private int cb_num = 0, draw_axes = 1, mode = 0;
    /**
     * Set by the refresh button so doInBackground evaluates even when isSameCal reports no change.
     */
    private boolean forcedCalc = false;
    
    Camera camera;
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    /**
     * True only between a successful startPreview and the next stop or release. saveImage's wait
     * loop and putInOrder's button choice depend on it.
     */
    private boolean previewing = false;
    /**
     * Camera picture waiting to be saved. saveImage clears it, onPictureTake fills it from a
     * background thread, and the save thread polls it.
     */
    private Bitmap preImage = null;
    /**
     * True when the current input names a data file (see checkInputStrings); doInBackground then
     * reads the file instead of evaluating.
     */
    private boolean is_data = false;
    /**
     * Built for the screen shape at the time it is created; onConfigurationChanged drops it so the
     * next layout pass builds the portrait or landscape one.
     */
    Keyboard keyBoard;
    /**
     * Label prefix of the x range in the settings dialog. It holds " 0 .." while modes 3 and 4
     * start x at 0, and is otherwise built and cleared on each use.
     */
    private String pmString = "";
    /**
     * Records that the keyboard was open when the configuration changed, so the layout listener
     * reopens it afterwards.
     */
    private boolean wasKeyOn = false;
    
    /**
     * Parameter key and values used only before Honeycomb, where orientation is set through a
     * camera parameter rather than setDisplayOrientation.
     */
    private static final String CAMERA_PARAM_ORIENTATION = "orientation";
    private static final String CAMERA_PARAM_LANDSCAPE = "landscape";
    private static final String CAMERA_PARAM_PORTRAIT = "portrait";
    /**
     * Becomes true once surfaceCreated has opened the camera; only then does putInOrder show the
     * camera buttons.
     */
    private boolean hasCamera = false;
    
    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
        // Runs on every surface size or format change, including the format switches made in
        // onARClick, so focus, orientation and sizes are set again for the current rotation.
        if (camera != null) {
            configureCameraParameters(camera.getParameters(), isPortrait());
        }
    }
    
    public boolean isPortrait() {
        // Read from the current resource configuration, so the answer follows the latest rotation
        // without listening for changes.
        Configuration config = getResources().getConfiguration();
        return (config.orientation == Configuration.ORIENTATION_PORTRAIT);
    }
    
    /**
     * Opening here sets hasCamera, which decides whether the camera buttons are shown, and shows
     * them. The preview itself starts in onARClick.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (camera == null) {
            try {
                camera = Camera.open();
                hasCamera = true;
                putInOrder();
            } catch (Exception e) {
                camera = null;
            }
        }
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
        // The camera is released with the surface, so a later onARClick has to open it again.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            previewing = false;
        }
    }
    
    /**
     * Runs on a background thread started by photoCallback. Decodes the JPEG bytes, fits them to
     * the preview view, publishes them in preImage and restarts the preview that taking the
     * picture stopped.
     */
    public void onPictureTake(final byte[] data, final Camera camera) {
        camera.stopPreview();
        
        boolean m_portrait = isPortrait();
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoded without density scaling and as ARGB_8888, so the pixel size matches the camera's
        // picture size before cropping.
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        
        // The sensor image is landscape. In portrait it is turned first so that orientationCorrect
        // crops against the upright aspect.
        if (m_portrait)bitmap = rotate90(bitmap);
        bitmap = orientationCorrect(bitmap);
        // Setting preImage ends the polling loop in saveImage's thread, which then hands this
        // bitmap to the GL view.
        preImage = bitmap;
        
        // Taking a picture stops the preview, so it is started again here to keep the background
        // live.
        camera.startPreview();
        previewing = true;
    }
    
    /**
     * Crops a centered band with the preview view's aspect ratio and scales it to the view's pixel
     * size, so the saved picture lines up with what was on screen.
     */
    public Bitmap orientationCorrect(Bitmap bitmap) {
        int photoWidth = bitmap.getWidth();
        int photoHeight = bitmap.getHeight();
        int viewWidth = surfaceView.getWidth();
        int viewHeight = surfaceView.getHeight();
        int mWidth = photoWidth, mHeight = photoHeight;
        // crop the photo to the aspect ratio of the view
        if (viewHeight > viewWidth) {
            mWidth = (int)(photoHeight*((float)viewWidth/viewHeight));
        } else if (viewWidth > viewHeight) {
            mHeight = (int)(photoWidth*((float)viewHeight/viewWidth));
        }
        
        // Offsets center the crop. For example, a 1600x1200 photo and a 1080x1920 view give mWidth
        // = 1200*1080/1920 = 675 and mLeft = round(925/2) = 463, with mTop 0.
        int mLeft = (int)Math.round(Math.abs(photoWidth - mWidth)/2.0);
        int mTop = (int)Math.round(Math.abs(photoHeight - mHeight)/2.0);
        Bitmap resultBitmap = null;
        Matrix matrix = new Matrix();
        // Very small bitmaps are passed through uncropped, and only scaled.
        resultBitmap = (photoWidth < 8 || photoHeight < 5)?Bitmap.createBitmap(bitmap, 0, 0, photoWidth, photoHeight, matrix, true)
                :Bitmap.createBitmap(bitmap, mLeft, mTop, mWidth, mHeight, matrix, true);
        resultBitmap = Bitmap.createScaledBitmap(resultBitmap, viewWidth,viewHeight, true);
        return resultBitmap;
    }
    
    /**
     * Cuts a band from the landscape picture with the view's width-to-height ratio, then turns it
     * 90 degrees and scales it to the view.
     */
    public Bitmap rotate90(Bitmap bitmap) {
        int viewWidth = surfaceView.getWidth();
        int viewHeight = surfaceView.getHeight();
        // A view not yet laid out reports a tiny size, so the display size divided by density is
        // used instead.
        if (viewWidth<5 || viewHeight<8) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            float density = displaymetrics.density;
            viewWidth = Math.round(displaymetrics.widthPixels/density);
            viewHeight = Math.round(displaymetrics.heightPixels/density);
        }
        float hwratio = viewWidth/(float)viewHeight;
        // For example, a 1600x1200 picture and a 1080x1920 view give ratio 0.5625, band height 900
        // and mTop 150. The 1600x900 band turns into 900x1600 and is scaled to 1080x1920.
        int mHeight = (int)(bitmap.getWidth()*hwratio);
        int mTop = (int)Math.round(Math.abs(bitmap.getHeight() - mHeight)/2.0);
        Bitmap resultBitmap = null;
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        // Pictures under 500 pixels high are turned whole, without the band crop.
        resultBitmap = (bitmap.getHeight()<500)?Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true)
                :Bitmap.createBitmap(bitmap, 0, mTop, bitmap.getWidth(), mHeight, matrix, true);
        resultBitmap = Bitmap.createScaledBitmap(resultBitmap, viewWidth,viewHeight, true);
        return resultBitmap;
    }
    
    /**
     * The two buttons share one spot. iris is shown while no preview runs, iriso while one does.
     */
    public void showButtons(View v) {
        ((ImageButton) findViewById(R.id.iris)).setVisibility(View.VISIBLE);
        findViewById(R.id.iriso).setVisibility(View.GONE);
    }
    public void hideButtons(View v) {
        ((ImageButton) findViewById(R.id.iriso)).setVisibility(View.VISIBLE);
        findViewById(R.id.iris).setVisibility(View.GONE);
    }
    
    /**
     * Toggles the camera preview. A running preview is stopped and released, and the surface goes
     * transparent. Otherwise the camera is opened if needed, the surface gets an opaque format,
     * and the preview starts.
     */
    public void onARClick(View v) {
        if (camera != null && previewing) {
            camera.stopPreview();
            camera.release();
            camera = null;
            previewing = false;
            showButtons(v);
            if (surfaceView != null) {
                // A transparent format lets the layers under the camera surface show through once
                // the preview is gone.
                surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
            }
        } else {
            hideButtons(v);
            if (camera == null) {
                try {
                    camera = Camera.open();
                } catch (Exception e) {
                    // The button is reset before returning so it still offers to start the
                    // preview.
                    showButtons(v);
                    camera = null;
                    Toast.makeText(MainActivity.this, "Got a camera error...", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            if (surfaceView != null) {
                // Changing the format makes the surface change, which calls surfaceChanged and
                // reconfigures the camera before the preview draws.
                surfaceHolder.setFormat(PixelFormat.RGBA_8888);
            }
            if (camera != null) {
                try {
                    // If attaching the display fails, previewing stays false and the start button
                    // comes back.
                    camera.setPreviewDisplay(surfaceHolder);
                    camera.startPreview();
                    previewing = true;
                    onPreviewStarted();
                } catch (IOException e1) {
                    showButtons(v);
                }
            }
        }
    }
    
    /**
     * Applies continuous focus where supported, a display rotation matched to the screen, the
     * largest preview and picture sizes, and zoom index 2, then commits them in one setParameters
     * call.
     */
    protected void configureCameraParameters(Camera.Parameters cameraParameters,
                                             boolean portrait) {
        // Only modes in this array that the camera lists are tried, in order; if none is supported
        // the focus mode is left as it was.
        final String[] bestFocusModes = {Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE};
        for (String focusMode : bestFocusModes) {
            if (cameraParameters.getSupportedFocusModes().contains(focusMode)) {
                cameraParameters.setFocusMode(focusMode);
                break;
            }
        }
        // Before Honeycomb the orientation is passed as a parameter string; later versions use
        // setDisplayOrientation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if (portrait) {
                cameraParameters.set(CAMERA_PARAM_ORIENTATION,
                        CAMERA_PARAM_PORTRAIT);
            } else {
                cameraParameters.set(CAMERA_PARAM_ORIENTATION,
                        CAMERA_PARAM_LANDSCAPE);
            }
        } else {
            int currentRotation = getWindowManager().getDefaultDisplay().getRotation();
            // Maps screen rotation to preview rotation for a sensor mounted landscape: 0 → 90, 90
            // → 0, 180 → 270, 270 → 180.
            int degrees = 90;
            switch (currentRotation) {
                case Surface.ROTATION_0:
                    degrees = 90;
                    break;
                case Surface.ROTATION_90:
                    degrees = 0;
                    break;
                case Surface.ROTATION_180:
                    degrees = 270;
                    break;
                case Surface.ROTATION_270:
                    degrees = 180;
                    break;
            }
            camera.setDisplayOrientation(degrees);
        }
        // pick the largest preview and picture sizes
        List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();
        // The index of the largest area seen so far is kept, so a tie keeps the earlier size. For
        // example, 640x480 then 1280x720 picks index 1.
        int area = 0, cont = 0, bestResolution = 0;
        for (Camera.Size s : sizes) {
            if ((s.height * s.width) > area) {
                area = s.height * s.width;
                bestResolution = cont;
            }
            cont++;
        }
        List<Camera.Size> sizes2 = cameraParameters.getSupportedPictureSizes();
        int area2 = 0, cont2 = 0, bestResolution2 = 0;
        for (Camera.Size s : sizes2) {
            if ((s.height * s.width) > area2) {
                area2 = s.height * s.width;
                bestResolution2 = cont2;
            }
            cont2++;
        }
        cameraParameters.setPreviewSize(sizes.get(bestResolution).width, sizes.get(bestResolution).height);
        cameraParameters.setPictureSize(sizes2.get(bestResolution2).width, sizes2.get(bestResolution2).height);
        cameraParameters.setZoom(2);
        // Committed after the zoom so that all changes take effect together.
        camera.setParameters(cameraParameters);
    }
    
    /**
     * Restacks the frame's children and refreshes the camera buttons. It does nothing until the
     * camera view, GL view and top menu exist, which is why onResume and surfaceCreated can both
     * call it safely early on.
     */
    private void putInOrder() {
        if (surfaceView != null && glSurfaceView != null && topmenu != null) {
            int index = mainFrame.indexOfChild(surfaceView);
            // Runs only when the camera surface is the frame's second child. bringToFront moves a
            // child to the end of the draw order, so the calls run bottom to top: plot, menu, open
            // keyboard, then ad on top.
            if (index == 1) {
                if (glSurfaceView != null) {
                    glSurfaceView.bringToFront();
                } else {
                    glSurfaceView = (YourGLSurfaceView) findViewById(R.id.gl_surface_view);
                    glSurfaceView.setZOrderMediaOverlay(true);
                }
                if (topmenu != null) {
                    topmenu.bringToFront();
                }
                if (keyView != null && isCustomKeyboardVisible()) {
                    keyView.bringToFront();
                }
                if (mAdView != null) {
                    mAdView.bringToFront();
                }
            }
            // The iris/iriso pair appears only after a camera has been opened once; the preview
            // state picks which one is shown.
            if (hasCamera) {
                findViewById(R.id.iris).setVisibility(View.VISIBLE);
                findViewById(R.id.iriso).setVisibility(View.GONE);
                if (previewing) {
                    findViewById(R.id.iris).setVisibility(View.GONE);
                    findViewById(R.id.iriso).setVisibility(View.VISIBLE);
                }
            }
            refreshEverything();
        }
    }
    
    /**
     * Invalidates and re-lays out every child and then the frame itself, so the new stacking order
     * takes effect on screen.
     */
    private void refreshEverything() {
        for (int i=0;i<mainFrame.getChildCount();i++) {
            mainFrame.getChildAt(i).invalidate();
            mainFrame.getChildAt(i).requestLayout();
        }
        mainFrame.invalidate();
        mainFrame.requestLayout();
    }
    
    /**
     * Builds the screen from saved state: the window flags and layout first, then the camera
     * holder callback, the stored settings, the default input, the buttons and the ad, and finally
     * initRunGL, which starts the first calculation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Camera and storage permissions are asked for at start on Android 6 and above; the
        // request code is not read back in the code shown.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            requestPermissions(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }
        
        unlockScreen();
        setContentView(R.layout.activity_main);
        mainFrame = (RelativeLayout) findViewById(R.id.frame);
        glSurfaceView = (YourGLSurfaceView) findViewById(R.id.gl_surface_view);
        glSurfaceView.setZOrderMediaOverlay(true);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceview);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Push buffers are requested for the camera surface, as older platforms require for a
        // camera preview.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        try {
            // The smaller grid is set before retrieveStatus, so a stored resolution still
            // overrides it. Any error while restoring leaves the defaults in place.
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
                SIZE_PER_SIDE_X = 28;
                SIZE_PER_SIDE_Y = 28;
            }
            retrieveStatus();
        } catch (Exception e) {}
        
        // Only an empty stored input falls back to the default text; older platforms get a literal
        // default instead of the string resource.
        if (input.equals("")) {
            input = getResources().getString(R.string.input_strings);
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB_MR1) {
                input = "sin(x)sin(y)";
            }
        }
        
        histHolder = (ScrollView) findViewById(R.id.hist_holder);
        histHolder.setVisibility(View.GONE);
        topmenu = (LinearLayout) findViewById(R.id.topmenu);
        colorb = (ImageButton) findViewById(R.id.colorstrip);
        set_colorbar(colorb, get_colorbar(cb_num));
        openicon = (ImageButton) findViewById(R.id.button3);
        openicon.setVisibility(View.GONE);
        coordicon = (ImageButton) findViewById(R.id.coordbutt);
        // Shows the mode icon for the restored mode; an unknown value falls back to the cartesian
        // icon.
        if (mode==0) {
            coordicon.setImageResource(R.drawable.cartbutt);
        } else if (mode==1) {
            coordicon.setImageResource(R.drawable.parabutt);
        } else if (mode==2) {
            coordicon.setImageResource(R.drawable.cylrbutt);
        } else if (mode==3) {
            coordicon.setImageResource(R.drawable.cylbutt);
        } else if (mode==4) {
            coordicon.setImageResource(R.drawable.sphbutt);
        } else {coordicon.setImageResource(R.drawable.cartbutt);}
        
        refreshb = (ImageButton) findViewById(R.id.button2);
        menub = (ImageButton) findViewById(R.id.button1);
        // The refresh button stays hidden until finishCalMode shows it after the first
        // calculation.
        refreshb.setVisibility(View.GONE);
        spinner = (ProgressBar) findViewById(R.id.progressBar);
        spinner.setIndeterminate(true);
        TextView min = (TextView) findViewById(R.id.min);
        TextView max = (TextView) findViewById(R.id.max);
        min.setText(fmt(val_min));
        max.setText(fmt(val_max));
        refreshb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A forced run evaluates even if isSameCal finds nothing changed.
                forcedCalc = true;
                new calOperation().execute();
            }
        });
        //AdView
        mAdView = (AdView) findViewById(R.id.adView);
        // The request is static, so it is built once per process and reused when the activity is
        // created again.
        if (adRequest == null) {
            adRequest = new AdRequest.Builder().build();
        }
        mAdView.loadAd(adRequest);
        
        initRunGL();
    }
    
    /**
     * Wires the edit field and the GL view's touch handling, sets up the renderer when OpenGL ES
     * 2.0 is present, and starts a calculation. The calculation is started even without ES 2.0.
     */
    public void initRunGL() {
        // Marks the window as not needing the system input method, so text entry goes through the
        // custom keyboard view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        glSurfaceView = (YourGLSurfaceView) findViewById(R.id.gl_surface_view);
        
        mFilterEditText = (CustomEditText) findViewById(R.id.edit);
        mFilterEditText.setText(input);
        mFilterEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // The GO action closes the custom keyboard with an update, which starts a new
                // calculation. Returning false lets the field's default handling go on.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_GO:
                        if (isCustomKeyboardVisible()) {hideCustomKeyboard(true);}
                        break;
                }
                return false;
            }
        });
        
        mFilterEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View View, MotionEvent motionEvent) {
                // Any touch on the field opens the history and the custom keyboard. Returning
                // false lets the field still place the cursor.
                onEditFunction();
                return false;
            }
        });
        
        //When touch on OpenGL View
        glSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                // if edit mode: goto calMode
                if (mFilterEditText.isShown()) {
                    // A touch on the plot while the field is shown leaves edit mode without
                    // recalculating; the keyboard is hidden with needUpdate false.
                    mFilterEditText.clearFocus();
                    mFilterEditText.clearComposingText();
                    finishCalMode();
                    if (isCustomKeyboardVisible()) {hideCustomKeyboard(false);}
                }
                // Returning false leaves the touch to the GL view's own handling, so the same
                // touch can still rotate the plot.
                return false;
            }
        });
        
        // Check if the system supports OpenGL ES 2.0.
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means version
        // 2.0.
        final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
        
        if (supportsEs2) {
            // Request an OpenGL ES 2.0 compatible context.
            glSurfaceView.setEGLContextClientVersion(2);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The density is passed to the view along with the renderer, and the rotation is reset
            // before the first frame.
            renderer = new YourGLRenderer(this, glSurfaceView);
            glSurfaceView.setRenderer(renderer, metrics.density);
            glSurfaceView.resetRotation(true);
        } else {
            Toast.makeText(MainActivity.this, "Sorry. This phone is not supported.", Toast.LENGTH_SHORT).show();
        }
        new calOperation().execute();
    }
    
    /**
     * Enters edit mode. It shows and rebuilds the history list, binds the key handler and a layout
     * listener to the keyboard view, and opens the keyboard. It runs on every touch of the field,
     * so each run replaces the previous layout listener.
     */
    private void onEditFunction() {
        histHolder.setVisibility(View.VISIBLE);
        buildHistLayout();
        keyView = (CustomKeyboardView) findViewById(R.id.mykeyboard);
        histHolder.setVerticalScrollBarEnabled(true);
        KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
            // Key handling works on whichever view has focus and ignores anything that is not an
            // EditText. Any selection is deleted first, so a typed key replaces the selected text.
            @Override public void onKey(int primaryCode, int[] keyCodes) {
                View focusCurrent = MainActivity.this.getWindow().getCurrentFocus();
                if( focusCurrent == null || !(focusCurrent instanceof EditText) ) return;
                EditText edittext = (EditText) focusCurrent;
                Editable editable = edittext.getText();
                String edittextInput = editable.toString();
                
                int start = edittext.getSelectionStart();
                int end = edittext.getSelectionEnd();
                editable.delete(Math.min(start, end), Math.max(start, end));
                // Keyboard.KEYCODE_DELETE removes the character before the old selection start
                // when one exists.
                if (primaryCode == Keyboard.KEYCODE_DELETE) {
                    // For key code -5, backspace. Just remove one character.
                    if( editable!=null && start > 0 ) editable.delete(start - 1, start);
                } else if (primaryCode == -1001) {
                    // The custom code -1001 clears the whole field.
                    editable.delete(0, editable.length());
                } else if( primaryCode == Keyboard.KEYCODE_DONE ) {
                    // DONE moves focus to the next EditText below if there is one; otherwise it
                    // writes back the text read before the key and closes the keyboard, which
                    // starts a calculation.
                    View b = edittext.focusSearch(View.FOCUS_DOWN);
                    if (b != null && b instanceof EditText) {
                        b.requestFocus();
                    } else {
                        if (!edittextInput.equals("")) {edittext.setText(edittextInput);}
                        hideCustomKeyboard(true);
                    }
                } else {
                    // Other custom codes below -900 do nothing.
                    if (primaryCode < -900) {
                        return;
                    } else {
                        // -500, -600 and -700 insert the θ, ρ and φ strings from resources, which
                        // getInputString later substitutes.
                        if (primaryCode == -500) {
                            editable.insert(start, getResources().getString(R.string.theta));
                        } else if (primaryCode == -600) {
                            editable.insert(start, getResources().getString(R.string.rho));
                        } else if (primaryCode == -700) {
                            editable.insert(start, getResources().getString(R.string.phi));
                        } else {
                            // Any other code is inserted as the character with that value. For
                            // example, 43 inserts '+'.
                            editable.insert(start, Character.toString((char) primaryCode));
                        }
                    }
                }
            }
            
            @Override
            public void onPress(int arg0) {
            }
            
            @Override
            public void onRelease(int primaryCode) {
            }
            
            @Override
            public void onText(CharSequence text) {
            }
            
            @Override
            public void swipeDown() {
            }
            
            @Override
            public void swipeLeft() {
            }
            
            @Override
            public void swipeRight() {
            }
            
            @Override
            public void swipeUp() {
            }
        };
        keyView.setOnKeyboardActionListener(mOnKeyboardActionListener);
        ViewTreeObserver vto = keyView.getViewTreeObserver();
        // The listener of an earlier touch is replaced, so only one runs on each layout.
        if (keyLayoutListener != null) {vto.removeOnGlobalLayoutListener(keyLayoutListener);}
        // After each layout pass the keyboard is rebuilt if onConfigurationChanged dropped it,
        // picking the landscape layout when width exceeds height. A keyboard that was open before
        // the change is reopened once, with the rotated animation.
        keyLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (keyBoard==null) {
                    boolean isHorizontal = getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels;
                    int kerid = !isHorizontal?R.xml.qwerty:R.xml.qwertland;
                    keyBoard = new Keyboard(MainActivity.this, kerid);
                    keyView.setKeyboard(keyBoard);
                }
                if (wasKeyOn) {
                    setEditMode();
                    showKeyboardWithAnimation(true);
                    wasKeyOn = false;
                }
            }
        };
        vto.addOnGlobalLayoutListener(keyLayoutListener);
        // Key previews are turned off for the custom keyboard.
        keyView.setPreviewEnabled(false);
        
        // Also built here so a keyboard is set before the first layout pass, which is when the
        // listener would otherwise build it.
        if (keyBoard==null) {
            boolean isHorizontal = getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels;
            int kerid = !isHorizontal?R.xml.qwerty:R.xml.qwertland;
            keyBoard = new Keyboard(MainActivity.this, kerid);
        }
        keyView.setKeyboard(keyBoard);
        // Edit mode hides the menu, refresh button and spinner before the keyboard slides in.
        setEditMode();
        showCustomKeyboard(false);

    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Restacks the views each time the activity returns to the foreground.
        putInOrder();
    }
    private void onPreviewStarted() {
        super.onResume();
        // After a preview starts, the window flags are set again and the views restacked so the
        // plot and controls stay above the camera surface.
        unlockScreen();
        putInOrder();
    }
    /**
     * Adds flags that let the window show over the lock screen, dismiss a keyguard and turn the
     * screen on.
     */
    private void unlockScreen(){
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Before the new orientation lays out: history is closed, an open keyboard is hidden and
     * remembered in wasKeyOn, and the keyboard is dropped. The layout listener then builds one for
     * the new shape and reopens it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (histHolder.isShown()) {
            finishCalMode();
        }
        // Reset first so that only a keyboard open at this change is reopened.
        wasKeyOn = false;
        if (isCustomKeyboardVisible()) {
            wasKeyOn = true;
            keyView.setVisibility(View.GONE);
            keyView.setEnabled(false);
        }
        if (keyBoard!=null) {
            keyBoard = null;
        }

    }
    
    /**
     * Closes edit mode input. The keyboard slides out if built, the field loses focus and
     * composing text, and the open-file icon hides. With needUpdate, a calculation starts that
     * reads the field again.
     */
    public void hideCustomKeyboard(boolean needUpdate) {
        if (keyView != null && keyBoard != null) {
            hideKeyboardWithAnimation();
            keyView.setEnabled(false);
        }
        mFilterEditText.clearFocus();
        mFilterEditText.clearComposingText();
        if (openicon.isShown()) {
            openicon.setVisibility(View.GONE);
        }
        // Callers pass false when leaving edit mode without applying the text, for example on a
        // touch of the plot.
        if (needUpdate) {
            new calOperation().execute();
        }
    }
    
    /**
     * Opens the keyboard with the rotated or plain slide-in animation and shows the open-file
     * icon. It then lifts the history list above the keyboard by setting its bottom margin to the
     * keyboard height.
     */
    public void showCustomKeyboard(boolean isDataFile) {
        int wi = getResources().getDisplayMetrics().widthPixels;
        int wy = getResources().getDisplayMetrics().heightPixels;
        // Width above height selects the landscape layout; a square screen counts as portrait.
        boolean isHorizontal = wi>wy;
        int kerid = !isHorizontal?R.xml.qwerty:R.xml.qwertland;
        if (keyBoard==null) {
            keyBoard = new Keyboard(MainActivity.this, kerid);
            keyView.setKeyboard(keyBoard);
        }
        if (keyView==null){keyView = (CustomKeyboardView) findViewById(R.id.mykeyboard);
            keyView.setKeyboard(keyBoard);}
        showKeyboardWithAnimation(isDataFile);
        keyView.setEnabled(true);
        openicon.setVisibility(View.VISIBLE);
        int hi = keyView.getHeight();
        ViewGroup.LayoutParams lp = histHolder.getLayoutParams();
        int pixels = 10;
        // Before the keyboard view is measured its height reads below 40. A third of the screen
        // height is then used, with a quarter plus 5 as bottom padding. For example, 1920 gives
        // margin 637 and padding 485.
        if (hi<40) {hi = wy/3;pixels = wy/4+5;}
        if (histHolder!=null) {
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) lp;
                hi = hi-3;
                margin.bottomMargin = hi;
            }
            histHolder.setPadding(0, 0, 0, pixels);
        }
        // Brought to front so the keyboard draws over the history list and the plot.
        keyView.bringToFront();
    }


    /**
     * Only a hidden keyboard is animated in, so repeated calls do not replay the animation. The
     * flag picks between the two slide-in animations.
     */
    private void showKeyboardWithAnimation(boolean orientation) {
        if (keyView.getVisibility() == View.GONE) {
            if (keyBoard==null) {
                boolean isHorizontal = getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels;
                int kerid = !isHorizontal?R.xml.qwerty:R.xml.qwertland;
                keyBoard = new Keyboard(MainActivity.this, kerid);
                keyView.setKeyboard(keyBoard);
            }
            Animation animation = AnimationUtils.loadAnimation(this,orientation?R.anim.slide_in_bottom_rot:R.anim.slide_in_bottom);
            keyView.showWithAnimation(animation);
        }
    }
    
    /**
     * Only a visible keyboard slides out, so calling this twice is harmless.
     */
    private void hideKeyboardWithAnimation() {
        if (keyView.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
            keyView.hideWithAnimation(animation);
        }
    }
    
    /**
     * Returns false while keyView has not been looked up yet; the null access is caught instead of
     * checked.
     */
    public boolean isCustomKeyboardVisible() {
        boolean isShow = false;
        try {
            isShow = keyView.getVisibility()==View.VISIBLE;
        } catch (Exception e) {}
        return isShow;
    }
    
    /**
     * The toast shows the target folder as soon as saveImage returns a path; the file itself is
     * written later by the save thread.
     */
    public void onSave(View v) {
        File f = saveImage(createImgPath());
        if (f==null) {
            Toast.makeText(MainActivity.this, "Error occurred. Please set the Camera permissions for this app.'.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(MainActivity.this, "Saved the Screenshot in the folder of " + new File(Environment.getExternalStorageDirectory(), "/Surface3DPlot").toString() + ".", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Prepares the folder, starts a camera picture if a preview runs, then starts a thread that
     * waits for that picture and hands it with the path to the GL view. It returns null only when
     * the folder cannot be made.
     */
    public File saveImage(final File path) {
        // Cleared so the wait loop cannot pick up a picture from an earlier save.
        preImage = null;
        File rootpath = path.getParentFile();
        // A file with the same name, possible from two saves in one second, is deleted first.
        if (path.exists()) {
            path.delete();
        }
        // Creates up to three missing folder levels from the top down; only failure of the last
        // mkdir counts as an error.
        if (!rootpath.exists()) {
            File rootpath2a = rootpath.getParentFile();
            if (!rootpath2a.exists()) {
                File rootpath2b = rootpath2a.getParentFile();
                if (!rootpath2b.exists()) {
                    rootpath2b.mkdir();
                }
                rootpath2a.mkdir();
            }
            boolean success = rootpath.mkdir();
            if (!success) return null;
        }
        // With a camera present but no preview, no picture is taken and preImage stays null.
        if (hasCamera) {
            if (previewing && camera!=null) {
                PackageManager packman = getPackageManager();
                // Without autofocus the picture is taken at once. With it, the picture is taken
                // once the focus has ended, whether it succeeded or not.
                if (packman.hasSystemFeature(PackageManager.FEATURE_CAMERA) && packman.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) try {
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            if (success) {camera.autoFocus(null);}
                            camera.takePicture(null, null, photoCallback);
                        }
                    });
                } catch (Exception e) {Toast.makeText(MainActivity.this, "Got a background error...", Toast.LENGTH_SHORT).show();}
                else {
                    camera.takePicture(null, null, photoCallback);
                }
            } else {preImage = null;}
        }
        try {
            // wait for the camera picture before saving the frame
            Thread t = new Thread(){
                public void run(){
                    try {
                        // Polls every 500 ms while no picture has arrived and the preview still
                        // runs. Without a preview, previewing is false, so the frame is saved at
                        // once with a null picture.
                        while (preImage==null && previewing) {
                            Thread.sleep(500);
                        }
                    } catch(Exception e){}
                    // Called from this background thread; preImage is either the decoded camera
                    // picture or null.
                    glSurfaceView.setSaveFrame(true, preImage, path);
                };
            };
            t.start();
            // The path is returned right after the thread starts, before anything is written.
            return path;
        } catch (Exception e) { return null;}
    }
    
    /**
     * Hands the JPEG bytes to a short-lived thread so decoding and scaling in onPictureTake run
     * off the camera callback thread, after a 30 ms pause.
     */
    Camera.PictureCallback photoCallback=new Camera.PictureCallback() {
        public void onPictureTaken(final byte[] data, final Camera camera) {
            Thread t = new Thread(){
                public void run(){
                    try {
                        Thread.sleep(30);
                    } catch(Exception e){}
                    onPictureTake(data, camera);
                };
            };
            t.start();
        }
    };
    /**
     * The name has one-second resolution, e.g. Surface3D_ followed by the fourteen-digit time and
     * .png, in the Surface3DPlot folder of external storage.
     */
    public File createImgPath() {
		String mImageName = new SimpleDateFormat("yyyyMMddHHmmss'.png'").format(new Date());
		File directory = new File(Environment.getExternalStorageDirectory(), "/Surface3DPlot");
		return new File(directory, "Surface3D_" + mImageName);
    }
    
    /**
     * Builds the rendering settings dialog from the current fields. Its listeners store each
     * change at once, and dismissing it rechecks the input and starts a calculation, which
     * evaluates again only if range, size, mode or input changed.
     */
    public void onMenu(View v) {
        dlg = new Dialog(MainActivity.this);
        dlg.setTitle("Rendering Settings");
        LayoutInflater l = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // inflate the view from a predefined XML layout
        View layout = l.inflate(R.layout.dialog_fragment, null, false);
        TextView xyrange = (TextView) layout.findViewById(R.id.xyrange_val);
        TextView resol = (TextView) layout.findViewById(R.id.resolution_val);
        TextView yrange = (TextView) layout.findViewById(R.id.yrange_val);
        
        TextView xyrangepm = (TextView) layout.findViewById(R.id.xyrange_pm);
        TextView yrangepm = (TextView) layout.findViewById(R.id.yrange_pm);
        
        // Seek bars use five steps per unit of half range. For example, a range of 4.8 gives
        // progress 12, and 2π gives (int)15.7 = 15.
        int XYend = (int)((POSITION_RANGE/2f)*5);
        int YYend = (int)((POSITION_RANGEY/2f)*5);
        TextView xyrange_tv = (TextView) layout.findViewById(R.id.xyrange_text);
        TextView yrangetv = (TextView) layout.findViewById(R.id.yrange_text);
        final String x_str, y_str;
        // Axis labels follow the mode's variable names; an unknown mode leaves them empty.
        if (mode==0) {
            x_str = "x";y_str = "y";
        } else if (mode==1) {
            x_str = "u";y_str = "v";
        } else if (mode==2) {
            x_str = getResources().getString(R.string.theta);y_str = "z";
        } else if (mode==3) {
            x_str = getResources().getString(R.string.rho);y_str = getResources().getString(R.string.theta);
        } else if (mode==4) {
            x_str = getResources().getString(R.string.theta);y_str = getResources().getString(R.string.phi);
        } else {
            x_str = "";y_str = "";
        }
        xyrange_tv.setText(x_str+ " Range");yrangetv.setText(y_str+" Range");
        // Only the X resolution is shown; the resolution bar sets both sides to the same value.
        String resol_text = String.format("%.0f", (float) SIZE_PER_SIDE_X);
        String y_resol_text = String.format("%.0f", (float) SIZE_PER_SIDE_Y);
        resol.setText(resol_text);
        pmString = "";
        // Modes 3 and 4 plot x from 0 over half the range (see evalFunc), so the label starts at 0
        // instead of at minus the half range.
        if (mode>2) {
            pmString = " 0 ..";
        } else {pmString = "";}
        String xyrange_text = "";
        // A range near 2π or 4π is set back to the exact multiple and labeled with the π or 2π
        // string; the label shows half the range. For example, 6.28 shows π.
        if (POSITION_RANGE>=6.2f && POSITION_RANGE<=6.4f) {POSITION_RANGE = 2*pi;xyrange_text = getString(R.string.pi);
        } else if (POSITION_RANGE>12.5f && POSITION_RANGE<12.7f) {POSITION_RANGE = 4*pi;xyrange_text = getString(R.string.twopi);
        } else xyrange_text = fmt1(POSITION_RANGE/2f);
        // An empty prefix means a symmetric range. The label becomes "-half .." and pmString is
        // cleared again for the next use.
        if (pmString.equals("")) {
            pmString = "-"+xyrange_text+" ..";
            xyrangepm.setText(pmString);pmString = "";
        } else {xyrangepm.setText(pmString);}
        xyrange.setText(xyrange_text);
        
        String yrange_text = "";
        if (POSITION_RANGEY>=6.2f && POSITION_RANGEY<=6.4f) {POSITION_RANGEY = 2*pi;yrange_text = getString(R.string.pi);
        } else if (POSITION_RANGEY>12.5f && POSITION_RANGEY<12.7f) {POSITION_RANGEY = 4*pi;yrange_text = getString(R.string.twopi);
        } else yrange_text = fmt1(POSITION_RANGEY/2f);
        yrangepm.setText("-"+yrange_text+" ..");
        yrange.setText(yrange_text);
        
        // Local flag only. Data files fix their own grid and ranges in readTxt, so the range and
        // resolution controls are hidden for them.
        boolean is_data = input.contains("file:");
        LinearLayout xy = (LinearLayout) layout.findViewById(R.id.xycontrol);
        LinearLayout rs = (LinearLayout) layout.findViewById(R.id.rescontrol);
        if (is_data) {
            xy.setVisibility(View.GONE);
            rs.setVisibility(View.GONE);
        } else {
            xy.setVisibility(View.VISIBLE);
            rs.setVisibility(View.VISIBLE);
            SeekBar xyrange_control = (SeekBar) layout.findViewById(R.id.volume_bar);
            SeekBar yrange_control = (SeekBar) layout.findViewById(R.id.volume_bary);
            SeekBar resolution = (SeekBar) layout.findViewById(R.id.seek1);
            xyrange_control.setProgress(XYend);
            yrange_control.setProgress(YYend);
            // Inverse of the resolution mapping below: 46 gives progress 13, which maps back to
            // 46.
            resolution.setProgress((SIZE_PER_SIDE_X - 20) / 2);
            xyrange_control.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int progressChanged = 0;
                // A release without a move keeps the current half range.
                float val = POSITION_RANGE / 2f;
                String fertig_text = "";
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    progressChanged = progress;
                    // Progress maps to half range in steps of 0.2; 0 becomes 0.1 so the range
                    // never collapses. Values between 3.0 and 3.4 snap to π, and between 6.1 and
                    // 6.4 to 2π.
                    val = progressChanged / 5f;
                    if (val==0) val = 0.1f;
                    if (val>3.0f && val<3.4f) {
                        val = pi;fertig_text = getString(R.string.pi);
                    } else if (val>6.1f && val<6.4f) {val = 2*pi;fertig_text = getString(R.string.twopi);
                    } else fertig_text = fmt1(val);
                    // With a " 0 .." prefix set for modes 3 and 4 it is kept; otherwise a
                    // symmetric "-half .." prefix is shown and pmString is cleared.
                    if (pmString.equals("")) {
                        pmString = "-"+fertig_text+" ..";
                        xyrangepm.setText(pmString);pmString = "";
                    } else {xyrangepm.setText(pmString);}
                    xyrange.setText(fertig_text);
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Applied and stored only on release. The range is twice the half value and
                    // starts at its negative; both are stored in tenths, so π gives 62 and -31.
                    POSITION_RANGE = val * 2;
                    MIN_POSITION = -val;
                    setIntData("range",(int)(POSITION_RANGE*10));
                    setIntData("min",(int)(MIN_POSITION*10));
                }
            });
            yrange_control.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int progressChanged = 0;
                float val = POSITION_RANGEY / 2f;
                String fertig_text = "";
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    progressChanged = progress;
                    val = progressChanged / 5f;
                    // The y bar snaps like the x bar, but its 2π window starts at 6.0 instead of
                    // 6.1, and its prefix is always symmetric.
                    if (val==0) val = 0.1f;
                    if (val>3.0f && val<3.4f) {
                        val = pi;fertig_text = getString(R.string.pi);
                    } else if (val>6.0f && val<6.4f) {val = 2*pi;fertig_text = getString(R.string.twopi);
                    } else fertig_text = fmt1(val);
                    yrangepm.setText("-"+fertig_text+" ..");
                    yrange.setText(fertig_text);
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Stored in tenths like the x range; retrieveStatus snaps a stored 62 back to
                    // 2π.
                    POSITION_RANGEY = val * 2;
                    MIN_POSITIONY = -val;
                    setIntData("yrange",(int)(POSITION_RANGEY*10));
                    setIntData("ymin",(int)(MIN_POSITIONY*10));
                }
            });
            resolution.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                float val_res = SIZE_PER_SIDE_X;
                int progressChanged = 0;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    progressChanged = progress;
                    // Progress maps to 22 + 2·progress, then rounds down to a step of 6 from 22.
                    // For example, progress 5 gives 32, which becomes 28, while progress 6 gives
                    // 34, which stays.
                    val_res = progressChanged * 2f + 22;
                    if ((val_res - 22f) % 6f > 0) {
                        val_res = (int)((val_res-22f)/6f)*6+22;
                    }
                    String resol_text = String.format("%.0f", val_res);
                    resol.setText(resol_text);
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Both sides take the same value and are stored under separate keys.
                    SIZE_PER_SIDE_X = (int) val_res;SIZE_PER_SIDE_Y = (int) val_res;
                    setIntData("resolution",SIZE_PER_SIDE_X);
                    setIntData("resolutiony",SIZE_PER_SIDE_Y);
                    // More than 11000 cells gets a warning toast. For example, 106×106 = 11236
                    // warns while 100×100 does not.
                    if (SIZE_PER_SIDE_X * SIZE_PER_SIDE_Y > 11000) {
                        String toast = "Warning: \nHigher resolution = Long calculation time \n(up to tens of seconds)";
                        highResWarning(toast);
                    }
                }
            });
        }
        // Each toggle stores its new value at once through its setter; the plot takes it on the
        // next calculation's onPostExecute.
        ToggleButton axesButton = (ToggleButton) layout.findViewById(R.id.switch0);
        boolean isOn = draw_axes>0;
        axesButton.setChecked(isOn);
        axesButton.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (isOn) {
                    setDrawAxes(1);
                } else {
                    setDrawAxes(0);
                }
            }
        });
        ToggleButton specularButton = (ToggleButton) layout.findViewById(R.id.switch1);
        specularButton.setChecked(set_specular > 0.5);
        specularButton.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (isOn) {
                    setSpecular(1.0f);
                } else {
                    setSpecular(0.0f);
                }
            }
        });
        ToggleButton translucentButton = (ToggleButton) layout.findViewById(R.id.switch2);
        translucentButton.setChecked(set_translucent > 0.5);
        translucentButton.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (isOn) {
                    setTranslucent(1.0f);
                } else {
                    setTranslucent(0.0f);
                }
            }
        });
        ToggleButton triStripButton = (ToggleButton) layout.findViewById(R.id.switch3);
        triStripButton.setChecked(set_tristrip > 0.5);
        triStripButton.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (isOn) {
                    setTriStrip(1.0f);
                } else {
                    setTriStrip(0.0f);
                }
            }
        });
        // Each preview image's tag is its color-map number and gets that map as its background.
        LinearLayout cbImg = (LinearLayout) layout.findViewById(R.id.cbimages);
        for (int i=0;i<cbImg.getChildCount();i++) {
            View cbv = cbImg.getChildAt(i);
            int cbn = Integer.valueOf(cbv.getTag().toString());
            Drawable draw = get_colorbar(cbn);
            set_colorbar(cbv, draw);
        }
        RadioGroup radiogrp = ((RadioGroup) layout.findViewById(R.id.radiocbs));
        radiogrp.clearCheck();
        // The saved map is checked before the listener is attached, so this first check does not
        // store anything again.
        radiogrp.check(radiogrp.getChildAt(cb_num).getId());
        radiogrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Radio ids map to color-map numbers 0..6; an unknown id falls back to 0. The
                // choice is stored at once.
                switch (checkedId) {
                    case R.id.radioRainbow:
                        cb_num = 0;
                        break;
                    case R.id.radioRed:
                        cb_num = 1;
                        break;
                    case R.id.radioGreen:
                        cb_num = 2;
                        break;
                    case R.id.radioBlue:
                        cb_num = 3;
                        break;
                    case R.id.radioGreen0:
                        cb_num = 4;
                        break;
                    case R.id.radioBlue0:
                        cb_num = 5;
                        break;
                    case R.id.radioRed0:
                        cb_num = 6;
                        break;
                    default:
                        cb_num = 0;
                        break;
                }setIntData("colorbar",cb_num);
            }
        });
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // is_data is refreshed from the input before the calculation starts, which runs in
                // either case.
                checkInputStrings();
                new calOperation().execute();
            }
        });
        dlg.setContentView(layout);
        dlg.show();
    }

    /**
     * Tapping a preview image in the settings dialog checks the radio button at the image's tag
     * index, which also stores the choice through the radio listener.
     */
    public void checkColor(View v) {
        RadioGroup radiogrp = ((RadioGroup) dlg.findViewById(R.id.radiocbs));
        int cbn = Integer.valueOf(v.getTag().toString());
        radiogrp.clearCheck();
        cb_num = cbn;
        radiogrp.check(radiogrp.getChildAt(cb_num).getId());
    }
    
    public void onModeClick0(View v) {
        // Each mode button sets the mode and closes the popup from onSetMode with an update.
        mode = 0;
        dlgDismiss(true);
    }
    public void onModeClick1(View v) {
        mode = 1;
        dlgDismiss(true);
    }
    public void onModeClick2(View v) {
        mode = 2;
        dlgDismiss(true);
    }
    public void onModeClick3(View v) {
        mode = 3;
        dlgDismiss(true);
    }
    public void onModeClick4(View v) {
        mode = 4;
        dlgDismiss(true);
    }
    /**
     * With update, shows the new mode's icon, stores the mode and focuses the field, opening edit
     * mode if the keyboard is closed. No calculation starts here; it follows once the keyboard is
     * closed with an update.
     */
    public void dlgDismiss(boolean update) {
        if (update) {
            if (mode==0) {
                coordicon.setImageResource(R.drawable.cartbutt);
            } else if (mode==1) {
                coordicon.setImageResource(R.drawable.parabutt);
            } else if (mode==2) {
                coordicon.setImageResource(R.drawable.cylrbutt);
            } else if (mode==3) {
                coordicon.setImageResource(R.drawable.cylbutt);
            } else if (mode==4) {
                coordicon.setImageResource(R.drawable.sphbutt);
            }
            setIntData("coordmode",mode);
            mFilterEditText.requestFocus();
            if (!isCustomKeyboardVisible()) {
                onEditFunction();
            }
        }
        // Closes whichever dialog dlg currently holds, if it is still showing.
        if (dlg.isShowing()) {dlg.dismiss();}
    }
    
    /**
     * Toggles the mode popup. A second tap while it shows closes it without changing anything.
     */
    public void onSetMode(View v) {
        if (dlg!=null && dlg.isShowing()) {
            dlgDismiss(false);
        } else {
            dlg = new Dialog(MainActivity.this);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
            // place the dialog just below the mode button
            params.gravity = Gravity.TOP | Gravity.LEFT;
            // The popup is placed at the button's left edge and bottom in pixels, shifted 22 left
            // and 16 up.
            params.x = v.getLeft()-22;
            params.y = v.getBottom()-16;
            LayoutInflater l = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = l.inflate(R.layout.dialog_mode, null, false);
            dlg.setContentView(layout);
            dlg.show();
        }
    }
    /**
     * Shows its text as a short toast; used for both the resolution warning and input errors.
     */
    public void highResWarning(String toast) {
        Toast.makeText(MainActivity.this, toast, Toast.LENGTH_SHORT).show();
    }
    /**
     * Samples the input on a SIZE_PER_SIDE_X by SIZE_PER_SIDE_Y grid and stores each cell's height
     * and coordinates, tracking the height range. A cell whose expression fails or gives NaN is
     * plotted at 0.
     */
    public boolean evalFunc() {
        val_matrix = new float[SIZE_PER_SIDE_X][SIZE_PER_SIDE_Y];
        val_x1 = new float[SIZE_PER_SIDE_X][SIZE_PER_SIDE_Y];
        val_x2 = new float[SIZE_PER_SIDE_X][SIZE_PER_SIDE_Y];
        // Spaces and line breaks are removed, and exp becomes (e)^, so its x is not taken for the
        // variable in mode 0.
        String inputs2 = input.replace(" ", "").replace("\n", "").replace("exp","(" + "e" + ")^");
        if (redraw) {
            float pos_min_x = MIN_POSITION;
            float pos_range_x = POSITION_RANGE;
            float pos_min_y = MIN_POSITIONY;
            float pos_range_y = POSITION_RANGEY;
            // Ranges restored in tenths (for example 6.2) are widened to the exact 2π or 4π and
            // centered on 0.
            if (POSITION_RANGEY>=6.2f && POSITION_RANGEY<6.4f) {
                pos_min_y = -pi;pos_range_y = 2*pi;
            } else if (POSITION_RANGEY>12.5f && POSITION_RANGEY<12.7f) {
                pos_min_y = -2*pi;pos_range_y = 4*pi;
            }
            if (POSITION_RANGE>=6.2f && POSITION_RANGE<6.4f) {
                pos_min_x = -pi;pos_range_x = 2*pi;
            } else if (POSITION_RANGE>12.5f && POSITION_RANGE<12.7f) {
                pos_min_x = -2*pi;pos_range_x = 4*pi;
            }
            // In modes 3 and 4 the first variable runs from 0 over half the range. For example, a
            // range of 2π gives 0..π for ρ or θ.
            if (mode>2) {pos_range_x = POSITION_RANGE/2f;pos_min_x = 0;}
            for (int i = 0; i < SIZE_PER_SIDE_Y; i++) {
                for (int j = 0; j < SIZE_PER_SIDE_X; j++) {
                    // Row 0 is the top, at the largest y; column 0 is the left, at the smallest x.
                    // For example, 46 columns over -π..π give x = -π at j = 0 and π at j = 45.
                    double posy = pos_min_y + (1f - (float) i / (SIZE_PER_SIDE_Y - 1)) * pos_range_y;
                    double posx = pos_min_x + (float) j / (SIZE_PER_SIDE_X - 1) * pos_range_x;
                    double value = 0;
                    try {
                        // getInputString runs before the evaluation and fills val_x1 and val_x2
                        // for this cell, which the next lines rely on. Parse or evaluation errors
                        // give 0.
                        value = symbols.eval(getInputString(inputs2, posx, posy, mode, j, i));
                    } catch (Exception e) {
                        value = 0.0;
                    }
                    if (Double.isNaN(value)) {value = 0.0;}
                    float tempval = (float) value;
                    // In mode 4 the value is the radius. The sinθ·cosφ and sinθ·sinφ factors are
                    // scaled by it, and the height is r·cosθ.
                    if (mode == 4) {
                        val_x1[j][i] *= tempval;
                        val_x2[j][i] *= tempval;
                        tempval = (float) (value * Math.cos(posx));
                    } else if (mode == 2) {
                        // In mode 2 the value is the radius around the axis. cosθ and sinθ are
                        // scaled by it, and the height is z itself.
                        val_x1[j][i] *= tempval;
                        val_x2[j][i] *= tempval;
                        tempval = (float) posy;
                    }
                    val_matrix[j][i] = tempval;
                    
                    if (i == 0 && j == 0) {val_min = tempval;val_max = tempval;}//needed for getting the min max
                    if (val_matrix[j][i] > val_max) {val_max = tempval;}
                    if (tempval < val_min) {val_min = tempval;}
                }
            }
            // Extremes within 0.001 of zero are shown as 0 rather than in tiny scientific
            // notation.
            if (Math.abs(val_min) < 0.001f) {val_min = 0;}
            if (Math.abs(val_max) < 0.001f) {val_max = 0;}
        }
        return false;
    }//End of evalFunc()
    
    /**
     * Turns the input into the arity expression for one cell by writing each variable as the
     * parenthesized decimal of its value. As a side effect, it fills val_x1[j][i] and val_x2[j][i]
     * with the cell's other two coordinates, or their unit factors in modes 2 and 4.
     */
    public String getInputString(final String inputstr,
                                 final double posx, double posy, int mode, int j, int i) {
        String inp_gl = "";
        // The mode is passed to the GL view once per grid, at the first cell.
        if (i == 0 && j == 0) {
            setMode(mode);
        }
        String posx_s = Double.toString(posx);
        String posy_s = Double.toString(posy);
        if (mode == 0) { // -----  x,y
            // max is hidden behind a placeholder so its x survives the substitution. For example,
            // "x*y" at x = 1.0, y = -2.0 becomes "(1.0)*(-2.0)".
            inp_gl = inputstr.replace("max","@$$").replace("x","(" + posx_s + ")").replace("y","(" + posy_s + ")");
            inp_gl = inp_gl.replace("@$$","max");
            val_x1[j][i] = (float) posx;
            val_x2[j][i] = (float) posy;
        } else if (mode == 1) { // -----  u;v
            // Mode 1 expects x;y;z in u and v. The third part is the height and the first two are
            // evaluated as coordinates; if those fail they keep the previous grid's values or
            // zero.
            inp_gl = inputstr.split(";")[2].replace("u","(" + posx_s + ")").replace("v","(" + posy_s + ")");
            String inp_x1 = inputstr.split(";")[0];String inp_x2 = inputstr.split(";")[1];
            inp_x1 = inp_x1.replace("u", "(" + posx_s + ")").replace("v", "(" + posy_s + ")");
            inp_x2 = inp_x2.replace("u", "(" + posx_s + ")").replace("v", "(" + posy_s + ")");
            try {
                val_x1[j][i] = (float) symbols.eval(inp_x1);
                val_x2[j][i] = (float) symbols.eval(inp_x2);
            } catch (Exception e) {}
        } else {
            // protect function names that contain the variable letters
            inp_gl = inputstr.replace("sqrt","@&$").replace("tan","@&#").replace("pi","@&@").replace("cbrt","@!$");
            if (mode == 2) { // cylindrical: theta and z
                // Mode 2 stores cosθ and sinθ, which evalFunc later scales by the radius. θ, or
                // the letter t, takes x, and z takes y.
                val_x1[j][i] = (float) Math.cos(posx);
                val_x2[j][i] = (float) Math.sin(posx);
                inp_gl = inp_gl.replace("z", "(" + posy_s + ")").replace(getResources().getString(R.string.theta), "(" + posx_s + ")").replace("t", "(" + posx_s + ")");
            } else if (mode == 3) { // cylindrical: rho and theta
                // Mode 3 uses ρ (or r) as the radius and θ (or t) as the angle, so the coordinates
                // are ρ·cosθ and ρ·sinθ.
                val_x1[j][i] = (float) (Math.cos(posy) * posx);
                val_x2[j][i] = (float) (Math.sin(posy) * posx);
                
                inp_gl = inp_gl.replace(getResources().getString(R.string.rho), "(" + posx_s + ")").replace("r", "(" + posx_s + ")");
                inp_gl = inp_gl.replace(getResources().getString(R.string.theta), "(" + posy_s + ")").replace("t", "(" + posy_s + ")");
            } else if (mode == 4) { // spherical: theta and phi
                // Mode 4 stores sinθ·cosφ and sinθ·sinφ, with θ (or t) from x and φ (or p) from y.
                // The expression is wrapped in parentheses so that scaling by it is applied to the
                // whole.
                val_x1[j][i] = (float) (Math.sin(posx) * Math.cos(posy));
                val_x2[j][i] = (float) (Math.sin(posx) * Math.sin(posy));
                
                inp_gl = inp_gl.replace(getResources().getString(R.string.theta), "(" + posx_s + ")").replace("t", "(" + posx_s + ")");
                inp_gl = inp_gl.replace(getResources().getString(R.string.phi), "(" + posy_s + ")").replace("p", "(" + posy_s + ")");
                if (!inp_gl.replace(" ","").equals("")) inp_gl = "("+inp_gl+")";
            }
            // The protected names are restored last; sqrt, tan, pi and cbrt contain the letters r,
            // t or p replaced above.
            inp_gl = inp_gl.replace("@&$","sqrt").replace("@&#","tan").replace("@&@","pi").replace("@!$","cbrt");
        }
        return inp_gl;
    }
    
    //Starting to comunicate with GL
    public void setMode(int m) {
        // Called from getInputString, so it runs inside doInBackground rather than on the UI
        // thread.
        glSurfaceView.setMode(m);
    }
    
    public void setXRange(float n) {
        // Called from onPostExecute with the stored range, which in modes 3 and 4 is twice the
        // span evalFunc used for x.
        glSurfaceView.setXRange(n);
    }
    
    public void setYRange(float n) {
        glSurfaceView.setYRange(n);
    }
    
    public void setMinMax(float n, float m) {
        // Skipped while the GL view is not yet found.
        if (glSurfaceView!=null) {
            glSurfaceView.setMinMax(n, m);
        }
    }
    
    private String getPiStringIfIs(float num, boolean val2digit) {
        float fnum = Math.abs(num);
        String return_str = "";
        float th = 0.1f;
        if (val2digit) {th = 0.01f;}
        String operand = ""; if (num<0) {operand = "-";}
        for (int i=1;i<=10;i++) {
            if (fnum>i*pi-th && fnum<i*pi+th) {
                String pistr = (i>1?Integer.toString(i):"") + getString(R.string.pi);
                return_str = operand+pistr;
                break;
            }
        }
        if (return_str.equals("") && val2digit) return_str = fmt(num);
        else if (return_str.equals("")) return_str = fmt1(num);
        return return_str;
    }
    
    /**
     * Two decimals normally, and scientific notation beyond 10000 or below 0.01 in size, except 0
     * itself. For example, 12345.6 gives 1.23e+04, 0.005 gives 5.00e-03, and 3.14159 gives 3.14.
     */
    public static String fmt(float d)
    {if (Math.abs(d) > 10000 || Math.abs(d)<0.01)
    {if (d==0) return String.format("%.2f", d);else return String.format("%.2e", d);}else return String.format("%.2f", d);
    }
    /**
     * One decimal, used for range labels; for example, 3.14159 gives 3.1.
     */
    public static String fmt1(float d) {return String.format("%.1f", d);}
    
    @SuppressWarnings("deprecation")
    private void setBackgroundV16Plus(View view, Drawable backgroundDrawable) {
        // Used from Jelly Bean on; set_colorbar picks between this and the older setter by API
        // level.
        view.setBackground(backgroundDrawable);
    }
    @SuppressWarnings("deprecation")
    private void setBackgroundV16Minus(View view, Drawable backgroundDrawable) {
        view.setBackgroundDrawable(backgroundDrawable);
    }
    
    /**
     * Each display setter stores its value as an int. For example, 1.0f is stored as 1 and read
     * back by retrieveStatus.
     */
    public void setSpecular(float set) {
        set_specular = set;
        setIntData("specular",(int)(set_specular));
    }
    public void setDrawAxes(int set) {
        draw_axes = set;
        setIntData("drawaxes",set);
    }
    public void setTranslucent(float set) {
        set_translucent = set;
        setIntData("translucent",(int)(set_translucent));
    }
    public void setTriStrip(float set) {
        set_tristrip = set;
        setIntData("tristrip",(int)(set_tristrip));
    }
    /**
     * Records the inputs just drawn so the next isSameCal can skip evaluation. Display switches
     * are not part of it, since onPostExecute applies those on every run.
     */
    public void setPreParameters() {
        PRE_POSITION_RANGE = POSITION_RANGE;
        PRE_POSITION_RANGEY = POSITION_RANGEY;
        PRE_SIZE_PER_SIDE = SIZE_PER_SIDE_X;
        PRE_SIZE_PER_SIDEY = SIZE_PER_SIDE_Y;
        PRE_MODE = mode;
        pre_input = input;
    }
    /**
     * True only when ranges, grid size, mode and input text all equal the last drawn calculation.
     * The floats are compared exactly, which works because setPreParameters copies them unchanged.
     */
    public boolean isSameCal() {
        if (PRE_POSITION_RANGE == POSITION_RANGE && PRE_SIZE_PER_SIDE == SIZE_PER_SIDE_X
                && PRE_POSITION_RANGEY == POSITION_RANGEY && PRE_SIZE_PER_SIDEY == SIZE_PER_SIDE_Y
                && PRE_MODE == mode
                && pre_input.equals(input)) {
            return true;
        } else {
            return false;
        }
    }
    
    /*
    * Calculates the surface in the background and hands it to the GL view.
    */
    private class calOperation extends AsyncTask<Void, Integer, Void> {
        /**
         * On the UI thread: switches to the calculating look, reads the field into input, sets
         * is_data, and fills in the mode's example for an empty field. Otherwise it checks the
         * text against the mode and cancels on a mismatch.
         */
        @Override
        protected void onPreExecute() {
            goCalMode();
            EditText eTxt = (EditText) findViewById(R.id.edit);
            input = eTxt.getText().toString();
            // Must follow the read of the field so is_data describes the text about to be
            // calculated.
            checkInputStrings();
            String rho = getResources().getString(R.string.rho);
            String phi = getResources().getString(R.string.phi);
            String theta = getResources().getString(R.string.theta);
            // A blank field, spaces included, is replaced by the mode's example expression, which
            // is also written back into the field.
            if (input.replace(" ", "").equals("")) {
                int idx = R.string.input_strings;
                if (mode==1) {
                    idx = R.string.input_strings1;
                } else if (mode==2) {
                    idx = R.string.input_strings2;
                } else if (mode==3) {
                    idx = R.string.input_strings3;
                } else if (mode==4) {
                    idx = R.string.input_strings4;
                }
                input = getResources().getString(idx);
                eTxt.setText(input);
            } else {
                // Each mode rejects the Greek letters it does not substitute. Mode 1 also needs at
                // least one ';'. A rejected input is not evaluated, and the plot stays.
                if (mode==0) {
                    if (input.contains(rho) || input.contains(phi) || input.contains(theta)) {
                        String toast = "Input Error: In this mode, the expression can not contains: any of "+rho+", "+theta+" and "+phi+".\n** You may try an empty space for an example...";
                        highResWarning(toast);
                        // Cancelling before doInBackground starts means it never runs; onCancelled
                        // restores the controls and the old plot stays.
                        cancel(false);
                        return;
                    }
                } else if (mode==2) {
                    if (input.contains(rho) || input.contains(phi)) {
                        String toast = "Input Error: In this mode, the expression can not contains: any of "+rho+" and "+phi+".\n** You may try an empty space for an example...";
                        highResWarning(toast);
                        cancel(false);
                        return;
                    }
                } else if (mode==3) {
                    if (input.contains(phi)) {
                        String toast = "Input Error: In this mode, the expression can not contains: "+phi+".\n** You may try an empty space for an example...";
                        highResWarning(toast);
                        cancel(false);
                        return;
                    }
                } else if (mode==4) {
                    if (input.contains(rho)) {
                        String toast = "Input Error: In this mode, the expression can not contains: "+rho+".\n** You may try an empty space for an example...";
                        highResWarning(toast);
                        cancel(false);
                        return;
                    }
                } else if (mode==1) {
                    // A semicolon is checked for but not a count of them; getInputString itself
                    // reads the three parts.
                    if (!input.contains(";")) {
                        String toast = "Input Error: Please use a form of x(u,v); y(u,v); z(u,v).\n** You may try an empty space for an example...";
                        highResWarning(toast);
                        cancel(false);
                        return;
                    } else if (input.contains(rho) || input.contains(phi) || input.contains(theta)) {
                        String toast = "Input Error: In this mode, the expression can not contains: any of "+rho+", "+theta+" and "+phi+".\n** You may try an empty space for an example...";
                        highResWarning(toast);
                        cancel(false);
                        return;
                    }
                }
            }
        }
        
        @Override
        protected Void doInBackground(Void... arg0) {
            boolean needcal = (!is_back && !isSameCal());
            if (forcedCalc) {needcal = true;}
            boolean cal = false;
            if (needcal) {
                if (is_data) {
                    cal = readTxt(input.split("file:/")[1]);
                } else {
                    cal = evalFunc();
                }
            }
            int i = 0;
            while (cal && needcal) {
                i++; publishProgress(i);
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) { e.printStackTrace();}
            }
            // Both one-shot flags are cleared here, so they affect only the run that saw them.
            is_back = false;
            forcedCalc = false;
            return null;
        }
        
        @Override
        protected void onCancelled(Void aVoid) {
            finishCalMode();
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
            spinner.setProgress(values[0]);
        }
        
        /**
         * On the UI thread: hands the grid, its coordinates and all display settings to the GL
         * view, updates the min/max labels and color bar, and records the inputs and history when
         * they changed.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if (is_data) {
                is_data = false;
            }
            finishCalMode();
            if (glSurfaceView == null) {return;}
            if (orientation_change) {
                orientation_change = false;
                super.onPostExecute(aVoid);
                return;
            }
            // Worked out before setPreParameters overwrites the snapshot, so it still tells
            // whether this run drew something new.
            boolean needcal = !isSameCal();
            // The view is paused while the new grid and settings are handed over, then resumed.
            glSurfaceView.onPause();
            glSurfaceView.setNumPixel(SIZE_PER_SIDE_X, SIZE_PER_SIDE_Y);
            glSurfaceView.setDrawAxesOn(draw_axes);
            glSurfaceView.setSpecularOn(set_specular);
            glSurfaceView.setTriStripOn(set_tristrip);
            glSurfaceView.setTranslucentOn(set_translucent);
            glSurfaceView.setColormap(cb_num);
            glSurfaceView.setx1Func(val_x1);
            glSurfaceView.setx2Func(val_x2);
            glSurfaceView.setFunc(val_matrix);
            glSurfaceView.onResume();
            setXRange(POSITION_RANGE);
            setYRange(POSITION_RANGEY);
            
            // Only a changed calculation updates the snapshot, the history list and the stored
            // "input::mode" restored at the next start.
            if (needcal) setPreParameters();
            set_colorbar(colorb, get_colorbar(cb_num));
            setMinMax(val_min, val_max);
            TextView min = (TextView) findViewById(R.id.min);
            TextView max = (TextView) findViewById(R.id.max);
            min.setText(fmt(val_min));max.setText(fmt(val_max));
            if (needcal) {
                setHistData();
                setStatusData("inputstrings",input+"::"+String.valueOf(mode));
            }
            super.onPostExecute(aVoid);
        }
    }
    // End of AsyncTask
    
    /*
    Opens the help screen and closes this activity.
    */
    public void showHelpDialog() {
        // The activity finishes after starting help, so returning from help does not come back to
        // it.
        startActivity(new Intent(this, HelpActivity.class));
        finish();
    }
    /**
     * Opens the project web page in whatever app handles ACTION_VIEW for it.
     */
    public void goWebpage(View v) {
        Uri webpage = Uri.parse("http://www.plotapp.example/");
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        startActivity(intent);
    }
    /*
    Color Customize
    */
    public void set_colorbar(View target, Drawable draw) {
        // A null target is ignored; the API level picks the background setter.
        if (target==null) {return;}
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { setBackgroundV16Plus(target, draw); }
        else { setBackgroundV16Minus(target, draw); }
    }
    /**
     * Maps color-map numbers 1..6 to their selectors; 0 and any other number give the rainbow map.
     */
    public Drawable get_colorbar(int cbn) {
        Drawable cbdraw = null;
        if (cbn==1) {cbdraw = new RedSelector().getRainbow();}
        else if (cbn==2) {cbdraw = new GreenSelector().getRainbow();}
        else if (cbn==3) {cbdraw = new BlueSelector().getRainbow();}
        else if (cbn==4) {cbdraw = new Green0Selector().getRainbow();}
        else if (cbn==5) {cbdraw = new Blue0Selector().getRainbow();}
        else if (cbn==6) {cbdraw = new Red0Selector().getRainbow();}
        else {cbdraw = new RainbowSelector().getRainbow();}
        return cbdraw;
    }
    @Override
    public void onBackPressed() {
        finishCalMode();
        // Setting is_back makes the calculation started by closing the keyboard skip evaluation;
        // the field's text is still read in onPreExecute.
        if (isCustomKeyboardVisible()) {is_back = true;hideCustomKeyboard(true);
        } else if (!topmenu.isShown()) {slideUpDown(topmenu);
        } else {
            // With nothing left to close, the task moves to the background instead of finishing
            // the activity.
            moveTaskToBack(true);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here in the same order: keyboard, then hidden top menu, then background.
        // is_back is not set, so closing the keyboard this way evaluates again if the input
        // changed.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            finishCalMode();
            if (isCustomKeyboardVisible()) {hideCustomKeyboard(true);
            } else if (!topmenu.isShown()) {slideUpDown(topmenu);
            } else{
                moveTaskToBack(true);
            }
            // Returning true consumes the back key.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * apply writes asynchronously, so the value is visible to later reads at once while the disk
     * write finishes in the background.
     */
    public void setStatusData(String name, String value) {
        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
        editor.putString(name, value);
        editor.apply();
    }
    public String getStatusData(String name,String init) {
        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        return prefs.getString(name, init);
    }
    public void setIntData(String name, int value) {
        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
        editor.putInt(name, value);
        editor.apply();
    }
    public void removeStoredItem(String removeitem) {
        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
        editor.remove(removeitem);
        editor.apply();
    }
    /**
     * Returns 1 if reading fails, for example when a key holds a value of another type.
     */
    public int getIntData(String name, int init) {
        int prefsout = 1;
        try {
        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        prefsout = prefs.getInt(name, init);
        } catch(Exception e) {}
        return prefsout;
    }
    /**
     * Restores each setting on its own, so one bad entry keeps the default for just that field.
     * Some failures fall back to the other axis's value.
     */
    public void retrieveStatus() {
        // The stored text is "input::mode"; only the input part is taken here, and the mode is
        // restored from its own key below.
        try{input = getStatusData("inputstrings",input).split("::")[0];}catch(Exception e){}
        // Stored in tenths. For example, 62 becomes 6.2 and is snapped to 2π, and 125 to 4π.
        try{POSITION_RANGE = getIntData("range",(int)(POSITION_RANGE*10))/10f;
            if (POSITION_RANGE>=6.2f && POSITION_RANGE<6.4f) {
                POSITION_RANGE = 2*pi;
            } else if (POSITION_RANGE>=12.5f && POSITION_RANGE<12.7f) {
                POSITION_RANGE = 4*pi;
            }
        }catch(Exception e){}
        try{POSITION_RANGEY = getIntData("yrange",(int)( POSITION_RANGEY*10))/10f;
            if (POSITION_RANGEY>=6.2f && POSITION_RANGEY<6.4f) {
                POSITION_RANGEY = 2*pi;
            } else if (POSITION_RANGEY>=12.5f && POSITION_RANGEY<12.7f) {
                POSITION_RANGEY = 4*pi;
            }
        }catch(Exception e){POSITION_RANGEY = POSITION_RANGE;}
        // Minimums come back in tenths without snapping. For example, -31 gives -3.1, and evalFunc
        // widens a snapped range to -π when it draws.
        try{MIN_POSITION = getIntData("min",(int)(MIN_POSITION*10))/10f;}catch(Exception e){}
        try{MIN_POSITIONY = getIntData("ymin",(int)(MIN_POSITIONY*10))/10f;}catch(Exception e){MIN_POSITIONY = MIN_POSITION;}
        // A stored resolution replaces the value set by onCreate for older platforms.
        try{SIZE_PER_SIDE_X = getIntData("resolution",SIZE_PER_SIDE_X);}catch(Exception e){}
        try{SIZE_PER_SIDE_Y = getIntData("resolutiony",SIZE_PER_SIDE_Y);}catch(Exception e){SIZE_PER_SIDE_Y = SIZE_PER_SIDE_X;}
        try{mode = getIntData("coordmode",mode);}catch(Exception e){}
        try{set_specular = getIntData("specular",(int)(set_specular));}catch(Exception e){}
        try{set_tristrip = getIntData("tristrip",(int)(set_tristrip));}catch(Exception e){}
        try{set_translucent = getIntData("translucent",(int)(set_translucent));}catch(Exception e){}
        try{cb_num = getIntData("colorbar",cb_num);}catch(Exception e){}
        try{draw_axes = getIntData("drawaxes",draw_axes);}catch(Exception e){}
    }
    public void setHistData() {
        // Called only from onPostExecute after a changed calculation.
        checkandSetHistList();
    }
    public String[] getHistList() {
        // An empty index gives a one-element array holding "", which buildHistLayout skips.
        String histString = getStatusData(histIndex, "");
        return histString.split(",");
    }
    public String getHistInput(String index) {
        return getStatusData(index, "");
    }
    public String removeLast(String s) {
        if ((s.length() > 0) && (s.charAt(s.length()-1)==',')){s = s.substring(0,s.length()-1);}return s;
    }
    /**
     * Rewrites the history with the current input first. Older keys from position 30 on are
     * deleted, as are keys whose stored text equals the input with or without its mode, and the
     * rest keep their order behind a new timestamp key.
     */
    public void checkandSetHistList() {
        String[] aliasList = getHistList();
        // The index is removed first and written back whole at the end.
        removeStoredItem(histIndex);
        int c = 0;
        String restoreString = ""; String datenow_str = "";
        for(String item : aliasList) {
            // Counted over every listed key, including deleted duplicates.
            if (c>maxHistLines-1) {
                removeStoredItem(item);
            } else {
                String compareInput = input+"::"+String.valueOf(mode);
                boolean removeOrNot = input.equals(getHistInput(item)) || compareInput.equals(getHistInput(item));
                if (removeOrNot) {
                    removeStoredItem(item);
                } else {
                    restoreString = restoreString+(restoreString.equals("")?"":",")+item;
                }
            } c++;
        }
        datenow_str = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // An empty list ends up as "now," because the old list contributes an empty string. For
        // example, "20240101120000," lists one key plus an empty entry.
        restoreString = datenow_str+","+restoreString;
        setStatusData(histIndex,restoreString);
        setStatusData(datenow_str, input+"::"+String.valueOf(mode));
    }
    /**
     * Rebuilds the history panel from stored keys. Each row has the mode icon (when stored), the
     * input text and a clear button, and both the text and the button are tagged with the stored
     * "input::mode".
     */
    public void buildHistLayout() {
        ScrollView sl = (ScrollView) findViewById(R.id.hist_holder);
        LinearLayout ll_cover = (LinearLayout) findViewById(R.id.hist_list);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {sl.setAlpha(0.9f);}//Transparent
        LinearLayout le = (LinearLayout) findViewById(R.id.extra);
        le.setVisibility(View.GONE);
        ll_cover.removeAllViews();
        String[] aliasList = getHistList();
        TextView[] ar_tv = new TextView[aliasList.length];
        if (aliasList!=null) {
            int counter = 0;
            for(final String item : aliasList) {
                // Empty keys, such as the one left by a trailing comma, produce no row.
                if (!item.equals("")) {
                    String histInput = getHistInput(item);
                    String[] twoElements = histInput.split("::");
                    TextView textView = new TextView(this);
                    LinearLayout cLayout = new LinearLayout(this);
                    cLayout.removeAllViews();
                    cLayout.setOrientation(LinearLayout.HORIZONTAL);
                    // Entries stored without "::mode" get no icon.
                    if (twoElements.length>1) {
                        if (!twoElements[1].equals("")) {
                            int coordmode = Integer.valueOf(twoElements[1]);
                            ImageButton img = new ImageButton(this);
                            if (coordmode == 0) img.setImageResource(R.drawable.cartbutt);
                            else if (coordmode==1) img.setImageResource(R.drawable.parabutt);
                            else if (coordmode==2) img.setImageResource(R.drawable.cylrbutt);
                            else if (coordmode==3) img.setImageResource(R.drawable.cylbutt);
                            else if (coordmode==4) img.setImageResource(R.drawable.sphbutt);
                            img.setPadding(10, 10, 10, 10);
                            img.setBackgroundColor(Color.TRANSPARENT);
                            cLayout.addView(img);
                        }
                    }
                    textView.setClickable(true);
                    textView.setTextSize(15);
                    cLayout.setBackgroundResource(R.drawable.liselector);
                    textView.setPadding(10, 10, 10, 10);
                    textView.setText(twoElements[0]+"");
                    textView.setTag(histInput);
                    textView.setMinHeight(30);
                    textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,1));
                    textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.AXIS_PULL_AFTER);
                    textView.setTextColor(getResources().getColor(R.color.black));
                    cLayout.addView(textView);
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Tapping a row loads its input into the field with the cursor at the
                            // end, and restores its mode and icon; no calculation starts until the
                            // keyboard is closed with an update.
                            String getTag = view.getTag().toString();
                            mFilterEditText.setText(getTag.split("::")[0]);
                            mFilterEditText.setSelection(getTag.split("::")[0].length());
                            if (getTag.split("::").length>1) {
                                try {
                                    mode = Integer.valueOf(getTag.split("::")[1]);
                                    if (mode == 0) {
                                        coordicon.setImageResource(R.drawable.cartbutt);
                                    } else if (mode == 1) {
                                        coordicon.setImageResource(R.drawable.parabutt);
                                    } else if (mode == 2) {
                                        coordicon.setImageResource(R.drawable.cylrbutt);
                                    } else if (mode == 3) {
                                        coordicon.setImageResource(R.drawable.cylbutt);
                                    } else if (mode == 4) {
                                        coordicon.setImageResource(R.drawable.sphbutt);
                                    } else {
                                        coordicon.setImageResource(R.drawable.cartbutt);
                                    }
                                } catch(Exception e){}
                            }
                        }
                    });
                    ImageButton img = new ImageButton(this);
                    img.setImageResource(R.drawable.clearbtn);
                    img.setPadding(10, 10, 10, 10);
                    img.setBackgroundColor(Color.TRANSPARENT);
                    img.setTag(histInput);
                    // Clearing removes the entry from storage and hides the whole row at once,
                    // without rebuilding the list.
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            removeStatus(view.getTag().toString());
                            view.setVisibility(View.GONE);
                            LinearLayout lp = (LinearLayout) view.getParent();
                            lp.setVisibility(View.GONE);
                        }
                    });
                    cLayout.addView(img);
                    cLayout.setMinimumHeight(80);
                    ll_cover.addView(cLayout);
                    ar_tv[counter] = textView;
                    counter = counter+1;
                }
            }
        } else {
            LinearLayout cLayout = new LinearLayout(this);
            cLayout.removeAllViews();
            cLayout.setOrientation(LinearLayout.HORIZONTAL);
            final TextView textView = new TextView(this);
            textView.setClickable(true);
            textView.setTextSize(15);
            cLayout.setBackgroundResource(R.drawable.liselector);
            textView.setPadding(10, 10, 10, 10);
            cLayout.addView(textView);
            ll_cover.addView(cLayout);
            ar_tv[0] = textView;
        }
    }
    /**
     * Drops every history key whose stored text equals the given "input::mode" or just its input
     * part, deleting those keys and rewriting the index with the rest in order.
     */
    public void removeStatus(String index) {
        try {
            String[] aliasList = getHistList();
            if (aliasList.length>0) {
                removeStoredItem(histIndex);
                String restoreString = "";
                for (String item : aliasList) {
                    if (!index.equals(getHistInput(item)) && !index.split("::")[0].equals(getHistInput(item))) {
                        restoreString = restoreString+(restoreString.equals("")?"":",")+item;
                    } else {
                        removeStoredItem(item);
                    }
                }
                setStatusData(histIndex, restoreString);
            }
        }catch (Exception e) {}
    }
    
    /**
     * Edit mode: larger text, and the menu, refresh button and spinner hidden.
     */
    public void setEditMode() {
        mFilterEditText.setTextSize(19);
        if (menub.isShown()) {menub.setVisibility(View.GONE);}
        if (refreshb.isShown()) {refreshb.setVisibility(View.GONE);}
        if (spinner.isShown()) {spinner.setVisibility(View.GONE);}
    }
    /**
     * Normal view: history closed, extra row and both buttons shown, spinner hidden.
     */
    public void finishCalMode() {
        LinearLayout le = (LinearLayout) findViewById(R.id.extra);
        mFilterEditText.setTextSize(17);
        if (histHolder.isShown()) {histHolder.setVisibility(View.GONE);}
        if (!le.isShown()) {le.setVisibility(View.VISIBLE);}
        if (!menub.isShown()) {
            menub.setVisibility(View.VISIBLE);
        }
        if (!refreshb.isShown()) {
            refreshb.setVisibility(View.VISIBLE);
        }
        if (spinner.isShown()) {spinner.setVisibility(View.GONE);}
    }
    /**
     * Calculating view: like finishCalMode, but the refresh button hides and the spinner shows
     * until the run ends or is cancelled.
     */
    public void goCalMode() {
        LinearLayout le = (LinearLayout) findViewById(R.id.extra);
        mFilterEditText.setTextSize(17);
        if (histHolder.isShown()) {histHolder.setVisibility(View.GONE);}
        if (!le.isShown()) {le.setVisibility(View.VISIBLE);}
        if (!menub.isShown()) {menub.setVisibility(View.VISIBLE);}
        if (refreshb.isShown()) {refreshb.setVisibility(View.GONE);}
        if (!spinner.isShown()) {spinner.setVisibility(View.VISIBLE);}
    }
    /**
     * Reads a grid of numbers in two passes, skipping blank lines. The first pass counts rows and
     * takes the column count from the first row only. The second pass fills val_matrix[column][row]
     * with row 0 at the top, and val_x1/val_x2 with the positions. The plot area is fixed at -5..5
     * on both axes.
     */
    public boolean readTxt(String filepath) {
        try {
            InputStream inputStream = new FileInputStream(filepath);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            
            // The file is read twice, first for its size and separator and then for the values.
            // The size decides the arrays before any value is stored.
            String line = bufferedReader.readLine();
            String regex = " ";
            int rows = 0;
            int cols = 0;
            // count rows and columns and detect the separator; blank lines are skipped
            do {
                if (line.trim().equals("")) {line = bufferedReader.readLine(); continue;}
                String[] tokens = line.split(" ");
                // The separator is space if a line splits into at least 2 tokens, else tab, else
                // comma. For example, "1,2,3" yields 1 token for space and tab, then 3 for comma.
                // The last line that is not blank decides the separator used in the second pass.
                if (tokens.length<2) {
                    tokens = line.split("\t");
                    if (tokens.length<2) {
                        tokens = line.split(","); regex = ",";
                    } else {
                        regex = "\t";
                    }
                }
                // Only the first non-blank line sets the column count; later lines may split
                // differently.
                if (rows==0) {
                    cols = 0;
                    for (String token : tokens) {cols++;}
                }
                rows++;
                line = bufferedReader.readLine();
            } while(null != line);
            inputStream.close();
            
            // The file's shape replaces the grid size, so the next typed function also uses it
            // until the resolution bar changes it.
            SIZE_PER_SIDE_X = cols; SIZE_PER_SIDE_Y = rows;
            val_matrix = new float[SIZE_PER_SIDE_X][SIZE_PER_SIDE_Y];
            val_x1 = new float[SIZE_PER_SIDE_X][SIZE_PER_SIDE_Y];
            val_x2 = new float[SIZE_PER_SIDE_X][SIZE_PER_SIDE_Y];
            MIN_POSITION = -5f; POSITION_RANGE = 10f;
            MIN_POSITIONY = -5f; POSITION_RANGEY = 10f;
            InputStream inputStream2 = new FileInputStream(filepath);
            InputStreamReader inputStreamReader2 = new InputStreamReader(inputStream2);
            BufferedReader bufferedReader2 = new BufferedReader(inputStreamReader2);
            
            //get the data from the array
            for (int i=0;i<SIZE_PER_SIDE_Y;i++) {
                // Skips blank lines so row i matches the i-th counted row; a row shorter than the
                // first ends the read through the outer catch, leaving the arrays partly filled.
                do {line = bufferedReader2.readLine();} while (line.trim().equals(""));
                String[] tokens = line.split(regex);
                for (int j=0;j<SIZE_PER_SIDE_X;j++) {
                    // x and y of each cell, row 0 at the top as in evalFunc
                    val_x1[j][i] = MIN_POSITION + (float) j / (SIZE_PER_SIDE_X - 1) * POSITION_RANGE;
                    val_x2[j][i] = MIN_POSITIONY + (1f - (float) i / (SIZE_PER_SIDE_Y - 1)) * POSITION_RANGEY;
                    try{
                        // A cell that is not a number takes the row's first value instead; if that
                        // fails too, the outer catch ends the read.
                        val_matrix[j][i] = Float.valueOf(tokens[j].trim());
                    }catch (NumberFormatException e) {
                        val_matrix[j][i] = Float.valueOf(tokens[0].trim());
                    }
                    // Height extremes start at the first cell and are widened cell by cell, as in
                    // evalFunc.
                    if (i==0 && j==0) {val_min = val_matrix[j][i];val_max = val_matrix[j][i];}//needed for getting the min max
                    if (val_matrix[j][i] > val_max) {val_max = val_matrix[j][i];}
                    if (val_matrix[j][i] < val_min) {val_min = val_matrix[j][i];}
                }
            }
            inputStream2.close();
            return false;
        }catch(Exception e) {e.printStackTrace();}
        return false;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the main menu; onPrepareOptionsMenu adjusts it before each showing.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Links open in the store or browser through ACTION_VIEW. The angles item shows a
        // coordinate diagram dialog, and the hide item toggles the top menu and closes the
        // keyboard without recalculating.
        if (id == R.id.settings) {
            Intent appstoreIntent = new Intent(Intent.ACTION_VIEW);
            appstoreIntent.setData(Uri.parse("market://details?id=com.norberen.surface3dplot"));
            startActivity(appstoreIntent);
        } else if (id == R.id.action_settings) {
           Intent appstoreIntent = new Intent(Intent.ACTION_VIEW);
                   appstoreIntent.setData(Uri.parse("http://www.plotapp.example/mobiles/privacy.html"));
                   startActivity(appstoreIntent);
        } else if (id == R.id.about_settings) {
            Intent appstoreIntent = new Intent(Intent.ACTION_VIEW);
                   appstoreIntent.setData(Uri.parse("http://www.plotapp.example/"));
                   startActivity(appstoreIntent);
        } else if (id == R.id.angle_settings) {
            final Dialog dlg2 = new Dialog(MainActivity.this);
            dlg2.setTitle(getResources().getString(R.string.angles));
            LayoutInflater l2 = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // inflate the view from a predefined XML layout
            View layout2 = l2.inflate(R.layout.coordinate_diagram, null, false);
            dlg2.setContentView(layout2);
            dlg2.show();
        } else if (id == R.id.hide_settings) {
            // When hiding, edit mode is closed first so the keyboard and history do not remain
            // open over a hidden menu.
            if (topmenu.isShown()) {
                finishCalMode();
                slideUpDown(topmenu);
                if (isCustomKeyboardVisible()) {hideCustomKeyboard(false);}
            } else {
                slideUpDown(topmenu);
                finishCalMode();
            }
        } else if (id == R.id.func_settings) {
            onFuncs();
        } else if (id == R.id.help_settings) {
            showHelpDialog();
        }
        return super.onOptionsItemSelected(item);
    }
    
    public void toggle_gopro(View v) {
        // Opens the store page of the full app through ACTION_VIEW.
        Intent appstoreIntent = new Intent(Intent.ACTION_VIEW);
        appstoreIntent.setData(Uri.parse("market://details?id=com.norberen.surface3dplot"));
        startActivity(appstoreIntent);
    }
    
    @Override
    public void onDestroy() {
        // The ad view is taken out of the layout before it is destroyed, then the activity
        // finishes tearing down.
        AdView adView = (AdView) findViewById(R.id.adView);
        RelativeLayout frame = (RelativeLayout) findViewById(R.id.frame);
        frame.removeView(adView);
        adView.destroy();
        super.onDestroy();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false while the custom keyboard shows keeps the options menu from opening over
        // it.
        if (keyView!=null && keyView.isShown()) {
            return false;
        }
        MenuItem topitem = menu.findItem(R.id.hide_settings);
        // The hide item reads hide or show depending on whether the top menu is visible.
        String text_tobe = topmenu.isShown()?getResources().getString(R.string.hide):getResources().getString(R.string.show);
        topitem.setTitle(text_tobe);
        return super.onPrepareOptionsMenu(menu);
    }
    
    private void slideUpDown(View vw) {
        // A shown view is animated and set GONE; a hidden one is set VISIBLE first so its
        // animation has a laid-out view to move.
        if(vw.isShown()) {
            Fx.slide_up(this, vw);
            vw.setVisibility(View.GONE);
        } else {
            vw.setVisibility(View.VISIBLE);
            Fx.slide_down(this, vw);
        }
    }
    
    private void onFuncs() {
        // Shows the function list dialog centered, without dimming the plot behind it.
        final Dialog dlg2 = new Dialog(MainActivity.this);
        dlg2.setTitle(getResources().getString(R.string.func));
        dlg2.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = dlg2.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        dlg2.setContentView(R.layout.dialog_funcs);
        dlg2.show();
    }

    /**
     * An input of the form file:/ followed by a path is read as a data file.
     */
    public void checkInputStrings() {
        is_data = input.contains("file:");
    }
    /**
     * The chosen file goes into the field as file:/ and its path, and is plotted.
     */
    public void onOpen(View v) {
        // Hiding the keyboard with an update starts the calculation, whose onPreExecute sees the
        // file: prefix and sets is_data so doInBackground reads the file.
        new FileChooser(this).setFileListener(new FileChooser.FileSelectedListener() {
            @Override
            public void fileSelected(File file) {
                mFilterEditText.setText("file:/" + file.getPath());
                hideCustomKeyboard(true);
            }
        }).showDialog();
    }

}
