/*
 * Computes a 4-byte checksum of a test frame by passing a new buffer to a native routine that
 * fills it.
 */
package com.google.widevine.fulldecryptpathtesting;

public class HashGenerator {

  HashGenerator() {
  }

  byte[] getHash(byte[] testFrame, TestCase test) {
    byte[] crc = new byte[4];
    computeCRC(testFrame, crc);
    return crc;
  }

  public native void computeCRC(byte[] testFrame, byte[] crc);
}
