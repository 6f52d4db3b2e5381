package com.fenroro.myivsion;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's jobs, driven as a user drives them through the start (AppShell).
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    @Test
    public void startWithNoSavedCameraShowsSearch() throws Exception {
        AppShell app = new AppShell();
        app.network("wifi", true);
        app.launch(MainActivity.class, null);
        app.pump(500);
        String screen = app.screen();
        assertTrue(screen, screen.contains("tabSearch RadioButton \"Search\" checked"));
        assertTrue(screen, screen.contains("listview ListView"));
    }
}
