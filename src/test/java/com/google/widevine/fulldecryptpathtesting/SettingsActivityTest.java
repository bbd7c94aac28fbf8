/*
 * Opens Setup from the main menu, checks every preference's default, changes two of them, then
 * builds TestParameters on the main activity to confirm that the next run reads the stored values.
 * The codec choices come from ShadowDecoderList: "default" plus the two decoders it installs.
 */
package com.google.widevine.fulldecryptpathtesting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Phone;
import standin.ShadowDecoderList;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void menuSetupOpensSettingsThatTheNextRunReads() {
        MainActivity main = Phone.launch(null).get();
        shadowOf(main).clickMenuItem(R.id.menu_setup);
        // Robolectric records the intent instead of starting the activity, so it is handed to
        // buildActivity directly.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        try (ActivityController<SettingsActivity> controller =
                     Robolectric.buildActivity(SettingsActivity.class, intent).setup()) {
            SettingsActivity settings = controller.get();
            CodecPreference codec = (CodecPreference) settings.findPreference("codec");
            assertEquals("default", codec.getValue());
            // The entry values list the device's decoders in order, after "default".
            assertArrayEquals(new CharSequence[] {"default", ShadowDecoderList.DECODER,
                    ShadowDecoderList.SECURE_DECODER}, codec.getEntryValues());
            String[] checked = {"use_secure_buffer", "use_level_1", "test_cenc", "test_cens",
                    "test_cbc1", "test_cbcs", "test_wrap"};
            for (String key : checked) {
                assertTrue(key, ((CheckBoxPreference) settings.findPreference(key)).isChecked());
            }
            // These three are the only check boxes that start unchecked.
            for (String key : new String[] {"test_max", "test_multi_subsample", "log_each_frame"}) {
                assertFalse(key, ((CheckBoxPreference) settings.findPreference(key)).isChecked());
            }
            assertEquals("0", ((EditTextPreference) settings.findPreference("random_seed")).getText());
            assertEquals("0", ((EditTextPreference) settings.findPreference("test_frame")).getText());
            assertEquals("https://proxy.uat.widevine.com/proxy",
                    ((EditTextPreference) settings.findPreference("license_server")).getText());
            EditTextPreference count = (EditTextPreference) settings.findPreference("random_test_count");
            assertEquals("5000", count.getText());

            ((CheckBoxPreference) settings.findPreference("test_cens")).setChecked(false);
            // setChecked and setText write to the default shared preferences as soon as they are
            // called, so the new values are stored before the controller closes.
            count.setText("3");
        }

        // TestParameters is built after Setup closes, so it sees the stored values. The codec left
        // at "default" resolves to the secure decoder's name.
        TestParameters parameters = new TestParameters(main, new Logger());
        assertFalse(parameters.getTestCENS());
        assertTrue(parameters.getTestCENC());
        assertEquals(3, parameters.getRandomCount());
        assertEquals(ShadowDecoderList.SECURE_DECODER, parameters.getCodecName());
    }
}
