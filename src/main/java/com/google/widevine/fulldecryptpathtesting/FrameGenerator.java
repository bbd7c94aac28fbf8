/*
 * Finds the first sync sample in the bundled video resource and pads it with filler SEI NAL units
 * to build test frames of a requested size. prepareKeyFrame must run first, because it stores the
 * key frame bytes, the format of its track and the MIME type. buildTestFrame, getMinimumFrameSize,
 * getMediaFormat and getMimeType all read that stored state. buildTestFrame passes the key frame
 * and then each filler unit, in order, to the supplied builder and returns what the builder
 * produces.
 */
package com.google.widevine.fulldecryptpathtesting;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.support.annotation.RequiresApi;

import java.io.IOException;
import java.nio.ByteBuffer;

public class FrameGenerator {
  private final int AES_BLOCK_SIZE = 16;
  private static final String TAG = "FDPT_FrameGenerator";
  /**
   * putInt writes this as the 4-byte start code 00 00 00 01.
   */
  private final int NALU_4_BYTES_START_CODE = 1;
  private final int NALU_HEADER_SIZE = 5;
  private final int SEI_MESSAGE_HEADER_SIZE = 2;
  private final int MAX_SEI_PAYLOAD_SIZE = 255;
  private final int MIN_HEXDUMP_BYTES = 32;
  /**
   * The 7 fixed bytes of a filler unit (4-byte start code, NAL header, payload type, size byte)
   * plus at least one payload byte; the code uses MIN_NALU_SIZE - 1 as the per-unit overhead.
   */
  private final int MIN_NALU_SIZE = 8;

  private byte[] mKeyFrame;
  private int mKeyFrameSize = 0;
  private MediaFormat mMediaFormat;
  private String mMimeType;
  private Logger mLogger;
  private Context mContext;

  FrameGenerator(Context context, Logger logger) {
    mContext = context;
    mLogger = logger;
  }

  /**
   * Returns 0 instead of throwing when the key is absent, so logging works for tracks that lack
   * width or height.
   */
  private int getMediaFormatInteger(MediaFormat mediaFormat, String key) {
    if (mediaFormat.containsKey(key)) {
      return mediaFormat.getInteger(key);
    }
    return 0;
  }

