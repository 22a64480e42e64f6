package com.raldevik.protocol;

import com.raldevik.util.security.Encryptor;

/**
 * Interface for specifying credentials to be used on User Management Messages
 * that use an encrypted password. Used in calliing methods defined in
 * {@link com.raldevik.protocol.mgt.MgmtTransport MgmtTransport}.
 */
public interface UserPasswordEncCredentials extends UserPasswordCredentials {
    /**
     * Get the encrypted password used for the User Management Messages. The
     * returned value may be <code>null</code> (e.g. if a normal password is
     * used, or of the Management Message does not require these credentials).
     */
    public String getEncryptedPassword();
    /**
     * Get the {@link com.raldevik.util.security.Encryptor Encryptor} that
     * encrypted the password represented by this object.
     */
    public Encryptor getEncryptor();
}
