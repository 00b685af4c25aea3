package com.norberen.surface3dlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ModeTest {
    private static final float PI = MainActivity.pi;
    private final MainActivity activity = AppHost.launch().get();
    private final ImageButton modeButton = activity.findViewById(R.id.coordbutt);

    @Test
    public void choosingAModeChangesIconStoresItAndOpensTheKeyboard() {
        int[] icons = {R.drawable.cartbutt, R.drawable.parabutt, R.drawable.cylrbutt, R.drawable.cylbutt, R.drawable.sphbutt};
        for (int mode = 4; mode >= 0; mode--) {
            Dialog dialog = choose(mode);
            assertEquals(modeButton.getBottom() - 16, dialog.getWindow().getAttributes().y);
            assertFalse(dialog.isShowing());
            assertEquals(icons[mode], shadowOf(modeButton.getDrawable()).getCreatedFromResId());
            assertEquals(mode, activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("coordmode", -1));
            assertTrue(activity.isCustomKeyboardVisible());
            activity.hideCustomKeyboard(false);
            AppHost.idle();
        }
    }

    @Test
    public void theModeButtonClosesItsOpenDialogWithNothingChanged() {
        Dialog dialog = openModeDialog();
        activity.onSetMode(modeButton);
        assertFalse(dialog.isShowing());
        assertEquals(0, (int) AppHost.field(activity, "mode"));
        assertEquals(R.drawable.cartbutt, shadowOf(modeButton.getDrawable()).getCreatedFromResId());
        assertFalse(activity.isCustomKeyboardVisible());
    }

    @Test
    public void theModeAndItsIconComeBackAfterARestart() {
        choose(4);
        MainActivity restarted = AppHost.launch().get();
        assertEquals(4, (int) AppHost.field(restarted, "mode"));
        assertEquals(R.drawable.sphbutt, shadowOf(((ImageButton) restarted.findViewById(R.id.coordbutt)).getDrawable()).getCreatedFromResId());
    }

    /** Each mode's rule for positions, worked out by hand at grid cells [column][row]. */
    @Test
    public void eachModeEvaluatesByItsOwnRule() {
        // mode 0: height x+2y over x, y; cell [0][0] is x = -π, y = π
        plot(0, "x+2*y");
        cell(0, 0, -PI, PI, PI);
        // mode 1: x = 2u, y = v+1, height u*v; cell [0][0] is u = -π, v = π
        plot(1, "2u;v+1;u*v");
        cell(0, 0, -2 * PI, PI + 1, -PI * PI);
        // mode 2: radius z-θ over θ = -π, z = π: r = 2π, at angle -π
        plot(2, "z-θ");
        cell(0, 0, -2 * PI, 0, PI);
        // mode 3: height ρ+t over ρ = π (last column), θ = π: at angle π, radius π
        plot(3, "ρ+t");
        cell(45, 0, -PI, 0, 2 * PI);
        // mode 4: radius 2φ over θ = π/3 (column 15), φ = π/3 (row 15)
        plot(4, "2p");
        float r = 2 * PI / 3, s = (float) Math.sin(PI / 3), c = (float) Math.cos(PI / 3);
        cell(15, 15, r * s * c, r * s * s, r * c);
    }

    private void plot(int mode, String input) {
        choose(mode);
        ((EditText) activity.findViewById(R.id.edit)).setText(input);
        activity.hideCustomKeyboard(true);
        AppHost.idle();
    }

    private void cell(int column, int row, float x, float y, float z) {
        YourGLRenderer renderer = AppHost.renderer(activity);
        float[][] heights = AppHost.grid(activity);
        assertEquals(x, renderer.val_x1[column][row], 1e-3);
        assertEquals(y, renderer.val_x2[column][row], 1e-3);
        assertEquals(z, heights[column][row], 1e-3);
    }

    /** Opens the mode dialog and taps its choice for the mode. */
    private Dialog choose(int mode) {
        Dialog dialog = openModeDialog();
        ViewGroup choices = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        choices.getChildAt(mode).performClick();
        AppHost.idle();
        return dialog;
    }

    private Dialog openModeDialog() {
        activity.onSetMode(modeButton);
        AppHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
