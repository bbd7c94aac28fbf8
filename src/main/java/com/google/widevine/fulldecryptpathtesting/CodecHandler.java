/*
 * Drives one H.264 MediaCodec decoder for encrypted test frames. It is created by type (optionally
 * as its ".secure" variant) or by name, then configured with the MediaCrypto and the view's
 * surface. Each sendData call feeds one frame through queueSecureInputBuffer and then drains
 * output to the surface. Calls are expected in the order create, start, sendData per frame, then
 * finishFrames, which ends in cleanUp. Failures go to the worker's handleException, and a null
 * codec makes later steps return false or do nothing.
 */
package com.google.widevine.fulldecryptpathtesting;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import java.nio.ByteBuffer;

/**
 * Sends data to the codec.
 */


public class CodecHandler {
    // constants
    public static final String MIME_TYPE = "video/avc";
    private static final String TAG = "FDPT_CodecHandler";
    // Presentation time is in usec.
    private static final int FRAME_RATE = 25;
    /**
     * 40000 us per frame is one second divided by FRAME_RATE, so frame 3 is stamped at 120000 us.
     */
    private static final int FRAME_DELTA = 40000;
    /**
     * Output polls wait 2 ms, so draining stops soon after nothing is ready; input dequeues wait
     * up to 2 s.
     */
    private static final int SHORT_TIME_OUT_US = 2000;
    private static final int LONG_TIME_OUT_US = 2000000;

    // members
    private final IWorker mWorker;
    /**
     * Format passed to configure; processOutput replaces it with the decoder's output format when
     * that changes.
     */
    private MediaFormat mCurrentFormat;
    private Logger mLogger;
    private SurfaceView mView;
    private MediaCrypto mCrypto;
    private MediaCodec mCodec = null;
    private long mPresentationTime = -1;
    private ByteBuffer mInputBuffer;
    private ByteBuffer mOutputBuffer;

    CodecHandler(Logger logger, MediaCrypto crypto, SurfaceView view, MediaFormat format,
                 IWorker worker) {
      mLogger = logger;
      mCrypto = crypto;
      mView = view;
      mCurrentFormat = format;
      mWorker = worker;
    }

    void createCodecByType(boolean useSecureBuffer) {
      Log.d(TAG, "createCodecByType secure =" + useSecureBuffer);
      try {
        mCodec = MediaCodec.createDecoderByType(CodecHandler.MIME_TYPE);
        // The secure variant is found by appending ".secure" to the default decoder's name, and
        // the first instance is released before the second is created. If either step throws,
        // mCodec is left null, so start returns false.
        if (useSecureBuffer) {
          String name = mCodec.getName();
          name = name + ".secure";
          mCodec.release();
          mCodec = MediaCodec.createByCodecName(name);
        }
      } catch (Exception e) {
        mCodec = null;
        mWorker.handleException("codec creation", e);
        return;
      }
      mLogger.logInfo("Using codec " + mCodec.getName(), true);
    }

    void createCodecByName(String name) {
      Log.d(TAG, "createCodecByName name =" + name);
      try {
        mCodec = MediaCodec.createByCodecName(name);
      } catch (Exception e) {
        mCodec = null;
        mWorker.handleException("codec creation named " + name, e);
        return;
      }
      mLogger.logInfo("Using codec " + mCodec.getName(), true);
    }

    /**
     * Returns false without a codec or a MediaCrypto. Flags 0 configure a decoder that renders to
     * the view's surface.
     */
    boolean start() {
      if (mCodec == null) {
        return false;
      }
      if (mCrypto == null) {
        return false;
      }
      Surface surface = mView.getHolder().getSurface();
      Log.d(TAG, "using surface " + surface);
      try {
        mCodec.configure(mCurrentFormat, surface, mCrypto, 0);
        mCodec.start();
      } catch (Exception ex) {
        mWorker.handleException("starting codec.", ex);
        return false;
      }
      return true;
    }

    // Returns true unless an error occurs.
    boolean sendData(TestCase test, byte[] clearFrame, byte[] encryptedFrame, boolean lastFrame) {
      try {
        if (mCodec == null) {
          return false;
        }
        // Load the frame
        int flags = 0;
        // On timeout the error is recorded and the frame is not queued.
        int inputIndex = mCodec.dequeueInputBuffer(LONG_TIME_OUT_US);
        if (inputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
          mLogger.setError("Could not get input buffer.");
          return false;
        }
        mInputBuffer = mCodec.getInputBuffer(inputIndex);
        // The whole encrypted frame is copied in, and the test's CryptoInfo then tells the codec
        // which byte ranges are clear and which to decrypt.
        mInputBuffer.put(ByteBuffer.wrap(encryptedFrame));
        if (lastFrame) {
          flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        }
        long presentationTimeUs = test.getFrameNumber() * FRAME_DELTA;
        mCodec.queueSecureInputBuffer(inputIndex, 0 /* offset */, test.getCryptoInfo(),
                                      presentationTimeUs, flags);
        processOutput();
      } catch (Exception ex) {
        mWorker.handleException("Codec issue.", ex);
        return false;
      }
      return true;
    }

    /**
     * Dequeues until a poll times out or the format or buffer set changes. Each decoded buffer is
     * released with render true, so it is drawn to the surface. Exceptions are reported, not
     * rethrown.
     */
    private void processOutput() {
      try {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
          int id = mCodec.dequeueOutputBuffer(info, SHORT_TIME_OUT_US);
          if (id == MediaCodec.INFO_TRY_AGAIN_LATER) {
            break;
          } else if (id == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            mCurrentFormat = mCodec.getOutputFormat();
            break;
          } else if (id == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            break;
          } else if (id >= 0) {
            mCodec.releaseOutputBuffer(id, true);
          }
        }
      } catch (Exception ex) {
        mWorker.handleException("process output.", ex);
      }
    }

    void finishFrames() throws InterruptedException {
      Log.d(TAG, "finish frames");
      if (mCodec == null) {
        return;
      }
      // The pause lets the decoder finish queued frames before the last drain; flush then drops
      // anything still pending.
      Thread.sleep(2000);
      Log.d(TAG, "Process output in finishFrames.");
      processOutput();
      Log.d(TAG, "calling flush.");
      mCodec.flush();
      Log.d(TAG, "Another processOutput.");
      processOutput();
      cleanUp();
      Log.d(TAG, "done with finish frames");
    }

    /**
     * Nulls the codec after release, so a second call returns early.
     */
    void cleanUp() {
      try {
        Log.d(TAG, "cleanup");
        if (mCodec == null) {
          return;
        }
        Log.d(TAG, "codec stop.");
        mCodec.stop();
        Log.d(TAG, "codec release.");
        mCodec.release();
        mCodec = null;
      } catch (Exception ex) {
        mWorker.handleException("codec cleanup.", ex);
      }
      Log.d(TAG, "done with cleanup");
    }

  }
