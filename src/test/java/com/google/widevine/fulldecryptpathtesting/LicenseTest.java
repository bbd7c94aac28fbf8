/*
 * Runs the app end to end against a local LicenseServer whose content table decides the outcome.
 * Matching content and key finish every frame, and a wrong key fails the hash check. Unknown
 * content or a closed server fails the license request, and a key the device cannot use is denied.
 * runWith points the license setting and the device's provisioning URL at the server, trims the
 * run to two random tests and waits for the Worker.
 */
package com.google.widevine.fulldecryptpathtesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LicenseServer;
import standin.Phone;

/** A run's license: provisioning, the license server setting, and what stops a run there. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    /**
     * Launching with "start" begins a run at once. The 60 s wait covers provisioning, the license
     * round trip and every scheme's frames.
     */
    private static MainActivity runWith(LicenseServer server) {
        Phone.use(server);
        Phone.settings("random_test_count", "2");
        MainActivity activity = Phone.launch("start").get();
        assertTrue(Phone.awaitWorker(60000));
        return activity;
    }

    @Test
    public void freshDeviceProvisionsAndGetsLicenseThroughTheSetting() throws IOException {
        try (LicenseServer server = new LicenseServer()) {
            MainActivity activity = runWith(server);
            String status = Phone.status(activity);
            // The back reference \1 requires the frame reached to equal the total: "Frame 8/8."
            // passes and "Frame 7/8." fails.
            assertTrue(status, status.matches("Test finished\\. Frame (\\d+)/\\1\\."));
            String log = Phone.log(activity);
            assertTrue(log, log.contains("Security level: L1"));
            assertTrue(log, log.contains("OEMCrypto API version: 16"));
            assertTrue(log, log.contains("Finished provisioning"));
            assertTrue(log, log.contains("License installed"));
        }
    }

    @Test
    public void wrongKeyShowsFirstSchemeHashWrongInRedAndThatFrame() throws IOException {
        try (LicenseServer server = new LicenseServer(LicenseServer.TEST_CONTENT_ID,
                LicenseServer.TEST_KEY_ID, "fedcba9876543210")) {
            MainActivity activity = runWith(server);
            // The total after the slash varies, so it is cut off: "...Frame 1/8." becomes
            // "...Frame 1/".
            assertEquals("cenc, all encrypted hash wrong Frame 1/",
                    Phone.status(activity).replaceAll("/\\d+\\.$", "/"));
            Spanned status = (Spanned) ((TextView) activity.findViewById(R.id.status)).getText();
            // Spans over the first four characters, the scheme name "cenc", must start with red.
            ForegroundColorSpan[] colors = status.getSpans(0, 4, ForegroundColorSpan.class);
            assertEquals(Color.RED, colors[0].getForegroundColor());
            String log = Phone.log(activity);
            assertTrue(log, log.contains("Frame 1: cenc, all encrypted"));
            assertTrue(log, log.contains("got hash error, frame 1"));
        }
    }

    @Test
    public void serverRefusingOrUnreachableFailsToGetLicense() throws IOException {
        // The server licenses only "other-content-id", so the app's own content gets HTTP 403.
        try (LicenseServer server = new LicenseServer("other-content-id", "key-id", "key")) {
            assertTrue(Phone.status(runWith(server)).contains("Failed to get license"));
        }
        // The device is provisioned now; the license server is gone.
        LicenseServer closed = new LicenseServer();
        // Closing before the run leaves the URL on a port with nothing listening, so the license
        // request cannot connect.
        closed.close();
        assertTrue(Phone.status(runWith(closed)).contains("Failed to get license"));
    }

    @Test
    public void keyResponseTheDeviceDeniesIsReported() throws IOException {
        try (LicenseServer server = new LicenseServer(LicenseServer.TEST_CONTENT_ID,
                LicenseServer.TEST_KEY_ID, "short key")) {
            assertTrue(Phone.status(runWith(server)).contains("License denied"));
        }
    }

    @Test
    public void noActiveNetworkStopsTheRun() throws IOException {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info makes ConnectivityManager report no connection to the
        // app.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        try (LicenseServer server = new LicenseServer()) {
            assertTrue(Phone.status(runWith(server)).contains("No network connected."));
        }
    }
}
