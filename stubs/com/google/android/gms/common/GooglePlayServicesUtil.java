// Stand-in for Google Play services' GooglePlayServicesUtil (not served as a jar): only the licence text the app shows.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil
{
	private GooglePlayServicesUtil()
	{
	}

	public static String getOpenSourceSoftwareLicenseInfo(Context context)
	{
		return "This build uses a stand-in for Google Play services and Google Maps, which contains no third-party "
				+ "open source software, so there are no further licences to list here.";
	}
}
