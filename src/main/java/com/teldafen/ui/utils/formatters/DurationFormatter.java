/*
 * Renders a duration in seconds as a short elapsed-time label, rounded to the nearest minute and
 * showing at most two units, with unit abbreviations taken from string resources.
 */
package com.teldafen.ui.utils.formatters;

import com.teldafen.TKApp;
import com.trekea.androidapp.R;

public class DurationFormatter
{
	/**
	 * Day counts above this are shown as "> N" followed by the day abbreviation, with no hours.
	 */
	public static int MAX_DAYS = 9;
	
	public static String formatDuration(double value)
	{
		// Units come by truncation: 90061 s gives 1 day, 1 hour, 1 minute and 1 second.
		int nbrDays = (int) (value / (24 * 60 * 60));
		int nbrHours = (int) (value / (60 * 60) - nbrDays * 24);
		int nbrMinutes = (int) (value / 60 - nbrDays * 24 * 60 - nbrHours * 60);

		int nbrSeconds = (int) (value - nbrDays * 24 * 60 * 60 - nbrHours * 60 * 60 - nbrMinutes * 60);
		// Seconds above 30 round the minute up and carry upward: 3599 s is 59 min 59 s, becomes 60
		// min, then 0 min and 1 hour. Exactly 30 rounds down.
		if (nbrSeconds > 30)
		{
			nbrMinutes++;
			if (nbrMinutes == 60)
			{
				nbrMinutes = 0;
				nbrHours++;
				if (nbrHours == 24)
				{
					nbrHours = 0;
					nbrDays++;
				}
			}
		}
		
		String elapsedTime;
		if (nbrDays > MAX_DAYS)
		{
			elapsedTime = "> " + nbrDays + TKApp.getCtx().getResources().getString(R.string.kDAY_ACRONYM);
		}
		else if (nbrDays > 0)
		{
			if (nbrHours > 0)
			{
				elapsedTime = nbrDays + TKApp.getCtx().getResources().getString(R.string.kDAY_ACRONYM) + " "
						+ nbrHours + TKApp.getCtx().getResources().getString(R.string.kHOUR_ACRONYM);
			}
			else
			{
				elapsedTime = nbrDays + TKApp.getCtx().getResources().getString(R.string.kDAY_ACRONYM);
			}
		}
		else
		{
			if (nbrHours > 0)
			{
				if (nbrMinutes > 0)
				{
					elapsedTime = nbrHours + " "
							+ TKApp.getCtx().getResources().getString(R.string.kHOUR_ACRONYM) + " "
							+ nbrMinutes + TKApp.getCtx().getResources().getString(R.string.kMINUTE_ACRONYM);
				}
				else
				{
					elapsedTime = nbrHours + " "
							+ TKApp.getCtx().getResources().getString(R.string.kHOUR_ACRONYM);
				}
			}
			else
			{
				// After rounding, 20 s shows as "< 1" minute, while 40 s counts as 1 minute.
				if (nbrMinutes >= 1)
				{
					elapsedTime = nbrMinutes + " "
							+ TKApp.getCtx().getResources().getString(R.string.kMINUTE_LONG_ACRONYM);
				}
				else
				{
					elapsedTime = "< 1 " + TKApp.getCtx().getResources().getString(R.string.kMINUTE_LONG_ACRONYM);
				}
			}
		}

		return elapsedTime;
	}
}
