/*
 * Feeds Set-Cookie headers into a BasicHTTPCookieStore as if they came back from given URIs. It
 * then reads the Cookie header the store builds for other URIs, checking which cookies are kept,
 * which are matched and in what order.
 */
package com.raldevik.protocol.http.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raldevik.protocol.http.HTTP;
import com.raldevik.protocol.http.HTTPRequestMessage;

import java.net.URI;

import org.junit.Test;

public class CookieTest {

  private final BasicHTTPCookieStore store = new BasicHTTPCookieStore();

  private void set(String uri, String setCookie) throws Exception {
    HTTPRequestMessage resp = new HTTPRequestMessage();
    resp.setHeader(HTTP.Header.SET_COOKIE, setCookie);
    store.setCookies(URI.create(uri), resp);
  }

  private String cookieFor(String uri) {
    HTTPRequestMessage req = new HTTPRequestMessage();
    store.getCookies(URI.create(uri), req);
    return req.getHeader(HTTP.Header.COOKIE);
  }

  @Test
  public void domainIsCheckedWhenSetAndMatchedBySuffixWhenSent() throws Exception {
    set("http://www.example.com/", "a=1; Domain=example.com");
    set("http://x.www.example.com/", "b=2; Domain=.example.com");
    set("http://www.other.com/", "c=3; Domain=.example.com");
    set("http://www.example.com/", "d=4; Domain=.com");
    set("http://WWW.Example.COM./", "e=5");
    assertEquals("$Version=1; a=1; $Domain=.example.com; e=5", cookieFor("http://www.example.com/"));
    assertEquals("$Version=1; a=1; $Domain=.example.com", cookieFor("http://deep.sub.example.com/"));
    // example.com does not end with .example.com, and e is kept for its own host only.
    assertNull(cookieFor("http://example.com/"));
  }

  @Test
  public void pathAndSchemeSelectCookiesMostSpecificPathFirst() throws Exception {
    set("http://h.example.com/app/login", "n=root; Path=/");
    set("http://h.example.com/app/login", "n=old");
    set("http://h.example.com/app/login", "n=app");
    set("http://h.example.com/app/login", "x=1; Path=/other");
    set("https://h.example.com/app/login", "s=1; Secure; Path=/app");
    // n=old was replaced by n=app, both having the default path /app. The longer path comes first,
    // a default path is not echoed as $Path, and s=1 is Secure so it goes to https only.
    assertEquals("$Version=1; n=app; n=root; $Path=/", cookieFor("http://h.example.com/app/x"));
    assertEquals("$Version=1; n=app; n=root; $Path=/; s=1; $Path=/app", cookieFor("https://h.example.com/app/x"));
    // x=1 is missing even here because its path /other was not a prefix of the URI that set it.
    assertEquals("$Version=1; n=root; $Path=/", cookieFor("http://h.example.com/other"));
  }

  @Test
  public void setCookieAttributesGiveExpiryValueAndPath() throws Exception {
    HTTPRequestMessage resp = new HTTPRequestMessage();
    resp.setHeader(HTTP.Header.SET_COOKIE, "a=1; expires=Sun, 06-Nov-1994 08:49:37 GMT; Foo=bar,"
                   + " b=\"x y\"; Max-Age=3600; PATH=\"/p\", c=3");
    HTTPHeaderTokenizer ht = resp.getTokenizer(HTTP.Header.SET_COOKIE);
    URI uri = URI.create("http://h.example.com/p/q");

    HTTPCookie a = HTTPCookie.newCookie(uri, ht);
    // 784111777000 is the epoch milliseconds of the expires date; the unknown Foo attribute is
    // passed over.
    assertEquals(784111777000L, a.getExpires().m_time);
    ht.expectSep(',');
    long before = System.currentTimeMillis();
    HTTPCookie b = HTTPCookie.newCookie(uri, ht);
    // Max-Age counts 3600 seconds from the time of parsing, so taking them off must land between
    // the two clock readings.
    long set = b.getExpires().m_time - 3600 * 1000L;
    assertTrue(set >= before && set <= System.currentTimeMillis());
    assertEquals("\"x y\"", b.getValue());
    assertEquals("/p", b.getPath());
    ht.expectSep(',');
    HTTPCookie c = HTTPCookie.newCookie(uri, ht);
    assertTrue(c.getDiscard());
    // With no Path, the default is the request path up to and including its last slash.
    assertEquals("/p/", c.getPath());
    assertEquals(-1, ht.peekSep());
  }
}
