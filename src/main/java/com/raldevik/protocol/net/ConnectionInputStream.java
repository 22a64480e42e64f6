/*
 * Buffers socket input 4096 bytes at a time with two bytes of pushback, and refuses close() by
 * throwing IllegalStateException.
 */
package com.raldevik.protocol.net;

import com.raldevik.util.text.TextManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class ConnectionInputStream extends PushbackInputStream {
  public ConnectionInputStream(InputStream sockInput) {
    super(new BufferedInputStream(sockInput, 4096), 2);
  }

  /**
   * Retries short skips until n is used up or a pass skips nothing; e.g. passes of 6 and 4 for
   * n=10 return 10.
   */
  public long skip(long n) throws IOException {
    long len, cnt = 0;
    while (n > 0 && (len = super.skip(n)) > 0) {
      n -= len;
      cnt += len;
    }
    return cnt;
  }

  public void close() {
    throw new IllegalStateException(errors.getText("is-not-allowed2"));
  }

  private static TextManager errors = Package.errors;
}
