/*
 * Drives the activity's file input through Robolectric. Each test writes text files into the
 * emulated external storage. It points the input at them, either by typing a "file:/" path or
 * through the chooser dialog. It then closes the keyboard to start a calculation and idles the
 * main looper before checking what the renderer received. The fields are built for each test, so
 * every test starts from its own launch. The grid helper checks size, min and max labels, and
 * position spread in one place.
 */
package com.norberen.surface3dlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataFileTest {
    private final MainActivity activity = AppHost.launch().get();
    private final EditText edit = activity.findViewById(R.id.edit);
    private final File storage = Environment.getExternalStorageDirectory();

    @Test
    public void spaceTabAndCommaFilesPlotWithTheirOwnSizeMinAndMax() throws IOException {
        // The text has 3 values on each of 2 lines, so the grid is 3 columns by 2 rows. Heights
        // are indexed [column][row], so value(0, 1) is the first number of the second line, 4.
        plotFile(write("space.txt", "1 2 3\n4 5 6\n"));
        grid(3, 2, "1.00", "6.00");
        assertEquals(4f, value(0, 1), 0f);

        // a cell that is not a number takes its row's first value; a blank line is skipped
        plotFile(write("tab.txt", "0\t-1\t2\t3\n7\tx\t-2\t1\n4\t4\t4\t4\n\n"));
        // Four values per line over three non-blank lines give 4 x 3. The "x" in row 1 takes that
        // row's first value, 7. The -2 in the same row is the minimum.
        grid(4, 3, "-2.00", "7.00");
        assertEquals(7f, value(1, 1), 0f);

        File comma = write("comma.txt", "1,2\n3,4\n5,6\n-8,9\n");
        plotFile(comma);
        // Two values per line over four lines give 2 columns by 4 rows, the reverse of the space
        // file's shape.
        grid(2, 4, "-8.00", "9.00");

        // the refresh button reads the file again
        write("comma.txt", "1,2\n3,40\n5,6\n-8,9\n");
        activity.findViewById(R.id.button2).performClick();
        // The refresh reads the file again, and idling lets that result reach the grid before it
        // is checked.
        AppHost.idle();
        grid(2, 4, "-8.00", "40.00");

        // A path to a file that does not exist leaves the previous grid and labels in place and
        // does not finish the activity.
        plotFile(new File(storage, "missing.txt"));
        assertFalse(activity.isFinishing());
        grid(2, 4, "-8.00", "40.00");
    }

    @Test
    public void theChooserListsFoldersFirstGoesUpAndDownAndPlotsTheChosenFile() throws IOException {
        write("a.txt", "1 2\n3 4\n");
        File plots = new File(storage, "plots");
        // mkdirs creates both plots and plots/deeper, so the chooser has a folder nested inside a
        // folder.
        assertTrue(new File(plots, "deeper").mkdirs());
        File chosen = new File(plots, "b.txt");
        Files.write(chosen.toPath(), "0 1 2\n3 4 5\n6 7 8\n".getBytes(StandardCharsets.UTF_8));

        // Focusing the input shows the custom keyboard, which is what makes button3 visible.
        TypingTest.tap(edit);
        View open = activity.findViewById(R.id.button3);
        assertEquals(View.VISIBLE, open.getVisibility());
        open.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The list is the first child of the dialog's content view.
        ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("..", list.getItemAtPosition(0));
        // Folder entries end with a slash and are listed after ".." but before any file.
        assertTrue(position(list, "plots/") < position(list, "a.txt"));

        list.performItemClick(null, position(list, "plots/"), 0);
        assertEquals("..", list.getItemAtPosition(0));
        assertEquals("deeper/", list.getItemAtPosition(1));
        assertEquals("b.txt", list.getItemAtPosition(2));
        // Position 0 is always "..", so this click returns to storage, where a.txt is listed
        // again.
        list.performItemClick(null, 0, 0);
        assertTrue(position(list, "a.txt") > 0);

        list.performItemClick(null, position(list, "plots/"), 0);
        // In plots, position 2 is b.txt, after ".." and "deeper/".
        list.performItemClick(null, 2, 0);
        AppHost.idle();
        assertFalse(dialog.isShowing());
        assertEquals("file:/" + chosen.getPath(), edit.getText().toString());
        assertFalse(activity.isCustomKeyboardVisible());
        grid(3, 3, "0.00", "8.00");

        // storage that cannot be listed, as a file in its place, opens with only the way up
        ShadowEnvironment.setExternalStorageDirectory(chosen.toPath());
        TypingTest.tap(edit);
        open.performClick();
        list = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // The count of 1 is the ".." entry alone.
        assertEquals(1, list.getCount());
    }

    private File write(String name, String content) throws IOException {
        File file = new File(storage, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private void plotFile(File file) {
        // file.getPath() is absolute, so the input reads "file:/" followed by a path that starts
        // with a slash.
        edit.setText("file:/" + file.getPath());
        // hideCustomKeyboard(true) starts the calculation, and idling runs it to the end on the
        // main looper.
        activity.hideCustomKeyboard(true);
        AppHost.idle();
    }

    private float value(int column, int row) {
        return AppHost.grid(activity)[column][row];
    }

    /** The grid's size and labels, and its positions spread over -5..5 with row 0 at the top. */
    private void grid(int columns, int rows, String min, String max) {
        YourGLRenderer renderer = AppHost.renderer(activity);
        float[][] heights = AppHost.grid(activity);
        assertEquals(columns, heights.length);
        assertEquals(rows, heights[0].length);
        assertEquals(min, ((TextView) activity.findViewById(R.id.min)).getText().toString());
        assertEquals(max, ((TextView) activity.findViewById(R.id.max)).getText().toString());
        assertEquals(-5f, renderer.val_x1[0][0], 1e-5);
        assertEquals(5f, renderer.val_x1[columns - 1][0], 1e-5);
        assertEquals(5f, renderer.val_x2[0][0], 1e-5);
        assertEquals(-5f, renderer.val_x2[0][rows - 1], 1e-5);
    }

    /**
     * Returns -1 when the item is absent, which makes the ordering assertions fail instead of
     * throw.
     */
    private static int position(ListView list, String item) {
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i))) {
                return i;
            }
        }
        return -1;
    }
}
