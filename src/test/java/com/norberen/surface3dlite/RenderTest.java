/*
 * Calls YourGLRenderer, YourGLSurfaceView and the camera preview directly, since no GL thread
 * runs. frame calls the three renderer callbacks in order with a proxy GL10 that fills any
 * glReadPixels buffer. touch builds events with one or more pointers. drawSavedFrame waits for a
 * save request to reach the renderer before drawing. Two shadows replace platform parts in the
 * tests that name them: CountingGLES20 numbers buffers so that reuse can be seen, and FlakyCamera
 * can be made to refuse to open. Private renderer and activity fields are read through
 * AppHost.field.
 */
package com.norberen.surface3dlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowToast;

/** Under Robolectric nothing calls the renderer: these tests call it as the GL thread would. */
@RunWith(RobolectricTestRunner.class)
public class RenderTest {
    private final MainActivity activity = AppHost.launch().get();

    @Test
    @Config(shadows = CountingGLES20.class)
    public void theRendererBuildsItsProgramAndMeshAndDrawsWithAndWithoutAxes() {
        // The shader sources are loaded from raw resources. These checks only show that each name
        // the renderer uses appears somewhere in the text.
        String vertex = RawResourceReader.readTextFileFromRawResource(activity, R.raw.per_pixel_vertex_shader_no_tex);
        String fragment = RawResourceReader.readTextFileFromRawResource(activity, R.raw.per_pixel_fragment_shader_no_tex);
        for (String name : new String[] {"a_Position", "a_Normal", "a_Color", "u_MVPMatrix", "u_MVMatrix"}) {
            assertTrue(name, vertex.contains(name));
        }
        for (String name : new String[] {"u_LightPos", "u_renderMode", "u_transpMode", "u_colorMode"}) {
            assertTrue(name, fragment.contains(name));
        }

        // A frame builds the program and the height map from the grid the launch calculated.
        YourGLRenderer renderer = frame(AppHost.renderer(activity), 480, 800);
        assertNotEquals(0, (int) AppHost.field(renderer, "program"));
        // 45 strips of 2 x 46 indices joined by 88 degenerate ones
        assertEquals(4228, (int) AppHost.field(AppHost.field(renderer, "heightMap"), "indexCount"));
        assertEquals(MainActivity.pi, AppHost.field(renderer, "maxLength"), 1e-5f);
        // the last axis drawn is z, from -1.3 times the largest |x| or |y|
        float[] line = AppHost.field(AppHost.field(renderer, "line"), "lineCoords");
        // line[2] is the z of the first stored vertex, so -1.3 × π, about -4.084.
        assertEquals(-1.3f * MainActivity.pi, line[2], 1e-4);

        // commit writes synchronously, so the next launch reads drawaxes as 0 and its renderer
        // creates no line.
        activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("drawaxes", 0).commit();
        YourGLRenderer plain = frame(AppHost.renderer(AppHost.launch().get()), 480, 800);
        assertNull(AppHost.field(plain, "line"));

        // axes turned on while the surface exists show from the next frame, on the same buffers
        plain.setDrawAxesOn(1);
        // The first frame after turning axes on builds the axes. The second frame must take no new
        // buffer names from the counting shadow.
        plain.onDrawFrame(null);
        int buffers = CountingGLES20.buffers;
        plain.onDrawFrame(null);
        assertEquals(buffers, CountingGLES20.buffers);
    }

    @Test
    public void oneFingerRotatesTwoFingersZoomAndPan() {
        View view = activity.findViewById(R.id.gl_surface_view);
        YourGLRenderer renderer = AppHost.renderer(activity);
        // angleX is static and may carry values over from other tests, so the value before the
        // drag is the baseline.
        float angle = YourGLRenderer.angleX;
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 160, 100);
        touch(view, MotionEvent.ACTION_UP, 160, 100);
        // A 60-pixel drag to the right adds 20/35 to angleX.
        assertEquals(angle + 20f / 35, YourGLRenderer.angleX, 1e-4);

        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        // The pointer index bits carry 1, so a second finger joins at x = 300, 200 pixels from the
        // first.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 300, 100);
        touch(view, MotionEvent.ACTION_MOVE, 50, 100, 350, 100);
        // Moving the fingers to 50 and 350 widens the gap from 200 to 300 pixels, a ratio of 1.5,
        // which the zoom must equal.
        assertEquals(1.5f, YourGLRenderer.zoom, 1e-5);

        // Both fingers move by (40, 20) with the gap unchanged. The pan is that shift divided by
        // the mean of the view's width and height, then times 20. The y part is negated because
        // screen y grows downward.
        touch(view, MotionEvent.ACTION_MOVE, 90, 120, 390, 120);
        float s = (view.getWidth() + view.getHeight()) / 2f;
        assertEquals(40 / s * 20, AppHost.field(renderer, "transDelX"), 1e-4f);
        assertEquals(-(20 / s * 20), AppHost.field(renderer, "transDelY"), 1e-4f);

