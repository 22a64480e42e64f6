/*
 * Parses the start line of HTTP requests and responses and reads message bodies, building on the
 * header parser's character-level get/unget and its token buffer. reset(msg, in) binds the message
 * and stream that every later call uses. The start-line parsers store what they find in fields
 * that later steps read: getReason falls back on the stored status code, and readStatusLine copies
 * version and status into the response. readAll and discardAll choose the body framing from the
 * bound message's headers, in this order: chunked Transfer-Encoding, then Content-Length, then
 * read to EOF when only Content-Type is present, and otherwise no body. Chunked bodies are read
 * straight from the stream, and the trailer headers after the last chunk are parsed back into the
 * message.
 */
package com.raldevik.protocol.http.util;

import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.header.HeaderParseException;
import com.raldevik.protocol.header.HeaderParser;
import com.raldevik.protocol.header.HeaderTokenClasses;
import com.raldevik.protocol.http.HTTP;
import com.raldevik.protocol.http.HTTPMessage;
import com.raldevik.protocol.http.HTTPResponseMessage;
import com.raldevik.protocol.net.ConnectionInputStream;
import com.raldevik.util.NullOutputStream;
import com.raldevik.util.text.TextManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class HTTPProtocolReader extends HeaderParser {

	/** Creates a HTTPProtocolReader.  */
	public HTTPProtocolReader() {
		super("HTTP");
	}

	public void reset(HTTPMessage msg, ConnectionInputStream in)
		throws TransportException {
		// The message must be set before any body method runs, because isChunkedTransferEncoding,
		// the length checks and the error texts all read it.
		m_msg = msg;
		reset(in);
	}

	public final void skipLeadingEmptyLines() throws HeaderParseException {
		int c = get();
		// Consumes any run of CR and LF characters; the first other character is pushed back so
		// the start-line parser sees it, unless the stream hit EOF.
		for (; c=='\r' || c=='\n'; c = get()) {}
		if (c>=0) unget(c);
	}

	public final int readStatusLine(HTTPResponseMessage resp)
		throws HeaderParseException {

		getResponseVersion();
		int status = getStatusCode();
		String reason = getReason();

		// The version fields were filled in by getResponseVersion during this same call, so they
		// describe this status line.
		resp.setVersion(m_majorVersion, m_minorVersion);
		resp.setStatus(status, reason);

		return status;
	}

	public final String getRequestVersion() throws HeaderParseException {
		tokenClear();
		expect("HTTP/", VERSION);
		m_majorVersion = getPositiveInteger(VERSION);
		int c = get();
		if (c!='.') {
			throw new HeaderParseException(expected(".", c, m_token, VERSION));
		}
		tokenAppend(c);
		m_minorVersion = getPositiveInteger(VERSION);

		c = get();
		// Accepts both CRLF and a bare LF as the end of the request line; a CR followed by
		// anything other than LF fails at the LF check below.
		if (c == '\r') { // tolerate CR and discard it
			c = get();
		}
		if(c != '\n') { // LF not seen
			throw new HeaderParseException(expected("<CR><LF>", c, m_token, VERSION));
		}
		skipSpaceOnly();
		return m_token.toString();
	}

	public final String getResponseVersion() throws HeaderParseException {
		tokenClear();
		expect("HTTP/", VERSION);
		m_majorVersion = getPositiveInteger(VERSION);
		int c = get();
		if (c!='.') {
			throw new HeaderParseException(expected(".", c, m_token, VERSION));
		}
		tokenAppend(c);
		m_minorVersion = getPositiveInteger(VERSION);
		c = get();
		// Exactly one space must follow the version; skipSpaceOnly then absorbs any extra spaces
		// before the status code.
		if (c!=' ') {
			throw new HeaderParseException(expected("<SPACE>", c, m_token, VERSION));
		}
		skipSpaceOnly();
		return m_token.toString();
	}

	public final int getMajorVersion() {
		return m_majorVersion;
	}

	public final int getMinorVersion() {
		return m_minorVersion;
	}

	public final String getMethod() throws HeaderParseException {
		tokenClear();
		int c = get();
		// Collects characters of the upper-case letter class; the first other character ends the
		// method and must be a space.
		while (c!=-1 && (HeaderTokenClasses.CLASSES[c]&HeaderTokenClasses.CL_UPALPHA)!=0) {
			tokenAppend(c);
			c = get();
		}
		if (c!=' ') {
			throw new HeaderParseException(expected("<SPACE>", c, m_token, METHOD));
		}
		m_method = m_token.toString();
		skipSpaceOnly();
		return m_method;
	}

	public final String getRequestURI() throws HeaderParseException {
		tokenClear();
		int c = get();
		// The URI runs to the first space, CR or LF; that terminator is consumed here, and EOF
		// before it makes the check below throw.
		while (c!=-1 && c!=' ' && c!='\r' && c!='\n') {
			tokenAppend(c);
			c = get();
		}
		if (c!=' ' && c!='\r' && c!='\n') {
			throw new HeaderParseException(expected("<SPACE>", c, m_token, METHOD));
		}
		m_uri = m_token.toString();
		skipSpaceOnly();
		return m_uri;
	}

	public final int getStatusCode() throws HeaderParseException {
		tokenClear();
		m_statusCode = getPositiveInteger(STATUS_CODE);
		int c = get();
		if (c!=' ' && c!='\r' && c!='\n') {
			throw new HeaderParseException(expected("<SPACE>", c, m_token, STATUS_CODE));
		}
		// The terminator is pushed back so that a CR or LF stays in the stream for getReason,
		// which needs it to find the end of an empty reason.
		unget(c);
		skipSpaceOnly();
		return m_statusCode;
	}

	public final String getReason() throws HeaderParseException {

		tokenClear();

		int c;
		while (true) {
			c = get();
			// The reason runs to LF or CRLF. A CR not followed by LF is kept in the text, together
			// with the character after it.
			if (c == -1) {
				throw new HeaderParseException(expected("<CR><LF>", c, m_token, REASON));
			} else if (c == '\n') { break; }
			else if (c == '\r') { // if a CR is encountered, see if it is followed by a LF. if not, append CR to the token
				c = get();
				if (c == '\n') {
					break;
				} else {
					tokenAppend('\r');
				}
			}
			tokenAppend(c);
		}

		String tok;
		if (m_token.length()==0) {
			// An empty reason falls back on the standard text for the stored status code; for
			// "HTTP/1.1 404\r\n" the status is 404 and the default message for 404 is returned.
			tok = HTTP.Status.getMessage(m_statusCode);
		}
		else {
			tok = m_token.toString();
		}

		return tok;
	}

	private boolean isChunkedTransferEncoding() throws TransportException {
		HTTPHeaderTokenizer ht = m_msg.getTokenizer(HTTP.Header.TRANSFER_ENCODING);
		if (ht.getHeaderValue()==null) return false;

		// Only "chunked" and "identity, chunked" are accepted (case is ignored); any other value
		// throws, so callers never fall back to other framing for an unknown encoding.
		String tok = ht.expectToken().getLexeme();

		if (tok.equalsIgnoreCase("identity")) {
			ht.expectSep(',');
			tok = ht.expectToken().getLexeme();
		}

		if (!tok.equalsIgnoreCase("chunked")) {
			throw new TransportException(
				MessageException.TRANSPORT_ERROR,
				MessageException.DIRECTION_RECV,
				errors.getText("Message-sender",
					new Object[] { tok, "chunked" })
				);
		}

		int c = ht.peekSep();
		if (c>=0) {
			throw new TransportException(
				MessageException.TRANSPORT_ERROR,
				MessageException.DIRECTION_RECV,
				errors.getText("Message-sender2",
					new Object[] { ht.getHeaderValue(), "chunked" })
				);
		}

		return true;
	}

	private void readChunked(OutputStream out) throws TransportException {
		try {
			byte[] buf = new byte[0x2000];
			for (;;) {
				// Each chunk line is a hex size followed by optional text that
				// discardThroughEndOfLine drops; for "1a;x\r\n" the size is 26.
				int chunkSize = getHexInteger();
				discardThroughEndOfLine();
				if (chunkSize==0) {
					// A zero size marks the last chunk: the parser is reset on the stream and the
					// trailer headers that follow are parsed into the bound message.
					reset(m_in);
					parseAllHeaders(m_msg);
					return;
				}

				while (chunkSize>0) {
					// Copies the chunk in pieces of at most 0x2000 (8192) bytes, so a 20000-byte
					// chunk takes at least three reads.
					int r = m_in.read(buf, 0, Math.min(buf.length, chunkSize));
					if (r<0) {
						throw new IOException(errors.getText("Unexpected-EOF"));
					}

					out.write(buf, 0, r);

					chunkSize -= r;
				}

				/*
				 * Each chunk must be followed by a terminating <CR><LF>.
				 */
				if (m_in.read()!='\r' || m_in.read()!='\n') {
					throw new IOException(errors.getText("Malformed-chunk"));
				}
			}
		}
		catch (java.lang.NumberFormatException ex) {
			throw new TransportException(
				MessageException.TRANSPORT_ERROR,
				MessageException.DIRECTION_RECV,
				errors.getText("failed-to-read",
					new Object[] { m_msg.getAuthority(),
						ex.getMessage() }), ex);
		}
		catch (java.io.IOException ex) {
			throw new TransportException(
				MessageException.IO_ERROR,
				MessageException.DIRECTION_RECV,
				errors.getText("Read-failed",
					new Object[] { m_msg.getAuthority(),
						ex.getMessage() }),
							ex);
		}
	}

	private void readThroughEOF(OutputStream out) throws TransportException {

		try {
			byte[] buf = new byte[0x2000];

			int r = m_in.read(buf);
			while (r>=0) {
				out.write(buf, 0, r);
				r = m_in.read(buf);
			}
		}
		catch (java.io.IOException ex) {
			throw new TransportException(
				MessageException.IO_ERROR,
				MessageException.DIRECTION_RECV,
				errors.getText("Read-failed2",
					new Object[] { m_msg.getAuthority(),
						ex.getMessage() }),
								ex);
		}
	}

	/**
	 * Stops early at EOF and returns the number of bytes actually copied; callers compare it with
	 * the expected length. A length of zero gives an empty buffer and returns 0 without reading.
	 */
	private int readUpTo(OutputStream out, int length) throws IOException {
		byte[] buf = new byte[Math.min(length, 0x2000)];
		int total = 0;
		while (total<length) {
			int r = m_in.read(buf, 0, Math.min(buf.length, length-total));
			if (r<0) break;
			out.write(buf, 0, r);
			total += r;
		}
		return total;
	}

	private byte[] readExactly(int contentLength) throws TransportException {

		if (contentLength<0) {
			throw new TransportException(
				MessageException.TRANSPORT_ERROR,
				MessageException.DIRECTION_RECV,
				errors.getText("Response-from",
					new Object[] { m_msg.getAuthority(),
						new Integer(contentLength),
						new Integer(0) }));
		}

		// The initial capacity is capped at 8192 so that a large declared length does not allocate
		// it all at once.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(contentLength, 0x2000));
		byte[] result;
		int total;
		try {
			total = readUpTo(baos, contentLength);
			result = baos.toByteArray();
		}
		catch (IOException ex) {
			throw new TransportException(
				MessageException.IO_ERROR,
				MessageException.DIRECTION_RECV,
				errors.getText("Read-failed3",
					new Object[] { new Integer(contentLength),
						m_msg.getAuthority(),
						ex.getMessage() }), ex);
		}

		if (total!=contentLength) {
			throw new TransportException(
				MessageException.TRANSPORT_ERROR,
				MessageException.DIRECTION_RECV,
				errors.getText("Response-from",
					new Object[] { m_msg.getAuthority(),
						new Integer(contentLength),
						new Integer(total) }));
		}

		return result;
	}

	public final void discardAll()
		throws TransportException {
		try {
			Integer contentLengthHeader = m_msg.getIntegerHeader(HTTP.Header.CONTENT_LENGTH);
			// Chunked encoding is checked before Content-Length, so it wins when both headers are
			// present.
			if (isChunkedTransferEncoding()) {
				readChunked(NullOutputStream.getInstance());
			}
			else if (contentLengthHeader==null) {
				// With neither Content-Length nor Content-Type there is no body and nothing is
				// read; with Content-Type alone the body runs to EOF.
				if (m_msg.getHeader(HTTP.Header.CONTENT_TYPE)!=null) {
					readThroughEOF(NullOutputStream.getInstance());
				}
			}
			else {
				int contentLength = contentLengthHeader.intValue();
				// The declared length is skipped rather than read; a skip count that differs from
				// it is reported as a length mismatch.
				long r = m_in.skip(contentLength);
				if (r!=contentLength) {
					throw new TransportException(
						MessageException.TRANSPORT_ERROR,
						MessageException.DIRECTION_RECV,
						errors.getText("Content-Length-mismatch",
							new Object[]
							{ new Integer(contentLength),
							  new Long(r) }));
				}
			}
		}
		catch (java.io.IOException ex) {
			throw new TransportException(
				MessageException.IO_ERROR,
				MessageException.DIRECTION_RECV,
				errors.getText("Read-failed", new Object[]
					{ m_msg.getAuthority(), ex.getMessage() }),
							ex);
		}
	}

	/**
	 * Shared zero-length result that readAll returns when the message has no body.
	 */
	static public final byte[] NO_MSG = new byte[0];

	/**
	 * Labels passed to expected() to name the start-line part that failed in parse error messages.
	 */
	static private final String VERSION = "version";
	static private final String STATUS_CODE = "status code";
	static private final String REASON = "reason";
	static private final String METHOD = "request method";

	public final byte[] readAll()
		throws TransportException {
		try {
			byte[] result;
			Integer contentLengthHeader = m_msg.getIntegerHeader(HTTP.Header.CONTENT_LENGTH);

			if (isChunkedTransferEncoding()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				readChunked(baos);
				result = baos.toByteArray();
			}
			else if (contentLengthHeader==null) {
				if (m_msg.getHeader(HTTP.Header.CONTENT_TYPE)==null) {
					result = NO_MSG;
				}
				else {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					readThroughEOF(baos);
					result = baos.toByteArray();
				}
			}
			else {
				int contentLength = contentLengthHeader.intValue();
				if (contentLength<0) {
					throw new TransportException(
						MessageException.TRANSPORT_ERROR,
						MessageException.DIRECTION_RECV,
						errors.getText("Content-Length-mismatch",
							new Object[]
							{ new Integer(contentLength),
								new Integer(0) }));
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(contentLength, 0x2000));
				int total = readUpTo(baos, contentLength);
				result = baos.toByteArray();
				// The check runs after reading, so a body cut short by EOF is reported with the
				// number of bytes that actually arrived.
				if (total!=contentLength) {
					throw new TransportException(
						MessageException.TRANSPORT_ERROR,
						MessageException.DIRECTION_RECV,
						errors.getText("Content-Length-mismatch",
							new Object[]
							{ new Integer(contentLength),
								new Integer(total) }));
				}
			}
			return result;
		}
		catch (java.io.IOException ex) {
			throw new TransportException(
				MessageException.IO_ERROR,
				MessageException.DIRECTION_RECV,
				errors.getText("Read-failed", new Object[]
					{ m_msg.getAuthority(), ( ex.getMessage() ) }),
								ex);
		}
	}


	public final void discardThroughEndOfLine()
		throws IOException {
		int c = m_in.read();
		for (;;) {
			// Stops after LF, after CRLF, or at EOF; after a CR, a character other than LF is
			// dropped and scanning goes on.
			if (c=='\r') {
				c = m_in.read();
				if (c=='\n' || c==-1) return;
			}
			else if (c=='\n' || c==-1) {
				return;
			}
			c = m_in.read();
		}
	}

	private final int getHexInteger()
		throws IOException, java.lang.NumberFormatException {
		int c = m_in.read();
		// The first character must be a hex digit, or it is pushed back and a
		// NumberFormatException is raised; each following digit is added as result*16+digit, so
		// "1F" gives 1*16+15=31.
		int result = hexDecode(c);
		if (result>=0) {
			for (;;) {
				c = m_in.read();
				int digit = hexDecode(c);
				if (digit<0) {
					// The first non-digit, such as ';' or CR, is pushed back so that
					// discardThroughEndOfLine sees it.
					m_in.unread(c);
					return result;
				}
	
				result *= 0x10;
				result += digit;
			}
		}

		m_in.unread(c);
		throw new java.lang.NumberFormatException(
						 errors.getText("Expected-a-hexidecimal"));
	}

	/**
	 * Maps 0-9, a-f and A-F to 0 to 15, and every other value, EOF included, to -1.
	 */
	private final int hexDecode(int c) {
		int result;
		if (c>='0' && c<='9') {
			result = c-'0';
		}
		else if (c>='a' && c<='f') {
			result = 0xa + (c-'a');
		}
		else if (c>='A' && c<='F') {
			result = 0xA + (c-'A');
		}
		else {
			result = -1;
		}
		return result;
	}

	private HTTPMessage m_msg;
	private int m_majorVersion;
	private int m_minorVersion;
	/**
	 * Set by getStatusCode and read by getReason to pick the default reason text.
	 */
	private int m_statusCode;
	private String m_method;
	private String m_uri;

	static private TextManager errors =
		com.raldevik.protocol.http.util.Package.errors;
}
