package com.raldevik.protocol.http.client;

import com.raldevik.protocol.TransportException;

import java.net.URI;

/**
 * Stores information about an HTTP server, providing convenience 
 * methods to easily access and update its contents.  Each 
 * HTTPOriginServer has <u>zero or more</u> pooled
 * {@link HTTPClientConnection HTTPClientConnections}.
 * <br><br>
 * In order to discard pooled connections, the {@link #purgeConnections} 
 * method is provided.
 */
public class HTTPOriginServer 
extends HTTPServer
implements ConnectionPool {
    // pool of idle connections to this server
    private SimpleConnectionPool    m_pool;
    
    
    //
    // HTTPOriginServer - instantiation
    //
    
    /**
     * Constructs an HTTPOriginServer for the given URI, pooling
     * connections using the given configuration parameters.
     *     
     * @param config                the configuration for the connection pool
     * @param uri                   the URI of the server
     */
    public HTTPOriginServer(HTTPClientConfig config, URI uri) {    
        super(uri, makeServerName(uri), false);
        // The pool is named after this server and takes its settings from the configuration given
        // here.
        m_pool = new SimpleConnectionPool(getName(), config);
    }
    
    
    //
    // isAvailable - try to verify whether a server is reachable
    //
       
    /**
     * Returns a boolean value indicating whether or not the server is
     * reachable, by opening and closing a connection to it.
     *
     * @param timeOut               a timeout in milliseconds 
     *                              to wait for the connection to take place
     * @return                      a boolean value that is true if
     *                              the connection succeeded, false if not
     */
    public boolean isAvailable(long timeOut) {
        try {
            // The probe connection belongs to no pool, is disconnected at once and is never
            // reused. Any exception, not only TransportException, counts as unreachable.
            HTTPClientConnection conn = new HTTPClientConnection(this, null);
            conn.connect(timeOut);
            conn.disconnect();
            
            return true;
        } catch (Exception ex) {
            // ignore, return false
        }
        
        return false;
    }

    
    //
    // getConnection/putConnection/purgeConnections
    //

    @Override
    public void purgeConnections() {
        m_pool.purgeConnections();
    }
    
    @Override
    public HTTPClientConnection getConnection(HTTPClientContext ctx) throws TransportException {
        // reuse a pooled connection, or open a new one
        HTTPClientConnection conn = m_pool.getConnection();
        
        // An empty pool yields null. A new connection is tied to this pool so it returns there
        // when released, and it connects within the context's connect timeout.
        if (conn == null) {
            conn = new HTTPClientConnection(this, m_pool);
            conn.connect(ctx.getConnectTimeout());
        }
        
        return conn;
    }

    public void putConnection(HTTPClientConnection conn) throws TransportException {
        m_pool.putConnection(conn);
    }
}
