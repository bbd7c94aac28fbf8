package com.google.widevine.fulldecryptpathtesting;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Exchanges a request and response with a server over HTTP using POST.
 */
public final class Post {

  /** Constants */
  private static final int TIMEOUT_MS = 5000;
  /**
   * Counts total attempts, including the first. Only SocketTimeoutException is retried.
   */
  private static final int MAX_TRIES = 5;
  private static final byte [] EMPTY_BODY = new byte[0];

  private static final String TAG = "WVPostRequest";

  /** Fields */
  private final String mUrl;
  private final byte[] mData;
  private final boolean mExpectOutput;
  private final Map<String, String> mProperties;

  /**
   * Create a new Post request, but do not yet send it to the server.
   *
   * @param url The target URL. Must not be {@code null}.
   * @param data The request body. Can be {@code null}.
   */
  Post(final String url,
       final byte [] data) {

    mProperties = new HashMap<>();

    mUrl = url;
    // The caller's array is copied, so later changes to it do not alter the request. A null body
    // becomes empty and disables output, so no body is written and no Content-Type is set.
    mData = data == null ? EMPTY_BODY : Arrays.copyOf(data, data.length);
    mExpectOutput = (data != null);

    setProperty("Accept", "*/*");
    setProperty("User-Agent", "Widevine Full Decrypt Path Test Application");
    // Each attempt opens and disconnects its own connection rather than reusing one.
    setProperty("Connection", "close");

    if (data != null) {
        setProperty("Content-Type", "application/json");
    }
  }

  /**
   * Set a property.
   *
   * @param key The property name.
   * @param value The property value.
   */
  void setProperty(final String key, final String value) {
    mProperties.put(key, value);
  }

  /**
   * Sends the request and gets the corresponding response.
   *
   * @return posted result
   * @throws IOException A client-side or server-side error occurred.
   */
  Response send() throws IOException {
    // A failure other than a timeout is logged and ends the loop with response still null, which
    // leads to "Empty response" below. A timeout on the last attempt reaches the caller instead.
    // Each attempt may wait 5000 ms to connect plus 5000 ms per read.
    Response response = null;

    int tries = 1;
    boolean needRetry = true;
    while (needRetry) {
      HttpURLConnection urlConnection = null;
      needRetry = false;

      try {
        urlConnection = (HttpURLConnection) new URL(mUrl).openConnection();
        urlConnection.setRequestMethod("POST");
        urlConnection.setDoOutput(mExpectOutput);
        urlConnection.setDoInput(true);
        urlConnection.setConnectTimeout(TIMEOUT_MS);
        urlConnection.setReadTimeout(TIMEOUT_MS);
        for (Map.Entry<String, String> property : mProperties.entrySet()) {
          urlConnection.setRequestProperty(property.getKey(), property.getValue());
        }

        if (mExpectOutput) {
          try (OutputStream out = urlConnection.getOutputStream()) {
            out.write(mData);
          }
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int responseCode = urlConnection.getResponseCode();
        // For codes of 400 or more, the body is read from the error stream.
        if (responseCode < 400) {
          try (InputStream inputStream = urlConnection.getInputStream()) {
            connectStreams(inputStream, baos);
          }
        } else {
          try (InputStream errStream = urlConnection.getErrorStream()) {
            connectStreams(errStream, baos);
          }
        }
        response = new Response(urlConnection.getResponseCode(), baos.toByteArray());

        // log data sent to server and result
        try {
          // Bodies are logged as Base64, except for URLs containing "provisioning". Logging errors
          // are caught so they never change the result.
          if (!mUrl.contains("provisioning")) {
            // Convert bytes in byte[] data to a string.
            String myRequest = Base64.encodeToString(mData, Base64.NO_WRAP);
            Log.i("LICENSE_REQUEST:", myRequest);
            Log.i("FLUSH", "flushing");
          }
        } catch (Exception ex) {
          Log.e("LICENSE_REQUEST", "Failure to log licensing request in videoplayer Post.", ex);
        }

        try {
          if (!mUrl.contains("provisioning")) {
            // Convert bytes in byte[] data to a string.
            String myResponse = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
            // An empty body is logged as "EMPTY" rather than as a blank line.
            myResponse = myResponse.equals("") ? "EMPTY" : myResponse;
            // Error bodies are logged as UTF-8 text so that server messages stay readable.
            if (responseCode >= 400) {
              // Convert bytes to a UTF-8 string only for error codes.
              String errorFromBaos = new String(baos.toByteArray(), "UTF-8");
              Log.i("LICENSE_RESPONSE", errorFromBaos);
            } else {
              Log.i("LICENSE_RESPONSE", myResponse);
            }
            Log.i("FLUSH", "flushing");
          }
        } catch (Exception ex) {
          Log.e("LICENSE_RESPONSE", "Failure to log licensing response in videoplayer Post.", ex);
        }

      } catch (SocketTimeoutException ste) {
        if (tries == MAX_TRIES) {
          throw ste;
        }

        Log.w(TAG, "Retrying after receiving SocketTimeoutException on try " + tries);
        tries++;
        needRetry = true;

      } catch (Exception ex) {
        Log.e(TAG, "Unexpected failure in response / request.", ex);
      } finally {
        if (urlConnection != null) {
          urlConnection.disconnect();
        }
      }
    }

    if (response == null) {
      // Reached when a non-timeout failure was caught and logged above.
      throw new IOException("Empty response");
    }

    // Only an exact 200 is accepted, so any other 2xx code also throws.
    if (response.code != 200) {
      throw new IOException("Server returned HTTP error code " + response.code);
    }
    if (response.body == null) {
      throw new IOException("No response from server");
    }
    // The body always comes from toByteArray and is never null, so this length check is the one
    // that applies.
    if (response.body.length == 0) {
      throw new IOException("Empty response from server");
    }
    return response;
  }

  /**
   * Retrieves data from one stream and places it in the other.
   *
   * @param from input stream to get data from
   * @param to output stream to which to transfer data
   * @exception IOException propogated from {@link InputStream} read or {@link OutputStream} write.
   */
  private static void connectStreams(final InputStream from, final OutputStream to)
          throws IOException {

    // Copies in 1024-byte chunks until end of stream. Neither stream is closed here.
    final byte buffer[] = new byte[1024];

    for (int nread = from.read(buffer, 0, buffer.length);
         nread != -1;
         nread = from.read(buffer, 0, buffer.length)) {
      to.write(buffer, 0, nread);
    }
  }

  /** A response. */
  static final class Response {

    /** The response code. */
    final int code;

    /** The response body. */
    final byte [] body;

    /**
     * @param code The response code.
     * @param body The body of the response.
     */
    Response(final int code, final byte[] body) {
      this.code = code;
      this.body = body;
    }
  }
}
