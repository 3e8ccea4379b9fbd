/*
 * Holds a copy of a point list and a tag that picks the line style when buildPolyline turns it
 * into Maps PolylineOptions.
 */
package com.teldafen.ui.activities.map;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

public class MapPolyline
{

	public static final int STANDARD_POLYLINE = 0;
	public static final int DASHED_POLYLINE = 1;
	public static final int RT_POLYLINE = 2;

	private ArrayList<LatLng> _points;
	private int tag;

	public MapPolyline(ArrayList<LatLng> points, int pTag)
	{
		// Copied, so later changes to the caller's list do not reach this polyline; getPoints
		// returns the internal list.
		_points = new ArrayList<>(points);
		tag = pTag;
	}

	public int getTag()
	{
		return tag;
	}

	public void setTag(int tag)
	{
		this.tag = tag;
	}

	public ArrayList<LatLng> getPoints()
	{
		return _points;
	}
	
	public PolylineOptions buildPolyline()
	{
		PolylineOptions plOptions = new PolylineOptions();
		plOptions.addAll(_points);
		// Dashed gives yellow at width 2 and RT green at width 3; standard and any unknown tag
		// give red at width 3.
		switch(tag)
		{
			case DASHED_POLYLINE:
			{
				plOptions.color(Color.YELLOW);
				plOptions.width(2);
				break;
			}
			case RT_POLYLINE:
			{
				plOptions.color(Color.GREEN);
				plOptions.width(3);
				break;
			}
			case STANDARD_POLYLINE:
			default:
			{
				plOptions.color(Color.RED);
				plOptions.width(3);
				break;
			}
		}
		return plOptions;
	}

}
