/*
 * Launches one recorder for the current blog and hands what it produced back to
 * BlogObjectAcqManager. The media kind comes from the launching intent. A photo is taken by the
 * camera app into a new MediaStore image row. A video is recorded by the system recorder or by
 * CameraActivity, audio by AudioRecordingActivity, and a comment is typed in a CommentCapture view
 * placed over this activity. onActivityResult copies photo and native-video output into the temp
 * files BlogObjectAcqManager names, matches HeadingRecorder data to the capture, and finishes. On
 * a non-OK result, headings are cleared and ensureNotEmptyBlog and stopBlogAcquisition run before
 * finishing. VideoProperties carries a video's start date, duration and resolution, and
 * round-trips them through a semicolon-separated string.
 */
package com.teldafen.activities.extern;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.LinearLayout;

import com.teldafen.activities.UIHelper;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.acq.HeadingRecorder;
import com.teldafen.models.blog.BlogObjectAcqManager;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.ui.activities.TKActivity;
import com.teldafen.ui.activities.blog.AudioRecordingActivity;
import com.teldafen.ui.views.blog.CommentCapture;
import com.teldafen.utils.AudioHelper;
import com.teldafen.utils.FileHelper;
import com.teldafen.utils.StringUtils;
import com.teldafen.utils.VideoHelper;
import com.zaldedor.library.ZaldeDor;
import com.trekea.androidapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.acra.ACRA;

/**
 * mHoldingImage is set in startCameraIntent and read back in onActivityResult, so a photo result
 * can only be handled by the same instance that launched the camera.
 */
public class CaptureActivity extends TKActivity
{
	/**
	 * These are the values expected under EXTRA_MEDIA. A missing extra reads as -1 and, like any
	 * other unknown value, makes onCreate finish at once.
	 */
	public static final int MEDIA_PHOTO = 1;
	public static final int MEDIA_VIDEO = 2;
	public static final int MEDIA_AUDIO = 3;
	public static final int MEDIA_COMMENT = 4;

	public static final String EXTRA_MEDIA = "media";
	public static final String EXTRA_IMAGE = "img";
	public static final String EXTRA_TEMP_FILE_NAME = "tempFileName";
	/**
	 * A recorder that returns a non-OK result may put a message under EXTRA_ERROR and a flag under
	 * EXTRA_IS_FATAL_ERROR. onActivityResult shows the message and, for the custom video recorder,
	 * uses the flag to switch to the native one.
	 */
	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_IS_FATAL_ERROR = "fatalError";

	/**
	 * These request codes (1, 3, 5) are the only ones onActivityResult handles. Any other code
	 * reaches its default branch and only logs.
	 */
	private static final int CAPTURE_VIDEO_RECORD_REQUEST = 1;
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 3;
	private final int ACTIVITY_VOICE_RECORDER = 5;

	/**
	 * Holds the string form of the MediaStore uri the camera is told to write to.
	 */
	private String mHoldingImage;
	// Recording blogs -------------------------------------------------------------------------------------------------
	private CommentCapture commentCapture;

	@Override
	protected boolean isUIActivity()
	{
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		TKBlogObject blog = BlogObjectAcqManager.getCurrentBlog();
		
		// Each media branch launches its recorder only when there is no current blog or the blog
		// lacks that kind of media. Otherwise the activity finishes without starting acquisition.
		switch (extras.getInt(EXTRA_MEDIA, -1))
		{
		case MEDIA_PHOTO:
			if (blog == null || !blog.hasPicture())
			{
				// Acquisition starts before the recorder is launched. abandonCapture and the
				// non-OK branch of onActivityResult end it again with stopBlogAcquisition.
				BlogObjectAcqManager.startBlogAcquisition();
				startCameraIntent();
			}
			else
			{
				finish();
			}
			break;
		case MEDIA_VIDEO:
			if (blog == null || !blog.hasVideo())
			{
				BlogObjectAcqManager.startBlogAcquisition();
				startVideoIntent();
			}
			else
			{
				finish();
			}
			break;
		case MEDIA_AUDIO:
			if (blog == null || !blog.hasSound())
			{
				BlogObjectAcqManager.startBlogAcquisition();
				startAudioRecorder();
			}
			else
			{
				finish();
			}
			break;
		case MEDIA_COMMENT:
			if (blog == null || !blog.hasText())
			{
				BlogObjectAcqManager.startBlogAcquisition();
				startComment();
			}
			else
			{
				finish();
			}
			break;
		default:
			finish();
		}
	}
	
