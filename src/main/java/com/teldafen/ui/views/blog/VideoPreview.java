/*
 * Plays a local video file inside an inflated layout, with a media controller, tap, swipe and
 * back-key handling, and reports open, close and swipe events to registered listeners. openVideo
 * records the autoplay and auto-close flags, posts the view changes that show the preview to the
 * main thread, and hands the file path to the player. Once the player is prepared, the controller
 * is anchored and shown, and playback starts if autoplay was set. Closing comes from the end of
 * playback, a single tap while the controller is hidden, the back key, or a direct closeVideo
 * call, and each route tells listeners whether the user caused it.
 */
package com.teldafen.ui.views.blog;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.teldafen.activities.UIHelper;
import com.teldafen.ui.activities.blog.BlogPreview;
import com.trekea.androidapp.R;

import java.io.File;
import java.util.ArrayList;

public class VideoPreview extends RelativeLayout {
	
	private View view;
	private PreviewVideoPlayer videoView;
	private MediaController mc;
	private ArrayList<Listener> listeners;
	/**
	 * Set by openVideo; when true, reaching the end of the video closes the preview with
	 * userAction false.
	 */
	private boolean autoClose;
	private boolean autoplay;
    /**
     * Optional extra view that is made visible when a video opens and hidden when it closes; while
     * it is null the open and close steps leave it alone.
     */
    private View mInterceptor;

    public void setInterceptor(View interceptor){
        this.mInterceptor = interceptor;
    }

	public interface Listener {
		public void videoPreviewOpened();
		public void videoPreviewClosed(boolean userClicked);							
		public void videoSwipeLTR();
		public void videoSwipeRTL();			
	}
	
	public static class Adapter implements Listener {
		public void videoPreviewOpened() {}
		public void videoPreviewClosed(boolean userClicked) {}							
		public void videoSwipeLTR() {}
		public void videoSwipeRTL() {}					
	}
	
	public VideoPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		listeners = new ArrayList<Listener>();
		this.autoClose = true; 

		view = inflate(context, R.layout.views_blog_videopreview, this);
		videoView = (PreviewVideoPlayer) view.findViewById(R.id.videoPreview);
		videoView.setFocusable(false);
		videoView.setFocusableInTouchMode(false);
		videoView.setClickable(false);
		videoView.setKeepScreenOn(true);
		videoView.setZOrderOnTop(true);
		videoView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		// Runs only after a path is set and preparation finishes, by which time mc below has been
		// assigned; show(0) keeps the controller up until it is hidden explicitly.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mc.setAnchorView(VideoPreview.this);
				mc.show(0);
				
				if (autoplay) {
					videoView.start();
				}
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				
				if (autoClose) {			
					closeVideo(false, false);
				}
			}
		}); 

		mc = new MediaController(context);
		videoView.setMediaController(mc);

		final GestureDetector gestureDetector = new GestureDetector(getContext(), new BlogPreview.PreviewGestureDetector(getContext()) {

			@Override
			public boolean onSingleClick() {

				if (mc.isShowing()) {
					mc.hide();
				} else {
					closeVideo(false, true);
				}
				
				return true;
			}
			
			@Override
			public void onSwipeLTR() {
				
				synchronized (listeners) {
					
					for (Listener l : listeners) {
						l.videoSwipeLTR();
					}
					
				}				
			}
			
			@Override
			public void onSwipeRTL() {
				
				synchronized (listeners) {
					
					for (Listener l : listeners) {
						l.videoSwipeRTL();
					}
					
				}
			}

		});

		// This listener runs before PreviewVideoPlayer.onTouchEvent, which is skipped whenever the
		// detector reports the event handled, so taps and swipes are interpreted here.
		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		}); 

		setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					closeVideo(false, true);					
					return true;
				}

				return false;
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

	public static class PreviewVideoPlayer extends VideoView {

		public PreviewVideoPlayer(Context context) {
			super(context);
		}

		public PreviewVideoPlayer(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public PreviewVideoPlayer(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		/**
		 * Consumes every touch without acting on it, so the default VideoView touch handling that
		 * toggles the controller does not run.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			return true;
		}

	}

	/**
	 * Returning true regardless of the children claims every gesture that reaches this layout, so
	 * the later events of the same gesture keep arriving here and touches do not fall through to
	 * views behind the preview.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		super.dispatchTouchEvent(event);
		return true;
	}
	
	/**
	 * Listeners are notified on the calling thread right after the path is set, which can be
	 * before the posted visibility changes run or before the video is prepared.
	 */
	public void openVideo(final File video, final boolean visible, final boolean autoplay, final boolean autoClose) {
		this.autoClose = autoClose;
		this.autoplay = autoplay;

		UIHelper.runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				mc.show(0);
				view.setVisibility(visible ? VISIBLE : GONE);
				view.invalidate();
				videoView.setVisibility(visible ? VISIBLE : GONE);
				videoView.invalidate();
                if (mInterceptor != null){
                    mInterceptor.setVisibility(VISIBLE);
                    mInterceptor.invalidate();

                }
				// Focus is requested so the key listener below this view receives the back key.
				requestFocus();
			}
			
		}); 

		videoView.setVideoPath(video.getPath()); 

		synchronized (listeners) {
			
			for (Listener l : listeners) {
				l.videoPreviewOpened();
			}
			
		}
	}
	
	/**
	 * visible is applied to both the layout and the player, while the interceptor is hidden in
	 * every case; listeners hear of the close synchronously, whenever the posted UI work happens
	 * to run.
	 */
	public void closeVideo(final boolean visible, final boolean userAction) {
		UIHelper.runOnMainThread(new Runnable() {
			
			@Override			
			public void run() {
				
				view.setVisibility(visible ? VISIBLE : GONE);
				videoView.setVisibility(visible ? VISIBLE : GONE);				
				mc.hide();
                if (mInterceptor != null)
                    mInterceptor.setVisibility(GONE);

				view.invalidate();
			}
			
		}); 
		
		synchronized (listeners) {
			
			for (Listener l : listeners) {
				l.videoPreviewClosed(userAction);
			}
			
		}		
	}

}
