/*
 * Parses host patterns and matches them against hostnames split into segments, and builds a
 * HostMatcher from a pipe-separated list. Patterns that cannot be parsed raise SyntaxException.
 */
package com.raldevik.protocol.http.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class HostPatternTest {

  private static boolean matches(String pattern, String host) throws Exception {
    return HostPattern.parse(pattern).matches(HostMatcher.splitHostname(host));
  }

  @Test
  public void wildcardsStandForWholeSegments() throws Exception {
    // An asterisk stands for exactly one segment, so it matches localhost but not a three-segment
    // name.
    assertTrue(matches("*", "localhost"));
    assertFalse(matches("*", "www.example.com"));
    assertTrue(matches("*.example.com", "www.example.com"));
    assertFalse(matches("*.example.com", "a.b.example.com"));
    assertTrue(matches("128.*.*.*", "128.9.0.1"));
    assertFalse(matches("128.*.*.*", "129.9.0.1"));
    assertTrue(HostPattern.parse("128.*.*.*").isIpAddressPattern());
  }

  @Test
  public void leadingDotMatchesAnyNumberOfLeadingSegments() throws Exception {
    // A leading dot matches zero or more whole leading segments, so the bare domain matches but
    // badexample.com does not.
    assertTrue(matches(".example.com", "example.com"));
    assertTrue(matches(".example.com", "a.b.example.com"));
    assertFalse(matches(".example.com", "badexample.com"));
    assertFalse(matches(".example.com", "www.example.org"));
  }

  @Test
  public void segmentsMatchIgnoringCase() throws Exception {
    assertTrue(matches("WWW.Example.COM", "www.example.com"));
    assertTrue(matches(".EXAMPLE.com", "Host.example.COM"));
  }

  @Test
  public void propertyListSplitsOnPipes() throws Exception {
    // Spaces around entries are trimmed and the empty entry between the two pipes causes no error;
    // matching ignores case.
    HostMatcher matcher = HostMatcher.createFromProperty(" localhost |*.example.com||10.*.*.* ");
    assertTrue(matcher.matches("LOCALHOST"));
    assertTrue(matcher.matches("www.example.com"));
    assertTrue(matcher.matches("10.1.2.3"));
    assertFalse(matcher.matches("example.com"));
    assertFalse(matcher.matches("11.1.2.3"));
  }

  @Test
  public void malformedPatternsAreSyntaxErrors() throws Exception {
    // Empty text, a lone dot, empty segments and a space inside a segment are all refused.
    String[] bad = {"", ".", "a..b", ".example..com", "my host.com"};
    for (int i = 0; i < bad.length; i++) {
      try {
        HostPattern.parse(bad[i]);
        fail(bad[i]);
      }
      catch (HostPattern.SyntaxException expected) {
      }
    }
    try {
      // One bad entry makes the whole property list fail.
      HostMatcher.createFromProperty("localhost|a..b");
      fail();
    }
    catch (HostPattern.SyntaxException expected) {
    }
  }
}
