/*
 * Stand-in for the phone's launcher and screen: starts the app as Android would under Robolectric
 * (FDPTApplication from the manifest, then MainActivity with a launch intent, as `am start -d`
 * sends it) and pumps the UI thread while the app's Worker runs. Its main() is the start command:
 * it runs the app on the stand-in device against the local license server and prints its screen.
 */
package standin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.widevine.fulldecryptpathtesting.MainActivity;
import com.google.widevine.fulldecryptpathtesting.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public final class Phone {
    private static final String ARGUMENTS = "standin.phone.arguments";
    private String mStatus = "";
    private int mLogLines;

    /**
     * The start command's arguments: settings as key=value (as on the Setup page), then the data
     * of each launch intent in order ("start" when there is none).
     */
    public static void main(String[] args) {
        System.setProperty(ARGUMENTS, String.join(" ", args));
        Result result = JUnitCore.runClasses(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws IOException {
        List<String> settings = new ArrayList<>();
        List<String> intents = new ArrayList<>();
        for (String argument : System.getProperty(ARGUMENTS, "").trim().split("\\s+")) {
            if (argument.contains("=")) {
                settings.addAll(Arrays.asList(argument.split("=", 2)));
            } else if (!argument.isEmpty()) {
                intents.add(argument);
            }
        }
        if (intents.isEmpty()) {
            intents.add("start");
        }
        try (LicenseServer server = new LicenseServer()) {
            use(server);
            settings(settings.toArray(new String[0]));
            Activity activity = launch(intents.get(0)).get();
            for (String data : intents.subList(1, intents.size())) {
                // Later intents go once the status line shows the run's frame count.
                do {
                    print(activity);
                } while (!status(activity).matches("(?s).*Frame \\d+/\\d+.*") && !workerDone());
                activity = launch(data).get();
            }
            do {
                print(activity);
            } while (!workerDone());
            System.out.println("Status: " + status(activity));
            System.out.println("Log:\n" + log(activity));
        }
    }

    // Pumps the UI thread and prints the log lines and the status as they change.
    private void print(Activity activity) {
        pump();
        String[] lines = log(activity).split("\n");
        for (; mLogLines < lines.length && !lines[mLogLines].isEmpty(); mLogLines++) {
            System.out.println(lines[mLogLines]);
        }
        if (!status(activity).equals(mStatus)) {
            mStatus = status(activity);
            System.out.println("[status] " + mStatus);
        }
    }

    /** Starts MainActivity with a launch intent whose data is {@code data} (or none), resumed. */
    public static ActivityController<MainActivity> launch(String data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (data != null) {
            intent.setData(Uri.parse(data));
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Sets the app's settings as a user sets them on the Setup page, by their keys:
     * "true" and "false" for the check boxes, text for the others.
     */
    public static void settings(String... keysAndValues) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            String value = keysAndValues[i + 1];
            if (value.equals("true") || value.equals("false")) {
                editor.putBoolean(keysAndValues[i], Boolean.parseBoolean(value));
            } else {
                editor.putString(keysAndValues[i], value);
            }
        }
        editor.commit();
    }

    /** Points the app's license-server setting and the device's provisioning URL at a server. */
    public static void use(LicenseServer server) {
        settings("license_server", server.licenseUrl());
        WidevineDevice.get().setProvisioningUrl(server.provisioningUrl());
    }

    /** Runs what the app posted to the UI thread, then waits a little. */
    public static void pump() {
        ShadowLooper.idleMainLooper();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Whether the app's Worker has no test to run and waits for one (or has died). */
    public static boolean workerDone() {
        Thread worker = ReflectionHelpers.callInstanceMethod(
                RuntimeEnvironment.getApplication(), "getWorker");
        boolean waiting = !(Boolean) ReflectionHelpers.getField(worker, "mRunTest")
                && worker.getState() == Thread.State.WAITING;
        return (waiting || worker.getState() == Thread.State.TERMINATED)
                && Looper.getMainLooper().getQueue().isIdle();
    }

    /** Pumps the UI thread until the Worker is done, or {@code timeoutMs} passed: whether it is. */
    public static boolean awaitWorker(long timeoutMs) {
        return awaitStatus(null, null, timeoutMs);
    }

    /** Pumps the UI thread until the status line shows {@code text} (or, with none, the Worker is done). */
    public static boolean awaitStatus(Activity activity, String text, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            pump();
            if (text == null ? workerDone() : status(activity).contains(text)) {
                return true;
            }
        }
        return false;
    }

    public static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    public static String log(Activity activity) {
        return ((TextView) activity.findViewById(R.id.log_output)).getText().toString();
    }
}
