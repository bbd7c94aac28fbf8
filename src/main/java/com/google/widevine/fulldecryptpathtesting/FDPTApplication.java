/*
 * Holds the app's single Logger and Worker. Both are created, and the worker started, in onCreate;
 * onTerminate stops the worker. The native library is loaded when the class is first loaded.
 */
package com.google.widevine.fulldecryptpathtesting;

import android.app.Application;

/**
 * Provides application state for the FDPT App.
 */
public class FDPTApplication extends Application {
    static final String TAG = "FDPT";
    static {
      System.loadLibrary("native-lib");
    }

    private Logger mLogger;
    private Worker mWorker;

    @Override
    public void onCreate() {
      super.onCreate();
      mLogger = new Logger();
      mWorker = new Worker(mLogger);
      mWorker.start();
    }

    @Override
    public void onTerminate() {
      super.onTerminate();
      mWorker.onStop();
    }

    @Override
    public void onLowMemory() {
      super.onLowMemory();
    }

    /**
     * Synchronized so that two activity handoffs run one at a time. The worker is paused before
     * the logger switches to the new activity.
     */
    synchronized void setActivity(MainActivity activity) {
      mWorker.onPause();
      mLogger.setActivity(activity);
    }

    Logger getLogger() {
      return mLogger;
    }

    Worker getWorker() {
      return mWorker;
    }
}
