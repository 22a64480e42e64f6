package com.raldevik.protocol.header;

import com.raldevik.util.text.TextManager;

/**
 * A table of (name, number) pairs where each header name is associated
 * with a non-negative integer. Information about how headers are
 * replaced or appended in responses is also stored here.
 **/

public
class HeaderTable {

  /* Header control types */
  public static final int HEADER_REPLACE           = 0;
  public static final int HEADER_APPEND_COMMA      = 1;
  public static final int HEADER_APPEND_SEMICOLON  = 2;
  public static final int HEADER_FAIL              = 3;
  public static final int HOP_BY_HOP        = 4;

  private static final int REPLACE_TYPE_MASK = 3;

  private static TextManager errors = Package.errors;

  /**
   * Protocol whose headers are described by the table (e.g., HTTP/1.1)
   */
  private String   m_protocol;
  
  /**
   * m_headers[n] - header with number 'n'.
   */
  private String[]   m_headers;

  /**
   * Control types of headers (direction, modifiability).
   */
  private int[] m_control;
  
  /**
   * Number of available headers.
   */
  private int m_numHeaders = 0;
  
  /**
   * A reverse name mapping: The header names.
   */
  private String[] m_reverseNames;

  /**
   * A reverse name mapping: The header indices.
   */
  private int[] m_reverseNumbers;

  /**
   * Constructor
   */
  public
  HeaderTable(String protocol) {

    m_headers = new String[32];
    m_control = new int[32];    
    m_reverseNames = new String[32];
    m_reverseNumbers = new int[32];
    m_protocol = protocol;
  }
  
  public final
  String getProtocolName() {
    return m_protocol;
  }

  /**
   * Return total number of valid headers in the table.
   */
  public 
  int getNumHeaders() {
    return m_numHeaders;
  }

  /**
   * Add a header to the table and return its number.  The number of
   * a header is the index assigned to it in the header array.
   *
   * @param headerName Name of header.
   *
   * @return number of header in table.
   **/
  public int 
  add(String headerName, int control) {

    int newHeaderNumber = m_numHeaders;
    int newNumHeaders = m_numHeaders + 1;

    /* Resize, if necessary */
    
    if (newNumHeaders >= m_headers.length) {
      int newLen = m_headers.length * 2;
      
      /* Header names */

      String[] newHeaders = new String[newLen];
      System.arraycopy(m_headers, 0, newHeaders, 0, m_numHeaders);
      m_headers = newHeaders;
      
      /* Header control types */

      int[] newControl = new int[newLen];
      System.arraycopy(m_control, 0, newControl, 0, m_numHeaders);
      m_control = newControl;

      /* Reverse name map names */

      String[] newRevNames = new String[newLen];
      System.arraycopy(m_reverseNames, 0, newRevNames, 0, m_numHeaders);
      m_reverseNames = newRevNames;

      /* Reverse map numbers */

      int[] newRevNums = new int[newLen];
      System.arraycopy(m_reverseNumbers, 0, newRevNums, 0, m_numHeaders);
      m_reverseNumbers = newRevNums;
    }
    
    /* Registry is correct, append header */
    
    m_headers[newHeaderNumber] = headerName;
    m_control[newHeaderNumber] = control;

    /* Now add to reverse map */

    int pos = binarySearch(headerName);
    if (pos >= 0) {
      throw new IllegalArgumentException(errors.getText("header-is-already-registered", 
                                                        new Object[] {headerName}));
    }

    insertReverse(-(pos + 1), headerName, newHeaderNumber);

    m_numHeaders = newNumHeaders;

    return newHeaderNumber;
  }

  /**
   * Return header name for a given number.
   *
   * @param header number of header to return.
   *
   * @return name associated with the input number. null if the number
   *         does not correspond to any header.
   */
  public final
  String getName(int header) {
    String val = null;
    if (header >= 0 && header < m_numHeaders) {
      val = m_headers[header];
    }
    return val;
  }

  /**
   * Return header number for a given name.
   *
   * @param name name of header to look for.
   *
   * @return number associated with the input name. -1 if the name does
   *         not correspond to any header.
   */
  public final
  int getNumber (String name) {
    int result = binarySearch(name);
    if (result < 0) result = -1;
    else            result = m_reverseNumbers[result];
    return result;
  }

  /**
   * Get the header control type.
   *
   * @param header number of header to look for.
   *
   * @return control type assocaited with the input number.
   *         -1 if the number does not correspond to any header.
   */
  public 
  int getHeaderControl(int header) {
    int val = -1;
    if (header >= 0 && header < m_numHeaders) {
      val = m_control[header];
    }
    return val;
  }

  /**
   * Check if the header corresponds to a hopByhop control style.
   *
   * @param header number of header to look for
   *
   * @return true if header is hop-by-hop.
   */
  public 
  boolean isHopByHop(int header) {
    boolean val = false;
    if (header >= 0 && header < m_numHeaders) {
      val = (m_control[header] >= HOP_BY_HOP);
    }
    return val;
  }

  /*
   ************************************************************
   *
   *                   Utility Methods
   *
   ************************************************************
   */
  /**
   * binarySearch - Do a case-insensitive binary search of a string
   * in the sorted reverse name array.
   **/
  private 
  int binarySearch(String name) {
    int low = 0;
    int high = m_numHeaders - 1;
      
    while (low <= high) {
        
      /* get the average of high and low;  */

      int mid = (low + high) >> 1;
        
      /* database entry midpoint value */

      String midval = m_reverseNames[mid];
        
      /* Compare the values */
        
      int cmp = midval.compareToIgnoreCase(name);
        
      /* argument is greater, search in upper half */
        
      if (cmp < 0) {
        low = mid + 1;
        continue;
      }

      /* argument is less, search in lower half */

      if (cmp > 0) {
        high = mid -1;
        continue;
      }

      /* found a match, return index */

      return mid;
      
    }
    return -(low + 1);
  }

  private 
  void insertReverse(int pos, String name, int number) {
    int i = m_numHeaders;
    int j = m_numHeaders;
    
    while(i-- > pos) {
      m_reverseNames[j--] = m_reverseNames[i];
    }

    i = m_numHeaders;
    j = m_numHeaders;

    while(i-- > pos) {
      m_reverseNumbers[j--] = m_reverseNumbers[i];
    }


    m_reverseNames[pos] = name;
    m_reverseNumbers[pos] = number;
  }
}