        angle = YourGLRenderer.angleX;
        ((YourGLSurfaceView) view).setAngles(3f, -4f);
        assertEquals(angle + 3f, YourGLRenderer.angleX, 1e-4);
    }

    @Test
    public void saveWritesTheNextFrameAsATimestampedPng() throws Exception {
        // The click only requests a capture. The file is written when the renderer draws its next
        // frame.
        activity.findViewById(R.id.save).performClick();
        File png = drawSavedFrame(60, 40);
        assertTrue(png.getName().matches("Surface3D_\\d{14}\\.png"));
        // The picture has the 60 x 40 size given to frame.
        Bitmap saved = BitmapFactory.decodeFile(png.getPath());
        assertEquals(60, saved.getWidth());
        assertEquals(40, saved.getHeight());
    }

    @Test
    public void whileThePreviewRunsTheFrameIsLaidOverTheCameraPicture() throws Exception {
        // Creating the surface makes the camera button usable. With the preview running, the saved
        // picture takes the camera view's size instead of the surface's size.
        SurfaceView camera = surfaceCreated();
        activity.findViewById(R.id.iris).performClick();
        activity.findViewById(R.id.save).performClick();
        Bitmap saved = BitmapFactory.decodeFile(drawSavedFrame(60, 40).getPath());
        assertEquals(camera.getWidth(), saved.getWidth());
        assertEquals(camera.getHeight(), saved.getHeight());

        // with autofocus, a focus that fails still takes the picture
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        activity.findViewById(R.id.save).performClick();
        Camera device = AppHost.field(activity, "camera");
        shadowOf(device).invokeAutoFocusCallback(false, device);
        saved = BitmapFactory.decodeFile(drawSavedFrame(60, 40).getPath());
        assertEquals(camera.getWidth(), saved.getWidth());
    }

    @Test
    @Config(shadows = FlakyCamera.class)
    public void theCameraButtonsStartAndStopThePreviewAndAFailedOpenShowsItsToast() {
        View iris = activity.findViewById(R.id.iris), iriso = activity.findViewById(R.id.iriso);
        assertEquals(View.GONE, iris.getVisibility());
        surfaceCreated();
        assertEquals(View.VISIBLE, iris.getVisibility());

        iris.performClick();
        Camera camera = AppHost.field(activity, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(View.VISIBLE, iriso.getVisibility());
        assertEquals(View.GONE, iris.getVisibility());

        iriso.performClick();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(View.VISIBLE, iris.getVisibility());
        assertEquals(View.GONE, iriso.getVisibility());

        // The finally block resets the static flag, so a click that throws cannot make later opens
        // fail.
        FlakyCamera.fail = true;
        try {
            iris.performClick();
        } finally {
            FlakyCamera.fail = false;
        }
        // After the failed open, the buttons return to the state they have when no preview runs.
        assertEquals("Got a camera error...", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, iris.getVisibility());
        assertEquals(View.GONE, iriso.getVisibility());
    }

    /** The device's camera, which can be made to refuse opening. */
    @Implements(Camera.class)
    public static class FlakyCamera extends ShadowCamera {
        /**
         * Static, so it applies to every open() call while it is set.
         */
        static boolean fail;

        @Implementation
        protected static Camera open() {
            if (fail) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            // When not failing, the call falls through to Robolectric's own camera.
            return ShadowCamera.open();
        }
    }

    /** The device's GL, which hands out buffer names and counts them. */
    @Implements(GLES20.class)
    public static class CountingGLES20 extends ShadowGLES20 {
        /**
         * Static and never reset, so it keeps growing across frames. The test compares counts
         * before and after a frame, not absolute values.
         */
        static int buffers;

        @Implementation
        protected static void glGenBuffers(int n, int[] names, int offset) {
            for (int i = 0; i < n; i++) {
                // Pre-increment hands out names from 1 upward, so no name is 0.
                names[offset + i] = ++buffers;
            }
        }
    }

    /** The host creates the camera surface, as a device does once the window shows. */
    private SurfaceView surfaceCreated() {
        SurfaceView view = activity.findViewById(R.id.surfaceview);
        // Robolectric does not create the surface by itself, so each registered callback is called
        // by hand.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        return view;
    }

    /** Waits for the save to reach the renderer, then draws a frame, as the GL thread would. */
    private File drawSavedFrame(int width, int height) throws InterruptedException {
        YourGLRenderer renderer = AppHost.renderer(activity);
        // The save request may reach the renderer after the click returns. The loop polls up to
        // 100 times, 50 ms apart, about 5 seconds, before reading imagePath.
        for (int i = 0; i < 100 && !(boolean) AppHost.field(renderer, "saveFrame"); i++) {
            Thread.sleep(50);
        }
        File path = AppHost.field(renderer, "imagePath");
        frame(renderer, width, height);
        // After the frame, the file must exist in a Surface3DPlot folder under external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Surface3DPlot"), path.getParentFile());
        assertTrue(path.exists());
        return path;
    }

    private static YourGLRenderer frame(YourGLRenderer renderer, int width, int height) {
        // The proxy answers every GL10 call with null. For glReadPixels it fills the IntBuffer,
        // argument 6, with one constant value so the saved picture has pixels to decode.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
            if (method.getName().equals("glReadPixels")) {
                IntBuffer pixels = (IntBuffer) args[6];
                while (pixels.hasRemaining()) {
                    pixels.put(0xff336699);
                }
            }
            return null;
        });
        // The order a GL thread uses: created, then changed with the size, then one frame.
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, width, height);
        renderer.onDrawFrame(gl);
        return renderer;
    }

    private static void touch(View view, int action, float... xy) {
        // xy holds x, y pairs, so four values make two pointers with ids 0 and 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. After the coordinates come metaState,
        // buttonState, xPrecision, yPrecision, deviceId, edgeFlags, source and flags, with
        // precisions of 1 and the rest 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
