package com.teldafen.ui.activities.map;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class MapRegion
{

    private LatLngBounds.Builder regionBuilder;
    private LatLngBounds region;

    private LatLng center;

    public double zoomLevel;

    public MapRegion()
    {
        // No points and zoom -1: getRegion logs an error and returns null, and getCenter then
        // returns null.
        this(null, -1);
    }

	public MapRegion(LatLng center, double zoomLevel)
	{
		this.include(center);
		this.zoomLevel = zoomLevel;
	}

	public void include(LatLng p)
	{
		// Points are collected in a Builder; the cached region and center
		// are dropped so they get rebuilt from all points on next access.
		if(regionBuilder == null)
		{
			regionBuilder= new LatLngBounds.Builder();
		}
		if(p != null)
		{
			regionBuilder.include(p);
		}
		region = null;
		center = null;
	}

	@Override
    public String toString()
	{
		if(getCenter() != null)
		{
			return "MapRegion: (" + getCenter().longitude + "," + getCenter().latitude + ") zoom:" + zoomLevel; 
		}
		else
		{
    		return "MapRegion: " + regionBuilder;
		}
	}

	public LatLngBounds getRegion()
	{
		// The built bounds are cached until the next include().
		if(region == null)
		{
			try
			{
				region = regionBuilder.build();
			}
			catch (IllegalStateException e)
			{
				// This happens, if there was no point to the builder.
				Log.e("ERROR", "Could not get region", e);
			}
		}

		return region;
	}

	public LatLng getCenter()
	{
		// The center field is never assigned here, so the center is recomputed from the bounds on
		// every call.
		if(center == null)
		{
			return MapHelper.getRegionCenter(this.getRegion());
		}
		return center;
	}

}
