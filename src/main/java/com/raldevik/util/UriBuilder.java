package com.raldevik.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

/**
 * <p>Helpers for building URIs.</p>
 */
public final class UriBuilder {

  private UriBuilder() { }

  /** Characters besides letters and digits that may stand unescaped in a URI (RFC 3986). */
  private static final String LEGAL = "-._~:/?#[]@!$&'()*+,;=";

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  /**
   * <p>Parse a URI string, first escaping the characters a URI may not
   * hold, such as blanks and non-ASCII characters, as UTF-8
   * <tt>%XX</tt> sequences. Escapes already in the string stay as they
   * are; a '%' that starts none is escaped itself.</p>
   *
   * @throws URISyntaxException if the escaped string is still no URI
   */
  public static URI encodeURI(String s) throws URISyntaxException {
    StringBuilder buf = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if ((c < 0x80 && (Character.isLetterOrDigit(c) || LEGAL.indexOf(c) >= 0))
          || (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2)))) {
        buf.append(c);
        continue;
      }
      int end = (Character.isHighSurrogate(c) && i + 1 < s.length()) ? i + 2 : i + 1;
      byte[] bytes = s.substring(i, end).getBytes(StandardCharsets.UTF_8);
      for (byte b : bytes) {
        buf.append('%').append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
      }
      i = end - 1;
    }
    return new URI(buf.toString());
  }

  private static boolean isHex(char c) {
    return Character.digit(c, 16) >= 0 && c < 0x80;
  }
}
