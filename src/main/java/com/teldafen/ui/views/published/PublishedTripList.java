/*
 * Single-choice list whose visible rows carry a PublishedTripCell as their view tag, letting
 * callers fetch the trip shown at an adapter position.
 */
package com.teldafen.ui.views.published;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.teldafen.models.roulette.PublishedTrip;

public class PublishedTripList extends ListView {

	public PublishedTripList(Context context, AttributeSet attrs) {
		super(context, attrs);

        setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    }

	public PublishedTrip getPublishedTripAtPosition(int position){
		PublishedTripCell cell = getPublishedTripCellAtPosition(position);
		return cell != null ? cell.getTrip() : null;
	}

	/**
	 * Converts an adapter position to a child index by subtracting the first visible position.
	 * With row 10 at the top, position 12 is child 2, and position 9 gives null because rows
	 * scrolled off-screen have no child view.
	 */
	protected View getCellAtPosition(int position) {
		int firstPos = getFirstVisiblePosition();
		int target = position - firstPos;

		return (target >= 0 && target <= getChildCount()) ? getChildAt(target) : null;
	}
	

    private PublishedTripCell getPublishedTripCellAtPosition(int position){
		View v = getCellAtPosition(position);
		return v != null ? (PublishedTripCell) v.getTag() : null;
	}

}
