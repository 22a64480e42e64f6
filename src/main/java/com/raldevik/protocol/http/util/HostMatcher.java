package com.raldevik.protocol.http.util;

import com.raldevik.util.text.TextManager;

import java.util.ArrayList;
import java.util.StringTokenizer;

/** Matches hostnames against a set of host patterns.  */
public class HostMatcher {

	/**
	 * Parses a host property value for the form:
	 *
	 * <tt>host_map ::= HOST_PATTERN (SEP HOST_PATTERN)</tt>
	 * <tt>SEP      ::= LWS * '|' * LWS</tt>
	 *
	 * @param value A string of the form: HOST_PATTERN (PIPE HOST_PATTERN)*
	 */
	public static HostMatcher createFromProperty(String value)
	throws HostPattern.SyntaxException {
		if (value==null) {
			throw new NullPointerException(
				errors.getText("property-value"));
		}

		HostMatcher matcher = new HostMatcher();
		StringTokenizer hosts = new StringTokenizer(value, "|");
		HostPattern.Parser parser = new HostPattern.Parser();
		while (hosts.hasMoreTokens()) {
			String tok = hosts.nextToken().trim();
			if (tok.length()==0) continue;


			HostPattern hostPat = parser.parse(tok);

			matcher.add(hostPat);
		}

		return matcher;
	}

	/**
	 * Splits a hostname into its component parts.
	 */
	public static String[] splitHostname(String hostname) {
		ArrayList list = new ArrayList();

		StringTokenizer st = new StringTokenizer(hostname, ".");
		while (st.hasMoreTokens()) {
			list.add(st.nextToken());
		}

		String[] out = new String[list.size()];
		out = (String[])list.toArray(out);
		return out;
	}

	final ArrayList hostTests = new ArrayList();
	final ArrayList ipTests = new ArrayList();

	/**
	 * Parses the passed host pattern string and adds it.
	 */
	public void add(String pattern)
	throws HostPattern.SyntaxException {
		add(HostPattern.parse(pattern));
	}

	/**
	 * Adds the passed host pattern.
	 */
	private void add(HostPattern pattern) {
		if (pattern.isIpAddressPattern()) {
			ipTests.add(pattern);
		}
		else {
			hostTests.add(pattern);
		}
	}

	/**
	 * Returns true if the passed hostname matches one of our host patterns.
	 */
	public boolean matches(String hostname)
	{
		/* Get the hostname components */
		String[] split = splitHostname(hostname);

		int imax = hostTests.size();
		for (int i = 0; i<imax; i++) {
			HostPattern pattern = (HostPattern)hostTests.get(i);
			if (pattern.matches(split)) return true;
		}

		int ipMax = ipTests.size();
		for (int i = 0; i<ipMax; i++) {
			HostPattern pattern = (HostPattern)ipTests.get(i);
			if (pattern.matches(split)) return true;
		}

		return false;
	}

	/**
	 * Compares two HostMatchers.  They match if the string
	 * representations as produced by toString() match.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof HostMatcher)) return false;
		String left = toString();
		String right = other.toString();
		return left.equals(right);
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	/** Returns an internal string.  */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer(256);
		toBuffer(buf);
		return buf.toString();
	}


	/**
	 * Appends the internal string to the passed buffer.
	 */
	public void toBuffer(StringBuffer buf) {
		int patterns = 0;

		int imax = hostTests.size();
		for (int i = 0; i<imax; i++) {
			if (patterns++>0) buf.append(" | ");

			HostPattern pattern = (HostPattern)hostTests.get(i);
			pattern.toBuffer(buf);
		}

		int ipMax = ipTests.size();
		for (int i = 0; i<ipMax; i++) {
			if (patterns++>0) buf.append(" | ");

			HostPattern pattern = (HostPattern)ipTests.get(i);
			pattern.toBuffer(buf);
		}
	}

	static private TextManager errors =
		com.raldevik.protocol.http.util.Package.errors;
}
