package com.raldevik.protocol.http.client;

import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.http.HTTP;
import com.raldevik.util.text.TextManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A server entry cached by an HTTP client.
 * Server entries define parameters about a server profile.  The parameters
 * are only set up after the first response has been received from the server.
 *
 * @see #isKeepAlive
 * @see #getPeerLevel
 */
public abstract class HTTPServer
{
    private static final Logger logger = Package.logger;


    /**
     * The URI by which this server is addressed.
     */
    private URI m_uri;

    private String m_name;

    private boolean m_proxy;


    /**
     * Whether the server profile has been updated from a response.
     */
    private boolean m_updated;


    private String m_product;


    /**
     * Level of protocol supported by the server.
     */
    private int m_peerLevel = 0;


    /**
     * Whether the server implementation allows Keep-Alive.
     */
    private boolean m_keepAlive;

    private static TextManager errors = Package.errors;



    public HTTPServer( URI uri, String name, boolean isProxy )
    {
        m_uri = uri;
        m_name = name;
        m_proxy = isProxy;
    }


    /** Get the URI by which this server is addressed.
     */
    public URI getURI()
    {
        return m_uri;
    }

    /** Get the name of this server.
     */
    public String getName()
    {
        return m_name;
    }


    public boolean isProxy()
    {
        return m_proxy;
    }


    /**
     * Get the protocol level supported by this server.
     *
     * @return the protocol level
     */
    public int getPeerLevel()
    {
        return m_peerLevel;
    }



    /**
     * Get whether the server is known to allow Keep-Alive.
     *
     * @return the Keep-Alive permission flag
     */
    public boolean isKeepAlive()
    {
        return m_keepAlive;
    }

    public String toString()
    {
        return getName();
    }


    /**
     * Purge cached connections to this server and shut them down.
     */
    public abstract void purgeConnections();


    /**
     * Get a connection for servicing the request.
     */
    public abstract HTTPClientConnection getConnection( HTTPClientContext context ) throws TransportException;



    /**
     * If the <code>updated</code> flag has yet not been set,
     * set the level and keep-alive flags by inspecting response.
     * Use of this method ensures that the server characteristics in
     * the server object are set just once, by the first response arriving from
     * the server.
     */
    synchronized void updateFrom( HTTPResponse resp ) throws TransportException
    {
        if ( m_updated )
        {
            return;
        }

        int major = resp.getMajorVersion();
        int minor = resp.getMinorVersion();

        m_product = null;

        if ( !m_proxy )
        {
            m_product = resp.getHeader( HTTP.Header.SERVER );
        }
        if ( m_product == null || m_product.equals( "" ) )
        {
            if ( m_proxy )
            {
                m_product = "unspecified-proxy/0.0";
            }
            else
            {
                m_product = "unspecified-server/0.0";
            }
        }
        if ( major == 1 )
        {
            // HTTP/1.0 peers are assumed not to support keep-alive.
            if ( minor == 0 )
            {
                m_keepAlive = false;
                m_peerLevel = 1;
            }
            else
            {
                m_keepAlive = true;
                m_peerLevel = 3;
            }
            if ( logger.isLoggable( Level.FINE ) )
            {
                logger.fine( MessageFormat.format( "Server at {0}: {1} ({2}, keep-alive {3})",
                        m_name,
                        m_product,
                        HTTP.Protocol.getPeerName( m_peerLevel ),
                        (m_keepAlive ? "allowed" : "disallowed" ) ) );
            }
        }
        else
        {
            throw new TransportException(MessageException.TRANSPORT_ERROR,
                                         MessageException.DIRECTION_RECV,
                                         errors.getText("Unsupported-HTTP-protocol", new Object[]{resp.getVersion()}));
        }
        m_updated=true;
    }


    /**
     * Construct a server URI given any URI.
     * Only the scheme, host and port are kept; the path is always "/"
     * so as to identify the entire server.
     */
    public static URI makeServerURI( URI uri )
    {
        try
        {
            return new URI( uri.getScheme(),
                            null,
                            uri.getHost(),
                            uri.getPort(),
                            "/",
                            null,
                            null);
        }
        catch ( URISyntaxException ex )
        {
            // Should never occur while the Java runtime is sane!
            throw new IllegalStateException(errors.getText("Failed-to-create2", new Object[]{uri.toString(), ex}));
        }
    }


    /**
     * Construct a text name for a server from a server URI.
     */
    public static String makeServerName( URI uri )
    {
        return uri.getScheme() + "://" + HTTP.makeAuthority( uri );
    }

}
