package com.teldafen.utils;

import android.view.View;

public class ViewHelper {

	/**
	 * Sets the background and restores the padding, which a 9-patch background replaces with
	 * its own.
	 */
	public static void setBackgroundResource(View v, int resId) {
		int left = v.getPaddingLeft();
		int top = v.getPaddingTop();
		int right = v.getPaddingRight();
		int bottom = v.getPaddingBottom();
		v.setBackgroundResource(resId);
		v.setPadding(left, top, right, bottom);
	}
}
