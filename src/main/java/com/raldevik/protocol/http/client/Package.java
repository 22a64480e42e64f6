/*
 * Holds the client package's shared static resources: its name, a tracer, a logger and an error
 * text manager built with the parent http package's error text as well. The two helpers write a
 * failure and its throwable to that logger at warning level.
 */
package com.raldevik.protocol.http.client;

import com.raldevik.util.stdio.LPrintf;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.tracelogging.APLogManager;

import java.text.MessageFormat;
import java.util.logging.Logger;

public final class Package
{

    private Package()
    {
        /* not instantiable */
    }

    final static String NAME = "com.raldevik.protocol.http.client";
    final static LPrintf tracer = new LPrintf(NAME);
    final static Logger logger = APLogManager.getLogger( NAME );

    public final static TextManager errors = TextManager.getTextManager(
            NAME, "Error",
            com.raldevik.protocol.http.Package.errors,
            Package.class );

    static final void logFault( String what, Throwable ex )
    {
        logger.warning( MessageFormat.format( "{0} failed: {1}", what, ex ) );
    }

    /**
     * Differs from logFault only in its message, which marks a failure raised while an earlier
     * fault was being handled.
     */
    static final void logDoubleFault( String what, Throwable ex )
    {
        logger.warning( MessageFormat.format( "Double fault: {0} failed during fault handling: {1}", what, ex ) );
    }
}
