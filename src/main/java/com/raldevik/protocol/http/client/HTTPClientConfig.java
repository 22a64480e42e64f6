/*
 * Holds HTTP client settings: redirects, keep-alive limits, timeouts, TLS upgrade and an optional
 * proxy. Values come from extension properties, and for the proxy from JVM system properties
 * first. A single default instance is built at class load, and other instances are copies of
 * another that share its server pool and proxy objects. Reading converts seconds to milliseconds,
 * range-checks integers and turns bad values into IllegalArgumentException. Origin-server lookups
 * and purges go through the server pool; when a proxy is set, purges also drop the proxy's
 * connections.
 */
package com.raldevik.protocol.http.client;

import com.raldevik.protocol.BasicUserPassword;
import com.raldevik.protocol.UserPasswordCredentials;
import com.raldevik.protocol.http.util.HostMatcher;
import com.raldevik.protocol.http.util.HostPattern;
import com.raldevik.util.Extension;
import com.raldevik.util.StringUtil;
import com.raldevik.util.text.TextManager;

import java.net.URI;

public class HTTPClientConfig
{

  // system property names
  private static final String JAVA_PROXY_HOST = "http.proxyHost";

  private static final String JAVA_PROXY_PORT = "http.proxyPort";

  private static final String JAVA_PROXY_EXCLUDE = "http.nonProxyHosts";

  // extension property names
  private static final String FOLLOW_REDIRECTS = "client.redirects.follow";

  private static final String KA_ENABLE = "client.keepAlive.enable";

  private static final String KA_MAX_IDLE = "client.keepAlive.maxIdle";

  private static final String KA_MAX_REQUESTS = "client.keepAlive.maxRequests";

  private static final String KA_MAX_POOLED = "client.keepAlive.maxPooled";

  private static final int KA_MAX_IDLE_DEFAULT = 120; // 120 sec

  private static final int KA_MAX_REQUESTS_DEFAULT = 0;

  private static final int KA_MAX_POOLED_DEFAULT = 5;

  private static final String PROXY_HOST = "client.proxy.host";

  private static final String PROXY_PORT = "client.proxy.port";

  private static final String PROXY_USER = "client.proxy.user";

  private static final String PROXY_PASSWORD = "client.proxy.password";

  private static final String PROXY_EXCLUDE = "client.proxy.nonProxyHosts";

  private static final String TIMEOUT_READ = "client.timeout.read";

  private static final String TIMEOUT_CONNECT = "client.timeout.connect";

  private static final int TIMEOUT_READ_DEFAULT = 120; // 120 sec

  private static final int TIMEOUT_CONNECT_DEFAULT = 120; // 120 sec

  private static final String TLS_UPGRADE_ENABLE = "client.tlsUpgrade.enable";

  private static final int PORT_MIN = 0;

  private static final int PORT_MAX = 65535;

  /**
   * Must stay declared above m_defaultConfig: static fields initialise in textual order, and
   * building the default reads error texts through this field, which would otherwise still be
   * null.
   */
  private static TextManager errors = Package.errors;

  protected boolean m_followRedirects;

  /**
   * Shared by every caller of getDefaultConfig, so setter calls on it change the settings all of
   * them see.
   */
  private static final HTTPClientConfig m_defaultConfig = new HTTPClientConfig();

  protected boolean m_keepAliveEnabled;

  /**
   * Milliseconds, though configured in seconds; 0 is within the accepted range.
   */
  protected long m_keepAliveMaxIdle;

  protected int m_keepAliveMaxReq;

  protected int m_keepAliveMaxPooled;

  protected String m_proxyHost;

  protected int m_proxyPort;

  protected URI m_proxyURI;

  protected HTTPProxy m_proxy;

  protected BasicUserPassword m_proxyCreds;

  protected HostMatcher m_proxyExcluded;

  /**
   * Milliseconds; also lowered in place by decrementReadTimeoutBy.
   */
  protected long m_timeoutRead;

  protected long m_timeoutConnect;

  protected boolean m_tlsUpgradeEnabled;

  protected HTTPOriginServerPool m_servers;

  /**
   * Settings are read before the server pool is created, so the pool receives a configuration
   * whose fields are already populated.
   */
  private HTTPClientConfig()
  {
    readDefaultSettings();
    m_servers = new HTTPOriginServerPool(this);
  }

