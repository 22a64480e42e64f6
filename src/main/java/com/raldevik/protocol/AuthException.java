/*
 * Builds a MessageException whose reason is always AUTH_REQUIRED and whose direction is always
 * send, and keeps the method name it is given; each constructor maps onto the matching
 * MessageException constructor.
 */
package com.raldevik.protocol;

public class AuthException extends MessageException
{
    private String m_target, m_method ;

    public AuthException (String target, String method, String message)
    {
        // Only this three-argument form has its text prefixed by the parent, e.g. "authentication
        // failed using the given credentials while sending a message: " plus the message.
        super ( MessageException.AUTH_REQUIRED,
                MessageException.DIRECTION_SEND,
                message ) ;
        this.m_method = method;
    }

    public AuthException ( String target, String method, String message,
                           Throwable cause )
    {
        super ( MessageException.AUTH_REQUIRED,
                MessageException.DIRECTION_SEND,
                message, cause ) ;
        this.m_method = method;
    }

    public AuthException ( String target, String method, String message,
                           Throwable cause, String badMsg )
    {
        super ( MessageException.AUTH_REQUIRED,
                MessageException.DIRECTION_SEND,
                message, cause, badMsg ) ;
        this.m_method = method;
    }
}
