package com.raldevik.protocol.creds;

/**
 * Defines an interface for selecting a credential.
 *
 */
public interface APCredentialSelector {
	/**
	 * Get the value of a specific credential. This is a convenience method
	 * that is a short-cut to <code>getCredential(name).getCredentialValue()</code>.
	 */
	public Object getCredentialValue(String credName);
}