	// Comments ----------------------------------------------------------------------------------------------------------------------------
	private void startComment() {
		// The comment editor is a view inside this activity, not a started activity, so it never
		// reaches onActivityResult. Closing it is the only thing that finishes the activity.
		commentCapture = new CommentCapture(this);
		commentCapture.setOnCloseListener(new CommentCapture.OnCloseListener() {
			public void onClose() {
				finish();
			}
		});

		// The editor fills the window, less a 20-pixel margin on each side. LayoutParams margins
		// are raw pixels.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lp.topMargin = 20;
		lp.leftMargin = 20;
		lp.bottomMargin = 20;
		lp.rightMargin = 20;
		addContentView(commentCapture, lp);
		commentCapture.openTextEdit(true);
	}
	

	// Picture blogs --------------------------------------------------------------------------------------------------
	private void startCameraIntent() {
		try {
			Log.i("BLOGS", "Picture quality is " + SettingsUtils.getPictureQuality());

			// Inserting empty ContentValues creates a new image row and returns its uri, which the
			// camera fills through EXTRA_OUTPUT. If the insert returns null, uri.toString()
			// throws, and the Throwable catch abandons the capture.
			Uri uri =
				getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
	
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			mHoldingImage = uri.toString();
			Bundle b = new Bundle();
			b.putParcelable(MediaStore.EXTRA_OUTPUT, uri);
			b.putBoolean("return-data", true);
			intent.putExtras(b);
			
			// Headings are recorded from just before the camera opens. The photo branch of
			// onActivityResult then picks the heading at the picture's EXIF time.
			HeadingRecorder.start();
			startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		}
		catch (Throwable e)
		{
			Log.e("BLOG", "Error Starting Camera", e);
			abandonCapture();
		}
	}

	/** A recorder that could not start leaves nothing running: headings, acquisition and this screen end. */
	private void abandonCapture() {
		// The order matches the non-OK branch of onActivityResult: headings are stopped and
		// discarded, then the blog is checked with ensureNotEmptyBlog before acquisition stops.
		HeadingRecorder.stop();
		HeadingRecorder.clear();
		BlogObjectAcqManager.ensureNotEmptyBlog();
		BlogObjectAcqManager.stopBlogAcquisition();
		finish();
	}

	


	// Video blogs ----------------------------------------------------------------------------------------------------------------------
	
