/*
 * Main screen that drives a decrypt-path test. At creation it registers itself with the
 * application object and takes the shared logger and worker from it. Menu items, view click
 * handlers and the launch intent all lead to the same actions: open settings, start a test or
 * cancel one. Starting a test builds a fresh runner bound to the playback surface and hands it to
 * the worker. Pause and resume are forwarded to the worker.
 */
package com.google.widevine.fulldecryptpathtesting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;

public class MainActivity extends Activity {

    private Logger mLogger;
    private Worker mWorker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setTitle(R.string.short_app_name);

        // The cast requires the app's application class to be FDPTApplication; any other class
        // throws ClassCastException here.
        FDPTApplication application = (FDPTApplication) getApplicationContext();
        application.setActivity(this);
        mLogger = application.getLogger();
        mWorker = application.getWorker();

        Intent launchIntent = getIntent();
        // The intent's data string can trigger an action at launch: "start" runs a test and "stop"
        // cancels one. Null or any other data does nothing, because equals is called on the
        // literal.
        if ("start".equals(launchIntent.getDataString())) {
            startTest(null);
        }

        if ("stop".equals(launchIntent.getDataString())) {
            stopTest(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The worker is told about pause and resume so it can follow the activity lifecycle.
        mWorker.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWorker.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_setup) {
            configureTest(null);
        }
        if (item.getItemId() == R.id.menu_play) {
            startTest(null);
        }

        // Returns true for every item, including ones this handler does not match.
        return true;
    }

    public void configureTest(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Each call reads the current settings into new parameters and builds a new runner on the
     * playback_view surface. Nothing is reused from an earlier run.
     */
    public void startTest(View view) {
        SurfaceView surface = findViewById(R.id.playback_view);

        Context baseContext = getBaseContext();
        TestParameters parameters = new TestParameters(baseContext, mLogger);

        TestRunner testRunner = new TestRunner(mLogger, baseContext, surface, parameters);
        mWorker.startTest(testRunner);
    }

    public void stopTest(View view) {
        mWorker.cancelTest();
    }

    public void clearLog(View view) {
        mLogger.clearLog();
    }

    static {
        // Runs once when the class loads, so the native library is present before onCreate or any
        // test runs.
        System.loadLibrary("native-lib");
    }
}
