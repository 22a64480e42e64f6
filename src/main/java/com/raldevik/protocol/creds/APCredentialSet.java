package com.raldevik.protocol.creds;

import java.util.Set;

/**
 * Defines a set of credentials.
 *
 */
public interface APCredentialSet
	extends APCredentialSelector
{
	/**
	 * Get the names of all credentials in this set.
	 */
	public Set getCredentialNames();
	
	/**
	 * Get a specific credential. The first successful
	 * match is returned.
	 *
	 * @param credName the name of the desired credential
	 */
	public APCredential getCredential(String credName);
	
	/**
	 * Add credentials to this set.
	 */
	public void addCredential(APCredential cred);
	
	/**
	 * Remove a credential from this set.
	 */
	public void removeCredential(APCredential cred);
        
	/**
	 * Get the value of a specific credential. This is a convenience method
	 * that is a short-cut to <code>getCredential(name).getCredentialValue()</code>.
	 */
	public Object getCredentialValue(String credName);
}
