/*
 * A ListView that feeds its own touch events to a GestureDetector and turns taps, horizontal
 * flings and scrolls into protected hooks, which do nothing here and are meant for subclasses to
 * override. The swipe thresholds are scaled to the screen density when the view is built.
 */
package com.teldafen.ui.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class SwipableListView extends ListView {
	
	/**
	 * Pixel values computed in configureTouchEvents from density-independent sizes.
	 */
	private int REL_SWIPE_MIN_DISTANCE;
	private int REL_SWIPE_MAX_OFF_PATH;
	private int REL_SWIPE_THRESHOLD_VELOCITY;
	
	private GestureDetector gestureDetector;
	
	public SwipableListView(Context context) {
		super(context, null);
		configureTouchEvents();
	}

	public SwipableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		configureTouchEvents();
	}

	public SwipableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		configureTouchEvents();
	}
	
	// set touch events
		private void configureTouchEvents() {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// Converts dp to px and rounds with +0.5. At densityDpi 320: 80 * 320 / 160 + 0.5 =
			// 160.5, which becomes 160 px.
			REL_SWIPE_MIN_DISTANCE = (int)(80.0f * dm.densityDpi / 160.0f + 0.5);
			REL_SWIPE_MAX_OFF_PATH = (int)(250.0f * dm.densityDpi / 160.0f + 0.5);
			REL_SWIPE_THRESHOLD_VELOCITY = (int)(120.0f * dm.densityDpi / 160.0f + 0.5);
		this.setFocusable(true);
		this.setClickable(true);
		this.setFocusableInTouchMode(true);
		gestureDetector = new GestureDetector(getContext(), new MyGestureDetector());
		this.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            // When the detector reports an event as handled, such as a recognised fling, the
	            // ListView's own handling of that event is skipped.
	            return gestureDetector.onTouchEvent(event);
	        }
	    });
	}
	
	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// The position can be ListView.INVALID_POSITION when the tap misses every row.
			// Returning false leaves normal list click handling in place.
			SwipableListView.this.myOnItemClick(SwipableListView.this.pointToPosition((int)e.getX(), (int)e.getY()), (int) e.getX());
		    return false;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;
			if (e1 != null && e2 != null) {
				// Vertical drift beyond this limit means the gesture is not a horizontal swipe.
				if (Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MAX_OFF_PATH) return result;
				
				// At densityDpi 160, a start x of 300 and an end x of 200 move 100 px left, which
				// is more than the 80 px minimum, so this counts as right-to-left if faster than
				// 120 px/s. The row is taken from where the fling began.
				if(e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
					SwipableListView.this.onRTLFling(SwipableListView.this.pointToPosition((int) e1.getX(), (int) e1.getY()));
					result = true;
				} else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
					SwipableListView.this.onLTRFling(SwipableListView.this.pointToPosition((int) e1.getX(), (int) e1.getY()));
					result = true;
				}
			}
		    return result;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			SwipableListView.this.myOnScroll();
			// The hook runs first, then the default scroll handling.
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
		
	}

	protected void myOnItemClick(int position, int x) {	}
	
	protected void onLTRFling(int position) { }
	
	protected void onRTLFling(int position) { }
	
	protected void myOnScroll() {	}
	
	protected View getCellAtPosition(int position) {
		// Returns null for positions above the first visible row.
		int wantedChild = position - this.getFirstVisiblePosition();

        // Say, first visible position is 8, you want position 10, wantedChild = 2

        if (wantedChild < 0 || wantedChild > this.getChildCount()) {
            return null;
        }
        return this.getChildAt(wantedChild);
	}
}
