package com.raldevik.protocol.http.server;

import com.raldevik.util.stdio.LPrintf;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.tracelogging.APLogManager;

import java.text.MessageFormat;
import java.util.logging.Logger;

/**
 * Package-specific fields for <code>com.raldevik.protocol.http.server</code>
 * package.
 *
 */
public final class Package {

  /**
   * The package's name.
   *
   */
  static final    String      NAME  = "com.raldevik.protocol.http.server";

  /**
   * This class only holds static fields and is never instantiated.
   */
  private Package() {
  }

 /**
   * LPrintf tracer for this package.
   *
   */
  static final LPrintf     tracer  = new LPrintf(NAME);

 /**
   * Standard logger for this package.
   *
   */
  static final Logger      logger  = APLogManager.getLogger(NAME);

  /**
   * The error messages for the package
   *
   */

  public static final TextManager      errors  = TextManager.getTextManager(
      NAME, "Error", com.raldevik.protocol.http.Package.errors, Package.class);

  //-------------------------------------------------------------------------
  // Methods
  //-------------------------------------------------------------------------

  /**
   * Log a fault in an unimportant error recovery path.
   * @param what the action that failed
   * @param ex the fault
   */
  static final void logFault(String what, Throwable ex) {
    // The throwable is formatted with its toString, so the log shows its class and message but no
    // stack trace.
    logger.warning(MessageFormat.format("{0} failed: {1}", what, ex));
  }

  /**
   * Log a fault in an error recovery path that was itself recovering from
   * a fault in an error handling path that was recovering from a real fault.
   * @param what the action that failed
   * @param ex the fault
   */
  static final void logDoubleFault(String what, Throwable ex) {
    // This is for a failure that happens while an error path is itself recovering from another
    // fault; it is logged at the same warning level as logFault.
    logger.warning(
      MessageFormat.format("Double fault: {0} failed during fault handling: {1}",
                           what, ex));
  }
}
