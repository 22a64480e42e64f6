package com.raldevik.protocol.mime;

import com.raldevik.util.text.TextManager;

/**
 * com.raldevik.protocol.mime Utility classes that deal with handling mime
 * content, such as mime type checking and parsing.
 */

public final class Package {

    private Package() {
    }

    /**
     * Passed to TextManager.getTextManager to create errors, whose texts MimeType uses for its
     * exception messages.
     */
    static final String NAME = "com.raldevik.protocol.mime";

    /** utility for internationalized text messages */
    public static final TextManager errors = TextManager.getTextManager(NAME,
        "Error", Package.errors, Package.class);
}
