package com.raldevik.protocol.http.server;

import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.header.HeaderParseException;
import com.raldevik.protocol.http.HTTP;
import com.raldevik.protocol.http.HTTPRequestMessage;
import com.raldevik.protocol.http.util.HTTPHeaderTokenizer;
import com.raldevik.protocol.http.util.HTTPProtocolReader;
import com.raldevik.util.StackTrace;
import com.raldevik.util.text.TextManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * An HTTP request received by the server, providing
 * access to the additional information supplied by a client
 * in the HTTP request. In addition, helper methods on this
 * interface provide easy access to the request
 * body provided by the client.
 * <p>
 * This interface may be extended by third parties.
 */
public class HTTPServerRequest
	extends HTTPRequestMessage {

	/**
	 * Create a new HTTP server request object
	 */
	HTTPServerRequest(HTTPWorker worker) {
		m_worker = worker;
	}

	/**
	 * Whether the request expected 100-continue features
	 * (such as continuation of the transfer after the server sends a
	 * header indicating it believes the request is
	 * valid). The HTTPServer engine handles these features
	 * automatically. But if a handler wants to generate an
	 * interim success or failure response to save bandwidth
	 * or to take advantage of additional features supported
	 * by the client, it can check this flag.
	 */
	public boolean expects100Continue() {
		return m_expects100Continue;
	}

	/**
	 * Whether the client requested TLS/1.0 Upgrade
	 * for the connection. If so, a server who can't
	 * handle the request on a TLS connection is encouraged
	 * to upgrade the connection.
	 */
	public boolean wantsTLSUpgrade() {
		return m_wantsTLSUpgrade;
	}

	/**
	 * Writes the entire request body into a Java
	 * input stream
	 */
	public InputStream getStream() throws TransportException {
		// The whole body is read into memory before the stream is built.
		return new ByteArrayInputStream(getBytes());
	}

	/**
	 * Converts the entire request body to a
	 * byte array and returns it. Throws the TransportException
	 * if the body could not be read.
	 */
	public byte[] getBytes() throws TransportException {
		byte[] result = null;
    // The worker must still hold a connection; without one this throws IllegalStateException
    // rather than returning null.
    HTTPServerConnection conn = m_worker.getConnection();
		if(conn == null) {
			throw new IllegalStateException(errors.getText("Request-data-not-available"));
		}

		try {
			// On a TransportException the request is unwound, which also turns off the worker's
			// keep-alive, and the exception is passed on.
			result = m_parser.readAll();
			conn.inputFlush();
		} catch(TransportException ex) {
			unwind();
			throw ex;
		}

		return result;
	}

	/**
	 * Discards any remaining contents of the
	 * request body. This method should be called by
	 * a responder if the request contained data
	 * but it did not call the read/write methods.
	 * This method reads the remainder of the input
	 * but discards it, saving the memory it would have
	 * otherwise consumed.
	 */
	public void discardBytes() throws TransportException {
    HTTPServerConnection conn = m_worker.getConnection();

    if(conn == null) {
			throw new IllegalStateException(errors.getText("Request-data-not-available"));
		}
		try {
			// The same rules as getBytes apply: the connection is required, and on failure it
			// unwinds, keep-alive ends and the exception is passed on.
			m_parser.discardAll();
			conn.inputFlush();
		} catch(TransportException ex) {
			unwind();
			throw ex;
		}
	}

  // The remaining methods are meant for the
  // benefit of other classes in this package
  // (or inheritors of this class, which will be commoner).


	/**
	 * Reset the state for this object in preparation for
	 * a new request arriving on the socket.
	 */
	final void reset() {
		clear();
	}

	/**
	 * Read a request from the connection and initialize this object
	 * with all of its contents.
	 */
	final void beginRequest()
		throws HTTPServerException, TransportException {

      try {
      	HTTPServerConnection conn = m_worker.getConnection();
        // The remote name becomes the authority, which the worker's "client from {0}" log lines
        // report.
        setAuthority(conn.getRemoteName());
        // The parser is rebound for every request because this object and its parser are reused
        // across requests on a pooled worker.
        m_parser.reset(this, conn.getInputStream());
				boolean reset;

        try {
          // The EOF check runs before any parsing, so a client that closed an idle keep-alive
          // connection ends quietly with CONNECTION_RESET instead of producing a 400.
          reset = m_parser.isEOF();
        } catch(InterruptedIOException ex) {
            // A timeout on a recycled connection becomes TIMEOUT, which the worker only logs.
            // Otherwise the client gets a 408.
            if(m_worker.getConnection().isRecycled()) {
              throw new TransportException(MessageException.TIMEOUT, MessageException.DIRECTION_RECV,
						errors.getText("Read-timed-out"));
            }

						throw new HTTPServerException(408, // Request Timeout
							errors.getText("Client-has-failed"));
          } catch(IOException ex) {
						// Any other read failure is treated as a connection reset after it is
						// logged.
						reset = true;
						Package.logFault("request check EOF", ex);
        }

        // CONNECTION_RESET is the one TransportException reason the worker handles without logging.
        if(reset) {
           throw new TransportException(MessageException.CONNECTION_RESET, MessageException.DIRECTION_RECV,
						errors.getText("Connection-was-reset"));
        }

        // Check for Request-Line, skipping any empty lines
        // the client may have sent before it
        m_parser.skipLeadingEmptyLines();

        // Collect first line info
        String method = m_parser.getMethod();
        String uri = m_parser.getRequestURI();
        // The version fields must be stored before processRequestLine, which rejects any major
        // version other than 1.
        m_version = m_parser.getRequestVersion();
        m_majorVersion = m_parser.getMajorVersion();
        m_minorVersion = m_parser.getMinorVersion();

        // Collect header info
        m_parser.parseAllHeaders(this);

        // The request line is checked first, so a method, version or URI error wins over any
        // header error. Connection is read before Expect, so a later 417 does not skip the "close"
        // check.
        processRequestLine(method, uri);
        processConnection();
        processExpect();
        processUpgrade();
      } catch(HTTPServerException ex) {
      	// Keep-alive is turned off but the connection stays up, so the worker sends this error,
      	// then leaves its loop and disconnects.
      	m_worker.setKeepAlive(false);
        throw ex; // Just pass most exceptions up.
      } catch(HeaderParseException ex) {
      	m_worker.setKeepAlive(false);
      	// Only syntax errors, TRANSPORT_ERROR, become a 400. Any other HeaderParseException reaches the
      	// worker's generic Throwable handler, which logs it with no response sent.
      	if ( ex.getReason() == MessageException.TRANSPORT_ERROR) // syntax error
	      	{
	        Package.logger.info(
          "HTTPServerRequest.beginRequest setting BAD_REQUEST for " + m_parser.getRequestURI() + "\n" +
					"because of " + ex + StackTrace.getStackTrace(ex));

	        throw new HTTPServerException(400, // Bad Request
						errors.getText("Invalid-request"), ex.getMessage());
	      	}
	     	else
		      {
			      throw ex;
		      }
      } catch(TransportException ex) {
      	unwind();
        throw ex;
    }
	}


	/**
	 * Deal with the request line
	 */
	private final void processRequestLine(
		String method,
		String uri)
		throws HTTPServerException {

		// Is the method there?
		m_method = HTTP.Method.getNumber(method);

		// A negative number means the method is unknown. The 405 response later gets an Allow
		// header listing the server methods, added in buildResponse.
		if(m_method < 0) {
			throw new HTTPServerException(
				405, // Method Not Allowed
				"Unrecognized HTTP request method " + method,
					errors.getText("server-only-handles",new Object[] {HTTP.Method.getServerMethodsString()}));
		}

		// Only deal with the major versions we're
		// expecting it to be able to deal with
		if(m_majorVersion != 1) {
			// Only the major version is checked, so 1.0 and 1.1 both pass while 2.0 gets a 505.
			throw new HTTPServerException(505, // HTTP Version Not Supported
					"HTTP version " + m_version + " is not supported",
					errors.getText("request-version", new Object[] {m_version, HTTP.Protocol.VERSION_DEFAULT} ));
		}

		// Check that the URI is valid
		try {
			// A URI that java.net.URI cannot parse is answered with 400 and is logged at info
			// level.
			m_resource = new URI(uri);
		} catch(URISyntaxException ex) {
                  Package.logger.info(
                    "HTTPServerRequest.processRequestLine setting BAD_REQUEST because of " + ex + StackTrace.getStackTrace(ex));
			throw new HTTPServerException(
				400, errors.getText("Invalid-request-URI", new Object[] {ex.getMessage()}));
		}
	}

	/**
	 * Determine connection name tokens
	 */
	private final void processConnection() throws HeaderParseException {
    // Tokens are compared ignoring case. Any "close" token turns off keep-alive and other tokens
    // are ignored; nothing here turns keep-alive back on.
    HTTPHeaderTokenizer ht = getTokenizer(HTTP.Header.CONNECTION);

		while(ht.listNext() == true) {
			String tok = ht.expectToken().getLexeme();

			if("close".equalsIgnoreCase(tok)) {
				// Client insists on closing the session
				m_worker.setKeepAlive(false);
			}
		}
	}

	/**
	 * Parse out the Expect header, if any, and take appropriate action.
	 *
	 * @exception	HeaderParseException
	 *					a problem occurred trying to parse an Expect
	 *					header
	 * @exception	HTTPServerException
	 *					the server cannot fulfill one of the specified
	 *					expectations.
	 *
	 */
	private final void processExpect() throws
																						 HeaderParseException, HTTPServerException {
		// This is reset for each request because the object is reused.
		m_expects100Continue = false;
	 	HTTPHeaderTokenizer ht = getTokenizer(HTTP.Header.EXPECT);

		while(ht.listNext() == true) {
			String tok = ht.expectToken().getLexeme();

			// Any token other than 100-continue fails the whole request with 417, even when
			// 100-continue is also listed.
			if("100-continue".equalsIgnoreCase(tok)) {
				// Client expects 100-continue syntax
				m_expects100Continue = true;
			} else {
				// The expectations are not supported
				// by this server or invalid
				String msg = errors.getText("client-sent",
							new Object[] {HTTP.Header.getName(HTTP.Header.EXPECT),ht.getHeaderValue(),tok,"100-continue"});
				throw new HTTPServerException(417, // Expectation Failed
							"The " + tok + " expectation could not be met",msg);
			}
		} // End while
	} // End method

	private final void processUpgrade() throws HeaderParseException {
		m_wantsTLSUpgrade = false;
	 	HTTPHeaderTokenizer ht = getTokenizer(HTTP.Header.UPGRADE);

		while(ht.listNext() == true) {
			// The trimmed list value is compared whole, not a single token, because "TLS/1.0"
			// contains a slash, which is a separator in HTTP header syntax.
			String tok = ht.listValue().getTrimmedLexeme();

			if("TLS/1.0".equalsIgnoreCase(tok)) {
				// Client wants an upgrade to TLS on the
				// current connection.
				m_wantsTLSUpgrade = true;
			}
		} // End while
	} // End method


	/**
	 * This detaches the parser from the connection's stream and unwinds the worker, which also
	 * ends keep-alive.
	 */
	protected void unwind() {
		m_parser.reset(null);
		m_worker.unwind();
	}

	private HTTPWorker					m_worker;
	private	HTTPProtocolReader			m_parser			= new HTTPProtocolReader();
	private	boolean						m_expects100Continue;
	private	boolean						m_wantsTLSUpgrade;

   private static TextManager   errors = Package.errors;
}
