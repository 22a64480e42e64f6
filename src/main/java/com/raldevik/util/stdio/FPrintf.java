package com.raldevik.util.stdio;

import java.io.PrintStream;

/**
 * Printf-style formatting to a <code>PrintStream</code>.
 *
 * <p>Each {@link #format(String) format} is filled in with calls to
 * <code>arg</code> on the returned {@link SPrintf}, and its text is
 * printed once every conversion has been filled.</p>
 */
public class FPrintf {

  private final PrintStream m_out;

  /**
   * @param out the stream the formatted texts are printed to
   */
  public FPrintf(PrintStream out) {
    m_out = out;
  }

  /**
   * Start printing a format.
   *
   * @param format the printf-style format, see {@link SPrintf}
   * @return the format to fill in; a format without conversions
   *         is printed at once
   */
  public SPrintf format(String format) {
    return new SPrintf(format, m_out::print);
  }
}
