/*
 * Holds the setup for one frame's decrypt test: frame number, description, buffer size, subsample
 * CryptoInfo and encryption pattern. The constructor is the only place fields are set. Getters
 * expose them, and logInfo writes a three-line summary to the logger.
 */
package com.google.widevine.fulldecryptpathtesting;

import android.media.MediaCodec;

class TestCase {
    private String mDescription;

    private MediaCodec.CryptoInfo mCryptoInfo;
    private int mBufferSize;
    private int mFrameNumber;
    private MediaCodec.CryptoInfo.Pattern mPattern;

    /**
     * Arguments are not checked. A null cryptoInfo or pattern makes logInfo and the block getters
     * throw NullPointerException.
     */
    TestCase(final int frameNumber,
                         final String description,
                         final int bufferSize,
                         final MediaCodec.CryptoInfo cryptoInfo,
                         final MediaCodec.CryptoInfo.Pattern pattern) {

        mDescription = description;
        mBufferSize = bufferSize;

        mPattern = pattern;
        mCryptoInfo = cryptoInfo;
        mFrameNumber = frameNumber;
    }

    @Override
    public String toString() {
        return "Frame: " + mFrameNumber +
                ", Buffer size: " + mBufferSize +
                ", Pattern = " + mPattern +
                ", Crypto: " + mCryptoInfo;
    }

    /**
     * Example: two subsamples (clear 16, encrypted 32) and (clear 0, encrypted 64) with buffer
     * size 112 give "size = [ (16, 32); (0, 64);] total=112".
     */
    public void logInfo(final Logger logger) {
        logger.logInfo("Frame " + mFrameNumber + ": " + mDescription, true);

        StringBuilder sizeBuilder = new StringBuilder();
        sizeBuilder.append("size = [");
        // The loop trusts numSubSamples. If either size array is shorter, it throws
        // ArrayIndexOutOfBoundsException. The total shown is the stored buffer size, not a sum of
        // the subsamples.
        for (int x = 0; x < mCryptoInfo.numSubSamples; ++x) {
            sizeBuilder.append(" (");
            sizeBuilder.append(mCryptoInfo.numBytesOfClearData[x]);
            sizeBuilder.append(", ");
            sizeBuilder.append(mCryptoInfo.numBytesOfEncryptedData[x]);
            sizeBuilder.append(");");
        }
        sizeBuilder.append("] total=");
        sizeBuilder.append(mBufferSize);

        logger.logInfo(sizeBuilder.toString(), true);

        String cryptoMode;
        // Any mode other than CTR is labelled CBC, including unencrypted.
        if (mCryptoInfo.mode == MediaCodec.CRYPTO_MODE_AES_CTR) {
            cryptoMode = "Mode = CTR";
        } else {
            cryptoMode = "Mode = CBC";
        }

        logger.logInfo(cryptoMode + ", Pattern = (e=" + mPattern.getEncryptBlocks() + ", s=" + mPattern.getSkipBlocks() + ")", true);
    }

    final MediaCodec.CryptoInfo getCryptoInfo() {
        return mCryptoInfo;
    }

    final int getFrameNumber() {
        return mFrameNumber;
    }

    final int getBufferSize() {
        return mBufferSize;
    }

    /**
     * Both block getters read the stored pattern directly.
     */
    final int getEncryptBlocks() {
        return mPattern.getEncryptBlocks();
    }

    final int getSkipBlocks() {
        return mPattern.getSkipBlocks();
    }

    final String getDescription() {
        return mDescription;
    }

}
