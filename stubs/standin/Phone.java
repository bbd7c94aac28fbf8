/*
 * Stand-in for the phone's launcher and screen: starts the app as Android would under Robolectric
 * (FDPTApplication from the manifest, then MainActivity with a launch intent, as `am start -d`
 * sends it) and pumps the UI thread while the app's Worker runs.
 */
package standin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.widevine.fulldecryptpathtesting.MainActivity;
import com.google.widevine.fulldecryptpathtesting.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

public final class Phone {
    private Phone() {}

    /** Starts MainActivity with a launch intent whose data is {@code data} (or none), resumed. */
    public static ActivityController<MainActivity> launch(String data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (data != null) {
            intent.setData(Uri.parse(data));
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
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

    /** Whether the app's Worker has no test to run and waits for one. */
    public static boolean workerDone() {
        Thread worker = ReflectionHelpers.callInstanceMethod(
                RuntimeEnvironment.getApplication(), "getWorker");
        return !(Boolean) ReflectionHelpers.getField(worker, "mRunTest")
                && worker.getState() == Thread.State.WAITING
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
