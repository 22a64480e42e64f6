/*
 * Reads header values through HTTPHeaderTokenizer the way callers do. Comma lists are read element
 * by element or whole, and parameter lists as tokens, separators and words, where quoted strings
 * may hide separators.
 */
package com.raldevik.protocol.http.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldevik.protocol.header.HeaderParseException;
import com.raldevik.protocol.http.HTTP;
import com.raldevik.protocol.http.HTTPRequestMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class HTTPHeaderTokenizerTest {

  private static HTTPHeaderTokenizer tokenizer(int header, String value) {
    HTTPRequestMessage msg = new HTTPRequestMessage();
    msg.setHeader(header, value);
    return msg.getTokenizer(header);
  }

  @Test
  public void readsListsAsServerAndClientDo() throws Exception {
    // HTTPServerRequest and HTTPClientContext read Connection token by token, Upgrade as a list.
    HTTPHeaderTokenizer ht = tokenizer(HTTP.Header.CONNECTION, " Keep-Alive ,close");
    List tokens = new ArrayList();
    // listNext moves to the next element and turns false once the value is used up.
    while (ht.listNext()) {
      tokens.add(ht.expectToken().getLexeme());
    }
    assertEquals(Arrays.asList("Keep-Alive", "close"), tokens);
    // a list that starts with a comma moves on past it
    ht = tokenizer(HTTP.Header.CONNECTION, ",close");
    assertTrue(ht.listNext());
    assertEquals("close", ht.expectToken().getLexeme());
    assertFalse(ht.listNext());
    assertEquals(Arrays.asList("TLS/1.0", "HTTP/1.1"),
                 tokenizer(HTTP.Header.UPGRADE, "TLS/1.0 , HTTP/1.1").readList());
  }

  @Test
  public void readsParametersWithQuotedStrings() throws Exception {
    // The quoted value holds a semicolon, a comma and backslash-escaped quotes, none of which end
    // the word.
    HTTPHeaderTokenizer ht = tokenizer(HTTP.Header.CONTENT_TYPE,
                                       "form-data; name=\"a;b, \\\"c\\\"\" ; size=10");
    assertEquals("form-data", ht.expectToken().getLexeme());
    ht.expectSep(';');
    assertEquals("name", ht.expectToken().getLexeme());
    ht.expectSep('=');
    // getLexemeUnquoted drops the surrounding quotes and the escaping backslashes.
    assertEquals("a;b, \"c\"", ht.expectWord().getLexemeUnquoted());
    ht.expectSep(';');
    assertEquals("size", ht.expectToken().getLexeme());
    ht.expectSep('=');
    assertEquals(10, ht.getNonNegativeInteger("size", ht.expectWord().getLexeme()));
    // Nothing may be left after the last parameter.
    ht.expectEOF();
  }

  @Test
  public void unclosedQuotedStringIsAnError() throws Exception {
    HTTPHeaderTokenizer ht = tokenizer(HTTP.Header.CONTENT_TYPE, "name=\"open; size=10");
    ht.expectToken().expectSep('=');
    try {
      // The opening quote is never closed, so reading the word must fail rather than run on to the
      // end.
      ht.expectWord();
      fail();
    }
    catch (HeaderParseException expected) {
    }
  }
}
