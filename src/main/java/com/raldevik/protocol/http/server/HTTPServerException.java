package com.raldevik.protocol.http.server;

import com.raldevik.protocol.http.HTTP;
import com.raldevik.protocol.http.HTTPRequestMessage;
import com.raldevik.protocol.http.HTTPResponseMessage;
import com.raldevik.util.ThrowableWithCause;
import com.raldevik.util.text.TextManager;

/**
 * An exception thrown by HTTP servers to
 * indicate a client error. These exceptions terminate
 * processing and generate a HTTP response with the
 * appropriate status code and other information.
 * Normally these exceptions are thrown internally to
 * the HTTP server; however, products may wish to
 * create and throw these exceptions to indicate client errors,
 * (for example to report an invalid URI in a HTML form).
 */
public class HTTPServerException extends Exception implements ThrowableWithCause {

	/**
	 * Create a new exception with the specified
	 * status code and message.
 	 */
	public HTTPServerException(
		int status,
		String message) {

		// The message reads "<default version> <status> <status text>: <message>"; for example,
		// status 404 with message "gone" gives "<default version> 404 <status text>: gone". Only
		// the status and the additional info are kept in fields.
		super(getMessage(status, message));
		m_status = status;
	}

	/**
	 * Create a new exception with the specified
	 * status code, message, and additional information.
 	 */
	public HTTPServerException(
		int status,
		String message,
		String addInfo) {

		super(getMessage(status, message));
		m_status = status;
		m_addInfo = addInfo;
	}

	/**
	 * Create a new exception with the specified
	 * status code, message, and underlying cause.
 	 */
	public HTTPServerException(
		int status,
		String message,
		Throwable cause) {

		super(getMessage(status, message));
		// This goes through the overridden initCause, which fills m_cause. A non-null cause here
		// makes any later initCause call throw IllegalStateException, while a null cause leaves it
		// open to be set once.
		initCause(cause);
		m_status = status;
	}

	/**
	 * Create a new exception with the specified
	 * status code, message, additional information and underlying cause.
 	 */
	public HTTPServerException(
		int status,
		String message,
		String addInfo,
		Throwable cause) {

		super(getMessage(status, message));
		initCause(cause);
		m_status = status;
		m_addInfo = addInfo;
	}

	/**
	 * Create a new exception with the specified
	 * status code, message, additional information and underlying cause,
	 * and whether the cause's stack trace goes into the response.
 	 */
	public HTTPServerException(
			int status,
			String message,
			String addInfo,
			Throwable cause,
			boolean printStackTrace) {

			super(getMessage(status, message));
			initCause(cause);
			m_status = status;
			m_addInfo = addInfo;
			// Only this constructor can set the flag; all others leave it false, so the error page
			// shows just the cause's message and not its stack trace.
			m_stackTrace = printStackTrace;
	}


	/**
	 * Get the underlying exception that caused this one.
	 * This field may be null.
	 *
	 * @return the underlying exception; may return null.
	 */
	@Override
	public Throwable getCause() {
		// The cause is held in m_cause rather than in Throwable's own slot, because initCause is
		// overridden and never calls super.
		return m_cause;
	}

	/**
	 * Set the underlying
	 * exception that caused this one. This method is
	 * separate from the constructor to allow using a
	 * "fluent interface" pattern. Once this method is
	 * called, further attempts to modify the cause of
	 * the exception will cause an IllegalStateException
	 * to be thrown.
	 */
	@Override
	public Throwable initCause(Throwable cause) {

		// Only a non-null cause locks the field, so setting null and then a real cause is allowed.
		if (m_cause != null) {
			throw new IllegalStateException(errors.getText("cause-has"));
		}

		m_cause = cause;
		return this;
	}

	public int getStatus() {
		return m_status;
	}

	public boolean getGenerateStackTrace() {
		return m_stackTrace;
	}

	public String getAdditionalInfo() {
		return m_addInfo;
	}

	/**
	 * This must be static because it runs inside the super(...) call, before any field is
	 * assigned.
	 */
	private static String getMessage(int status, String message) {

		String statusMsg = HTTP.Status.getMessage(status);
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP.Protocol.VERSION_DEFAULT);
		buf.append(' ');
		buf.append(status);
		buf.append(' ');
		buf.append(statusMsg);
		buf.append(": ");
		buf.append(message);

		return buf.toString();
	}

	public static HTTPServerException create(
		int status,
		HTTPRequestMessage req,
		HTTPResponseMessage resp) {

		// Only 404 is supported here. Any other status throws IllegalArgumentException instead of
		// returning an exception, and req must be non-null for 404.
		switch (status) {

			case 404: // Not Found
				return new HTTPServerException(
					status,
					"Resource at " + req.getResource().toASCIIString() + " was not found",
						errors.getText("Perhaps-URI-in-error"));

			default:
				throw new IllegalArgumentException(
					errors.getText(
							"Dont-have-message",
                new Object[] { HTTP.Status.getLongDescription(status) }));
		}
	}

	private int m_status;
    private String m_addInfo;
    private Throwable m_cause;
    private boolean m_stackTrace;


    private static TextManager       errors     = Package.errors;
}
