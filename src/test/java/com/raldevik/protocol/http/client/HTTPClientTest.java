package com.raldevik.protocol.http.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldevik.protocol.BasicUserPassword;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.http.HTTP;
import com.raldevik.protocol.http.server.HTTPHandler;
import com.raldevik.protocol.http.server.HTTPServerException;
import com.raldevik.protocol.http.server.HTTPServerRequest;
import com.raldevik.protocol.http.server.HTTPServerResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HTTPClientTest {

  private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

  private static com.raldevik.protocol.http.server.HTTPServer server;

  /**
   * Answers /old with a redirect to /new and /loop with one to itself; otherwise echoes the
   * client's port and Authorization.
   */
  static class Handler extends HTTPHandler {
    public void handleRequest(HTTPServerRequest req, HTTPServerResponse rp)
        throws HTTPServerException, TransportException {
      String path = req.getResource().getPath();
      if (path.equals("/old") || path.equals("/loop")) {
        rp.setStatus(302);
        rp.setHeader(HTTP.Header.LOCATION, path.equals("/old") ? "/new" : "/loop");
        rp.sendBytes(new byte[0]);
        return;
      }
      String port = req.getAuthority().substring(req.getAuthority().lastIndexOf(':') + 1);
      rp.setContentType("text/plain");
      rp.sendBytes((path + " " + port + " " + req.getHeader(HTTP.Header.AUTHORIZATION))
                   .getBytes(StandardCharsets.UTF_8));
    }
  }

  @BeforeClass
  public static void start() throws Exception {
    server = new com.raldevik.protocol.http.server.HTTPServer();
    server.bindNear(LOOPBACK, 0, false);
    server.start(new Handler());
  }

  @AfterClass
  public static void stop() {
    HTTPClient.tearDown();
    server.stop();
  }

  private static String text(HTTPResponse resp) throws TransportException {
    return new String(resp.getBytes(), StandardCharsets.UTF_8);
  }

  private static String[] echo(HTTPResponse resp) throws TransportException {
    return text(resp).split(" ");
  }

  /**
   * A raw peer that answers each accepted connection with the next canned response, then closes
   * it; it records each request (head and Content-Length body).
   */
  static class Peer extends Thread {
    final ServerSocket socket;
    final String[] replies;
    final List<String> requests = new ArrayList<String>();

    Peer(String... replies) throws Exception {
      socket = new ServerSocket(0, 10, LOOPBACK);
      this.replies = replies;
      setDaemon(true);
      start();
    }

    URI uri(String path) {
      return URI.create("http://127.0.0.1:" + socket.getLocalPort() + path);
    }

    public void run() {
      try {
        for (String reply : replies) {
          try (Socket s = socket.accept()) {
            InputStream in = s.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
              head.write(in.read());
            }
            String request = head.toString("ISO-8859-1");
            int at = request.indexOf("Content-Length: ");
            if (at >= 0) {
              int length = Integer.parseInt(request.substring(at + 16, request.indexOf('\r', at)));
              for (int i = 0; i < length; i++) {
                request += (char) in.read();
              }
            }
            synchronized (requests) {
              requests.add(request);
            }
            s.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
          }
        }
        socket.close();
      }
      catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }
  }

  @Test
  public void requestsReadLengthChunkedAndEofBodies() throws Exception {
    Peer peer = new Peer(
        "HTTP/1.1 200 OK\r\nContent-Length: 6\r\nConnection: close\r\n\r\nsized!",
        "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n"
        + "5;x=1\r\nchunk\r\nA\r\ned-body-10\r\n0\r\n\r\n",
        "HTTP/1.1 201 Created\r\nContent-Type: text/plain\r\nConnection: close\r\n\r\nto the end",
        "HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n");
    assertEquals("sized!", text(new HTTPRequest().get(peer.uri("/a"))));
    assertEquals("chunked-body-10", text(new HTTPRequest().options(peer.uri("/b"))));

    HTTPRequest post = new HTTPRequest(HTTP.Method.POST, peer.uri("/c"));
    post.setContentType("text/plain");
    HTTPResponse resp = post.sendBytes("posted".getBytes(StandardCharsets.UTF_8));
    assertEquals(201, resp.getStatus());
    assertEquals("to the end", text(resp));

    HTTPResponse deleted = new HTTPRequest(HTTP.Method.DELETE, peer.uri("/d")).send();
    assertEquals(204, deleted.getStatus());
    assertEquals(0, deleted.getBytes().length);

    peer.join(5000);
    assertTrue(peer.requests.get(0), peer.requests.get(0).startsWith("GET /a HTTP/1.1\r\n"));
    assertTrue(peer.requests.get(1), peer.requests.get(1).startsWith("OPTIONS /b HTTP/1.1\r\n"));
    String sent = peer.requests.get(2);
    assertTrue(sent, sent.startsWith("POST /c HTTP/1.1\r\n"));
    assertTrue(sent, sent.contains("\r\nContent-Length: 6\r\n"));
    assertTrue(sent, sent.endsWith("\r\n\r\nposted"));
    assertTrue(peer.requests.get(3), peer.requests.get(3).startsWith("DELETE /d HTTP/1.1\r\n"));
  }

  @Test
  public void keptAliveConnectionIsReusedFromThePool() throws Exception {
    URI uri = server.getURI().resolve("/pool");
    // The server record learns keep-alive from its first response, so only later ones are pooled.
    echo(new HTTPRequest().get(uri));
    String second = echo(new HTTPRequest().get(uri))[1];
    assertEquals(second, echo(new HTTPRequest().get(uri))[1]);
  }

  @Test
  public void readTimeoutFromTheConfigEndsASilentRequest() throws Exception {
    try (ServerSocket silent = new ServerSocket(0, 1, LOOPBACK)) {
      HTTPClientConfig config = new HTTPClientConfig(HTTPClientConfig.getDefaultConfig());
      config.setReadTimeout(200);
      HTTPRequest req = new HTTPRequest(new HTTPClientContext(config, new HTTPSession()));
      long begin = System.currentTimeMillis();
      try {
        req.get(URI.create("http://127.0.0.1:" + silent.getLocalPort() + "/"));
        fail("no response expected");
      }
      catch (TransportException expected) {
        assertEquals(MessageException.TIMEOUT, expected.getReason());
      }
      assertTrue(System.currentTimeMillis() - begin < 5000);
    }
  }

  @Test
  public void redirectsAreFollowedAsConfigured() throws Exception {
    URI old = server.getURI().resolve("/old");
    HTTPRequest req = new HTTPRequest();
    assertEquals("/new", echo(req.get(old))[0]);
    assertEquals(server.getURI().resolve("/new"), req.getClientContext().getTargetResource());

    HTTPClientConfig config = new HTTPClientConfig(HTTPClientConfig.getDefaultConfig());
    config.setFollowRedirects(false);
    HTTPRequest stay = new HTTPRequest(new HTTPClientContext(config, new HTTPSession()));
    HTTPResponse resp = stay.get(old);
    assertEquals(302, resp.getStatus());
    assertEquals("/new", resp.getHeader(HTTP.Header.LOCATION));
    resp.discardBytes();
    assertEquals(old, stay.getClientContext().getTargetResource());

    try {
      new HTTPRequest().get(server.getURI().resolve("/loop"));
      fail("a redirect loop must end");
    }
    catch (TransportException expected) {
      assertEquals(MessageException.TRANSPORT_ERROR, expected.getReason());
    }
  }

  @Test
  public void plainAndSecureRequestsToOneHostGetTheirOwnServer() throws Exception {
    HTTPClientConfig config = new HTTPClientConfig(HTTPClientConfig.getDefaultConfig());
    HTTPOriginServer plain = config.getServer(URI.create("http://example.invalid/"));
    HTTPOriginServer secure = config.getServer(URI.create("https://example.invalid/"));
    assertEquals("https", secure.getURI().getScheme());
    assertEquals(plain, config.getServer(URI.create("http://example.invalid/other")));
  }

  @Test
  public void basicCredentialsReachTheServer() throws Exception {
    HTTPRequest req = new HTTPRequest(HTTP.Method.GET, server.getURI().resolve("/auth"));
    req.setAuthorization(new BasicUserPassword("Aladdin", "open sesame"));
    String seen = text(req.send());
    assertTrue(seen, seen.endsWith(" Basic QWxhZGRpbjpvcGVuIHNlc2FtZQ=="));
  }

  @Test
  public void isAvailableTellsARunningServerFromAClosedPort() throws Exception {
    assertTrue(HTTPClient.isAvailable(server.getURI()));
    ServerSocket closed = new ServerSocket(0, 1, LOOPBACK);
    closed.close();
    assertFalse(HTTPClient.isAvailable(URI.create("http://127.0.0.1:" + closed.getLocalPort() + "/")));
  }
}
