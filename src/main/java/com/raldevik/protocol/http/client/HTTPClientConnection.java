/*
 * Opens and manages one client socket to a next hop, which is either an origin server or a proxy.
 * connect takes the scheme, host and port from the hop's URI, opens a plain or TLS socket using
 * default ports 80 and 443, then prepares tracing. Every failure path calls unwind before throwing
 * TransportException. upgradeToTLS layers TLS over an already open socket, such as for a tunnel,
 * and release hands the connection back to its pool. Socket and protocol state such as m_socket,
 * m_host and m_port come from HTTPConnection.
 */
package com.raldevik.protocol.http.client;

import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.http.HTTPConnection;
import com.raldevik.protocol.http.util.SSLTrustManager;
import com.raldevik.util.stdio.LPrintf;
import com.raldevik.util.text.TextManager;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class HTTPClientConnection extends HTTPConnection
{

  // Default output format for HTTP headers when tracing is enabled for
  // an outbound HTTP request.
  protected static final String TRACE_REQUEST_FORMAT =
    "\n-- BEGIN  HTTP REQUEST --\n%s\n-- END  HTTP REQUEST --";

  // Default output format for HTTP headers when tracing is enabled for
  // an inbound HTTP response.
  protected static final String TRACE_RESPONSE_FORMAT =
    "\n-- BEGIN HTTP RESPONSE --\n%s\n-- END HTTP RESPONSE --";

  private final HTTPServer m_nextHop;

  /**
   * Starts as the next hop's proxy flag; layerConnection clears it while m_nextHop stays
   * unchanged.
   */
  private boolean m_proxy;

  private static TextManager errors = Package.errors;

  /**
   * Set at construction; receives this connection on release.
   */
  private ConnectionPool m_pool;

  HTTPClientConnection(HTTPServer nextHop, ConnectionPool pool)
  {
    super(Package.tracer);
    m_nextHop = nextHop;
    m_proxy = nextHop.isProxy();
    m_pool = pool;
  }

  public HTTPServer getNextHop()
  {
    return m_nextHop;
  }

  public boolean isProxyConnection()
  {
    return m_proxy;
  }

  /**
   * Afterwards isProxyConnection reports false although getNextHop still returns the proxy;
   * upgradeToTLS reads the hop, not this flag.
   */
  public void layerConnection()
  {
    m_proxy = false;
  }

  public String getRemoteName()
  {
    return m_nextHop.getName();
  }

  /**
   * Precondition: the connection is not yet connected, otherwise IllegalStateException.
   * connectTimeout is in milliseconds and is narrowed to int for Socket.connect.
   */
  public void connect(long connectTimeout)
    throws TransportException
  {
    if (isConnected())
      throw new IllegalStateException(errors.getText("connection-is-connected"));
    // The request count and keep-alive flag are taken afresh on every connect, so a reused
    // instance does not carry over its previous count.
    m_requestCount = 0;
    m_keepAlive = m_nextHop.isKeepAlive();
    URI uri = m_nextHop.getURI();
    String scheme = uri.getScheme();
    // Lowercasing lets schemes such as HTTPS match the comparisons below; a URI without a scheme
    // is rejected just after.
    m_proto = (scheme == null) ? null : scheme.toLowerCase();
    m_host = uri.getHost();
    m_port = uri.getPort();
    if (m_proto == null)
    {
      unwind();
      throw new TransportException(MessageException.CONNECT_ERROR,
                                   MessageException.DIRECTION_SEND,
                                   errors.getText("Missing-protocol",
                                                  new Object[] { uri }));
    }
    if (tracer.isLoggable(LPrintf.FINER))
    {
      tracer.format(LPrintf.FINER,
         "connection %p connecting to %s via %s")
         .arg(this).arg(m_nextHop.getName()).arg(m_proto);
    }
    try
    {
      if (m_proto.equals("http"))
      {
        m_security = 0;
        if (m_port < 0)
          m_port = 80;
        m_socket = new Socket();
        SocketAddress socketAdd = new InetSocketAddress(m_host, m_port);
        // The connect timeout is in milliseconds. Per Socket.connect, 0 waits indefinitely.
        m_socket.connect(socketAdd, (int)connectTimeout);
      }
      else if (m_proto.equals("https"))
      {
        m_security = 1;
        SSLSocketFactory sslFactory;
        try
        {
          sslFactory = SSLTrustManager.getSocketFactory();
        }
        catch (Throwable t)
        {
          unwind();
          // ThreadDeath is rethrown as is rather than wrapped, while any other failure to obtain
          // the factory becomes TRANSPORT_UNAVAILABLE.
          if (t instanceof ThreadDeath)
            throw (ThreadDeath)t;
          throw new TransportException(MessageException.TRANSPORT_UNAVAILABLE,
                                       MessageException.DIRECTION_SEND,
                                       errors.getText("HTTP-transport-over",
                                                      new Object[] { t }), t);
        }

        if (m_port < 0)
          m_port = 443;
        SocketAddress socketAdd = new InetSocketAddress(m_host, m_port);
        // An unconnected socket from the factory allows the same timed connect as the plain path;
        // no handshake is requested here.
        m_socket = sslFactory.createSocket();
        m_socket.connect(socketAdd, (int)connectTimeout);
      }
      else
      {
        unwind();
        throw new TransportException(MessageException.UNKNOWN_TRANSPORT,
                                     MessageException.DIRECTION_SEND,
                    errors.getText("HTTP-transport-doesnt",
                                   new Object[] { m_proto, uri }));
      }
    }
    catch (UnknownHostException ex)
    {
      // UnknownHostException and ConnectException are subclasses of IOException, so their handlers
      // must come first; all three unwind before wrapping the cause as CONNECT_ERROR.
      unwind();
      throw new TransportException(MessageException.CONNECT_ERROR,
                                   MessageException.DIRECTION_SEND,
                                   errors.getText("Host-is-unknown",
                                                  new Object[] { m_host }), ex);
    }
    catch (ConnectException ex)
    {
      unwind();
      throw new TransportException(MessageException.CONNECT_ERROR,
                                   MessageException.DIRECTION_SEND,
                                   errors.getText("Unable-to-connect",
                                                  new Object[] { m_host, ""+m_port,
                                                                 ex.getMessage()}), ex);
    }
    catch (IOException ex)
    {
      unwind();
      throw new TransportException(MessageException.CONNECT_ERROR,
                                   MessageException.DIRECTION_SEND,
                                   errors.getText("Unable-to-connect",
                                                  new Object[] { m_host, ""+m_port,
                                                                 ex.getMessage()}), ex);
    }
    // Reached only once the socket is connected; the response format is passed before the request
    // format.
    prepare(TRACE_RESPONSE_FORMAT, TRACE_REQUEST_FORMAT);
  }

  /**
   * Hands this connection to the pool given at construction; any TransportException from the pool
   * propagates to the caller.
   */
  public void release()
    throws TransportException
  {
    m_pool.putConnection(this);
  }

  public void upgradeToTLS()
    throws TransportException
  {
    // The casts below rely on m_socket being an SSLSocket after upgradeSocketToTLS. The handshake
    // is started explicitly, so failures surface here rather than on first I/O.
    upgradeSocketToTLS();
    try
    {
      // The server's certificate must name the host. A tunnel's host is the proxy's, not the
      // server's, so there the handshake checks the certificate only.
      if (!m_nextHop.isProxy())
      {
        SSLParameters params = ((SSLSocket)m_socket).getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        ((SSLSocket)m_socket).setSSLParameters(params);
      }
      ((SSLSocket)m_socket).startHandshake();
    }
    catch (SSLException t)
    {
      // SSLException is an IOException, so it is caught first; both paths unwind and report
      // TRANSPORT_UNAVAILABLE with the cause.
      unwind();
      throw new TransportException(MessageException.TRANSPORT_UNAVAILABLE,
                                   MessageException.DIRECTION_SEND,
                                   errors.getText("HTTP-transport-upgrade",
                                                  new Object[] { t }), t);
    }
    catch (IOException t)
    {
      unwind();
      throw new TransportException(MessageException.TRANSPORT_UNAVAILABLE,
                                   MessageException.DIRECTION_SEND,
                                   errors.getText("HTTP-transport-upgrade",
                                                  new Object[] { t }), t);
    }
    // prepare runs again only after a completed handshake, here without the trace formats given in
    // connect.
    prepare();
  }

}
