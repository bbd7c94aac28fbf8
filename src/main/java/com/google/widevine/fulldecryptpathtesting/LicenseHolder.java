/*
 * Owns a MediaDrm instance and one session for the test content. init creates the DRM object.
 * shouldSkipTest checks whether the device supports the test. getLicense opens a session, posts a
 * key request and installs the response, provisioning first if needed. Once mHasLicense is set,
 * getMediaCrypto binds decryption to that session, and sendHash and foundError exchange frame
 * hashes through DRM properties. cleanUp closes the session and the DRM object; mDrm and mSession
 * are shared state across all of these calls.
 */
package com.google.widevine.fulldecryptpathtesting;

import android.content.Context;
import android.media.DeniedByServerException;
import android.media.MediaCrypto;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.media.UnsupportedSchemeException;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

public class LicenseHolder {
  /**
   * Default license server, used when the preferences hold no override.
   */
  private static final String mServerURL = "https://proxy.uat.widevine.com/proxy";
  private static final String VIDEO_ID = "video_id=FDPT-test-contnt";
  /**
   * Scheme identifier passed to both MediaDrm and MediaCrypto.
   */
  private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
  private static final String ORIGIN_KEY = "origin";
  private static final String ORIGIN = "full-decrypt-path-testing";
  private static final String TAG = "FDPT_LicenseHolder";
  /**
   * Init data for the key request, stored as hex.
   */
  private final byte[] FDPT_PSSH =
      HexUtil.fromString("2210464450542d746573742" +
          "d636f6e746e7448e3dc959b06");
  static final byte[] TEST_KEY_ID =
      "FDPT-test-key-id".getBytes();
  private static final byte[] TEST_CONTENT_ID =
      "FDPT-test-contnt".getBytes();
  /**
   * Returned by getTestKey; it is 16 bytes, one AES block.
   */
  private static final byte[] TEST_KEY_DATA =
      "0123456789abcdef".getBytes();

  private byte[] mSession;
  private MediaDrm mDrm = null;
  private boolean mHasLicense = false;
  private Logger mLogger;
  private boolean mUseLevel1;
  private Context mContext;
  private byte[] mKeySet;

  LicenseHolder(Logger logger, boolean useLevel1, Context context) {
    mContext = context;
    mLogger = logger;
    mUseLevel1 = useLevel1;
  }

  /**
   * Returns null until getLicense succeeds. After that it builds a new MediaCrypto on the open
   * session at each call.
   */
  MediaCrypto getMediaCrypto() {
    try {
      if (!mHasLicense) {
        return null;
      } else {
        return new MediaCrypto(WIDEVINE_UUID, mSession);
      }
    } catch (MediaCryptoException ex) {
      mLogger.logException("Fetching MediaCrypto", ex);
      return null;
    }
  }

  /**
   * Closes the session before the DRM object. If an exception is logged partway, the remaining
   * fields may still be set.
   */
  void cleanUp() {
    if (mDrm != null) {
      try {
        if (mSession != null) {
          mDrm.closeSession(mSession);
          mSession = null;
        }

        mDrm.close();
        mDrm = null;
      } catch (Exception ex) {
        mLogger.logException("License cleanup", ex);
      }
    }
  }

  /**
   * On an unsupported scheme, mDrm stays null, which shouldSkipTest and getLicense treat as
   * failure.
   */
  void init() {
    try {
      mDrm = new MediaDrm(WIDEVINE_UUID);
    } catch (UnsupportedSchemeException e) {
      mLogger.logInfo("Widevine not supported: " + e, true);
      mLogger.setError("Widevine unsupported.");
      return;
    }

    mDrm.setPropertyString(ORIGIN_KEY, ORIGIN);

    // The security level must be set before any session opens, so it comes here, ahead of
    // openSession in getLicense.
    if (!mUseLevel1) {
      mDrm.setPropertyString("securityLevel", "L3");
    }

    dumpInfo();
  }

  /**
   * Initializes on demand, then returns true (skip) when the DRM is unavailable, the API version
   * is not an integer or is below 15, or hash support is not "1". For example, version "14" skips;
   * version "16" with support "1" runs the tests.
   */
  boolean shouldSkipTest() {
    if (mDrm == null) {
      init();
      if (mDrm == null) {
        return true;
      }
    }

    String version = mDrm.getPropertyString("oemCryptoApiVersion");
    int oemCryptoVersion;

    try {
      oemCryptoVersion = Integer.parseInt(version);
    } catch (NumberFormatException e) {
      mLogger.logException("OEMCrypto Format " + version, e);
      return true;
    }

    if (oemCryptoVersion < 15) {
      String wrongApi = "OEMCrypto v15 or greater is required,\n" + "the device is reporting v" +
          oemCryptoVersion + ".\nSkip all tests.";
      mLogger.setError(wrongApi);
      return true;
    }

    String hashSupport = mDrm.getPropertyString("decryptHashSupport");
    if (!"1".equals(hashSupport)) {
        String noHash = "Device returns OEMCrypto_Hash_Not_Supported.\nSkip all tests.";
        mLogger.setError(noHash);
        return true;
    }

    return false;
  }

