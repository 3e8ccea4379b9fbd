// Stand-in for Google Play services' GooglePlayServicesUtil (not served as a jar): the maps stand-in is always usable, and the licence text the app shows.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil
{
	private GooglePlayServicesUtil()
	{
	}

	/** The maps stand-in needs nothing installed, so it is always available. */
	public static int isGooglePlayServicesAvailable(Context context)
	{
		return ConnectionResult.SUCCESS;
	}

	/** A plain notice naming the status; the request code would be the result of an install screen that is not here. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode)
	{
		return new AlertDialog.Builder(activity).setMessage("Google Play services are not available (status " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null).create();
	}

	public static String getOpenSourceSoftwareLicenseInfo(Context context)
	{
		return "This build uses a stand-in for Google Play services and Google Maps, which contains no third-party "
				+ "open source software, so there are no further licences to list here.";
	}
}
