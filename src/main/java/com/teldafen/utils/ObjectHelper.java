package com.teldafen.utils;

import android.content.Context;
import android.util.Patterns;

import com.teldafen.ui.utils.formatters.DateFormatter;
import com.trekea.androidapp.R;

/**
 * Field validators return null for a valid value, otherwise the message to show.
 */
public class ObjectHelper {

	public static String isValidAlias(String alias, Context ctx) {
		return StringUtils.isEmptyString(alias) ? ctx.getString(R.string.error_invalid_alias) : null;
	}

	public static String isValidPassword(String password, Context ctx) {
		return StringUtils.isEmptyString(password) ? ctx.getString(R.string.error_invalid_password) : null;
	}

	public static String isValidEmail(String email, Context ctx) {
		if (StringUtils.isEmptyString(email) || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
			return ctx.getString(R.string.error_invalid_email);
		}
		return null;
	}

	/**
	 * The abscissa is in seconds since the epoch.
	 */
	public static String getSubmissionTimeStamp(double abscissa) {
		return DateFormatter.formatAutoDate(abscissa);
	}
}
