/*
 * A TripList whose adapter factory returns an adapter subclass that answers true to
 * currentTripOnly; all other behaviour is inherited from TripList.
 */
package com.teldafen.ui.views.trip;

import android.content.Context;
import android.util.AttributeSet;

public class CurrentTripList extends TripList {

    public CurrentTripList(Context context, AttributeSet atts) {
        super(context, atts);
    }

	@Override
	protected MyCustomAdapter buildAdapter() {
		return new MyCurrentCustomAdapter();
	}

    protected class MyCurrentCustomAdapter extends MyCustomAdapter {

		@Override
		protected boolean currentTripOnly() {
			return true;
		}
	}
}
