package com.raldevik.protocol.http.util;

import com.raldevik.protocol.header.HeaderParseException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.StringTokenizer;

/**
 * A single HTTP cookie, parsed from a "Set-Cookie" or "Set-Cookie2" header.
 * <p>
 * The request host is canonified: trailing dots are removed, ".local" is
 * appended if it is not qualified, and it is converted to lowercase.
 * <p>
 * See RFC 2965 -- HTTP State Management Mechanism.
 * 
 * @see HTTPCookieStore
 * @see BasicHTTPCookieStore
 */
public class HTTPCookie implements Comparable {

	private static final String SET_COOKIE = "Set-Cookie";
	private static final String SET_COOKIE2 = "Set-Cookie2";

	/**
	 * The cookie name.
	 */
	protected String m_name;

	/**
	 * The cookie value.
	 */
	protected String m_value;

	/**
	 * The "Comment" attribute, or null.
	 */
	private String m_comment;

	/**
	 * The "CommentURL" attribute, or null.
	 */
	private String m_commentURL;

	/**
	 * True if the "Discard" attribute was given or the cookie has no
	 * expiration.
	 */
	private boolean m_discard;

	/**
	 * The canonified cookie domain.
	 */
	private String m_domain;

	/**
	 * True if the domain was given by a "Domain" attribute.
	 */
	private boolean m_domainSet;

	/**
	 * The expiration, from "Expires" or "Max-Age", or null.
	 */
	private HTTPDate m_expires;

	/**
	 * The cookie path.
	 */
	private String m_path;

	/**
	 * True if the path was given by a "Path" attribute.
	 */
	private boolean m_pathSet;

	/**
	 * The "Port" attribute, or the request port if none was given.
	 */
	private String m_port;

	/**
	 * How the port was given: one of the PORT_TYPE constants.
	 */
	private int m_portType;

	/**
	 * UNSET adds no $Port to the Cookie header. SET writes "$Port=value". SET_NO_ARGS writes a
	 * bare "$Port".
	 */
	private static final int PORT_TYPE_UNSET = 0;
	private static final int PORT_TYPE_SET = 1;
	private static final int PORT_TYPE_SET_NO_ARGS = 2;

	/**
	 * True if the cookie may only be sent over https.
	 */
	private boolean m_secure;

	/**
	 * The "Version" attribute, 0 if not given.
	 */
	private int m_version;

	/**
	 * Gets the cookie name.
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Gets the cookie value.
	 */
	public String getValue() {
		return m_value;
	}

	/**
	 * Gets the cookie comment.
	 */
	public String getComment() {
		return m_comment;
	}

	/**
	 * Gets the cookie comment URL.
	 */
	public String getCommentURL() {
		return m_commentURL;
	}

	/**
	 * Gets the cookie discard.
	 */
	public boolean getDiscard() {
		return m_discard;
	}

	/**
	 * Gets the cookie domain.
	 */
	public String getDomain() {
		return m_domain;
	}

	/**
	 * Gets the cookie expiration.
	 */
	public HTTPDate getExpires() {
		return m_expires;
	}

	/**
	 * Gets the cookie path.
	 */
	public String getPath() {
		return m_path;
	}

	/**
	 * Gets the cookie port.
	 */
	public String getPort() {
		return m_port;
	}

	/**
	 * Gets the cookie secure.
	 */
	public boolean getSecure() {
		return m_secure;
	}

	/**
	 * Gets the cookie version.
	 */
	public int getVersion() {
		return m_version;
	}

	/*****************/
	/* CONSTRUCTOR.  */
	/*****************/

