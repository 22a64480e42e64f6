package com.raldevik.protocol.header;

import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.TransportException;
import com.raldevik.util.text.TextManager;

import java.util.HashMap;
import java.util.Map;

/**
 * <tt>HeaderValueTable</tt> captures a table of header values.  Each header is
 * associated with a slot in the array of registered header values.  Headers
 * not registered in the header table are kept in a separate map.
 */
public class HeaderValueTable {

  private HeaderTable m_registeredNames;

  /**
   *  values of the registered headers, indexed by header number.
   */
  protected String[] m_registeredHeaders;

  private static TextManager errors = Package.errors;

  /**
   *  a list of unregistered header values.
   */
  private Map unregisteredHeaders = new HashMap();


  /**
   * The slot array is sized once from the table, so every header number passed to this class must
   * be below table.getNumHeaders(); anything else throws ArrayIndexOutOfBoundsException.
   */
  public HeaderValueTable(HeaderTable table) {
    m_registeredNames = table;
    m_registeredHeaders = new String[table.getNumHeaders()];
  }


  public HeaderTable getRegisteredHeadersTable() {
    return m_registeredNames;
  }


  public final int getRegisteredHeadersCount() {
    return m_registeredHeaders.length;
  }


  public final String getHeaderName(int header) {
    return m_registeredNames.getName(header);
  }


  /**
   * Both the registered slots and the unregistered map are reset, so a reused message carries no
   * header of the last one.
   */
  public void clear() {
    for (
        int i = 0, max = m_registeredHeaders.length;
        i < max;
        i++
        ) {
      m_registeredHeaders[i] = null;
    }
    unregisteredHeaders.clear();
  }


  public final String getHeader(int header) {
    return m_registeredHeaders[header];
  }


  /**
   * Returns null when the header is unset. A set value must be a base-10 int; otherwise a
   * HeaderParseException names the protocol and the header, with "(unknown)" when the table has no
   * name.
   */
  public final Integer getIntegerHeader(int header)
  throws HeaderParseException {
    Integer result = null;

    String s = m_registeredHeaders[header];

    if (s != null) {
      try {
        int val = Integer.parseInt(s, 10);
        return new Integer(val);
      }
      catch (NumberFormatException ex) {
        String name = m_registeredNames.getName(header);
        if (name == null) {
          name = "(unknown)";
        }

        throw new HeaderParseException(
          errors.getText(
            "Failed-to-parse",
            new Object[] {
              m_registeredNames.getProtocolName(),
              name,
              ex.getMessage()}
            )
          );
      }
    }

    return result;
  }


  public final void setHeader(int header, String value) {
    m_registeredHeaders[header] = value;
  }


  public final void setIntegerHeader(int header, int value) {
    m_registeredHeaders[header] = String.valueOf(value);
  }


  /**
   * The value must not be null, since toString() is called on it.
   */
  public final void setIntegerHeader(int header, Integer value) {
    m_registeredHeaders[header] = value.toString();
  }


  public final void clearHeader(int header) {
    m_registeredHeaders[header] = null;
  }


  /**
   * The first value is stored as given. On a repeat, the header's control value decides the
   * result, and a control with HOP_BY_HOP added acts as the control alone. For example, with
   * HEADER_APPEND_COMMA, "a" then "b" gives "a, b". With HEADER_FAIL, a differing value throws.
   * An unlisted control sets the slot to null.
   */
  public final void setOrAppendHeader(int header, String value)
  throws TransportException {
    String out = m_registeredHeaders[header];

    if (out == null) {
      out = value;
    }
    else {
      int policy = m_registeredNames.getHeaderControl(header);

      // the header control decides whether a repeated header replaces,
      // extends or must match the existing value
      switch (policy) {
        case HeaderTable.HEADER_REPLACE:
        case HeaderTable.HOP_BY_HOP + HeaderTable.HEADER_REPLACE:
          out = value;
          break;
        case HeaderTable.HEADER_APPEND_COMMA:
        case HeaderTable.HOP_BY_HOP + HeaderTable.HEADER_APPEND_COMMA:
          out += ", " + value;
          break;
        case HeaderTable.HEADER_APPEND_SEMICOLON:
        case HeaderTable.HOP_BY_HOP + HeaderTable.HEADER_APPEND_SEMICOLON:
          out += "; " + value;
          break;
        case HeaderTable.HEADER_FAIL:
        case HeaderTable.HOP_BY_HOP + HeaderTable.HEADER_FAIL:
          if (!out.equals(value)) {
            throw new
            TransportException(
              MessageException.TRANSPORT_ERROR,
              MessageException.DIRECTION_RECV,
              errors.getText(
                "response-contains-multiple",
                new Object[] {
                  m_registeredNames.getProtocolName(),
                  m_registeredNames.getName(header),
                  out,
                  value}
                )
              );
          }
          break;
        default:
          out = null;
      }
    }
    m_registeredHeaders[header] = out;
  }


  /**
   * Set a header which is not registered in the header table.
   */
  public final void setNonStandardHeader(String headerName,
                                         String headerValue) {
    // A name set twice keeps only the later value.
    unregisteredHeaders.put(headerName, headerValue);
  }


  /**
   * Get the map of unstandard headers.
   */
  public final Map getUnregisteredHeaders() {
    // This returns the live map, so changes made by the caller change this table.
    return unregisteredHeaders;
  }


  /**
   * Get the count of unregistered headers
   */
  public final int getUnRegisteredHeadersCount() {
    return unregisteredHeaders.size();
  }
}
