package com.raldevik.protocol;

/**
 * Interface for specifying credentials to be used on User Management Messages
 * that require a password. Used in calliing methods defined in
 * {@link com.raldevik.protocol.mgt.MgmtTransport MgmtTransport}.
 */
public interface UserPasswordCredentials extends UserCredentials {
    /**
     * Get the password used for the User Management Messages. The returned
     * value may be <code>null</code> (e.g. if the Management Message does not
     * require these credentials).
     */
    public String getPassword();
}
