package com.raldevik.protocol.header;

import com.raldevik.util.text.TextManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser for header values.
 *
 * A header is a single line of input.
 * It is assumed that all line-breaking whitespace has already
 * been stripped and each continuation line has been transformed
 * into a single space character. (Continuation lines are subsequent
 * lines beginning with whitespace.)
 *
 * The <code>HeaderTokenizer</code> is associated with a particular
 * header number. The getter methods provide access to the raw header
 * value.
 *
 * Each parse method discards leading linear whitespace (spaces and tabs)
 * and then reads up to the first recognized token.  Keeping track
 * of the current position of the header and both the start and end
 * positions for each token, each of the <code>getXxxxxx</code>
 * methods may be used to return the recognized token.
 *
 * <p>Some of the parsing methods throw <code>HeaderParseException</code>
 * when a non-syntactical token is encountered. This allows the
 * caller to record exactly what the non-syntactical token was.
 **/
public 
class HeaderTokenizer
      implements HeaderTokenClasses
{
  protected HeaderValueTable m_table; // Host for this header
  protected int              m_header; // Number of header 
  protected String           m_source; // Raw source text
  protected int              m_len;    // Source length
  
  protected int              m_look;   // Lookahead char (HTTP octet)
  protected int              m_pos;    // Start offset of last token
  protected int              m_end;    // Offset of lookahead char in m_source

  /* The first call to getCurrentTime() will obtain the current time
   * from the underlying system; subsequent calls will return this value.
   */
  private long m_currentTime = -1;

  /* Error message texts */
  private static TextManager errors = Package.errors;

  /* Some special tokens */

  public static final int TOK_EOF     = -1;
  public static final int TOK_TOKEN   = 256;
  public static final int TOK_STRING  = 257;

  /**
   * Constructor.
   *
   * <p>The tokenizer is initially not associated with any message.
   * A call to {@link #setHeader(int) setHeader} is necessary
   * before the token-finding methods may be used.
   *
   * @param table the table in which the headers are stored
   **/
  public 
  HeaderTokenizer(HeaderValueTable table) {
    m_table = table;
  }

  /**
   * Cursory constructor.
   *
   * <p>Initialize a <code>Tokenizer</code> to graze over the
   * designated header
   *
   * @param table the table in which the header is stored
   * @param header number for the header to scan
   **/
  public 
  HeaderTokenizer(HeaderValueTable table, int header) {
    m_table = table;
    setHeader(header);
  }

  public void
  setHeader(int header) {
    m_header = header;
    m_source = m_table.getHeader(m_header);
    prime();
  }

  public String
  getHeaderName() {
    return m_table.getHeaderName(m_header);
  }

  public String
  getHeaderValue() {
    return m_source;
  }

  private void
  prime() {
    m_pos  = 0;
    m_end  = 0;
    m_len  = m_source == null ? 0 : m_source.length();
    read();
  }

  /**
   * Load the lookahead field with the character beginning at offset
   * {@link #m_end}, or -1 (<code>TOK_EOF</code>) if it is past the end of the buffer.
   **/
  private final void
  read() {
    m_look = (m_end >= m_len) ? TOK_EOF : (int) m_source.charAt(m_end);
  }

  /**
   * Advance the end offset by one, and load {@link #m_look} 
   * with the next character.
   **/
  private final void
  advance() {
    m_end++;
    read();
  }

  /*
   ************************************************************
   *          Tokenizing Methods
   *
   * The following methods scan the header's message contents
   * for the various syntactical elements of an HTTP header.
   ************************************************************
   */

  public final boolean
  isInClass(int c, int cclass) {
    return (CLASSES[c] & cclass) > 0;
  }

  /**
   * Return the next unconsumed character in the message.
   **/
  public final int 
  peek() {
    return m_look;
  }
  
  /**
   * Advance the end offset to the first position in the
   * message contents with a character whose classifications
   * match the given bit mask.
   *
   * @param klass bit mask in {@link #CLASSES}
   * @return this, to support chaining
   **/
  public final HeaderTokenizer
  expectNotInClass(int klass)
       throws HeaderParseException
  {
    discardLWS();
    m_pos = m_end;
    while (m_look != TOK_EOF && (CLASSES[m_look] & klass) == 0) {
      advance();
    }
    return this;
  }

  /**
   * Advance the end offset to the first position in the
   * message contents with a character that may not
   * be part of an HTTP token.
   * The field is expected to consist entirely
   * of a sequence of token characters.
   *
   * @return this, to support chaining
   **/
  public HeaderTokenizer
  expectToken() 
       throws HeaderParseException
  {
    discardLWS();
    m_pos = m_end;
    while (m_look != TOK_EOF && (CLASSES[m_look] & CL_TOKEN) != 0) {
      advance();
    }
    if (m_look != TOK_EOF && (CLASSES[m_look] & CL_SEP) == 0) {
      throw errorExpected("token", getLexeme());
    }
    return this;
  }

  /**
   * Advance the end offset to the first position in the
   * message contents with a character that may not
   * be part of a cookie token (including colon)
   * The field is expected to consist entirely
   * of a sequence of token characters, or the
   * colon character.
   *
   * @return this, to support chaining
   **/
  public HeaderTokenizer
  expectCookieToken() 
       throws HeaderParseException
  {
    discardLWS();
    m_pos = m_end;
    while (m_look != TOK_EOF && ((CLASSES[m_look] & CL_TOKEN) != 0 || m_look == ':')) {
      advance();
    }
    if (m_look != TOK_EOF && (CLASSES[m_look] & CL_SEP) == 0) {
      throw errorExpected("token", getLexeme());
    }
    return this;
  }

  /**
   * Advance the end offset to the first position in the
   * message contents with a character that may not
   * be part of an HTTP token or the designated separator.
   * The field is expected to consist entirely
   * of a sequence of token characters.
   *
   * @param sep token separator character
   * @return this, to support chaining
   **/
  public HeaderTokenizer
  expectToken(int sep) 
       throws HeaderParseException
  {
    discardLWS();
    m_pos = m_end;
    while (m_look != TOK_EOF && (CLASSES[m_look] & CL_TOKEN) != 0 && m_look != sep) {
      advance();
    }
    if (m_look != TOK_EOF && (CLASSES[m_look] & CL_SEP) == 0 && m_look != sep) {
      throw errorExpected("token", getLexeme());
    }
    return this;
  }

  /**
   * Advance the end offset to the first position in the
   * message contents after a quoted string,
   * which is a sequence beginning and ending with 
   * a double-quote; a backslash escapes the character
   * that follows it.
   *
   * @return this, to support chaining
   **/
  public HeaderTokenizer
  expectQuotedString() 
       throws HeaderParseException
  {
    discardLWS();
    m_pos = m_end;

    if (m_look != '\"') {
      throw errorExpected("quoted string", getLexeme());
    }
    advance(); // Skip opening quotation mark

    while (m_look != TOK_EOF && m_look != '\"') {
      if (m_look == '\\') {
        advance();
        if (m_look == TOK_EOF) {
          break;
        }
      }
      advance();
    }
    if (m_look == '\"') {
      advance();
    }
    else {
      throw errorUnclosed("quoted string", getLexeme());
    }
    return this;
  }

  /**
   * Advance the end offset to the first position in the
   * message contents with a character that is not numeric.
   * The field is expected to consist entirely
   * of a sequence of digit characters.
   *
   * @return this, to support chaining
   **/
  public final HeaderTokenizer
  expectDigits() {
    discardLWS();
    m_pos = m_end;
    while (m_look != TOK_EOF && (CLASSES[m_look] & CL_DIGIT) != 0) {
      advance();
    }
    return this;
  }

  /**
   * Advance the end offset to the first position past 
   * the end of an HTTP "word", which is either a token
   * or a quoted string.
   *
   * @return this, to support chaining
   **/
  public final HeaderTokenizer
  expectWord()
       throws HeaderParseException
  {
    discardLWS();
    if (m_look == '\"') {
      expectQuotedString();
    }
    else {
      expectToken();
    }
    return this;
  }


  /**
   * Return the current separator <code>char</code>.
   **/
  public int
  peekSep()
       throws HeaderParseException
  {
    discardLWS();
    return m_look;
  }
    

  /**
   * Discard the next separator <code>char</code>
   * and return it.
   *
   * @throws HeaderParseException if parsing fails
   * @return the separator
   **/
  public int
  expectSep()
       throws HeaderParseException
  {
    discardLWS();
    throwIfEOF("separator");
    m_pos = m_end; // Always accept a sep!
    if (m_look < 0) {
      return m_look;
    }
    else if ((CLASSES[m_look] & CL_SEP) == 0) {
      throw errorExpected("separator", getLexeme());
    }
    else {
      int sep = m_look;
      advance();
      return sep;
    }
  }


  /**
   * Advance the end offset past the
   * next separator <code>char</code>, which must be
   * a specific character.
   *
   * @param wanted the single character separator to expect
   * @throws HeaderParseException if the next separator
   *         does not equal the parameter
   * @return the separator
   **/
  public final int
  expectSep(char wanted)
       throws HeaderParseException
  {
    int got = expectSep();
    if (got != wanted) {
      throw errorExpected("'" + wanted + "'", getLexeme());
    }
    return got;
  }

  /**
   * Skip the next <code>char</code>, which must be
   * a specific character.
   * Leading linear whitespace is not skipped.
   *
   * This method should not be used to skip separators;
   * use {@link #expectSep(char) expectSep}
   * instead.
   *
   * @param octet the single character to expect
   * @throws HeaderParseException if the next character
   *         does not equal the parameter
   * @return the character
   **/
  public int
  expectChar(int octet)
       throws HeaderParseException
  {
    throwIfEOF("character");
    if (m_look != octet) {
      throw errorExpected("'" + (char) octet + "'", getLexeme());
    }
    advance();
    return octet;
  }

  /**
   * @return this, to support chaining
   **/
  public final HeaderTokenizer 
  discardLWS() {
    while (m_look != TOK_EOF && (CLASSES[m_look] & CL_LWS) != 0) {
      advance();
    }
    return this;
  }

  /**
   * Process a list of data values separated by commas
   * according to the HTTP list syntax.
   **/
  public 
  List readList()
       throws HeaderParseException 
  {
    ArrayList entries = new ArrayList();

    while (listNext()) {
      String entry = listValue().getTrimmedLexeme();
      entries.add(entry);
    }

    return entries;
  }

  /**
   * Move to the start of the next list value.
   * @return <code>true</code> if another value follows
   **/
  public boolean
  listNext()
       throws HeaderParseException 
  {
    // A leading comma is skipped below, else an empty first value would repeat forever
    if (m_end == 0 && m_look != ',') {
      discardLWS();
      return m_look != TOK_EOF;
    }
    
    // Skip the rest of the current value
    while (m_look != TOK_EOF && m_look != ',') {
      advance();
    }
    
    // Advance past comma separator
    if (m_look == ',') {
      advance();
      return true;
    }
    
    return false;
  }

  public HeaderTokenizer
  listValue()
       throws HeaderParseException 
  {
    m_pos = m_end;

    // Advance to comma separator
    while (m_look != TOK_EOF && m_look != ',') {
      advance();
    }

    return this;
  }
    
  /**
   * Return value (cumulatively) of the work done by this
   * <code>HeaderTokenizer</code> since it was
   * {@link #setHeader(int) set}.
   * @return raw, untrimmed snippet, possibly including
   *         enclosing quoted strings
   **/
  public final String 
  getLexeme() {
    return m_source.substring(m_pos, m_end);
  }

  /**
   * Return value (cumulatively) of the work done by this
   * <code>HeaderTokenizer</code> since it was
   * {@link #setHeader(int) set}, but with any leading and trailing
   * whitespace trimmed off.
   * @return trimmed lexeme
   **/
  public final String 
  getTrimmedLexeme() {
    return m_source.substring(m_pos, m_end).trim();
  }


  /**
   * Return value (cumulatively) of the work done by this
   * <code>HeaderTokenizer</code> since it was
   * {@link #setHeader(int) set}, but with any enclosing quotes
   * removed.
   * @return unquoted lexeme
   **/
  public final String 
  getLexemeUnquoted() {
    return getUnquoted(getLexeme());
  }

  /**
   * Encapsulate the given string in double quotes,
   * escaping ant existing double quotes.
   **/
  public static
  String getQuoted(String str) {
    int begin = 0;
    int end = str.length();

    /* Initialize a buffer for the repaired string */

    StringBuffer buf = new StringBuffer("\"");

    /* Escape any embedded quotation marks */

    while (begin < end) {
      int i = str.indexOf('\"', begin);
      if (i == -1) {
        buf.append(str.substring(begin));
        begin = end;
      }
      else {
        buf.append(str.substring(begin, i));
        buf.append("\\\"");
        begin = i + 1;
      }
    }

    buf.append("\"");

    return buf.toString();
  }

  /**
   * Remove a pair of encapsulating double quotes, if present,
   * de-escaping any existing double quotes.
   *
   * @param str string value with perhaps enclosing quotation marks
   * @return a copy of the string with enclosing quotes removed
   *         and backslashes before quotation marks dropped
   **/
  public static
  String getUnquoted(String str) {
    int begin = 0;
    int end = str.length();

    /* Initialize a buffer for the repaired string */

    StringBuffer buf = new StringBuffer(end);

    /* Trim if bigins and ends with opening and closing quotes */

    if (begin < end && '\"' == str.charAt(0)) {
      begin++;
      end--;
    }
    else {
      return str;
    }

    /* Remove any backslashes before literal quotation marks */

    while (begin < end) {
      int esc = str.indexOf('\\', begin);
      if (esc < 0) {
        buf.append(str.substring(begin, end));
        break;
      }

      buf.append(str.substring(begin, esc));
      esc++;
      if (esc < end && str.charAt(esc) != '\"') {
        buf.append("\\");
      }
      begin = esc;
    }

    return buf.toString();
  }

  /*
   ************************************************************
   *
   *                  Utility methods
   *
   ************************************************************
   */

  public int
  getNonNegativeInteger(String what, String lexeme)
       throws HeaderParseException
  {
    try {
      int val = Integer.parseInt(lexeme, 10);

      if (val < 0) {
        throw errorNonNumeric(what, lexeme);
      }

      return val;
    }
    catch (NumberFormatException ex) {
      throw errorNonNumeric(what, lexeme);
    }
  }

  public int
  getMonth(String lexeme)
       throws HeaderParseException
  {

    int month = -1;
    if (lexeme.length() >= 3) {
      int c0 = Character.toUpperCase(lexeme.charAt(0));
      int c1 = Character.toUpperCase(lexeme.charAt(1));
      int c2 = Character.toUpperCase(lexeme.charAt(2));
      switch (c0) {
      case 'J': // Jan, Jun, Jul
        if (c1 == 'A' && c2 == 'N') {
              month = java.util.Calendar.JANUARY;
              break;
        }
        if (c1 == 'U') {
              if (c2 == 'N') {
                month = java.util.Calendar.JUNE;
                break;
          }
          else if (c2 == 'L') {
                month = java.util.Calendar.JULY;
                break;
          }
          else {
                month = -1;
                break;
          }
        }
        month = -1;
        break;

      case 'F': // Feb
        if (c1 == 'E' && c2 == 'B') {
          month = java.util.Calendar.FEBRUARY;
        }
        break;

      case 'M': // Mar, May
        if (c1 == 'A') {
          if (c2 == 'R') {
            month = java.util.Calendar.MARCH;
          }
          else if (c2 == 'Y') {
            month = java.util.Calendar.MAY;
          }
        }
        break;

      case 'A': // Apr, Aug
        if (c1 == 'P' && c2 == 'R') {
          month = java.util.Calendar.APRIL;
        }
        if (c1 == 'U' && c2 == 'G') {
          month = java.util.Calendar.AUGUST;
        }
        break;

      case 'S': // Sep
        if (c1 == 'E' && c2 == 'P') {
          month = java.util.Calendar.SEPTEMBER;
        }

      case 'O': // Oct
        if (c1 == 'C' && c2 == 'T') {
          month = java.util.Calendar.OCTOBER;
        }

      case 'N': // Nov
        if (c1 == 'O' && c2 == 'V') {
          month = java.util.Calendar.NOVEMBER;
        }
      case 'D': // Dec
        if (c1 == 'E' && c2 == 'C') {
          month = java.util.Calendar.DECEMBER;
        }
      }
    }

    if (month < 0) {
      throw new HeaderParseException(errors.getText("Illegal-month-name", 
                                                    new Object[] {lexeme, new Integer(m_header)}));
    }

    return month;
  }

  public void
  expectEOF()
       throws HeaderParseException
  {
    discardLWS();
    if (m_look != TOK_EOF) {
      throw new HeaderParseException(errors.getText("Illegal-trailing", 
                                                    new Object[] {getHeaderName(), 
                                                                  getPositionDescription()}));
    }
  }

  private void
  throwIfEOF(String what)
       throws HeaderParseException
  {
    if (m_look != TOK_EOF) return;

    throw new HeaderParseException(errors.getText("Unexpected-end-of-header", 
                                                  new Object[] {getHeaderName(),
                                                                what,
                                                                getPositionDescription()}));
  }

  public
  HeaderParseException errorNonNumeric(String what, String lexeme) {
    return new HeaderParseException(errors.getText("Non-numeric", 
                                                   new Object[] {what, lexeme, 
                                                                 getHeaderName(), 
                                                                 getPositionDescription()}));
  }

  public
  HeaderParseException errorExpected(String what, String lexeme) {
    return new HeaderParseException(errors.getText("Invalid-header", 
                                                   new Object[] {getHeaderName(), what, 
                                                                 lexeme, getPositionDescription()}));
  }

  public
  HeaderParseException errorUnclosed(String what, String lexeme) {
    return new HeaderParseException(errors.getText("Invalid-header2", 
                                                   new Object[] {getHeaderName(), what, 
                                                                 lexeme, getPositionDescription()}));
  }

  public
  String getPositionDescription() {
    return "(at character " + m_pos + " of \"" + m_source + "\")";
  }

  /**
   * Return the current time in milliseconds.
   * The value is obtained on the first call and stays
   * constant for the lifetime of this tokenizer.
   **/
  public long
  getCurrentTime() {
    if (m_currentTime == -1) {
      m_currentTime = System.currentTimeMillis();
    }
    return m_currentTime;
  }

  /**
   * Convert the couple of characters from one encoding to another.
   * The lexeme is assumbed to have been read in the first, i.e., the base
   * encoding and re-interpreted in the second.
   **/
  public 
  String convertLexemeEncoding(String lexeme, String baseEncoding, String newEncoding)
  {
    try {
      byte[] value = lexeme.getBytes(baseEncoding);
      return new String(value, newEncoding);
    }
    catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException(errors.getText("encoding-is-not-recognized", 
                                                     new Object[] {baseEncoding, newEncoding, ex.toString()}));
    }
  }
}
