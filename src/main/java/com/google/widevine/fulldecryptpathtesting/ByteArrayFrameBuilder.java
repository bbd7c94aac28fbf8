/*
 * Accumulates a frame from byte arrays in an in-memory stream and hands back a copy of everything
 * written. Only the byte-array path works, because both ByteBuffer methods throw
 * UnsupportedOperationException.
 */
package com.google.widevine.fulldecryptpathtesting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ByteArrayFrameBuilder implements ITestFrameBuilder {
    private final ByteArrayOutputStream mBao;
    /**
     * Reported by capacity(), but it only sets the stream's initial size; writing past it makes
     * the stream grow.
     */
    private final int mSize;

    public ByteArrayFrameBuilder(int size) {
      mBao = new ByteArrayOutputStream(size);
      mSize = size;
    }

    @Override
    public int capacity() {
      return mSize;
    }

    @Override
    public void accept(byte[] bytes) {
      try {
        // ByteArrayOutputStream inherits the IOException declaration from OutputStream but does
        // not throw it when writing to memory.
        mBao.write(bytes);
      } catch (IOException e) {
        // infallible.
        throw new RuntimeException("shouldn't happen", e);
      }
    }

    @Override
    public void accept(ByteBuffer bytes) {
      throw new UnsupportedOperationException(bytes.toString());
    }

    @Override
    public byte[] build() {
      return mBao.toByteArray();
    }

    @Override
    public ByteBuffer buildBuf() {
      throw new UnsupportedOperationException();
    }
  }
