package com.raldevik.protocol.http;

/**
 * <p><tt>HTTPResponseMessage</tt> holds the status and headers of a response
 * of the HTTP transport provider.</p>
 */
public class HTTPResponseMessage extends HTTPMessage {

  /**
   * <p>Protected data members.</p>
   */
  protected int m_status;
  protected String m_reason;


  /**
   * <p>Construct a new <tt>HTTPResponseMessage</tt> instance.</p>
   */
  public HTTPResponseMessage() {
    super();
  }


  /**
   * <p>Return the status code for this message.</p>
   */
  public int getStatus() {
    return m_status;
  }


  /**
   * <p>Return the status text for this message.</p>
   */
  public String getStatusText() {
    return m_reason;
  }


  /**
   * <p>Set the status code for this message, with the standard status
   * text.</p>
   */
  public void setStatus(int status) {
    // The reason phrase comes from HTTP.Status. Use the two-argument form to keep a server's own
    // phrase.
    m_status = status;
    m_reason = HTTP.Status.getMessage(status);
  }


  /**
   * <p>Set the status code and status text for this message.</p>
   */
  public void setStatus(int status, String msg) {
    // The text is stored as given, including null.
    m_status = status;
    m_reason = msg;
  }
}
