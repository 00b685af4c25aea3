package com.norberen.surface3dlite;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: `mvn -q test -Dtest=AppStart` opens the launcher activity that the
 * manifest declares and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        MainActivity activity = AppHost.launch().get();
        System.out.println("Started " + activity.getLocalClassName() + ": "
                + ((TextView) activity.findViewById(R.id.edit)).getText()
                + ", min " + ((TextView) activity.findViewById(R.id.min)).getText()
                + ", max " + ((TextView) activity.findViewById(R.id.max)).getText());
    }
}
