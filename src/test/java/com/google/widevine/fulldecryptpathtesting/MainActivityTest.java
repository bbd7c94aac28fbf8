/*
 * Drives MainActivity through its buttons, menu and launch intents against a fresh LicenseServer
 * per test, then reads the status and log views to judge each run. Runs happen on the
 * application's Worker thread while the test pumps the UI thread through Phone. Pausing the
 * activity holds the Worker between frames until it resumes. Tests that need a whole run set
 * random_test_count to 2 to keep it short.
 */
package com.google.widevine.fulldecryptpathtesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import standin.LicenseServer;
import standin.Phone;

/** The main screen's jobs, through MainActivity as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Created before each test and closed after it, so every test gets its own port. Phone.use
     * reads its URLs, so it must run after construction.
     */
    private LicenseServer mServer;

    @Before
    public void setUp() throws IOException {
        mServer = new LicenseServer();
        Phone.use(mServer);
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    /**
     * Finds the button by its visible text. Exactly one match is required, so a label shared by
     * two views fails the test instead of clicking the wrong view.
     */
    private static void click(MainActivity activity, String button) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView()
                .findViewsWithText(views, button, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(button, 1, views.size());
        assertTrue(views.get(0).performClick());
    }

    @Test
    public void launchOpensMainScreenWithTitleViewsAndMenu() {
        // The manifest's application class must be in place, because the Worker is reached through
        // it.
        assertTrue(RuntimeEnvironment.getApplication() instanceof FDPTApplication);
        try (ActivityController<MainActivity> controller = Phone.launch(null)) {
            MainActivity activity = controller.get();
            assertEquals("FDPT", activity.getTitle().toString());
            assertTrue(activity.findViewById(R.id.playback_view) instanceof SurfaceView);
            assertTrue(activity.findViewById(R.id.status) instanceof TextView);
            assertTrue(activity.findViewById(R.id.log_output) instanceof TextView);
            // RoboMenu gives a real Menu to inflate into. The menu must hold exactly Setup and
            // Play.
            Menu menu = new RoboMenu(activity);
            assertTrue(activity.onCreateOptionsMenu(menu));
            assertEquals(2, menu.size());
            assertNotNull(menu.findItem(R.id.menu_setup));
            assertNotNull(menu.findItem(R.id.menu_play));
        }
    }

    @Test
    public void startTestRunsAllFourSchemesToTestFinished() {
        Phone.settings("random_test_count", "2");
        MainActivity activity = Phone.launch(null).get();
        click(activity, "Start Test");
        assertTrue(Phone.awaitWorker(60000));
        String status = Phone.status(activity);
        assertTrue(status, status.matches("Test finished\\. Frame (\\d+)/\\1\\."));
        // Each enabled scheme logs a "Testing" line, and all four are on by default.
        for (String scheme : new String[] {"cenc", "cens", "cbc1", "cbcs"}) {
            assertTrue(scheme, Phone.log(activity).contains("Testing " + scheme));
        }
    }

    @Test
    public void stopTestOrStopIntentDuringARunAbortsIt() {
        MainActivity activity = Phone.launch(null).get();
        click(activity, "Start Test");
        // Waiting for "Frame " makes sure the run is under way before Stop, so the abort path runs
        // rather than the "Test not running." reply.
        assertTrue(Phone.awaitStatus(activity, "Frame ", 30000));
        click(activity, "Stop Test");
        assertTrue(Phone.awaitWorker(30000));
        assertTrue(Phone.status(activity).startsWith("Test aborted."));

        // The second half repeats the abort through launch intents whose data is "start" and then
        // "stop".
        activity = Phone.launch("start").get();
        assertTrue(Phone.awaitStatus(activity, "Frame ", 30000));
        activity = Phone.launch("stop").get();
        assertTrue(Phone.awaitWorker(30000));
        assertTrue(Phone.status(activity).startsWith("Test aborted."));

        // Stop, then Start, both before the paused run gets back from its step: that run aborts,
        // is cleaned up, and the new run goes on to the end.
        Phone.settings("random_test_count", "2");
        ActivityController<MainActivity> controller = Phone.launch(null);
        activity = controller.get();
        click(activity, "Clear Log");
        // Pausing first holds the new run at frame 0, so the next steps happen while it waits.
        controller.pause();
        activity.startTest(null);
        assertTrue(Phone.awaitStatus(activity, "Running Frame 0/", 30000));
        // Stop and Start run back to back under the Worker's lock, with nothing pumped in between.
        synchronized (((FDPTApplication) RuntimeEnvironment.getApplication()).getWorker()) {
            activity.stopTest(null);
            activity.startTest(null);
        }
        controller.resume();
        assertTrue(Phone.awaitWorker(60000));
        String log = Phone.log(activity);
        assertTrue(log, log.contains("Test aborted."));
        // Splitting on "Start test." yields one more piece than there are matches. Two matches
        // means only the aborted run and the new run started.
        assertEquals(log, 2, log.split("Start test\\.").length - 1);
        assertTrue(Phone.status(activity).startsWith("Test finished."));
    }

    @Test
    public void clearLogEmptiesTheLogView() {
        MainActivity activity = Phone.launch(null).get();
        // Stop with no run logs "Test not running.". The pump lets that posted line reach the
        // view, so Clear Log has something to empty.
        click(activity, "Stop Test");
        Phone.pump();
        assertTrue(Phone.log(activity).contains("Test not running."));
        click(activity, "Clear Log");
        assertEquals("", Phone.log(activity));
    }

    @Test
    public void pauseHoldsTheRunBetweenFramesAndResumeLetsItFinish() {
        Phone.settings("random_test_count", "2");
        ActivityController<MainActivity> controller = Phone.launch(null);
        MainActivity activity = controller.get();
        controller.pause();
        activity.startTest(null);
        assertTrue(Phone.awaitStatus(activity, "Running Frame 0/", 30000));
        // Fifty pumps of at least 5 ms each give the Worker about 250 ms in which it must neither
        // leave frame 0 nor finish.
        for (int i = 0; i < 50; i++) {
            Phone.pump();
        }
        assertTrue(Phone.status(activity).startsWith("Running Frame 0/"));
        assertFalse(Phone.workerDone());

        controller.resume();
        assertTrue(Phone.awaitWorker(60000));
        assertTrue(Phone.status(activity).startsWith("Test finished."));
    }

    @Test
    public void playWithEverySchemeOffSaysNoTestCasesSelected() {
        // Phone.settings stores the strings "true" and "false" as booleans, as the check boxes
        // expect.
        Phone.settings("test_cenc", "false", "test_cens", "false", "test_cbc1", "false",
                "test_cbcs", "false");
        MainActivity activity = Phone.launch(null).get();
        // The status must equal the message exactly, so Play ends the run at once with nothing
        // appended.
        shadowOf(activity).clickMenuItem(R.id.menu_play);
        assertTrue(Phone.awaitWorker(30000));
        assertEquals("No test cases selected.", Phone.status(activity));
    }
}
