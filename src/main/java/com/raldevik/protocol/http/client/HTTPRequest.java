package com.raldevik.protocol.http.client;

import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.http.HTTP;
import com.raldevik.protocol.http.HTTPRequestMessage;
import com.raldevik.util.UriBuilder;
import com.raldevik.util.text.TextManager;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * An outgoing HTTP request message.
 * HTTPRequests send outbound messages to servers through their client context.
 * Convenience methods are provided to send GET and OPTIONS requests.
 */
public class HTTPRequest extends HTTPRequestMessage
{
    private HTTPClientContext m_context;
    private static TextManager errors = Package.errors;

    /**
     * Create a blank request.
     * The {@link #setRequestTarget} method, must be called before
     * calling {@link #send}.
     */
    public HTTPRequest()
    {
        m_context = new HTTPClientContext(new HTTPSession());
    }


    /**
     * Create a request using an existing client context.
     *
     * @param context the request will send itself using this context.
     */
    public HTTPRequest(HTTPClientContext context)
    {
        m_context = context;
    }


    /**
     * Create a request with a given HTTP method and target URI,
     * using a new session.
     *
     * @param method an HTTP request method
     * @param server the URI of the request (see {@link #setRequestTarget}).
     *
     * @throws TransportException if the request target cannot be set.
     */
    public HTTPRequest(int method, URI server) throws TransportException
    {
        this(null, method, server);
    }



    /**
     * Create a request with a given HTTP method, target URI,
     * and session {@link HTTPSession}.
     *
     * @param session an existing session, or null for a new session.
     * @param method an HTTP request method
     * @param server the URI to which the request will be sent (see {@link #setRequestTarget}).
     * @throws TransportException if the request target cannot be set.
     */
    public HTTPRequest(HTTPSession session, int method, URI server)
            throws TransportException
    {
        this(session);
        setRequestTarget(method, server);
    }


    /**
     * Create a request that uses the given session.
     *
     * @param session an existing session, or null for a new session.
     */
    public HTTPRequest(HTTPSession session)
    {
        if (session == null)
        {
            session = new HTTPSession();
        }
        m_context = new HTTPClientContext(session);
    }




    /**
     * Get the client context object used for sending the request.
     *
     * @return the client context
     */
    public HTTPClientContext getClientContext()
    {
        return m_context;
    }


    /**
     * Enable or disable automatic following of HTTP redirect (3xx) responses.
     *
     * @param follow if true, redirects are followed automatically.
     *
     * @see #send()
     */
    public final void setFollowRedirects(boolean follow)
    {
        m_context.setFollowRedirects(follow);
    }




    /**
     * Set the socket read timeout used by this request's client context.
     *
     * @param timeout the desired timeout in milliseconds
     */
    public final void setReadTimeout( int timeout )
    {
        m_context.setTimeouts( timeout );
    }

    /**
     * Set the request method and target URI of this request.
     *
     * @param meth the HTTP request method.
     * @param server the URI to which the request will be sent.
     * @exception NullPointerException if <b>server</b> is <b>null</b>
     * @exception TransportException if the method cannot be set.
     */
    public void setRequestTarget(int meth, URI server) throws TransportException
    {
        if (server == null)
        {
            throw new NullPointerException(errors.getText("server-argument"));
        }

        setResource(server);
        setRequestMethod(meth);
    }


    /**
     * Send a GET request to the given URI string, which is encoded first.
     *
     * @param server server URI
     */
    public final HTTPResponse get(String server)
            throws TransportException, URISyntaxException
    {
        URI u = UriBuilder.encodeURI(server);
        return send(HTTP.Method.GET, u);
    }


    /**
     * Send a GET request to the given URI.
     */
    public final HTTPResponse get(URI server) throws TransportException
    {
        return send(HTTP.Method.GET, server);
    }


    /**
     * Send an OPTIONS request to the given URI string, which is encoded first.
     *
     * @param server server URL
     */
    public final HTTPResponse options(String server)
            throws TransportException, URISyntaxException
    {
        URI u = UriBuilder.encodeURI(server);
        return send(HTTP.Method.OPTIONS, u);
    }


    /**
     * Send an OPTIONS request to the given URI.
     */
    public final HTTPResponse options(URI server) throws TransportException
    {
        return send(HTTP.Method.OPTIONS, server);
    }


    /**
     * Same as <b>setRequestTarget</b>(<i>method</i>, <i>server</i>) followed by
     * {@link #send()}, using the client context belonging to the current request.
     */
    public final HTTPResponse send(int method, URI server)
            throws TransportException
    {
        setRequestTarget(method, server);
        return send();
    }




    /**
     * Get the configuration of the client context used by this request.
     */
    public HTTPClientConfig getConfig()
    {
        return m_context;
    }


    /**
     * Discard any existing internal state, starting from scratch.
     */
    public void reset()
    {
        clear();
    }






    /**
     * Send this request, without a body, to its target.
     *
     * @return response to the request.
     * @exception TransportException if sending fails.
     */
    public final HTTPResponse send() throws TransportException
    {
        return m_context.send(this, null, 0, 0 );
    }

    /**
     * Convenience wrapper to send a raw body.
     * The message should define any "Content-type:" header of its
     * own.
     *
     *@param  body raw content octets to send as the request message body.
     *@return response to a request
     *@exception TransportException if a problem occurs
     */
    public final HTTPResponse sendBytes( byte[] body ) throws TransportException
    {
        return m_context.send( this , body , 0 , body.length );
    }

    /**
     * Convenience wrapper to send a raw body fragment.
     * The message itself should define any "Content-type:" header of its
     * own.
     *
     *@param  body     raw content octets to send as the request message body.
     *@param  offset   index of the first octet to send.
     *@param  len      number of octets to send.
     *@return          response to a request
     *@exception TransportException if a problem occurs
     */
    public HTTPResponse sendBytes( byte[] body , int offset , int len )
        throws TransportException
    {
        return m_context.send( this , body , offset , len );
    }

}
