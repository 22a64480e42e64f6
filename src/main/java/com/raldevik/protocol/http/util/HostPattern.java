/*
 * Parses a dotted host pattern into per-segment matchers and tests host names, already split into
 * parts, against them without any name lookup. parse hands the text to a fresh Parser, which reads
 * one dot-delimited segment at a time, classifies it as star, number or text, and collects the
 * accepted segments. A leading empty segment selects a LeftMultiStar, which matches the pattern
 * against the tail of the host; any other pattern yields a plain HostPattern that needs the same
 * part count. Bad input surfaces as SyntaxException carrying the trimmed pattern text.
 */
package com.raldevik.protocol.http.util;

import com.raldevik.util.Assert;
import com.raldevik.util.text.TextManager;

import java.util.ArrayList;

//-----------------------------------------------------------------------------

/**
 * A pattern that will match host names without resolving them. The pattern is split on dots and each
 * segment is matched against the corresponding part of the host name.
 * <p>
 * The following table shows sample patterns and matching hosts.
 * <table border="1" cellpadding="2" cellspacing="0" style="border-collapse: collapse">
 *   <tr><th>Pattern</th><th>Explanation</th></tr>
 *   <tbody>
 *   <tr><td>* </td><td>A single wild card matches any single domain or sub-domain. For example, <code>*</code> matches
 *           <code>localhost</code>.</td></tr>
 *   <tr><td>.example.com </td><td>A pattern that begins with <code>.</code> matches the trailing segments exactly
 *           and any number of leading segments. <code>www.example.com</code> would be matched, as would
 *           <code>a.b.example.com</code>. An empty segment anywhere else causes a {@link SyntaxException}.</td></tr>
 *   <tr><td>128.*.*.* </td><td>Matches IP addresses between <code>128.0.0.0</code> and
 *           <code>128.255.255.255</code>.</td></tr>
 *   </tbody>
 * </table>
 */
public class HostPattern {

	private static TextManager errors	= com.raldevik.protocol.http.util.Package.errors;

	/**
	 * Segment kinds set by the parser; TYPE_ZERO_LEN never reaches a built pattern because the
	 * parser either consumes it as the leading-dot marker or throws.
	 */
	public static final int TYPE_ZERO_LEN			= 1;
	public static final int TYPE_STAR				= 2;
	public static final int TYPE_NUMBER				= 3;
	public static final int TYPE_TEXT				= 4;

	/**
	 * One dot-separated piece of a pattern; text keeps the piece as written and number holds its
	 * value only for TYPE_NUMBER.
	 */
	public static final class Segment {

		public int type;
		public int number;
		public String text;

		public boolean matches(String test) {
			switch (type) {
			// Numbers are compared as text, ignoring case, not by value, so a pattern segment
			// '007' does not match a host part '7'.
			case TYPE_NUMBER:
			case TYPE_TEXT:
				return text.equalsIgnoreCase(test);
			case TYPE_STAR:
				return true;
			default:
				// Reached for TYPE_ZERO_LEN or an unset type (0), neither of which the parser puts
				// into a pattern.
				throw badType();
			}
		}

		/**
		 * Compares type, number and case-sensitive text, so 'WWW' and 'www' are unequal here even
		 * though matches treats them alike.
		 */
		public boolean equals(Segment other) {
			return this.type == other.type &&
				   this.number == other.number &&
				   this.text.equals(other.text);
		}

		/**
		 * Quotes text and number segments and writes a bare * for a wild card;
		 * HostPattern.toBuffer joins these with commas.
		 */
		public void toBuffer(StringBuffer buf) {
			switch (type) {
			case TYPE_ZERO_LEN:
				buf.append("''");
				break;
			case TYPE_NUMBER:
			case TYPE_TEXT:
				buf.append("'").append(text).append("'");
				break;
			case TYPE_STAR:
				buf.append("*");
				break;
			default:
				throw badType();
			}
		}

		private IllegalStateException badType() {
			return new IllegalStateException(errors.getText("invalid-pattern-segment", new Object[]{new Integer(type), text}));
		}

	}

//-----------------------------------------------------------------------------

	public static HostPattern parse(String patternText) throws SyntaxException {
		// A new Parser per call, since a Parser keeps its read position and output list between
		// its own steps.
		Parser parser = new Parser();
		return parser.parse(patternText);
	}

//-----------------------------------------------------------------------------

