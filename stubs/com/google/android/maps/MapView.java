// Stand-in for the Google Maps API v1 add-on (not on Maven Central): only MapView.LayoutParams is used.
package com.google.android.maps;

import android.view.ViewGroup;

public final class MapView
{
	private MapView()
	{
	}

	/** Placement at (x, y) with an alignment; a FrameLayout parent keeps only width and height. */
	public static class LayoutParams extends ViewGroup.LayoutParams
	{
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, int x, int y, int alignment)
		{
			super(width, height);
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
