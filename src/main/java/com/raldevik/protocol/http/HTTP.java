package com.raldevik.protocol.http;

import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.UserPasswordCredentials;
import com.raldevik.protocol.header.HeaderTable;
import com.raldevik.protocol.header.StatusTable;
import com.raldevik.util.Radix64;
import com.raldevik.util.text.TextManager;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * <p>Constants and helpers of the HTTP/1.1 protocol (RFC 7230-7235): the
 * registered headers, the status messages, the request methods, the protocol
 * versions and the forms of a request URI.  This class is not
 * instantiable.</p>
 */
public final class HTTP {

  private static TextManager errors = Package.errors;


  private HTTP() { }


  /**
   * <p>The headers known to HTTP messages, numbered by the header table that
   * every {@link HTTPMessage} stores its values in.</p>
   */
  public static final class Header {

    /**
     * All headers are added here, before any message sizes its value slots
     * from the table.
     */
    private static final HeaderTable TABLE = new HeaderTable("HTTP");

    /* Hop-by-hop headers (RFC 7230 section 6.1) */
    public static final int CONNECTION =
      TABLE.add("Connection", HeaderTable.HOP_BY_HOP + HeaderTable.HEADER_APPEND_COMMA);
    public static final int PROXY_AUTHORIZATION =
      TABLE.add("Proxy-Authorization", HeaderTable.HOP_BY_HOP + HeaderTable.HEADER_REPLACE);
    public static final int TRANSFER_ENCODING =
      TABLE.add("Transfer-Encoding", HeaderTable.HOP_BY_HOP + HeaderTable.HEADER_APPEND_COMMA);
    public static final int UPGRADE =
      TABLE.add("Upgrade", HeaderTable.HOP_BY_HOP + HeaderTable.HEADER_APPEND_COMMA);

    static {
      TABLE.add("Keep-Alive", HeaderTable.HOP_BY_HOP + HeaderTable.HEADER_APPEND_COMMA);
      TABLE.add("Proxy-Authenticate", HeaderTable.HOP_BY_HOP + HeaderTable.HEADER_APPEND_COMMA);
      TABLE.add("TE", HeaderTable.HOP_BY_HOP + HeaderTable.HEADER_APPEND_COMMA);
      TABLE.add("Trailer", HeaderTable.HOP_BY_HOP + HeaderTable.HEADER_APPEND_COMMA);
    }

    /* End-to-end headers; differing repeats of Content-Length or Host are errors (RFC 7230) */
    public static final int ALLOW =
      TABLE.add("Allow", HeaderTable.HEADER_APPEND_COMMA);
    public static final int AUTHORIZATION =
      TABLE.add("Authorization", HeaderTable.HEADER_REPLACE);
    public static final int CONTENT_ENCODING =
      TABLE.add("Content-Encoding", HeaderTable.HEADER_APPEND_COMMA);
    public static final int CONTENT_LANGUAGE =
      TABLE.add("Content-Language", HeaderTable.HEADER_APPEND_COMMA);
    public static final int CONTENT_LENGTH =
      TABLE.add("Content-Length", HeaderTable.HEADER_FAIL);
    public static final int CONTENT_TYPE =
      TABLE.add("Content-Type", HeaderTable.HEADER_REPLACE);
    public static final int COOKIE =
      TABLE.add("Cookie", HeaderTable.HEADER_APPEND_SEMICOLON);
    public static final int DATE =
      TABLE.add("Date", HeaderTable.HEADER_REPLACE);
    public static final int EXPECT =
      TABLE.add("Expect", HeaderTable.HEADER_APPEND_COMMA);
    public static final int HOST =
      TABLE.add("Host", HeaderTable.HEADER_FAIL);
    public static final int LOCATION =
      TABLE.add("Location", HeaderTable.HEADER_REPLACE);
    public static final int SERVER =
      TABLE.add("Server", HeaderTable.HEADER_REPLACE);
    public static final int SET_COOKIE =
      TABLE.add("Set-Cookie", HeaderTable.HEADER_APPEND_COMMA);
    public static final int SET_COOKIE2 =
      TABLE.add("Set-Cookie2", HeaderTable.HEADER_APPEND_COMMA);
    public static final int AP_MSG_ID =
      TABLE.add("AP-Msg-Id", HeaderTable.HEADER_REPLACE);


    private Header() { }


    /**
     * <p>Return the table of the registered HTTP headers.</p>
     */
    public static HeaderTable getTable() {
      return TABLE;
    }


    /**
     * <p>Return the name of a header, or null if no header has the number.</p>
     */
    public static String getName(int header) {
      return TABLE.getName(header);
    }


    /**
     * <p>Return the name of a header.</p>
     *
     * @exception IllegalArgumentException if no header has the number
     */
    public static String getNameOrFail(int header) {
      String name = TABLE.getName(header);
      if (name == null) {
        throw new IllegalArgumentException(
          errors.getText("Unknown-header-number",
                         new Object[] {TABLE.getProtocolName(), Integer.valueOf(header)}));
      }
      return name;
    }