  private void dumpInfo() {
    mLogger.logInfo(Build.BRAND + " " + Build.BOARD, true);
    dumpString(R.string.key_security_level, R.string.security_level);
    dumpString(R.string.key_system_id, R.string.system_id);
    dumpString(R.string.key_cdm_version, R.string.cdm_version);
    dumpString(R.string.key_oemcrypto_api, R.string.oemcrypto_api);
    dumpString(R.string.key_oemcrypto_build_info, R.string.oemcrypto_build_info);
    dumpString(R.string.key_hash_support, R.string.hash_support);
    dumpString(R.string.key_resource_rating, R.string.resource_rating);
  }

  private void dumpString(int keyId, int nameId) {
    String name = mContext.getString(nameId);
    String key = mContext.getString(keyId);
    try {
      mLogger.logInfo(name + ": " + mDrm.getPropertyString(key), true);
    } catch (Exception ex) {
      mLogger.logInfo(name + ": not defined", true);
    }
  }

  /**
   * Returns the parsed tier, or 0 when the property is missing or not an integer, including when
   * mDrm is still null.
   */
  int getResourceRatingTier() {
    String key = mContext.getString(R.string.key_resource_rating);
    try {
      String value = mDrm.getPropertyString(key);
      return Integer.parseInt(value);
    } catch (Exception ex) {
      mLogger.logInfo(key + ": property not available", true);
    }
    return 0;
  }

