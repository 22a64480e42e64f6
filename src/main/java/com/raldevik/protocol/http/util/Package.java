/*
 * Holds this package's name and the error-message TextManager its classes share, built on the
 * parent http package's errors.
 */
package com.raldevik.protocol.http.util;

import com.raldevik.util.text.TextManager;

//-----------------------------------------------------------------------------

final
public class Package {

	final static String NAME = "com.raldevik.protocol.http.util";

	/**
	 * Never instantiated; only the static members are used.
	 */
	private Package(){}

	/** Error messages. */
	public static final TextManager errors =
		TextManager.getTextManager(
			Package.NAME,
			"Error",
			com.raldevik.protocol.http.Package.errors,
			Package.class);

//-----------------------------------------------------------------------------
}
