package com.raldevik.util.tracelogging;

import java.util.logging.Logger;

/**
 * <p>Hands out the <tt>java.util.logging</tt> loggers of the packages.</p>
 */
public final class APLogManager {

  private APLogManager() { }

  /**
   * <p>Return the logger with the given name, usually a package or class
   * name.</p>
   */
  public static Logger getLogger(String name) {
    return Logger.getLogger(name);
  }
}
