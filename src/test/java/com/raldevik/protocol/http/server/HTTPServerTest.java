/*
 * Starts an HTTPServer with a fresh EchoHandler on loopback before each test and stops it after.
 * Tests send requests either through HTTPRequest or as raw bytes on a half-closed socket, so
 * forbidden or malformed exchanges can be read byte for byte. The handler records its worker
 * thread and any body-read failure for the test thread to inspect.
 */
package com.raldevik.protocol.http.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.http.HTTP;
import com.raldevik.protocol.http.client.HTTPClient;
import com.raldevik.protocol.http.client.HTTPRequest;
import com.raldevik.protocol.http.client.HTTPResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HTTPServerTest {

  private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

  /**
   * Echoes method, resource and body; /fail throws an HTTPServerException, /nocontent sends a body
   * with 204. A failed body read is kept in failure.
   */
  static class EchoHandler extends HTTPHandler {
    /**
     * Written on a server worker thread and read by the test thread, hence volatile; worker stays
     * null until a request reaches this handler.
     */
    volatile Thread worker;
    volatile TransportException failure;

    public void handleRequest(HTTPServerRequest req, HTTPServerResponse rp)
        throws HTTPServerException, TransportException {
      worker = Thread.currentThread();
      if (req.getResource().getPath().equals("/fail")) {
        throw new HTTPServerException(409, "state clash", "try later");
      }
      if (req.getResource().getPath().equals("/nocontent")) {
        rp.setStatus(204);
        // A 204 response may not carry a body, so the server is expected to refuse this send with
        // a 500.
        rp.sendBytes("body".getBytes(StandardCharsets.UTF_8));
        return;
      }
      byte[] body;
      try {
        body = req.getBytes();
      }
      catch (TransportException ex) {
        // Kept before rethrowing so the test thread can see the failure from the server side.
        failure = ex;
        throw ex;
      }
      rp.setContentType("text/plain");
      rp.sendBytes((req.getRequestMethodString() + " " + req.getResource() + " "
                    + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
    }
  }

  private HTTPServer server;
  private EchoHandler handler;

  @Before
  public void start() throws Exception {
    server = new HTTPServer();
    server.bindNear(LOOPBACK, 0, false);
    handler = new EchoHandler();
    server.start(handler);
  }

  @After
  public void stop() {
    HTTPClient.tearDown();
    if (server != null) {
      server.stop();
    }
  }

  private static String text(HTTPResponse resp) throws TransportException {
    return new String(resp.getBytes(), StandardCharsets.UTF_8);
  }

  /** Sends raw bytes on a new connection and returns everything the server sends until it closes. */
  private String raw(String request) throws Exception {
    try (Socket s = new Socket(LOOPBACK, server.getURI().getPort())) {
      // A five-second read timeout makes a server that never closes the connection fail the test
      // instead of hanging it.
      s.setSoTimeout(5000);
      s.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
      // Half-closing tells the server that no more request bytes follow; the loop below then ends
      // only when the server closes its side.
      s.shutdownOutput();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      InputStream in = s.getInputStream();
      for (int c = in.read(); c >= 0; c = in.read()) {
        out.write(c);
      }
      // ISO-8859-1 maps each byte to one char, so string lengths equal byte counts, which the
      // Content-Length check relies on.
      return out.toString("ISO-8859-1");
    }
  }

  @Test
  public void bindNearMovesUpFromATakenPort() throws Exception {
    try (ServerSocket taken = new ServerSocket(0, 1, LOOPBACK)) {
      int port = taken.getLocalPort();
      HTTPServer other = new HTTPServer();
      try {
        // A plain bind on the held port must fail with BIND_ERROR, while bindNear on the same port
        // moves to a higher free one.
        other.bind(LOOPBACK, port, false);
        fail("bind on a taken port");
      }
      catch (TransportException expected) {
        assertEquals(MessageException.BIND_ERROR, expected.getReason());
      }
      int got = other.bindNear(LOOPBACK, port, false);
      assertTrue(got > port);
      assertEquals(URI.create("http://127.0.0.1:" + got + "/"), other.getURI());
      other.start(new HTTPHandler());
      other.stop();
    }
  }

  @Test
  public void servesGetPostAndOptionsThroughTheHandler() throws Exception {
    URI uri = server.getURI().resolve("/echo?q=1");
    // The echoed resource keeps its query string; GET and OPTIONS send no body, hence the trailing
    // space.
    assertEquals("GET /echo?q=1 ", text(new HTTPRequest().get(uri)));
    assertEquals("OPTIONS /echo?q=1 ", text(new HTTPRequest().options(uri)));

    HTTPRequest post = new HTTPRequest(HTTP.Method.POST, uri);
    post.setContentType("text/plain");
    HTTPResponse resp = post.sendBytes("a body".getBytes(StandardCharsets.UTF_8));
    assertEquals(200, resp.getStatus());
    assertEquals("text/plain", resp.getContentType());
    assertEquals("POST /echo?q=1 a body", text(resp));
  }

  @Test
  public void handlerExceptionGivesItsStatusAndTextInTheErrorPage() throws Exception {
    HTTPResponse resp = new HTTPRequest().get(server.getURI().resolve("/fail"));
    assertEquals(409, resp.getStatus());
    assertEquals("Conflict", resp.getStatusText());
    String page = text(resp);
    // The error page carries the status in its title, the exception's message, and its second
    // string in a paragraph.
    assertTrue(page, page.contains("<title>409 Conflict</title>"));
    assertTrue(page, page.contains("state clash"));
    assertTrue(page, page.contains("<p>try later</p>"));
  }

  @Test
  public void bodyForbiddenByStatusGivesA500WithItsOwnLength() throws Exception {
    String reply = raw("GET /nocontent HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
    assertTrue(reply, reply.startsWith("HTTP/1.1 500 "));
    // The body is everything after the first blank line, and Content-Length must equal its length,
    // so the 500 page is framed by its own size.
    String body = reply.substring(reply.indexOf("\r\n\r\n") + 4);
    assertTrue(reply, reply.contains("\r\nContent-Length: " + body.length() + "\r\n"));
  }

  @Test
  public void bodyCutShortReachesTheHandlerAsTransportException() throws Exception {
    // The request promises 10 body bytes but sends 3 before the half-close, so the handler's
    // getBytes fails.
    raw("POST /echo HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 10\r\n\r\nabc");
    // the connection is closed before the exception reaches the handler
    for (int i = 0; i < 500 && handler.failure == null; i++) {
      Thread.sleep(10);
    }
    assertTrue(handler.failure != null);
  }

  @Test
  public void unknownMethodGets405WithAllow() throws Exception {
    String reply = raw("BREW /pot HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
    assertTrue(reply, reply.startsWith("HTTP/1.1 405 Method Not Allowed\r\n"));
    assertTrue(reply, reply.contains("\r\nAllow: " + HTTP.Method.getServerMethodsString() + "\r\n"));
    assertTrue(reply, reply.contains("\r\nConnection: close\r\n"));
    // The 405 is produced before dispatch, so the handler never runs and worker stays null.
    assertEquals(null, handler.worker);
  }

  @Test
  public void stopEndsListenerAndWorkers() throws Exception {
    assertEquals("GET / ", text(new HTTPRequest().get(server.getURI())));
    Thread worker = handler.worker;
    // The worker is still alive after the response has been read, so workers outlive a single
    // request.
    assertTrue(worker.isAlive());
    URI uri = server.getURI();

    HTTPClient.tearDown();
    server.stop();
    // Cleared so the @After method does not stop the server a second time.
    server = null;
    // Checked right after stop returns, so stop must wait for the workers to end.
    assertFalse(worker.isAlive());
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      assertFalse(t.getName(), t.getName().equals("HTTPListener {" + uri + "}"));
    }
    try (Socket s = new Socket(LOOPBACK, uri.getPort())) {
      fail("listener still accepts");
    }
    catch (ConnectException expected) {
    }
  }

  @Test
  public void listenerThatEndsOnItsOwnClosesItsSocket() throws Exception {
    HTTPListener listener = server.m_listener;
    listener.m_keepGoing = false;
    // wakes the accept, unless the thread has already seen the flag and closed the socket
    try {
      new Socket(LOOPBACK, server.getURI().getPort()).close();
    }
    catch (ConnectException closed) {
    }
    listener.m_thread.join(5000);
    // Once the thread has ended, its server socket must be closed even though stop was never
    // called.
    assertTrue(listener.m_server.isClosed());
  }
}
