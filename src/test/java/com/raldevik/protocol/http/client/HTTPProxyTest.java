package com.raldevik.protocol.http.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.http.server.HTTPHandler;
import com.raldevik.protocol.http.server.HTTPServer;
import com.raldevik.protocol.http.server.HTTPServerRequest;
import com.raldevik.protocol.http.server.HTTPServerResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HTTPProxyTest {

  private static final String[] SETTINGS = {"host", "port", "user", "password", "nonProxyHosts"};
  private static final String PREFIX = "com.raldevik.net.http.client.proxy.";

  private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
  private HTTPServer server;
  private ServerSocket proxy;

  /** Forwards one request per connection in origin form and records what the client sent. */
  private void forward(Socket client) throws Exception {
    BufferedReader in = new BufferedReader(
        new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
    String line = in.readLine();
    if (line == null) {
      return;
    }
    seen.add(line);
    String[] parts = line.split(" ");
    URI target = new URI(parts[1]);
    StringBuilder head = new StringBuilder(parts[0] + " " + target.getRawPath() + " " + parts[2] + "\r\n");
    while ((line = in.readLine()).length() > 0) {
      String name = line.substring(0, line.indexOf(':'));
      if (name.equalsIgnoreCase("Proxy-Authorization")) {
        seen.add(line);
      } else if (!name.equalsIgnoreCase("Connection")) {
        head.append(line).append("\r\n");
      }
    }
    head.append("Connection: close\r\n\r\n");
    try (Socket origin = new Socket(target.getHost(), target.getPort())) {
      origin.getOutputStream().write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
      origin.getInputStream().transferTo(client.getOutputStream());
    }
  }

  @Before
  public void setUp() throws Exception {
    server = new HTTPServer();
    server.bind(InetAddress.getByName("127.0.0.1"), 0, false);
    server.start(new HTTPHandler() {
      public void handleRequest(HTTPServerRequest req, HTTPServerResponse rp) throws TransportException {
        rp.sendBytes((req.getRequestMethodString() + " " + req.getResource()).getBytes());
      }
    });
    proxy = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
    Thread accept = new Thread(() -> {
      while (true) {
        try (Socket client = proxy.accept()) {
          forward(client);
        }
        catch (Exception ex) {
          if (proxy.isClosed()) {
            return;
          }
        }
      }
    });
    accept.setDaemon(true);
    accept.start();
    String[] values = {"127.0.0.1", "" + proxy.getLocalPort(), "Aladdin", "open sesame", "LOCALHOST|*.example.com"};
    for (int i = 0; i < SETTINGS.length; i++) {
      System.setProperty(PREFIX + SETTINGS[i], values[i]);
    }
    HTTPClientConfig.resetDefault();
  }

  @After
  public void tearDown() throws Exception {
    HTTPClient.tearDown();
    for (int i = 0; i < SETTINGS.length; i++) {
      System.clearProperty(PREFIX + SETTINGS[i]);
    }
    HTTPClientConfig.resetDefault();
    assertNull(HTTPClientConfig.getDefaultConfig().getProxy());
    proxy.close();
    server.stop();
  }

  @Test
  public void requestsGoThroughTheProxyUnlessTheHostIsExcluded() throws Exception {
    int port = server.getURI().getPort();
    URI proxied = new URI("http://127.0.0.1:" + port + "/a");
    assertEquals("GET /a", new String(new HTTPRequest().get(proxied).getBytes()));
    assertEquals(Arrays.asList("GET " + proxied + " HTTP/1.1",
                               "Proxy-Authorization: Basic QWxhZGRpbjpvcGVuIHNlc2FtZQ=="), seen);
    // a copy of the configuration keeps its proxy
    HTTPClientConfig copy = new HTTPClientConfig(HTTPClientConfig.getDefaultConfig());
    new HTTPRequest(new HTTPClientContext(copy, new HTTPSession())).get(proxied).getBytes();
    assertEquals(4, seen.size());

    URI direct = new URI("http://localhost:" + port + "/b");
    assertEquals("GET /b", new String(new HTTPRequest().get(direct).getBytes()));
    assertEquals(4, seen.size());
  }
}
