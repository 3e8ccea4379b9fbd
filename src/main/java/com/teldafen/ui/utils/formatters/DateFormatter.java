/*
 * Turns timestamps held in seconds into display strings, using date patterns read from app string
 * resources. Each named helper picks one pattern and delegates to formatDate(abscissa, pattern).
 * formatAutoDate chooses the recent or normal pattern by age. formatSimpleDate drops the year for
 * dates in the current year and fills an ordinal suffix placeholder.
 */
package com.teldafen.ui.utils.formatters;

import com.teldafen.TKApp;
import com.zaldedor.library.ZaldeDor;
import com.trekea.androidapp.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateFormatter
{
	public static String formatRecentDate(double abscissa)
	{
		return formatDate(abscissa, TKApp.getCtx().getString(R.string.date_format_recent));
	}

	public static String formatDate(double abscissa)
	{
		return formatDate(abscissa, TKApp.getCtx().getString(R.string.date_format_normal));
	}

	public static String formatLongDate(double abscissa)
	{
		return formatDate(abscissa, TKApp.getCtx().getString(R.string.date_format_long));
	}

	public static String formatDayOnly(double abscissa)
	{
		return formatDate(abscissa, TKApp.getCtx().getString(R.string.date_format_day_only));
	}
	
	public static String formatDate(double abscissa, String pattern)
	{
		// A new formatter is built per call in the default locale; the Double is read as
		// milliseconds, so 1.5 seconds becomes 1500 ms.
		return new SimpleDateFormat(pattern).format(1000 * abscissa);
	}

	public static String formatAutoDate(double abscissa)
	{
		// 60*60*24*7 = 604800 seconds, one week; anything newer than that gets the recent pattern.
		if (ZaldeDor.currentAbscissa() - abscissa < 60 * 60 * 24 * 7)
		{
			return formatRecentDate(abscissa);
		}
		else
		{
			return formatDate(abscissa);
		}
	}

	public static String formatSimpleDate(double abscissa)
	{
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();

		cal1.setTime(new Date());
		cal2.setTime(ZaldeDor.abscissaToDate(abscissa));

		// The year of now is compared with the year of the given date to decide whether the year
		// is printed.
		boolean sameYear = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);

		String date = sameYear ? formatDate(abscissa, TKApp.getCtx().getString(R.string.date_format_simple_no_year))
				: formatDate(abscissa, TKApp.getCtx().getString(R.string.date_format_simple));
		// Patterns may contain the literal marker _SUFFIX_, which is replaced by an ordinal suffix
		// chosen from the day of month; day 22 takes the seconds suffix, while 11, 12 and 13 fall
		// through to the default.
		if (date.indexOf("_SUFFIX_") != -1)
		{
			int day = cal2.get(Calendar.DAY_OF_MONTH);
			if (day == 1)
			{
				date = date.replaceAll("_SUFFIX_", TKApp.getCtx().getString(R.string.date_suffix_first));
			}
			else if (day == 21 || day == 31)
			{
				date = date.replaceAll("_SUFFIX_", TKApp.getCtx().getString(R.string.date_suffix_firsts));
			}
			else if (day == 2 || day == 22)
			{
				date = date.replaceAll("_SUFFIX_", TKApp.getCtx().getString(R.string.date_suffix_seconds));
			}
			else if (day == 3 || day == 23)
			{
				date = date.replaceAll("_SUFFIX_", TKApp.getCtx().getString(R.string.date_suffix_thirds));
			}
			else
			{
				date = date.replaceAll("_SUFFIX_", TKApp.getCtx().getString(R.string.date_suffix_default));
			}
		}
		return date;
	}
}
