/*
 * Plays a blog video inside a tile and again fullscreen, each with its own LTVideoView,
 * LTMediaController and captured MediaPlayer. The inline view starts hidden behind a thumbnail.
 * onShow or the controller's onHere sets the video path, and onPrepared then records the player,
 * sets isPrepared and shows the controller if isShown is set. Entering fullscreen releases the
 * inline player if it is playing, and onFullscreenStarted starts the fullscreen view. Leaving
 * fullscreen or swiping off releases the active player and sets the path again, so that it can be
 * prepared anew. Download callbacks refresh the thumbnail until dispose unregisters the tile.
 */
package com.teldafen.ui.blog;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teldafen.activities.UIHelper;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.models.roulette.PublishedBlogObject;
import com.teldafen.ui.widgets.LTMediaController;
import com.teldafen.ui.widgets.LTVideoView;
import com.teldafen.utils.ImageHelper;
import com.teldafen.utils.VideoHelper;
import com.trekea.androidapp.R;

import java.io.File;

public class BlogVideoTile extends BlogTile implements MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, TKBlogObject.DownloadListener {
	private LTMediaController mMediaController, mFCMediaController;
	private MediaPlayer mMediaPlayer, mFCMediaPlayer;
	private LTVideoView mVideoView, mFCVideoView;
	private ImageButton mFullScreen;
	private ImageView mImgThumbnail, mImgCloseFullscreen;
	private boolean isPrepared = false;
	private boolean isShown = false;
	private File mVideo;

	
	public BlogVideoTile(Context ctx, TKBlogObject blog, int width, int height) {
		super(ctx, blog, width, height);
		mVideo = blog.getVideo().getVideo();
		blog.addDownloadListener(this);
	}

