package com.raldevik.protocol.http.client;

import com.raldevik.protocol.TransportException;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A simple non-preemptible pool of idle connections.
 * Items are not managed based on whether they are in use, so objects must
 * be returned carefully, or duplicate usage can silently occur.
 */
public class SimpleConnectionPool implements ConnectionPool
{
    private static final Logger logger = Package.logger;


    private HTTPClientConfig m_config;

    private String m_name;   // just for debug


    private LinkedList m_conns;


    public SimpleConnectionPool( String name, HTTPClientConfig config )
    {
        m_conns = new LinkedList();
        m_config = config;
        m_name = name;
    }


    protected void finalize()
    {
        purgeConnections();
    }



    /**
     * Get a new idle connection if one is available.
     * <b>null</b> is a perfectly valid return value; the server entry must
     * create a new connection in that case.
     */
    public HTTPClientConnection getConnection() throws TransportException
    {
        HTTPClientConnection conn = null;
        boolean finer = logger.isLoggable( Level.FINER );

        long currentTime = System.currentTimeMillis();

        while ( conn == null )
        {
            synchronized ( m_conns )
            {
                if ( m_conns.isEmpty() )
                    break;

                // Get an entry from the pool.  The entry may be too old.
                // If so, we'll have to close and discard it.

                conn = (HTTPClientConnection)m_conns.removeFirst();
            }

            long age = conn.getAge( currentTime );
            long maxAge = m_config.keepAliveMaxIdleMillis();
            if ( maxAge == 0 || age <= m_config.keepAliveMaxIdleMillis() )
            {
                // Got a connection yet to time out
                conn.reuse();
                break;
            }

            // If we get here, we found a connection that needs to be unwound.

            if ( finer )
            {
                logger.finer( "connection " + conn + " has been idle for " +
                              age / 1000 + " seconds (max idle is " +
                              m_config.keepAliveMaxIdleMillis() / 1000 +
                              "); discarding stale connection." );
            }
            conn.unwind();
            conn = null; // this connection has been unwound
        }
        return conn;
    }


    /**
     * Return a connection to the connection pool.
     * The pool will call the <code>idle</code> method on
     * the connection if it is accepted.
     * If the pool does not want to hold any additional connections or the
     * connection is not keep-alive then it is closed.
     */
    public void putConnection( HTTPClientConnection conn ) throws TransportException
    {
        boolean keepAlive = conn.isKeepAlive();

        if ( keepAlive )
        {
            int maxRequests = m_config.keepAliveMaxRequests();
            int numRequests = conn.getRequestCount();
            if ( maxRequests != 0 && ( numRequests >= maxRequests ) )
            {
                // This connection is at the limit; do not keep alive.
                keepAlive = false;
            }
        }
        // See if the connection stands a chance of joining the pool
        if ( keepAlive )
        {
            int maxPooled = m_config.keepAliveMaxPooled();
            synchronized ( m_conns )
            {
                if ( m_conns.size() < maxPooled )
                {
                    conn.idle();
                    m_conns.addLast( conn );
                    conn = null;
                }
            }
        }
        if ( conn != null )
        {
            // The connection won't be used by the pool
            conn.disconnect();
        }
    }

    /**
     * Flush all of the connections held in the pool.
     * After calling this method, all connections for the server are
     * forgotten and if needed will have to be made anew.
     */
    void purgeConnections()
    {
        synchronized ( m_conns )
        {
            if ( !m_conns.isEmpty() && logger.isLoggable( Level.FINE ) )
            {
                logger.fine( "purging all connections to server " + m_name );
            }
            while ( !m_conns.isEmpty() )
            {
                HTTPClientConnection conn = (HTTPClientConnection)m_conns.removeFirst();
                try
                {
                    conn.disconnect();
                }
                catch ( TransportException ex )
                {
                    // Ignore it.
                }
            }
        }
    }



}
