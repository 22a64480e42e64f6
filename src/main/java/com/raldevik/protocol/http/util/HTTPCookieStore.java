package com.raldevik.protocol.http.util;

import com.raldevik.protocol.header.HeaderParseException;
import com.raldevik.protocol.http.HTTPMessage;

import java.net.URI;

/**
 * Defines a cookie store for HTTP, particularly allowing extraction and
 * persistence of cookies (see "HTTP State Management" RFC 2965). These
 * interactions are conducted by parsing and generating HTTP headers.
 * <p>
 * To set cookies from HTTP response messages use {@link #setCookies(URI,
 * HTTPMessage) setCookies}, and to include cookies in an HTTP request message
 * use {@link #getCookies(URI, HTTPMessage) getCookies}.
 */
public interface HTTPCookieStore {

	/**
	 * Gets the cookies from an HTTP message's set-cookie headers and adds them
	 * to this cookie store.
	 * 
	 * @param requestURI
	 *        the target server's URL. It is particularly important that the
	 *        specified host name is correct for domain validation purposes.
	 * @param headers
	 *        the response message from which set-cookie and set-cookie2 headers
	 *        are parsed.
	 */
	public void setCookies(URI requestURI, HTTPMessage headers) throws HeaderParseException;

	/**
	 * Adds to an HTTP request message any cookies stored in this cookie store
	 * that match the target URI. This replaces any Cookie header that exists.
	 * 
	 * @param requestURI
	 *        the target server's URL.
	 * @param headers
	 *        the HTTP request message on which the Cookie header is set.
	 */
	public void getCookies(URI requestURI, HTTPMessage headers);

}
