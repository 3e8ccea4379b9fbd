/*
 * Formats timestamps as clock times or as date strings relative to a reference time, using the
 * device's 12/24-hour setting and string-resource patterns. Both formatting methods share lazily
 * created static Calendar fields, which each call resets before reading.
 */
package com.teldafen.utils;

import android.content.Context;
import android.provider.Settings;

import com.teldafen.TKApp;
import com.trekea.androidapp.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeHelper {

	private static Calendar mCalendar;
	private static Calendar mCalendarRef;

	/**
	 * A missing setting counts as 12-hour; only a stored value other than "12" gives 24-hour.
	 */
	public static final boolean is12h() {
		String timeS = Settings.System.getString(TKApp.getCtx().getContentResolver(), Settings.System.TIME_12_24);
		return (timeS == null || timeS.equals("12"));
	}

	/**
	 * A time of 13:05 gives "01:05 PM" (English locale) in 12-hour mode and "13:05" in 24-hour
	 * mode.
	 */
	public static final String formatTime(long timestamp) {
		if (mCalendar == null) {
			mCalendar = Calendar.getInstance();
		}
		mCalendar.setTimeInMillis(timestamp);
		boolean is12h = is12h();
		// Calendar.HOUR runs 0-11, so in 12-hour mode hour 0 is shown as "12".
		String result = (is12h ? String.format("%02d", mCalendar.get(Calendar.HOUR) == 0 ? 12 : mCalendar.get(Calendar.HOUR)) : String.format("%02d", mCalendar.get(Calendar.HOUR_OF_DAY))) + ":" + String.format("%02d", mCalendar.get(Calendar.MINUTE));
		if (is12h) {
			// AM_PM is appended as the locale's AM/PM marker.
			result += " " + DateFormatSymbols.getInstance().getAmPmStrings()[mCalendar.get(Calendar.AM_PM)];
		}
		return result;
	}

	/**
	 * A timestamp on the same calendar day as referenceT gets the time-only pattern, any other the
	 * normal date pattern; a new formatter is built on each call.
	 */
	public static CharSequence formatRelativeDateTime(long timestamp, Context ctx, long referenceT) {
		Date date = new Date(timestamp);
		if (mCalendar == null) {
			mCalendar = Calendar.getInstance();
		}
		if (mCalendarRef == null) {
			mCalendarRef = Calendar.getInstance();
		}
		mCalendar.setTime(date);
		mCalendarRef.setTimeInMillis(referenceT);

		SimpleDateFormat formatter;
		// Year and day-of-year fields are compared. When they match, the time-only format is used.
		if (mCalendar.get(Calendar.YEAR) != mCalendarRef.get(Calendar.YEAR) || mCalendar.get(Calendar.DAY_OF_YEAR) != mCalendarRef.get(Calendar.DAY_OF_YEAR)) {
			formatter = new SimpleDateFormat(ctx.getString(R.string.date_format_normal));
		} else {
			formatter = new SimpleDateFormat(ctx.getString(R.string.date_format_time_only));
		}

		return formatter.format(date);
	}
}
