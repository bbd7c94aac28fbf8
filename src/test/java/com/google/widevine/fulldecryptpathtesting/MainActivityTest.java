package com.google.widevine.fulldecryptpathtesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.SurfaceView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchOpensMainScreenWithTitleViewsAndMenu() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof FDPTApplication);
        try (ActivityController<MainActivity> controller =
                     Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            assertEquals("FDPT", activity.getTitle().toString());
            assertTrue(activity.findViewById(R.id.playback_view) instanceof SurfaceView);
            assertTrue(activity.findViewById(R.id.status) instanceof TextView);
            assertTrue(activity.findViewById(R.id.log_output) instanceof TextView);
            Menu menu = new RoboMenu(activity);
            assertTrue(activity.onCreateOptionsMenu(menu));
            assertEquals(2, menu.size());
            assertNotNull(menu.findItem(R.id.menu_setup));
            assertNotNull(menu.findItem(R.id.menu_play));
        }
    }
}
