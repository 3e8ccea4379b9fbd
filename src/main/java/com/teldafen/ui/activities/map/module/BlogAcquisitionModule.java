/*
 * Shows a right-aligned panel over the map with four capture buttons (photo, video, audio,
 * comment) plus save and clear buttons, reflecting the media held by the blog that
 * BlogObjectAcqManager currently reports. load builds the view and then calls refresh, which
 * redraws every button from the current blog. refresh runs again when the manager reports a new
 * current blog and, through a per-blog listener, when thumbnails, voice or text change. Tapping a
 * capture button opens CaptureActivity with a media code, and tapping the handle slides the panel
 * off to the right and back.
 */
package com.teldafen.ui.activities.map.module;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teldafen.activities.UIHelper;
import com.teldafen.activities.extern.CaptureActivity;
import com.teldafen.models.blog.BlogObjectAcqManager;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.ui.views.blog.CaptureButton;
import com.teldafen.utils.FileHelper;
import com.teldafen.utils.ImageHelper;
import com.trekea.androidapp.R;

public class BlogAcquisitionModule extends BaseMapModule {
	/**
	 * View tags stored on the capture buttons; getMediaFromViewId turns them into the media code
	 * sent to CaptureActivity.
	 */
	private final static int VIEWID_PHOTO = 1;
	private final static int VIEWID_VIDEO = 2;
	private final static int VIEWID_AUDIO = 3;
	private final static int VIEWID_COMMENT = 4;

	/**
	 * Start offset, in pixels, of the slide-back translation that decollapse plays.
	 */
	private final static int WIDTH = 100;
	private CaptureButton butPhoto, butVideo, butAudio, butComment;
	private Button butSave, butClear;
	private FrameLayout mPanel;
	/**
	 * Starts false, so the first handle tap always runs collapse, which builds the animations that
	 * decollapse reuses.
	 */
	private boolean mIsCollapsed;
	private View mView;
	private static final int ANIMATION_DURATION = 750;
	/**
	 * True once mBlogListener is registered on the current blog; set back to false only when no
	 * blog is current.
	 */
	private boolean mIsBlogListenerAttached = false;
	/**
	 * Top margin in pixels, applied to the inflated panel's layout params in buildView.
	 */
	private int mTopMargin = 0;
	private ImageView handle, handleContainer;

	private View.OnClickListener captureListener;

	private Animation mAnimContainerCollapse, mAnimContainerDecollapse;
	private Animation mAnimHandleCollapse, mAnimHandleDecollapse;
	private Animation mAnimHandleContainerCollapse,
			mAnimHandleContainerDecollapse;

