/*
 * Wraps a Maps marker and stores its abscissa in the marker title after a "__" separator, so the
 * static getters can read both the title and the abscissa back from a bare Marker.
 */
package com.teldafen.ui.activities.map;

import com.google.android.gms.maps.model.Marker;

public class MyMarker
{
	private Marker marker;
	private static final String SEPARATOR = "__";
	private double abs;
	private String mOriginalTitle = "";

	public MyMarker(Marker marker, double abs)
	{
		this.marker = marker;
		this.abs = abs;
		this.mOriginalTitle = marker.getTitle();
		if(this.mOriginalTitle == null)
		{
			this.mOriginalTitle = "";
		}
		refreshTitle();
	}

	public Marker getMarker()
	{
		return this.marker;
	}

	public void setAbs(double abs)
	{
		this.abs = abs;
		refreshTitle();
	}

	public double getAbs()
	{
		return this.abs;
	}

	private void refreshTitle()
	{
		// For example, title Camp and abs 12.5 give Camp__12.5.
		marker.setTitle((new StringBuilder(mOriginalTitle).append(MyMarker.SEPARATOR).append(abs).toString()));
	}

	public static String getTitle(Marker marker)
	{
		return marker.getTitle().split(MyMarker.SEPARATOR)[0];
	}

	public static double getAbs(Marker marker)
	{
		// Index 1 is the text after the first separator, e.g. 12.5 from Camp__12.5.
		return Double.parseDouble(marker.getTitle().split(MyMarker.SEPARATOR)[1]);
	}

}
