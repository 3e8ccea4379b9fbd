/*
 * Defines a static slideshow tile whose only content is an inflated layout. It returns itself as
 * its view and reports tile style 2. Taps are never claimed, full media is always reported ready,
 * and fullscreen widgets are reported as null. Every lifecycle, fullscreen and wait hook is empty.
 */
package com.teldafen.ui.views.blog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.teldafen.ui.widgets.FullscreenCallback;
import com.teldafen.ui.widgets.TileSlideshow;
import com.trekea.androidapp.R;

public class RTTripBackCoverTile extends LinearLayout implements TileSlideshow.TileDefinition {

	/**
	 * Only this constructor inflates the layout, after delegating. An instance built through the
	 * two-argument constructor has no children.
	 */
	public RTTripBackCoverTile(Context context) {
		this(context, null);

		// Inflate layout
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_rt_trip_back_cover_tile, this, true);
	}

	public RTTripBackCoverTile(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public int getTileStyle() {
		return 2;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void prepare() {
	}

	@Override
	public void onShow() {
	}

	@Override
	public void onHide() {
	}

	/**
	 * Returning false means the tile never claims a tap.
	 */
	@Override
	public boolean onTap() {
		return false;
	}

	@Override
	public boolean isFullMediaReady() {
		return true;
	}

	@Override
	public void setFullscreenCallback(FullscreenCallback cb) {
	}

	/**
	 * Returns null rather than an empty array, so callers must handle null.
	 */
	@Override
	public View[] getFullscreenWidgets() {
		return null;
	}

	@Override
	public void onFullscreenStarted() {
	}

	@Override
	public void onFullscreenEnded() {
	}

	@Override
	public void showWait() {
	}

	@Override
	public void setWait(View waitView) {
	}

	@Override
	public void hideWait() {
	}

}