  /**
   * Takes every value from other without rereading properties, so later changes to system or
   * extension properties do not reach the copy.
   */
  public HTTPClientConfig(HTTPClientConfig other)
  {
    copy(other);
  }

  public static HTTPClientConfig getDefaultConfig()
  {
    return m_defaultConfig;
  }

  public static void purgeDefaultServerInfo()
  {
    m_defaultConfig.purgeServers();
  }

  /**
   * Rereads all properties into the shared default, replacing values set through setters; the
   * server pool is kept and is not purged.
   */
  public static void resetDefault()
  {
    m_defaultConfig.readDefaultSettings();
  }

  /**
   * The copy is shallow: the server pool, proxy, credentials and exclusion matcher are the same
   * objects in both configurations, so purgeServers on either clears the shared pool.
   */
  void copy(HTTPClientConfig other)
  {
    m_followRedirects = other.m_followRedirects;
    m_keepAliveEnabled = other.m_keepAliveEnabled;
    m_keepAliveMaxIdle = other.m_keepAliveMaxIdle;
    m_keepAliveMaxReq = other.m_keepAliveMaxReq;
    m_keepAliveMaxPooled = other.m_keepAliveMaxPooled;
    m_proxyHost = other.m_proxyHost;
    m_proxyPort = other.m_proxyPort;
    m_proxyURI = other.m_proxyURI;
    m_proxy = other.m_proxy;
    m_proxyCreds = other.m_proxyCreds;
    m_proxyExcluded = other.m_proxyExcluded;
    m_timeoutRead = other.m_timeoutRead;
    m_timeoutConnect = other.m_timeoutConnect;
    m_tlsUpgradeEnabled = other.m_tlsUpgradeEnabled;
    m_servers = other.m_servers;
  }

  public HTTPOriginServer getServer(URI location)
  {
    return m_servers.getServer(location);
  }

  /**
   * Proxy connections are purged first, then origin servers; the null check covers configurations
   * with no proxy.
   */
  public void purgeServers()
  {
    if (m_proxy != null)
      m_proxy.purgeConnections();
    m_servers.purgeServers();
  }

  public boolean isFollowRedirects()
  {
    return m_followRedirects;
  }

  public void setFollowRedirects(boolean follow)
  {
    m_followRedirects = follow;
  }

  public boolean isKeepAliveEnabled()
  {
    return m_keepAliveEnabled;
  }

  public void setKeepAliveEnabled(boolean enabled)
  {
    m_keepAliveEnabled = enabled;
  }

  public int keepAliveMaxRequests()
  {
    return m_keepAliveMaxReq;
  }

  public long keepAliveMaxIdleMillis()
  {
    return m_keepAliveMaxIdle;
  }

  public int keepAliveMaxPooled()
  {
    return m_keepAliveMaxPooled;
  }

  public HTTPProxy getProxy()
  {
    return m_proxy;
  }

  public URI getProxyURI()
  {
    return m_proxyURI;
  }

  public String getProxyHost()
  {
    return m_proxyHost;
  }

  public int getProxyPort()
  {
    return m_proxyPort;
  }

  public UserPasswordCredentials getProxyCredentials()
  {
    return m_proxyCreds;
  }

  public HostMatcher getProxyExlcudedHosts()
  {
    return m_proxyExcluded;
  }

  public long getConnectTimeout()
  {
    return m_timeoutConnect;
  }

  public void setConnectTimeout(long timeoutConnect)
  {
    m_timeoutConnect = timeoutConnect;
  }

  /**
   * Example: with 5000 ms, decrementing by 2000 leaves 3000, and decrementing by 5000 or more sets
   * 1. Only a strictly larger timeout is reduced, so a positive timeout never becomes the 0 this
   * method leaves alone.
   */
  public void decrementReadTimeoutBy(long decrementBy)
  {
    if (0 == m_timeoutRead)
    {
      // a zero timeout is left unchanged
      return;
    }
    // allow timeout to go to 1, but not below 1
    if (m_timeoutRead > decrementBy)
      m_timeoutRead -= decrementBy; 
    else
    m_timeoutRead = 1; 
  }