    /**
     * <p>Whether a header applies to one connection only.</p>
     */
    public static boolean isHopByHop(int header) {
      return TABLE.isHopByHop(header);
    }
  }


  /**
   * <p>The status codes of HTTP/1.1 and their reason phrases.</p>
   */
  public static final class Status {

    private static final StatusTable TABLE = new StatusTable("HTTP");

    static {
      // RFC 7231 section 6.1, with RFC 7232, 7233 and 7235
      TABLE.add(100, "Continue");
      TABLE.add(101, "Switching Protocols");
      TABLE.add(200, "OK");
      TABLE.add(201, "Created");
      TABLE.add(202, "Accepted");
      TABLE.add(203, "Non-Authoritative Information");
      TABLE.add(204, "No Content");
      TABLE.add(205, "Reset Content");
      TABLE.add(206, "Partial Content");
      TABLE.add(300, "Multiple Choices");
      TABLE.add(301, "Moved Permanently");
      TABLE.add(302, "Found");
      TABLE.add(303, "See Other");
      TABLE.add(304, "Not Modified");
      TABLE.add(305, "Use Proxy");
      TABLE.add(307, "Temporary Redirect");
      TABLE.add(400, "Bad Request");
      TABLE.add(401, "Unauthorized");
      TABLE.add(402, "Payment Required");
      TABLE.add(403, "Forbidden");
      TABLE.add(404, "Not Found");
      TABLE.add(405, "Method Not Allowed");
      TABLE.add(406, "Not Acceptable");
      TABLE.add(407, "Proxy Authentication Required");
      TABLE.add(408, "Request Timeout");
      TABLE.add(409, "Conflict");
      TABLE.add(410, "Gone");
      TABLE.add(411, "Length Required");
      TABLE.add(412, "Precondition Failed");
      TABLE.add(413, "Payload Too Large");
      TABLE.add(414, "URI Too Long");
      TABLE.add(415, "Unsupported Media Type");
      TABLE.add(416, "Range Not Satisfiable");
      TABLE.add(417, "Expectation Failed");
      TABLE.add(426, "Upgrade Required");
      TABLE.add(500, "Internal Server Error");
      TABLE.add(501, "Not Implemented");
      TABLE.add(502, "Bad Gateway");
      TABLE.add(503, "Service Unavailable");
      TABLE.add(504, "Gateway Timeout");
      TABLE.add(505, "HTTP Version Not Supported");
    }


    private Status() { }


    /**
     * <p>Return the reason phrase of a status, e.g. "Not Found" for 404.</p>
     */
    public static String getMessage(int status) {
      return TABLE.getMessage(status);
    }


    /**
     * <p>Return the status code followed by its reason phrase, e.g.
     * "404 Not Found".</p>
     */
    public static String getLongDescription(int status) {
      return status + " " + TABLE.getMessage(status);
    }


    /**
     * <p>Return the class of a status as its first code, e.g. 400 for 404.</p>
     */
    public static int classOf(int status) {
      return status / 100 * 100;
    }
  }


  /**
   * <p>The request methods of HTTP/1.1 (RFC 7231 section 4.3).  A method's
   * number is its index in the alphabetical list of names.</p>
   */
  public static final class Method {

    public static final int CONNECT = 0;
    public static final int DELETE = 1;
    public static final int GET = 2;
    public static final int HEAD = 3;
    public static final int OPTIONS = 4;
    public static final int POST = 5;
    public static final int PUT = 6;
    public static final int TRACE = 7;

    private static final String[] NAMES = {
      "CONNECT", "DELETE", "GET", "HEAD", "OPTIONS", "POST", "PUT", "TRACE"
    };


    private Method() { }


    /**
     * <p>Return the name of a method, or null if no method has the number.</p>
     */
    public static String getName(int method) {
      return (method >= 0 && method < NAMES.length) ? NAMES[method] : null;
    }


    /**
     * <p>Return the number of a method, or -1 if the name is unknown.  Method
     * names are case-sensitive.</p>
     */
    public static int getNumber(String name) {
      for (int i = 0; i < NAMES.length; i++) {
        if (NAMES[i].equals(name)) {
          return i;
        }
      }
      return -1;
    }


    /**
     * <p>Return the value of the Allow header for the server, which passes
     * every known method to its handler.</p>
     */
    public static String getServerMethodsString() {
      return String.join(", ", NAMES);
    }
  }


  /**
   * <p>Protocol versions and the names of connection security and peer
   * levels.</p>
   */
  public static final class Protocol {

    public static final String VERSION_1_0 = makeVersion(1, 0);
    public static final String VERSION_1_1 = makeVersion(1, 1);
    public static final String VERSION_DEFAULT = VERSION_1_1;

