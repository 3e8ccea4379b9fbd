package com.teldafen.utils;

import java.util.Locale;

/**
 * Answers from the default locale.
 */
public class LocaleUtils {

	public static boolean isFrench() {
		return "fr".equals(Locale.getDefault().getLanguage());
	}

	/**
	 * Only the United States, Liberia and Myanmar default to imperial units.
	 */
	public static boolean usesMetricSystem() {
		String country = Locale.getDefault().getCountry();
		return !("US".equals(country) || "LR".equals(country) || "MM".equals(country));
	}
}
