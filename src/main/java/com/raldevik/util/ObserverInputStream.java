package com.raldevik.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>An input stream that copies every byte read through it to an observer
 * stream, e.g. for tracing what arrives on a connection.</p>
 */
public class ObserverInputStream extends FilterInputStream {

  private final OutputStream m_observer;

  /**
   * <p>Construct a stream reading from <tt>in</tt> and copying to
   * <tt>observer</tt>.</p>
   */
  public ObserverInputStream(InputStream in, OutputStream observer) {
    super(in);
    m_observer = observer;
  }

  public int read() throws IOException {
    int b = in.read();
    if (b >= 0) {
      m_observer.write(b);
    }
    return b;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int n = in.read(b, off, len);
    if (n > 0) {
      m_observer.write(b, off, n);
    }
    return n;
  }

  /**
   * <p>Flush what has been copied to the observer.</p>
   */
  public void flush() throws IOException {
    m_observer.flush();
  }
}
