package com.raldevik.util.stdio;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * An <code>OutputStream</code> that collects the bytes written to it and,
 * on each {@link #flush() flush}, passes them on as one text, put into a
 * printf-style format.
 *
 * <p>The bytes are read as ISO-8859-1, so each byte is one character.</p>
 */
public class PrintBufOutputStream extends OutputStream {

  private final Consumer<String> m_printBuf;
  private final String m_format;
  private final ByteArrayOutputStream m_buf = new ByteArrayOutputStream();

  /**
   * @param printBuf receives the texts, e.g. from
   *                 {@link LPrintf#getPrintBuf(java.util.logging.Level) LPrintf.getPrintBuf}
   * @param format the format of each text, whose <code>%s</code> is
   *               filled with the bytes collected
   */
  public PrintBufOutputStream(Consumer<String> printBuf, String format) {
    m_printBuf = printBuf;
    m_format = format;
  }

  public void write(int b) {
    m_buf.write(b);
  }

  public void write(byte[] b, int off, int len) {
    m_buf.write(b, off, len);
  }

  /**
   * Pass the bytes collected since the last flush on, if there are any.
   */
  public void flush() {
    if (m_buf.size() > 0) {
      new SPrintf(m_format, m_printBuf).arg(m_buf.toString(StandardCharsets.ISO_8859_1));
      m_buf.reset();
    }
  }

  /**
   * Pass the bytes not yet flushed on.
   */
  public void close() {
    flush();
  }
}
