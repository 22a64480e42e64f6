package com.raldevik.util;

/**
 * <p>A checked exception with a message and an optional underlying
 * cause.</p>
 */
public class ExceptionWithCause extends Exception implements ThrowableWithCause {

  /**
   * <p>Construct an exception with a message and no cause.</p>
   */
  public ExceptionWithCause(String message) {
    super(message);
  }

  /**
   * <p>Construct an exception with a message and the exception that caused
   * it, which may be null.</p>
   */
  public ExceptionWithCause(String message, Throwable cause) {
    super(message, cause);
  }
}
