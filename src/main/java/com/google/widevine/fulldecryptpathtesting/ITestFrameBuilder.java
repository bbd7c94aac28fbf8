/*
 * Contract for accumulating frame bytes chunk by chunk. FrameGenerator feeds it and uses
 * capacity() as its default frame size.
 */
package com.google.widevine.fulldecryptpathtesting;

import java.nio.ByteBuffer;

public interface ITestFrameBuilder {
  void accept(byte[] bytes);
  void accept(ByteBuffer buffer);
  byte[] build();
  ByteBuffer buildBuf();
  int capacity();
}
