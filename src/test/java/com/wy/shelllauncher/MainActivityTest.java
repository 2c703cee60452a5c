/*
 * Starts MainActivity with no saved licence and expects the screen to read 未授权.
 */
package com.wy.shelllauncher;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void freshInstallShowsNotLicensed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first child of the content frame is the TextView given to setContentView.
        ViewGroup content = activity.findViewById(android.R.id.content);
        String screen = ((TextView) content.getChildAt(0)).getText().toString();
        // Logs the package name beside the shown text in the test output.
        System.out.println(activity.getPackageName() + " 屏幕显示: " + screen);
        assertEquals("未授权", screen);
    }
}
