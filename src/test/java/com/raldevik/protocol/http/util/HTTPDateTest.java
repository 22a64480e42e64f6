/*
 * Parses Date header values through the header tokenizer into HTTPDate and formats milliseconds
 * back. Both directions are compared with java.time for dates that span leap and non-leap years.
 */
package com.raldevik.protocol.http.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.raldevik.protocol.header.HeaderParseException;
import com.raldevik.protocol.http.HTTP;
import com.raldevik.protocol.http.HTTPRequestMessage;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.Test;

public class HTTPDateTest {

  private static HTTPDate parse(String text) throws HeaderParseException {
    HTTPRequestMessage msg = new HTTPRequestMessage();
    msg.setHeader(HTTP.Header.DATE, text);
    return HTTPDate.newDate(msg.getTokenizer(HTTP.Header.DATE));
  }

  @Test
  public void parsesRfc1123Rfc850AsctimeAndCookieForms() throws Exception {
    // The asctime form pads a one-digit day with a space; every form names the same instant,
    // 784111777000 ms after the epoch, and prints back as RFC 1123.
    String[] forms = {
      "Sun, 06 Nov 1994 08:49:37 GMT",
      "Sunday, 06-Nov-94 08:49:37 GMT",
      "Sun Nov  6 08:49:37 1994",
      "Sun, 06-Nov-1994 08:49:37 GMT" };
    for (String form : forms) {
      HTTPDate date = parse(form);
      assertEquals(form, 784111777000L, date.m_time);
      assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", date.toString());
    }
  }

  @Test
  public void convertsCalendarDatesBothWays() throws Exception {
    DateTimeFormatter rfc1123 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
      .withZone(ZoneOffset.UTC);
    // 2000-02-29 is a leap day of a century year, and 2100-03-01 follows a February without one,
    // so both leap rules are exercised.
    String[] dates = { "1970-01-01T00:00:00Z", "1999-12-31T23:59:59Z", "2000-02-29T12:00:00Z",
                       "2024-03-01T00:00:01Z", "2100-03-01T06:07:08Z" };
    for (String iso : dates) {
      Instant when = Instant.parse(iso);
      String text = rfc1123.format(when);
      assertEquals(text, text, HTTPDateUtils.formatMillis(when.toEpochMilli()));
      assertEquals(text, when.toEpochMilli(), parse(text).m_time);
    }
    // A two-digit year in the RFC 850 form, here 21, is read as 2021.
    assertEquals(Instant.parse("2021-01-01T00:00:00Z").toEpochMilli(),
                 parse("Friday, 01-Jan-21 00:00:00 GMT").m_time);
  }

  @Test
  public void rejectsOtherZonesAndYearsBefore1970() {
    // Only GMT is accepted, and a date one second before the epoch is refused.
    for (String bad : new String[] { "Sun, 06 Nov 1994 08:49:37 PST", "Wed, 31 Dec 1969 23:59:59 GMT" }) {
      try {
        parse(bad);
        fail(bad);
      }
      catch (HeaderParseException expected) {
      }
    }
  }
}
