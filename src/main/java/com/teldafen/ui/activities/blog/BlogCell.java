/*
 * A list cell that shows one TKBlogObject: picture, video and audio thumbnails with sizes and
 * lengths, comment text, a transfer-status dot, a no-GPS marker, the date and a swipe-revealed
 * delete button. bind fills every part from the blog and installs click handlers that forward taps
 * to each registered Listener while holding a lock on the listener list. bind and setDeletable
 * hide the delete button. onCellSwipedLeft shows it when the cell is deletable and the blog is not
 * marked, and taps, right swipes or its own press hide it again. Status bitmaps are decoded once
 * per drawable id and kept in a static map shared by all cells.
 */
package com.teldafen.ui.activities.blog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldafen.TKApp;
import com.teldafen.activities.UIHelper;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.blog.BlogObjectManager;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.utils.FileHelper;
import com.teldafen.utils.ImageHelper;
import com.teldafen.utils.ObjectHelper;
import com.trekea.androidapp.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BlogCell extends RelativeLayout {

	public interface Listener {
		public abstract void pictureClicked();
		public abstract void videoClicked();
		public abstract void commentClicked();
		public abstract void audioClicked();
	}

	/**
	 * The same listener can be added twice and then receives each callback twice.
	 */
	public void addListener(Listener l){
		synchronized (listeners) {
			this.listeners.add(l);
		}
	}

	/**
	 * ArrayList.remove drops only the first matching entry.
	 */
	public void removeListener(Listener l){
		synchronized (listeners) {
			this.listeners.remove(l);
		}
	}

	/**
	 * Every add, remove and notification synchronizes on this list, so callbacks run while the
	 * lock is held.
	 */
	private ArrayList<Listener> listeners;

	private ImageView pictureView = null;
	private ImageView videoView = null;
	private ImageView audioView = null;
	private TextView textView = null;
	private TextView audioLength = null;
	private TextView videoLength = null;
	private TextView pictureResolution = null;
	private TextView pictureSize = null;
	private TextView videoSize = null;
	private TextView audioSize = null;
	private ImageView statusView = null;
	private ImageView noGPSView = null;
	private TextView date = null;
	private RelativeLayout pictureContainer = null;
	private RelativeLayout videoContainer = null;
	private RelativeLayout audioContainer = null;
	private Button deleteBtn = null;
	/**
	 * Gates both the swipe reveal and the delete action in bind.
	 */
	private boolean deletable = false;

	private TKBlogObject blog = null;

	/*HashMap for color circles*/
	@SuppressLint("UseSparseArrays")
	private static HashMap<Integer, Bitmap> circles = new HashMap<Integer, Bitmap>();

	public BlogCell(Context context) {
		super(context);
		initComponent(context);
	}

	public BlogCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		initComponent(context);
	}

	/**
	 * Changing the flag also hides an open delete button.
	 */
	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
		updateDeleteButton();
	}

	private void initComponent(Context context){
		listeners = new ArrayList<Listener>();
		// Passing this as root attaches the blog_cell layout's views directly inside this
		// RelativeLayout.
		View blogView = inflate(context, R.layout.blog_cell, this);

		pictureContainer = (RelativeLayout)blogView.findViewById(R.id.blogPictureContainer);
		pictureView = (ImageButton)blogView.findViewById(R.id.blogPicture);
		pictureResolution = (TextView)blogView.findViewById(R.id.blogPictureResolution);
		pictureSize = (TextView)blogView.findViewById(R.id.blogPictureSize);

		videoContainer = (RelativeLayout)blogView.findViewById(R.id.blogVideoContainer);
		videoView = (ImageButton)blogView.findViewById(R.id.blogVideo);
		videoLength = (TextView)blogView.findViewById(R.id.blogVideoLength);
		videoSize = (TextView)blogView.findViewById(R.id.blogVideoSize);

		audioContainer = (RelativeLayout)blogView.findViewById(R.id.blogAudioContainer);
		audioView = (ImageButton)blogView.findViewById(R.id.blogAudio);
		audioLength = (TextView)blogView.findViewById(R.id.blogAudioLength);
		audioSize = (TextView)blogView.findViewById(R.id.blogAudioSize);

		textView = (TextView)blogView.findViewById(R.id.blogComment);

		statusView = (ImageView)blogView.findViewById(R.id.blogStatus);
		noGPSView = (ImageView)blogView.findViewById(R.id.blogNoGPS);
		date = (TextView)blogView.findViewById(R.id.blogDate);
		deleteBtn = (Button)blogView.findViewById(R.id.deleteBlogImg);
	}

	public TKBlogObject getBlog() {
		return blog;
	}

	/**
	 * Each section's visibility is set from the blog's flags, so content left from an earlier bind
	 * stays hidden when the new blog lacks that part. Listener callbacks carry no argument;
	 * receivers read the bound object through getBlog().
	 */
	public void bind(final TKBlogObject blog) {
		this.blog = blog;

		pictureContainer.setVisibility(blog.hasPicture() ? View.VISIBLE : View.GONE);
		if(blog.hasPicture()){
			pictureView.setImageBitmap(blog.getPicture().getThumbnail());
			pictureView.setAdjustViewBounds(true);
			pictureView.setMaxHeight(ImageHelper.getThumbnailMaxSize());
			pictureView.setMaxWidth(ImageHelper.getThumbnailMaxSize());
			pictureView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					synchronized (listeners) {
						for(Listener l : listeners)
							l.pictureClicked();
					}
				}
			});
			// Passes the pixel count, e.g. 4000 by 3000 gives 12000000.
			pictureResolution.setText(FileHelper.getFormattedResolution(blog.getPicture().getResolution().width()*blog.getPicture().getResolution().height()));
			pictureSize.setText(FileHelper.getFormattedSize(blog.getPicture().getPictureSize()));
		}

		videoContainer.setVisibility(blog.hasVideo() ? View.VISIBLE : View.GONE);
		if(blog.hasVideo()){
			videoView.setImageBitmap(blog.getVideo().getThumbnail());
			videoView.setAdjustViewBounds(true);
			videoView.setMaxHeight(ImageHelper.getThumbnailMaxSize());
			videoView.setMaxWidth(ImageHelper.getThumbnailMaxSize());
			videoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					synchronized (listeners) {
						for(Listener l : listeners)
							l.videoClicked();
					}
				}
			});
			// Length is divided by 1000 before formatting; the same is done for audio below.
			videoLength.setText(FileHelper.formatDuration(blog.getVideo().getLength()/1000));
			videoSize.setText(FileHelper.getFormattedSize(blog.getVideo().getVideoSize()));
		}

		audioContainer.setVisibility(blog.hasSound() ? View.VISIBLE : View.GONE);
		if(blog.hasSound()){
			// Unlike the status circles, this drawable is decoded again on every bind.
			audioView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.sound_media));
			audioView.setAdjustViewBounds(true);
			audioView.setMaxHeight(ImageHelper.getThumbnailMaxSize());
			audioView.setMaxWidth(ImageHelper.getThumbnailMaxSize());
			audioView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					synchronized (listeners) {
						for(Listener l : listeners)
							l.audioClicked();
					}
				}
			});
			audioLength.setText(FileHelper.formatDuration(blog.getAudio().getLength()/1000));
			audioSize.setText(FileHelper.getFormattedSize(blog.getAudio().getAudioSize()));
		}

		textView.setVisibility(blog.hasText() ? View.VISIBLE : View.GONE);
		if(blog.hasText()){
			textView.setText(blog.getComment().getShortText());
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					synchronized (listeners) {
						for(Listener l : listeners)
							l.commentClicked();
					}
				}
			});
		}


		// A blog marked for deletion shows red whatever its transfer state, the same colour as
		// FAILED_STATE.
		if (blog.isMarkedForDelete()){
			statusView.setImageBitmap(getCircle(R.drawable.object_status_red));
		}
		else{
			switch (blog.getTransferState()) {
			case TKBlogObject.SENT_STATE:
				statusView.setImageBitmap(getCircle(R.drawable.object_status_green));
				break;
			case TKBlogObject.FAILED_STATE:
				statusView.setImageBitmap(getCircle(R.drawable.object_status_red));
				break;
			case TKBlogObject.NO_GPS_STATE:
				statusView.setImageBitmap(getCircle(R.drawable.object_status_blue));
				break;
			case TKBlogObject.WAITING_STATE:
				statusView.setImageBitmap(getCircle(R.drawable.object_status_yellow));
				break;
			case TKBlogObject.SENDING_STATE:
				statusView.setImageBitmap(getCircle(R.drawable.object_status_orange));
				break;
			// Any state not listed falls back to white.
			default:
				statusView.setImageBitmap(getCircle(R.drawable.object_status_white));
			}
		}


		// The dot is 20 dp with a location and 16 dp without, next to the no-GPS icon;
		// applyDimension converts dp to pixels, e.g. 40 and 32 px at a density of 2.0.
		ViewGroup.LayoutParams params = statusView.getLayoutParams();
		if(blog.hasLocation()){
			params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, getResources().getDisplayMetrics());
			params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, getResources().getDisplayMetrics());
			noGPSView.setVisibility(View.GONE);
		}
		else{
			params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics());
			params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics());
			noGPSView.setVisibility(View.VISIBLE);
		}

		// Setting the params again applies the changed size.
		statusView.setLayoutParams(params);

		date.setText(ObjectHelper.getSubmissionTimeStamp(blog.getAbscissa()));

		updateDeleteButton();

		// When deletable, a sent blog, or any blog in offline mode, is marked once; an unsent blog
		// in online mode only raises an alert. The button is hidden in both cases, and on a cell
		// that is not deletable a press just hides it.
		deleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(deletable){
					if((blog.getTransferState() == TKBlogObject.SENT_STATE) || (!SettingsUtils.isOnlineMode())){
						if(!blog.isMarkedForDelete()){
							BlogObjectManager.markBlogObjectForDelete(blog);
						}
					}
					else{
						UIHelper.showAlert(getContext().getString(R.string.blog_deletion_title), getContext().getString(R.string.blog_deletion_unsynced));
					}
					UIHelper.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							deleteBtn.setVisibility(View.GONE);
						}
					});
				}
				else{
					/*Collapse cells*/
					shouldHideDeleteButton();
				}
			}
		});
	}

	private void updateDeleteButton(){
		// Returns early when the layout yields no delete button.
		if(deleteBtn == null){
			return;
		}
		shouldHideDeleteButton();
	}

	/**
	 * Any tap on the cell closes an open delete button.
	 */
	public void onCellClicked(int position){
		shouldHideDeleteButton();
	}

	/**
	 * A left swipe on an open button only closes it; the next one opens it again. Requires bind to
	 * have been called, since blog is read.
	 */
	public void onCellSwipedLeft(){
		if(shouldHideDeleteButton())
			return;

		if(!blog.isMarkedForDelete() && deletable){
			UIHelper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					deleteBtn.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	public void onCellSwipedRight(){
		shouldHideDeleteButton();
	}

	/**
	 * Try to hide the delete button
	 * @return true if the delete button was hidden
	 */
	public boolean shouldHideDeleteButton() {
		// The result reflects visibility when called; the hiding itself goes through
		// UIHelper.runOnMainThread.
		boolean shouldHide = deleteBtn.getVisibility() != View.GONE;
		if(shouldHide) UIHelper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				deleteBtn.setVisibility(View.GONE);
			}
		});
		return shouldHide;
	}

	/*Returns & save a colored circle*/
	public static Bitmap getCircle(int val){

		// Keyed by drawable id and decoded with the application context's resources, so entries
		// outlive any single cell.
		Bitmap res = circles.get(new Integer(val));

		if(res == null){
			res = BitmapFactory.decodeResource(TKApp.getCtx().getResources(), val);
			circles.put(new Integer(val), res);
		}

		return res;
	}
}
