/*
 * Exercises MainActivity's options menu and back handling on a fresh launch for each test. Link
 * items must start VIEW intents with their data. The angle and function items open titled dialogs.
 * The hide item toggles the top menu and its own title. Back steps through closing the keyboard,
 * showing the top menu, and moving the task back. Two tests also check that these paths leave
 * later calculations working.
 */
package com.norberen.surface3dlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private final MainActivity activity = AppHost.launch().get();
    private final ShadowActivity shadow = shadowOf(activity);
    private final View topmenu = activity.findViewById(R.id.topmenu);

    @Test
    public void proPrivacyAndAboutOpenTheirAddresses() {
        // Each row pairs the resource name of a menu id with the data string its VIEW intent must
        // carry.
        String[][] items = {{"settings", "market://details?id=com.norberen.surface3dplot"},
                {"action_settings", "http://www.plotapp.example/mobiles/privacy.html"},
                {"about_settings", "http://www.plotapp.example/"}};
        for (String[] item : items) {
            // Ids are looked up by name, so a renamed menu item fails here rather than at compile
            // time.
            shadow.clickMenuItem(activity.getResources().getIdentifier(item[0], "id", activity.getPackageName()));
            Intent intent = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(item[1], intent.getDataString());
        }
    }

    @Test
    public void anglesAndFunctionsOpenTheirDialogs() {
        shadow.clickMenuItem(R.id.angle_settings);
        Dialog angles = ShadowDialog.getLatestDialog();
        assertTrue(angles.isShowing());
        assertEquals(activity.getString(R.string.angles), shadowOf(angles).getTitle());

        shadow.clickMenuItem(R.id.func_settings);
        Dialog funcs = ShadowDialog.getLatestDialog();
        assertTrue(funcs.isShowing());
        assertEquals(activity.getString(R.string.func), shadowOf(funcs).getTitle());
        // The dialog's layout is the first child of its content view. Child 1 of that layout is
        // the entry that starts a VIEW intent.
        ViewGroup content = (ViewGroup) ((ViewGroup) funcs.findViewById(android.R.id.content)).getChildAt(0);
        content.getChildAt(1).performClick();
        assertEquals("http://www.plotapp.example/", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void hideAndShowSlideTheTopMenuAndTheMenuStaysShutWhileTyping() {
        Menu menu = new RoboMenu(activity);
        // The menu is inflated into a RoboMenu so that titles set by onPrepareOptionsMenu can be
        // read back.
        activity.onCreateOptionsMenu(menu);
        assertTrue(activity.onPrepareOptionsMenu(menu));
        assertEquals(activity.getString(R.string.hide), menu.findItem(R.id.hide_settings).getTitle().toString());
        shadow.clickMenuItem(R.id.hide_settings);
        assertEquals(View.GONE, topmenu.getVisibility());
        // Each prepare sets the hide item's title from the top menu's current state, so it now
        // reads show.
        assertTrue(activity.onPrepareOptionsMenu(menu));
        assertEquals(activity.getString(R.string.show), menu.findItem(R.id.hide_settings).getTitle().toString());
        shadow.clickMenuItem(R.id.hide_settings);
        assertEquals(View.VISIBLE, topmenu.getVisibility());

        TypingTest.tap(activity.findViewById(R.id.edit));
        // While the custom keyboard is showing, onPrepareOptionsMenu returns false, so the menu
        // does not open.
        assertFalse(activity.onPrepareOptionsMenu(menu));
    }

    @Test
    public void backHidesTheKeyboardThenShowsTheTopMenuThenMovesTheTaskBack() {
        // Each back press takes one step. The first closes the keyboard, which finishes after
        // idling. The second shows the hidden top menu. Only the third moves the task back.
        TypingTest.tap(activity.findViewById(R.id.edit));
        activity.onBackPressed();
        AppHost.idle();
        assertFalse(activity.isCustomKeyboardVisible());
        shadow.clickMenuItem(R.id.hide_settings);
        activity.onBackPressed();
        assertEquals(View.VISIBLE, topmenu.getVisibility());
        assertFalse(shadow.isTaskMovedToBack());
        activity.onBackPressed();
        assertTrue(shadow.isTaskMovedToBack());
        // back left no mark that would skip the next calculation
        ((EditText) activity.findViewById(R.id.edit)).setText("x*y");
        activity.hideCustomKeyboard(true);
        AppHost.idle();
        assertEquals(-MainActivity.pi * MainActivity.pi, AppHost.grid(activity)[0][0], 1e-3);
    }

    @Test
    public void theBackKeyTakesTheSameSteps() {
        TypingTest.tap(activity.findViewById(R.id.edit));
        // onKeyDown returns true for the back key, showing that the activity consumed it.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AppHost.idle();
        assertFalse(activity.isCustomKeyboardVisible());
        shadow.clickMenuItem(R.id.hide_settings);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, topmenu.getVisibility());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadow.isTaskMovedToBack());
    }

    @Test
    public void refreshRecalculatesAnUnchangedInput() {
        float[][] grid = AppHost.grid(activity);
        String input = ((EditText) activity.findViewById(R.id.edit)).getText().toString();
        activity.findViewById(R.id.button2).performClick();
        AppHost.idle();
        assertEquals(input, ((EditText) activity.findViewById(R.id.edit)).getText().toString());
        // assertNotSame compares the array objects, which shows that a new grid was handed over
        // although the input text did not change.
        assertNotSame(grid, AppHost.grid(activity));
    }
}