	public BlogAcquisitionModule(int topMargin) {
		mTopMargin = topMargin;
		mIsCollapsed = false;

		// Each capture button carries its VIEWID_* tag as an Integer, which this listener unboxes.
		captureListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCapture((Integer) v.getTag());
			}
		};

		// Blog callbacks may arrive off the main thread, so the ones that change views post
		// refresh to it.
		mBlogListener = new TKBlogObject.Listener() {

			@Override
			public void thumbnailVideoReady() {
				UIHelper.runOnMainThread(new Runnable() {

					@Override
					public void run() {
						refresh();
					}
				});
			}

			@Override
			public void thumbnailReady() {
				UIHelper.runOnMainThread(new Runnable() {

					@Override
					public void run() {
						refresh();
					}
				});
			}

			@Override
			public void commentModified() {
				UIHelper.runOnMainThread(new Runnable() {

					@Override
					public void run() {
						refresh();
					}
				});
			}

			@Override
			public void blogVoiceModification() {
				UIHelper.runOnMainThread(new Runnable() {

					@Override
					public void run() {
						refresh();
					}
				});
			}

			@Override
			public void errorProcessingPicture() {
				// The alert is shown only while the module is active; an inactive module drops the
				// error.
				if (isActive) {
					UIHelper.showAlert(
							map.getString(R.string.error),
							map.getString(R.string.error_processing_picture));
				}
			}

			@Override
			public void errorProcessingVideo() {
				if (isActive) {
					UIHelper.showAlert(
							map.getString(R.string.error),
							map.getString(R.string.error_processing_video));
				}
			}
		};

		// Registered once per instance, so refresh follows every change of the current blog.
		BlogObjectAcqManager.addListener(new BlogObjectAcqManager.Listener() {

			@Override
			public void currentBlogChanged() {
				refresh();
			}
		});
	}

	/**
	 * Built from sizes measured at collapse time: initialWidth is the panel width, and size and
	 * height are the handle's.
	 */
	private void initAnimations(int initialWidth, int size, int height) {
		int delta = initialWidth;

		// Slides right by the full panel width; when it ends, the panel is hidden and the handle
		// arrow is flipped.
		TranslateAnimation TranslateCollapse = new TranslateAnimation(0,
				+delta, 0, 0);
		TranslateCollapse.setDuration(ANIMATION_DURATION);

		TranslateCollapse.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mPanel.setVisibility(View.GONE);
				handle.setImageResource(R.drawable.expander_arrow_original_reverse);

			}
		});

		ScaleAnimation scaleCollapse = new ScaleAnimation(1.0f, 1.5f, 1.0f,
				1.5f, size, height / 2);
		scaleCollapse.setDuration(ANIMATION_DURATION);

		// Starts at WIDTH minus the handle's growth under a 1.5x scale and slides back to 0; with
		// a 40px handle it starts at 100 - (60 - 40) = 80.
		TranslateAnimation TranslateDecollapse = new TranslateAnimation(WIDTH
				- ((size * 1.5f) - size), 0, 0, 0);
		TranslateDecollapse.setDuration(ANIMATION_DURATION);

		TranslateDecollapse
				.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						mPanel.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						handle.setImageResource(R.drawable.expander_arrow_original);

					}
				});

		ScaleAnimation scaleDecollapse = new ScaleAnimation(1.0f, 0.66f, 1.0f,
				0.66f, size * 1.5f, height * 1.5f / 2);
		scaleDecollapse.setDuration(ANIMATION_DURATION);

		// Rotates around the handle's own centre, given as a fraction of its size;
		// rotateDecollapse uses the same point in absolute pixels.
		RotateAnimation rotateCollapse = new RotateAnimation(0, 180,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateCollapse.setDuration(ANIMATION_DURATION);

		RotateAnimation rotateDecollapse = new RotateAnimation(0, 180,
				size / 2, height / 2);
		rotateDecollapse.setDuration(ANIMATION_DURATION);

		mAnimContainerCollapse = TranslateCollapse;
		// AnimationSet(true) makes the rotation and the translation share one interpolator, so the
		// handle turns while it slides.
		AnimationSet set1 = new AnimationSet(true);
		set1.addAnimation(rotateCollapse);
		set1.addAnimation(TranslateCollapse);
		mAnimHandleCollapse = set1;
		AnimationSet set2 = new AnimationSet(true);
		set2.addAnimation(TranslateCollapse);
		mAnimHandleContainerCollapse = set2;
		mAnimContainerDecollapse = TranslateDecollapse;
		AnimationSet setB1 = new AnimationSet(true);
		setB1.addAnimation(rotateDecollapse);
		setB1.addAnimation(TranslateDecollapse);
		mAnimHandleDecollapse = setB1;
		AnimationSet setB2 = new AnimationSet(true);
		setB2.addAnimation(TranslateDecollapse);
		mAnimHandleContainerDecollapse = setB2;

	}

	protected void startCapture(int id) {

		int medias = getMediaFromViewId(id);
		// Unknown ids map to -1, and then no activity is started.
		if (medias > 0) {
			Intent i = new Intent(map.getContext(), CaptureActivity.class);
			i.putExtra("media", medias);
			map.getContext().startActivity(i);
		}
	}

	// Maps a capture button id to the media type passed to CaptureActivity
	private int getMediaFromViewId(int id) {
		// For example, a tag of 3 (audio) returns 3, and any id outside 1..4 returns -1.
		int mContentType = -1;
		switch (id) {
		case VIEWID_AUDIO:
			mContentType = 3;
			break;
		case VIEWID_PHOTO:
			mContentType = 1;
			break;
		case VIEWID_VIDEO:
			mContentType = 2;
			break;
		case VIEWID_COMMENT:
			mContentType = 4;
			break;

		default:
			break;
		}
		return mContentType;
	}

	public static BlogAcquisitionModule get(int topMargin) {
		return new BlogAcquisitionModule(topMargin);
	}

	private TKBlogObject.Listener mBlogListener;

	@Override
	public String getModuleName() {
		return "BlogsAcquisitionModule";
	}

	@Override
	public void load() {
		// super.load marks the module active first; buildView must run before refresh, because
		// refresh reads the button fields that buildView assigns.
		super.load();
		buildView();
		refresh();
	}

	private void refresh() {

		// Every call re-reads the current blog and redraws all buttons; nothing is updated
		// incrementally.
		final TKBlogObject blog = BlogObjectAcqManager.getCurrentBlog();
		final Context ctx = this.map.getContext();
		if (blog == null) {
			resetDisplay();
			mIsBlogListenerAttached = false;
		} else {
			// Enable save and clear buttons
			butSave.setEnabled(true);
			butClear.setEnabled(true);

			// Attaches the shared listener once; the flag cleared in the null branch lets the next
			// blog receive it.
			if (mIsBlogListenerAttached == false) {
				blog.addListener(mBlogListener);
				mIsBlogListenerAttached = true;
			}

			// Photo
			if (blog.hasPicture()) {
				butPhoto.setLeftCaptionVisibility(View.VISIBLE);
				butPhoto.setRightCaptionVisibility(View.VISIBLE);

				// The callback scales the thumbnail to the button's inner area, which is its size
				// minus padding on both axes.
				butPhoto.executeOnceSized(new CaptureButton.ModificationCallback() {

					@Override
					public void run(CaptureButton button) {
						butPhoto.getButton().setImageBitmap(
								ImageHelper.scalePictureToFill(
										BlogObjectAcqManager.getCurrentBlog().getPicture()
												.getThumbnail(), 
												button.getWidth() -button.getPaddingLeft()- button.getPaddingRight() , button.getHeight()
												-button.getPaddingTop()-button.getPaddingBottom()));
					}
				});
				butPhoto.getButton().setBackgroundColor(Color.rgb(72, 72, 72));

				// The caption gets the pixel count, width times height: a 4000 x 3000 picture
				// passes 12000000.
				butPhoto.setLeftCaptionText(FileHelper
						.getFormattedResolution(BlogObjectAcqManager.getCurrentBlog().getPicture()
								.getResolution().width()
								* BlogObjectAcqManager.getCurrentBlog().getPicture()
										.getResolution().height()));

				butPhoto.setRightCaptionText(FileHelper
						.getFormattedSize(BlogObjectAcqManager.getCurrentBlog()
								.getPicture().getPictureSize()));
			} else {
				butPhoto.reset();

			}

			// Video
			if (blog.hasVideo()) {
				butVideo.setLeftCaptionVisibility(View.VISIBLE);
				butVideo.setRightCaptionVisibility(View.VISIBLE);
				butVideo.setOverlayVisibility(View.VISIBLE);
				butVideo.executeOnceSized(new CaptureButton.ModificationCallback() {

					@Override
					public void run(CaptureButton button) {

						Bitmap bmp = BlogObjectAcqManager.getCurrentBlog().getVideo()
								.getThumbnail();
						if (bmp != null) {
							button.getButton().setImageBitmap(
									ImageHelper.scalePictureToFill(
											bmp,
											button.getWidth() - button.getPaddingLeft() - button.getPaddingRight(), button.getHeight() - button.getPaddingTop() - button.getPaddingBottom()));
						}
					}
				});
				butVideo.getButton().setBackgroundColor(Color.rgb(72, 72, 72));
				// Length is divided by 1000 before formatting, using integer division: 90500
				// becomes 90.
				butVideo.setLeftCaptionText(FileHelper
						.formatDuration(BlogObjectAcqManager.getCurrentBlog().getVideo()
								.getLength() / 1000L));
				butVideo.setRightCaptionText(FileHelper
						.getFormattedSize(BlogObjectAcqManager.getCurrentBlog()
								.getVideo().getVideoSize()));
			} else {
				butVideo.reset();
			}
			// Audio
			if (blog.hasSound()) {
				butAudio.setLeftCaptionVisibility(View.VISIBLE);
				butAudio.setRightCaptionVisibility(View.VISIBLE);
				butAudio.setOverlayVisibility(View.VISIBLE);
				butAudio.executeOnceSized(new CaptureButton.ModificationCallback() {

					@Override
					public void run(CaptureButton button) {
						button.getButton().setImageBitmap(
								ImageHelper.scalePictureToFill(BitmapFactory
										.decodeResource(ctx.getResources(),
												R.drawable.sound_media), button.getWidth()
												- button.getPaddingLeft()
												- button.getPaddingRight(),
												button.getHeight()
												- button.getPaddingTop()
												- button.getPaddingBottom()));
					}
				});
				butAudio.getButton().setBackgroundColor(Color.rgb(72, 72, 72));

				butAudio.setLeftCaptionText(FileHelper
						.formatDuration(BlogObjectAcqManager.getCurrentBlog().getAudio()
								.getLength() / 1000));
				butAudio.setRightCaptionText(FileHelper
						.getFormattedSize(BlogObjectAcqManager.getCurrentBlog()
								.getAudio().getAudioSize()));
			} else {
				butAudio.reset();
			}
			// Text

			String comment = null;
			// Texts longer than 30 characters are cut to 27 plus three dots, so a 40-character
			// text shows as exactly 30; a text of exactly 30 is kept whole.
			if (blog != null && blog.hasText()) {
				if (BlogObjectAcqManager.getCurrentBlog().getComment().getShortText()
						.length() > 30) {
					comment = BlogObjectAcqManager.getCurrentBlog().getComment()
							.getShortText()
							.substring(0, 27) + "...";
				} else {
					comment = BlogObjectAcqManager.getCurrentBlog().getComment()
							.getShortText();
				}
			}
			// Without text the plain button icon shows; with text the icon is hidden and the
			// caption takes its place.
			if (comment == null) {
				butComment.getButton().setVisibility(View.VISIBLE);
				butComment.setCenterCaptionVisibility(View.GONE);
			} else {
				butComment.getButton().setVisibility(View.GONE);
				butComment.setCenterCaptionVisibility(View.VISIBLE);
				butComment.setCenterCaptionText(comment);
			}
		}
	}

	/**
	 * Returns every button to its empty look and disables save and clear, which need a current
	 * blog.
	 */
	@SuppressLint("NewApi")
	private void resetDisplay() {
		butPhoto.reset();
		butVideo.reset();
		butAudio.reset();
		butComment.reset();
		butSave.setEnabled(false);
		butClear.setEnabled(false);
	}

	@SuppressLint("NewApi")
	private void buildView() {

		final Context ctx = this.map.getContext();
		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the layout params set next decide where it sits in the
		// module host.
		mView = inflater.inflate(R.layout.mapmodule_blogacquisition, null);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.topMargin = mTopMargin;
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mView.setLayoutParams(lp);
		// getModuleHost walks up from the map's view, so setMap must have been called before load.
		getModuleHost().addView(mView);

		mPanel = (FrameLayout) mView.findViewById(R.id.panel);
		butPhoto = (CaptureButton) mView.findViewById(R.id.butCapturePhoto);
		configurateCaptureButton(butPhoto, R.drawable.camera_acq_button_layout,
				VIEWID_PHOTO);
		butPhoto.setLeftCaptionColor(Color.rgb(255, 128, 0));

		butVideo = (CaptureButton) mView.findViewById(R.id.butCaptureVideo);
		configurateCaptureButton(butVideo,
				R.drawable.video_acq_button_layout,
				VIEWID_VIDEO, R.drawable.play_overlay);

		butAudio = (CaptureButton) mView.findViewById(R.id.butCaptureAudio);
		configurateCaptureButton(butAudio,
				R.drawable.audio_acq_button_layout, VIEWID_AUDIO, R.drawable.play_overlay);

		butComment = (CaptureButton) mView
				.findViewById(R.id.butCaptureComment);
		configurateCaptureButton(butComment,
				R.drawable.comment_acq_button_layout, VIEWID_COMMENT);

		butSave = (Button) mView.findViewById(R.id.butSave);
		butClear = (Button) mView.findViewById(R.id.butClear);

		handleContainer = (ImageView) mView.findViewById(R.id.handleContainer);
		handle = (ImageView) mView.findViewById(R.id.handle);

		// The arrow and its container both toggle the panel through this one listener.
		View.OnClickListener handleClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsCollapsed) {
					decollapse();
				} else {
					collapse();
				}
			}
		};

		handleContainer.setOnClickListener(handleClick);
		handle.setOnClickListener(handleClick);

		butClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// Clearing asks for confirmation first; the negative button only closes the
				// dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setMessage("Are you sure you want to clear this Blog?")
						.setTitle("Confirmation");
				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								BlogObjectAcqManager.clearCurrentBlog();
							}
						});
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				builder.show();
			}
		});

		butSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BlogObjectAcqManager.saveCurrentBlog();
			}
		});
	}

	protected void collapse() {
		// The animations are rebuilt from the current measurements on every collapse.
		initAnimations(mPanel.getWidth(), handle.getWidth(), handle.getHeight());
		mPanel.startAnimation(mAnimContainerCollapse);
		handle.startAnimation(mAnimHandleCollapse);
		handleContainer.startAnimation(mAnimHandleContainerCollapse);
		mIsCollapsed = true;
	}

	protected void decollapse() {
		// Reuses the animations built by the previous collapse; the handle listener calls this
		// only after a collapse has run.
		mPanel.startAnimation(mAnimContainerDecollapse);
		handle.startAnimation(mAnimHandleDecollapse);
		handleContainer.startAnimation(mAnimHandleContainerDecollapse);
		mIsCollapsed = false;
	}

	/**
	 * Sets the icon and the tag and hooks up captureListener; the overload below also adds an
	 * overlay image, which video and audio use.
	 */
	private void configurateCaptureButton(CaptureButton but, int backgroundRes,
			int viewId) {
		but.setImageResource(backgroundRes);
		but.setTag(viewId);
		but.setOnClickListener(captureListener);
	}

	private void configurateCaptureButton(CaptureButton but, int backgroundRes,
			int viewId, int backgroundImageRes) {
		configurateCaptureButton(but, backgroundRes, viewId);
		but.setOverlayImageId(backgroundImageRes);
	}

}
