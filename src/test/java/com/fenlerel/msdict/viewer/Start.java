package com.fenlerel.msdict.viewer;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as the launcher does (or with the action and data URI given as the system
 * properties "action" and "data"), prints the texts on show and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Intent intent = Device.launcherIntent();
        // A given "action" replaces the launcher intent, so the launcher's category is dropped.
        // "data" is then set on whichever intent is used.
        if (System.getProperty("action") != null) {
            intent = new Intent(System.getProperty("action"));
        }
        if (System.getProperty("data") != null) {
            intent.setData(Uri.parse(System.getProperty("data")));
        }
        Device.launch(intent);
        for (String text : Device.texts()) {
            System.out.println(text);
        }
        // The relative path resolves against the working directory of the test run.
        Device.screenshot(new File("target/screen.png"));
    }
}
