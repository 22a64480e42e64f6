/*
 * Maps numeric status codes to short messages, split by hundreds (section) and remainder
 * (position) into a two-level array that add grows by doubling. getMessage reads only inside the
 * used bounds kept in m_numSections and m_numStatus and falls back to a per-protocol text for any
 * code not stored.
 */
package com.raldevik.protocol.header;

import com.raldevik.util.text.TextManager;

import java.text.MessageFormat;

/**
 * <tt>StatusTable</tt> is a table for mapping status codes to short status
 * messages.
 */
public class StatusTable {

  private static final int INITIAL_NUM_SECTIONS = 1;
  private static final int INITIAL_NUM_STATUS = 2;

  private static TextManager errors = Package.errors;


  private String m_protocol;
  /**
   * One past the highest section added; every section in range counts INITIAL_NUM_STATUS positions
   * as used, so unset slots there read as the default message.
   */
  private int m_numSections;
  /**
   * Per section, one past the highest used position; rows in m_status may be longer.
   */
  private int[] m_numStatus;
  private String[][] m_status;


  public StatusTable(String protocol) {
    m_protocol = protocol;
    m_numSections = INITIAL_NUM_SECTIONS;
    m_numStatus =
      new int[INITIAL_NUM_SECTIONS];
    m_status = new String[INITIAL_NUM_SECTIONS][INITIAL_NUM_STATUS];
    for (int i = 0; i < m_numSections; i++) {
      m_numStatus[i] = INITIAL_NUM_STATUS;
    }
  }


  public int add(int status, String message) {
    // For example, 404 gives section 4, position 4; from one section the outer array grows 1 to 2,
    // 4, then 8 so index 4 fits, and that row grows 2 to 4 to 8.
    int section = status / 100;
    int position = status % 100;

    if (section >= m_numStatus.length) {
      int newSize = m_numStatus.length * 2;
      while (newSize <= section) {
        newSize *= 2;
      }

      int[]      newNumStatus = new int[newSize];
      // Only the first m_numSections entries can hold data, so only those are copied; the loop
      // below fills the rest.
      System.arraycopy(m_numStatus, 0, newNumStatus, 0, m_numSections);
      String[][] newStatus = new String[newSize][];
      System.arraycopy(m_status, 0, newStatus, 0, m_numSections);

      for (int i = m_numSections; i < newNumStatus.length; i++) {
        newNumStatus[i] = INITIAL_NUM_STATUS;
        newStatus[i] = new String[INITIAL_NUM_STATUS];
      }

      m_numStatus = newNumStatus;
      m_status = newStatus;
    }

    if (position >= m_status[section].length) {
      int newSize = m_status[section].length * 2;
      while (newSize <= position) {
        newSize *= 2;
      }

      String[] newRow = new String[newSize];
      System.arraycopy(
        m_status[section],
        0,
        newRow,
        0,
        m_numStatus[section]
        );

      m_status[section] = newRow;
    }

    if (section >= m_numSections) {
      m_numSections = section + 1;
    }
    // Counts only grow, so adding a lower code never hides one already stored.
    if (position >= m_numStatus[section]) {
      m_numStatus[section] = position + 1;
    }

    m_status[section][position] = message;

    return status;
  }


  public final String getMessage(int status) {
    String result = null;

    if (status >= 0) {
      final int section = status / 100;
      final int position = status % 100;

      // Positions past the used count, and null slots, fall through to the default message below.
      if (section >= 0 && section < m_numSections &&
          position < m_numStatus[section]) {
        result = m_status[section][position];
      }
    }

    if (result == null) {
      result = getDefaultMessage(status);
    }

    return result;
  }


  public final String toString() {
    StringBuffer buf = new StringBuffer();
    boolean continued = false;

    for (int i = 0; i < m_numSections; i++) {
      for (int j = 0; j < m_numStatus[i]; j++) {
        if (continued) {
          buf.append("\n");
        }
        else {
          continued = true;
        }

        // The format pads the rebuilt code to three digits, so 5 prints as 005.
        int status = i * 100 + j;
        buf.append(
          MessageFormat.format(
            "{0,number,000} -> \"{1}\"",
            new Object[] {
              new Integer(status), getMessage(status)}
            )
          );
      }
    }

    return buf.toString();
  }


  private final String getDefaultMessage(int section, int position) {
    return getDefaultMessage(section * 100 + position);
  }


  private final String getDefaultMessage(int status) {
    return errors.getText(
      "Unknown-Status-Code",
      new Object[] {
        m_protocol, new Integer(status)}
      );
  }
}
