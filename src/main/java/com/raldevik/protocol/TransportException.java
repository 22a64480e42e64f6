package com.raldevik.protocol;

/**
 * TransportException extends <a
 * href="../../../com/raldevik/protocol/MessageException.html"> MessageException</a>
 * to indicate a transport-level error encountered by the Management Message
 * Protocol.
 */
public class TransportException extends MessageException {
    /**
     * Construct a TransportException with the given parameters. (For passive
     * <a
     * href="../../../com/raldevik/protocol/Failure_1_0.html#m_errtype">
     * errType</a> processing.)
     */
    public TransportException(int reason, int dir, String message) {
        // All three constructors pass their arguments unchanged to MessageException; this class
        // adds no fields, so reason, dir and message are read back from there.
        super(reason, dir, message);
    }

    /**
     * Construct a TransportException with the given parameters. (For any
     * transport-level error processing.)
     */
    public TransportException(int reason, int dir, String message,
            Throwable cause) {
        super(reason, dir, message, cause);
    }

    /**
     * Construct a TransportException with the given parameters. (For passive
     * <a
     * href="../../../com/raldevik/protocol/Failure_1_0.html#m_errtype">
     * errType</a> processing.)
     */
    public TransportException(int reason, int dir, String message,
            Throwable cause, String badMsg) {
        // badMsg is handed through as given, alongside the cause, for passive errType processing.
        super(reason, dir, message, cause, badMsg);
    }
}
