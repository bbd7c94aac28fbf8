/*
 * Produces the encrypted form of a test frame, using the license's test key, so a decoder can
 * decrypt it again. encryptFrame picks a routine from the CryptoInfo mode and from whether the
 * test has a nonzero encrypt-block count. The no-pattern routines pull the encrypted subsample
 * ranges into one packed array with extractEncryptedSubsamples, encrypt it, and rebuild the frame
 * with combineSubsamples. The pattern routines walk the subsamples in place. Each routine returns
 * the raw frame unchanged if the cipher throws.
 */
package com.google.widevine.fulldecryptpathtesting;

import android.media.MediaCodec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A class to encrypt data.
 */


public class Encryptor {
    // constants.
    static final int AES_BLOCK_SIZE = 16;
    private static final String TAG = "FDPT_Encryptor";
    // members.
    private LicenseHolder mLicenseHolder;
    private Logger mLogger;

    Encryptor(LicenseHolder licenseHolder, Logger logger) {
      mLicenseHolder = licenseHolder;
      mLogger = logger;
    }

    /**
     * Unencrypted mode returns the same array; an unknown mode records an error and also returns
     * the input as is.
     */
    byte[] encryptFrame(byte[] rawData, TestCase test) {
      switch (test.getCryptoInfo().mode) {
        case MediaCodec.CRYPTO_MODE_UNENCRYPTED:
          return rawData;

        case MediaCodec.CRYPTO_MODE_AES_CTR:
          byte[] buffer;
          if (test.getEncryptBlocks() > 0) {
            buffer = encryptCTRWithPattern(rawData, test);
          } else {
            buffer = encryptCTRNoSkipPattern(rawData, test);
          }
          return buffer;

        case MediaCodec.CRYPTO_MODE_AES_CBC:
          if (test.getEncryptBlocks() > 0) {
            buffer = encryptCBCWithPattern(rawData, test);
          } else {
            buffer = encryptCBCNoSkipPattern(rawData, test);
          }
          return buffer;

        default:
          mLogger.setError("Unsupported crypto mode: " + test.getCryptoInfo().mode);
          return rawData;
      }
    }

    // Extracts the data where its encrypted from the subsamples.
    byte[] extractEncryptedSubsamples(byte[] subsampleData, TestCase test) {
      MediaCodec.CryptoInfo cryptoInfo = test.getCryptoInfo();
      int numSubSamples = cryptoInfo.numSubSamples;
      // Calculate the encrypted data size.
      int encryptedSize = 0;
      for (int i = 0; i < numSubSamples; i++) {
        encryptedSize += cryptoInfo.numBytesOfEncryptedData[i];
      }

      int index = 0;
      int newIndex = 0;
      byte[] newData = new byte[encryptedSize];
      for (int i = 0; i < numSubSamples; i++) {
        index += cryptoInfo.numBytesOfClearData[i];
        System.arraycopy(subsampleData, index, newData, newIndex, cryptoInfo.numBytesOfEncryptedData[i]);
        index += cryptoInfo.numBytesOfEncryptedData[i];
        newIndex += cryptoInfo.numBytesOfEncryptedData[i];
      }
      return newData;
    }

    /**
     * Inverse of extractEncryptedSubsamples: clear ranges come from the original frame, and
     * encrypted ranges are read in order from the packed array. The result keeps the original
     * frame length, and bytes after the last subsample stay zero.
     */
    byte[] combineSubsamples(byte[] subsampleData, byte[] encrypted, TestCase test) {
      MediaCodec.CryptoInfo cryptoInfo = test.getCryptoInfo();
      int numSubSamples = cryptoInfo.numSubSamples;

      int index = 0;
      int newIndex = 0;
      byte[] newData = new byte[subsampleData.length];
      for (int i = 0; i < numSubSamples; i++) {
        System.arraycopy(subsampleData, index, newData, index, cryptoInfo.numBytesOfClearData[i]);
        index += cryptoInfo.numBytesOfClearData[i];
        System.arraycopy(encrypted, newIndex, newData, index, cryptoInfo.numBytesOfEncryptedData[i]);
        index += cryptoInfo.numBytesOfEncryptedData[i];
        newIndex += cryptoInfo.numBytesOfEncryptedData[i];
      }
      return newData;
    }


