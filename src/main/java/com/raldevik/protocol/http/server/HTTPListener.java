package com.raldevik.protocol.http.server;

import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.http.HTTP;
import com.raldevik.util.pool.Pool;
import com.raldevik.util.pool.PoolException;
import com.raldevik.util.text.TextManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * A listener object accepting incoming HTTP connections.
 * The listener runs in its own thread to accept connections to its
 * bind address, which may be a regular, unencrypted port or an SSL-protected one.
 *<p>
 *This class does not authenticate connections in any way; a caller must depend on
 *higher level mechanisms such as HTTP authentication.
 *<p>
 *Each accepted connection is assigned to a worker taken from the worker pool.
 */
final class HTTPListener implements Runnable
{
    /**
     * Error and tracing logger
     */
    private final static Logger logger = Package.logger;


    /**
     * Default connect backlog size
     */
    private final static int DEFAULT_BACKLOG = 1024;


    private static TextManager errors = Package.errors;


    Thread m_thread;

    volatile boolean m_keepGoing;


    Pool m_workers;

    ServerSocket m_server;

    int m_security;

    URI m_uri;


    HTTPListener(Pool workers)
    {
        m_workers = workers;
    }


    private void bindImpl( InetAddress addr, int port, int security )
        throws TransportException
    {
        switch(security)
        {
        case 0:
            // plain sockets
            try
            {
                m_server = new ServerSocket( port, DEFAULT_BACKLOG, addr );
            }
            catch(BindException ex)
            {
                throw new TransportException(MessageException.BIND_ERROR, MessageException.DIRECTION_UNSPECIFIED,
                        errors.getText("Unable-to-bind", new Object[]{addr, (port == 0 ? "any" : Integer.toString(port)), ex.getMessage()}), ex );
            }
            catch(IOException ex)
            {
                throw new TransportException(MessageException.IO_ERROR, MessageException.DIRECTION_UNSPECIFIED,
                        errors.getText("Unable-to-bind", new Object[]{addr, (port == 0 ? "any" : Integer.toString(port)), ex.getMessage()}), ex );
            }
            break;
        case 1:
            // SSL sockets
            try
            {
                SSLServerSocketFactory ssl = (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
                SSLServerSocket sock =
                    (SSLServerSocket)ssl.createServerSocket( port,
                                                             DEFAULT_BACKLOG,
                                                             addr );

                // Enable the default encryption schemes; weak and anonymous ones stay off.

                String cs[] = ssl.getDefaultCipherSuites();
                sock.setEnabledCipherSuites(cs);
                m_server = sock;
            }
            catch ( SSLException ex )
            {
                throw new TransportException( MessageException.TRANSPORT_UNAVAILABLE,
                                              MessageException.DIRECTION_RECV,
                                              errors.getText("HTTP-transport-over-SSL", new Object[]{ex}), ex );
            }
            catch ( IOException ex )
            {
                throw new TransportException( MessageException.TRANSPORT_UNAVAILABLE,
                                              MessageException.DIRECTION_SEND,
                                              errors.getText("HTTP-transport-over-SSL", new Object[]{ex}), ex );
            }
            break;
        default:
            throw new TransportException( MessageException.TRANSPORT_UNAVAILABLE,
                                          MessageException.DIRECTION_SEND,
                                          errors.getText("HTTP-transport-over", new Object[]{HTTP.Protocol.getSecurityName( security)}) );
        }


        m_uri = HTTP.makeServerURI( security, m_server.getInetAddress(), m_server.getLocalPort() );
        m_security = security;
    }


    /**
     * Try once to bind to an address.
     *return true if succeed.
     *return false if the address is already bound (BIND_ERROR);
     *other errors are rethrown.
     */
    public boolean tryBind(InetAddress addr, int port, int security )
            throws TransportException
    {
        try
        {
            bindImpl( addr, port, security );
            return true;
        }
        catch ( TransportException ex )
        {
            if ( ex.getReason() != MessageException.BIND_ERROR)
                throw ex;
        }
        return false;
    }

    /***
     * bind an address at the given port or the next free one above it.
     * @return the succeeded port.
     */
    public int bindNear(InetAddress addr, int port, int security )
        throws TransportException
    {
        while (! tryBind(addr, port, security) ) port++;
        return port;
    }

    /***
     * bind to a specified port and address.
     */
    public void bind(InetAddress addr, int port, int security )
            throws TransportException
    {
        bindImpl( addr, port, security );
    }



    public int getLocalPort()
    {
        return m_server.getLocalPort();
    }


    public InetAddress getLocalAddress()
    {
        return m_server.getInetAddress();
    }


    public URI getLocalURI()
    {
        return m_uri;
    }


    /**
     * Run the accept loop, handing each accepted connection to a worker
     * until the listener is told to stop.
     */
    public void run()
    {
        if ( logger.isLoggable( Level.CONFIG ) )
        {
            logger.config( MessageFormat.format( "running listener at {0}", getLocalURI() ) );
        }
        while (m_keepGoing)
        {
            Socket sock = null;
            try
            {
                sock = m_server.accept();
                if ( !m_keepGoing )
                {
                    sock.close();
                    continue;
                }
            }
            catch (InterruptedIOException ex)
            {
                logger.info( MessageFormat.format( "listener at {0} has been interrupted", getLocalURI() ) );
                continue;
            }
            catch (IOException ex)
            {
                if ( m_keepGoing )
                {
                    logger.severe( MessageFormat.format( "ACCEPT FAILED for listener at {0}", getLocalURI() ) );
                }
                continue;
            }

            try
            {
                HTTPWorker w = (HTTPWorker)m_workers.getPoolable();
                w.assign( sock, m_security );
            }
            catch(Throwable e)
            {
                Throwable t = e;
                if ( t instanceof PoolException )
                {
                    t = ((PoolException)t).getCause();
                }
                // No worker took the connection, so it is closed here.
                try { sock.close(); }
                catch(IOException ex) {/* nothing */}
                if (t instanceof ThreadDeath) throw (ThreadDeath)t;

                t.printStackTrace();

                logger.severe( MessageFormat.format( "ASSIGN FAILED for listener at {0}", getLocalURI() ) );
            }
        }

        if ( logger.isLoggable( Level.CONFIG ) )
        {
            logger.config( MessageFormat.format( "shutting down listener at {0}", getLocalURI() ) );
        }
        // destroy may return before it closes the socket, once this thread has ended.
        try
        {
            m_server.close();
        }
        catch(IOException ex) {/* nothing */}
    }


    public void start()
    {
        m_keepGoing = true;
        m_thread = new Thread(this, "HTTPListener {" + getLocalURI() + "}");
        m_thread.start();
    }


    private boolean maybeJoin( long millis )
    {
        try
        {
            m_thread.join( millis );
        }
        catch(InterruptedException ex){}
        return ! m_thread.isAlive();
    }


    public void destroy()
    {
        int port = getLocalPort();
        InetAddress addr = getLocalAddress();

        /* NOTE: we wait 50 msec for each thread in the worker pool
         * (at least one) at each shutdown step.
         */
        long wait = 50 * Math.max(1, m_workers.getTotalSize());
        synchronized(m_thread)
        {
            m_keepGoing = false;
            if (maybeJoin(wait))
                return;

            /*  Interrupt the main loop thread: if it hasn't exited yet, this
             *  is usually caused by its being stuck in ServerSocket.accept.
             */
            m_thread.interrupt();

            if (maybeJoin(wait))
                return;

            /*  Close the listener socket to release a thread blocked in accept.
             */
            try
            {
                m_server.close();
            }
            catch(IOException ex) {/* nothing */}

            if (maybeJoin(wait))
                return;

            /*  If ServerSocket.accept() really refuses to return control, try
             *  to unblock it by connecting to the listener ourselves.
             */

            logger.info("HTTPListener has failed to shut down cleanly; attempting to trigger shutdown with a new connection.");
            Socket sock = null;
            InputStream sockin = null;
            OutputStream sockout = null;
            try
            {
                sock = new Socket(addr, port);
                sockout = sock.getOutputStream();
                sockin = sock.getInputStream();
                sockout.write(new byte[0]);
                sockout.flush();
            }
            catch(IOException ex){}
            finally
            {
                if ( sockout != null )
                {
                    try { sockout.close(); }
                    catch(IOException ex){}
                }
                if ( sockin != null )
                {
                    try { sockin.close(); }
                    catch(IOException ex){}
                }
                if (sock != null)
                {
                    try { sock.close(); }
                    catch(IOException ex){}
                }
            }

            if (maybeJoin(wait))
                return;
            logger.severe("HTTPListener has failed to shut down by any means" +
                          "--destroying the server with a call to System.exit()");

            System.exit(1);
        }
    }

}
