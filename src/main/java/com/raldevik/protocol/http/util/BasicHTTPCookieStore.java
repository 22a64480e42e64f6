package com.raldevik.protocol.http.util;

import com.raldevik.protocol.header.HeaderParseException;
import com.raldevik.protocol.http.HTTP;
import com.raldevik.protocol.http.HTTPMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Implements {@link HTTPCookieStore} to store, manage, and filter a set of
 * cookies.  This implementation is thread-safe.
 * <p>
 * To set cookies from HTTP response messages use {@link #setCookies(URI,
 * HTTPMessage) setCookies}, and to include cookies in an HTTP request message use
 * {@link #getCookies(URI, HTTPMessage) getCookies}.
 * <p>
 * {@link #setCookies} uses {@link HTTPCookie#newCookie} to create a cookie from
 * the "Set-Cookie[2]" header and adds it to the store.  A cookie is a duplicate
 * of an existing cookie if its name and domain and path are all the same.  Any
 * old value is discarded and the new value is added to the store.
 * <p>
 * {@link #getCookies} finds all the cookies that should be sent with a
 * request, and inserts a "Cookie" header containing them.
 *
 */
public class BasicHTTPCookieStore implements HTTPCookieStore {

	/**
	 * Root of the cookie store.
	 */
	private CookieDomain m_root = new CookieDomain();

	/**
	 * Constructs an empty cookie store.
	 */
	public BasicHTTPCookieStore() {
		super();
	}

	/*****************************************/
	/* IMPLEMENTS HTTPCookieStore INTERFACE. */
	/*****************************************/

	/**
	 * Gets the cookies from an HTTP message's set-cookie headers and adds them
	 * to this cookie store. This method handles both "Set-Cookie" and
	 * "Set-Cookie2" headers.
	 * 
	 * @param requestURI
	 *        the target server's URL. It is particularly important that the
	 *        specified host name is correct, because cookie domains are often
	 *        only valid for particular servers and must not be set in error.
	 * @param headers
	 *        the response message, which is scanned for set-cookie and
	 *        set-cookie2 headers.
	 */
	public void setCookies(URI requestURI, HTTPMessage headers) throws HeaderParseException {
		// Set-Cookie is read before Set-Cookie2. A Set-Cookie2 cookie with the same name, domain
		// and path therefore replaces the Set-Cookie one, because store() keeps only the last.
		setCookies(requestURI, headers.getTokenizer(HTTP.Header.SET_COOKIE));
		setCookies(requestURI, headers.getTokenizer(HTTP.Header.SET_COOKIE2));
	}

	/**
	 * Adds cookies to the cookie store. Cookies that are not valid for the
	 * request URI are ignored.
	 * 
	 * @param ht
	 *        tokenizer over a "Set-Cookie" or "Set-Cookie2" header; several
	 *        cookies may be separated by commas.
	 */
	private void setCookies(URI requestURI, HTTPHeaderTokenizer ht) throws HeaderParseException {
		// A response without this header yields a null value. Nothing is parsed and nothing is
		// stored.
		if (ht.getHeaderValue() == null)
			return;

		// Every tree change happens under the m_root lock, which getCookies also takes. store()
		// does not lock itself, so any other caller of it must hold m_root.
		synchronized (m_root) {
			// The cookie is parsed even if it is then rejected. This moves the tokenizer past it,
			// so the next comma-separated cookie starts in the right place.
			HTTPCookie cookie = HTTPCookie.newCookie(requestURI, ht);
			if (cookie.isValid(requestURI))
				store(cookie);

			// One header value may carry several cookies separated by commas. newCookie stops at
			// the comma and leaves it for this loop.
			int sep = ht.peekSep();
			while (sep == ',') {
				ht.expectSep();

				cookie = HTTPCookie.newCookie(requestURI, ht);
				if (cookie.isValid(requestURI))
					store(cookie);

				sep = ht.peekSep();
			}
		}
	}

	/**
	 * Adds to an HTTP request message any cookies stored in this cookie store
	 * that match the specified URL. Inserts a "Cookie" header into the request,
	 * replacing any old value. If no cookies match, inserts no header.
	 * 
	 * @param requestURI
	 *        is the target server's URL.
	 * @param headers
	 *        is the request message, which will be modified by adding the
	 *        Cookie header.
	 */
	public void getCookies(URI requestURI, HTTPMessage headers) {
		ArrayList out = new ArrayList();
		List parts = splitDomain(HTTPCookie.canonifyHost(requestURI.getHost()));
		CookieDomain dom = m_root;

		// walk the domain hierarchy, retrieving any applicable cookies
		synchronized (m_root) {
			for (int i = 0; i < parts.size(); i++) {
				dom = dom.getChild((String) parts.get(i));
				// Once a label is missing, no deeper node can exist, so the walk ends. Cookies
				// from levels already visited are kept.
				if (dom == null)
					break;

				dom.getCookiesMatching(out, requestURI);
			}
		}

		if (out.size() > 0) {
			// by name, then most specific path first
			Collections.sort(out);
			StringBuffer buf = new StringBuffer();

			// Each cookie added after this is prefixed with "; ", because the buffer is no longer
			// empty. An example result is "$Version=1; a=b; $Path=/x".
			buf.append("$Version=1");

			for (int i = 0; i < out.size(); i++) {
				HTTPCookie cookie = (HTTPCookie) out.get(i);
				cookie.appendTo(buf);
			}

			// This replaces any existing Cookie header. When nothing matched, this line is skipped
			// and an existing header is left as it was.
			headers.setHeader(HTTP.Header.COOKIE, buf.toString());
		}
	}

	/**
	 * Stores the specified cookie in the cookie store map. If a previous cookie
	 * with the same name, domain, and path already exists, the value of the old
	 * cookie is replaced by the new cookie.
	 */
	protected void store(HTTPCookie cookie) {
		String domain = cookie.getDomain();
		CookieDomain dom = m_root;

		// StringTokenizer drops empty tokens. ".example.com" and "example.com" therefore map to
		// the same node, [com, example].
		List parts = splitDomain(domain);
		for (int i = 0; i < parts.size(); i++) {
			String part = (String) parts.get(i);
			dom = dom.getOrCreateChild(part);
		}

		dom.putCookie(cookie);
	}

	/**
	 * Slices a domain name into a list of its dot-separated parts, top-level
	 * part first.
	 * 
	 * @param domain
	 *        the domain or host name.
	 */
	public static List splitDomain(String domain) {
		// An empty string or one made only of dots yields an empty list.
		ArrayList list = new ArrayList();

		StringTokenizer st = new StringTokenizer(domain, ".");
		while (st.hasMoreTokens()) {
			list.add(st.nextToken());
		}

		Collections.reverse(list);

		return list;
	}

}
