/*
 * Builds a composite control from an inflated layout: an image button, an overlay image that sits
 * over it, and left, right and center captions. The overlay and all three captions start hidden,
 * and the setters show them one at a time. reset() puts the control back to that state and
 * restores the image last given to setImageResource. Click listeners and tags set on the control
 * also go to the inner button. executeOnceSized() holds a callback until the control has a nonzero
 * size, and onSizeChanged runs it then.
 */
package com.teldafen.ui.views.blog;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.trekea.androidapp.R;

public class CaptureButton extends LinearLayout {

	/**
	 * The callback receives this control and runs only once: straight away from executeOnceSized,
	 * or later from onSizeChanged.
	 */
	public interface ModificationCallback {
		public void run(CaptureButton capture);
	}

	private ImageButton mButton;
	private ImageView   mOverlay;
	private TextView    mLeftCaption;
	private TextView    mRightCaption;
	private TextView    mCenterCaption;
	/**
	 * Keeps the last id passed to setImageResource so reset() can reapply it after other code
	 * changes the image through getButton(). It stays at the default 0 until setImageResource is
	 * called.
	 */
	private int         mImageId;

	/**
	 * There is only one pending slot, so a second executeOnceSized call made before sizing
	 * replaces the first, and only the latest callback runs.
	 */
	private ModificationCallback mProcessOnceSized;

	public ImageButton getButton() {
		return mButton;
	}

	public void setImageResource(int id) {
		mImageId = id;
		mButton.setImageResource(id);
	}

	public void setOverlayImageId(int overlayImageId) {
		mOverlay.setImageResource(overlayImageId);
	}

	public CaptureButton(Context context) {
		super(context);
		init();
	}

	public CaptureButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Inflating with attachToRoot true makes the layout's views children of this control, so
	 * findViewById resolves them. Every setter depends on these fields, so this must run in each
	 * constructor.
	 */
	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.views_blog_capturebutton, this, true);
		mButton        = (ImageButton) findViewById(R.id.button);
		mOverlay       = (ImageView)   findViewById(R.id.overlay);
		mLeftCaption   = (TextView)    findViewById(R.id.leftCaption);
		mRightCaption  = (TextView)    findViewById(R.id.rightCaption);
		mCenterCaption = (TextView)    findViewById(R.id.centerCaption);
		mOverlay.setVisibility(View.GONE);
		mLeftCaption.setVisibility(View.GONE);
		mRightCaption.setVisibility(View.GONE);
		mCenterCaption.setVisibility(View.GONE);
	}

	/**
	 * Also clears the background colour and makes the button visible again, which callers can
	 * change through getButton().
	 */
	public void reset() {
		mButton.setImageResource(mImageId);
		mButton.setBackgroundColor(Color.TRANSPARENT);
		mButton.setVisibility(View.VISIBLE);
		mOverlay.setVisibility(View.GONE);
		mLeftCaption.setVisibility(View.GONE);
		mRightCaption.setVisibility(View.GONE);
		mCenterCaption.setVisibility(View.GONE);
	}

	/**
	 * Runs the callback at once only if both sides are already positive. Example: a width of 120
	 * with a height of 0 stores the callback for onSizeChanged.
	 */
	public void executeOnceSized(ModificationCallback cb) {
		if (getWidth() > 0 &&
			getHeight() > 0) {
			cb.run(this);
		} else {
			mProcessOnceSized = cb;
		}
	}

	public void setOverlayVisibility(int visibility) {
		mOverlay.setVisibility(visibility);
	}

    public void setLeftCaptionColor(int color) {
        mLeftCaption.setTextColor(color);
    }
	
	public void setLeftCaptionVisibility(int visibility) {
		mLeftCaption.setVisibility(visibility);
	}

	public void setRightCaptionVisibility(int visibility) {
		mRightCaption.setVisibility(visibility);
	}

	public void setCenterCaptionVisibility(int visibility) {
		mCenterCaption.setVisibility(visibility);
	}

	public void setLeftCaptionText(CharSequence text) {
		mLeftCaption.setText(text);
	}

	public void setRightCaptionText(CharSequence text) {
		mRightCaption.setText(text);
	}

	public void setCenterCaptionText(CharSequence text) {
		mCenterCaption.setText(text);
	}

	/**
	 * Gives the button, overlay and center caption the same size, so the overlay and the centered
	 * text cover the button exactly. The left and right captions keep their own sizes.
	 */
	public void setButtonDimensions(int width, int height) {
		ViewGroup.LayoutParams lp = mButton.getLayoutParams();
		lp.height = height;
		lp.width  = width;
		mButton.setLayoutParams(lp);

		lp = mOverlay.getLayoutParams();
		lp.height = height;
		lp.width  = width;
		mOverlay.setLayoutParams(lp);

		lp = mCenterCaption.getLayoutParams();
		lp.height = height;
		lp.width  = width;
		mCenterCaption.setLayoutParams(lp);
	}

	/**
	 * The inner button takes its own touches, so without this line, taps on it would not reach a
	 * listener set on the control.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		mButton.setOnClickListener(l);
	}

	/**
	 * The inner button gets the same tag, so a click listener that is handed the button can read
	 * the tag set on the control.
	 */
	@Override
	public void setTag(Object tag) {
		super.setTag(tag);
		mButton.setTag(tag);
	}

	/**
	 * The pending callback fires on the first size with both sides positive and is then cleared so
	 * later resizes don't run it again. A size change that leaves one side at 0 keeps it pending.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (mProcessOnceSized != null &&
			w > 0 &&
			h > 0) {
			mProcessOnceSized.run(this);
			mProcessOnceSized = null;
		}
	}
	
}
