package com.raldevik.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * <p>Renders stack traces as text.</p>
 */
public final class StackTrace {

  private StackTrace() { }

  /**
   * <p>Return the stack trace of a throwable, with its causes, as
   * <tt>printStackTrace</tt> prints it.</p>
   */
  public static String getStackTrace(Throwable t) {
    StringWriter out = new StringWriter();
    PrintWriter pw = new PrintWriter(out);
    t.printStackTrace(pw);
    pw.flush();
    return out.toString();
  }
}
