package com.raldevik.util;

/**
 * <p>Helpers for <tt>equals</tt> and <tt>hashCode</tt> implementations, and
 * for telling which runtime the code runs on.</p>
 */
public final class ObjectUtil {

  private ObjectUtil() { }

  /**
   * <p>True when the code runs on the .NET runtime (through IKVM), whose
   * class library is then visible under the <tt>cli</tt> package.</p>
   */
  private static final boolean DOT_NET = hasClass("cli.System.Object");

  /**
   * <p>Compare two objects, either of which may be null; two nulls are
   * equal.</p>
   */
  public static boolean equals2(Object a, Object b) {
    return (a == null) ? b == null : a.equals(b);
  }

  /**
   * <p>Fold the hash code of an object, which may be null, into a running
   * hash code.</p>
   *
   * @param obj the object to add
   * @param hash the hash code so far
   * @return the combined hash code
   */
  public static int hashCode(Object obj, int hash) {
    return hash * 31 + ((obj == null) ? 0 : obj.hashCode());
  }

  /**
   * <p>Return whether the code runs on the .NET runtime rather than on a
   * Java virtual machine.</p>
   */
  public static boolean isDotNet() {
    return DOT_NET;
  }

  private static boolean hasClass(String name) {
    try {
      Class.forName(name, false, ObjectUtil.class.getClassLoader());
      return true;
    }
    catch (ClassNotFoundException ex) {
      return false;
    }
  }
}
