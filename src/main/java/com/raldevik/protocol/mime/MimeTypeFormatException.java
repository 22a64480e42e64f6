package com.raldevik.protocol.mime;

/**
 * This is the class for errors when parsing MIME types.
 */

public class MimeTypeFormatException extends Exception {

    /**
     * The no-message form; MimeType always supplies a localized message.
     */
    public MimeTypeFormatException() {
        super();
    }

    /**
     * @param message the error message
     */
    public MimeTypeFormatException(String message) {
        super(message);

    }
}
