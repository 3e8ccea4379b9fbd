package com.teldafen.ui.activities.setupwizard;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off, leaving setCurrentItem as the only way to change
 * page.
 */
public class CustomViewPager extends ViewPager {

	private boolean swipable = true;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipable(boolean swipable) {
		this.swipable = swipable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return swipable && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return swipable && super.onTouchEvent(ev);
	}
}