	private void startVideoIntent() {
		// The size notice appears only while its setting is on. Both buttons go on to record, but
		// "do not show anymore" turns the setting off first, so later calls record directly.
		if (SettingsUtils.showVideoSizeLimit())
		{
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			// The __SIZE__ placeholder in the resource text is replaced with VideoHelper's maximum
			// size, formatted by FileHelper.
			String message = getString(R.string.max_video_size_message).replaceAll("__SIZE__", FileHelper.getFormattedSize(VideoHelper.getMaximumSize()));
			alertBuilder.setTitle(R.string.max_video_size_title).setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
					doStartVideoIntent();
				}
			}).setNeutralButton(R.string.do_not_show_anymore, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
					SettingsUtils.setShowVideoSizeLimit(false);
					doStartVideoIntent();
				}
			});
			alertBuilder.show();
		}
		else
		{
			doStartVideoIntent();
		}	
	}
	
	private void doStartVideoIntent() {
		try {
			Log.i("CAPTURE", "Video quality is " + SettingsUtils.getVideoQuality());
			// Headings start before either recorder is chosen, so both video paths are covered.
			// onActivityResult stops them.
			HeadingRecorder.start();
			// The system recorder gets duration, quality and size limits as MediaStore extras and
			// returns the video as a uri in the result. CameraActivity instead writes straight to
			// the temp video file and returns startDate, duration, width and height extras.
			boolean nativeApp = SettingsUtils.useNativeVideoRecorder();
			if (nativeApp) {
				Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, VideoHelper.getMaxRecordingTime());
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, VideoHelper.getVideoIntegerQuality());
				intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, VideoHelper.getMaximumSize());
				startActivityForResult(intent, CAPTURE_VIDEO_RECORD_REQUEST);
			} else {
				Intent intent = new Intent(this, CameraActivity.class);
				intent.putExtra("fileName", BlogObjectAcqManager.getVideoTempFileName());
				intent.putExtra("maxSize", VideoHelper.getMaximumSize());
				intent.putExtra("quality", SettingsUtils.getVideoQuality());
				startActivityForResult(intent, CAPTURE_VIDEO_RECORD_REQUEST);
			}
		} catch (Throwable e) {
			Log.e("CAPTURE", "Error starting Video recorder", e);
			abandonCapture();
		}
	}


	// Audio blogs ----------------------------------------------------------------------------------------------------------
	
	private void startAudioRecorder() {
		if (SettingsUtils.showAudioSizeLimit())
		{
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			String message = getString(R.string.max_audio_size_message).replaceAll("__SIZE__", FileHelper.getFormattedSize(AudioHelper.getMaximumSize()));
			alertBuilder.setTitle(R.string.max_audio_size_title).setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
					doStartAudioRecorder();
				}
			}).setNeutralButton(R.string.do_not_show_anymore, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
					SettingsUtils.setShowAudioSizeLimit(false);
					doStartAudioRecorder();
				}
			});
			alertBuilder.show();
		}
		else
		{
			doStartAudioRecorder();
		}
	}

	/**
	 * Audio records no headings. AudioRecordingActivity writes to the temp audio file, and the
	 * result branch reads that file back.
	 */
	private void doStartAudioRecorder() {
		Log.i("BLOGS", "Audio quality is " + SettingsUtils.getAudioQuality());
		Intent intent = new Intent(this, AudioRecordingActivity.class);
		intent.putExtra("filename", BlogObjectAcqManager.getAudioTempFileName());
		startActivityForResult(intent, ACTIVITY_VOICE_RECORDER);
	}
	
	
	// Activity result - handle captured items properly ---------------------------------------------------------------------------------------
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Headings stop on every result, whatever the request or outcome.
    	HeadingRecorder.stop();
    	
    	if (resultCode != RESULT_OK)
    	{
    		HeadingRecorder.clear();
    		Log.w("CaptureActivity", "Capture activity " + requestCode + " ended with error : " + resultCode);
    		BlogObjectAcqManager.ensureNotEmptyBlog();
    		BlogObjectAcqManager.stopBlogAcquisition();
    		// data can be null, for instance on a plain cancel. Then no error alert is shown and
    		// the activity just finishes.
    		if (data != null)
    		{
    			String error = data.getStringExtra(EXTRA_ERROR);
    			boolean isFatalError = data.getBooleanExtra(EXTRA_IS_FATAL_ERROR, false);
    			switch (requestCode)
    			{
    				case CAPTURE_VIDEO_RECORD_REQUEST :
    					// A fatal error from the custom recorder is reported through ACRA without
    					// ending the app, and the setting is flipped so the next video uses the
    					// system recorder. The note appended to the error tells the user about the
    					// switch.
    					if (isFatalError && !SettingsUtils.useNativeVideoRecorder())
    					{
    						ACRA.getErrorReporter().handleException(new Exception("Custom video recorder unsupported device"), false);
    						SettingsUtils.setUseNativeVideoRecorder(true);
    						error += "\n\n" + getString(R.string.video_switch_to_native);
    					}
    				break;
    			}
    			if (!StringUtils.isEmptyString(error))
    			{
    				UIHelper.showAlert(getString(R.string.error), error);
    			}
    		}
    		finish();
    		return;
    	}
    	Log.w("CaptureActivity", "Capture Activity " + requestCode + " ended");

        Bitmap bmp = null;
        switch (requestCode) 
        {
            case CAPTURE_VIDEO_RECORD_REQUEST:
                try 
                {
                	HeadingRecorder.stop();
                	Uri uri;
                	// Both recorders end up in this same temp file: the custom one writes it
                	// directly, and the native path copies into it below.
                	File videoFile = new File(BlogObjectAcqManager.getVideoTempFileName());
                	VideoProperties vp;
                	if (SettingsUtils.useNativeVideoRecorder())
                	{
                		// Copy the recorded video into the temporary video file
                		uri = data.getData();
                		vp = VideoProperties.fromUri(getContentResolver(), uri);
                		InputStream inputStream = getContentResolver().openInputStream(uri);
                		// A missing file gets its parent directories and the file created first.
                		// The copy then moves 1024-byte chunks until read returns -1.
                		if (!videoFile.exists())
                		{
	                		videoFile.getParentFile().mkdirs();
	                		videoFile.createNewFile();
                		}
                		FileOutputStream output = new FileOutputStream(videoFile);
    			        byte[] buffer = new byte[1024];
    			        for (int read = inputStream.read(buffer); read >= 0; read = inputStream.read(buffer))
    		            	output.write(buffer, 0, read);
    			        output.close();
    			        inputStream.close();
    			        // An oversized video only raises an alert. The break skips setCurrentVideo
    			        // and saveHeadings, but headings are still cleared and the activity
    			        // finishes; acquisition is not stopped here.
    			        if (videoFile.length() > VideoHelper.getMaximumSize())
    			        {
    			        	UIHelper.showAlert(getString(R.string.video_size_exceeded_title), 
    			        			getString(R.string.video_size_exceeded_message).replaceAll("__MAX__", 
    			        			FileHelper.getFormattedSize(VideoHelper.getMaximumSize())).replaceAll(
    			        			"__CURRENT__", FileHelper.getFormattedSize(videoFile.length())));
    			        	break;
    			        }
                	}
                	else
                	{
                		// Extras missing from the custom recorder's result default to 0. For
                		// example, no width or height gives a Rect(0, 0, 0, 0).
                		double startDate = data.getDoubleExtra("startDate", 0);
                		int duration = data.getIntExtra("duration", 0);
                		int width = data.getIntExtra("width", 0);
                		int height = data.getIntExtra("height", 0);
                		Log.i("VIDEO", "Video taken : " + ZaldeDor.abscissaToDate(startDate) + ", " + duration + ", " + width + "x" + height);
                		vp = new VideoProperties(startDate, duration, new Rect(0, 0, width, height));
                	}
                	// Video keeps the whole heading recording via saveHeadings. The photo branch
                	// keeps only the heading at one instant.
                	BlogObjectAcqManager.setCurrentVideo(videoFile, vp);
                	HeadingRecorder.saveHeadings();
                }
                catch (Throwable e)
                {
                	Log.e("BLOG", "Error while getting acquired video", e);
                	BlogObjectAcqManager.ensureNotEmptyBlog();
                	BlogObjectAcqManager.stopBlogAcquisition();
                	UIHelper.showAlert(getString(R.string.error), e.toString());
                }
                HeadingRecorder.clear();
                break;

            case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
                try {
                	// This reparses the uri saved in startCameraIntent.
                	Uri uri = Uri.parse(mHoldingImage);
                        // Copy the captured picture into the temporary picture file
                        InputStream inputStream = getContentResolver().openInputStream(uri);
                        File pictureFile = new File(BlogObjectAcqManager.getPictureTempFileName());
                		if (!pictureFile.exists())
                		{
                			pictureFile.getParentFile().mkdirs();
                			pictureFile.createNewFile();
                		}
                        FileOutputStream output = new FileOutputStream(pictureFile);
        			    byte[] buffer = new byte[1024];
        			    for (int read = inputStream.read(buffer); read >= 0; read = inputStream.read(buffer))
        		            	output.write(buffer, 0, read);
        			    output.close();
        			    inputStream.close();
                    
                    // EXIF is read from the copied temp file. Its DateTime value is in the EXIF
                    // "yyyy:MM:dd HH:mm:ss" form, which carries no zone, so it is parsed in the
                    // device's default zone. A missing tag makes parse throw, and the catch shows
                    // the error.
                    ExifInterface exif = new ExifInterface(BlogObjectAcqManager.getPictureTempFileName());
                    String date = exif.getAttribute(ExifInterface.TAG_DATETIME);
                    SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    format.setTimeZone(TimeZone.getDefault());
                    // The EXIF time is converted to the same ZaldeDor abscissa that
                    // HeadingRecorder.getHeadingAt and saveHeadingAt take. This lets the saved
                    // heading match the moment the shutter fired.
                    double abcissa = ZaldeDor.dateToAbscissa(format.parse(date));
                    Log.w("CAPTURE", "Picture loaded : exif timestamp=" + date 
			        			+ " abs=" + abcissa + " Heading=" + HeadingRecorder.getHeadingAt(abcissa));
                    HeadingRecorder.saveHeadingAt(abcissa);
                    HeadingRecorder.clear();
                    
                    BlogObjectAcqManager.setCurrentPicture(bmp, exif);  
                } catch (Exception e) {	
                	Log.e("CAPTURE", "Error while getting Acquired picture", e);
                	HeadingRecorder.clear();
                	BlogObjectAcqManager.ensureNotEmptyBlog();
                	BlogObjectAcqManager.stopBlogAcquisition();
                	UIHelper.showAlert(getString(R.string.error), e.toString());
                }
                break;
            
            case ACTIVITY_VOICE_RECORDER : 
            {
            	// An audio file over AudioHelper's maximum gets only an alert. The break skips
            	// setCurrentAudio, and the activity still finishes afterwards.
            	File audioFile = new File(BlogObjectAcqManager.getAudioTempFileName());
            	if (audioFile.length() > AudioHelper.getMaximumSize())
            	{
            		UIHelper.showAlert(getString(R.string.audio_size_exceeded_title), 
        			        			getString(R.string.audio_size_exceeded_message).replaceAll("__MAX__", 
        			        			FileHelper.getFormattedSize(AudioHelper.getMaximumSize())).replaceAll(
        			        			"__CURRENT__", FileHelper.getFormattedSize(audioFile.length())));
            		break;
            	}
            	int duration = -1;
            	// The duration is asked of the content resolver for the file's uri. A null cursor
            	// leaves duration at -1, which is what setCurrentAudio receives when it is
            	// unknown.
            	Cursor cursor = getContentResolver().query(Uri.fromFile(audioFile), new String[] {MediaStore.MediaColumns.DURATION},
            		      null, null, MediaStore.MediaColumns.DISPLAY_NAME);
            	if (cursor != null)
            	{
            	    try {
            	        cursor.moveToFirst();
            	        duration = Integer.parseInt(cursor.getString(0));
            	    } finally {
            	        cursor.close();
            	    }
            	    Log.i("AUDIO", "Audio duration is " + duration);
            	}
            	else
            	{
            		Log.i("AUDIO", "Could not get audio duration for file " + audioFile.getPath());
            	}
                BlogObjectAcqManager.setCurrentAudio(audioFile, duration);
                break;
            }
            default:
            	Log.w("CaptureActivity", "Camera Intent error = " + resultCode);
            	break;
        }
        finish();
    }
    
    /**
     * A start date or duration of -1 means unknown, and so does a null resolution. The resolution
     * is stored as Rect(0, 0, width, height), so right is the width and bottom is the height.
     */
    public static class VideoProperties
    {
    	private double startDate;
    	private int duration;
    	private Rect resolution;
    	
    	private VideoProperties(double startDate, int duration, Rect resolution)
    	{
    		this.startDate = startDate;
    		this.duration = duration;
    		this.resolution = resolution;
    	}
    	
    	public static VideoProperties fromUri(ContentResolver cr, Uri videoUri)
    	{
    		// Starts from the unknown values. Each field is replaced only when the cursor gives a
    		// usable value: a positive duration, a positive date, or a parsable "WxH".
    		VideoProperties vp = new VideoProperties(-1, -1, null);
    		Cursor cursor = MediaStore.Video.query(cr, videoUri, 
    				new String[] {MediaStore.Video.VideoColumns.DURATION, MediaStore.Video.VideoColumns.DATE_TAKEN, MediaStore.Video.VideoColumns.RESOLUTION});
    		if (cursor != null)
        	{
        	    try {
        	    cursor.moveToFirst();
        	    int duration = cursor.isNull(0) ? -1 : Integer.parseInt(cursor.getString(0));
        	    if (duration > 0)
        	    {
        	    	vp.duration = duration;
        	    	Log.i("VIDEO", "Video duration is " + duration);
        	    }
        	    // DATE_TAKEN is milliseconds since the epoch, and integer division turns it into
        	    // whole seconds. For example, 1500 ms becomes 1, and a stored 0 stays unknown.
        	    long startDate = cursor.isNull(1) ? -1 : Long.parseLong(cursor.getString(1)) / 1000;
        	    if (startDate > 0)
        	    {
        	    	vp.startDate = startDate;
        	    	Log.i("VIDEO", "Video start date is " + startDate + " (" + ZaldeDor.abscissaToDate(startDate) + ")");
        	    }
        	    // RESOLUTION is split on "x". "1280x720" gives Rect(0, 0, 1280, 720). A value
        	    // without exactly two parts, or with non-numeric parts, leaves the resolution
        	    // null.
        	    String res = cursor.getString(2);
        	    if (res != null)
        	    {
	        	    String[] t = res.split("x");
	        	    if (t.length == 2)
	        	    {
	        	    	try
	        	    	{
		        	    	int width = Integer.parseInt(t[0]);
		        	    	int height = Integer.parseInt(t[1]);
		        	    	vp.resolution = new Rect(0, 0, width, height);
		         	    	Log.i("VIDEO", "Video resolution " + width + "x" + height);
	        	    	}
	        	    	catch (NumberFormatException e) {}
	        	    }
        	    }
        	    } finally {
        	    	cursor.close();
        	    }
        	}
        	else
        	{
        		Log.i("VIDEO", "Could not get video properties for file " + videoUri.getPath());
        	}
    		return vp;
    	}
    	
    	public double getStartDate() {
			return startDate;
		}

		public int getDuration() {
			return duration;
		}

		public Rect getResolution() {
			return resolution;
		}
    	
    	@Override
    	public String toString()
    	{
    		// For example, startDate 12.5, duration 3000 and 640x480 give "12.5;3000;640x480". A
    		// null resolution gives "12.5;3000;" with an empty last part.
    		return startDate + ";" + duration + ";" + (resolution == null ? "" : resolution.right + "x" + resolution.bottom);
    	}
    	
    	public static VideoProperties fromString(String str)
    	{
    		// A null string yields the unknown defaults (-1, -1, null).
    		VideoProperties vp = new VideoProperties(-1, -1, null);
    		if (str != null)
    		{
    			// The -1 limit keeps trailing empty parts, so "12.5;3000;" still has a t[2] of "".
    			// "".split("x") has length 1, so the resolution stays null, mirroring toString.
    			String[] t = str.split(";", -1);
    			vp.startDate = Double.valueOf(t[0]);
    			vp.duration = Integer.valueOf(t[1]);
        	    String[] resTab = t[2].split("x");
    		    if (resTab.length == 2)
    		    {
    		    	try
    		    	{
	        	    	int width = Integer.parseInt(resTab[0]);
	        	    	int height = Integer.parseInt(resTab[1]);
	        	    	vp.resolution = new Rect(0, 0, width, height);
    		    	}
        	    	catch (NumberFormatException e) {}
        	    }
    		}
    		return vp;
    	}
    }
}
