package com.google.widevine.fulldecryptpathtesting;

/**
 * Runs tests on a separate worker thread so the UI thread stays responsive, and allows a running
 * test to be paused, resumed or cancelled. After each test the Worker asks its TestRunner to clean
 * up its resources.
 */
class Worker extends Thread implements IWorker {
  private static final String TAG = "FDPT_Worker";

  private boolean mFinished = false;
  /**
   * Starts paused, so a test blocks at its first maybePause() until onResume() is called.
   */
  private boolean mPaused = true;
  private boolean mRunTest = false;
  private Logger mLogger;
  private TestRunner mTestRunner;
  private TestRunner mRunningTest;

  Worker(Logger logger) {
    super("Worker Thread");
    mLogger = logger;
  }

  @Override
  public void run() {
    try {
      while (!mFinished) {
        if (shouldStartTest()) {
          // The actual test runs here but calls back into this Worker object, to make sure that
          // the test can still be paused and cancelled appropriately.
          mRunningTest.doTest(this);

          finishTest(); // Still need to clean up the TestRunner
        }
      }
    } catch (InterruptedException e) {
      mLogger.logInfo("worker interrupted: " + e.getMessage(), true);
    }
  }

  synchronized void onPause() {
    mPaused = true;
    notifyAll();
  }

  synchronized void onResume() {
    mPaused = false;
    notifyAll();
  }

  synchronized void onStop() {
    mFinished = true;
    notifyAll(); // Finish the thread.
  }

  /**
   * Sets the test that's passed in to be run on this worker thread.
   */
  synchronized void startTest(TestRunner testToRun) {
    if (mRunTest) {
      mLogger.logInfo("Test already started.", true);
    } else {
      mRunTest = true;
      mTestRunner = testToRun;
    }
    notifyAll();
  }

  /**
   * Cancels any test that's currently running.
   */
  synchronized void cancelTest() {
    if (!mRunTest) {
      mLogger.logInfo("Test not running.", true);
    } else {
      mRunTest = false;
    }
    notifyAll();
  }

  /**
   * Helper method that determines whether to start the test, waiting once if there is nothing
   * to run yet.
   *
   * @return true if the test should run
   */
  private synchronized boolean shouldStartTest() {
    if (!mFinished && !mRunTest) {
      try {
        // Waits only once; a wakeup with nothing to run returns false, and run() calls this again.
        wait();
      } catch (InterruptedException e) {
        mLogger.logInfo("Worker Thread interrupted.", true);
      }
    }
    // Snapshots the test under the lock, so finishEarly() can tell whether startTest() has since
    // replaced it.
    mRunningTest = mTestRunner;
    return !mFinished && mRunTest;
  }

  /**
   * Determines whether the test should end before it completes.
   *
   * @return true if the worker finished or the test was cancelled, or replaced by a new one
   */
  @Override
  public synchronized boolean finishEarly() {
    // After cancelTest(), startTest() may install a new runner while the old one is still running.
    // The identity check stops the old one.
    boolean value = mFinished || !mRunTest || mRunningTest != mTestRunner;
    if (value) {
      mLogger.setStatus("Test aborted.");
    }
    return value;
  }

  /**
   * Handles an exception thrown.
   *
   * @param context the context the exception is being thrown in
   * @param e       the exception
   */
  @Override
  public void handleException(String context, Exception e) {
    mLogger.logException(context, e);
  }

  @Override
  public void handleError(String errorMessage) {
  }

  /**
   * Pauses the test run if this has been paused. If not run, nothing happens.
   */
  @Override
  public synchronized void maybePause() {
    // Re-checks after every wakeup, so onStop() or cancelTest() also release a paused test.
    while (mPaused && !mFinished && mRunTest) {
      try {
        wait();
      } catch (InterruptedException e) {
        mLogger.logInfo("Worker Thread interrupted.", true);
      }
    }
  }

  /**
   * Called after the test has run to clean up.
   */
  synchronized void finishTest() {
    if (mRunningTest != null) {
      mRunningTest.cleanUp();
    }
    // Clears the flag only for the test that just ran, so a test started during cleanup still
    // runs.
    if (mRunningTest == mTestRunner) {
      mRunTest = false; // Unless a new test was started meanwhile
    }
  }

}
