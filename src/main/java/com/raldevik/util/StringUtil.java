package com.raldevik.util;

/**
 * <p>String helpers.</p>
 */
public final class StringUtil {

  private StringUtil() { }

  /**
   * <p>Append text to a buffer with the XML special characters
   * <tt>&amp; &lt; &gt; &quot; '</tt> replaced by their entities, so it
   * can stand in element content or an attribute value.</p>
   *
   * @param buf the buffer to append to
   * @param start the index in <tt>s</tt> of the first character to append
   * @param s the text
   */
  public static void xmlEscape(StringBuffer buf, int start, String s) {
    for (int i = start; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&':  buf.append("&amp;");  break;
        case '<':  buf.append("&lt;");   break;
        case '>':  buf.append("&gt;");   break;
        case '"':  buf.append("&quot;"); break;
        case '\'': buf.append("&#39;");  break;
        default:   buf.append(c);
      }
    }
  }

  /**
   * <p>Read a configuration value as a boolean: <tt>true</tt>,
   * <tt>yes</tt>, <tt>on</tt> and <tt>1</tt>, in any case and with
   * surrounding blanks, are true; anything else is false.</p>
   */
  public static boolean toBoolean(String s) {
    String v = s.trim();
    return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes")
        || v.equalsIgnoreCase("on") || v.equals("1");
  }
}
