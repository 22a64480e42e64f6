package com.raldevik.protocol.header;

import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.net.ConnectionInputStream;
import com.raldevik.util.stdio.SPrintf;
import com.raldevik.util.text.TextManager;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * A utility class for parsing a protocol header
 * from an <code>InputStream</code>.
 *
 * The mechanism involves iteratively calling
 * {@link #getHeaderName() getHeaderName}
 * and {@link #getHeaderValue() getHeaderValue} and passing those
 * name and value string to a
 * {@link com.raldevik.protocol.header.HeaderValueTable
 * HeaderValueTable}.
 **/

public 
class HeaderParser {

  protected ConnectionInputStream m_in;
  protected StringBuffer m_token = new StringBuffer();
  protected String m_protocol; /* For error messages */
  private static TextManager errors = Package.errors;
  
  /**
   * Constructor.
   **/
  public 
  HeaderParser(String protocolName) {
    m_protocol = protocolName;
  }

  /**
   * Constructor.
   **/
  public 
  HeaderParser(String protocolName, ConnectionInputStream in) {
    m_protocol = protocolName;
    m_in = in;
  }

  /**
   * Reset the parser to use a new input stream
   * @param in source of bytes
   **/
  public final void 
  reset(ConnectionInputStream in) {
    m_in = in;
    tokenClear();
  }

  /**
   * Return the input stream associated with this parser.
   **/
  public final ConnectionInputStream 
  getInputStream() {
    return m_in;
  }

  /**
   * Read all headers from the wrapped input stream
   * and store them in the given {@link HeaderValueTable}.
   **/
  public 
  void parseAllHeaders(HeaderValueTable values)
       throws TransportException
  {
    HeaderTable names = values.getRegisteredHeadersTable();
    while (hasMoreHeaders()) {
      String name  = getHeaderName();
      String value = getHeaderValue();
      int header = names.getNumber(name);
      if (header >= 0) {
        values.setOrAppendHeader(header, value);
      }
      else {
        values.setNonStandardHeader(name, value);
      }
    }
  }

  /**
   * Clear the stored token.
   **/
  protected final void 
  tokenClear() {
    m_token.setLength(0);
  }

  /**
   * Append the given byte to the stored token.
   **/
  protected final void 
  tokenAppend(int c) {
    m_token.append((char) c);
  }

  /**
   * Check whether the end of the input stream has been reached.
   * @return <code>true</code> if the underlying stream is 
   *         exhausted
   **/
  public final boolean
  isEOF()
       throws IOException
  {
    int c = m_in.read();
    if (c < 0) return true;
    m_in.unread(c);
    return false;
  }

  /**
   * Return the next byte read from {@link #m_in}.
   **/
  protected final int 
  get()
       throws HeaderParseException
  {
    try {
      return m_in.read();
    }
    catch (InterruptedIOException ex) {
      throw new HeaderParseException(MessageException.TIMEOUT, 
                                     MessageException.DIRECTION_RECV,
                                     error("reading header contents", ex));
    }
    catch (IOException ex) {
      throw new HeaderParseException(MessageException.IO_ERROR, 
                                     MessageException.DIRECTION_RECV,
                                     error("reading", ex));
    }
  }

  /**
   * Put the given byte back into {@link #m_in}.
   **/
  protected final void 
  unget(int c)
       throws HeaderParseException
  {
    if (c >= 0) {
      try { m_in.unread(c); }
      catch (InterruptedIOException ex) {
        throw new HeaderParseException(MessageException.TIMEOUT, 
                                       MessageException.DIRECTION_RECV,
                                       error("reading header contents", ex));
      }
      catch (IOException ex) {
        throw new HeaderParseException(MessageException.IO_ERROR, 
                                       MessageException.DIRECTION_RECV,
                                       error("reading", ex));
      }    
    }
  }

  public final int
  readNonNegativeInteger()
       throws IOException, NumberFormatException
  {
    int c = m_in.read();
    if (c < '0' || c > '9') {
      if (c >= 0) m_in.unread(c);
      throw new NumberFormatException(errors.getText("Expected-a-nonnegative-int"));
    }
    int result = c - '0';
    while (true) {
      c = m_in.read();
      if (c < '0' || c > '9') {
        break;
      }
      result *= 10;
      result += c - '0';
    }
    if (c >= 0) m_in.unread(c);
    return result;
  }

  /**
   * Return a base-10 non-negative integer read from this 
   * <code>HeaderParser</code>'s {@link #m_in}.
   **/
  public final int 
  getNonNegativeInteger()
       throws HeaderParseException
  {
    try {
      return readNonNegativeInteger();
    }
    catch (NumberFormatException ex) {
      throw new HeaderParseException(errors.getText("Invalid-header3", 
                                                    new Object[] {ex.getMessage()}));
    }    
    catch (InterruptedIOException ex) {
      throw new HeaderParseException(MessageException.TIMEOUT, 
                                     MessageException.DIRECTION_RECV,
                                     error("reading header contents", ex));
    }
    catch (IOException ex) {
      throw new HeaderParseException(MessageException.IO_ERROR, 
                                     MessageException.DIRECTION_RECV,
                                     error("reading", ex));
    }
  }

  /**
   * Check whether another header follows, consuming the blank line
   * that ends the header section if it is reached.
   *
   * @return <code>false</code> if we have consumed all the headers
   *         and have reached the end section of the payload.
   **/
  public boolean
  hasMoreHeaders()
       throws HeaderParseException 
  {
    int c = get();
    if (c == '\r') {
      if ((c = get()) == '\n') {
        return false;
      }
      else {
        unget(c);
        unget('\r');
      }
    }
    else if (c == '\n') {
      return false;
    }
    else {
      unget(c);
    }
    return true;
  }

  /**
   * Read, parse and return a header name.
   *
   * @return request header name, without trailing colon.
   **/
  public final String 
  getHeaderName()
       throws HeaderParseException 
  {
    tokenClear();
    int c = get();
    while (c >= ' ' && c != ':') {
      tokenAppend(c);
      c = get();
    }
    if (c != ':') {
      throw new HeaderParseException(expected(":", c, "header name"));
    }
    return m_token.toString();
  }

  /**
   * Read, parse, and return a header value.
   **/
  public final String
  getHeaderValue()
       throws HeaderParseException
  {
    tokenClear();

    skipSpaceOnly();
    int tokenLength = -1;
  find_eol:
    while (true) {
      int c = get();
      switch (c) {
        case -1: 
          throw new HeaderParseException(expected("<CR><LF>", c, "header value"));
          
        case '\r': 
          c = get();
          if (c == '\n') {
            c = get();
            if (c == ' ' || c == '\t') {
              if (tokenLength < 0) {
                tokenLength = m_token.length();
              }
              tokenAppend(' ');
              skipSpaceOrTab();
              continue find_eol;
            }
            else {
              unget(c);
              break find_eol;
            }
          }
          else {
            /* Don't consume the \r, because it may be valid in the contents
             * anyway; the char after it is read again
             */
            unget(c);
            tokenLength = -1;
            tokenAppend('\r');
            continue find_eol;
          }
          
        case '\n' : 
          c = get();
          if (c == ' ' || c == '\t') {
            if (tokenLength < 0) {
              tokenLength = m_token.length();
            }
            tokenAppend(' ');
            skipSpaceOrTab();
            continue find_eol;
          }
          else {
            unget(c);
            break find_eol;
          }

        case ' ':
          if (tokenLength < 0) {
            tokenLength = m_token.length();
          }
          tokenAppend(c);
          continue find_eol;

        case '\t':
          if (tokenLength < 0) {
            tokenLength = m_token.length();
          }
          tokenAppend(c);
          continue find_eol;

        default: 
          tokenLength = -1;
          tokenAppend(c);
          continue find_eol;
      }
    }

    if (tokenLength >= 0) {
      m_token.setLength(tokenLength);
    }
    return m_token.toString();
  }


  public final int
  getPositiveInteger(String noun)
       throws HeaderParseException 
  {
    int c = get();
    int number = 0;
    if (c < '0' || c > '9') {
      throw new HeaderParseException(expected("<DIGIT>", c, m_token, noun));
    }
    while (c >= '0' && c <= '9') {
      tokenAppend(c);
      number *= 10;
      number += c - '0';
      c = get();
    }
    unget(c);
    return number;
  }

  public final void
  skipSpaceOnly()
       throws HeaderParseException
  {
    int c = get();
    while (c == ' ') {
      c = get();
    }
    unget(c);
  }

  public final void
  skipSpaceOrTab()
       throws HeaderParseException
  {
    int c = get();
    while (c == ' ' || c == '\t') {
      c = get();
    }
    unget(c);
  }

  /**
   * @param noun used only for error messages
   **/
  public 
  final void 
  expect(String exp, String noun)
       throws HeaderParseException
  {
    int len = exp.length();

    for (int pos = 0; pos < len; pos++) {
      int c = get();
      if (c != exp.charAt(pos)) {
        throw new HeaderParseException(expected(exp, c, m_token, noun));
      }
      tokenAppend(c);
    }
  }

  /**
   * @param got what was previously parsed from
   *        the input stream
   **/
  public final String
  expected(String exp, int c, StringBuffer got, String noun)
  {
    return expected(exp, c, got.toString(), noun);
  }

  /**
   * @param noun used only for error messages
   **/
  public final String 
  expected(String exp, int c, String got, String noun)
  {
    SPrintf buf;
    if (c < 0) {
      buf = new SPrintf("Unexpected EOF while parsing %s %s")
        .arg(m_protocol).arg(noun);
    }
    else {
      buf = new SPrintf("Invalid %s %s: expected '%s', but got '%s' "+
                        "(final char '%#c' is invalid)")
        .arg(m_protocol).arg(noun).arg(exp).arg(got).arg(c);
    }
    return buf.toString();
  }

  /**
   * @param noun used only for error messages
   **/
  public final String 
  expected(String exp, int c, String noun)
  {
    SPrintf buf;
    if (c < 0) {
      buf = new SPrintf("Unexpected EOF while parsing %s %s")
        .arg(m_protocol).arg(noun);
    }
    else {
      buf = new SPrintf("Invalid %s %s: expected '%s', but got '%#c'")
        .arg(m_protocol).arg(noun).arg(exp).arg(c);
    }
    return buf.toString();
  }

  public final String 
  error(String op, IOException e)
  {
    StringBuffer buf = new StringBuffer();
    buf.append("I/O error while ").append(op);
    buf.append(" ").append(m_protocol).append(" headers: ");
    buf.append(e.getMessage());
    return buf.toString();
  }
}
