// Stand-in for the Google Maps API v1 add-on (not on Maven Central): named only as a field type, never created.
package com.google.android.maps;

public class MyLocationOverlay
{
	private MyLocationOverlay()
	{
	}
}
