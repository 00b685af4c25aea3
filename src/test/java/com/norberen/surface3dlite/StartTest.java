/*
 * Launches the app once and checks its first plot: the example expression in the input box, a 46
 * by 46 grid whose values vary, min and max labels formatted with MainActivity.fmt, and the
 * default -π..π area.
 */
package com.norberen.surface3dlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherPlotsTheExampleOnA46By46Grid() {
        MainActivity activity = AppHost.launch().get();
        assertEquals(activity.getString(R.string.input_strings),
                ((TextView) activity.findViewById(R.id.edit)).getText().toString());

        YourGLRenderer renderer = AppHost.renderer(activity);
        float[][] grid = AppHost.grid(activity);
        assertEquals(46, grid.length);
        assertEquals(46, grid[0].length);
        // Seeded with opposite extremes so the first grid value replaces both.
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (float[] column : grid) {
            for (float v : column) {
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        // A spread above 1 shows the surface is not flat.
        assertTrue(max - min > 1f);
        assertEquals(MainActivity.fmt(min), ((TextView) activity.findViewById(R.id.min)).getText().toString());
        assertEquals(MainActivity.fmt(max), ((TextView) activity.findViewById(R.id.max)).getText().toString());
        // the x and y of the first column and row span the default -π..π area
        assertEquals(-MainActivity.pi, renderer.val_x1[0][0], 1e-4);
        assertEquals(MainActivity.pi, renderer.val_x2[0][0], 1e-4);
    }
}
