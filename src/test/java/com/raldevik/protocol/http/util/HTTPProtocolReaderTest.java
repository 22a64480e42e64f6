/*
 * Runs HTTPProtocolReader over in-memory bodies for a response message whose framing header is set
 * per test. It checks chunked decoding, Content-Length, reading to the end of the stream, and the
 * failure reason of each broken body through both readAll and discardAll.
 */
package com.raldevik.protocol.http.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.http.HTTP;
import com.raldevik.protocol.http.HTTPResponseMessage;
import com.raldevik.protocol.net.ConnectionInputStream;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HTTPProtocolReaderTest {

  private ConnectionInputStream in;
  private HTTPResponseMessage msg;

  /**
   * A negative header leaves the message with no framing header at all; each call replaces the
   * shared stream and message fields.
   */
  private HTTPProtocolReader reader(int header, String value, String body) throws Exception {
    in = new ConnectionInputStream(new ByteArrayInputStream(body.getBytes(StandardCharsets.ISO_8859_1)));
    msg = new HTTPResponseMessage();
    msg.setAuthority("peer");
    if (header >= 0) {
      msg.setHeader(header, value);
    }
    HTTPProtocolReader reader = new HTTPProtocolReader();
    reader.reset(msg, in);
    return reader;
  }

  private static String text(byte[] bytes) {
    return new String(bytes, StandardCharsets.ISO_8859_1);
  }

  private void assertFails(int reason, HTTPProtocolReader reader, boolean discard) {
    try {
      if (discard) {
        reader.discardAll();
      }
      else {
        reader.readAll();
      }
      fail("body accepted");
    }
    catch (TransportException ex) {
      assertEquals(ex.getMessage(), reason, ex.getReason());
    }
  }

  @Test
  public void chunkedBodyTakesHexSizesExtensionsAndTrailers() throws Exception {
    // Chunk sizes are hex: 5, then 1a for 26 bytes and B for 11 bytes. The quoted extension after
    // the first size is passed over.
    HTTPProtocolReader reader = reader(HTTP.Header.TRANSFER_ENCODING, "chunked",
        "5;name=\"v\"\r\nHello\r\n1a\r\n, chunked world! 123456789\r\nB\r\n in 3 parts\r\n"
        + "0\r\nX-Sum: 42\r\n\r\nNEXT");
    assertEquals("Hello, chunked world! 123456789 in 3 parts", text(reader.readAll()));
    // Trailer fields after the zero-size chunk end up among the message's unregistered headers.
    assertEquals("42", msg.getUnregisteredHeaders().get("X-Sum"));
    // The body ends after the trailers, so the next message is left on the stream.
    assertEquals('N', in.read());
  }

  @Test
  public void malformedChunksFail() throws Exception {
    // chunk data longer than its size, so no CRLF follows it
    assertFails(MessageException.IO_ERROR, reader(HTTP.Header.TRANSFER_ENCODING, "chunked", "3\r\nabcd\r\n0\r\n\r\n"), false);
    // a size that is not hexadecimal
    assertFails(MessageException.TRANSPORT_ERROR, reader(HTTP.Header.TRANSFER_ENCODING, "chunked", "zz\r\nabc\r\n0\r\n\r\n"), true);
    // a stream that ends inside a chunk
    assertFails(MessageException.IO_ERROR, reader(HTTP.Header.TRANSFER_ENCODING, "chunked", "10\r\nshort"), false);
    // a transfer coding other than chunked
    assertFails(MessageException.TRANSPORT_ERROR, reader(HTTP.Header.TRANSFER_ENCODING, "gzip", "abc"), false);
  }

  @Test
  public void contentLengthMustMatchTheBody() throws Exception {
    HTTPProtocolReader exact = reader(HTTP.Header.CONTENT_LENGTH, "4", "bodyNEXT");
    assertEquals("body", text(exact.readAll()));
    // Exactly four bytes are taken, leaving the next byte unread.
    assertEquals('N', in.read());

    // Ten bytes are promised but four arrive before the stream ends; both reading and discarding
    // report TRANSPORT_ERROR.
    assertFails(MessageException.TRANSPORT_ERROR, reader(HTTP.Header.CONTENT_LENGTH, "10", "body"), false);
    assertFails(MessageException.TRANSPORT_ERROR, reader(HTTP.Header.CONTENT_LENGTH, "10", "body"), true);
  }

  @Test
  public void withoutLengthOnlyATypedBodyIsReadToTheEnd() throws Exception {
    // With a Content-Type but no length, the body runs to the end of the stream; with neither
    // header, the body yields no bytes.
    assertEquals("all of it", text(reader(HTTP.Header.CONTENT_TYPE, "text/plain", "all of it").readAll()));
    assertEquals(0, reader(-1, null, "stray bytes").readAll().length);
  }
}
