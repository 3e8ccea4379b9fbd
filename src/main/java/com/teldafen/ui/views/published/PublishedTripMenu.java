/*
 * Drop-down menu that slides in from above and slides back up when dismissed, notifying listeners
 * only after it has finished hiding. A tap on the refresh area tints its text, hides the menu with
 * code 0 and, once the animation ends, calls onRefreshClicked on each listener. The isAnimating
 * flag is set when an animation starts and cleared when it ends, so taps during a slide are
 * ignored. show restores the white text colour, so the tint lasts only until the next show.
 */
package com.teldafen.ui.views.published;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldafen.models.roulette.DownloadManager;
import com.trekea.androidapp.R;

import java.util.ArrayList;

public class PublishedTripMenu extends RelativeLayout {

	private TextView refreshText;
	private ArrayList<Listener> listeners;
	/**
	 * Read only by the refresh click handler, so it blocks repeat taps but does not stop calls to
	 * show or hide.
	 */
	private boolean isAnimating;



	public PublishedTripMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		initComponent(context);
	}

	public PublishedTripMenu(Context context) {
		super(context);
		initComponent(context);
	}

	private void initComponent(Context context) {
		this.listeners = new ArrayList<PublishedTripMenu.Listener>();
		this.isAnimating = false;
		
		View menuView = inflate(context, R.layout.view_published_trips_menu, this);

		this.refreshText = (TextView) menuView.findViewById(R.id.refreshText);

		RelativeLayout refreshContainer = (RelativeLayout) menuView.findViewById(R.id.refreshContainer);
		refreshContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isAnimating) {
					refreshText.setTextColor(Color.rgb(36, 168, 236));
					hide(true, 0);
				}
			}
		});
	}

	public boolean isVisible() {
		return this.getVisibility() == View.VISIBLE;
	}

	/**
	 * Passes code -1, which matches no case in fireEvent, so hiding this way notifies no listener.
	 */
	public void hide(boolean animated) {
		hide(animated, -1);
	}

	private void hide(boolean animated, final int code) {
		if (animated) {
			// Moves the menu up from its place by its own height; before layout the height is 0
			// and the view does not move.
			TranslateAnimation hideAnimation = new TranslateAnimation(0, 0, 0,
					-this.getHeight());
			hideAnimation.setDuration(400);
			hideAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					isAnimating = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					isAnimating = false;
					// INVISIBLE rather than GONE keeps the menu's layout space reserved while it
					// is hidden.
					setVisibility(View.INVISIBLE);
					fireEvent(code);
				}
			});

			this.startAnimation(hideAnimation);
		} else {
			isAnimating = false;
			setVisibility(View.INVISIBLE);
			fireEvent(code);
		}
	}

	public void show(boolean animated) {
		this.refreshText.setTextColor(Color.WHITE);
		DownloadManager.isInPause();
		
		if (animated) {

			// Starts one full height above its place and ends in place; visibility switches to
			// VISIBLE when the animation starts, not before.
			TranslateAnimation showAnimation = new TranslateAnimation(0, 0,
					-this.getHeight(), 0);
			showAnimation.setDuration(600);
			showAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					isAnimating = true;
					setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					isAnimating = false;
				}
			});

			this.startAnimation(showAnimation);
		} else {
			isAnimating = false;
			setVisibility(View.VISIBLE);
		}
	}



	public interface Listener {
		public void onRefreshClicked();

		public void onHelpClicked();

		public void onPreferencesClicked();

		public void onPauseResumeAllClicked();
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
	 * Codes map to callbacks as 0 refresh, 1 preferences, 2 help and 3 pause/resume, and any other
	 * value calls nothing. The switch runs once per listener, under the same lock that addListener
	 * and removeListener hold.
	 */
	private void fireEvent(int code) {
		synchronized (listeners) {
			for (Listener l : listeners) {
				switch (code) {
				case 0:
					l.onRefreshClicked();
					break;
				case 1:
					l.onPreferencesClicked();
					break;
				case 2:
					l.onHelpClicked();
					break;
				case 3:
					l.onPauseResumeAllClicked();
					break;
				}
			}
		}
	}
    
}
