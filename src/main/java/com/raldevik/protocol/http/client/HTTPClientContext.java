package com.raldevik.protocol.http.client;

import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.header.HeaderParseException;
import com.raldevik.protocol.http.HTTP;
import com.raldevik.protocol.http.HTTPRequestMessage;
import com.raldevik.protocol.http.util.HTTPHeaderTokenizer;
import com.raldevik.protocol.http.util.HTTPProtocolReader;
import com.raldevik.protocol.http.util.HTTPProtocolWriter;
import com.raldevik.protocol.mime.MimeTypeFormatException;
import com.raldevik.protocol.net.ConnectionOutputStream;
import com.raldevik.util.text.TextManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the configuration and {@link HTTPSession HTTPSession} used by an HTTP
 * client, together with the temporary state of the request currently being
 * sent (its resource, server, connection and response).  Calling
 * {@link #unwind unwind} releases that temporary state.
 */
public class HTTPClientContext extends HTTPClientConfig {
    private static final Logger logger = Package.logger;
    
    // the currently active session
    private HTTPSession     m_session;
    // the proxy for the client (may be null)
    private HTTPProxy       m_proxy;
    // the HTTP protocol reader
    private HTTPProtocolReader  m_reader;
    // the HTTP protocol writer
    private HTTPProtocolWriter  m_writer;
    // the HTTP response object
    private HTTPResponse        m_response;

    // the current resource we are sending the request to    
    private URI                 m_resource;
    // the resource that produced the last final response
    private URI                 m_origResource = null;
    // the response record for the resource
    private HTTPServer          m_server;

    // the connection to use for requests/resources over this request context
    private HTTPClientConnection    m_connection;
    // true if the connection was pre-existing rather than newly-created
    private boolean                 m_recycled;
    // keeps track of whether we've gotten the status line yet
    protected boolean               m_seenStatusLine;

    // references to various things
    private static TextManager      errors = Package.errors;

    /** Redirects followed for one request before send gives up, so a redirect loop ends. */
    private static final int        MAX_REDIRECTS = 20;
    
    
    //
    // HTTPClientContext - instantiation
    //
    
    /**
     * Creates an HTTPClientContext with a <code>null</code>
     * session and default configuration settings.
     */
    public HTTPClientContext() {
        this(HTTPClientConfig.getDefaultConfig(), null);
    }
    
    /**
     * Creates an HTTPClientContext with a <code>null</code>
     * session and the settings specified by the
     * {@link HTTPClientConfig HTTPClientConfig} parameter.
     *
     * @param config        the configuration settings to use for
     *                      this context
     */
    public HTTPClientContext(HTTPClientConfig config) {
        this(config, null);
    }
    
    /**
     * Creates an HTTPClientContext with the session
     * specified by the {@link HTTPSession HTTPSession}
     * parameter and default configuration settings.
     * 
     * @param session       the session to use for this context
     */
    public HTTPClientContext(HTTPSession session) {
        this(HTTPClientConfig.getDefaultConfig(), session);
    }
    
    /**
     * Creates and returns an HTTPClientContext with the supplied
     * configuration settings and session.
     * 
     * @param config        the configuration settings to use for
     *                      this context
     * @param session       the session to use for this context
     */
    public HTTPClientContext(HTTPClientConfig config, HTTPSession session) {
        super(config);
        // The session may be null here, but it must be set before send or proxyConnect. Preparing
        // a request and recording a final response both call methods on it.
        m_session = session;
        // The proxy is read from the configuration once, here. A null proxy means every request
        // goes directly to the origin server.
        m_proxy = config.getProxy();
        m_writer = new HTTPProtocolWriter();
        m_reader = new HTTPProtocolReader();
        // One response object is bound to this context and reused for every request. setConnection
        // clears it rather than replacing it.
        m_response = new HTTPResponse(this);            
    }
    
    /**
     * Unwinds whatever state might currently exist
     * for the instance by releasing the connection
     * and clearing the current server.
     */
    public void unwind() {
        // Only per-transaction state is cleared. m_resource and m_origResource keep their values,
        // so getCurrentResource and getTargetResource still report the last request after a
        // failure.
        m_server = null;
        if (m_connection != null) {
            m_connection.unwind();
            m_connection = null;
        }
        // Both flags go back to false so that a later failure is not taken for a stale recycled
        // connection.
        m_seenStatusLine = false;
        m_recycled = false;
    }

    
    //
    // simple setter/getter methods
    //
    
    /**
     * Returns the {@link HTTPSession HTTPSession} currently
     * in force for conversations using this object.
     * 
     * @return                  the current HTTPSession
     */
    public HTTPSession getSession() {
        return m_session;
    }
    
    /**
     * Sets the {@link HTTPSession HTTPSession} to be used
     * when making requests from this object.
     * 
     * @param session           the HTTPSession
     */
    public void setSession(HTTPSession session) {
        m_session = session;
    }
    
    /**
     * Returns the URI of the <u>resource</u> this conversation is currently using.
     * After a redirect this will <u>not</u> be the originally requested URI.
     *
     * @return                  the resource URI in use
     */
    public URI getCurrentResource() {
        return m_resource;
    }
    
    /**
     * Returns the URI of the resource that produced the last final
     * response, before any redirect location from that response
     * was applied.
     * 
     * @return                      the last directly requested resource URI
     */
    public URI getTargetResource() {
        return m_origResource;
    }
    
    /**
     * Returns the {@link HTTPServer HTTPServer} information record
     * regarding the resource that this conversation is currently using.
     * 
     * @returns                     the current resource's server information
     */
    public HTTPServer getCurrentServer() {
        return m_server;
    }

    
    //
    // proxyConnect - making a proxy tunnel
    //
    
    /**
     * Sends the request that sets up a tunnel through the HTTP proxy
     * on the given connection, and fails if the proxy rejects it.
     *     
     * @param conn                  the connection to negotiate
     */
    public void proxyConnect(HTTPClientConnection conn) throws TransportException {
        // prepare to proxy & generate the request
        setConnection(conn);
        
        // setConnection above made this connection the current one and reset the reader, writer
        // and response. m_resource is the target set by send, so the request names the target,
        // while m_server is the proxy chosen by connect.
        HTTPRequestMessage  req = new HTTPRequestMessage();
        req.setRequestMethod(HTTP.Method.CONNECT);
        req.setResource(m_resource);
        prepareRequest(req);
        writeRequest(req, null, 0, 0);
                        
        // get the response
        int status = readResponseHeaders();
        
        // if it's a non-success code, bail with an exception
        int statusClass = HTTP.Status.classOf(status);
        // classOf groups a status by its hundred, so any 2xx status accepts the tunnel. Leftover
        // body bytes are drained first so they are not read as part of the tunnelled stream.
        if (statusClass == 200) {
            // discard any response body before handing the connection off
            m_reader.discardAll();
            // Layering happens only after the proxy accepted. HTTPProxy starts TLS with the target
            // after this method returns.
            conn.layerConnection();
        } else {
            // The proxy's reply body is read as text only to attach it to the exception, and it is
            // null if it cannot be read or decoded. The connection is not released here.
            String content = readContentSilently(m_response);
            
            throw new TransportException(
                                MessageException.CONNECT_ERROR, 
                                MessageException.DIRECTION_SEND, 
                                errors.getText("Proxy-rejected", 
                                    new Object[] { 
                                        m_proxy.getName(),
                                        HTTP.Status.getLongDescription(status) } ),
                                null,
                                content);
        }
    }

    
    //
    // send - send a request and associated content
    //
    
    /**
     * Sends the HTTP request represented by the specified
     * {@link HTTPRequestMessage HTTPRequestMessage} parameter without
     * a body.  Any appropriate authorization and session information
     * is added to the request before it is emitted.
     *
     * @param req                   the request to send
     * @returns                     the HTTPRequest's response
     */
    public HTTPResponse send(HTTPRequestMessage req) throws TransportException {
        // Same as sending null data with zero offset and length, so no body bytes are written.
        return send(req, null, 0, 0);
    }
    
    /**
     * Sends the HTTP request represented by the specified
     * {@link HTTPRequestMessage HTTPRequestMessage} parameter.  Any
     * appropriate authorization and state information is added
     * to the request before it is emitted.
     * <br>
     * All headers (except for Content-Length) associated with the request
     * must be added to the message before it is emitted.  Body data should
     * be in the <code>data</code> parameter.  Any headers you set will be
     * honored, the body length will be computed and set.
     *
     * @param req                   the request to send
     * @param data                  a byte array likely containing
     *                              a body buffer, used in the call
     *                              to {@link HTTPProtocolWriter#writeBody writeBody}
     * @param begin                 the index into <code>data</code>
     *                              to start writing body data from
     * @param len                   the number of bytes from <code>data</code>
     *                              to write as the body of the request
     * @returns                     the HTTPRequest's response
     */
    public HTTPResponse send(HTTPRequestMessage req, byte[] data,
                             int begin, int len) throws TransportException {
        // get the destination URI
        m_resource = req.getResource();
        // A request with no resource is a usage error, reported as IllegalStateException rather
        // than TransportException.
        if (m_resource == null) {
            throw new IllegalStateException(errors.getText("sending-a-request"));
        }
        // Cleared so that getTargetResource only reports a resource that answered during this
        // call.
        m_origResource = null;
        int redirects = 0;
                        
        // loop while we keep getting redirects
        while (m_resource != null) {
            // Each pass handles one request and its response. handleResponseStatus sets m_resource
            // to the redirect target, or to null when the final response is not a followed
            // redirect, which ends the loop. A redirect re-sends the same message, method and body
            // bytes to the new URI.
            try {
                // 1.  Get a socket, perform post-connect handshaking
                //     (the connect call has our timeouts)
                connect();
                
                // 2.  Write the request
                prepareRequest(req);
                // The same data, begin and len are written on every pass, including retries and
                // redirects.
                writeRequest(req, data, begin, len);
                
                // 3.  Read the status line + headers
                readResponseHeaders();
                
                // 4.  Handle the status
                //     (handles provisional responses, switch-protocols and redirects)
                handleResponseStatus(req, data, begin, len);
                if (m_resource != null && ++redirects > MAX_REDIRECTS) {
                    throw new TransportException(MessageException.TRANSPORT_ERROR, MessageException.DIRECTION_SEND,
                                errors.getText("Too-many-redirects",
                                    new Object[] { new Integer(MAX_REDIRECTS), m_origResource }));
                }
            } catch (TransportException ex) {
                // if the connection is recycled and we haven't seen the status line
                // yet, then discard the connection and try it again.
                if (m_recycled && !m_seenStatusLine) {
                    // Retry only when the connection came from a pool and failed before any status
                    // line was read. The server may have closed that connection while it sat idle.
                    // connect then obtains another connection on the next pass.
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer(MessageFormat.format("request on connection {0} failed to "
                            + "return status; discarding stale connection and trying again. Exception : {1}", 
                            m_connection, ex));
                    }
    
                    // throw the connection away before retrying
                    unwind();
                } else {
                    // releases connection and resets
                    // other state
                    unwind();
                    // The connection has been released, but m_resource still names the URI that
                    // failed.
                    throw ex;
                }
            }
        }
        
        // if we made it here, it worked
        return m_response;
    }
    
    
    //
    // availability check - try to verify whether a server is reachable
    //
    
    /**
     * Returns a boolean value indicating whether or not
     * the server represented by the supplied URI can
     * currently be reached, either through the proxy
     * (if it handles the URI) or directly.
     *
     * @param uri               the server URI to check
     * @return                  <code>true</code> if the server
     *                          is reachable, <code>false</code> if
     *                          not
     */
    public boolean isAvailable(URI uri) {
        // try to make a connection & see whether it fails
        boolean available;
        
        // The proxy is consulted only if it would carry this URI, so hosts on its exclusion list
        // are probed directly. The origin record is created in the shared pool if it is not there
        // yet.
        if ((m_proxy != null) && m_proxy.isProxyFor(uri)) {
            // if there's a proxy and it'll handle this request,
            // forward on the consultation
            available = m_proxy.isAvailable(uri, getConnectTimeout());
        } else {
            // otherwise, check real server
            HTTPOriginServer server = m_servers.getServer(uri);
            available = server.isAvailable(getConnectTimeout());
        }
        
        return available;
    }

        
    //
    // connect - start a connection based on m_resource
    //
    
    /**
     * Obtains a {@link HTTPClientConnection HTTPClientConnection} 
     * to the server specified by {@link #m_resource m_resource}
     * &#151; either a recycled one or a newly opened one &#151; and
     * makes it the current connection.  The connection is used
     * exclusively for the duration of a request/response transaction,
     * after which it must be released.
     * 
     * @throws TransportException   if no connection can be obtained
     */
    private void connect() throws TransportException {
        HTTPClientConnection    conn = null;
        long                    connectionTime;
                
        connectionTime = System.currentTimeMillis();
        
        // The proxy is tried first and m_server points at it. The proxy returns null for targets
        // it does not handle, and the origin server record then replaces m_server.
        if (m_proxy != null) {
            m_server = m_proxy;
            conn = m_proxy.getConnection(this);
        }
        
        // we can get here if this request ignores the proxy setup, of course
        if (conn == null) {
            m_server = m_servers.getServer(m_resource);
            conn = m_server.getConnection(this);
        }
        
        // record the time, if we've got a timeout, decrement by that many ms
        // (it can be as low as 0 if we got the connection quickly)        
        connectionTime = System.currentTimeMillis() - connectionTime;
        // Time spent obtaining the connection, including any tunnel set-up, is taken off the read
        // timeout. With 30000 ms configured and 1200 ms spent connecting, setConnection applies
        // 28800 ms.
        decrementReadTimeoutBy(connectionTime);
        
        setConnection(conn);
    }
    
    /**
     * Sets the HTTPClientConnection for this context to an
     * already-connected connection.
     * 
     * @param conn              the connection to set
     * @throws IllegalStateException if the connection isn't connected
     */
    private void setConnection(HTTPClientConnection conn) throws TransportException {
        // Pooled and new connections alike must already be connected. m_server must be set, since
        // its name goes into the message.
        if (!conn.isConnected()) {
            throw new IllegalStateException(errors.getText("Internal-failure", 
                new Object[] { m_server.getName() } ));
        }
        
        // store the connection
        m_connection = conn;
        
        // make sure to adjust the connection's timeout to
        // what our timeout setting is (this might be a recycled
        // connection)
        m_connection.setTimeout(getReadTimeout());
        
        // tell the writer to start using it 
        m_writer.reset(m_connection.getOutputStream());
        
        // clear any data saved about the last response
        m_response.clear();
        
        // reset the reader on this new stream
        m_reader.reset(m_response, m_connection.getInputStream());
        
        // reset the retry state
        m_recycled = m_connection.isRecycled();
        // These two flags decide in send whether a failure may be retried, and they are reset for
        // every connection. The response is cleared before the reader is rebound because the
        // reader fills that same response object.
        m_seenStatusLine = false;
    }
    
    
    //
    // prepareRequest - setup a request for transmission (stateful)
    //
    
    /**
     * Tweaks the request with information about the session
     * and the requested connection persistence.
     * 
     * @param req           the request to prepare
     * @throws TransportException if the request cannot be updated
     */
    private void prepareRequest(HTTPRequestMessage req) throws TransportException {
        // clean out any unwanted headers from the base request
        req.clearHeader(HTTP.Header.CONNECTION);
        // Connection and Upgrade are removed first because the same message is prepared again on
        // every retry and redirect. Values from an earlier pass, or set by the caller, would
        // otherwise stay in the request.
        req.clearHeader(HTTP.Header.UPGRADE);
        
        // update the authority on the request and response
        String authority = HTTP.makeAuthority(m_resource);
        // The authority is recomputed from m_resource, so a redirect to another host gets the
        // matching authority and Host header. The response records the same authority.
        req.setAuthority(authority);
        m_response.setAuthority(authority);
        req.setHostHeader(m_resource);
        
        // update all sorts of useful session-level information
        m_session.updateInto(req);
        req.setDate();
        req.setMessageId();
        
        // we support proxy's, keep alives & tls upgrades, so
        // indicate that as a default
        boolean keepAlive = isKeepAliveEnabled() && m_server.isKeepAlive();
        // Keep-alive needs both the client setting and what the server record reports. On a proxy
        // connection no TLS upgrade is offered, and keep-alive only decides whether close is
        // requested.
        if (m_connection.isProxyConnection()) {
            // ensure that proxy has our credentials (if any)
            req.setProxyAuthorization(getProxyCredentials());

            // if keep-alive must be off, ask for the connection to be closed
            if (!keepAlive) {
                req.setHeader(HTTP.Header.CONNECTION, "close");
            }
        } else if (keepAlive) {
            // if enabled, offer an upgrade to TLS on an unsecured
            // direct connection
            int sec = m_connection.security();
            // The upgrade is offered only on a direct connection that is being kept alive and
            // whose security is 0, the value handle101Switching treats as unsecured.
            if (isTlsUpgradeEnabled() && (sec == 0)
            && !m_connection.isProxyConnection()) {
                req.setHeader(HTTP.Header.UPGRADE, "TLS/1.0");
            }
        } else {
            // must close
            req.setHeader(HTTP.Header.CONNECTION, "close");
        }
        
        // connection-specific metahandling
        req.generateConnectionHeader();
    }
    
    
    //
    // write(2) - write a request and content to a connection
    //
    
    /**
     * Called by one of {@link #send send}'s variants to
     * perform the actual required I/O.  Sets the request's
     * content length before writing it.
     *
     * @param req                   the request to send
     * @param data                  a byte array likely containing
     *                              a body buffer, used in the call
     *                              to {@link HTTPProtocolWriter#writeBody writeBody}
     * @param begin                 the index into <code>data</code>
     *                              to start writing body data from
     * @param len                   the number of bytes from <code>data</code>
     *                              to write as the body of the request
     * 
     * @throws TransportException if a problem occurs writing the bytes to the stream
     */
    private void writeRequest(HTTPRequestMessage req, byte[] data,
                          int begin, int len) throws TransportException {
        int     methodKey = req.getRequestMethod();
        String  method = req.getRequestMethodString();
        // The request path depends on whether the connection goes through a proxy, so it is
        // computed from the current connection on each pass.
        String  resource = HTTP.makeRequestPath(
                                m_resource, methodKey,
                                m_connection.isProxyConnection());
        String  version = req.getVersion();
        // The response learns its request's method, so a HEAD response is not read for a body.
        m_response.setRequestMethod(methodKey);
        
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(MessageFormat.format("connection @{0} request: {1} {2} {3}", 
                Integer.toHexString(m_connection.hashCode()), method, resource, version));
        }
        
        // The content length must be set here, before writeAllHeaders emits the headers.
        req.setContentLength(data, len);
        
        try {
            writeRequest(m_writer, methodKey, resource, version, req, data, begin, len);
        } catch (IOException ex) {
            // Write failures become TransportException so that send can retry them. On a recycled
            // connection no status line has been read yet, so a failed write there is retried.
            throw new TransportException(MessageException.IO_ERROR, 
                    MessageException.DIRECTION_SEND, 
                    errors.getText("Error-writing", 
                        new Object[] {
                            m_resource,
                        ex.toString() } ), 
                    ex);
        }
    }
    
    /**
     * Does the work of writing the request out with the given writer.
     * Taking the writer as a parameter lets the same output also be
     * rendered for debugging.
     *
     * @param writer                the protocol writer to write with
     * @param methodKey             the HTTP method
     * @param resource              the request path
     * @param version               the HTTP version (not just protocol)
     * @param req                   the request to send
     * @param data                  a byte array likely containing
     *                              a body buffer, used in the call
     *                              to {@link HTTPProtocolWriter#writeBody writeBody}
     * @param begin                 the index into <code>data</code>
     *                              to start writing body data from
     * @param len                   the number of bytes from <code>data</code>
     *                              to write as the body of the request
     */
    private void writeRequest(HTTPProtocolWriter  writer, 
                               int                  methodKey,
                               String               resource,
                               String               version,
                               HTTPRequestMessage   req,
                               byte[]               data,
                               int                  begin,
                               int                  len) throws IOException {
        // This writer is shared by the real send and by dumpReqMsg, so both render the same bytes.
        // The empty line after the headers ends the header block, and body bytes follow only when
        // data is not null.
        writer.writeRequestLine(methodKey, resource, version);
        writer.writeAllHeaders(req);
        writer.endLine();
        if (data != null) {
            writer.writeBody(data, begin, len);
        }
        // Buffered bytes must reach the connection before the response is read.
        writer.flush();
    }
    
        
    //
    // readResponseHeader - read a response code and all its headers
    //

    /**
     * Tests to see whether the connection's been closed for the
     * next read.
     *
     * @throws TransportException if the connection has closed or the read timed out
     */
    private void detectConnectionReset() throws TransportException {
        // This check runs before the status line is read. A pooled connection the server has
        // closed therefore fails here while m_seenStatusLine is still false, and send retries it.
        boolean reset;
        
        // try and detect whether they've reset the peer
        try {
            // try to get something from the socket
            reset = m_reader.isEOF();
        } catch (InterruptedIOException ex) {
            // InterruptedIOException is a subclass of IOException, so it must be caught first to
            // be reported as a timeout rather than as a reset.
            throw new TransportException(
                MessageException.TIMEOUT, MessageException.DIRECTION_RECV, 
                errors.getText("Read-timed-out"));
        } catch (IOException ex) {
            // assume any error detecting EOF (say, SSLSocketException)
            // means that they connection is closed to us
            reset = true;
        }
        
        // bail if we cant get to the next request
        if (reset) {
            throw new TransportException(
                    MessageException.CONNECTION_RESET, 
                    MessageException.DIRECTION_RECV, 
                    errors.getText("Connection-was-reset"));
        }
    }
        
    /**
     * Invokes {@link HTTPProtocolReader#skipLeadingEmptyLines skipLeadingEmptyLines}
     * and {@link HTTPProtocolReader#readStatusLine readStatusLine} to parse
     * the status line off the connection, then calls
     * {@link HTTPProtocolReader#parseAllHeaders parseAllHeaders}
     * to finish parsing the headers.
     * 
     * @returns                     the HTTP response status
     * @throws TransportException   if the connection was reset or an error
     *                              occurred parsing the status line
     */
    private int readResponseHeaders() throws TransportException {
        boolean tracing = logger.isLoggable(Level.FINE);

        detectConnectionReset();
        
        m_reader.skipLeadingEmptyLines();
        int status = m_reader.readStatusLine(m_response);
        // The flag is set once the status line is parsed and before the headers are. From here on
        // the server has answered, so a failure while parsing headers is no longer retried.
        m_seenStatusLine = true;
        
        if (tracing) {
            logger.fine(MessageFormat.format("connection @{0} response: {1} {2} {3}",
                Integer.toHexString(m_connection.hashCode()), 
                m_response.getVersion(),
                m_response.getStatus() + "",
                m_response.getStatusText()));
        }
        
        m_reader.parseAllHeaders(m_response);
        
        return status;
    }
    
    
    //
    // handleResponseStatus - handle a response's status
    //
    
    /**
     * Discards or processes any additional protocol magic as
     * required by the response's status code.
     * 
     * @param req               the request that elicited the response
     * @param data              the request's original bytes (if provided)
     * @param begin             the original offset into <code>data</code> 
     *                          (if any)
     * @param len               the original length within <code>data</code>
     *                          (if any)
     * @throws TransportException if the protocol request cannot be fulfilled
     */
    private void handleResponseStatus(HTTPRequestMessage req, byte[] data,
                                      int begin, int len) throws TransportException {
        int status = m_response.getStatus();

        // diagnose 400 (BAD_REQUEST) response
        if (status == 400 && logger.isLoggable(Level.FINE)) {
            // The dump renders the request as for a direct connection, so its path can differ from
            // what was sent over a proxy connection.
            logger.fine("HTTPClientContext got BAD_REQUEST from "
                + m_resource.toString() + (m_origResource != null ?
                    " redirect from " + m_origResource.toString() : "") + "\n"
                + dumpReqMsg(req, data, begin, len));
        }

        // process provisional responses (discarding them, except for protocol switches)
        while (HTTP.Status.classOf(status) == 100) {
            // Every 1xx response is consumed here until a final status arrives. Only 101 changes
            // the connection; all others, including 100, are dropped along with their headers.
            switch (status) {
                case 100:
                    status = discardProvisionalResponse();
                    break;
                    
                case 101:
                    status = handle101Switching();
                    break;
                    
                default:
                    status = discardProvisionalResponse();
            }
        }
                  
        // we got final information, record what the server told us
        m_server.updateFrom(m_response);
        // Server and session are updated only from the final response, never from a 1xx one.
        m_session.updateFrom(req, m_response);
        
        // The resource that answered is saved before it is replaced by the redirect target or by
        // null. getTargetResource reports it.
        m_origResource = m_resource;
        m_resource = handleRedirectLocation(status);
    }

    /**
     * Renders the request as it would be written, for diagnostics.
     */
    private String dumpReqMsg(HTTPRequestMessage req, byte[] data,
                              int begin, int len) {
        try {
            // The request is rendered into memory through a separate writer, so the connection and
            // its writer are untouched. An IOException becomes the returned text, so diagnostic
            // logging never throws.
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ConnectionOutputStream out = new ConnectionOutputStream(byteOut);
            HTTPProtocolWriter writer = new HTTPProtocolWriter(out);

            int     methodKey = req.getRequestMethod();
            // false renders the path as for a direct connection.
            String  resource = HTTP.makeRequestPath(m_resource, methodKey, false);
            String  version = req.getVersion();
            writeRequest(writer, methodKey, resource, version, req, data, begin, len);
            return byteOut.toString("utf-8");
        } catch (IOException e) {
            return e.toString();
        }
    }

    /**
     * Discards the current response and reads any
     * additional headers (and the new status).
     * 
     * @returns                     the HTTP response status code
     * @throws TransportException   if the connection is reset while reading
     *                              additional headers
     */
    private int discardProvisionalResponse() throws TransportException {
        // The response is cleared first so headers of the provisional response do not mix with
        // those of the next one.
        m_response.clear();
        readResponseHeaders();
        
        return m_response.getStatus();
    }
    
    /**
     * Responds to a 101 status code by verifying that the server has a sane idea
     * of how to proceed and, if appropriate, upgrading to TLS.
     *
     * @returns                     the new status after optionally upgrading to TLS
     * @throws TransportException   if the upgrade request is clearly not understood by
     *                              the server, if the requested transition is invalid,
     *                              or if the underlying socket IO fails
     */
    private int handle101Switching() throws TransportException {
        int     existing;
        int     requested;
        
        // get the protocols the server would like to switch to
        // if we don't know, it's not legal & we clearly don't get it
        existing = m_connection.security();
        // requested uses the same codes as security(): 0 stays unsecured and 2 means TLS.
        requested = 0;
        boolean validUpgrade = false;
        try {
            HTTPHeaderTokenizer ht = m_response.getTokenizer(HTTP.Header.UPGRADE);
            List entries = ht.readList();
            
            // Only two Upgrade lists are accepted: exactly TLS/1.0 followed by the HTTP/1.1
            // version, or exactly the HTTP/1.1 version alone. Any other list, including an empty
            // one, is rejected.
            if (entries.size() == 2) {
                if ("TLS/1.0".equals(entries.get(0))
                && HTTP.Protocol.VERSION_1_1.equals(entries.get(1))) {
                    requested = 2;
                    validUpgrade = true;
                }
            } else if (entries.size() == 1) {
                if (HTTP.Protocol.VERSION_1_1.equals(entries.get(0))) {
                    requested = 0;
                    validUpgrade = true;
                }
            }
            
            if (!validUpgrade)  {
                throw upgradeNotUnderstood();
            }
            
            // if the connection is unsecured and the server switches
            // to TLS, upgrade the connection
            if (existing == 0 
            && (requested == 2)) {
                // Starting TLS replaces the connection's streams, so the reader and writer are
                // rebound to the new ones before the next response is read.
                m_connection.upgradeToTLS();
                
                // tell the reader & writer to start using it
                m_reader.reset(m_response, m_connection.getInputStream());
                m_writer.reset(m_connection.getOutputStream());            
            } else {
                // this simply should not happen
                if ((existing != 0)
                || (requested != 0)) {
                    // Staying unsecured is accepted without change. Any other pair, such as a TLS
                    // switch on an already secured connection, is rejected.
                    throw upgradeInvalidTransition(existing, requested);
                }
            }
            
            // read in the next set of headers
            m_response.clear();
            // The response after the switch arrives on the same connection. Its status goes back
            // to the 1xx loop in handleResponseStatus.
            return readResponseHeaders();
        } catch (HeaderParseException ex) {
            throw upgradeFailed(ex);
        }
    }

    /**
     * Returns the redirect location of the current HTTPResponse, 
     * if any, based on the given status code.
     * 
     * @param status            the response's status
     * @return                  the redirect's new location
     * @throws TransportException       for invalid redirect locations
     */
    private URI handleRedirectLocation(int status) throws TransportException {
        URI dest = null;
        
        // should we follow through on redirects?
        if (isFollowRedirects()) {
            // Only these four statuses are followed, and only when following redirects is enabled.
            // Every other status returns null, which ends the loop in send.
            switch(status) {
                case 301:
                case 302:
                case 303:
                case 307:
                    // resolve the location, then discard the response body
                    String location = m_response.getHeader(HTTP.Header.LOCATION);
                    if ((location != null) && (location.length() > 0)) {
                        try {
                            dest = m_resource.resolve(new URI(location));
                            dest = HTTP.canonifyRequestURI(dest);
                        } catch (URISyntaxException ex) {
                            logger.info("HTTPClientContext.handleRedirectLocation "
                                        + ex);
                            throw new TransportException(
                                        MessageException.TRANSPORT_ERROR, 
                                        MessageException.DIRECTION_SEND, 
                                        errors.getText("Invalid-redirect", 
                                            new Object[] { 
                                                location,
                                                HTTP.Header.getName(HTTP.Header.LOCATION),
                                                ex.getMessage() } ), 
                                        ex);
                        }
                    }
                    
                    // The body is discarded for every status in this list, whether or not a
                    // location was found.
                    m_response.discardBytes();
                    break;
            }            
        }
        
        return dest;
    }

    
    //
    // TransportExceptions/assertion failures
    //
    
    /**
     * Returns a TransportException stating that the upgrade
     * requested was not understood.
     * 
     * @return                  the TransportException
     */
    private TransportException upgradeNotUnderstood() {
        return upgradeFailed(errors.getText("not-all-protocol"));
    }

    /**
     * Returns a TransportException stating that the upgrade
     * from one protocol to another cannot be performed.
     * 
     * @param type              this connection's protocol
     * @param upgrade           the protocol being requested
     * @return                  the TransportException
     */
    private TransportException upgradeInvalidTransition(int type, int upgrade) {
        return new TransportException(
                    MessageException.TRANSPORT_ERROR, 
                    MessageException.DIRECTION_RECV, 
                    errors.getText("Upgrade-failed", 
                        new Object[] { 
                            m_response.getHeader(HTTP.Header.UPGRADE),
                            HTTP.Protocol.getSecurityName(type),
                            HTTP.Protocol.getSecurityName(upgrade)}));
    }
    
    /**
     * Returns a TransportException stating some information
     * about the upgrade from one protocol to another cannot 
     * be performed.
     * 
     * @param why               assorted details regarding the failure
     * @return                  the TransportException
     */
    private TransportException upgradeFailed(String why) {
        return new TransportException(
                    MessageException.TRANSPORT_ERROR, 
                    MessageException.DIRECTION_RECV, 
                    errors.getText("Upgrade-failed2", 
                        new Object[] { 
                            m_response.getHeader(HTTP.Header.UPGRADE),
                            why }));
    }

    /**
     * Returns a TransportException stating some information
     * about the upgrade from one protocol to another cannot 
     * be performed.
     * 
     * @param ex                the exception that happened during the
     *                          protocol update
     * @return                  the TransportException
     */
    private TransportException upgradeFailed(TransportException ex) {
        return new TransportException(
                    MessageException.TRANSPORT_ERROR, 
                    MessageException.DIRECTION_RECV, 
                    errors.getText("Upgrade-failed2", 
                        new Object[] { 
                            m_response.getHeader(HTTP.Header.UPGRADE),
                            ex.getMessage() }));    
    }

    
    //
    // reading content
    //
    
    /**
     * Returns a byte array of the response's full body and releases
     * the connection.
     * <br>
     * After calling {@link #send send}, one <strong>must</strong> call
     * either readResponseBytes or
     * {@link #discardResponseBody discardResponseBody}.
     *
     * @return          a byte array containing the entire body of the response
     * @throws TransportException for assorted unexpected socket failures
     *                  (connection reset, timed out, &c.) or protocol corruption
     * @throws IllegalStateException if the client has not yet made a request
     *                  and received a response
     * @see HTTPResponse#discardBytes
     * @see #discardResponseBody
     * @see #send
     */
    public byte[] readResponseBytes() throws TransportException {
        // has to call send at least once to reply
        if (m_connection == null) {
            // m_connection is non-null only between a successful send and finishResponse. A second
            // read, or a read after a failed send, stops here.
            throw new IllegalStateException(errors.getText("data-not-available"));    
        }
        
        try {
                        
            byte[]      bytes;
        
            // if it's a HEAD, then don't try to read anything - there shouldn't 
            // be any body
            if (m_response.getRequestMethod() == HTTP.Method.HEAD) {
                bytes = HTTPProtocolReader.NO_MSG;
            } else {
                // otherwise, read in all the bytes
                bytes = m_reader.readAll();
            }
            
            // finish the response up
            finishResponse();
            
            // return them
            return bytes;
        } catch (TransportException ex) {
            // On failure the connection is unwound rather than returned to the pool.
            unwind();
            throw ex;
        }
    }
    
    
    /**
     * Discards any response body <em>sans</em> reading it
     * and releases the connection.
     *
     * @throws TransportException if unexpected socket failures occur
     * @throws IllegalStateException if the client has not yet made a
     *          request and received a response
     * @see #readResponseBytes 
     * @see #send
     */
    public void discardResponseBody() throws TransportException {
        // has to call send at least once to reply
        if (m_connection == null) {
            // Same rule as readResponseBytes: only valid once per successful send.
            throw new IllegalStateException(errors.getText("data-not-available"));    
        }
        
        try {
            // read them all and call that it
            m_reader.discardAll();
            
            finishResponse();
        } catch (TransportException ex) {
            unwind();
            throw ex;
        }
    }
    
    
    //
    // finish/unwind - complete a request & clean up
    //

    /**
     * Calls methods to finish processing a response (namely, releasing 
     * the connection).
     * 
     * @throws TransportException if the Connection header cannot be read
     * @see #unwind
     */
    private void finishResponse() throws TransportException {
        if (m_reader.getInputStream() == null) {
            throw new IllegalStateException(errors.getText("Cant-finish-response"));
        }

        // if they asked to close the connection, then close it
        HTTPHeaderTokenizer  ht = m_response.getTokenizer(HTTP.Header.CONNECTION);
        // Every token of the Connection header is checked, ignoring case. Any close token signals
        // the connection to close before it is released.
        while (ht.listNext()) {
            String val = ht.expectToken().getLexeme();
            if ((val != null) && val.equalsIgnoreCase("close")) {
                m_connection.signalClose();
            }
        }
            
        // A 202 response always closes the connection, whatever its Connection header says.
        if (m_response.getStatus() == 202) {
            m_connection.signalClose();
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("connection " + Integer.toHexString(m_connection.hashCode()) 
                    + " returned status 202; closing it to avoid bug 1-235Y7 on WL9");
            }
        }
        
        // move back to the pool
        m_connection.release();
        
        // disable the reader to make sure noone trys to
        // read unless we're totally in sync
        m_reader.reset(null);
       
        // reset the request/response state
        m_server = null;
        // Clearing the connection is what makes further body reads fail until the next send.
        // m_origResource is kept, so getTargetResource still answers, while getCurrentResource now
        // returns null.
        m_connection = null;
        m_resource = null;
    }


    /**
     * Attempts to read the string from the supplied response, silently 
     * discarding all exceptions and returning whatever information is 
     * available to the caller.  If there's a problem, it returns null.
     *
     * @param resp                  the response to read
     * @returns                     the string body, if any, or null
     *                              if anything went wrong
     */
    private static String readContentSilently(HTTPResponse resp) {
        byte[]      bytes;
        String      content;
        
        // This method never throws. A transport failure or an undeterminable MIME type gives null,
        // and an unknown charset falls back to US-ASCII.
        try {
            bytes = resp.getBytes();            
            try {
                String encoding = resp.deriveContentEncoding();
                content = new String(bytes, encoding);
            } catch (MimeTypeFormatException ex) {
                // just don't read it in if the mime type couldn't be derived
                content = null;
            } catch (UnsupportedEncodingException ex) {
                try {
                    // try to read in ASCII if all else failed
                    content = new String(bytes, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                    // if there's no ASCII, then we're hosed
                    content = null;
                }                            
            }
        } catch (TransportException ex) {
            content = null;
        }
        
        return content;
    }
}