  /**
   * Applies the same millisecond value to both the read and connect timeouts.
   */
  public void setTimeouts(long timeout)
  {
    setReadTimeout(timeout);
    setConnectTimeout(timeout);
  }

  public long getReadTimeout()
  {
    return m_timeoutRead;
  }

  public void setReadTimeout(long timeoutRead)
  {
    m_timeoutRead = timeoutRead;
  }

  public synchronized boolean isTlsUpgradeEnabled()
  {
    return m_tlsUpgradeEnabled;
  }

  public synchronized void setTlsUpgradeEnabled(boolean enabled)
  {
    m_tlsUpgradeEnabled = enabled;
  }

  /**
   * Protocol settings are read before proxy settings, and either may throw
   * IllegalArgumentException on a malformed value, leaving the fields assigned before the failure
   * already changed.
   */
  private void readDefaultSettings()
  {
    readProtocolSettings();
    readProxySettings();
  }

  private void readProtocolSettings()
  {
    m_followRedirects = getBooleanProperty(FOLLOW_REDIRECTS, true);
    m_keepAliveEnabled = getBooleanProperty(KA_ENABLE, true);
    // max-idle is in seconds, need to convert to milliseconds
    int seconds = getIntegerProperty(KA_MAX_IDLE, 0, Integer.MAX_VALUE,
                                 KA_MAX_IDLE_DEFAULT,
                                 errors.getText("legal-values"));
    // The long multiplier keeps the product from overflowing int, since the allowed maximum of
    // Integer.MAX_VALUE seconds exceeds int range once multiplied by 1000; the default of 120
    // seconds becomes 120000.
    m_keepAliveMaxIdle = 1000L * seconds;
    m_keepAliveMaxReq = getIntegerProperty(KA_MAX_REQUESTS, 0, Integer.MAX_VALUE,
                                KA_MAX_REQUESTS_DEFAULT,
                                errors.getText("legal-values2"));
    // At least one pooled connection is required, so 0 is rejected here, although 0 is accepted
    // for max-idle and max-requests.
    m_keepAliveMaxPooled = getIntegerProperty(KA_MAX_POOLED, 1, Integer.MAX_VALUE,
                                KA_MAX_POOLED_DEFAULT,
                                errors.getText("legal-values3"));
    // read timeout is in seconds, need to convert to milliseconds
    seconds = getIntegerProperty(TIMEOUT_READ, 0, Integer.MAX_VALUE,
                                 TIMEOUT_READ_DEFAULT,
                                 errors.getText("legal-values4"));
    // Read and connect timeouts share the range of 0 upward and the same error description; each
    // defaults to 120000 ms when unset.
    m_timeoutRead = 1000L * seconds;
    seconds = getIntegerProperty(TIMEOUT_CONNECT, 0, Integer.MAX_VALUE,
                                 TIMEOUT_CONNECT_DEFAULT,
                                 errors.getText("legal-values4"));
    m_timeoutConnect = 1000L * seconds;
    m_tlsUpgradeEnabled = getBooleanProperty(TLS_UPGRADE_ENABLE, true);
  }

