package com.raldevik.protocol.creds;

import com.raldevik.util.text.TextManager;

/**
 * This package contains classes related to credentials.
 */
public final class Package {
    /**
     * The name of the package.
     */
    static final String NAME = "com.raldevik.protocol.creds";

    /**
     * Construct a <code>Package</code> object.
     */
    private Package() { /* the default constructor should not be called */ }

    /**
     * The associated text manager.
     */
    public static final TextManager errors = TextManager.getTextManager(
                Package.NAME, "Error", Package.errors, Package.class);
}
