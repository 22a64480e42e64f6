/*
 * Holds the package name as a constant in a class that cannot be instantiated.
 */
package com.raldevik.protocol;

public final class Package
{
    private Package ()
    {
    }

    static final String NAME = "com.raldevik.protocol" ;
}
