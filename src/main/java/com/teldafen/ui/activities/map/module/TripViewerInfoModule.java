/*
 * Builds the info bar shown while viewing a single trip and keeps its distance and title text
 * current. get() stores the trip, and buildTripInfoView() runs the parent's build step before
 * adding a title on the left and a right-anchored row of icon and text pairs for distance, start
 * date and duration. update() later fills in the distance. The trip reference is shared by
 * building, updating and title fitting, and dispose() clears it, so those calls must come before
 * disposal.
 */
package com.teldafen.ui.activities.map.module;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldafen.models.trip.ITrip;
import com.teldafen.ui.utils.formatters.DateFormatter;
import com.teldafen.ui.utils.formatters.DurationFormatter;
import com.teldafen.utils.UnitUtils;
import com.trekea.androidapp.R;

/**
 * Class extends the TripInfoModule to
 * add specific information
 * while viewing a trip
 */
public class TripViewerInfoModule extends TripInfoModule
{	
	/**
	 * View ids used only by the RelativeLayout rules inside tripInfoView; they must stay distinct,
	 * since each LEFT_OF rule points at one of them.
	 */
	private static final int ALIAS_ID 				= 0;
	private static final int DIST_ICON_ID			= 1;
	private static final int DIST_INFO_ID			= 2;
	private static final int START_ICON_ID			= 3;
	private static final int START_INFO_ID			= 4;
	private static final int DUR_ICON_ID			= 5;
	private static final int DUR_INFO_ID			= 6;
	
	/**
	 * Longest title shown unchanged; a longer title is cut so that the shown text, ellipsis
	 * included, is exactly this many characters.
	 */
	private static final int ALIAS_MAX_LENGTH		= 25;
	
	private ITrip trip;
	
	/**
	 * The returned module holds tripRef, which buildTripInfoView, update and makeAliasFit
	 * dereference, so it must not be null.
	 */
	public static TripViewerInfoModule get(ITrip tripRef)
	{
		TripViewerInfoModule res = new TripViewerInfoModule();
		res.trip = tripRef;
		return res;
	}
	
	@Override
	public String getModuleName() {
		return "TripViewInfoModule";
	}
	
