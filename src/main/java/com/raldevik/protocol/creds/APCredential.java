package com.raldevik.protocol.creds;

/**
 * Defines a credential bound to an identifiable name.
 *
 */
public interface APCredential {
    /**
     * Get the name of this credential.
     */
    public String getName();
	
    /**
     * Set the name of this credential.
     */
    public void setName(String name);
	
    /**
     * Get the value of this credential.
     * For example, in the case of a password, this method
     * returns the actual password.
     */
    public Object getCredentialValue();

    /**
     * Set the value of this credential.
     * @param val The new value
     */
    public void setCredentialValue(Object val);
}