  private void readProxySettings()
  {
    // A non-empty JVM proxy host wins outright. The extension proxy user, password and exclusion
    // list are then ignored, and an empty value counts as unset. A reread starts from no proxy, so
    // settings removed since the last read are dropped.
    m_proxyHost = null;
    m_proxyURI = null;
    m_proxy = null;
    m_proxyCreds = null;
    m_proxyExcluded = null;
    // nullValue turns an empty system property into null, so http.proxyHost set to an empty string
    // falls through to the extension settings.
    String host = nullValue(System.getProperty(JAVA_PROXY_HOST));
    int port;
    String username, password, exclude;
    if (host != null)
    {
      // The JVM port is consulted only when the JVM host is set. An absent port defaults to 80,
      // and a value outside 0 to 65535 or not an integer throws.
      port = getSystemIntegerProperty(
               JAVA_PROXY_PORT, PORT_MIN, PORT_MAX, 80, 
               errors.getText("value-must-be",new Object[] { 
                              new Integer(PORT_MIN), 
                              new Integer(PORT_MAX)}));
      username = null;
      password = null;
      exclude = nullValue(System.getProperty(JAVA_PROXY_EXCLUDE));
    }
    else
    {
      // getStringProperty already maps empty values to null, so this branch needs no nullValue
      // call.
      host = getStringProperty(PROXY_HOST);
      port = getIntegerProperty(PROXY_PORT, PORT_MIN, PORT_MAX, 80, 
               errors.getText("value-must-be",new Object[] { 
                              new Integer(PORT_MIN), 
                              new Integer(PORT_MAX)}));
      username = getStringProperty(PROXY_USER);
      password = getStringProperty(PROXY_PASSWORD);
      exclude = getStringProperty(PROXY_EXCLUDE);
    }
    if (host != null)
    {
      m_proxyHost = host;
      m_proxyPort = port;
      m_proxyURI = URI.create("http://"+host+":"+port+"/");
      if (username != null)
      {
        // A user without a password gets an empty password, while a password without a user
        // creates no credentials.
        if (password == null)
          password = "";
        m_proxyCreds = new BasicUserPassword(username, password);
      }
      if (exclude != null)
      {
        try
        {
          // A syntax error in the exclusion list is rethrown as IllegalArgumentException carrying
          // the parser message, before any proxy object is created.
          m_proxyExcluded = HostMatcher.createFromProperty(exclude);
        }
        catch (HostPattern.SyntaxException e)
        {
          throw new IllegalArgumentException(errors.getText(
                                        "Invalid-nonProxyHosts",
                                        new Object[] { e.getMessage() }));
        }
      }
      // Created only after host, port, URI, credentials and exclusions are assigned, and only when
      // a host is set, so after a successful read getProxy returns null exactly when no proxy is
      // configured.
      m_proxy = new HTTPProxy(this);
    }
  }

  /**
   * Maps only the empty string to null; any other value, including whitespace, is returned as
   * given.
   */
  private static String nullValue(String value)
  {
    if (value != null && value.length() == 0)
      value = null;
    return value;
  }

  private static String getStringProperty(String name)
  {
    return getStringProperty(name, null);
  }

  /**
   * A missing value and an empty value both yield defaultValue.
   */
  private static String getStringProperty(String name, String defaultValue)
  {
    String val = Extension.getProperty("com.raldevik.net.http", name,
                                       null, HTTPClientConfig.class);
    if (val == null || val.length() == 0)
      val = defaultValue;
    return val;
  }

  private static boolean getBooleanProperty(String name, boolean defaultValue)
  {
    String val = Extension.getProperty("com.raldevik.net.http", name,
                                       null, HTTPClientConfig.class);
    // Only a missing value falls back to the default; an empty string is passed to
    // StringUtil.toBoolean like any other value.
    if (val == null)
      return defaultValue;
    return StringUtil.toBoolean(val);
  }

  private static int getIntegerProperty(String name, int minVal, int maxVal,
                                        int defaultValue, String description)
  {
    String val = Extension.getProperty("com.raldevik.net.http", name,
                                       null, HTTPClientConfig.class);
    return parseIntegerProperty(name, val, minVal, maxVal, defaultValue,
                                description);
  }

  private static int getSystemIntegerProperty(String name, int minVal,
                                              int maxVal, int defaultValue,
                                              String description)
  {
    String val = System.getProperty(name);
    return parseIntegerProperty(name, val, minVal, maxVal, defaultValue,
                                description);
  }

  private static int parseIntegerProperty(String name, String val,
                                          int minVal, int maxVal,
                                          int defaultValue, String description)
  {
    // An absent value returns defaultValue without checking it against minVal and maxVal.
    if (val == null)
      return defaultValue;
    try
    {
      int ival = Integer.parseInt(val);
      // Example: a port of 70000 parses but exceeds 65535 and throws. Integer.parseInt does not
      // trim, so " 80" fails to parse.
      if (ival < minVal || ival > maxVal)
        throw new IllegalArgumentException(errors.getText("Invalid-val",
                                      new Object[] { name, val, description }));
      return ival;
    }
    catch (NumberFormatException x)
    {
      // Non-numeric text raises the same IllegalArgumentException as an out-of-range number,
      // naming the property, its raw value and the description.
      throw new IllegalArgumentException(errors.getText("Invalid-val",
                                    new Object[] { name, val, description }));
    }
  }

}
