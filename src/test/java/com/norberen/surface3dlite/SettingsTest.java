/*
 * Checks the settings dialog opened from the main screen: slider labels, the values stored when a
 * slider is released, toggles and colour maps, and what happens to the plot when the dialog
 * closes. Each test launches the app through AppHost, opens the dialog with openSettings, and
 * drives the sliders with move (label only) or letGo (label plus release). The "settings"
 * preferences are read back after each step, since the dialog writes them there directly. The last
 * test launches a second activity to show that the stored values are read back in at start.
 */
package com.norberen.surface3dlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a freshly launched activity.
     */
    private final MainActivity activity = AppHost.launch().get();
    /**
     * The same preferences file the dialog writes, so each assertion reads what the app stored.
     */
    private final SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);

    @Test
    public void slidersShowTheirSnappedValuesAndStoreThemWhenLetGo() {
        Dialog dialog = openSettings();
        String pi = activity.getString(R.string.pi), twopi = activity.getString(R.string.twopi);
        // At launch the x half range shows π and resolution shows 46. Later tests rely on these
        // defaults.
        assertEquals(pi, text(dialog, R.id.xyrange_val));
        assertEquals("-" + pi + " ..", text(dialog, R.id.xyrange_pm));
        assertEquals("46", text(dialog, R.id.resolution_val));
        // half range = progress / 5, 0 lifted to 0.1, 3.0 < v < 3.4 snapped to π, 6.2 to 2π
        String[][] xSteps = {{"0", "0.1"}, {"15", "3.0"}, {"16", pi}, {"17", "3.4"}, {"31", twopi}};
        for (String[] step : xSteps) {
            move(dialog, R.id.volume_bar, Integer.parseInt(step[0]));
            assertEquals(step[1], text(dialog, R.id.xyrange_val));
            assertEquals("-" + step[1] + " ..", text(dialog, R.id.xyrange_pm));
        }
        move(dialog, R.id.volume_bary, 16);
        assertEquals(pi, text(dialog, R.id.yrange_val));
        assertEquals("-" + pi + " ..", text(dialog, R.id.yrange_pm));
        // resolution = 22 + 2 * progress, floored to 22 + 6k
        int[][] resSteps = {{0, 22}, {1, 22}, {5, 28}, {13, 46}, {42, 106}};
        for (int[] step : resSteps) {
            // For example, progress 13 gives 22 + 26 = 48, which floors to 46. Progress 42 gives
            // 106, which is already on a step of 6.
            move(dialog, R.id.seek1, step[0]);
            assertEquals(String.valueOf(step[1]), text(dialog, R.id.resolution_val));
        }

        // Progress 10 gives a half range of 2. The stored width is 2 × 2 × 10 = 40 and the stored
        // minimum is -2 × 10 = -20.
        letGo(dialog, R.id.volume_bar, 10);
        assertEquals(40, prefs.getInt("range", 0));
        assertEquals(-20, prefs.getInt("min", 0));
        // Progress 31 snaps to 2π. The width 4π × 10 ≈ 125.7 is stored as 125, and the minimum -2π
        // × 10 ≈ -62.8 as -62.
        letGo(dialog, R.id.volume_bary, 31);
        assertEquals(125, prefs.getInt("yrange", 0));
        assertEquals(-62, prefs.getInt("ymin", 0));
        // Clears earlier toasts so the null check below only concerns the release to 100.
        ShadowToast.reset();
        letGo(dialog, R.id.seek1, 39);
        assertEquals(100, prefs.getInt("resolution", 0));
        assertNull(ShadowToast.getTextOfLatestToast());
        // Releasing at 106 stores the value under "resolutiony" and raises a toast starting with
        // "Warning". The earlier release at 100 raised none.
        letGo(dialog, R.id.seek1, 42);
        assertEquals(106, prefs.getInt("resolutiony", 0));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Warning"));
    }

    @Test
    public void aReleaseWithoutAMoveKeepsTheValues() {
        Dialog dialog = openSettings();
        for (int id : new int[] {R.id.volume_bar, R.id.volume_bary, R.id.seek1}) {
            SeekBar bar = dialog.findViewById(id);
            // Fires only the release callback, with no progress change beforehand.
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        }
        // 62 is the default π half range stored as 2π × 10 ≈ 62.8, truncated. 46 is the default
        // resolution.
        assertEquals(62, prefs.getInt("range", 0));
        assertEquals(62, prefs.getInt("yrange", 0));
        assertEquals(46, prefs.getInt("resolution", 0));
    }

    @Test
    public void togglesAndColourMapsAreStoredAndShownAfterClosing() {
        Dialog dialog = openSettings();
        ((ToggleButton) dialog.findViewById(R.id.switch0)).setChecked(false);
        ((ToggleButton) dialog.findViewById(R.id.switch1)).setChecked(false);
        ((ToggleButton) dialog.findViewById(R.id.switch2)).setChecked(true);
        ((ToggleButton) dialog.findViewById(R.id.switch3)).setChecked(true);
        // Each toggle writes 0 or 1 at once, without the dialog being closed.
        assertEquals(0, prefs.getInt("drawaxes", -1));
        assertEquals(0, prefs.getInt("specular", -1));
        assertEquals(1, prefs.getInt("translucent", -1));
        assertEquals(1, prefs.getInt("tristrip", -1));

        RadioGroup maps = dialog.findViewById(R.id.radiocbs);
        // Checking the radio button directly stores colour map 3.
        maps.check(R.id.radioBlue);
        assertEquals(3, prefs.getInt("colorbar", -1));
        ((android.view.ViewGroup) dialog.findViewById(R.id.cbimages)).getChildAt(5).performClick();
        assertEquals(R.id.radioBlue0, maps.getCheckedRadioButtonId());
        assertEquals(5, prefs.getInt("colorbar", -1));

        // Captured before dismiss so the same-instance check below can tell whether closing
        // rebuilt the grid.
        float[][] grid = AppHost.grid(activity);
        dialog.dismiss();
        // Runs the work the dismiss posted, so the renderer fields reflect the dialog's choices.
        AppHost.idle();
        YourGLRenderer renderer = AppHost.renderer(activity);
        // only the display options changed: no new grid
        assertSame(grid, AppHost.grid(activity));
        assertEquals(5, (int) AppHost.field(renderer, "colormap"));
        assertEquals(0, (int) AppHost.field(renderer, "has_axis"));
        assertEquals(0f, AppHost.field(renderer, "specular_on"), 0f);
        assertEquals(1f, AppHost.field(renderer, "translucent_on"), 0f);
        assertEquals(1f, AppHost.field(renderer, "triStrip_on"), 0f);
        // The colour strip on the main screen now uses the same gradient colours as the Blue0
        // selector.
        assertArrayEquals(colours(new Blue0Selector().getRainbow()), colours(activity.findViewById(R.id.colorstrip).getBackground()));
    }

    @Test
    public void closingRecalculatesWhenTheGridChanged() {
        Dialog dialog = openSettings();
        // Progress 5 gives 22 + 10 = 32, floored to 28.
        letGo(dialog, R.id.seek1, 5);
        float[][] grid = AppHost.grid(activity);
        dialog.dismiss();
        AppHost.idle();
        float[][] regrid = AppHost.grid(activity);
        assertNotSame(grid, regrid);
        // The rebuilt grid is 28 by 28, matching the new resolution.
        assertEquals(28, regrid.length);
        assertEquals(28, regrid[0].length);
    }

    @Test
    public void aFileInputHidesRangeAndResolution() {
        ((EditText) activity.findViewById(R.id.edit)).setText("file:/nowhere.txt");
        activity.hideCustomKeyboard(true);
        AppHost.idle();
        Dialog dialog = openSettings();
        assertEquals(android.view.View.GONE, dialog.findViewById(R.id.xycontrol).getVisibility());
        assertEquals(android.view.View.GONE, dialog.findViewById(R.id.rescontrol).getVisibility());
    }

    @Test
    public void everySettingComesBackAfterARestart() {
        Dialog dialog = openSettings();
        letGo(dialog, R.id.volume_bar, 10);
        letGo(dialog, R.id.volume_bary, 31);
        letGo(dialog, R.id.seek1, 5);
        ((ToggleButton) dialog.findViewById(R.id.switch0)).setChecked(false);
        ((ToggleButton) dialog.findViewById(R.id.switch1)).setChecked(false);
        ((ToggleButton) dialog.findViewById(R.id.switch2)).setChecked(true);
        ((ToggleButton) dialog.findViewById(R.id.switch3)).setChecked(true);
        ((RadioGroup) dialog.findViewById(R.id.radiocbs)).check(R.id.radioRed0);
        dialog.dismiss();
        AppHost.idle();

        // A second launch reads the same preferences, so it starts from the values stored above.
        MainActivity restarted = AppHost.launch().get();
        YourGLRenderer renderer = AppHost.renderer(restarted);
        float[][] grid = AppHost.grid(restarted);
        // 28 comes from the resolution progress of 5.
        assertEquals(28, grid.length);
        // x from -2 to 2, y from 2π down to -2π
        assertEquals(-2f, renderer.val_x1[0][0], 1e-4);
        assertEquals(2 * MainActivity.pi, renderer.val_x2[0][0], 1e-4);
        // radioRed0 is stored and restored as colour map 6.
        assertEquals(6, (int) AppHost.field(renderer, "colormap"));
        assertEquals(0, (int) AppHost.field(renderer, "has_axis"));
        assertEquals(0f, AppHost.field(renderer, "specular_on"), 0f);
        assertEquals(1f, AppHost.field(renderer, "translucent_on"), 0f);
        assertEquals(1f, AppHost.field(renderer, "triStrip_on"), 0f);
        Dialog again = openSettings(restarted);
        assertEquals(R.id.radioRed0, ((RadioGroup) again.findViewById(R.id.radiocbs)).getCheckedRadioButtonId());
        // Progress 10 gave a half range of 2, shown as "2.0".
        assertEquals("2.0", text(again, R.id.xyrange_val));
        assertEquals("28", text(again, R.id.resolution_val));
    }

    private Dialog openSettings() {
        return openSettings(activity);
    }

    private Dialog openSettings(MainActivity target) {
        // button1 opens the settings. Idling lets the dialog appear before ShadowDialog is asked
        // for it.
        target.findViewById(R.id.button1).performClick();
        AppHost.idle();
        Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Sets progress only, so the label updates but the release callback, which stores the value,
     * does not run.
     */
    private static void move(Dialog dialog, int id, int progress) {
        ((SeekBar) dialog.findViewById(id)).setProgress(progress);
    }

    /**
     * Imitates a drag that ends at this progress: the progress change first, then the release the
     * dialog stores on.
     */
    private static void letGo(Dialog dialog, int id, int progress) {
        SeekBar bar = dialog.findViewById(id);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The gradient colours behind a colour map's drawable. */
    private static int[] colours(Drawable drawable) {
        // Reads the private "colors" array from the shader factory of the drawable's current
        // state.
        return AppHost.field(((UIGradientDrawable) drawable.getCurrent()).getShaderFactory(), "colors");
    }
}
