package com.raldevik.protocol.creds;

/**
 * Defines a credential set that knows its own name.
 */
public interface APNamedCredentialSet
	extends APCredentialSet
{
	/**
	 * Name of the set itself, distinct from the names of the credentials it holds.
	 */
	public String getName();
}
