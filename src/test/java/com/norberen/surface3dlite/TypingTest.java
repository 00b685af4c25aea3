/*
 * Drives the main input through taps and the custom keyboard's action listener. Key codes are sent
 * straight to the listener found by reflection, and helpers wait on AppHost.idle so posted work
 * finishes. Tests cover editing keys, the go key with its recalculation and history limit, history
 * rows, per-mode rejection of letters the mode does not use, and keyboard rebuilds on rotation.
 * History is seeded directly in the "settings" preferences as an index string of comma-separated
 * keys, each key holding "expression::mode".
 */
package com.norberen.surface3dlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TypingTest {
    /**
     * Kept so the rotation test can send a configuration change to this activity.
     */
    private final ActivityController<MainActivity> controller = AppHost.launch();
    private final MainActivity activity = controller.get();
    private final EditText edit = activity.findViewById(R.id.edit);

    @Test
    public void tapShowsHistoryAndKeyboard() {
        // A tap shows the history panel and the custom keyboard, and gives the box focus.
        tap(edit);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hist_holder).getVisibility());
        assertTrue(activity.isCustomKeyboardVisible());
        assertTrue(edit.hasFocus());
    }

    @Test
    public void keysInsertReplaceDeleteAndClear() {
        tap(edit);
        edit.setText("sin(x)");
        edit.setSelection(6);
        key('+');
        // Key -500 inserts θ at the cursor.
        key(-500);
        assertEquals("sin(x)+θ", edit.getText().toString());
        edit.setSelection(4, 5);
        // A typed key replaces the selected "x", and the cursor ends after it at 5.
        key('y');
        assertEquals("sin(y)+θ", edit.getText().toString());
        assertEquals(5, edit.getSelectionStart());
        // Key -5 deletes the character before the cursor, here the "y".
        key(-5);
        assertEquals("sin()+θ", edit.getText().toString());
        // Keys -600 and -700 insert ρ and φ.
        key(-600);
        key(-700);
        assertEquals("sin(ρφ)+θ", edit.getText().toString());
        // Key -950 leaves the text unchanged here. Key -1001 clears it.
        key(-950);
        assertEquals("sin(ρφ)+θ", edit.getText().toString());
        key(-1001);
        assertEquals("", edit.getText().toString());
    }

    @Test
    public void goHidesKeyboardRecalculatesAndSavesFirstInHistory() {
        SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        StringBuilder index = new StringBuilder();
        // Seeds 35 history entries in index order. Entry 3 holds the same "x*y::0" that will be
        // entered.
        for (int i = 0; i < 35; i++) {
            String key = String.valueOf(20200101000000L + i);
            index.append(index.length() == 0 ? "" : ",").append(key);
            prefs.edit().putString(key, i == 3 ? "x*y::0" : "x+" + i + "::0").commit();
        }
        prefs.edit().putString("histindex", index.toString()).commit();
        float[][] before = AppHost.grid(activity);
        String maxBefore = text(R.id.max);

        tap(edit);
        edit.setText("x*y");
        edit.setSelection(3);
        // Key -4 submits the input.
        key(-4);
        AppHost.idle();

        assertFalse(activity.isCustomKeyboardVisible());
        float[][] after = AppHost.grid(activity);
        assertNotSame(before, after);
        // x*y at the corner (-π, π)
        assertEquals(-MainActivity.pi * MainActivity.pi, after[0][0], 1e-3);
        assertEquals(MainActivity.fmt(MainActivity.pi * MainActivity.pi), text(R.id.max));
        assertFalse(maxBefore.equals(text(R.id.max)));
        // The submitted input is also stored as the current input, with its mode suffix.
        assertEquals("x*y::0", prefs.getString("inputstrings", ""));
        String[] keys = prefs.getString("histindex", "").split(",");
        assertEquals("x*y::0", prefs.getString(keys[0], ""));
        // the repeat left its old place, and only the 30 newest older entries stay
        assertEquals(30, keys.length);
        assertFalse(prefs.contains("20200101000003"));
        assertFalse(prefs.contains("20200101000030"));
        assertTrue(prefs.contains("20200101000029"));
    }

    @Test
    public void historyRowLoadsItsEntryAndClearDeletesIt() {
        SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        prefs.edit().putString("histindex", "20200101000001,20200101000002")
                .putString("20200101000001", "x+y::0")
                .putString("20200101000002", "u;v;u*v::1").commit();
        float[][] before = AppHost.grid(activity);
        tap(edit);

        LinearLayout list = activity.findViewById(R.id.hist_list);
        // One row per index key, in index order.
        assertEquals(2, list.getChildCount());
        LinearLayout row = (LinearLayout) list.getChildAt(1);
        // The "::1" suffix shows as the parabutt image, and the row text drops the suffix.
        assertEquals(R.drawable.parabutt, shadowOf(((ImageButton) row.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals("u;v;u*v", ((TextView) row.getChildAt(1)).getText().toString());

        // Clicking a row's text loads its expression and mode into the main screen.
        row.getChildAt(1).performClick();
        AppHost.idle();
        assertEquals("u;v;u*v", edit.getText().toString());
        assertEquals(R.drawable.parabutt, shadowOf(((ImageButton) activity.findViewById(R.id.coordbutt)).getDrawable()).getCreatedFromResId());
        assertEquals(1, (int) AppHost.field(activity, "mode"));
        // Loading an entry does not recompute the grid.
        assertSame(before, AppHost.grid(activity));

        // The third child deletes the entry. The row hides, its key leaves the index and its
        // preference is removed.
        row.getChildAt(2).performClick();
        assertEquals(View.GONE, row.getVisibility());
        assertEquals("20200101000001", prefs.getString("histindex", ""));
        assertFalse(prefs.contains("20200101000002"));
    }

    @Test
    public void eachModeRefusesTheLettersItDoesNotUseAndBlankLoadsTheExample() {
        String[][] refused = {{"0", "sin(θ)"}, {"1", "u*v"}, {"1", "u;v;θ"}, {"2", "ρ*z"}, {"3", "φ*r"}, {"4", "ρ*t"}};
        float[][] before = AppHost.grid(activity);
        for (String[] input : refused) {
            // The mode is set by reflection so each input is checked under that mode alone.
            ReflectionHelpers.setField(activity, "mode", Integer.parseInt(input[0]));
            ShadowToast.reset();
            enter(input[1]);
            // Each refused input raises an "Input Error" toast and keeps the old grid.
            assertTrue(input[1], ShadowToast.getTextOfLatestToast().startsWith("Input Error"));
            assertSame(before, AppHost.grid(activity));
        }
        ReflectionHelpers.setField(activity, "mode", 3);
        // A blank input in mode 3 loads that mode's example and plots it.
        enter(" ");
        assertEquals(activity.getString(R.string.input_strings3), edit.getText().toString());
        assertNotSame(before, AppHost.grid(activity));
    }

    @Test
    public void rotationRebuildsTheKeyboardForTheNewShape() {
        tap(edit);
        CustomKeyboardView keyView = activity.findViewById(R.id.mykeyboard);
        int portraitHeight = keyView.getKeyboard().getHeight();

        RuntimeEnvironment.setQualifiers("+land");
        Configuration land = activity.getResources().getConfiguration();
        // The change hides the keyboard at once, and it returns after the posted work runs.
        controller.configurationChange(land);
        assertFalse(activity.isCustomKeyboardVisible());

        AppHost.idle();
        assertTrue(activity.isCustomKeyboardVisible());
        // The rebuilt keyboard uses the landscape layout, which is shorter than the portrait one.
        assertEquals(new Keyboard(activity, R.xml.qwertland).getHeight(), keyView.getKeyboard().getHeight());
        assertTrue(keyView.getKeyboard().getHeight() < portraitHeight);
    }

    private void enter(String input) {
        edit.setText(input);
        // Submits the text the same way the go path does.
        activity.hideCustomKeyboard(true);
        AppHost.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void key(int code) {
        KeyboardView keyView = activity.findViewById(R.id.mykeyboard);
        // The listener getter is not public, so it is reached by reflection.
        KeyboardView.OnKeyboardActionListener listener = ReflectionHelpers.callInstanceMethod(keyView, "getOnKeyboardActionListener");
        // The code is also the only entry in the codes array, as for a single-code key.
        listener.onKey(code, new int[] {code});
    }

    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time form a click. Idling then lets its posted
        // work run.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        AppHost.idle();
    }
}
