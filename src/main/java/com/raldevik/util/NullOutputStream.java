package com.raldevik.util;

import java.io.OutputStream;

/**
 * <p>An output stream that discards everything written to it.</p>
 */
public final class NullOutputStream extends OutputStream {

  private static final NullOutputStream INSTANCE = new NullOutputStream();

  private NullOutputStream() { }

  /**
   * <p>Return the shared instance.</p>
   */
  public static NullOutputStream getInstance() {
    return INSTANCE;
  }

  public void write(int b) {
  }

  public void write(byte[] b, int off, int len) {
  }
}
