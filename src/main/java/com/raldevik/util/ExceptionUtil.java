package com.raldevik.util;

/**
 * <p>Helpers for exceptions.</p>
 */
public final class ExceptionUtil {

  private ExceptionUtil() { }

  /**
   * <p>Return the message of a throwable, or its string form (its class
   * name) when it has no message.</p>
   */
  public static String getMessage(Throwable t) {
    String msg = t.getMessage();
    return (msg == null) ? t.toString() : msg;
  }
}
