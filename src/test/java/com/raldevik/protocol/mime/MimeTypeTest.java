/*
 * Parses MIME types with parameters, compares them and writes them back. It also checks how a
 * message derives its charset from Content-Type, with loose parsing set against strict.
 */
package com.raldevik.protocol.mime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldevik.protocol.http.HTTPRequestMessage;

import org.junit.Test;

public class MimeTypeTest {

  @Test
  public void parsesQuotedParametersAndWritesThemBack() throws Exception {
    // Spaces, mixed case, a quoted value with escaped quotes and a semicolon inside quotes are all
    // accepted.
    MimeType mt = new MimeType(" Text/HTML ; Charset=\"UTF-8\";title=\"\\\"a\\\" b;c\"; q=0.5");
    assertTrue(mt.isType("text", "html"));
    assertEquals("UTF-8", mt.getParam("CHARSET"));
    assertEquals("\"a\" b;c", mt.getParam("title"));
    // Type and parameter names come out lower case and values keep their case; a value is quoted
    // again only when it needs it, as title does.
    assertEquals("text/html; charset=UTF-8; title=\"\\\"a\\\" b;c\"; q=0.5", mt.toString());
    assertEquals(mt, new MimeType(mt.toString()));
  }

  @Test
  public void matchesIgnoringCaseOfNamesAndOrderOfParameters() throws Exception {
    MimeType atom = new MimeType("Application/Atom+XML; a=1; B=2");
    // Parameter order does not matter for equals or hashCode, but a missing parameter does.
    assertEquals(new MimeType("application/atom+xml;b=2;a=1"), atom);
    assertEquals(new MimeType("application/atom+xml;b=2;a=1").hashCode(), atom.hashCode());
    assertFalse(new MimeType("application/atom+xml; a=1").equals(atom));
    assertTrue(MimeHelper.isXML(atom));
    assertTrue(MimeHelper.isText(new MimeType("application/json")));
    assertFalse(MimeHelper.isXML(new MimeType("application/json")));
    assertFalse(MimeHelper.isText(new MimeType("image/png")));
    assertTrue(MimeHelper.isMultipart(new MimeType("Multipart/Related; type=\"application/xop+xml\"")));
  }

  @Test
  public void reusingTheSharedDefaultLeavesItAlone() throws Exception {
    // Whatever reuseOrDefault hands back for nothing, reusing it for text/plain must leave
    // DEFAULT_MIME_TYPE as application/octet-stream.
    MimeType reused = MimeType.reuseOrDefault(null, null);
    assertEquals("text/plain", MimeType.reuseOrDefault(reused, "text/plain").toString());
    assertEquals("application/octet-stream", MimeType.DEFAULT_MIME_TYPE.toString());
  }

  @Test
  public void messagesDeriveTheCharsetLooseParsingSkipsWhatStrictRejects() throws Exception {
    HTTPRequestMessage msg = new HTTPRequestMessage();
    msg.setContentType("Text/Plain");
    // A text type with no charset yields US-ASCII, and a non-text type yields null.
    assertEquals("US-ASCII", msg.deriveContentEncoding());
    msg.setContentType("text/xml junk; charset=\"utf-8\"");
    // Loose parsing steps over the stray junk word and still finds the charset, while strict
    // parsing rejects the same text.
    assertEquals("utf-8", msg.deriveContentEncoding());
    msg.setContentType("application/octet-stream");
    assertNull(msg.deriveContentEncoding());
    try {
      new MimeType("text/xml junk; charset=utf-8", MimeType.Parse.STRICT);
      fail();
    }
    catch (MimeTypeFormatException expected) {
    }
  }
}