    /**
     * The value of the Server header.
     */
    public static final String SERVER = Package.NAME;


    private Protocol() { }


    /**
     * <p>Return the HTTP-version of a message line, e.g. "HTTP/1.1".</p>
     */
    public static String makeVersion(int major, int minor) {
      return "HTTP/" + major + "." + minor;
    }


    /**
     * <p>Return the name of a connection security level: 0 plain, 1 SSL,
     * 2 TLS upgraded on the connection.</p>
     */
    public static String getSecurityName(int security) {
      switch (security) {
        case 0:
          return "TCP";
        case 1:
          return "SSL";
        case 2:
          return "TLS";
        default:
          return "unknown (" + security + ")";
      }
    }


    /**
     * <p>Return the name of a peer's protocol level: 1 HTTP/1.0, 3 HTTP/1.1.</p>
     */
    public static String getPeerName(int level) {
      switch (level) {
        case 1:
          return VERSION_1_0;
        case 3:
          return VERSION_1_1;
        default:
          return "unknown";
      }
    }
  }


  /**
   * <p>Return the Authorization value of the Basic scheme: "Basic " and the
   * Base64 of "user:password".</p>
   */
  public static String makeBasicAuth(UserPasswordCredentials userPass) {
    String pair = userPass.getUserName() + ":" + userPass.getPassword();
    return "Basic " + Radix64.bytesToRadix64(pair.getBytes(StandardCharsets.UTF_8));
  }


  /**
   * <p>Return "host:port" of a URI, the port being the scheme's default when
   * the URI gives none (the authority-form of RFC 7230 section 5.3.3).</p>
   */
  public static String makeAuthority(URI uri) {
    int port = uri.getPort();
    if (port < 0) {
      port = defaultPort(uri.getScheme());
    }
    return port < 0 ? uri.getHost() : uri.getHost() + ":" + port;
  }


  /**
   * <p>Return the request-target of a request: the authority for CONNECT,
   * the absolute URI through a proxy, else the path ("/" when empty) and any
   * query.</p>
   */
  public static String makeRequestPath(URI uri, int method, boolean proxy) {
    if (method == Method.CONNECT) {
      return makeAuthority(uri);
    }

    String path = originForm(uri);
    if (proxy) {
      path = uri.getScheme() + "://" + makeHostHeader(uri) + path;
    }
    return path;
  }


  /**
   * <p>Return the Host value of a URI: the host, and ":port" when the URI
   * gives a port other than its scheme's default.</p>
   */
  public static String makeHostHeader(URI uri) {
    int port = uri.getPort();
    if (port < 0 || port == defaultPort(uri.getScheme())) {
      return uri.getHost();
    }
    return uri.getHost() + ":" + port;
  }


  /**
   * <p>Return the canonical form of a request URI: lower-case scheme, "/" for
   * an empty path, no dot segments and no fragment.</p>
   *
   * @exception TransportException if the canonical form is not a valid URI
   */
  public static URI canonifyRequestURI(URI uri) throws TransportException {
    StringBuffer buf = new StringBuffer();
    if (uri.getScheme() != null) {
      buf.append(uri.getScheme().toLowerCase(Locale.ENGLISH)).append(':');
    }
    if (uri.getRawAuthority() != null) {
      buf.append("//").append(uri.getRawAuthority());
    }
    buf.append(originForm(uri));

    try {
      return new URI(buf.toString()).normalize();
    }
    catch (URISyntaxException ex) {
      throw new TransportException(
        MessageException.TRANSPORT_ERROR,
        MessageException.DIRECTION_SEND,
        errors.getText("Cannot-canonify-URI", new Object[] {uri, ex.getMessage()}),
        ex);
    }
  }


  /**
   * <p>Return the URI of a server listening on an address and port, with
   * scheme "https" for security 1 and "http" otherwise.</p>
   */
  public static URI makeServerURI(int security, InetAddress addr, int port) {
    String scheme = security == 1 ? "https" : "http";
    try {
      return new URI(scheme, null, addr.getHostAddress(), port, "/", null, null);
    }
    catch (URISyntaxException ex) {
      throw new IllegalStateException(
        errors.getText("Failed-to-create-server-URI", new Object[] {addr, Integer.valueOf(port), ex}));
    }
  }


  /**
   * The default port of the http and https schemes, else -1.
   */
  private static int defaultPort(String scheme) {
    if ("http".equalsIgnoreCase(scheme)) {
      return 80;
    }
    if ("https".equalsIgnoreCase(scheme)) {
      return 443;
    }
    return -1;
  }


  /**
   * The raw path, "/" when empty, and "?" with the raw query when present.
   */
  private static String originForm(URI uri) {
    String path = uri.getRawPath();
    if (path == null || path.length() == 0) {
      path = "/";
    }
    String query = uri.getRawQuery();
    return query == null ? path : path + "?" + query;
  }
}
