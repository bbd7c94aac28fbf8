/*
 * Writes frame bytes straight into a caller-supplied ByteBuffer, so each accept advances its
 * position, and writing past the remaining space throws BufferOverflowException.
 */
package com.google.widevine.fulldecryptpathtesting;

import java.nio.ByteBuffer;

public class ByteBufferFrameBuffer implements ITestFrameBuilder {
    private final ByteBuffer mBuf;

    public ByteBufferFrameBuffer(ByteBuffer buf) {
      mBuf = buf;
    }

    @Override
    public int capacity() {
      return mBuf.capacity();
    }

    @Override
    public void accept(byte[] bytes) {
      mBuf.put(bytes);
    }

    @Override
    public void accept(ByteBuffer bytes) {
      mBuf.put(bytes);
    }

    @Override
    public byte[] build() {
      // Returns the whole backing array, including bytes past the write position, or null for a
      // buffer without one.
      return mBuf.hasArray() ? mBuf.array() : null;
    }

    @Override
    public ByteBuffer buildBuf() {
      return mBuf;
    }
  }
