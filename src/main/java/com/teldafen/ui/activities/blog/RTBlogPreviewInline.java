/*
 * Extends the inline blog preview with pagination text for a live trip. Tile index 0 stands for
 * the trip start, index count+1 for the latest update, and each index between for the blog at
 * index-1. Setters turn distance, duration, speed and altitude into display strings, with "--" for
 * zero or unset values, and computePaginationText joins them into the label for the dragger
 * position.
 */
package com.teldafen.ui.activities.blog;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.teldafen.TKApp;
import com.teldafen.ui.views.trip.TripTimeline;
import com.teldafen.ui.widgets.TileSlideshow;
import com.teldafen.utils.UnitUtils;
import com.zaldedor.library.ZaldeDor;
import com.trekea.androidapp.R;

public class RTBlogPreviewInline extends BlogPreviewInline
{
	private double mLastUpdate;
	private String mDisplayLastUpdate;
	private String mDisplayDuration;
	private String mDisplayDistance;
	private String mDisplaySpeed;
	private String mDisplayAltitude;
	private double mTripDistance;
	private Location mLastLocation;

	private double mTripDuration;

	public RTBlogPreviewInline(Context ctx, Activity mActivity, TileSlideshow tileSlideshow, TripTimeline timeline)
	{
		super(ctx, mActivity, tileSlideshow, timeline);
		this.mLastUpdate = ZaldeDor.currentAbscissa();
		this.mDisplayDuration = "--";
		this.mDisplayDistance = "--";
		this.mDisplaySpeed = "--";
		this.mDisplayAltitude = "--";
	}

	@Override
	protected void onDraggerMoved(int index)
	{
		super.onDraggerMoved(index);
		// The timeline dragger follows the same index scheme: mode 1 for the start, 3 for the last
		// update, 4 with the index as label for a blog tile.
		if (index == 0)
		{
			mTimeline.setDragger(1);
		}
		else if (index == mBlogTiles.size() + 1)
		{
			mTimeline.setDragger(3);
		}
		else
		{
			mTimeline.setDragger(4, (String.valueOf(index)));
		}
	}

	@Override
	protected String computePaginationText(int index)
	{
		int count = mBlogTiles.size();
		if (index == 0)
		{
			return new StringBuilder(TKApp.getCtx().getString(R.string.AtTheStart)).append(" ").append(mDisplayDistance).append(" / ").append(mDisplayDuration).toString();
		}
		if (index == count + 1)
		{
			return new StringBuilder(getAgoString(mLastUpdate)).append(" : ").append(mDisplaySpeed).append(" / ").append(mDisplayAltitude).toString();
		}
		else
		{
			// Blog tiles are offset by one because index 0 is the start entry.
			return getAgoString(mTilePositionToBlog.get(index-1).getAbscissa());
		}
	}

	private String getAgoString(double abscissa)
	{
		// The abscissa difference is divided by 60 to give minutes, e.g. 150 ago gives 2 and 90
		// gives 1; a future abscissa clamps to 0.
		int minAgo = Math.max(0, (int) ((ZaldeDor.currentAbscissa() - abscissa) / 60));
		// Both 0 and 1 use the singular string; __MINUTES__ in the chosen resource is replaced by
		// the number.
		return minAgo > 1 ?
				getContext().getString(R.string.n_minutes_ago).replace("__MINUTES__", String.valueOf(minAgo)) :
				getContext().getString(R.string.n_minute_ago).replace("__MINUTES__", String.valueOf(minAgo));
	}

	public void setTripDistance(double tripDistance)
	{
		this.mTripDistance = tripDistance;
		this.mDisplayDistance = mTripDistance == 0 ? "--" :UnitUtils.formatLongDistance(mTripDistance, false);
		// Only this setter refreshes the label; duration, last update and location changes appear
		// at the next refresh.
		updatePaginationText();
	}

	public void setTripDuration(double duration)
	{
		mTripDuration = duration;
		this.mDisplayDuration = mTripDuration == 0 ? "--" : UnitUtils.formatDuration(mTripDuration, true, false);
	}

	public void setLastUpdateAbscissa(double abs)
	{
		this.mLastUpdate = abs;
	}

	public void setLastLocation(Location endLocation)
	{
		this.mLastLocation = (endLocation);
		mDisplaySpeed = UnitUtils.formatSpeedFromLocation(mLastLocation);
		mDisplayAltitude = UnitUtils.formatAltitudeFromLocation(mLastLocation);
	}
}
