package com.raldevik.protocol;

import com.raldevik.protocol.creds.APCredentialSet;

/**
 * Interface for specifying credentials to be used on User Management Messages.
 * Used in calliing methods defined in {@link com.raldevik.protocol.mgt.MgmtTransport MgmtTransport}.
 * 
 * @see com.raldevik.protocol.mgt.MgmtTransport
 */

public interface UserCredentials extends APCredentialSet {
    /**
     * Get the name of the User used for the Management Messages. The
     * returned value may be <code>null</code> (e.g. if the Management
     * Message does not require these credentials).
     */
    public String getUserName();
}
