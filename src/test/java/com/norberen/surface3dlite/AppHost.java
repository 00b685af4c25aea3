package com.norberen.surface3dlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a start: the device reports OpenGL ES 2.0, the launcher activity that the
 * manifest declares starts, and the main looper runs until its calculation has been handed over.
 */
public final class AppHost {
    private AppHost() {}

    @SuppressWarnings("unchecked")
    public static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        // AsyncTask's background step runs at once on the calling thread, so a step ends when the
        // main looper is idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<MainActivity> launcher;
        try {
            launcher = (Class<MainActivity>) Class.forName(start.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(launcher, start).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T> T field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    /** The heights of the grid that the activity last handed to its renderer. */
    public static float[][] grid(Activity activity) {
        return field(renderer(activity), "val_matrix");
    }

    /** The renderer that the activity handed its grid to. */
    public static YourGLRenderer renderer(Activity activity) {
        return field(activity.findViewById(R.id.gl_surface_view), "renderer");
    }
}
