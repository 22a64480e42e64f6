package com.raldevik.protocol.header;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
}
