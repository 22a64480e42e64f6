package com.raldevik.protocol.http;

import com.raldevik.util.text.TextManager;
import com.raldevik.util.tracelogging.APLogManager;

import java.text.MessageFormat;
import java.util.logging.Logger;

/**
 * <p>Package-wide methods and information for selected Classes.  This class is
 * not others-instantiable.</p>
 *
 * @see com.raldevik.protocol.http
 */
public final class Package {
  static final String NAME = "com.raldevik.protocol.http";


  private Package() { }

  /**
   * <p>Logger for the <tt>com.raldevik.protocol.http</tt> package.</p>
   *
   * @see com.raldevik.protocol.http
   * @see com.raldevik.util.tracelogging.APLogManager
   */
  static final Logger logger = APLogManager.getLogger(NAME);


  /**
   * <p>Error text manager for this package.</p>
   */
  public static final TextManager errors = TextManager.getTextManager(NAME, "Error", Package.errors, Package.class);


  /**
   * <p>Log a failure message.</p>
   *
   * @param what an action performed by the code
   * @param ex the throwable representing the fault on the action
   */
  static final void logFault(String what, Throwable ex) {
    // The throwable is formatted through its string form, so the stack trace is not logged.
    logger.warning(MessageFormat.format("{0} failed: {1}", what, ex));
  }


  /**
   * <p>Log a double failure message.</p>
   *
   * @param what an action performed by the code during exception handling
   * @param ex the throwable representing the fault on the action
   */
  static final void logDoubleFault(String what, Throwable ex) {
    // Used for failures during cleanup after an earlier error. It logs rather than throws, so the
    // first error stays the one reported.
    logger.warning(
      MessageFormat.format(
        "Double fault: {0} failed during fault handling: {1}",
        what,
        ex
        )
      );
  }
}
