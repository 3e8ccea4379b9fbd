/*
 * Shows a bitmap as a preview overlay, with an optional interceptor view toggled alongside it.
 * openPicture() scales the bitmap down if it exceeds the screen or the maximum texture size,
 * displays it, posts the visibility change to the main thread and notifies listeners.
 * closePicture() detaches and recycles the displayed bitmap, hides the views and notifies
 * listeners. A confirmed single tap on the view or the back key closes the preview.
 */
package com.teldafen.ui.views.blog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teldafen.activities.UIHelper;
import com.teldafen.init.UIInitializer;
import com.teldafen.utils.ImageHelper;
import com.trekea.androidapp.R;

import java.util.ArrayList;

public class PicturePreview extends RelativeLayout {
	
	/**
	 * Listeners receive open and close events, with close reporting hadFullscreen.
	 */
	public interface Listener {
		public void picturePreviewOpened();
		public void picturePreviewClosed(boolean hadFullscreen);
	}

	/**
	 * No-op implementations, so subclasses override only what they need.
	 */
	public static class Adapter implements Listener {

		@Override public void picturePreviewOpened() {}
		@Override public void picturePreviewClosed(boolean hadFullscreen) {}
		
	}
	
	private ArrayList<Listener> listeners;
	private View view;
	private ImageView imgView;

	/** If set, is displayed alongside the view when {@link #openPicture(Bitmap, boolean)}
	    is called and hidden back on {@link #closePicture(boolean, boolean)}. If null,
	    only the picture view is displayed. */
	private View mInterceptor;
	/**
	 * The bitmap currently displayed. When no scaling applies, it is the caller's own bitmap, and
	 * closePicture() recycles it, so the caller must not use that bitmap after closing.
	 */
	private Bitmap currentPicture;

	public PicturePreview(Context context) {
		this(context, null);
	}

	public PicturePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		listeners = new ArrayList<Listener>();
		// view is this layout itself, as inflate returns the attached root.
		view = View.inflate(context, R.layout.views_blog_blogpictureview, this);
		imgView = (ImageView) findViewById(R.id.picturePreview);

		final GestureDetector gestureDetector = new GestureDetector(getContext(),
			new GestureDetector.SimpleOnGestureListener() {

			
			// onSingleTapConfirmed fires only once a double tap is ruled out, then closes with
			// hadFullscreen true.
			public boolean onSingleTapConfirmed(MotionEvent e) {
				closePicture(false, true);
				return true;
			}
			
		});		

		// The listener sits on the whole layout, so a tap anywhere in the preview can close it.
		view.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
			
		});

		// This listener is on the layout only, so back closes the preview only while the layout
		// receives key events.
		setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
				boolean eventConsumed = true;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					closePicture(false, true);
				} else {
					eventConsumed = false;
				}
				return eventConsumed;
			}

		});

	}

	public void addListener(Listener l) {
		synchronized (listeners) {
			listeners.add(l);
		}
	}

	public void removeListener(Listener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	/**
	 * picture must be non-null, since it is read before any check. The screen check comes first: a
	 * picture wider or taller than the screen is scaled to fill it. The texture limit is tested
	 * only for pictures that already fit the screen. Example: with a 1080x1920 screen, a 4000x3000
	 * picture takes the fill path.
	 */
	@SuppressLint("NewApi") public void openPicture(Bitmap picture, final boolean final_) {

		Log.i("PICTURE", "Preview picture of size " + picture.getWidth() + "x" + picture.getHeight());
		
		/* Scale picture to fill display,
		   keep within the maximum texture size */
		if (picture.getWidth() > UIInitializer.getScreenWidth() ||
		    picture.getHeight() > UIInitializer.getScreenHeight()) {
			currentPicture = ImageHelper.scalePictureToFill(picture, UIInitializer.getScreenWidth(), UIInitializer.getScreenHeight());			
		} else if (picture.getWidth() > UIInitializer.getMaxTextureSize() ||
			   picture.getHeight() > UIInitializer.getMaxTextureSize()) {
			currentPicture = ImageHelper.scalePictureWithRatio(picture, UIInitializer.getMaxTextureSize());
		} else {
			currentPicture = picture;
		}

		Log.i("PICTURE", "Picture previewed size will be " + currentPicture.getWidth() + "x" + currentPicture.getHeight());

		// The bitmap is set on the calling thread, while visibility is posted to the main thread.
		imgView.setImageBitmap(currentPicture);
		UIHelper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				view.setVisibility(final_ ? View.VISIBLE : View.GONE);
				view.invalidate();
				if (mInterceptor != null) {
					mInterceptor.setVisibility(final_ ? View.VISIBLE : View.GONE);
					mInterceptor.invalidate();
				}
			}
		});
		synchronized (listeners) {
				for (Listener l: listeners) {
					l.picturePreviewOpened();
				}
		}	
	}

	/**
	 * The ImageView is cleared before recycling so it never draws a recycled bitmap. Nulling the
	 * field means a second close skips the recycle.
	 */
	@SuppressLint("NewApi") public void closePicture(final boolean final_, boolean hadFullscreen) {

		imgView.setImageResource(android.R.color.transparent);

		if (currentPicture != null) {
			currentPicture.recycle();
			currentPicture = null;
		}

		// final_ true leaves the views shown, but listeners still get picturePreviewClosed.
		UIHelper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				view.setVisibility(final_ ? View.VISIBLE : View.GONE);
				view.invalidate();
				if (mInterceptor != null) {
					mInterceptor.setVisibility(final_ ? View.VISIBLE : View.GONE);
					mInterceptor.invalidate();
				}
			}
		});
		synchronized (listeners) {
			for (Listener l: listeners) {
				l.picturePreviewClosed(hadFullscreen);
			}
                }
	}
		
	/**
	 * See mInterceptor.
	 * 
	 * @param interceptor
	 */
	public void setInterceptor(View interceptor) {
		mInterceptor = interceptor;
	}
}