  /**
   * Runs in this order: network check, lazy init, open session, key request, POST, strip any
   * header, install response. mHasLicense becomes true only when every step succeeds; each failure
   * is reported through the logger.
   */
  void getLicense() {
    if (!checkInternet()) {
      return;
    }

    try {
      if (mDrm == null) {
        init();
        if (mDrm == null) {
          return;
        }
      }
      mSession = mDrm.openSession();

      /*
       * Generate a key request. Parameters are session Id, init data, mime type,
       * key type, and optional parameters.
       */
      mLogger.setStatus("Generating license request");

      // The server comes from preferences, falling back to mServerURL, with the video id added as
      // the query.
      String url = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
          mContext.getString(R.string.key_license_server), mServerURL) + "?" + VIDEO_ID;
      byte[] initData = FDPT_PSSH;
      String mimeType = "cenc";
      int keyType = MediaDrm.KEY_TYPE_STREAMING;
      HashMap<String, String> optionalParameters = null;
      MediaDrm.KeyRequest request = mDrm.getKeyRequest(mSession, initData, mimeType,
          keyType, optionalParameters);

      if (request == null) {
        mLogger.setError("Key request not generated.");
        return;
      }

      /* Send the request to the license server. When the response is
       * received, it is provided to the MediaDrm instance.
       */
      mLogger.setStatus("Requesting license");
      Post post = new Post(url, request.getData());
      Post.Response response = post.send();

      /* Strip the GLS header, if present, so only the DRM message remains.
       */
      byte[] drmMessage = parseResponseBody(response.body);
      // A null key set counts as failure even though no exception was thrown.
      mKeySet = mDrm.provideKeyResponse(mSession, drmMessage);
      if (mKeySet == null) {
        mLogger.setError("Empty key set.");
        return;
      }

      mLogger.setStatus("License installed");
      mHasLicense = true;
    } catch (NotProvisionedException notProv) {
      // Closes the half-opened session so the retry opens a new one.
      if (mSession != null) {
        mDrm.closeSession(mSession);
        mSession = null;
      }
      // Repeats the whole license flow only when provisioning reports success.
      if (fetchProvisioning()) {
        getLicense();
      }
    } catch (ResourceBusyException rbex) {
      mLogger.logInfo("Could not open session: " + rbex, true);
      mLogger.setError("Failed to open session");
    } catch (DeniedByServerException deniedException) {
      mLogger.logInfo("License Denied: " + deniedException, true);
      mLogger.setError("License denied");
    } catch (SecurityException securityException) {
      mLogger.logInfo("Permission failure: " + securityException, true);
      mLogger.setError("security exception: no internet permission?");
    } catch (IOException ioException) {
      mLogger.logInfo("Could not get license: " + ioException, true);
      mLogger.setError("Failed to get license");
    }
  }

  /**
   * Decodes the body as UTF-8 only to test its prefix. A response starting with "GLS/1." returns
   * the bytes after the first blank line (CRLF CRLF), so "GLS/1.0 x\r\n\r\nABC" yields ABC. Other
   * GLS versions, or a missing separator, throw IOException, which getLicense reports as a license
   * failure.
   */
  private byte[] parseResponseBody(byte[] responseBody) throws IOException {
    String response = new String(responseBody, "UTF-8");
    if (!response.startsWith("GLS/")) {
      // Not a GLS response
      return responseBody;
    }

    if (!response.startsWith("GLS/1.")) {
      throw new IOException("Invalid server version, expected 1.x");
    }

    int bodyStart = response.indexOf("\r\n\r\n");
    if (bodyStart == -1) {
      throw new IOException("Invalid server response, could not locate drm message");
    }

    return Arrays.copyOfRange(responseBody, bodyStart + 4, responseBody.length);
  }


  /**
   * Sends the request data as a signedRequest parameter on the default URL, with a null body, and
   * passes the reply to MediaDrm. Every exception becomes a false result, so getLicense stops
   * instead of retrying.
   */
  private boolean fetchProvisioning() {
    try {
      mLogger.setStatus("Fetching provisioning");

      /* If a device is not provisioned, it must fetch it from a Widevine provisioning
       * server. Send the request to the server, and the response is provided to an
       * instance of MediaDrm.
       */
      final MediaDrm.ProvisionRequest provReq = mDrm.getProvisionRequest();
      byte[] requestJsonData = provReq.getData();
      String requestString = String.format("%s&signedRequest=%s",
          provReq.getDefaultUrl(), new String(requestJsonData));

      Post provisioner = new Post(requestString, null);
      Post.Response postResponse = provisioner.send();

      mDrm.provideProvisionResponse(postResponse.body);
      mLogger.setStatus("Finished provisioning");
      return true;
    } catch (SecurityException securityException) {
      mLogger.logInfo("Permission failure: " + securityException, true);
      mLogger.setError("security exception: no internet permission?");
      return false;
    } catch (Exception ex) {
      mLogger.logInfo("Could not provision: " + ex, true);
      mLogger.setError("failed to provision");
      return false;
    }

  }

  boolean hasLicense() {
    return mHasLicense;
  }

  private boolean checkInternet() {
    final ConnectivityManager connectivityManager =
        (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Only checks that an active network exists; it does not test whether the server can be
    // reached.
    Network network = connectivityManager.getActiveNetwork();
    if (network == null) {
      mLogger.setError("No network connected.");
      return false;
    }
    return true;
  }

  /**
   * Needs an open session. It sets the session id property before the hash string. For session
   * bytes S, frame 3 and CRC bytes 0a 1b 2c 3d, the string is "S,3,0a1b2c3d". Exceptions go to the
   * worker and return false.
   */
  boolean sendHash(byte[] crc, TestCase test, IWorker worker) {
    if (mDrm == null || mSession == null) {
      mLogger.setError("Session not open");
      return false;
    }
    try {
      // The string consists of the session ID, frame number and CRC,
      // each separated by a comma.
      String sSession = new String(mSession);
      String hash_string = sSession + "," + test.getFrameNumber() + "," +
          HexUtil.dumpHexBytes(crc, 0, crc.length);
      mDrm.setPropertyString("decryptHashSessionId", sSession);
      mDrm.setPropertyString("decryptHash", hash_string);
      return true;
    } catch (Exception e) {
      worker.handleException("setting hash", e);
    }
    return false;
  }

  /**
   * Returns true on any error. The property must hold exactly two comma-separated fields. Code "0"
   * means no error. Code "53" names a one-based frame, so "53,4" reports the test at index 3. Any
   * other code, malformed text or an exception also counts as an error.
   */
  boolean foundError(TestCaseFactory factory, IWorker worker) {
    try {
      String rc = mDrm.getPropertyString("decryptHashError");
      String[] csv = rc.split(",");
      if (csv.length != 2) {
        mLogger.setError("Confusing hash error: " + rc);
        return true;
      }
      String code = csv[0];
      if (code.equals("0")) {
        return false;
      }
      if (code.equals("53")) {
        int frameNumber = Integer.parseInt(csv[1]);
        // The frame number reported is one-based, as opposed to our index.
        TestCase test = factory.getTest(frameNumber - 1);
        mLogger.setError(test.getDescription() + " hash wrong");
        test.logInfo(mLogger);
        return true;
      }
      mLogger.setError("Confusing hash code: " + rc);
    } catch (Exception ex) {
      worker.handleException("checking hash error", ex);
      return true;
    }
    return true;
  }

  final byte[] getTestKey() {
    return TEST_KEY_DATA;
  }
}