	/**
	 * Parses a single cookie from the tokenizer. Attributes that are not given
	 * (domain, port, path) are taken from the request URI.
	 * 
	 * @param requestURI
	 *        is the target server's URL. It is used in case the other
	 *        parameters, like domain and path, do not supply the necessary
	 *        information.
	 * @param head
	 *        is the tokenized Set-Cookie header, positioned at the start of a
	 *        cookie. The header may hold more than one cookie.
	 * @return a singular cookie from the head.
	 */
	public static HTTPCookie newCookie(URI requestURI, HTTPHeaderTokenizer head) throws HeaderParseException {
		HTTPCookie c = new HTTPCookie();
		String headerName = head.getHeaderName(); // may be null

		// The match ignores case. "Set-Cookie" gives 1 and "set-cookie2" gives 2. Only one digit
		// after the name is read, so any other length gives 0.
		int sc = 0; // 1 for Set-Cookie, N for Set-CookieN, otherwise 0

		if (headerName != null && headerName.regionMatches(true, 0, SET_COOKIE, 0, SET_COOKIE.length())) {
			if (headerName.length() == SET_COOKIE.length()) {
				sc = 1;
			} else if (headerName.length() == SET_COOKIE2.length()) {
				char ch = headerName.charAt(SET_COOKIE.length());
				if (ch >= '0' && ch <= '9') {
					sc = ch - '0';
				}
			}
		}

		// Name, '=' and value must come first. A cookie without '=' throws HeaderParseException.
		c.m_name = head.expectCookieToken().getLexeme();
		head.expectSep('='); // required separator
		c.m_value = head.expectCookieValue().getLexeme();

		int sep = head.peekSep();
		// Attributes follow after ';'. A ',' or the end of the value ends this cookie and is not
		// consumed.
		while (sep == ';') {
			head.expectSep(';');

			String name = head.expectCookieToken().getLexeme();
			String value = null;

			if (name.length() > 0) {
				// Every attribute not recognised must still consume its optional "=value".
				// Otherwise the next ';' check would read the value as a separator.
				switch (Character.toUpperCase(name.charAt(0))) {
				case 'V':
					if (name.equalsIgnoreCase("Version")) {
						head.expectSep('='); // required separator
						value = head.expectToken().getLexeme();
						// Later duplicates are parsed but ignored. Version=0 counts as unset, so a
						// later Version can still take effect.
						if (c.m_version == 0) {
							c.m_version = head.getNonNegativeInteger("Version", value);
						}
						break;
					}
					if (head.peekSep() == '=') { // optional value
						head.expectSep(); // allow all seps
						head.expectCookieValue(); // skip unknown attribute value
					}
					break;

				case 'E':
					if (name.equalsIgnoreCase("Expires")) {
						head.expectSep('='); // required separator
						HTTPDate d = HTTPDate.newDate(head);
						// Expires and Max-Age share m_expires, so whichever comes first wins.
						if (c.m_expires == null) {
							c.m_expires = d;
						}
						break;
					}
					if (head.peekSep() == '=') { // optional value
						head.expectSep(); // allow all seps
						head.expectCookieValue(); // skip unknown attribute value
					}
					break;

				case 'P':
					if (name.equalsIgnoreCase("Path")) {
						head.expectSep('='); // required separator
						// An empty Path is kept as set here, but it is replaced by the request
						// default further down.
						value = head.expectCookieValue().getLexemeUnquoted();
						if (c.m_path == null) {
							c.m_path = value;
							c.m_pathSet = true;
						}
						break;
					}
					if (name.equalsIgnoreCase("Port")) {
						int type;
						if (head.peekSep() == '=') { // optional value
							head.expectSep(); // allow all seps
							value = head.expectCookieValue().getLexeme();
							type = PORT_TYPE_SET;
						} else {
							// A bare Port records the request port. It is written back as "$Port"
							// with no value.
							value = getPort(requestURI);
							type = PORT_TYPE_SET_NO_ARGS;
						}
						if (c.m_port == null) {
							c.m_port = value;
							c.m_portType = type;
						}
						break;
					}
					if (head.peekSep() == '=') { // optional value
						head.expectSep(); // allow all seps
						head.expectCookieValue(); // skip unknown attribute value
					}
					break;

				case 'M':
					if (name.equalsIgnoreCase("Max-Age")) {
						head.expectSep('='); // required separator
						value = head.expectCookieValue().getLexemeUnquoted();

						if (c.m_expires == null) {
							c.m_expires = head.getExpirationFromDeltaSecs("Max-Age", value);
						}
						break;
					}
					if (head.peekSep() == '=') { // optional value
						head.expectSep(); // allow all seps
						head.expectCookieValue(); // skip unknown attribute value
					}
					break;

				case 'D':
					if (name.equalsIgnoreCase("Domain")) {
						head.expectSep('='); // required separator
						value = head.expectCookieValue().getLexemeUnquoted();
						// A dot is prepended, so "example.com" becomes ".example.com". An empty
						// value stays empty and is later canonified to ".local".
						if (value.length() > 0 && value.charAt(0) != '.') {
							value = "." + value;
						}
						if (c.m_domain == null) {
							c.m_domain = value;
							c.m_domainSet = true;
						}
						break;
					}

					if (name.equalsIgnoreCase("Discard")) {
						if (head.peekSep() == '=') { // optional value
							head.expectSep(); // allow all seps
							head.expectCookieValue(); // value is ignored
						}
						c.m_discard = true;
						break;
					}
					if (head.peekSep() == '=') { // optional value
						head.expectSep(); // allow all seps
						head.expectCookieValue(); // skip unknown attribute value
					}
					break;

				case 'S':
					if (name.equalsIgnoreCase("Secure")) {
						if (head.peekSep() == '=') { // optional value
							head.expectSep(); // allow all seps
							head.expectCookieValue(); // value is ignored
						}
						c.m_secure = true;
						break;
					}
					if (head.peekSep() == '=') { // optional value
						head.expectSep(); // allow all seps
						head.expectCookieValue(); // skip unknown attribute value
					}
					break;

				case 'C':
					if (name.equalsIgnoreCase("Comment")) {
						head.expectSep('='); // required separator
						value = head.expectCookieValue().getLexemeUnquoted();
						if (c.m_comment == null) {
							if (sc >= 2) {
								// Only Set-Cookie2 and higher have the comment re-decoded from
								// ISO-8859-1 to UTF-8.
								value = head.convertLexemeEncoding(value, "ISO-8859-1", "UTF-8");
							}
							c.m_comment = value;
						}
						break;
					}
					if (name.equalsIgnoreCase("CommentURL")) {
						head.expectSep('='); // required separator
						value = head.expectCookieValue().getLexemeUnquoted();
						if (c.m_commentURL == null) {
							c.m_commentURL = value;
						}
						break;
					}
					if (head.peekSep() == '=') { // optional value
						head.expectSep(); // allow all seps
						head.expectCookieValue(); // skip unknown attribute value
					}
					break;

				default:
					if (head.peekSep() == '=') { // optional value
						head.expectSep(); // allow all seps
						head.expectCookieValue(); // skip unknown attribute value
					}
					break;
				}
			} else {
				// empty attribute name: look ahead for the end of this cookie
				sep = head.peekSep();
				// Empty names come from input such as "a=b;;c=d" or a trailing ';'. With ';' the
				// loop condition still holds, because sep is already ';'. Any other separator is
				// an error.
				if (sep == ',' || sep == -1) {
					break;
				} else if (sep == ';') {
					continue;
				} else {
					throw head.errorExpected("name-value pair", "'" + (char) sep + "'");
				}
			}
			sep = head.peekSep();
		}

		// fill in defaults from the request

		if (c.m_domain == null) {
			// With no Domain, the cookie belongs to the request host. Canonifying turns "Server."
			// into "server.local".
			c.m_domain = requestURI.getHost();
		}
		c.m_domain = canonifyHost(c.m_domain);

		if (c.m_port == null) {
			c.m_port = getPort(requestURI);
		}

		if (c.m_path == null || c.m_path.length() == 0) {
			c.m_path = requestURI.getPath(); // keep everything up to the
											 // rightmost slash
			int slash = c.m_path.lastIndexOf('/');
			if (slash >= 0) {
				c.m_path = c.m_path.substring(0, slash + 1);
			} else {
				c.m_path = "/";
			}
		}

		// With neither Expires nor Max-Age, the cookie is a session cookie.
		if (c.m_expires == null) { // session cookie
			c.m_discard = true;
		}

		return c;
	}

