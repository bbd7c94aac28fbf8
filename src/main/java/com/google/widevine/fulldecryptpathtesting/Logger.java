/*
 * Sends each message to logcat and, once setActivity has attached an activity, to an HTML log view
 * and a status line. View updates are posted with runOnUiThread, so callers may log from worker
 * threads. The first error stays shown in the status line until clearStatus resets it.
 */
package com.google.widevine.fulldecryptpathtesting;

import android.app.Activity;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class Logger {
  private Activity mActivity;
  private TextView mLogView;
  private TextView mStatusView;
  /**
   * True when the next logInfo starts a new line and therefore gets a timestamp.
   */
  private boolean mNewLogLine = true;
  private String mStatusString = null;
  private String mErrorString = null;
  private int mFrame = -1;
  private int mMaximumFrame = 0;
  private StringBuffer mLogBuilder = new StringBuffer();
  private static final String TAG = "FDPT";

  /**
   * Must run before any UI output; until then, messages reach only logcat.
   */
  void setActivity(Activity activity) {
    mActivity = activity;
    mLogView = mActivity.findViewById(R.id.log_output);
    mStatusView = mActivity.findViewById(R.id.status);
  }

  void clearLog() {
    mLogBuilder = new StringBuffer();
    if (mLogView != null) {
      mLogView.setText("");
    }
  }

  /**
   * A call with end_of_line false appends ", " and the next call continues the same line without a
   * new timestamp. The whole accumulated log is re-rendered as HTML on each call.
   */
  void logInfo(final String s, final boolean end_of_line) {
    Log.i(TAG, s);
    if (mActivity != null) {
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (mNewLogLine) {
            String time_stamp =
                new SimpleDateFormat("MM-dd HH:mm:ss ").format(Calendar.getInstance().getTime());
            mLogBuilder.append(time_stamp);
          }
          mLogBuilder.append(s);
          if (end_of_line) {
            mLogBuilder.append("<br>");
            mNewLogLine = true;
          } else {
            mLogBuilder.append(", ");
            mNewLogLine = false;
          }
          mLogView.setText(Html.fromHtml(mLogBuilder.toString()));
        }
      });
    }
  }

  void logException(String s, Exception ex) {
    setError(s + " " + ex.getMessage());
    Log.e(TAG, s, ex);
  }

  synchronized void setStatus(String status) {
    mStatusString = status;
    logInfo("Status Changed: " + mStatusString, true);
    updateStatus();
  }

  /**
   * Stores a zero-based frame index; the logcat line prints it one-based.
   */
  synchronized void setStatus(int currentFrame, int maximumFrame) {
    mFrame = currentFrame;
    mMaximumFrame = maximumFrame;
    Log.i(TAG, "Frame " + (currentFrame + 1) + "/" + maximumFrame);
    updateStatus();
  }

  /**
   * Only the first error is kept for the status line; later errors are still logged.
   */
  synchronized void setError(String errorString) {
    if (mErrorString == null) {
      mErrorString = errorString;
    }
    logInfo("Error: " + errorString, true);
    updateStatus();
  }

  synchronized String getErrorString() {
    return mErrorString;
  }

  synchronized void clearStatus() {
    mFrame = -1;
    mMaximumFrame = 0;
    mErrorString = null;
    mStatusString = "<none>";
    updateStatus();
  }

  /**
   * A stored error replaces the normal status and is shown in red. When a frame count is set,
   * progress is shown one-based, so mFrame 0 with mMaximumFrame 10 appends " Frame 1/10.".
   */
  synchronized void updateStatus() {
    String status;
    if (mErrorString != null) {
      status = "<font color='red'>" + mErrorString + "</font>";
    } else {
      status = mStatusString;
    }
    if (mMaximumFrame > 0) {
      status += " Frame " + (mFrame + 1) + "/" + mMaximumFrame + ".";
    }

    final String newStatus = status;
    if (mActivity != null) {
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mStatusView.setText(Html.fromHtml(newStatus));
        }
      });
    }
  }
}
