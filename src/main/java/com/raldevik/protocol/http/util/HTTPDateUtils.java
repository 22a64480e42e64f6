package com.raldevik.protocol.http.util;

import java.util.Calendar;

/**
 * Provides utility functions for formatting dates in the form used by
 * HTTP headers.
 */
public final class HTTPDateUtils {
	private HTTPDateUtils() {}

	private static final long MILLIS_PER_SECOND	= 1000L;
	private static final long SECONDS_PER_MINUTE	= 60L;
	private static final long MINUTES_PER_HOUR	= 60L;
	private static final long HOURS_PER_DAY 	= 24L;
	private static final long MONTHS_PER_YEAR 	= 12;
	private static final long DAYS_PER_YEAR 	= 365;
	private static final long DAYS_PER_LEAP_YEAR	= 366;

	private static final int[][] DAYS_BEFORE_MONTH = {
		{0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334},
		{0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335}
	};

	private static final int[][] DAYS_IN_MONTH = {
		{ 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 },
		{ 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 }
	};

	private static final String[] DAY = new String[] {
		"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"
	};

	private static final String[] MONTH = new String[] {
		"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
		"Aug", "Sep", "Oct", "Nov", "Dec"
	};

	private static final String[] NUMBERS = new String[100];

	static {
		char[] rep = new char[2];
		for (int i = 0; i<100; i++) {
			rep[0] = (char)('0'+(i/10));
			rep[1] = (char)('0'+(i%10));
			NUMBERS[i] = new String(rep);
		}
	}

	private static final int isLeapYearInt(int year) {
		return ((year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) ? 1 : 0);
	}

	/** Returns true if passed year is a leap year.  */
	public static final boolean isLeapYear(int year) {
		return (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0));
	}

	/** Returns the number of leap years between 0 and passed year (inclusive).  */
	private static final int leapDays(int year) {
		return (year/4-year/100+year/400);
	}

	/**
	 * Converts the passed date components into milliseconds since the epoch.
	 * <b>CAUTION: Assumes normalized minutes, hours, days, months</b>.
	 */
	public static final long dateToMillis(
		int year, int month, int day, int hour, int min, int sec) {

		year += (month/12);
		month = month%12;

		// leap days between the epoch and the start of the year
		int leaps = leapDays(year-1)-EPOCH_LEAP_DAYS;
		int yday = DAYS_BEFORE_MONTH[isLeapYearInt(year)][month] + day - 1;

		long date = year - EPOCH;
		date = DAYS_PER_YEAR * date + leaps + yday;
		date = HOURS_PER_DAY * date + hour;
		date = MINUTES_PER_HOUR * date + min;
		date = SECONDS_PER_MINUTE * date + sec;
		date = MILLIS_PER_SECOND * date;

		return date;
	}

	/**
	 * Performs actual formatting.
	 */
	public static final String formatInternal(int year, int month, int dayOfWeek,
								int day, int hour, int min, int sec) {
		StringBuffer buf = new StringBuffer(30);
		buf.append(DAY[dayOfWeek]).append(", ");
		buf.append(NUMBERS[day]).append(' ');
		buf.append(MONTH[month]).append(' ');
		buf.append(year).append(' ');
		buf.append(NUMBERS[hour]).append(':');
		buf.append(NUMBERS[min]).append(':');
		buf.append(NUMBERS[sec]).append(" GMT");
		return buf.toString();
	}

	private static final int EPOCH = 1970; 
	private static final int EPOCH_LEAP_DAYS = leapDays(EPOCH);
	private static final int EPOCH_DAY_OF_WEEK = 4;

	/**
	 * Converts long milliseconds into formatted date string.
	 */
	public static final String formatMillis(long date) {

		// Compute the components

		// Floor division keeps every field in range for dates before 1970.
		date = Math.floorDiv(date, MILLIS_PER_SECOND);
		int sec = (int)Math.floorMod(date, SECONDS_PER_MINUTE);
		date = Math.floorDiv(date, SECONDS_PER_MINUTE);
		int min = (int)Math.floorMod(date, MINUTES_PER_HOUR);
		date = Math.floorDiv(date, MINUTES_PER_HOUR);
		int hour = (int)Math.floorMod(date, HOURS_PER_DAY);
		date = Math.floorDiv(date, HOURS_PER_DAY);
		int dayOfWeek = (int)Math.floorMod(date+EPOCH_DAY_OF_WEEK, 7);

		int year = EPOCH;
		while (date<0 || date>=(isLeapYear(year) ? DAYS_PER_LEAP_YEAR : DAYS_PER_YEAR)) {
			int guess = year + (int)(date/DAYS_PER_YEAR) - (date%DAYS_PER_YEAR<0 ? 1 : 0);
			date -= (guess-year)*DAYS_PER_YEAR
				+ leapDays(guess-1) - leapDays(year-1);
			year = guess;
		}

		int month = 11;

		int[] dbm = DAYS_BEFORE_MONTH[isLeapYearInt(year)];
		while (dbm[month] > date) month--;
		date -= dbm[month];
	
		int day = (int)date + 1;

		return formatInternal(year, month, dayOfWeek, day, hour, min, sec);
	}


	/**
	 * Format the Calendar cal in the form typically used for HTTP.
	 *
	 * @param cal Provides the Calendar to format.
	 * @return A String corresponding to the Calendar.
	 */
	public static String formatCalendar(Calendar cal) {

		return formatInternal(
			cal.get(Calendar.YEAR),
			cal.get(Calendar.MONTH),
			cal.get(Calendar.DAY_OF_WEEK)-1,
			cal.get(Calendar.DAY_OF_MONTH),
			cal.get(Calendar.HOUR_OF_DAY),
			cal.get(Calendar.MINUTE),
			cal.get(Calendar.SECOND)
			);
	}
}
