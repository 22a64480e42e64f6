package com.raldevik.protocol.header;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldevik.protocol.http.HTTP;
import com.raldevik.protocol.http.HTTPRequestMessage;
import com.raldevik.protocol.net.ConnectionInputStream;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HeaderParserTest {

  @Test
  public void headerNameWithoutColonNamesTheBadChar() throws Exception {
    HeaderParser parser = new HeaderParser("HTTP", new ConnectionInputStream(
        new ByteArrayInputStream("Host\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1))));
    assertTrue(parser.hasMoreHeaders());
    try {
      parser.getHeaderName();
      fail();
    }
    catch (HeaderParseException ex) {
      // The exception puts its reason in front of the parser's text.
      assertTrue(ex.getMessage(),
                 ex.getMessage().endsWith(": Invalid HTTP header name: expected ':', but got '\\r'"));
    }
  }

  @Test
  public void foldedAndRepeatedHeadersAreJoinedIntoTheMessage() throws Exception {
    HeaderParser parser = new HeaderParser("HTTP", new ConnectionInputStream(new ByteArrayInputStream(
        ("Set-Cookie: a=1\r\nX-Thing:  v \t\r\nset-cookie: b=2;\r\n\t Path=/p\r\n\r\nbody")
            .getBytes(StandardCharsets.ISO_8859_1))));
    HTTPRequestMessage msg = new HTTPRequestMessage();
    parser.parseAllHeaders(msg);
    assertEquals("a=1, b=2; Path=/p", msg.getHeader(HTTP.Header.SET_COOKIE));
    assertEquals("v", msg.getUnregisteredHeaders().get("X-Thing"));
    assertEquals('b', parser.getInputStream().read());
    // a message cleared for reuse keeps none of them
    msg.clear();
    assertEquals(null, msg.getHeader(HTTP.Header.SET_COOKIE));
    assertEquals(0, msg.getUnRegisteredHeadersCount());
  }

  @Test
  public void numberAtTheEndLeavesTheEnd() throws Exception {
    HeaderParser parser = new HeaderParser("HTTP", new ConnectionInputStream(
        new ByteArrayInputStream("42".getBytes(StandardCharsets.ISO_8859_1))));
    assertEquals(42, parser.getNonNegativeInteger());
    assertTrue(parser.isEOF());
  }

  @Test
  public void unknownHeaderNumberIsNoHeader() {
    HeaderTable table = HTTP.Header.getTable();
    int unknown = table.getNumber("X-Unknown");
    assertEquals(-1, unknown);
    assertNull(table.getName(unknown));
    assertEquals(-1, table.getHeaderControl(unknown));
    assertFalse(table.isHopByHop(unknown));
  }
}
