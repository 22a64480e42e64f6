package com.raldevik.protocol.http.util;

import com.raldevik.protocol.header.HeaderValueTable;
import com.raldevik.protocol.http.HTTP;
import com.raldevik.protocol.http.HTTPConnection;
import com.raldevik.protocol.net.ConnectionOutputStream;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * HTTPProtocolWriter provides support for writing an HTTP message to
 * an ConnectionOutputStream using HTTP protocol framing.
 */
public final class HTTPProtocolWriter {
	private ConnectionOutputStream stream;

	/**
	 * Creates a new HTTPProtocolWriter with no stream.
	 */
	public HTTPProtocolWriter() {
	}

	/**
	 * Creates a new HTTPProtocolWriter for the passed connection.
	 */
	public HTTPProtocolWriter(HTTPConnection conn) {
		this.stream = conn.getOutputStream();
	}

	/**
	 * Creates a new HTTPProtocolWriter for the passed connection output stream.
	 */
	public HTTPProtocolWriter(ConnectionOutputStream os) {
		this.stream = os;
	}

	/**
	 * Sets this HTTPProtocolWriter up to write to the specified output stream.
	 * @param os the new output stream
	 */
	public final void reset(ConnectionOutputStream os) {
		this.stream = os;
	}

	/**
	 * Writes a request line for this HTTP message.
	 */
	public final void writeRequestLine(int method, String resource, String version)
	throws IOException {
		write(HTTP.Method.getName(method));
		write(" ");
		write(resource);
		write(" ");
		write(version);
		endLine();
	}

	/**
	 * Writes a status line for this HTTP message.
	 */
	public final void writeStatusLine(String version, int status, String reason)
	throws IOException {
		write(version);
		write(" ");
		write(Integer.toString(status));
		write(" ");
		write(reason);
		endLine();
	}

	/**
	 * Writes an HTTP header with the given header name and value to the output
	 * stream for this HTTP message.
	 */
	public final void writeHeader(int header, String value)
	throws IOException {
		writeHeader(HTTP.Header.getNameOrFail(header), value);
	}

	/**
	 * Writes an HTTP header with the given header name and value to the output
	 * stream for this HTTP message.
	 */
	public final void writeHeader(String header, String value)
	throws IOException {
		write(header);
		write(": ");
		write(value);
		endLine();
	}

	/**
	 * Writes the headers from the given header value table to the output stream
	 * for this HTTP message.
	 * <b>Assumes</b> that the headers come from an HTTPHeader instance 
	 * (so the fields are guaranteed <i>legal</i> http headers)
	 */
	public final void writeAllHeaders(HeaderValueTable h)
	throws IOException {

		int max = h.getRegisteredHeadersCount();
		for(int i=0; i<max; i++) {

			String val;
			if((val = h.getHeader(i)) != null) {
				String name = HTTP.Header.getNameOrFail(i);
				writeHeader(name, val);
			}
		}

		Map unregisteredHeaders = h.getUnregisteredHeaders();
		Iterator iter = unregisteredHeaders.keySet().iterator();
		while(iter.hasNext()) {
			String headerName = (String)iter.next();
			String headerValue = (String)unregisteredHeaders.get(headerName);
			writeHeader(headerName, headerValue);
		}
	}

	/**
	 * Writes an <CR><LF> to the output stream of this HTTP message.
	 */
	public final void endLine() throws IOException {
		write("\r\n");
	}

	/**
	 * Writes the string s to the output stream for this HTTP message.
	 */
	public void write(String s) throws IOException {
		int slen = s.length();
		for(int i=0; i<slen; i++) {
			int c = s.charAt(i);
			stream.write((byte)(c & 0xFF));
		}
	}

	/**
	 * Writes the array of bytes [begin, begin+len) to the output stream for
	 * this HTTP message.
	 */
	public void writeBody(byte[] data, int begin, int len) throws IOException {
		stream.write(data, begin, len);
	}

	/**
	 * Ensure that any buffered output is written to the client
	 * before returning.
	 */
	public void flush() throws IOException {
		stream.flush();
	}
}
