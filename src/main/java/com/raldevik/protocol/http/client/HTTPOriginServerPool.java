package com.raldevik.protocol.http.client;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Pool of {@link HTTPOriginServer origin servers}, keyed by the
 * scheme and authority of their URIs.
 */
public class HTTPOriginServerPool {
    private final HTTPClientConfig  m_config;
    /**
     * Maps a URI scheme and authority string to its HTTPOriginServer. Access is guarded by this
     * object's lock.
     */
    private final HashMap           m_servers;
    
    
    //
    // HTTPOriginServerPool - instantiation & destruction
    //
    
    /**
     * Make a new pool.
     * @param config                the protocol configuration to use for
     *                              the servers
     */
    HTTPOriginServerPool(HTTPClientConfig config) {
        m_config = config;
        m_servers = new HashMap();
    }


    //
    // getServer/purgeServers - accessing pooled servers
    //
    
    /**
     * Returns the server record for the scheme and authority of the
     * given URI, creating a new pool entry if needed.  The path of
     * the URI is not part of the lookup.
     *
     * @param server                    the URI of a request being made to a server
     * @returns                         a server record describing that server
     */
    public synchronized HTTPOriginServer getServer(URI server) {
        // match on scheme and authority, so http and https to one host stay apart
        String key = server.getScheme() + "://" + server.getAuthority();
        HTTPOriginServer info = (HTTPOriginServer)m_servers.get(key);

        if (info == null) {
            info = new HTTPOriginServer(m_config, server);
            m_servers.put(key, info);
        }

        return info;
    }    

    /**
     * Forcibly close all connections in all servers and
     * remove the servers from the pool.
     */
    public synchronized void purgeServers() {
        Iterator            iter = m_servers.entrySet().iterator();
        Map.Entry           entry;
        HTTPOriginServer    server;
        
        while (iter.hasNext()) {
            entry = (Map.Entry)iter.next();
            
            server = (HTTPOriginServer)entry.getValue();
            server.purgeConnections();
            
            // Entries are removed through the iterator so the map is not changed behind it.
            iter.remove();
        }
    }
}
