/*
 * Implements a slideshow tile without being a view itself: it inflates a detached layout and hands
 * that out from getView(). Setters fill in the thumbnail, title and description. A tap shows the
 * info panel, if one has been set, and claims the tap. It reports tile style 1, keeps the
 * fullscreen callback until dispose(), and leaves the other hooks empty.
 */
package com.teldafen.ui.views.blog;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldafen.ui.views.trip.TripInfoPanel;
import com.teldafen.ui.widgets.FullscreenCallback;
import com.teldafen.ui.widgets.TileSlideshow;
import com.trekea.androidapp.R;

public class TripCoverTile implements TileSlideshow.TileDefinition {

	private FullscreenCallback mFullscreenCallback;

	private View      mView;
	private ImageView mImgThumbnail;
	private TextView  mTxtTitle;
	private TextView  mTxtDescription;
	private TripInfoPanel mInfoPanel;

	public TripCoverTile(Context context) {

		// Get view
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so whichever container adds getView() supplies the layout
		// parameters.
		mView = inflater.inflate(R.layout.view_trip_cover_tile, null, false);
		mImgThumbnail = (ImageView) mView.findViewById(R.id.img_thumbnail);
		mTxtTitle     = (TextView)  mView.findViewById(R.id.txt_title);
		mTxtDescription = (TextView)  mView.findViewById(R.id.txt_description);
	}

	/**
	 * The source string is parsed as a URI and loaded by the ImageView.
	 */
	public void setThumbnailSource(String src) {
		mImgThumbnail.setImageURI(Uri.parse(src));
	}

	public void setDescription(String desc) {
		mTxtDescription.setText(desc);
	}
	
	public void setTitle(String title) {
		mTxtTitle.setText(title);
	}

	/**
	 * Passing null makes taps unclaimed again.
	 */
	public void setInfoPanel(TripInfoPanel infoPanel) {
		mInfoPanel = infoPanel;
	}

	/**
	 * Returns true only when an info panel is set, after making it visible. Otherwise it returns
	 * false. The panel is never hidden here.
	 */
	@Override
	public boolean onTap() {
		boolean interceptedTap = false;
		if (mInfoPanel != null) {
			mInfoPanel.setVisibility(View.VISIBLE);
			interceptedTap = true;
		}
		return interceptedTap;
	}

	@Override
	public View getView() {
		return mView;
	}

	@Override
	public int getTileStyle() {
		return 1;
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
