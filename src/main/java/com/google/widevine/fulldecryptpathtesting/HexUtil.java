/*
 * Converts between byte arrays and hex text, both for log dumps and for parsing constants.
 */
package com.google.widevine.fulldecryptpathtesting;

final class HexUtil {
  /**
   * Prints one line per 16 bytes, each prefixed with its absolute index as six decimal digits (for
   * example 000016). The output stops at the end of the array even if offset plus length runs past
   * it.
   */
  static String dumpPrettyHexBytes(byte[] input, int offset, int length) {
    final int BYTES_PER_LINE = 16;
    StringBuilder sb = new StringBuilder();
    for (int i = offset; i < offset + length; i += BYTES_PER_LINE) {
      sb.append(String.format("%06d: ", i));
      for (int index = 0; index < BYTES_PER_LINE; ++index) {
        if (i + index < Math.min(input.length, offset + length)) {
          sb.append(String.format("%02x ", input[i + index]));
        } else {
          break;
        }
      }
      sb.append("\n");
    }
    return sb.toString();
  }

  static String dumpHexBytes(byte[] input, int offset, int length) {
    StringBuilder sb = new StringBuilder();
    for (int i = offset; i < offset + length; ++i) {
       // Lower-case hex with no separators. LicenseHolder uses this form when it reports the CRC.
       sb.append(String.format("%02x", input[i]));
    }
    return sb.toString();
  }

  private static byte charsToByte(char c1, char c2) {
    return (byte) (((Character.digit(c1, 16) << 4) | Character.digit(c2, 16)) & 0xFF);
  }

  /**
   * Reads two hex characters per byte. An odd-length string throws on the final charAt.
   */
  public static byte[] fromString(String input) {
    int length = input.length();
    byte[] bytes = new byte[length / 2];
    for (int i = 0; i < length; i += 2) {
      bytes[i / 2] = charsToByte(input.charAt(i), input.charAt(i + 1));
    }
    return bytes;
  }

  public static String toString(byte[] input) {
    StringBuilder sb = new StringBuilder();
    for (byte b : input) {
      // Upper-case hex, unlike the lower-case output of dumpHexBytes.
      sb.append(String.format("%02X", b));
    }
    return sb.toString();
  }
}
