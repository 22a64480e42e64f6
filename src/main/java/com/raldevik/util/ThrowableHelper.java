package com.raldevik.util;

/**
 * <p>Helpers for reporting throwables.</p>
 */
public final class ThrowableHelper {

  private ThrowableHelper() { }

  /**
   * <p>Format a throwable and its chain of causes, one per line, each cause
   * indented one step more than the throwable it caused. A null throwable
   * gives an empty buffer.</p>
   */
  public static StringBuffer fmtCauseTree(Throwable t) {
    StringBuffer buf = new StringBuffer();
    String indent = "";
    for (Throwable c = t; c != null; c = c.getCause()) {
      if (c != t) {
        buf.append('\n').append(indent).append("caused by: ");
      }
      buf.append(c);
      indent += "  ";
    }
    return buf;
  }
}
