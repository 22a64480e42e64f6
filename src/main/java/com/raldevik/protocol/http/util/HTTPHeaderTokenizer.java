package com.raldevik.protocol.http.util;

import com.raldevik.protocol.header.HeaderParseException;
import com.raldevik.protocol.header.HeaderTokenizer;
import com.raldevik.protocol.header.HeaderValueTable;

/**
 * Supports HTTP-specific tokenizing of header fields.
 */
public class HTTPHeaderTokenizer extends HeaderTokenizer {
	/** Constructs an HTTP header tokenizer with the passed table.  */
	public HTTPHeaderTokenizer(HeaderValueTable hvt) {
		super(hvt);
	}

	/** Constructs an HTTP header tokenizer with the passed table and header.  */
	public HTTPHeaderTokenizer(HeaderValueTable hvt, int header) {
		super(hvt, header);
	}


	/** <tt>expectCookieValue(): field-value</tt>  */
	public HTTPHeaderTokenizer expectCookieValue()
		throws HeaderParseException {

		discardLWS();
		if (m_look=='"') {
			expectQuotedString();
		}
		else {
			expectNotInClass(CL_LISTSEP);
		}
		return this;
	}

	/**
	 * Returns the expiration date obtained as the current time
	 * plus the passed delta seconds.
	 */
	public HTTPDate getExpirationFromDeltaSecs(String what, String lexeme)
		throws HeaderParseException {
		try {
			long secs = Long.parseLong(lexeme);
			return new HTTPDate(getCurrentTime() + secs * 1000);
		}
		catch (NumberFormatException ex) {
			throw errorNonNumeric(what, lexeme);
		}
	}
}