    // We need to reset the counter portion of the IV to 0 when we finish an encryption,
    // similar to the mediacodec driver.  So pass on a clean IV.
    byte[] resetIV(byte[] iv) {
      byte[] initialIV = new byte[AES_BLOCK_SIZE];
      for (int i = 0; i < AES_BLOCK_SIZE / 2; i++) {
        initialIV[i] = iv[i];
      }
      for (int i = AES_BLOCK_SIZE / 2; i < AES_BLOCK_SIZE; i++) {
        initialIV[i] = (byte) 0;
      }

      return initialIV;
    }

    byte[] encryptCTRNoSkipPattern(byte[] rawData, TestCase test) {
      try {
        byte[] encrypted = extractEncryptedSubsamples(rawData, test);
        byte[] newData = new byte[encrypted.length];
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        SecretKey aesKey = new SecretKeySpec(mLicenseHolder.getTestKey(), "AES");

        MediaCodec.CryptoInfo cryptoInfo = test.getCryptoInfo();
        int encryptedLength = 0;
        // The last 8 IV bytes are read as a big-endian 64-bit counter, and finalValue is that
        // counter after one step per whole block.
        int fullRange = encrypted.length;
        int partialRange = 0;
        byte[] iv = cryptoInfo.iv;
        long initialValue = 0;
        for (int i = AES_BLOCK_SIZE / 2; i < AES_BLOCK_SIZE; i++) {
          initialValue = (initialValue << 8) + (((long)iv[i]) & 0xff);
        }
        long finalValue = initialValue + (fullRange/ AES_BLOCK_SIZE);

        // Check to see if the IV counter overflows.  If so, then we need to reset the value.
        if (initialValue < 0 && finalValue > 0) {
          // Divide the bytes into two ranges.  (fullRange, partialRange)
          int fullBlocks = (int) -(initialValue);
          partialRange = fullRange - (fullBlocks * AES_BLOCK_SIZE);
          fullRange = fullBlocks * AES_BLOCK_SIZE;
        }

        // Runs once, or twice after a wrap. The second pass restarts the cipher from the reset IV,
        // so the counter continues from zero under the same upper 8 bytes, and it encrypts the
        // partial range at the offset where the first pass stopped. With no encrypted bytes the
        // loop is skipped.
        while (fullRange > 0) {
          cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));

          // Now encrypt.
          int out = cipher.update(encrypted, encryptedLength, fullRange, newData, encryptedLength);
          if (fullRange != out) {
            mLogger.setError("encryptCTRNoSkipPattern error: expected=" + fullRange + " , actual=" + out);
          }
          cipher.doFinal();
          encryptedLength += fullRange;
          fullRange = partialRange;
          partialRange = 0;
          iv =  resetIV(cryptoInfo.iv);
        }
        return combineSubsamples(rawData, newData, test);
      } catch (Exception e) {
        mLogger.logException("Encrypt CTR error: ", e);
        return rawData;
      }
    }

    byte[] encryptCBCNoSkipPattern(byte[] rawData, TestCase test) {
      try {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKey aesKey = new SecretKeySpec(mLicenseHolder.getTestKey(), "AES");

        cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(test.getCryptoInfo().iv));

        byte[] buffer = extractEncryptedSubsamples(rawData, test);
        byte[] newData = new byte[buffer.length];
        // One CBC chain, started from the test IV, covers the encrypted ranges of all subsamples
        // joined together. With 40 bytes, endIndex becomes 32 and the last 8 bytes go through
        // unchanged.
        int endIndex = newData.length;
        // Unaligned trailing data is not CBC encrypted, so copy it as clear data.
        if (endIndex % AES_BLOCK_SIZE != 0) {
          int extra = endIndex % AES_BLOCK_SIZE;
          endIndex -= extra;
          System.arraycopy(buffer, endIndex, newData, endIndex, extra);
        }

        int out = cipher.update(buffer, 0, endIndex, newData, 0);
        // This should always succeed.
        cipher.doFinal();
        if (out != endIndex) {
          mLogger.setError("encryptCBCNoSkipPattern error: expected=" + endIndex + " , actual=" + out);
        }
        // Put the clear bytes back around the encrypted ones.
        return combineSubsamples(rawData, newData, test);
      } catch (Exception e) {
        mLogger.logException("Encrypt CBC error: ", e);
        return rawData;
      }
    }

    /**
     * The frame is written in place at the same offsets. The counter runs on across subsamples and
     * advances only over encrypted bytes, because skipped bytes are copied without passing through
     * the cipher.
     */
    byte[] encryptCTRWithPattern(byte[] rawData, TestCase test) {
      try {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        SecretKey aesKey = new SecretKeySpec(mLicenseHolder.getTestKey(), "AES");

        // Using the CTR mode low level AES engine.
        cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(test.getCryptoInfo().iv));

        byte[] newData = new byte[rawData.length];
        MediaCodec.CryptoInfo cryptoInfo = test.getCryptoInfo();
        int numSubSamples = cryptoInfo.numSubSamples;

        // Setup the current iv and subsample number.
        byte[] iv = cryptoInfo.iv;
        // ivValue tracks the low 64-bit counter, so a wrap can be spotted before each encrypted
        // run.
        long ivValue = 0;
        for (int i = AES_BLOCK_SIZE / 2; i < AES_BLOCK_SIZE; i++) {
          ivValue = (ivValue << 8) + ((long) iv[i] & 0xff);
        }
        cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));

        int index = 0;
        // Handle each subsample individually.
        for (int i = 0; i < numSubSamples; i++) {
          // First handle the clear data.
          int clearDataLeft = cryptoInfo.numBytesOfClearData[i];
          if (clearDataLeft > 0) {
            System.arraycopy(rawData, index, newData, index, clearDataLeft);
            index += clearDataLeft;
          }

          int encryptLeft = cryptoInfo.numBytesOfEncryptedData[i];
          if (encryptLeft <= 0) {
            continue;
          }
          // Now handle the actual encrypted data with potential skip patterns.
          while (encryptLeft > 0) {
            // Each pass encrypts encryptBlocks blocks, then copies up to skipBlocks blocks clear,
            // clipped to what is left. Example: pattern 1:9 over 200 bytes encrypts 16, skips 144,
            // then encrypts 16 and skips the last 24. A tail shorter than one encrypt run is
            // copied clear.
            int bytesToEncrypt = test.getEncryptBlocks() * AES_BLOCK_SIZE;
            int bytesToSkip = Math.min(test.getSkipBlocks() * AES_BLOCK_SIZE, encryptLeft - bytesToEncrypt);
            if (encryptLeft < bytesToEncrypt) {
              bytesToEncrypt = 0;
              bytesToSkip = encryptLeft;
            }
            long newValue = ivValue + bytesToEncrypt / AES_BLOCK_SIZE;
            // Detect counter overflow
            boolean reset = false;
            int fullRange = bytesToEncrypt;
            int partialRange = 0;
            // Same wrap test as the no-pattern routine, except that newValue landing on zero also
            // counts as a wrap. The run is split at the wrap, the cipher restarts from the reset
            // IV, and the rest of the run is encrypted from counter zero.
            if (ivValue < 0 && newValue >= 0) {
              reset = true;
              // Divide the bytes into two ranges.  (fullRange, partialRange)
              int fullBlocks = (int) -(ivValue);
              partialRange = bytesToEncrypt - (fullBlocks * AES_BLOCK_SIZE);
              fullRange = fullBlocks * AES_BLOCK_SIZE;
            }

            // Encrypt fullRange.  If fullRange = 0 then this is a pass through.
            int out = cipher.update(rawData, index, fullRange, newData, index);
            if (fullRange != out) {
              mLogger.setError("encryptCTRWithPattern error: expected=" +fullRange + " , actual=" + out);
            }
            index += fullRange;
            encryptLeft -= fullRange;
            // Advance the block counter.
            ivValue = newValue;
            if (reset) {
              cipher.doFinal();
              iv =  resetIV(cryptoInfo.iv);
              cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
              // Encrypt the partialRange with the reset counter.
              if (partialRange > 0) {
                out = cipher.update(rawData, index, partialRange, newData, index);
                if (out != partialRange) {
                  mLogger.setError("encryptCTRWithPattern error: expected="
                      + partialRange + " , actual=" + out);
                }
                index += partialRange;
                encryptLeft -= partialRange;
              }
            }
            // Skip bytes
            System.arraycopy(rawData, index, newData, index, bytesToSkip);
            index += bytesToSkip;
            encryptLeft -= bytesToSkip;
          }
        }
        // Every byte of the frame should have been handled.
        if (index != newData.length) {
          mLogger.setError("cens buffer size: " + newData.length + " , actual=" + index);
        }
        cipher.doFinal();
        return newData;
      } catch (Exception e) {
        mLogger.logException("Encrypt CTR error: ", e);
        return rawData;
      }
    }

    /**
     * Unlike the CTR pattern routine, each subsample restarts the CBC chain from the test IV and
     * ends it with doFinal. Within a subsample, chaining runs across encrypted runs only, since
     * skipped blocks never enter the cipher.
     */
    byte[] encryptCBCWithPattern(byte[] rawData, TestCase test) {
      try {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKey aesKey = new SecretKeySpec(mLicenseHolder.getTestKey(), "AES");

        byte[] newData = new byte[rawData.length];
        MediaCodec.CryptoInfo cryptoInfo = test.getCryptoInfo();
        int numSubSamples = cryptoInfo.numSubSamples;

        int index = 0;
        // Handle each subsample individually.
        for (int i = 0; i < numSubSamples; i++) {
          // First handle the clear data.
          int clearDataLeft = cryptoInfo.numBytesOfClearData[i];
          if (clearDataLeft > 0) {
            System.arraycopy(rawData, index, newData, index, clearDataLeft);
            index += clearDataLeft;
          }

          int encryptLeft = cryptoInfo.numBytesOfEncryptedData[i];
          // Unaligned data is not CBC encrypted, so handle it as clear data.
          int partialEncryption = encryptLeft % AES_BLOCK_SIZE;
          encryptLeft = encryptLeft - partialEncryption;
          if (encryptLeft > 0) {
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(cryptoInfo.iv));
            // Now handle the actual encrypted data with potential skip patterns.
            while (encryptLeft > 0) {
              int bytesToEncrypt = test.getEncryptBlocks() * AES_BLOCK_SIZE;
              int bytesToSkip = Math.min(test.getSkipBlocks() * AES_BLOCK_SIZE, encryptLeft - bytesToEncrypt);
              // If fewer bytes are left than one encrypt run, the remainder is copied clear and
              // the loop ends.
              if (encryptLeft < bytesToEncrypt) {
                bytesToEncrypt = 0;
                bytesToSkip = encryptLeft;
              }

              if (bytesToEncrypt > 0) {
                // Encrypt fullRange.
                int out = cipher.update(rawData, index, bytesToEncrypt, newData, index);
                if (bytesToEncrypt != out) {
                  mLogger.setError("encryptCBCWithPattern error: expected=" + bytesToEncrypt + " , actual=" + out);
                }
                index += out;
                encryptLeft -= out;
              }

              if (bytesToSkip > 0) {
                // Skip bytes
                System.arraycopy(rawData, index, newData, index, bytesToSkip);
                index += bytesToSkip;
                encryptLeft -= bytesToSkip;
              }
            }
            cipher.doFinal();
          }

          // Copy the trailing partial block in the clear.
          if (partialEncryption > 0) {
            System.arraycopy(rawData, index, newData, index, partialEncryption);
            index += partialEncryption;
          }
        }
        return newData;
      } catch (Exception e) {
        mLogger.logException("Encrypt CBC error: ", e);
        return rawData;
      }
    }
  }
