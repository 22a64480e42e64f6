package com.raldevik.protocol.http.server;

import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.http.HTTPConnection;

import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * The server side of an HTTP connection.
 * A connection is assigned an accepted socket and handles messages on it.
 */
final class HTTPServerConnection extends HTTPConnection
{


    //~ Tracing control sequences

    /**
     * Identify the start and end of a request.
     */

    protected final static String TRACE_REQUEST_FORMAT = "\n-- BEGIN  HTTP SERVER REQUEST --\n%s\n-- END  HTTP SERVER REQUEST --";

    /**
     * Identify the start and end of a server's response.
     */

    protected final static String TRACE_RESPONSE_FORMAT = "\n-- BEGIN HTTP SERVER RESPONSE--\n%s\n-- END HTTP SERVER RESPONSE --";


    private String m_peer;


    HTTPServerConnection()
    {
        super( Package.tracer );
    }


    /**
     * Return a "friendly" name for this connection.
     * The string returned is the host and
     * port number of the remote connection peer.
     */
    public String getRemoteName()
    {
        return m_peer;
    }


    /**
     * Assign a socket to this connection.
     * The peer name is set from the socket's remote address and port.
     *
     * @param sock the socket to apply to the connection.
     */
    public void assign( Socket sock, int security ) throws TransportException
    {
        m_requestCount = 0;
        m_keepAlive = true;

        m_socket = sock;
        m_host = m_socket.getInetAddress().getHostAddress();
        m_port = m_socket.getPort();
        m_security = security;

        m_peer = m_host + ":" + m_port;

        // set up trace strings for the socket
        prepare( TRACE_REQUEST_FORMAT, TRACE_RESPONSE_FORMAT );
    }


    public boolean assigned()
    {
        return m_socket != null;
    }


    public void upgradeToTLS() throws TransportException
    {
        upgradeSocketToTLS();
        ((SSLSocket)m_socket).setUseClientMode( false );
        prepare();
    }
}
