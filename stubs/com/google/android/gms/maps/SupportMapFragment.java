// Stand-in for the Google Maps Android API v2 (not served as a jar): a fragment whose map keeps state and draws nothing.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment
{
	private GoogleMap map;
	/** The view made by onCreateView; its size is the map's viewport. */
	View mapView;

	public SupportMapFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Like the real map view: a frame holding the (here blank) drawing surface.
		FrameLayout frame = new FrameLayout(inflater.getContext());
		frame.addView(new SurfaceView(inflater.getContext()));
		mapView = frame;
		return frame;
	}

	/** Always the same map, made on first use. */
	public GoogleMap getMap()
	{
		if (map == null)
			map = new GoogleMap(this);
		return map;
	}
}
