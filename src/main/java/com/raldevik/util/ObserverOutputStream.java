package com.raldevik.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>An output stream that copies every byte written through it to an
 * observer stream, e.g. for tracing what is sent on a connection.</p>
 */
public class ObserverOutputStream extends FilterOutputStream {

  private final OutputStream m_observer;

  /**
   * <p>Construct a stream writing to <tt>out</tt> and copying to
   * <tt>observer</tt>.</p>
   */
  public ObserverOutputStream(OutputStream out, OutputStream observer) {
    super(out);
    m_observer = observer;
  }

  public void write(int b) throws IOException {
    out.write(b);
    m_observer.write(b);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    out.write(b, off, len);
    m_observer.write(b, off, len);
  }

  public void flush() throws IOException {
    out.flush();
    m_observer.flush();
  }
}
