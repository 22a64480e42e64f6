package com.raldevik.oraclewallet;

import com.raldevik.util.text.TextManager;

/**
 * Package constants for the {@link com.raldevik.oraclewallet} package.
 */
public final class Package
{
	/**
	 * Identifies the package name
	 */
	static final String NAME = "com.raldevik.oraclewallet";

	/**
	 * Holds only constants.
	 */
	private Package() { }

	/**
	 * Canned error message String TextManager; keys it lacks come from the
	 * credential store package.
	 */
	public static final TextManager errors = TextManager.getTextManager(NAME, "Error", com.raldevik.protocol.credstore.Package.errors, Package.class);
}
