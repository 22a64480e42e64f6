package com.raldevik.protocol;

import com.raldevik.util.ExceptionUtil;
import com.raldevik.util.ExceptionWithCause;
import com.raldevik.util.soap.FaultConvertable;
import com.raldevik.util.soap.SOAPCreator;
import com.raldevik.util.xml.DOM;
import javax.xml.namespace.QName;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <code>MessageException</code> provides a set of codes keyed to
 * possible reasons for an abnormal exit of a protocol operation.
 *
 */
public class MessageException extends ExceptionWithCause
                              implements FaultConvertable
{
  /**
   * Both lists are indexed by reason code. Index 0 stays null because the built-in codes start at
   * 1. Gaps left by addCode() also hold null.
   */
  private static final ArrayList m_faults = new ArrayList() ;
  private static final ArrayList m_descs = new ArrayList() ;

  /**
   * No direction was specified for the error
   */
  public static final int DIRECTION_UNSPECIFIED = 0 ;


  /**
   * The error occurred while sending a message
   */
  public static final int DIRECTION_SEND = 1 << 28 ;


  /**
   * The error occurred while receiving a message
   */
  public static final int DIRECTION_RECV = 1 << 29 ;
  

  /**
   * General messaging failure
   */
  public static final int GENERAL_ERROR = 1 ;

  /**
   * Transport is temporarily unavailable
   */
  public static final int TRANSPORT_UNAVAILABLE = 2 ;


  /**
   * A generic transport error occurred
   */
  public static final int TRANSPORT_ERROR = 3 ;


  /**
   * The client tried to connect to an invalid endpoint
   */
  public static final int INVALID_ENDPOINT = 4 ;


  /**
   * Connection failure: service is temporarily unavailable
   */
  public static final int CONNECT_ERROR = 5 ;


  /**
   * Bind failure: service is unavailable
   */
  public static final int BIND_ERROR    = 6 ;


  /**
   * An exception occurred during a read or write to a socket
   */
  public static final int CONNECTION_RESET = 7 ;


  /**
   * Read or connection timed out
   */
  public static final int TIMEOUT = 8 ;


  /**
   * An exception occurred on an input or output operation
   */
  public static final int IO_ERROR = 9 ;


  /**
   * Client sent an invalid body in a message
   */
  public static final int INVALID_MESSAGE = 10 ;


  /**
   * Client did not satisfy requirement for how to authenticate a
   * request to an operation.
   */
  public static final int AUTH_REQUIRED = 11 ;


  /**
   * Server was too heavily loaded to handle a request
   */
  public static final int TOO_BUSY = 12 ;


  /**
   * Server reported an exception occurred while servicing a request
   */
  public static final int UNKNOWN_ERROR = 13 ;


  /**
   * An unrecognizable transport protocol has been specified
   */
  public static final int UNKNOWN_TRANSPORT = 14 ;


  /**
   * An unrecognizable service has been requested
   */
  public static final int UNKNOWN_NAME = 15 ;


  /**
   * The specified endpoint was not found on the server.
   */
  public static final int NONEXISTENT_ENDPOINT = 16 ;



  protected int    m_reason;
  protected int    m_direction ;
  protected String m_detail ;
  protected String m_badmsg ;


  // Register the built-in reason codes:
  static
  {
    addCode (GENERAL_ERROR, "Client.MessagingError", "general messaging failure") ;
    addCode (TRANSPORT_UNAVAILABLE, "Client.TransportUnavailable", "transport was unavailable") ;
    addCode (TRANSPORT_ERROR, "Client.TransportError", "transport layer error") ;
    addCode (INVALID_ENDPOINT, "Client.InvalidEndpoint", "malformed or non-existent endpoint") ;
    addCode (CONNECT_ERROR, "Client.ConnectError", "connection failure") ;
    addCode (BIND_ERROR, "Server.BindError", "bind error") ;
    addCode (CONNECTION_RESET, "Client.ConnectionReset", "connection reset") ;
    addCode (TIMEOUT, "Client.Timeout", "timeout") ;
    addCode (IO_ERROR, "Client.IOError", "I/O error") ;
    addCode (INVALID_MESSAGE, "Client.InvalidMessage", "invalid message body encountered") ;
    addCode (AUTH_REQUIRED, "Client.Unauthorized", "authentication failed using the given credentials") ;
    addCode (TOO_BUSY, "Client.TooBusy", "the server was too busy to handle the request") ;
    addCode (UNKNOWN_ERROR, "Server.UnexpectedException", "unexpected exception in server") ;
    addCode (UNKNOWN_TRANSPORT, "Client.UnknownTransport", "unknown transport for endpoint") ;
    addCode (UNKNOWN_NAME, "Client.UnknownName", "unknown name within endpoint URI") ;
    addCode (NONEXISTENT_ENDPOINT, "Server.NonExistentEndpoint", "the server responded that the endpoint does not exist") ;
  }


  /**
   * Constructs a message exception with the specified reason and
   * detail message
   *
   * @param reason   reason code
   * @param dir      direction of failure
   * @param message  detail message
   */
  public MessageException (int reason, int dir, String message)
  {
    // The stored message is built by create(), for example "timeout while sending a message: read
    // failed".
    super (create (reason, dir, message, null)) ;
    m_reason = reason;
  }


  /**
   * Constructs a message exception with the specified reason, detail
   * message, and cause exception.
   *
   * @param reason   reason code
   * @param dir      direction of failure
   * @param message  descriptive message
   * @param cause    exception causing this exception
   */
  public MessageException (int reason, int dir, String message, Throwable cause)
  {
    this (reason, dir, message, cause, null) ;
  }


  /**
   * Constructs a MessageException with the given reason, detail
   * message, causing exception and offending message body
   *
   * @param reason   reason code
   * @param dir      direction of failure
   * @param message  descriptive message
   * @param cause    exception causing this exception
   * @param badMsg   text of the message that caused the failure
   */
  public MessageException
  ( int reason, int dir, String message, Throwable cause, String badMsg )
  {
    // This constructor keeps the caller's message unchanged, without the reason and direction
    // prefix that the three-argument form adds.
    super (message, cause) ;
    m_reason = reason;
    m_badmsg = badMsg ;
  }


  /**
   * Allows for a freeform piece of text representing XML that cannot
   * be parsed off the transport.
   *
   * @param detail  a message to explain the exception
   */
  public MessageException addExtraDetail (String detail)
  {
    m_detail = detail ;
    return this ;
  }


  /**
   * Returns the fault code associated with a SOAP Fault caused
   * by this exception.
   * 
   */
  public QName getFaultCode()
  {
    // Throws IndexOutOfBoundsException for a reason beyond the highest registered code. It returns
    // null for code 0 and for padded gaps.
    return (QName) m_faults.get (m_reason) ;
  }

  /**
   * Returns the fault string associated with a SOAP Fault caused
   * by this exception.
   * 
   */
  public String getFaultString()
  {
    return getMessage() ;
  }


  /**
   * Returns the detail message for this exception, including
   * the offending message body, if any.
   *
   * @return  detail message of the exception
   *
   */
  public String getMessage()
  {
    // With a bad message body present, the body is appended between two "-------- message body
    // --------" lines.
    return ( m_badmsg == null ) ? super.getMessage () :
             new StringBuffer()
                 .append( super.getMessage() )
                 .append( "\n-------- message body --------\n" )
                 .append( m_badmsg )
                 .append( "\n-------- message body --------\n" )
                 .toString() ;
  }


  /**
   * Returns the reason for this exception.
   *
   * @return  reason for this exception
   */
  public final int getReason()
  {
    return m_reason ;
  }


  /**
   * Builds "<reason description>[ <direction>][: message][: cause message]". An unregistered code
   * yields a null description, which StringBuffer appends as "null".
   */
  private static String create
  (int code, int dir, String message, Throwable cause)
  {
    String dirString   = getDirectionString(dir) ;
    StringBuffer buf = new StringBuffer() ;

    buf.append (getReasonString(code)) ;
    if (dirString != null)
    {
      buf.append(" ").append(dirString) ;
    }
    if (message != null)
    {
      buf.append (": ") ;
      buf.append (message) ;
    }
    if (cause != null)
    {
      buf.append (": ") ;
      buf.append (ExceptionUtil.getMessage(cause)) ;
    }

    return buf.toString() ;
  }


  /**
   * Registers an additional reason code, with a SOAPFault
   * message and description to go along.
   *
   */
  public static synchronized int addCode
  (int code, String fault, String desc)
  {
    // Re-registering an existing code replaces its fault and description in place.
    if (code < m_faults.size())
    {
      m_faults.set (code, new QName ("http://schemas.xmlsoap.org/soap/envelope/", fault)) ;
      m_descs.set (code, desc) ;
    }
    else
    {
      // Pads both lists with nulls up to the new code. For example, with size 17 and code 20,
      // indices 17 to 19 become null and the entry lands at 20.
      for (int i=m_faults.size(); i<code; i++)
      {
        m_faults.add (null) ;
        m_descs.add (null) ;
      }
      m_faults.add (code, new QName ("http://schemas.xmlsoap.org/soap/envelope/", fault)) ;
      m_descs.add (code, desc) ;
    }
    return code ;
  }


  /**
   * Returns a reason string corresponding to the given code
   *
   */
  public static String getReasonString (int code)
  {
    // Throws IndexOutOfBoundsException for a code beyond the list. It returns null for code 0 and
    // for padded gaps.
    return (String) m_descs.get (code) ;
  }

  /**
   * Returns a reason fault code corresponding to the given code
   */
  public static QName getCodeString ( int code )
  {
    return (QName) m_faults.get (code);
  }

  /**
   * Returns the list of fault codes, indexed by reason code
   */
  public static List getCodeList()
  {
      // Returns the live static list itself, not a copy.
      return m_faults ;
  }


  /**
   * Returns a string describing the direction in which the failure
   * occurred, or null if it is unspecified
   *
   */
  public static String getDirectionString (int dir)
  {
    String val = null;
    // Only an exact DIRECTION_SEND or DIRECTION_RECV matches. Unspecified or combined values give
    // null, so create() omits the direction.
    switch ( dir )
    {
      case DIRECTION_SEND :
        val = "while sending a message" ;
        break ;
      case DIRECTION_RECV :
        val = "while receiving a message" ;
        break ;
    }
    return val;
  }


  /**
   * Returns the invalid message's text that caused this exception.
   */
  public String getBadMsg()
  {
    return m_badmsg ;
  }


  public void addFaultDetailInfo (Node n)
  {
    // Adds nothing when there is no bad message body.
    if (m_badmsg != null)
    {
      Document doc = n.getOwnerDocument() ;
      Element msg = DOM.createElementWithNamespaceDecl
                        (doc, "http://namespace.vendor.example/amf", null, "messageText") ;
      msg.appendChild (doc.createTextNode(m_badmsg)) ;

      // add some padding around the element so that it looks
      // better when developers view the SOAPFault
      n.appendChild( doc.createTextNode("\n") ) ;
      n.appendChild( msg ) ;
      n.appendChild( doc.createTextNode("\n") ) ;
    }
  }


  public void addFaultDetailInfo (SOAPCreator w)
  {
      // Like the DOM variant, this writes the "messageText" element only when a bad message body
      // exists.
      if ( m_badmsg != null )
      {
        w.beginElement( "messageText", "http://namespace.vendor.example/amf" );
        w.writeText( m_badmsg );
        w.endElement();
      }
  }

}