	@Override
	public void buildTripInfoView()
	{
		// The views below are added to tripInfoView, so the parent's build step runs first.
		super.buildTripInfoView();
		
		// Add trip alias information
		tripName = new TextView(map.getContext());
		
		// The title sits at the left edge, vertically centred, while the other views form a row
		// anchored to the right edge.
		RelativeLayout.LayoutParams tripNameLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		tripNameLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		tripNameLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		tripNameLayout.setMargins(4, 0, 0, 0);
		
		tripName.setLayoutParams(tripNameLayout);
		tripName.setTextColor(Color.WHITE);
		tripName.setTextSize(11);
		tripName.setId(ALIAS_ID);
		tripName.setSingleLine(true);
		tripName.setMaxLines(1);
		// Besides the character cap in makeAliasFit, the view itself ends any text that still
		// overflows one line with an ellipsis.
		tripName.setEllipsize(TextUtils.TruncateAt.END);
		tripName.setHorizontallyScrolling(false);
		
		tripInfoView.addView(tripName);
		
		// Add distance information
		tripDistanceIcon = new ImageView(map.getContext());
		tripDistanceIcon.setImageResource(R.drawable.distance_icon);
		tripDistanceIcon.setId(DIST_ICON_ID);
		RelativeLayout.LayoutParams tripDistanceIconLayout = new RelativeLayout.LayoutParams(16, 16);
		// The right-hand row is chained right to left: the duration text is pinned to the parent's
		// right, and each other view sits LEFT_OF the next by id. RelativeLayout resolves these
		// ids at layout time, so pointing at views added later works.
		tripDistanceIconLayout.addRule(RelativeLayout.LEFT_OF,DIST_INFO_ID);
		tripDistanceIconLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		// Hidden until update() gets a non-negative distance; INVISIBLE rather than GONE keeps its
		// 16x16 space reserved, so the row does not shift when it appears.
		tripDistanceIcon.setVisibility(View.INVISIBLE);
		tripDistanceIcon.setLayoutParams(tripDistanceIconLayout);
		tripDistanceIcon.setScaleType(ImageView.ScaleType.FIT_XY);
		tripInfoView.addView(tripDistanceIcon);
		
		tripDistance = new TextView(map.getContext());
		tripDistance.setId(DIST_INFO_ID);
		RelativeLayout.LayoutParams tripDistanceLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		tripDistanceLayout.addRule(RelativeLayout.LEFT_OF,START_ICON_ID);
		tripDistanceLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		tripDistanceLayout.setMargins(3, 0, 10, 0);
		tripDistance.setLayoutParams(tripDistanceLayout);
		tripDistance.setTextColor(Color.WHITE);
		tripDistance.setTextSize(11);
		tripInfoView.addView(tripDistance);
		
		// Add start date information
		ImageView tripStartDateIcon = new ImageView(map.getContext());
		tripStartDateIcon.setImageResource(R.drawable.time_icon);
		tripStartDateIcon.setId(START_ICON_ID);
		RelativeLayout.LayoutParams tripStartDateIconLayout = new RelativeLayout.LayoutParams(16, 16);
		tripStartDateIconLayout.addRule(RelativeLayout.LEFT_OF,START_INFO_ID);
		tripStartDateIconLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		tripStartDateIcon.setLayoutParams(tripStartDateIconLayout);
		tripStartDateIcon.setScaleType(ImageView.ScaleType.FIT_XY);
		tripInfoView.addView(tripStartDateIcon);
		
		TextView tripStartDate = new TextView(map.getContext());
		RelativeLayout.LayoutParams tripStartDateLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		tripStartDateLayout.addRule(RelativeLayout.LEFT_OF,DUR_ICON_ID);
		tripStartDateLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		tripStartDateLayout.setMargins(3, 0, 10, 0);
		tripStartDate.setLayoutParams(tripStartDateLayout);
		tripStartDate.setId(START_INFO_ID);
		// The start date is set once here; update() refreshes only the distance and the title.
		String startText = DateFormatter.formatAutoDate(trip.getStartAbscissa());		
		tripStartDate.setText(startText);
		tripStartDate.setTextColor(Color.WHITE);
		tripStartDate.setTextSize(11);
		tripInfoView.addView(tripStartDate);
		
		// Add duration information
		ImageView tripDurationIcon = new ImageView(map.getContext());
		tripDurationIcon.setImageResource(R.drawable.white_flag_icon);
		RelativeLayout.LayoutParams tripDurationIconLayout = new RelativeLayout.LayoutParams(16, 16);
		tripDurationIconLayout.addRule(RelativeLayout.LEFT_OF,DUR_INFO_ID);
		tripDurationIconLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		tripDurationIcon.setLayoutParams(tripDurationIconLayout);
		tripDurationIcon.setScaleType(ImageView.ScaleType.FIT_XY);
		tripDurationIcon.setId(DUR_ICON_ID);
		tripInfoView.addView(tripDurationIcon);
		
		TextView tripDuration = new TextView(map.getContext());
		RelativeLayout.LayoutParams tripDurationLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		tripDurationLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		tripDurationLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		tripDurationLayout.setMargins(3, 0, 4, 0);
		tripDuration.setId(DUR_INFO_ID);
		tripDuration.setLayoutParams(tripDurationLayout);
		// Duration is the end abscissa minus the start abscissa, passed straight to the formatter.
		tripDuration.setText(DurationFormatter.formatDuration(trip.getEndAbscissa() - trip.getStartAbscissa()));
		tripDuration.setTextColor(Color.WHITE);
		tripDuration.setTextSize(11);
		tripInfoView.addView(tripDuration);
		
		// Check if alias exceed maximum length
		makeAliasFit();
	}
	
	/**
	 * Make sure that displayed trip name fits
	 * in the view
	 */
	private void makeAliasFit()
	{
		// Example: a 30-character title becomes its first 22 characters plus "...", 25 in all; a
		// title of exactly 25 characters is shown unchanged.
		if (trip.getTitle().length() > ALIAS_MAX_LENGTH)
		{
			tripName.setText(trip.getTitle().substring(0, ALIAS_MAX_LENGTH - 3) + "...");
		}
		else
		{
			tripName.setText(trip.getTitle());
		}
	}
	
	/**
	 * Add or change the displayed distance
	 * @param distance Distance to display, ignored if negative
	 */
	public void update(double distance)
	{
		// Locks on the module so concurrent update calls do not interleave their writes to the
		// distance and title views.
		synchronized(this)
		{
			// If a valid distance was given, update 
			// the trip distance view
			if (distance >= 0.0)
			{
				// Display information with the correct units
				String distanceText = UnitUtils.formatLongDistance(distance, false);
				// Zero counts as a real distance; a negative value leaves the previous text and
				// the icon's visibility as they were.
				tripDistance.setText(distanceText);
				
				tripDistanceIcon.setVisibility(View.VISIBLE);
			}
			// Make sure that displayed trip name fits
			// in the view
			makeAliasFit();			
		}
	}

	
	@Override
	public void dispose()
	{
		// Drops the trip reference before the parent's cleanup; building or updating afterwards
		// would dereference null.
		trip = null;
		super.dispose();
	}

}
