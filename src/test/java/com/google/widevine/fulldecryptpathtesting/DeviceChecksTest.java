/*
 * Each test changes one property of the WidevineDevice singleton, launches MainActivity with the
 * "start" intent, waits for the Worker to go idle and then reads the status line for the refusal.
 * No LicenseServer is set up here.
 */
package com.google.widevine.fulldecryptpathtesting;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Phone;
import standin.WidevineDevice;

/** The device checks that TestRunner makes before it asks for a license. */
@RunWith(RobolectricTestRunner.class)
public class DeviceChecksTest {

    /**
     * Closing the controller ends the activity's lifecycle before the next test. The 30 s limit
     * fails the assertion rather than hanging if the Worker never settles.
     */
    private static String runAndGetStatus() {
        try (ActivityController<MainActivity> controller = Phone.launch("start")) {
            assertTrue(Phone.awaitWorker(30000));
            return Phone.status(controller.get());
        }
    }

    @Test
    public void deviceWithoutWidevineIsRefused() {
        WidevineDevice.get().setHasWidevine(false);
        assertTrue(runAndGetStatus().contains("Widevine unsupported."));
    }

    @Test
    public void oemCryptoOlderThan15IsRefused() {
        WidevineDevice.get().setProperty("oemCryptoApiVersion", "14");
        String status = runAndGetStatus();
        // Both the required minimum and the version the device reported must appear in the
        // refusal.
        assertTrue(status, status.contains("OEMCrypto v15 or greater is required"));
        assertTrue(status, status.contains("reporting v14"));
    }

    @Test
    public void deviceWithoutDecryptHashIsRefused() {
        WidevineDevice.get().setProperty("decryptHashSupport", "0");
        String status = runAndGetStatus();
        assertTrue(status, status.contains("Device returns OEMCrypto_Hash_Not_Supported"));
    }
}
