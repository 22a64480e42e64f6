package com.raldevik.protocol.http.client;

import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.http.HTTPResponseMessage;
import com.raldevik.util.text.TextManager;

import java.io.InputStream;

/**
 * Contains response data for an incoming message.
 * These objects are usually created and populated by an {@link HTTPRequest}
 * object.  The body can be read through the client context that produced it.
 *
 * @see HTTPRequest#send
 */
public class HTTPResponse extends HTTPResponseMessage
{
    private HTTPClientContext m_context;
    private static TextManager errors = Package.errors;

    /**
     * The HTTP method used to produce this response.
     */
    private int m_method;



    /**
     * Initialize an empty response.
     */
    HTTPResponse(HTTPClientContext context)
    {
        m_context = context;
    }


    /**
     * Acquire the message body as an input stream.
     * Streaming is not supported, so this always fails.
     *
     * @return never returns normally
     * @exception TransportException always
     */
    public InputStream getStream() throws TransportException
    {
        // Since there is not yet any support for streaming mode, this simply
        // throws a TransportException.

        throw new TransportException(MessageException.TRANSPORT_ERROR,
                                     MessageException.DIRECTION_RECV,
                                     errors.getText("Input-stream-reading"));
    }


    /**
     * Read the message body and return it as a byte array.
     *
     * @return the response body data
     * @exception TransportException if the body cannot be read
     */
    public byte[] getBytes() throws TransportException
    {
        return m_context.readResponseBytes();
    }


    /**
     * Discard the response body.
     *
     * @exception TransportException if discarding the body fails.
     */
    public void discardBytes()
            throws TransportException
    {
        m_context.discardResponseBody();
    }

    /**
     * Access the request method used to produce this response.
     */
    public int getRequestMethod()
    {
        return m_method;
    }


    /**
     * Set the request method associated with this response.
     */
    public void setRequestMethod(int meth)
    {
        m_method = meth;
    }


}
