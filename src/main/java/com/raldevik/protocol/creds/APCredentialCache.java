package com.raldevik.protocol.creds;

import java.util.Set;

/**
 * Interface for a cache of credential sets.
 *
 */

public interface APCredentialCache {
    /**
     * Get the names of the currently cached credential sets.
     */
    public Set getCredentialSetNames();

    /**
     * Get a credential set for a default realm.
     *
     * @return the credential set, or <code>null</code> if not in the cache.
     */
    public APNamedCredentialSet getCredentialSet(String name);

    /**
     * Add a credential set with a default realm to the cache. If a credential
     * set with that realm is already in the cache, this operation will silently overwrite it.
     */
    public void addCredentialSet(String name, APNamedCredentialSet creds);

    /**
     * Remove a credential set from the cache.
     *
     * @param name the name of the credential set to remove
     */
    public void removeCredentialSet(String name);
}
