/*
 * Runs a real HTTPServer on loopback and drives it through HTTPRequest objects bound to an
 * HTTPSession. It checks that a cookie set by one response is sent back on later requests only
 * where its path and session allow.
 */
package com.raldevik.protocol.http.client;

import static org.junit.Assert.assertEquals;

import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.http.HTTP;
import com.raldevik.protocol.http.server.HTTPHandler;
import com.raldevik.protocol.http.server.HTTPServer;
import com.raldevik.protocol.http.server.HTTPServerException;
import com.raldevik.protocol.http.server.HTTPServerRequest;
import com.raldevik.protocol.http.server.HTTPServerResponse;

import java.net.InetAddress;

import org.junit.Test;

public class HTTPSessionTest {

  /** Sets a cookie on /app/login and answers every request with the Cookie header it got. */
  static class CookieHandler extends HTTPHandler {
    public void handleRequest(HTTPServerRequest req, HTTPServerResponse rp)
        throws HTTPServerException, TransportException {
      if (req.getResource().getPath().equals("/app/login")) {
        rp.setHeader(HTTP.Header.SET_COOKIE, "sid=42; Path=/app");
      }
      // String.valueOf turns a missing Cookie header into the text "null", which the assertions
      // compare against.
      rp.sendBytes(String.valueOf(req.getHeader(HTTP.Header.COOKIE)).getBytes());
    }
  }

  private static String get(HTTPSession session, HTTPServer server, String path) throws Exception {
    HTTPRequest req = new HTTPRequest(session, HTTP.Method.getNumber("GET"), server.getURI().resolve(path));
    return new String(req.send().getBytes());
  }

  @Test
  public void sessionSendsBackTheCookieTheServerSet() throws Exception {
    HTTPServer server = new HTTPServer();
    server.bindNear(InetAddress.getByName("127.0.0.1"), 18280, false);
    server.start(new CookieHandler());
    try {
      HTTPSession session = new HTTPSession();
      // The login request carries no cookie yet; its response sets sid with Path=/app.
      assertEquals("null", get(session, server, "/app/login"));
      assertEquals("$Version=1; sid=42; $Path=/app", get(session, server, "/app/page"));
      // /other lies outside the cookie's path, and a new session has none of the first session's
      // cookies.
      assertEquals("null", get(session, server, "/other"));
      assertEquals("null", get(new HTTPSession(), server, "/app/page"));
    }
    finally {
      // Client state is torn down before the server stops, in the same order as
      // HTTPServerTest.stop.
      HTTPClient.tearDown();
      server.stop();
    }
  }
}
