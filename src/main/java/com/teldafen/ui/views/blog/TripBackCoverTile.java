/*
 * Defines a slideshow tile with back and close buttons whose click actions the caller sets. It
 * reports tile style 1, never claims taps, and always reports full media ready. It keeps the
 * fullscreen callback it is given until dispose() clears it. The lifecycle and wait hooks are
 * empty.
 */
package com.teldafen.ui.views.blog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.teldafen.ui.widgets.FullscreenCallback;
import com.teldafen.ui.widgets.TileSlideshow;
import com.trekea.androidapp.R;

public class TripBackCoverTile extends LinearLayout implements TileSlideshow.TileDefinition {

	private FullscreenCallback mFullscreenCallback;

	private Button mBtnBack;
	private Button mBtnClose;

	public TripBackCoverTile(Context context) {
		this(context, null);
	}

	/**
	 * Both constructors run this one, so the layout is always inflated and the buttons found
	 * before any setter runs.
	 */
	public TripBackCoverTile(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Inflate layout
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_trip_back_cover_tile, this, true);

		mBtnBack  = (Button) findViewById(R.id.btn_back);
		mBtnClose = (Button) findViewById(R.id.btn_close);
	}

	/**
	 * Replaces any listener previously set on the back button.
	 */
	public void setBackAction(OnClickListener l) {
		mBtnBack.setOnClickListener(l);
	}

	/**
	 * Replaces any listener previously set on the close button.
	 */
	public void setCloseAction(OnClickListener l) {
		mBtnClose.setOnClickListener(l);
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public int getTileStyle() {
		return 1;
	}

	@Override
	public boolean onTap() {
		return false;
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
	 * Clears the stored fullscreen callback so the tile no longer references it.
	 */
	@Override
	public void dispose() {
		setFullscreenCallback(null);
	}

	@Override
	public void setFullscreenCallback(FullscreenCallback cb) {
		mFullscreenCallback = cb;
	}

	@Override
	public void onFullscreenStarted() {
	}

	@Override
	public void onFullscreenEnded() {
	}

	/**
	 * Returns null rather than an empty array, so callers must handle null.
	 */
	@Override
	public View[] getFullscreenWidgets() {
		return null;
	}

	@Override
	public boolean isFullMediaReady() {
		return true;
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