  @RequiresApi(api = Build.VERSION_CODES.P)
  void prepareKeyFrame() {
    MediaExtractor mediaExtractor = new MediaExtractor();
    mKeyFrameSize = 0;
    try (AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(R.raw.fdpt)) {
      mediaExtractor.setDataSource(afd);
      int numTracks = mediaExtractor.getTrackCount();

      for (int i = 0; i < numTracks; ++i) {
        MediaFormat format = mediaExtractor.getTrackFormat(i);
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (mime.startsWith("video/")) {
          mLogger.logInfo("track #" + i + " " + format, true);
          mLogger.logInfo("Width:" + getMediaFormatInteger(format, MediaFormat.KEY_WIDTH) +
              " Height:" + getMediaFormatInteger(format, MediaFormat.KEY_HEIGHT) +
              " " + mime, true);
          mediaExtractor.selectTrack(i);
        }
      }
      while (true) {
        long size = mediaExtractor.getSampleSize();
        // -1 means the selected tracks have no more samples.
        if (size == -1) {
          break;
        }
        if ((mediaExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
          ByteBuffer buf = ByteBuffer.allocate((int) size);
          mKeyFrameSize = mediaExtractor.readSampleData(buf, 0);
          mKeyFrame = new byte[mKeyFrameSize];
          buf.get(mKeyFrame, 0, mKeyFrameSize);

          // Uses the track of this particular sample, which matters when more than one video track
          // was selected.
          mMediaFormat = mediaExtractor.getTrackFormat(mediaExtractor.getSampleTrackIndex());
          mMimeType = mMediaFormat.getString(MediaFormat.KEY_MIME);

          break;
        }
        if (!mediaExtractor.advance()) {
          break;
        }
      }
    } catch (IOException ex) {
      mLogger.setError("Could not open video source, exception=" + ex);
    } finally {
      mediaExtractor.release();
    }
  }

  /**
   * Uses the builder's capacity as the target frame size.
   */
  byte[] buildTestFrame(ITestFrameBuilder builder) {
    return buildTestFrame(builder, builder.capacity());
  }

  /**
   * The bytes beyond the key frame are split into filler units of at most 262 bytes (255 payload
   * plus 7 overhead). For example, appendSize 600 gives 3 units and 579 payload bytes, sent as
   * 255, 255 and 69, so the units are 262, 262 and 76 bytes, which total 600. At
   * getMinimumFrameSize, appendSize is 8, which yields one unit with a single payload byte.
   */
  byte[] buildTestFrame(ITestFrameBuilder builder, int testFrameSize) {
    final byte[] DEAD_FEED = {(byte) 0xde, (byte) 0xad, (byte) 0xfe, (byte) 0xed};
    final int MAX_SEI_PACKET_SIZE = MAX_SEI_PAYLOAD_SIZE + MIN_NALU_SIZE - 1;

    int appendSize = testFrameSize - mKeyFrameSize;
    int numNaluNeeded = ((appendSize / MAX_SEI_PACKET_SIZE) +
        ((appendSize % MAX_SEI_PACKET_SIZE) == 0 ? 0 : 1));
    int payloadSize = appendSize - (numNaluNeeded * (MIN_NALU_SIZE - 1));
    int naluSize;
    int sei_payload_size;

    builder.accept(mKeyFrame);
    for (int i = 0; i < numNaluNeeded; ++i) {
      sei_payload_size = Math.min(MAX_SEI_PAYLOAD_SIZE, payloadSize);
      naluSize = sei_payload_size + MIN_NALU_SIZE - 1;
      payloadSize -= sei_payload_size;

      ByteBuffer appendBuffer = ByteBuffer.allocate(naluSize);
      // 4-byte NALU start code.
      appendBuffer.putInt(NALU_4_BYTES_START_CODE);

      // SEI NALU header.
      appendBuffer.put((byte) 0x66);

      // SEI payload type: user data unregistered.
      appendBuffer.put((byte) 0x05);

      // Size of the payload.
      appendBuffer.put((byte) sei_payload_size);

      // Next N bytes are padding...
      for (int j = 0; j < sei_payload_size; ++j) {
        // The payload repeats the four-byte pattern. Capping at 255 keeps the length within the
        // single size byte.
        appendBuffer.put(DEAD_FEED[j % DEAD_FEED.length]);
      }
      builder.accept(appendBuffer.array());
      dumpTailNalu(naluSize, appendBuffer, false);
    }

    return builder.build();
  }

  private void dumpTailNalu(int naluSize, ByteBuffer tailNalu, boolean dump) {
    if (!dump) {
      return;
    }
    mLogger.logInfo("tail NALU size=" + naluSize, true);
    mLogger.logInfo("tail NALU:\n" + HexUtil.dumpPrettyHexBytes(tailNalu.array(), 0, Math.min(
        MIN_HEXDUMP_BYTES, naluSize)), true);
  }

  private void dumpPartialFrame(byte[] testFrame, int naluSize, boolean dump) {
    if (!dump) {
      return;
    }
    mLogger.logInfo("test frame head:\n" + HexUtil.dumpPrettyHexBytes(testFrame, 0,
        MIN_HEXDUMP_BYTES), true);
    mLogger.logInfo("test frame tail:\n" + HexUtil.dumpPrettyHexBytes(testFrame, testFrame.length -
        naluSize, Math.min(MIN_HEXDUMP_BYTES, naluSize)), true);
  }

  final String getMimeType() {
    return mMimeType;
  }

  final int getMinimumFrameSize() {
    // The key frame length plus 8, which is the smallest appendSize that gives one filler unit
    // with a non-empty payload. It needs mKeyFrame to have been set by prepareKeyFrame.
    return mKeyFrame.length + MIN_NALU_SIZE;
  }

  final MediaFormat getMediaFormat() {
    return mMediaFormat;
  }
}
