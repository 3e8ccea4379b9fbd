/*
 * Blog entry of a published trip whose media lives in files. Each file getter resolves its path
 * once from the trip and the entry's abscissa through PublishedTripDataManager and caches it; the
 * load overrides decode those files as bitmaps or return them directly, and
 * checkDownloadedFilesStatus refreshes availability flags by checking which files exist on disk.
 */
package com.teldafen.models.roulette;

import android.graphics.Bitmap;

import com.teldafen.init.UIInitializer;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.utils.BitmapLoader;
import com.teldafen.utils.ImageHelper;

import java.io.File;

public class PublishedBlogObject extends TKBlogObject
{
	private PublishedTrip trip;

	private boolean mVidTbThere = false;
	private boolean mVidThere = false;
	private boolean mAudioThere = false;
	private boolean mPicTbThere = false;
	private boolean mPicThere = false;
	
	private File mVideoThumbnailFile;
	private File mVideoFile;
	private File mPictureThumbnailFile;
	private File mPictureFile;
	private File mAudioFile;
	
	public PublishedBlogObject(PublishedTrip trip)
	{	this.trip = trip;
	}
	
	/**
	 * Thumbnail flags only go from false to true, so each thumbnail event fires at most once while
	 * fireEvent is set; the video, audio and picture flags are recomputed on every call and drop
	 * back to false if a file disappears.
	 */
	public void checkDownloadedFilesStatus(boolean fireEvent)
	{	if(!mVidTbThere && hasVideo() && getVideoThumbnailFile().exists()) 
		{	mVidTbThere = true;
			if(fireEvent) fireDownloadEvent(EVENT_DL__NEW_TH_VID);
		}
		if(!mPicTbThere && hasPicture() && getPictureThumbnailFile().exists()) 
		{	mPicTbThere = true;
			if(fireEvent) fireDownloadEvent(EVENT_DL__NEW_TH_PIC);
		}
		mVidThere = hasVideo() && getVideoFile().exists();
		mAudioThere = hasSound() && getAudioFile().exists();
		mPicThere = hasPicture() && getPictureFile().exists();
	}
	
	/**
	 * The clone shares the trip and takes state through copy(); this class's flags and cached
	 * files start fresh and are resolved again on first use.
	 */
	public PublishedBlogObject clone()
	{	PublishedBlogObject res = new PublishedBlogObject(trip);
		res.copy(this);
		return(res);
	}
	
	/**
	 * Resolved on the first call and cached; a later change to the abscissa does not change the
	 * returned file.
	 */
	public File getVideoThumbnailFile()
	{	if(mVideoThumbnailFile==null)
		{	mVideoThumbnailFile = PublishedTripDataManager.getBinaryFile(trip, "ThVideo", getAbscissa());
		}
		return(mVideoThumbnailFile);
	}
	
	public File getVideoFile()
	{	if(mVideoFile==null)
		{	mVideoFile = PublishedTripDataManager.getBinaryFile(trip, "Video", getAbscissa());
		}
		return(mVideoFile);
	}
	
	public File getPictureThumbnailFile()
	{	if(mPictureThumbnailFile==null)
		{	mPictureThumbnailFile = PublishedTripDataManager.getBinaryFile(trip, "ThPicture", getAbscissa());
		}
		return(mPictureThumbnailFile);
	}

	public File getPictureFile()
	{	if(mPictureFile==null)
		{	mPictureFile = PublishedTripDataManager.getBinaryFile(trip, "Picture", getAbscissa());
		}
		return(mPictureFile);
	}
	
	public File getAudioFile()
	{	if(mAudioFile==null)
		{	mAudioFile = PublishedTripDataManager.getBinaryFile(trip, "Audio", getAbscissa());
		}
		return(mAudioFile);
	}
	@Override
	protected Bitmap loadPictureThumbnail()
	{	File file = getPictureThumbnailFile();
		// Thumbnails are decoded within the thumbnail max size in both dimensions, while full
		// pictures are bounded by the screen size instead.
		return BitmapLoader.loadBitmap(file.getAbsolutePath(), ImageHelper.getThumbnailMaxSize(), ImageHelper.getThumbnailMaxSize());
	}

	@Override
	protected Bitmap loadVideoThumbnail()
	{	File file = getVideoThumbnailFile();
		return BitmapLoader.loadBitmap(file.getAbsolutePath(), ImageHelper.getThumbnailMaxSize(), ImageHelper.getThumbnailMaxSize());
	}
	
	@Override
	protected Bitmap loadPicture()
	{	File file = getPictureFile();
		return BitmapLoader.loadBitmap(file.getAbsolutePath(), UIInitializer.getScreenWidth(), UIInitializer.getScreenHeight());
	}

	@Override
	protected File loadVideo(){
		// Video and audio are handed back as files rather than decoded.
		return(getVideoFile());
	}

	@Override
	protected File loadAudio(){
		return(getAudioFile());
	}
}
