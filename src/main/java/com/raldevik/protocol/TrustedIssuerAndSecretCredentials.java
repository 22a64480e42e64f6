package com.raldevik.protocol;

/**
 * Interface for specifying credentials to be used on Trusted Issuer Management
 * Messages. Used in calliing methods defined in
 * {@link com.raldevik.protocol.mgt.MgmtTransport MgmtTransport}.
 */
public interface TrustedIssuerAndSecretCredentials
        extends TrustedIssuerCredentials {
    /**
     * Get the secret used for the Trusted Issuer Management Messages. The
     * returned value may be <code>null</code> (e.g. if the Management
     * Message does not require these credentials).
     */
    public String getTrustedIssuerSecret();
}
