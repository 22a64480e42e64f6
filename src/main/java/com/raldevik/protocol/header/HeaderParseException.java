/*
 * Reports header syntax or read failures as transport exceptions that carry a reason code and
 * direction with the message.
 */
package com.raldevik.protocol.header;

import com.raldevik.protocol.TransportException;

/**
 * Exception thrown when a syntax error occurs involving protocol headers.
 **/
public 
class HeaderParseException extends TransportException {

  /**
   * Defaults to a general transport error on the receive side, the form used for syntax errors
   * found while reading.
   */
  public 
  HeaderParseException(String what) {
    super(TRANSPORT_ERROR, DIRECTION_RECV, what);
  }

  public 
  HeaderParseException(int reason, int dir, String what) {
    super(reason, dir, what);
  }

  public 
  HeaderParseException(int reason, int dir, String what, Throwable cause) {
    super(reason, dir, what, cause);
  }
}
