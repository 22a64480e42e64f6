package com.raldevik.protocol.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldevik.protocol.BasicUserPassword;
import com.raldevik.protocol.header.HeaderTable;

import java.net.URI;

import org.junit.Test;

public class HTTPTest {

  @Test
  public void basicAuthIsBase64OfUserColonPassword() {
    // RFC 7617 section 2
    assertEquals("Basic QWxhZGRpbjpvcGVuIHNlc2FtZQ==",
                 HTTP.makeBasicAuth(new BasicUserPassword("Aladdin", "open sesame")));
  }

  @Test
  public void requestPathAndHostFollowTheUri() throws Exception {
    URI bare = new URI("http://example.com");
    assertEquals("/", HTTP.makeRequestPath(bare, HTTP.Method.GET, false));
    assertEquals("example.com", HTTP.makeHostHeader(bare));

    URI full = new URI("http://example.com:8080/a%20b?x=1&y=%2F#frag");
    assertEquals("/a%20b?x=1&y=%2F", HTTP.makeRequestPath(full, HTTP.Method.GET, false));
    assertEquals("example.com:8080", HTTP.makeHostHeader(full));
    assertEquals("http://example.com:8080/a%20b?x=1&y=%2F",
                 HTTP.makeRequestPath(full, HTTP.Method.GET, true));

    URI secure = new URI("https://example.com:443/p");
    assertEquals("example.com", HTTP.makeHostHeader(secure));
    assertEquals("example.com:443",
                 HTTP.makeRequestPath(new URI("https://example.com/p"), HTTP.Method.CONNECT, true));
  }

  @Test
  public void hopByHopHeadersAreThoseOfRfc7230() {
    HeaderTable table = HTTP.Header.getTable();
    String[] hop = {"Connection", "Keep-Alive", "Proxy-Authenticate", "Proxy-Authorization",
                    "TE", "Trailer", "Transfer-Encoding", "Upgrade"};
    for (int i = 0; i < hop.length; i++) {
      assertTrue(hop[i], HTTP.Header.isHopByHop(table.getNumber(hop[i])));
    }
    assertFalse(HTTP.Header.isHopByHop(HTTP.Header.CONTENT_LENGTH));
    assertFalse(HTTP.Header.isHopByHop(HTTP.Header.HOST));
  }

  @Test
  public void statusMessageAndClass() {
    assertEquals("Not Found", HTTP.Status.getMessage(404));
    assertEquals("505 HTTP Version Not Supported", HTTP.Status.getLongDescription(505));
    assertEquals(400, HTTP.Status.classOf(404));
  }

  @Test
  public void methodNameAndNumberRoundTrip() {
    // the numbers callers pass as literals
    assertEquals("CONNECT", HTTP.Method.getName(0));
    assertEquals("GET", HTTP.Method.getName(2));
    assertEquals("HEAD", HTTP.Method.getName(3));
    assertEquals("OPTIONS", HTTP.Method.getName(4));
    for (int i = 0; i < 8; i++) {
      assertEquals(i, HTTP.Method.getNumber(HTTP.Method.getName(i)));
    }
    assertEquals(-1, HTTP.Method.getNumber("get"));
  }
}
