package com.raldevik.protocol.http.server;

import com.raldevik.protocol.TransportException;

/**
 * Superclass for simple handler implementations.
 * The implementation of the default HTTPHandler sends empty
 * responses to all requests.
 */
public class HTTPHandler
{
    /**
     * Whether this request is sensitive.
     * The default case returns false.
     *
     *@param  req request to examine
     *@return a boolean
     *@exception TransportException if a transport error occurs
     */
    public boolean isSensitive( HTTPServerRequest req )
        throws TransportException
    {
        return false;
    }




    /**
     * Handle a request by responding to it.
     * The default implementation simply sends the response as it is.
     *
     *@param  req request to respond to
     *@param  rp  response object to send
     *@exception HTTPServerException    if a problem occurs in handling
     *@exception TransportException if the response cannot be sent with HTTP.
     */
    public void handleRequest(HTTPServerRequest req, HTTPServerResponse rp)
            throws HTTPServerException, TransportException
    {
        rp.send();
    }

}
