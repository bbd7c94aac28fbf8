package com.google.widevine.fulldecryptpathtesting;

/** Interface to run a worker. */
public interface IWorker {
  /** @return whether the worker should finish before completing all test cases */
  boolean finishEarly();

  /**
   * pauses the current thread when the activity is paused, and releases when
   * resumed.
   */
  void maybePause();

  /**
   * Handles any error generated.
   */
  void handleError(String msg);

  /**
   * Handles any exception generated.
   */
  void handleException(String msg, Exception ex);
}
