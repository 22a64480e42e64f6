package com.raldevik.util;

/**
 * <p>A throwable that carries the underlying throwable that caused it.</p>
 */
public interface ThrowableWithCause {

  /**
   * <p>Return the underlying cause; may be null.</p>
   */
  Throwable getCause();

  /**
   * <p>Set the underlying cause.</p>
   *
   * @return this throwable
   */
  Throwable initCause(Throwable cause);
}
