package com.raldevik.protocol.http.server;

import com.raldevik.protocol.TransportException;
import com.raldevik.util.pool.Pool;
import com.raldevik.util.pool.Poolable;
import com.raldevik.util.pool.PoolablePolicy;

import java.net.InetAddress;
import java.net.URI;

/**
 * A lightweight HTTP server.
 * It listens for HTTP connections through an {@link HTTPListener}
 * and hands each one to an HTTPWorker taken from a pool of workers,
 * which are reused.
 */
public class HTTPServer
{
    /**
     * A pool policy used for running HTTPWorkers.
     * New workers may be created while fewer than 150 per processor
     * are outstanding, and up to 15 per processor are kept pooled
     * for reuse.
     */
    private class Policy implements PoolablePolicy
    {
        int numProcessors = 1;

        public boolean canCreate( Pool pp )
        {
            return pp.getNumOutstanding() < 150 * numProcessors;
        }

        public boolean canReuse( Pool pp, Poolable pi )
        {
            return pp.getNumPooled() < 15 * numProcessors;
        }


        public Poolable create( Pool pp )
        {
            // The workers are only used against this handler instance.

            HTTPWorker w = new HTTPWorker(pp, m_handler);
            w.start();
            return w;
        }
    }


    /**
     * Synchronizes server start, stop, and bind operations.
     */
    private Object m_lock = new Object();


    /**
     * The server's pool of workers.
     * Workers are assigned to incoming HTTP connections.
     */
    protected Pool m_workers;


    /**
     * The listener accepting incoming connections and passing them to workers.
     */
    protected HTTPListener m_listener;

    /**
     * Holds the handler instance for incoming requests.
     */

    protected HTTPHandler m_handler;


    /**
     * Whether the listener is bound by this server.
     */

    private boolean m_bound;


    /**
     * Make a server with an empty, unbound listener.
     * The caller should call bind before starting the server.
     */
    public HTTPServer()
    {
        m_workers = new Pool(new Policy());
        m_listener = new HTTPListener(m_workers);
    }



    /**
     * bind an address at the given port or the next free one above it.
     *
     * @return the actual port number to which the server was bound.
     * @exception TransportException if the server could not bind
     */
    public int bindNear(InetAddress addr, int port, boolean onhttps )
            throws TransportException
    {
        int security = onhttps ? 1 : 0;
        int out;
        synchronized (m_lock)
        {
            out = m_listener.bindNear( addr, port, security);
            m_bound = true;
        }
        return out;
    }


    /***
     * bind an address to specified port.
     */
    public void bind(InetAddress addr, int port, boolean onhttps )
            throws TransportException
    {
        int security = onhttps ? 1 : 0;
        synchronized (m_lock)
        {
            m_listener.bind( addr, port, security );
            m_bound = true;
        }
    }


    /**
     * Get the URI at which the listener is bound.
     */
    public URI getURI()
    {
        return m_listener.getLocalURI();
    }




    /**
     * Start processing messages on the listener.
     * A handler callback is required at startup.
     *
     *@param  handler Handler to use for incoming requests
     */
    public void start( HTTPHandler handler )
            throws TransportException
    {
        m_handler = handler;
        synchronized (m_lock)
        {
            m_listener.start();
        }
    }


    /**
     * Stop the listener.
     */
    public void stop()
    {
        synchronized (m_lock)
        {
            m_listener.destroy();
            m_workers.waitForAllOutstanding();
            m_workers.purge();
        }
    }

}
