package com.raldevik.protocol.http.util;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;

/**
 * A domain in the hierarchy of cookie domains.
 * 
 */
public class CookieDomain {

	/**
	 * Each child is keyed by one domain label. Neither map nor list is synchronized here; the
	 * store's m_root lock guards them.
	 */
	private HashMap m_children = new HashMap();
	private ArrayList m_cookies = new ArrayList();
	private boolean m_modified = false;

	/**
	 * Constructor.
	 */
	public CookieDomain() {
		super();
	}

	/*****************/
	/* CHILDREN API. */
	/*****************/

	/**
	 * Gets a subdomain with the given name, or null if it does not exist.
	 */
	public final CookieDomain getChild(String child) {
		return (CookieDomain) m_children.get(child);
	}

	/**
	 * Gets a subdomain with the given name, adding a new one if it does not
	 * exist.
	 */
	public final CookieDomain getOrCreateChild(String child) {
		CookieDomain dom = getChild(child);
		if (dom == null) {
			dom = new CookieDomain();
			m_children.put(child, dom);
		}
		return dom;
	}

	/*****************/
	/* COOKIES API.  */
	/*****************/

	/**
	 * Gets the object to be synchronized on. This is semi-public so that other
	 * places can avoid concurrent modification problems.
	 */
	public Object getCookieLock() {
		return m_cookies;
	}

	/**
	 * Appends to the given list all cookies in this domain that match the
	 * given URI.
	 * 
	 * @param list
	 *        is a list where the cookies should be appended. Presumably, the
	 *        cookies will then be sorted, and that can only be done if the
	 *        caller knows about all the cookies.
	 * @param request
	 *        is the request URI to match.
	 */
	public void getCookiesMatching(ArrayList list, URI request) {
		int max = m_cookies.size();

		for (int i = 0; i < max; i++) {
			HTTPCookie cookie = (HTTPCookie) m_cookies.get(i);
			// The list may hold null slots, which putCookie later fills, so they are skipped here.
			if (cookie != null) {
				if (cookie.matches(request))
					list.add(cookie);
			}
		}
	}

	/**
	 * Adds a cookie to the list of cookies in this domain. If a cookie already
	 * exists with the same name, domain and path, the new cookie replaces it.
	 * An empty slot in the list is also filled with the new cookie.
	 */
	public void putCookie(HTTPCookie cookie) {
		String name = cookie.getName();
		String domain = cookie.getDomain();
		String path = cookie.getPath();
		ListIterator iter = m_cookies.listIterator();
		boolean found = false;

		// The scan does not stop at the first hit. Every null slot, and every entry with the same
		// name, domain and path, is set to the new cookie. The comparison is case-sensitive.
		while (iter.hasNext()) {
			HTTPCookie inList = (HTTPCookie) iter.next();
			if (inList == null) {
				found = true;
				iter.set(cookie);
				m_modified = true;
			} else if (name.equals(inList.getName()) && domain.equals(inList.getDomain()) && path.equals(inList.getPath())) {
				found = true;
				iter.set(cookie);
			}
		}

		// A new entry is appended only when no slot was filled and no equal cookie was found.
		if (!found) {
			m_cookies.add(cookie);
			m_modified = true;
		}
	}

}
