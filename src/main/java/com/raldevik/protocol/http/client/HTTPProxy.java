package com.raldevik.protocol.http.client;

import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.http.HTTP;
import com.raldevik.protocol.http.util.HostMatcher;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;

/**
 * An HTTP proxy server, with pooled connections for plain requests
 * and per-target pools of tunnelled connections for HTTPS.
 */
public class HTTPProxy 
extends HTTPServer {
    // the configuration info for the server
    private HTTPClientConfig    m_config;
    // host matcher that excludes hosts we won't proxy to
    private HostMatcher         m_exclude;
    // pool of connections we'll use
    private SimpleConnectionPool    m_proxyPool;
    // maps from target authority (for HTTPS tunnelling) to pool of tunnels to that target
    private HashMap             m_tunnels;
    // true if the proxy itself is reached over HTTPS.  If so, we don't
    // check availability.
    private boolean             m_nextHopIsHttps;
    
    
    /**
     * Make a proxy.
     * @param config the proxy configuration
     */
    public HTTPProxy(HTTPClientConfig config) {    
        // The proxy's name is the authority of the proxy URI, and the plain connection pool is
        // named after it.
        super(config.getProxyURI(), makeProxyName(config), true);
        String scheme = config.getProxyURI().getScheme();
        // The scheme is compared ignoring case. When the proxy is reached over https, isAvailable
        // skips the probe.
        m_nextHopIsHttps = "https".equalsIgnoreCase(scheme);
        m_config = config;
        m_exclude = config.getProxyExlcudedHosts();
        m_proxyPool = new SimpleConnectionPool(getName(), config);
        m_tunnels = new HashMap();
    }
    
    
    /**
     * Returns a boolean value indicating whether or not the proxy should handle
     * this request.
     *
     * @param target            the server to check
     * @return                  a boolean value that is true if
     *                          this proxy will handle that request
     */
    public boolean isProxyFor(URI target) {
        // Every target is proxied unless an exclusion list is set and matches its host. The port
        // and scheme of the target play no part.
        boolean proxied = true;
        
        if (m_exclude != null) {
            // don't proxy server if its host is in the exclusion list
            String targetHost = target.getHost();                
            if (m_exclude.matches(targetHost)) {
                proxied = false;
            }
        }
        
        return proxied;
    }


    /**
     * Returns a boolean value indicating whether this server is available for
     * the given target server.
     *
     * @param target            the target server you'd like to make availability
     *                          checks against
     * @param timeOut           a timeout in milliseconds to wait for the
     *                          connection to take place
     * @return                  a boolean value that is true if
     *                          it is believed to be available, false if not
     */
    public boolean isAvailable(URI target, long timeOut) {
        // If we're talking HTTPS to next hop, we simply indicate
        // that the proxy is reachable.
        if (m_nextHopIsHttps) {
            return true;
        }
        
        boolean reached = false;
        try {
            // The probe connection belongs to no pool and is closed at once. Any exception means
            // unreachable.
            HTTPClientConnection conn = new HTTPClientConnection(this, null);
            conn.connect(timeOut);
            conn.disconnect();
            
            reached = true;
        } catch (Exception ex) {
            // ignore, but return false
        }

        return reached;
    }

    
    //
    // getConnection/purgeConnections - pooling connections to a proxy for a specific host
    //

    @Override
    public void purgeConnections() {
        m_proxyPool.purgeConnections();
        purgeTunnelPools();
    }
    
    @Override
    public HTTPClientConnection getConnection(HTTPClientContext ctx) throws TransportException {
        URI                     target;
        HTTPClientConnection    conn;
        
        target = ctx.getCurrentResource();
        boolean proxied = isProxyFor(target);
        boolean ssl = "https".equalsIgnoreCase(target.getScheme());

        // Returning null tells HTTPClientContext.connect to fall back to the origin server.
        if (!proxied) {
            // we're not responsible for the server, so we return no connection
            conn = null;
        } else if (!ssl) {
            // if it's not SSL, then use a plain pooled connection to the proxy
            conn = m_proxyPool.getConnection();
            // Plain requests to every target share one pool of connections to the proxy.
            if (conn == null) {
                conn = new HTTPClientConnection(this, m_proxyPool);
                conn.connect(ctx.getConnectTimeout());
            }
        } else {        
            // if it is SSL, then check for an existing tunnelled connection
            // to the target
            SimpleConnectionPool pool = getTunnelPool(target);
            // Tunnels taken from the pool were already opened and upgraded, so they are returned
            // as they are.
            conn = pool.getConnection();
            if (conn == null) {
                // if no connection, we create one, set up the tunnel
                // through the proxy and upgrade it to TLS
                conn = new HTTPClientConnection(this, pool);
                // Order matters: connect to the proxy, open the tunnel with proxyConnect over the
                // plain connection, then start TLS with the target through it. proxyConnect throws
                // if the proxy rejects the tunnel, and then no connection is returned.
                conn.connect(ctx.getConnectTimeout());
                ctx.proxyConnect(conn);
                conn.upgradeToTLS();
            }
        }
        
        return conn;
    }
        
      
    //
    // getTunnelPool - handling HTTPS tunnels through the proxy
    //

    /**
     * Get the pool of tunnelled connections to the authority of
     * the given target URI, creating it if needed.
     *
     * @param server            the resource being asked for
     * @returns                 a pool of connections established
     *                          in a secure tunnel
     */
    private SimpleConnectionPool getTunnelPool(URI server) {
        // the HashMap is indexed by authority, so url = http://foo:123 is
        // different from url=http://foo:456
        String key = server.getAuthority();
        SimpleConnectionPool pool;

        // The map is locked only while the pool is found or created. The pool's own getConnection
        // runs outside this lock.
        synchronized (m_tunnels) {
            pool = (SimpleConnectionPool)m_tunnels.get(key);
            if (pool == null) {
                pool = new SimpleConnectionPool(key, m_config);
                m_tunnels.put(key, pool);
            }
        }

        return pool;
    }
        
    /**
     * Purges the tunnel pools (called from {@link #purgeConnections}
     * only.
     */
    private void purgeTunnelPools() {
        synchronized (m_tunnels) {
            Iterator            pools = m_tunnels.values().iterator();
            SimpleConnectionPool   pool;
            
            while (pools.hasNext()) {
                pool = (SimpleConnectionPool)pools.next();
                pool.purgeConnections();
            }
            
            // Pools are purged and the map is cleared under one lock, so a later getTunnelPool
            // creates a fresh pool.
            m_tunnels.clear();
        }
    }

    
    /**
     * Returns the proxy's name: the authority of the configured
     * proxy URI.
     *
     * @param config                the proxy configuration
     * @return                      the proxy name
     */
    private static String makeProxyName(HTTPClientConfig config) {
        URI uri = config.getProxyURI();
        
        return HTTP.makeAuthority(uri);
    }
}