	public static int readIpSegment(String segment) {
		// Returns the decimal value of a one- to three-character part if it lies in 0..255, else
		// -1; '255' gives 255, while '256' and 'ab' give -1, the latter through the caught
		// NumberFormatException.
		int ival = -1;
		try {
			// The length bound rejects empty and four-or-more-character parts before parsing, so
			// '0255' becomes a text segment.
			if (segment.length() >= 1 && segment.length() < 4) {
				ival = Integer.parseInt(segment, 10);
				if (ival < 0 || ival > 255) {
					ival = -1;
				}
			}
		} catch (NumberFormatException ex) {
			// no-op
		}
		return ival;
	}

//-----------------------------------------------------------------------------

	protected final Segment[] m_segments;
	/**
	 * True only when the parser saw exactly four segments, at least one number and no text, as in
	 * 128.*.*.*.
	 */
	protected final boolean m_isIpAddress;

//-----------------------------------------------------------------------------

	public HostPattern(Segment[] segs, boolean ipAddress) {
		m_segments = segs;
		m_isIpAddress = ipAddress;
		// Checks that the array and each entry are non-null; matches and toBuffer dereference
		// every entry.
		assertInvariants();
	}

//-----------------------------------------------------------------------------

	public boolean isIpAddressPattern() {
		return m_isIpAddress;
	}

//-----------------------------------------------------------------------------

	public boolean matches(String[] test) {
		if (test.length != m_segments.length) {
			return false;
		}
		for (int i = 0; i < m_segments.length; i++) {
			if (!m_segments[i].matches(test[i])) {
				return false;
			}
		}
		return true;
	}

//-----------------------------------------------------------------------------

	public void assertInvariants() {
		Assert.isNotNull(m_segments, "segment array");
		for (int i = 0 ; i < m_segments.length ; i++) {
			Assert.isNotNull(m_segments[i], "segment array entry[" + i + "]");
		}
	}

//-----------------------------------------------------------------------------

	public String toString() {
		StringBuffer buf = new StringBuffer("HostPattern: ");
		toBuffer(buf);
		return buf.toString();
	}
	public void toBuffer(StringBuffer buf) {
		for (int i = 0 ; i < m_segments.length ; i++) {
			if (i > 0) {
				buf.append(", ");
			}
			m_segments[i].toBuffer(buf);
		}
	}

//-----------------------------------------------------------------------------

	public boolean equals(HostPattern other) {
		// Class is compared first, so a LeftMultiStar never equals a plain pattern with the same
		// segments.
		if (this.getClass() != other.getClass()) {
			return false;
		} else if (m_segments.length != other.m_segments.length) {
			return false;
		} else if (m_isIpAddress != other.m_isIpAddress) {
			return false;
		}
		for (int i = 0 ; i < m_segments.length ; i++) {
			if (!m_segments[i].equals(other.m_segments[i])) {
				return false;
			}
		}
		return true;
	}

//=============================================================================

	public static final class LeftMultiStar extends HostPattern {

		/**
		 * Built for patterns that began with a dot; segs holds only the trailing parts without the
		 * leading empty one, and the pattern is never flagged as an IP pattern.
		 */
		public LeftMultiStar(Segment[] segs) {
			super(segs, false);
		}

		public boolean matches(String[] test) {
			if (test.length < m_segments.length) {
				return false;
			}
			int i = test.length - m_segments.length;
			for (int seg = 0;  seg < m_segments.length;  ) {
				if (!m_segments[seg++].matches(test[i++])) {
					return false;
				}
			}
			return true;
		}

		public String toString() {
			StringBuffer buf = new StringBuffer("HostPattern.LeftMultiStar: ");
			toBuffer(buf);
			return buf.toString();
		}

	}

//=============================================================================

	// splits the pattern on dots and classifies each segment
	static class Parser {

		/**
		 * Trimmed input, index of the next unread character, the segment just read (null at end),
		 * and the accepted segments; parse resets all of them.
		 */
		private String m_patternText;
		private int m_pos;
		private Segment m_next;
		private ArrayList m_output;

		public Parser() {
			m_output = new ArrayList();
		}

		public HostPattern parse(String patternText) throws SyntaxException {
			if (patternText == null) {
				throw new NullPointerException(errors.getText("Null-Patterns"));
			}
			// Trimming drops outer whitespace; whitespace left inside a segment is rejected by
			// nextSegment.
			m_patternText = patternText.trim();
			m_pos = 0;
			m_output.clear();

			nextSegment();
			// Empty or all-blank input yields no segment at all.
			if (m_next == null) {
				throw badHost("no parts in host pattern");
			} else if (m_next.type == TYPE_ZERO_LEN) {
				return parseLeftMultiStar();
			} else {
				return parseHostOrIp();
			}
		}

