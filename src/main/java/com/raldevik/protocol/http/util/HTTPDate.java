package com.raldevik.protocol.http.util;

import com.raldevik.protocol.header.HeaderParseException;
import com.raldevik.protocol.header.HeaderTokenizer;
import com.raldevik.util.text.TextManager;

/**
 * Stores an HTTP date object that knows how to parse itself from HTTP header
 * text, and how to format itself back to text. It parses the three formats
 * described in <a href="http://www.ietf.org/rfc/rfc2616.txt">RFC 2616</a>
 * (section 3.3 "Date/Time Formats"):
 * 
 * <ul>
 * <li>RFC 1123 Date (preferred by HTTP/1.1): <tt>"Sun, 06 Nov 1994 08:49:37 GMT"</tt>
 * <li>RFC 850 Date: <tt>"Sunday, 06-Nov-94 08:49:37 GMT"</tt>
 * <li>ANSI C asctime() Date: <tt>"Sun Nov  6 08:49:37 1994"</tt> (note the
 * additional space)
 * </ul>
 */
public class HTTPDate {

	/**
	 * Date. Encoded as milliseconds since the Unix epoch.
	 */
	protected long m_time;

	/**
	 * This value is shared by all threads. It stays 0 until the first tick(), so currentTime()
	 * returns 0 before that.
	 */
	private static long m_lastTime;
	private static String m_lastFormattedDate;

	private static TextManager errors = Package.errors;

	/**
	 * Constructs a new date.
	 */
	public HTTPDate(long time) {
		m_time = time;
	}

	/**
	 * Constructs a new date from its calendar fields.
	 * 
	 * @param month
	 *        is the month as returned by the header tokenizer.
	 */
	public HTTPDate(int year, int month, int day, int hour, int min, int sec) {
		m_time = HTTPDateUtils.dateToMillis(year, month, day, hour, min, sec);
	}

	/**
	 * Takes a quick time measurement, truncated to the second. It will not
	 * really take an accurate measurement of the time unless it is polled at
	 * least once per second. Synchronized to avoid possible outdated thread
	 * times.
	 * 
	 * @return the old value of m_lastTime.
	 */
	public static synchronized long tick() {
		long oldTime = m_lastTime;
		long currentTime = System.currentTimeMillis();

		// The time moves only after at least a second, and it is truncated to a whole second. For
		// example, 12345678 becomes 12345000.
		if (currentTime - m_lastTime >= 1000) {
			m_lastTime = currentTime - (currentTime % 1000);
		}

		// The previous value is returned so callers can tell whether the time advanced.
		return oldTime;
	}

	/**
	 * m_lastTime holds the last polled value of System.currentTimeMillis. This
	 * method returns that for your use. Unless it been too long since it was
	 * last polled, this number will be fairly accurate. This method can be used
	 * for logic that does not require an exact time. For situations where the
	 * exact time is required, please call System.currentTimeMillis().
	 */
	public static final long currentTime() {
		return m_lastTime;
	}

	/**
	 * Gets a text representation of the date.
	 */
	@Override
	public String toString() {
		return HTTPDateUtils.formatMillis(m_time);
	}

	/**
	 * Updates the polled time and returns it as a date.
	 */
	public static HTTPDate currentDate() {
		tick();

		return new HTTPDate(m_lastTime);
	}

	/**
	 * Returns the formatted current date, to the nearest second. The string is
	 * cached and only reformatted when the polled time changes.
	 */
	public static synchronized String currentDateString() {
		long old = tick();
		// Both values are whole seconds. Any advance is therefore at least 1000, and 0 means
		// unchanged.
		long duration = m_lastTime - old;

		if (m_lastFormattedDate == null || duration >= 1000) {
			m_lastFormattedDate = HTTPDateUtils.formatMillis(m_lastTime);
		}

		return m_lastFormattedDate;
	}

	/**
	 * Constructs a new date object whose state is computed by parsing from HTTP
	 * header text found via the specified parser.
	 * 
	 * @throws HeaderParseException
	 */
	public static HTTPDate newDate(HeaderTokenizer head) throws HeaderParseException {
		// The day name is read and discarded without being checked.
		head.expectToken();
		head.getLexeme();
		head.discardLWS();

		// skip the optional "," after the day name
		int peek = head.peek();
		if (peek == ',') {
			head.expectSep(',');
			head.discardLWS();
			peek = head.peek();
		}

		int day;
		int month;
		int year;

		int hours;
		int minutes;
		int seconds;

		if (head.isInClass(peek, HeaderTokenizer.CL_DIGIT)) {
			// RFC 1123 or RFC 850: day first
			String value = head.expectToken('-').getLexeme();
			day = head.getNonNegativeInteger("day", value);

			peek = head.peek();
			// A '-' after the day means day-month-year joined by dashes, as in "06-Nov-94".
			// Otherwise the parts are separated by spaces.
			if (peek == '-') {
				head.expectChar('-');
				value = head.expectToken('-').getLexeme();
				month = head.getMonth(value);
				head.expectChar('-');
				value = head.expectToken().getLexeme();
				year = head.getNonNegativeInteger("year", value);
			} else if (head.isInClass(peek, HeaderTokenizer.CL_LWS)) {
				value = head.expectToken().getLexeme();
				month = head.getMonth(value);
				value = head.expectToken().getLexeme();
				year = head.getNonNegativeInteger("year", value);
			} else {
				throw head.errorExpected(errors.getText("HTTP-date"), head.getHeaderValue());
			}

			value = head.expectToken(':').getLexeme();
			hours = head.getNonNegativeInteger("hour", value);
			head.expectChar(':');

			value = head.expectToken(':').getLexeme();
			minutes = head.getNonNegativeInteger("minute", value);
			head.expectChar(':');

			value = head.expectToken().getLexeme();
			seconds = head.getNonNegativeInteger("second", value);

			value = head.expectToken().getLexeme();
			// Only "GMT" is accepted as the zone, with case ignored.
			if (!value.equalsIgnoreCase("GMT")) {
				throw head.errorExpected("timezone in GMT", value);
			}
		} else if (head.isInClass(peek, HeaderTokenizer.CL_ALPHA)) {
			// asctime: month first
			String value = head.expectToken().getLexeme();
			month = head.getMonth(value);

			value = head.expectToken('-').getLexeme();
			day = head.getNonNegativeInteger("day", value);

			value = head.expectToken(':').getLexeme();
			hours = head.getNonNegativeInteger("hour", value);
			head.expectChar(':');
			value = head.expectToken(':').getLexeme();
			minutes = head.getNonNegativeInteger("minute", value);
			head.expectChar(':');
			value = head.expectToken().getLexeme();
			seconds = head.getNonNegativeInteger("second", value);
			value = head.expectToken().getLexeme();
			year = head.getNonNegativeInteger("year", value);
		} else {
			throw head.errorExpected(errors.getText("HTTP-date"), head.getHeaderValue());
		}

		// two-digit years: 70-99 are 19xx, 00-69 are 20xx
		if (year < 100) {
			year += (year < 70 ? 2000 : 1900);
		}
		// Years before 1970 are rejected. Two-digit years can never reach this check, because they
		// map to 1970 through 2069.
		if (year < 1970) {
			throw head.errorExpected(errors.getText("HTTP-date2", new Object[] { new Integer(year) }), head.getHeaderValue());
		}

		return new HTTPDate(year, month, day, hours, minutes, seconds);
	} // newDate()

}
