package com.raldevik.protocol.http;

import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.header.HeaderValueTable;
import com.raldevik.protocol.http.util.HTTPDate;
import com.raldevik.protocol.http.util.HTTPHeaderTokenizer;
import com.raldevik.protocol.mime.MimeType;
import com.raldevik.protocol.mime.MimeTypeFormatException;

/**
 * <p>Header information in an HTTP Message.</p>
 */
public abstract class HTTPMessage extends HeaderValueTable {

  protected String authority;
  protected String m_version;
  protected int m_majorVersion;
  protected int m_minorVersion;

  /**
   * Reusable tokenizer.
   */
  private HTTPHeaderTokenizer m_tokenizer = new HTTPHeaderTokenizer(this);


  /**
   * <p>Initialize an <tt>HTTPMessage</tt></p>
   */
  protected HTTPMessage() {
    // Uses the shared HTTP header table and defaults to version 1.1.
    super(HTTP.Header.getTable());
    setVersion(1, 1);
  }


  /**
   * One tokenizer per message: each call repoints it, so a tokenizer returned earlier now reads
   * the newly chosen header.
   */
  public HTTPHeaderTokenizer getTokenizer(int header) {
    m_tokenizer.setHeader(header);
    return m_tokenizer;
  }


  public String getAuthority() {
    return authority;
  }


  public void setAuthority(String authority) {
    this.authority = authority;
  }


  /**
   * <p>Get the major protocol version of this message.  If this message is a
   * response message, the major version denotes the version of the protocol
   * that the server thinks it is speaking.  If this message is a request,
   * the major version denotes the version of the protocol that the client
   * desires to use to execute the request.</p>
   */
  public int getMajorVersion() {
    return m_majorVersion;
  }


  public int getMinorVersion() {
    return m_minorVersion;
  }


  public String getVersion() {
    return m_version;
  }


  public void setVersion(int major, int minor) {
    m_majorVersion = major;
    m_minorVersion = minor;
    m_version = HTTP.Protocol.makeVersion(major, minor);
  }


  /**
   * Content-Length is taken from len, not data.length. A null array clears the header.
   */
  public final void setContentLength(byte[] data, int len) {
    if (data != null) {
      setIntegerHeader(HTTP.Header.CONTENT_LENGTH, len);
    }
    else {
      clearHeader(HTTP.Header.CONTENT_LENGTH);
    }
  }


  /**
   * The encoder must not be null.
   */
  public final void setContentEncoder(HTTPContentEncoder encoder) {
    setHeader(HTTP.Header.CONTENT_ENCODING, encoder.getEncodingName());
  }


  public final void setContentLanguage(String contentLanguage) {
    setHeader(HTTP.Header.CONTENT_LANGUAGE, contentLanguage);
  }


  public final String getContentLanguage() {
    return getHeader(HTTP.Header.CONTENT_LANGUAGE);
  }


  public final void setContentType(String contentType) {
    setHeader(HTTP.Header.CONTENT_TYPE, contentType);
  }


  public final String getContentType() {
    return getHeader(HTTP.Header.CONTENT_TYPE);
  }


  public final void setContentType(MimeType contentType) {
    setHeader(HTTP.Header.CONTENT_TYPE, contentType.toString());
  }


  /**
   * Fills the caller's MimeType. An unset header passes null to setFromSpec.
   */
  public final void getContentType(MimeType contentType)
  throws MimeTypeFormatException {
    String ct = getHeader(HTTP.Header.CONTENT_TYPE);
    contentType.setFromSpec(ct);
  }


/**
 * Set the date header to the current date.
 */
  public final void setDate() {
    setHeader(
      HTTP.Header.DATE,
      HTTPDate.currentDateString()
      );
  }


  /**
   * Set the message-id header to a unique id.
   */
  public final void setMessageId() {
    setHeader(
      HTTP.Header.AP_MSG_ID,
      currentMessageId()
      );
  }


  /**
   * Shared by all messages and guarded by messageIdLock.
   */
  private static int m_currentId = 0;
  private static Integer messageIdLock = new Integer(0);

  /**
   * Dynamically generate a unique message id.
   *
   * @return a unique id
   */
  private static String currentMessageId() {
    long now = HTTPDate.currentTime();
    int thisId;

    synchronized (messageIdLock) {
      // Resets before ++ could overflow, so ids restart at 1. For example, at time 1000 with the
      // counter at 41, the id is "1000-42".
      if (m_currentId > 2147482647) {
        m_currentId = 0;
      }

      thisId = ++m_currentId;
    }

    return Long.toString(now) + "-" + Integer.toString(thisId);
  }


  /**
   * A text type without a charset gives "US-ASCII". Other types give their charset, or null. No
   * Content-Type gives null. A malformed type throws.
   */
  public final String deriveContentEncoding() throws MimeTypeFormatException {
    String ct = getContentType();
    String encoding;

    if (ct == null) {
      encoding = null;
    }
    else {
      MimeType mt = new MimeType(ct);
      if ("text".equalsIgnoreCase(mt.getType())) {
        encoding = mt.getParam("charset");
        if (encoding == null) {
          encoding = "US-ASCII";
        }
      }
      else {
        encoding = mt.getParam("charset");
      }
    }

    return encoding;
  }


  /**
   * Add the name of each set hop-by-hop header to the connection header.
   */
  public final void generateConnectionHeader() throws TransportException {
    // The Connection header itself is skipped by splitting the scan around it, so its own name is
    // never added to it. Names are joined using the Connection header's control rule.
    for (
      int i = 0, max = HTTP.Header.CONNECTION; 
      i < max; 
      i++ ) {
      if (m_registeredHeaders[i] != null) {
        String name = HTTP.Header.getNameOrFail(i);
        if (HTTP.Header.isHopByHop(i)) {
          setOrAppendHeader(HTTP.Header.CONNECTION, name);
        }
      }
    }

    for (
      int i = HTTP.Header.CONNECTION + 1, max = m_registeredHeaders.length; 
      i < max; 
      i++ ) {
      if (m_registeredHeaders[i] != null) {
        String name = HTTP.Header.getNameOrFail(i);
        if (HTTP.Header.isHopByHop(i)) {
          setOrAppendHeader(HTTP.Header.CONNECTION, name);
        }
      }
    }
  }
}