		private HostPattern parseLeftMultiStar() throws SyntaxException {
			// at top of loop, m_next is FIRST segment of tail
			nextSegment();
			if (m_next == null) {
				throw badHost("missing trailing domain part");
			}

			while (m_next != null) {
				switch (m_next.type) {
				case TYPE_ZERO_LEN:
					// Any further empty segment, as in .a..b, is rejected, so the dot form works
					// only at the start.
					throw badHost(errors.getText("multi-level-matches"));
				case TYPE_STAR:
					push();
					break;
				case TYPE_NUMBER:
					push();
					break;
				case TYPE_TEXT:
					push();
					break;
				}
				nextSegment();
			}
			return new LeftMultiStar(getSegmentArray());
		}

		private HostPattern parseHostOrIp() throws SyntaxException {
			boolean seenTextSegment = false;
			boolean seenIpSegment = false;
			// at top of loop, m_next is current segment
			while (m_next != null) {
				switch (m_next.type) {
				case TYPE_ZERO_LEN:
					throw badHost(errors.getText("multi-level-matches"));
				case TYPE_STAR:
					// accept as is
					push();
					break;
				case TYPE_NUMBER:
					// a numeric segment may belong to either an IP address or a host name
					seenIpSegment = true;
					push();
					break;
				case TYPE_TEXT:
					seenTextSegment = true;
					push();
					break;
				}
				nextSegment();
			}

			// '128.*.*.*' counts as IP, while '*.*.*.*' (no number), '10.0.0' (three parts) and
			// '10.0.0.x' (text) do not.
			boolean isIpPattern = (!seenTextSegment && seenIpSegment && m_output.size() == 4);
			return new HostPattern(getSegmentArray(), isIpPattern);
		}

		private void nextSegment() throws SyntaxException {
			// Once past the end every call reports no segment; a trailing dot leaves m_pos at the
			// length, so 'example.com.' parses like 'example.com'.
			if (m_pos >= m_patternText.length()) {
				m_next = null;
				return;
			}

			// Each call consumes up to and including the next dot; with no dot the rest of the
			// text is the last segment.
			int dot = m_patternText.indexOf('.', m_pos);
			String part;
			if (dot < 0) {
				part = m_patternText.substring(m_pos);
				m_pos = m_patternText.length();
			} else {
				part = m_patternText.substring(m_pos, dot);
				m_pos = dot + 1;
			}

			if (containsWhitespace(part)) {
				throw badHost(errors.getText("no-whitespace"));
			}

			Segment patseg = new Segment();
			patseg.text = part;

			if ("*".equals(part)) {
				patseg.type = TYPE_STAR;
			} else if ("".equals(part)) {
				patseg.type = TYPE_ZERO_LEN;
			} else {
				// is it a number?
				int ival;
				// In-range numeric parts become TYPE_NUMBER with their value; '300' falls through
				// to TYPE_TEXT.
				if ((ival = readIpSegment(part)) != -1) {
					patseg.type = TYPE_NUMBER;
					patseg.number = ival;
				} else {
					patseg.type = TYPE_TEXT;
				}
			}
			m_next = patseg;
		}

		private boolean containsWhitespace(String what) {
			final int imax = what.length();
			for (int i = 0 ; i < imax ; i++) {
				char c = what.charAt(i);
				if (Character.isWhitespace(c)) {
					return true;
				}
			}
			return false;
		}

		private void push() {
			m_output.add(m_next);
		}

		private Segment[] getSegmentArray() {
			// A right-sized array lets toArray fill and return it typed as Segment[].
			Segment [] segs = new Segment[m_output.size()];
			segs = (Segment[]) m_output.toArray(segs);
			return segs;
		}

		private SyntaxException badHost(String why) {
			// Carries the trimmed pattern so getMessage can quote it.
			return new SyntaxException(why, m_patternText);
		}
	}

//=============================================================================

	public static class SyntaxException extends Exception {

		/**
		 * Null when built with the message-only constructor, and getMessage then omits the quoted
		 * pattern.
		 */
		private String m_patternText;

		public SyntaxException(String msg) {
			super(msg);
		}

		public SyntaxException(String msg, String patternText) {
			super(msg);
			m_patternText = patternText;
		}

		public String getMessage() {
			// Produces text like: Invalid host pattern ".": missing trailing domain part.
			StringBuffer buf = new StringBuffer(80);
			buf.append("Invalid host pattern");
			if (m_patternText != null) {
				buf.append(" \"");
				buf.append(m_patternText);
				buf.append("\"");
			}
			buf.append(": ").append(super.getMessage());
			return buf.toString();
		}

	}

//-----------------------------------------------------------------------------
}
