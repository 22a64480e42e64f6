/*
 * Buffers socket output in 4096-byte chunks and forbids close() by throwing IllegalStateException,
 * so written data stays buffered until flushed.
 */
package com.raldevik.protocol.net;

import com.raldevik.util.text.TextManager;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

public class ConnectionOutputStream extends BufferedOutputStream {
  public ConnectionOutputStream(OutputStream sockOutput) {
    super(sockOutput, 4096);
  }

  public void close() {
    throw new IllegalStateException(errors.getText("is-not-allowed"));
  }

  private static TextManager errors = Package.errors;
}
