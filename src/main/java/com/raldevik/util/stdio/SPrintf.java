package com.raldevik.util.stdio;

import java.util.function.Consumer;

/**
 * A printf-style format filled in one argument at a time.
 *
 * <p>Each call to one of the <code>arg</code> methods fills the next
 * conversion of the format; the text is complete once every conversion
 * has been filled, and {@link #toString() toString} returns it.</p>
 *
 * <p>A conversion is written <code>%[flags][width][.precision]conversion</code>:</p>
 * <ul>
 * <li><code>%s</code> the argument as a string;</li>
 * <li><code>%d</code> an integer in decimal;</li>
 * <li><code>%x</code> an integer in hexadecimal, with <code>#</code>
 *     prefixed by <code>0x</code>;</li>
 * <li><code>%c</code> an integer as a character, with <code>#</code>
 *     written as inside a Java character literal (<code>\r</code>,
 *     <code>\'</code>, <code>&#92;u007f</code>...);</li>
 * <li><code>%p</code> the identity of an object, in hexadecimal.</li>
 * </ul>
 * <p>The width is the least number of characters written, padded with
 * spaces on the left, or on the right with the <code>-</code> flag, or
 * with zeros after any sign or prefix with the <code>0</code> flag.
 * The precision is the least number of digits of <code>%d</code> and
 * <code>%x</code>.</p>
 *
 * <p>{@link FPrintf} and {@link LPrintf} hand their formats out as
 * <code>SPrintf</code> instances that pass the complete text on.</p>
 */
public class SPrintf {

  private final String m_format;
  private final Consumer<String> m_out;
  private final StringBuilder m_text = new StringBuilder();

  /** Offset in the format of the text after the pending conversion. */
  private int m_pos;

  /* The pending conversion; m_conv is 0 once the text is complete. */
  private char m_conv;
  private boolean m_left;
  private boolean m_alt;
  private boolean m_zero;
  private int m_width;
  private int m_precision;

  /**
   * Start filling in a format.
   *
   * @param format the printf-style format
   */
  public SPrintf(String format) {
    this(format, null);
  }

  /**
   * Start filling in a format whose complete text is passed on.
   *
   * @param format the printf-style format
   * @param out receives the text once every conversion is filled,
   *            or <code>null</code>
   */
  SPrintf(String format, Consumer<String> out) {
    m_format = format;
    m_out = out;
    advance();
  }

  /**
   * Fill the next conversion with an <code>int</code>
   * (<code>%d</code>, <code>%x</code>, <code>%c</code> or <code>%s</code>).
   */
  public SPrintf arg(int value) {
    return number(value, Integer.toHexString(value));
  }

  /**
   * Fill the next conversion with a <code>long</code>
   * (<code>%d</code>, <code>%x</code>, <code>%c</code> or <code>%s</code>).
   */
  public SPrintf arg(long value) {
    return number(value, Long.toHexString(value));
  }

  /**
   * Fill the next conversion with an object
   * (<code>%s</code> or <code>%p</code>).
   */
  public SPrintf arg(Object value) {
    switch (pending()) {
      case 's':
        return fill(String.valueOf(value));
      case 'p':
        return fill(Integer.toHexString(System.identityHashCode(value)));
      default:
        throw new IllegalArgumentException("%" + m_conv + " needs a number: " + m_format);
    }
  }

  /**
   * Return the text formatted so far; the whole text once every
   * conversion has been filled.
   */
  public String toString() {
    return m_text.toString();
  }

  private SPrintf number(long value, String hex) {
    switch (pending()) {
      case 's':
        return fill(Long.toString(value));
      case 'c':
        return fill(m_alt ? escape((char) value) : String.valueOf((char) value));
      case 'd':
      case 'x':
        String digits = (m_conv == 'd') ? Long.toString(value) : hex;
        String prefix = (m_conv == 'x' && m_alt) ? "0x" : "";
        if (value < 0 && m_conv == 'd') {
          prefix = "-";
          digits = digits.substring(1);
        }
        int zeros = m_precision - digits.length();
        if (m_zero && ! m_left) {
          zeros = Math.max(zeros, m_width - prefix.length() - digits.length());
        }
        return fill(prefix + "0".repeat(Math.max(zeros, 0)) + digits);
      default:
        throw new IllegalArgumentException("%" + m_conv + " needs an object: " + m_format);
    }
  }

  /**
   * Write a character as it would appear inside a Java character literal.
   */
  private static String escape(char c) {
    switch (c) {
      case '\b': return "\\b";
      case '\t': return "\\t";
      case '\n': return "\\n";
      case '\f': return "\\f";
      case '\r': return "\\r";
      case '\'': return "\\'";
      case '\\': return "\\\\";
      default:
        if (c >= ' ' && c < 0x7f) {
          return String.valueOf(c);
        }
        String hex = Integer.toHexString(c);
        return "\\u" + "0".repeat(4 - hex.length()) + hex;
    }
  }

  private char pending() {
    if (m_conv == 0) {
      throw new IllegalStateException("No conversion left to fill: " + m_format);
    }
    return m_conv;
  }

  /**
   * Append the text of the pending conversion, padded to its width,
   * and move on to the next one.
   */
  private SPrintf fill(String text) {
    String pad = " ".repeat(Math.max(m_width - text.length(), 0));
    m_text.append(m_left ? text + pad : pad + text);
    advance();
    return this;
  }

  /**
   * Copy the format's plain text up to the next conversion and parse
   * that conversion; pass the text on when there is none left.
   */
  private void advance() {
    int start = m_format.indexOf('%', m_pos);
    if (start < 0) {
      m_text.append(m_format, m_pos, m_format.length());
      m_pos = m_format.length();
      m_conv = 0;
      if (m_out != null) {
        m_out.accept(m_text.toString());
      }
      return;
    }
    m_text.append(m_format, m_pos, start);

    int pos = start + 1;
    m_left = m_alt = m_zero = false;
    for (;; pos++) {
      char c = charAt(pos);
      if (c == '-') m_left = true;
      else if (c == '#') m_alt = true;
      else if (c == '0') m_zero = true;
      else break;
    }
    m_width = 0;
    while (Character.isDigit(charAt(pos))) {
      m_width = m_width * 10 + (m_format.charAt(pos++) - '0');
    }
    m_precision = 0;
    if (charAt(pos) == '.') {
      while (Character.isDigit(charAt(++pos))) {
        m_precision = m_precision * 10 + (m_format.charAt(pos) - '0');
      }
    }
    m_conv = charAt(pos);
    if ("sdxcp".indexOf(m_conv) < 0) {
      throw new IllegalArgumentException("Bad conversion at offset " + start + ": " + m_format);
    }
    m_pos = pos + 1;
  }

  private char charAt(int pos) {
    return (pos < m_format.length()) ? m_format.charAt(pos) : 0;
  }
}
