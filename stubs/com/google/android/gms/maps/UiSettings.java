// Stand-in for the Google Maps Android API v2 (not served as a jar): keeps the map's UI flags.
package com.google.android.gms.maps;

public final class UiSettings
{
	boolean allGestures = true;
	boolean compass = true;
	boolean zoomControls = true;

	UiSettings()
	{
	}

	public void setAllGesturesEnabled(boolean enabled)
	{
		allGestures = enabled;
	}

	public void setCompassEnabled(boolean enabled)
	{
		compass = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled)
	{
		zoomControls = enabled;
	}
}