	@Override
	public View buildTile(TKBlogObject mBlog) {
		Context ctx = mCtx;
		mMediaController = new LTMediaController(mCtx);
		mMediaController.setOnPresenceChangeListener(new LTMediaController.OnPresenceChangeListener() {
			public void onNotHere() {}
			public void onHere () {
				// On the first onHere, or after onHide released the player, swaps the thumbnail
				// for the video view and prepares the view through onShow.
				if(!isPrepared) {
					// If targeted and not playing, start the video
					mVideoView.setVisibility(View.VISIBLE);
					mImgThumbnail.setVisibility(View.GONE);
					mVideoView.setVideoPath(mVideo.getPath());
					BlogVideoTile.this.onShow();
				}
				// When we're here, show the fullscreen button 
				mFullScreen.setVisibility(View.VISIBLE);
			}
		});

		RelativeLayout container = new RelativeLayout(ctx);
		container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		mFullScreen = new ImageButton(ctx);
		mFullScreen.setImageResource(R.drawable.icon_resize_black);
		mFullScreen.setBackgroundResource(R.drawable.blog_grey_bg);
		RelativeLayout.LayoutParams lp;
		lp = new RelativeLayout.LayoutParams(UIHelper.dpToPixel(mCtx, 48), UIHelper.dpToPixel(mCtx, 48));
		// -1 equals RelativeLayout.TRUE, which turns the rule on: the button sits at the right
		// edge, vertically centred.
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		lp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		mFullScreen.setScaleType(ImageView.ScaleType.FIT_XY);
		mFullScreen.setLayoutParams(lp);
		final int padding = UIHelper.dpToPixel(mCtx, 16);
		mFullScreen.setPadding(padding, padding, padding, padding);
		mFullScreen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// If the video is playing, release the mMediaPlayer
				if(isPrepared) {
					// stopPlayback comes before release so the view stops using the player before
					// it is freed. Setting the path again prepares a new player for inline use.
					if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
						// First stop it in view
						mVideoView.stopPlayback();
						// THEN we can release the mMediaPlayer
						mMediaPlayer.release();
						mVideoView.setVideoPath(mVideo.getPath());
					}
				}
				mFullscreenCallback.onFullscreen();
				mFCMediaController.show(0);
			}
		});

		RelativeLayout l = new RelativeLayout(ctx);
		lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		l.setLayoutParams(lp);

		mVideoView = new LTVideoView(ctx);
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// When the video has finished, bring back the thumbnail
				mVideoView.setVisibility(View.GONE);
				mImgThumbnail.setVisibility(View.VISIBLE);
			}
		});
		
		mVideoView.setVideoListener(new LTVideoView.VideoListener() {
			public void onStop() {
			}
			public void onStart() {
				mImgThumbnail.setVisibility(View.GONE);
				mVideoView.setVisibility(View.VISIBLE);
			}
		});
		
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// The player exists only once it is prepared, so the error and info listeners are
				// attached here. The player is kept for onHide and for the fullscreen button, and
				// the controller appears only if the tile is currently on screen.
				mp.setOnErrorListener(BlogVideoTile.this);
				mp.setOnInfoListener(BlogVideoTile.this);
				mMediaPlayer = mp;
				isPrepared = true;
				if(isShown) {
					mMediaController.show();
				}
			}
		});
		mMediaController.setMediaPlayer(mVideoView);
		mMediaController.setAnchorView(mContainer);
		
		l.setId(R.id.widget_tile);
		l.addView(mVideoView);

		mImgThumbnail = new ImageView(ctx);
		refreshThumbnail();
		mImgThumbnail.setAdjustViewBounds(true);
		l.addView(mImgThumbnail);

		// By default the VideoView is hidden
		mVideoView.setVisibility(View.GONE);
		
		container.addView(l);
		container.addView(mFullScreen);
		// Anchors the controller to the whole tile. onShow anchors it again to mView, which is
		// this same container.
		mMediaController.setAnchorView(container);
		return container;
	}
	
	@Override
	public boolean isFullMediaReady() {
		return !(mBlog instanceof PublishedBlogObject) || ((PublishedBlogObject)mBlog).getVideoFile().exists();
	}

	@Override
	protected View[] buildFullscreenWidgets() {
		mFCMediaController = new LTMediaController(mCtx);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		mFCVideoView = new LTVideoView(mCtx);
		mFCVideoView.setLayoutParams(lp);
		mFCVideoView.setZOrderOnTop(true);
		mFCVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mp.setOnErrorListener(BlogVideoTile.this);
				mp.setOnInfoListener(BlogVideoTile.this);
				// Kept so that onFullscreenEnded can stop and release this player.
				mFCMediaPlayer = mp;
			}
		});
		mFCMediaController.setMediaPlayer(mFCVideoView);
		mFCVideoView.setMediaController(mFCMediaController);
		
		mImgCloseFullscreen = new ImageView(mCtx);
		mImgCloseFullscreen.setImageResource(R.drawable.close_btn_icon_white);
		mImgCloseFullscreen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mFullscreenCallback.onQuitFullscreen();
				
			}
		});
		lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		lp.topMargin = UIHelper.dpToPixel(mCtx, 8);
		lp.rightMargin = UIHelper.dpToPixel(mCtx, 8);
		mImgCloseFullscreen.setLayoutParams(lp);
		
		
		return new View[]{ mFCVideoView, mImgCloseFullscreen };
	}


	@Override
	public void onShow() {
		isShown = true;
		// Setting the path on both views starts preparing both, so the fullscreen view can start
		// in onFullscreenStarted. The controller is shown at once only if the inline player is
		// already prepared; otherwise onPrepared shows it.
		mVideoView.setVideoPath(mVideo.getPath());
		mFCVideoView.setVideoPath(mVideo.getPath());
		mMediaController.setAnchorView(mView);
		if(isPrepared) {
			mMediaController.show(0);
		}
		
	}

	@Override
	public void onHide() {
		mMediaController.hide();
		isShown = false;
		// Stop the video when swipe off
		// If the video is playing or has been started, release the mMediaPlayer
		if(mMediaPlayer == null || !mVideoView.isShown() || (!mMediaPlayer.isPlaying() && mMediaPlayer.getCurrentPosition() <= 0)) {
			return;
		}
		mVideoView.stopPlayback();
		mVideoView.setVisibility(View.GONE);
		mImgThumbnail.setVisibility(View.VISIBLE);
		mMediaPlayer.release();
		// A released player must not be used again, so isPrepared is cleared and the path is set
		// anew. This lets onHere prepare a fresh player next time.
		isPrepared = false;
		mVideoView.setVideoPath(mVideo.getPath());
	}

	@Override
	public boolean onTap() {
		// Until a published blog's video file exists, the tile shows the wait indicator instead of
		// the controller. newBinary hides it.
		if(isFullMediaReady()) {
			mMediaController.show();
		} else {
			// Display the wait
			showWait();
		}
		return false;
	}
	
	public void prepare() {

	}

	@Override
	public void onFullscreenEnded() {
		// Back inline, the tile counts as shown again. The fullscreen player is stopped in the
		// view before release, and its path is set again so that a later fullscreen can reuse the
		// view.
		isShown = true;
		mFCMediaController.doHide();
		// Having the media player release would stop it
		if(mFCMediaPlayer != null && mFCMediaPlayer.isPlaying()) {
			// First stop it in view
			mFCVideoView.stopPlayback();
			// THEN we can release the mMediaPlayer
			mFCMediaPlayer.release();
			mFCVideoView.setVideoPath(mVideo.getPath());
		}
	}
	
	private void refreshThumbnail() {
		// Scales the blog's current video thumbnail to the tile size. It runs at build time and on
		// each download callback.
		mImgThumbnail.setImageBitmap(ImageHelper.scalePictureToFill(mBlog.getVideo().getThumbnail(), mWidth, mHeight));
	}

	@Override
	public void onFullscreenStarted() {
		isShown = false;
		mMediaController.hide();
		// Relies on the path set in onShow.
		mFCVideoView.start();
		mFCMediaController.show();
	}

	/*************************************************/
	/********* MEDIA PLAYER AND MEDIA CONTROLLER *****/
	/*************************************************/
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not go on to call the
		// completion listener. The error is only logged.
		Log.e("TripViewer", VideoHelper.getReadablePlayerErrorMessage(what, extra));
		return true;
	}


	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.w("TripViewer", VideoHelper.getReadablePlayerInfoMessage(what, extra));
		return true;
	}

	@Override
	public void newBinary() {
		// Both steps touch views, so they are posted to the main thread.
		UIHelper.runOnMainThread(new Runnable() {
			public void run() {
				refreshThumbnail();
				hideWait();
			}
		});
	}

	@Override
	public void dispose() {
		// We're not visible anymore: stop listening to update
		mBlog.removeDownloadListener(this);
		super.dispose();
	}

	@Override
	public void newPictureThumbnail() {
	}

	@Override
	public void newVideoThumbnail() {
		refreshThumbnail();
	}
}
