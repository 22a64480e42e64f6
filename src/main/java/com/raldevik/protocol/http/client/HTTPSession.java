package com.raldevik.protocol.http.client;

import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.http.HTTPRequestMessage;
import com.raldevik.protocol.http.HTTPResponseMessage;
import com.raldevik.protocol.http.util.BasicHTTPCookieStore;

/**
 * A context for managing session state.
 * Cookies are persistent within a session.
 * If you want to share state, it is important to ensure that this
 * context is available as a shared object and is not duplicated to
 * some other unshared context object.
 */
public class HTTPSession
{
    private BasicHTTPCookieStore m_cookies;

    /**
     * Create a message session with an empty cookie store.
     */
    public HTTPSession()
    {
        m_cookies = new BasicHTTPCookieStore();
    }

    /**
     * Attach cookies to the outbound request (if any).
     */
    public void updateInto( HTTPRequestMessage req )
    {
        m_cookies.getCookies( req.getResource(), req );
    }


    /**
     * Update our internal state from a request and its response.
     */
    public void updateFrom( HTTPRequestMessage req, HTTPResponseMessage resp ) throws TransportException
    {
        m_cookies.setCookies( req.getResource(), resp );
    }

}
