/*
 * Shows a read-only, scrollable comment text as an overlay, with an optional interceptor view
 * shown and hidden alongside it. openText() sets the text, scrolls it to the top, posts the
 * visibility change to the main thread and notifies listeners. A single tap or the back key closes
 * it through closeText(). Horizontal swipes on the text go to every registered listener. Every
 * access to the listener list is synchronized on the list.
 */
package com.teldafen.ui.views.blog;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldafen.activities.UIHelper;
import com.teldafen.ui.activities.blog.BlogPreview;
import com.trekea.androidapp.R;

import java.util.ArrayList;

public class CommentPreview extends RelativeLayout {

	/**
	 * Listeners get open and close events plus the swipe direction on the text.
	 */
	public interface Listener {
		public void commentPreviewOpened();
		public void commentPreviewClosed(boolean hadFullscreen);
		public void commentSwipeLTR();
		public void commentSwipeRTL();
	}

	/**
	 * No-op implementations, so a subclass overrides only the events it needs.
	 */
	public static class Adapter implements Listener {

		@Override public void commentPreviewOpened() {}
		@Override public void commentPreviewClosed(boolean hadFullscreen) {}
		@Override public void commentSwipeLTR() {}
		@Override public void commentSwipeRTL() {}

	}
	
	/**
	 * Dispatch iterates this list directly, so a listener must not add or remove listeners from
	 * inside a callback.
	 */
	private ArrayList<Listener> listeners;
	private View view;
	private TextView text;

	/** If set, is displayed alongside the view when {@link #openText(String, boolean)}
	    is called and hidden back on {@link #closeText(boolean, boolean)}. If null,
	    only the text view is displayed. */
	private View mInterceptor;

	public CommentPreview(Context context, AttributeSet attrs) {
		super(context, attrs);

		listeners = new ArrayList<Listener>();
		// view is this layout itself, because inflate returns the root it attaches to.
		view = View.inflate(context, R.layout.views_blog_commentpreview, this);
		text = (TextView) findViewById(R.id.commentPreviewText);
		// ScrollingMovementMethod lets long comments scroll. Making the text focusable lets key
		// events, including back, reach its key listener.
		text.setMovementMethod(new ScrollingMovementMethod());
		text.setFocusable(true);
		// Taps and swipes are recognised by BlogPreview.PreviewGestureDetector. A single click
		// closes the preview with hadFullscreen true, and each swipe is fanned out to every
		// listener.
		final GestureDetector gestureDetector = new GestureDetector(getContext(),
			new BlogPreview.PreviewGestureDetector(getContext()) {

			public boolean onSingleClick() {
				closeText(false, true);
				return true;
			}
			public void onSwipeLTR() {
				synchronized (listeners) {
					for (Listener l: listeners) {
						l.commentSwipeLTR();
					}
				}
			}
			public void onSwipeRTL() {
				synchronized (listeners) {
					for (Listener l: listeners) {
						l.commentSwipeRTL();
					}
				}
			}
		});
		text.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// Returning the detector's result marks recognised touches as consumed.
				return gestureDetector.onTouchEvent(event);
			}
			
		});

		// Back on either the container or the text closes the preview. Other keys return false, so
		// default handling continues.
		final View.OnKeyListener backKeyListener = new View.OnKeyListener() {

			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
				boolean eventConsumed = true;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					closeText(false, true);
				} else {
					eventConsumed = false;
				}
				return eventConsumed;
			}

		};
		setOnKeyListener(backKeyListener);
		text.setOnKeyListener(backKeyListener);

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
	 * The text and scroll are set on the calling thread, while visibility is posted through
	 * UIHelper.runOnMainThread. final_ true shows the view and false hides it, so openText(text,
	 * false) loads the text but leaves it hidden. Listeners are notified on the calling thread
	 * right after the post.
	 */
	public void openText(String comment, final boolean final_) {
		text.setText(comment);
		text.scrollTo(0, 0);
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
					l.commentPreviewOpened();
				}
		}	
	}

	/**
	 * Uses the same visibility rule as openText. final_ true leaves the view shown, but listeners
	 * still receive commentPreviewClosed.
	 */
	public void closeText(final boolean final_, boolean hadFullscreen) {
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
				l.commentPreviewClosed(hadFullscreen);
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
