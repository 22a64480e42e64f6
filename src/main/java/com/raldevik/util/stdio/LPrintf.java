package com.raldevik.util.stdio;

import com.raldevik.util.tracelogging.APLogManager;

import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A package's tracer: printf-style formatting to the package's logger.
 *
 * <p>Each {@link #format(Level, String) format} is filled in with calls
 * to <code>arg</code> on the returned {@link SPrintf}, and its text is
 * logged once every conversion has been filled.</p>
 */
public class LPrintf {

  /** Level of the trace of connection events. */
  public static final Level FINER  = Level.FINER;

  /** Level of the trace of the bytes on the wire. */
  public static final Level FINEST = Level.FINEST;

  private final Logger m_logger;

  /**
   * @param name the name of the package, and of its logger
   */
  public LPrintf(String name) {
    m_logger = APLogManager.getLogger(name);
  }

  /**
   * Check whether texts at the given level are logged.
   */
  public boolean isLoggable(Level level) {
    return m_logger.isLoggable(level);
  }

  /**
   * Start logging a format.
   *
   * @param level the level to log the text at
   * @param format the printf-style format, see {@link SPrintf}
   * @return the format to fill in
   */
  public SPrintf format(Level level, String format) {
    return new SPrintf(format, getPrintBuf(level));
  }

  /**
   * Return a sink that logs each text it is given at the given level,
   * e.g. for a {@link PrintBufOutputStream}. The texts are logged with
   * the package as their source.
   */
  public Consumer<String> getPrintBuf(Level level) {
    return text -> m_logger.logp(level, m_logger.getName(), null, text);
  }
}
