/*
 * Checks HelpActivity both when it is reached from the main menu and when it is built alone. The
 * help item starts it and finishes MainActivity. Its titles open one image at a time. Its last
 * list entry opens a market page. Back or home return to MainActivity and finish help. TITLES and
 * IMAGES are parallel arrays, so index i names a title and the image it opens.
 */
package com.norberen.surface3dlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    private static final int[] TITLES = {R.id.title1, R.id.title2, R.id.title3, R.id.title4};
    private static final int[] IMAGES = {R.id.content1, R.id.content2, R.id.content3, R.id.content4};

    @Test
    public void theHelpMenuItemOpensHelpAndFinishesMain() {
        MainActivity main = AppHost.launch().get();
        shadowOf(main).clickMenuItem(R.id.help_settings);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // HelpActivity is built from the intent MainActivity started, and its action bar must be
        // showing.
        assertTrue(Robolectric.buildActivity(HelpActivity.class, started).setup().get().getActionBar().isShowing());
    }

    @Test
    public void eachTitleOpensItsImageAloneAndClosesItAgain() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        shown(help, -1);
        help.findViewById(TITLES[0]).performClick();
        shown(help, 0);
        // Opening a second title closes the first. Tapping the open title again then leaves every
        // image hidden.
        help.findViewById(TITLES[2]).performClick();
        shown(help, 2);
        help.findViewById(TITLES[2]).performClick();
        shown(help, -1);
    }

    @Test
    public void goProOpensTheMarket() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // The path goes from infoFrame to its first child, a scroll view, then to that view's item
        // list. The list's last child is the entry under test.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) help.findViewById(R.id.infoFrame)).getChildAt(0);
        ViewGroup items = (ViewGroup) scroll.getChildAt(0);
        items.getChildAt(items.getChildCount() - 1).performClick();
        assertEquals("market://details?id=com.norberen.s", shadowOf(help).getNextStartedActivity().getDataString());
    }

    @Test
    public void backAndHomeReturnToMain() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        assertTrue(help.isFinishing());

        HelpActivity again = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // A RoboMenuItem with android.R.id.home is how the test presses the action bar's home
        // button without a real menu.
        again.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    /**
     * Passing -1 for open requires every image to be GONE. The message names the index that
     * failed.
     */
    private static void shown(HelpActivity help, int open) {
        for (int i = 0; i < IMAGES.length; i++) {
            assertEquals("image " + i, i == open ? View.VISIBLE : View.GONE, help.findViewById(IMAGES[i]).getVisibility());
        }
    }
}
