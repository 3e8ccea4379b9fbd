package com.teldafen.utils;

public class Constants {
	/** Number of milliseconds in one hour */
	public static final long TIME__ONE_HOUR_IN_MILLISEC = 60*60*1000;
	/** Number of milliseconds in one day */
	public static final long TIME__ONE_DAY_IN_MILLISEC = TIME__ONE_HOUR_IN_MILLISEC*24;
	/** Number of seconds in one hour */
	public static final long TIME__ONE_HOUR_IN_SEC = 60*60;
	/** Number of seconds in one day */
	public static final long TIME__ONE_DAY_IN_SEC = TIME__ONE_HOUR_IN_SEC*24;
}
