package com.raldevik.util;

/**
 * <p>Checks of conditions that the code relies on.</p>
 */
public final class Assert {

  private Assert() { }

  /**
   * <p>Fail if an object is null.</p>
   *
   * @param obj the object to check
   * @param what the failure message, naming the object
   * @throws IllegalStateException if <tt>obj</tt> is null
   */
  public static void isNotNull(Object obj, String what) {
    if (obj == null) {
      throw new IllegalStateException(what);
    }
  }
}