	/**
	 * Compares two cookies based on name, then by path.
	 */
	public int compareTo(Object obj) {
		HTTPCookie other = (HTTPCookie) obj;
		String val = other.getName();
		int result = m_name.compareTo(val);

		if (result != 0)
			return result;

		val = other.getPath();
		// Within one name, "/a/b/" sorts before "/a/", so the most specific path comes first in
		// the Cookie header. Unrelated paths fall back to string order.
		if (m_path.length() > val.length()) {
			if (m_path.startsWith(val))
				return -1; // a longer path sorts before its prefix
		} else if (m_path.length() < val.length()) {
			if (val.startsWith(m_path))
				return 1; // a prefix sorts after the longer path
		}

		result = m_path.compareTo(val);
		return result;
	}

	/**
	 * Checks whether this cookie may be set from the given request: path,
	 * domain, and port are tested.
	 * 
	 * @param requestURI
	 *        is the URL.
	 * @return true if the cookie is valid.
	 */
	public boolean isValid(URI requestURI) {
		// The request path must start with the cookie path. An empty cookie path counts as "/".
		if (!pathMatches(requestURI.getPath(), m_path))
			return false;

		// The domain must have an embedded dot. ".local" is an exception
		// because of the special-case treatment in canonifyHostOrDomain.
		if (m_domain.indexOf('.', 1) == -1 && !m_domain.equals(".local"))
			return false;

		if (!domainStrictMatches(canonifyHost(requestURI.getHost()), m_domain))
			return false;

		// check port
		if (!portMatches(getPort(requestURI), m_port))
			return false;

		return true;
	}

