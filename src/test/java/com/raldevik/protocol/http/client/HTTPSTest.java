package com.raldevik.protocol.http.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.http.server.HTTPHandler;
import com.raldevik.protocol.http.server.HTTPServer;
import com.raldevik.protocol.http.server.HTTPServerRequest;
import com.raldevik.protocol.http.server.HTTPServerResponse;
import com.raldevik.protocol.http.util.SSLTrustManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server and the TLS upgrade take their keys from the default SSL context, which each test
 * sets from a key store made here. SSL defaults are per JVM and SSLTrustManager's factory cannot
 * be put back, so this class runs in a JVM of its own (surefire reuseForks=false).
 */
public class HTTPSTest {

  private static final char[] PASSWORD = "changeit".toCharArray();
  private static KeyStore keys;
  private static KeyStore elsewhere;

  private final SSLContext previous;
  private final SSLSocketFactory previousHttps = HttpsURLConnection.getDefaultSSLSocketFactory();
  private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
  private final HTTPServer server = new HTTPServer();

  public HTTPSTest() throws Exception {
    previous = SSLContext.getDefault();
  }

  @BeforeClass
  public static void makeKeyStores() throws Exception {
    keys = makeKeyStore("ip:127.0.0.1");
    elsewhere = makeKeyStore("dns:elsewhere.invalid");
  }

  /** A key store with a key for the server named by san. */
  private static KeyStore makeKeyStore(String san) throws Exception {
    File dir = Files.createTempDirectory("https-test").toFile();
    File store = new File(dir, "keys.p12");
    Process keytool = new ProcessBuilder(
        new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
        "-alias", "server", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=" + san,
        "-validity", "2", "-keystore", store.getPath(), "-storepass", new String(PASSWORD))
        .redirectErrorStream(true).redirectOutput(new File(dir, "keytool.log")).start();
    assertEquals(0, keytool.waitFor());
    KeyStore made = KeyStore.getInstance(store, PASSWORD);
    for (File f : dir.listFiles()) {
      f.delete();
    }
    dir.delete();
    return made;
  }

  /** Makes the key store's key, and if asked its certificate as trusted, the JVM's defaults. */
  private static void useKeyStore(boolean trust) throws Exception {
    useKeyStore(keys, trust);
  }

  private static void useKeyStore(KeyStore keys, boolean trust) throws Exception {
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, PASSWORD);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(keys);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), trust ? tmf.getTrustManagers() : null, null);
    SSLContext.setDefault(ctx);
  }

  private void start(boolean onhttps) throws Exception {
    server.bind(InetAddress.getByName("127.0.0.1"), 0, onhttps);
    server.start(new HTTPHandler() {
      public boolean isSensitive(HTTPServerRequest req) {
        return true;
      }

      public void handleRequest(HTTPServerRequest req, HTTPServerResponse rp) throws TransportException {
        seen.add(req.getResource() + " upgrade=" + req.wantsTLSUpgrade());
        rp.sendBytes(req.getResource().toString().getBytes());
      }
    });
  }

  @After
  public void tearDown() {
    HTTPClient.tearDown();
    server.stop();
    SSLContext.setDefault(previous);
    HttpsURLConnection.setDefaultSSLSocketFactory(previousHttps);
  }

  private String get(String path) throws Exception {
    return new String(new HTTPRequest().get(server.getURI().resolve(path)).getBytes());
  }

  @Test
  public void httpsServerIsTrustedThroughSSLTrustManager() throws Exception {
    // the default context holds no trust for the server's certificate, only SSLTrustManager does
    useKeyStore(false);
    SSLTrustManager.trustServerCert(new ByteArrayInputStream(keys.getCertificate("server").getEncoded()));
    start(true);
    assertEquals("https", server.getURI().getScheme());
    assertEquals("/secret", get("/secret"));
  }

  @Test
  public void trustAnyoneAcceptsAnUnknownServer() throws Exception {
    useKeyStore(false);
    SSLTrustManager.trustAnyone();
    start(true);
    assertEquals("/any", get("/any"));
    // other HTTPS connections in the process keep their own checks
    assertEquals(previousHttps, HttpsURLConnection.getDefaultSSLSocketFactory());
  }

  @Test
  public void sensitiveRequestUpgradesThePlainConnectionToTls() throws Exception {
    useKeyStore(true);
    start(false);
    assertEquals("/r1", get("/r1"));
    assertEquals("/r2", get("/r2"));
    assertEquals("/r3", get("/r3"));
    // upgrade is offered once the server is known to keep alive, and not again on the TLS connection
    assertEquals(Arrays.asList("/r1 upgrade=false", "/r2 upgrade=true", "/r3 upgrade=false"), seen);
  }

  @Test
  public void upgradeRefusesACertificateForAnotherHost() throws Exception {
    useKeyStore(elsewhere, true);
    start(false);
    get("/r1");
    try {
      get("/r2");
      fail("the certificate names another host");
    }
    catch (TransportException expected) {
      assertEquals(MessageException.TRANSPORT_UNAVAILABLE, expected.getReason());
    }
  }
}
