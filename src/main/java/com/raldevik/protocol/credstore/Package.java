package com.raldevik.protocol.credstore;

import com.raldevik.util.text.TextManager;

/**
 * Package constants for the {@link com.raldevik.protocol.credstore} package.
 */
public final class Package
{
	/**
	 * Identifies the package name
	 */
	static final String NAME = "com.raldevik.protocol.credstore";

	/**
	 * Holds only constants; NAME is also passed to getTextManager when creating errors.
	 */
	private Package() { }

	/**
	 * Canned error message String TextManager
	 */
	public static final TextManager errors = TextManager.getTextManager(NAME, "Error", Package.errors, Package.class);
}