	/**
	 * Does domain, port, path, and scheme matching.
	 */
	public boolean matches(String requestURI) throws URISyntaxException {
		return matches(new URI(requestURI));
	}

	/**
	 * Does domain, port, path, and scheme matching.
	 */
	public boolean matches(URI requestURI) {
		// Unlike isValid, any host ending in the cookie domain matches, however deep.
		return (domainMatches(requestURI.getHost(), m_domain) && portMatches(getPort(requestURI), m_port) && pathMatches(requestURI.getPath(), m_path) && secureMatches(requestURI.getScheme(),
			m_secure));
	}

	/**
	 * Gets the port from the request, defaulting to "443" for https and "80" otherwise.
	 */
	public static String getPort(URI requestURI) {
		int port = requestURI.getPort();

		// URI.getPort() returns -1 when no port is given; the scheme's default is used then.
		if (port < 0) {
			port = "https".equalsIgnoreCase(requestURI.getScheme()) ? 443 : 80;
		}

		return String.valueOf(port);
	}

	/**
	 * Makes sure a path begins with a slash.
	 */
	public static String canonifyPath(String path) {
		// null or "" becomes "/", and "a" becomes "/a".
		if (path == null || path.length() == 0)
			path = "/";

		if (path.charAt(0) != '/')
			path = "/" + path;

		return path;
	}

	/**
	 * Canonifies a host or domain name: -- Truncates trailing dots -- Tacks on
	 * ".local" if there is no dot at or after begin -- Lowercases the entire
	 * string
	 * <p>
	 * A null name, or one of only dots, yields ".local".
	 * 
	 * @param name
	 *        is the host or domain name, which can be null.
	 * @param begin
	 *        is the location to search from.
	 */
	private static String canonifyHostOrDomain(String name, int begin) {
		if (name == null)
			return ".local";

		int end = name.length() - 1;
		// Trailing dots are stripped, so "example.com.." becomes "example.com".
		for (; end >= 0 && name.charAt(end) == '.'; end--)
			;

		if (end < 0)
			return ".local";

		end++;

		if (end < name.length())
			name = name.substring(0, end);

		// Math.min keeps begin within the string. For example, "localhost" becomes
		// "localhost.local".
		if (name.indexOf('.', Math.min(begin, name.length())) == -1)
			name += ".local";

		// Lowercasing comes last, so the added ".local" suffix is already lowercase anyway.
		return name.toLowerCase();
	}

	/**
	 * Canonifies a host name. -- Truncates trailing dots -- Tacks on ".local" if
	 * the host name is not qualified -- Lowercases the entire string
	 */
	public static String canonifyHost(String host) {
		return canonifyHostOrDomain(host, 0);
	}

	/**
	 * Canonifies a domain name. -- Truncates trailing dots -- Tacks on ".local" if
	 * the domain name is not qualified -- Lowercases the entire string
	 * <p>
	 * A leading dot does not count as qualifying the domain.
	 */
	public static String canonifyDomain(String domain) {
		int begin = 0;
		// Because the leading dot is skipped, ".foo" becomes ".foo.local" instead of staying
		// unqualified.
		if (domain != null && domain.length() > 0 && domain.charAt(0) == '.') {
			begin = 1;
		}
		return canonifyHostOrDomain(domain, begin);
	}

	/**
	 * Does domain matching. If the cookie domain starts with a dot, then the
	 * host must end with it. If the cookie domain does not start with a dot,
	 * then it is matched against the host exactly.
	 */
	public static boolean domainMatches(String requestHost, String cookieDomain) {
		requestHost = canonifyHost(requestHost); // truncates trailing dots

		if (cookieDomain != null) {
			if (cookieDomain.length() > 0 && cookieDomain.charAt(0) == '.') {
				int cookieLen = cookieDomain.length();
				// pos is negative when the domain is longer than the host. String.regionMatches
				// then returns false.
				int pos = requestHost.length() - cookieLen;
				if (!requestHost.regionMatches(true, pos, cookieDomain, 0, cookieLen))
					return false;
			} else if (!cookieDomain.equalsIgnoreCase(requestHost)) {
				return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Does strict domain matching. If the cookie domain starts with a dot, it
	 * must contain another dot, and the host must consist of exactly one label
	 * followed by the cookie domain. If the cookie domain does not start with a
	 * dot, then it is matched against the host exactly.
	 */
	public static boolean domainStrictMatches(String requestHost, String cookieDomain) {
		requestHost = canonifyHost(requestHost); // truncates trailing dots

		if (cookieDomain != null) {
			if (cookieDomain.length() > 0 && cookieDomain.charAt(0) == '.') {
				int dot = cookieDomain.indexOf('.', 1);
				if (dot == -1) // a top-level domain alone is not allowed
				{
					return false;
				}

				int cookieLen = cookieDomain.length();
				int suffix = requestHost.length() - cookieLen;

				// the domain must start at the host's first dot
				dot = requestHost.indexOf('.');

				if (suffix != dot)
					return false;

				if (!requestHost.regionMatches(true, suffix, cookieDomain, 0, cookieLen))
					return false;
			} else if (!cookieDomain.equalsIgnoreCase(requestHost)) {
				return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Checks to see if a port is part of a cookie's port list.
	 */
	public static boolean portMatches(String requestPort, String cookiePort) {
		// Only a quoted list restricts ports. For example, "\"80, 8080\"" allows 80 and 8080,
		// while a null or unquoted value allows any port.
		if (cookiePort != null && cookiePort.length() > 0 && cookiePort.charAt(0) == '\"') {
			StringTokenizer st = new StringTokenizer(cookiePort, "\", \t");
			boolean found = false;
			while (st.hasMoreTokens()) {
				String tok = st.nextToken();
				if (requestPort.equals(tok)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Check to see if a request path is valid for a cookie path.
	 */
	public static boolean pathMatches(String requestPath, String cookiePath) {
		requestPath = canonifyPath(requestPath);

		cookiePath = canonifyPath(cookiePath);

		// This is a plain string prefix test, so cookie path "/a" also matches "/ab".
		if (!requestPath.startsWith(cookiePath))
			return false;

		return true;
	}

	/**
	 * Checks a cookie to see if it matches the given scheme.
	 */
	public static boolean secureMatches(String requestProtocol, boolean cookieSecure) {
		// Secure cookies go only to an https scheme, compared without case. A null scheme never
		// qualifies.
		if (cookieSecure && (requestProtocol == null || !requestProtocol.equalsIgnoreCase("https")))
			return false;

		return true;
	}

	/**
	 * Adds the name/value pair of the cookie, and any path, domain, and port
	 * that were set explicitly, to the string buffer.
	 */
	public void appendTo(StringBuffer buf) {
		// On an empty buffer, as in toString(), no leading "; " is written.
		append(buf, m_name, m_value);

		if (m_pathSet)
			append(buf, "$Path", m_path);

		if (m_domainSet)
			append(buf, "$Domain", m_domain);

		if (m_portType == PORT_TYPE_SET) {
			append(buf, "$Port", m_port);
		} else if (m_portType == PORT_TYPE_SET_NO_ARGS) {
			// A bare Port attribute is echoed with no value.
			buf.append("; $Port");
		}
	}

	/**
	 * Gets a string that looks just like the Cookie: header value.
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		appendTo(buf);
		return buf.toString();
	}

	/**
	 * Appends a title/value pair to the string buffer.
	 */
	private void append(StringBuffer buf, String title, String value) {
		if (buf.length() > 0)
			buf.append("; ");

		buf.append(title).append("=").append(value);
	}

	/**
	 * Appends a boolean attribute to the string buffer -- adds nothing if the value
	 * is false, otherwise adds the title by itself.
	 */
	private void append(StringBuffer buf, String title, boolean value) {
		if (value == true)
			buf.append("; ").append(title);
	}

}
