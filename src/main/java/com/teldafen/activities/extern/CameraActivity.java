/*
 * Records one video with the device camera and returns its duration, frame size and a start value
 * to the calling activity in the result intent. onCreate reads the limits, quality and output path
 * from the extras, opens a camera (back-facing first) and fits the camcorder profile and preview
 * size to what that camera supports. It then wires up the buttons and an orientation listener. The
 * SurfaceHolder callbacks start and stop the preview, unlock the camera for the recorder and
 * release it when the surface goes away, and onResume reopens and reconfigures it. Recording runs
 * on a pool thread that starts the MediaRecorder and polls the volatile state field; the UI thread
 * ends a take only by changing that state, after which the worker stops and resets the recorder.
 * On validation the file is read back with MediaPlayer to fill the result, and failures go through
 * onError, which sets a cancelled result carrying error extras.
 */
package com.teldafen.activities.extern;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnErrorListener;
import android.media.MediaRecorder.OnInfoListener;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teldafen.activities.UIHelper;
import com.teldafen.ui.activities.TKActivity;
import com.teldafen.utils.ApplicationHelper;
import com.teldafen.utils.VideoHelper;
import com.zaldedor.library.ZaldeDor;
import com.zaldedor.library.utils.ThreadPool;
import com.trekea.androidapp.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;

/**
 * Implements SurfaceHolder.Callback for the preview surface, OnInfoListener for the recorder
 * limits, and Runnable as the recording worker passed to ThreadPool.execute.
 */
public class CameraActivity extends TKActivity implements Callback, OnInfoListener, Runnable
{
	private static final String LOG = CameraActivity.class.getSimpleName();

	/**
	 * The duration of the video when return is given to the calling activity
	 */
	public static final String EXTRA_DURATION = "duration";
	
	/**
	 * The abscissa recorded when recording started
	 */
	public static final String EXTRA_START_DATE = "startDate";

	/**
	 * The width of the recorded video
	 */
	public static final String EXTRA_WIDTH = "width";

	/**
	 * The height of the recorded video
	 */
	public static final String EXTRA_HEIGHT = "height";

	/**
	 * The maximum duration of the video, if above 0
	 */
	public static final String EXTRA_MAX_DURATION = "maxDuration";

	/**
	 * The maximum size of the video (the number indicates bytes), if above 0
	 */
	public static final String EXTRA_MAX_SIZE = "maxSize";

	/**
	 * The quality (video size mostly) of the video (see values from {@link CamcorderProfile})
	 */
	public static final String EXTRA_QUALITY = "quality";

	/**
	 * The fileName to where the video should be recorded
	 */
	public static final String EXTRA_FILE_NAME = "fileName";

	/**
	 * Dead band in degrees cut from each side of the orientation sectors, so the ROTATION_270
	 * sector is (55, 125] rather than (45, 135].
	 */
	private static final int ROTATION_SMOOTHING = 10;

	/**
	 * START before any take or after a failed one, RECORDING while the worker runs, and RECORDED
	 * after a take ends normally; the record and validate buttons dispatch on it.
	 */
	private enum State
	{
		START,
		RECORDING,
		RECORDED;
	}

	private SurfaceView mSurface;
	private SurfaceHolder mHolder;
	private ImageButton mButtonBack, mButtonRecord, mButtonValidate;
	private CamcorderProfile mProfile;
	private MediaRecorder mRecorder; 
	/**
	 * Volatile because the worker in run() polls it from another thread and stops the recorder
	 * once it leaves RECORDING.
	 */
	private volatile State state = State.START;
	private RotateAnimation mButtonRotation;
	private Camera mCamera;
	private Camera.Parameters mCamParams;
	/**
	 * Set once surfaceChanged starts the preview, so that a later surface change stops the preview
	 * first; surfaceDestroyed clears it.
	 */
	private boolean mPreviewRunning;
	private Display mDisplay;
	private String mFileName;
	/**
	 * Non-positive values, including the -1 default, leave the recorder without that limit.
	 */
	private int mMaxDuration, mQuality;
	private long mMaxSize;
	private OrientationEventListener mOrientationListener;
	/**
	 * Surface.ROTATION_* value last applied to the UI and the recorder hint. It starts at 0, which
	 * is ROTATION_0, so an initial display rotation of ROTATION_0 causes no adaptation.
	 */
	private int mRotation;

	private Timer mTimer;
	/**
	 * Seconds shown by the timer label, counted up once per tick on the main thread.
	 */
	private int mCurrentDuration;


	/**
	 * The unsuffixed fields point to either the Hz or the Vert set, chosen by adaptUIToRotation;
	 * they stay null until the first rotation change.
	 */
	private View mRecStatusContainer, mRecStatusContainerHz, mRecStatusContainerVert;
	private ImageView mRecIcon, mRecIconHz, mRecIconVert;

	private TextView mTimerText, mTimerTextHz, mTimerTextVert;

	/**
	 * True for ROTATION_180 and ROTATION_270; startRecording then turns the status container by
	 * 180 degrees.
	 */
	private boolean mustDoTextRotation;

	/**
	 * Value of ZaldeDor.currentAbscissa() taken when recording starts, returned as
	 * EXTRA_START_DATE.
	 */
	private double startDate;

	private int mCameraId;

	/**
	 * Info of the opened camera, or null when the camera was opened through the no-argument
	 * fallback; adaptCameraToOriention does nothing while it is null.
	 */
	private CameraInfo mCamInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		mDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		Log.d(LOG, "onCreate");
		// Missing extras fall back to the literal path "fileName", no duration or size limit (-1),
		// and QUALITY_HIGH.
		Bundle b = getIntent().getExtras();
		mFileName = b.getString(EXTRA_FILE_NAME);
		if (mFileName == null)
			mFileName = "fileName";
		mMaxDuration = b.getInt(EXTRA_MAX_DURATION, -1);
		mMaxSize = b.getInt(EXTRA_MAX_SIZE, -1);
		mQuality = b.getInt(EXTRA_QUALITY, CamcorderProfile.QUALITY_HIGH);
		
		mTimer = new Timer();

		// Back-facing cameras are tried before front-facing ones. The profile is looked up
		// afterwards because it depends on the chosen mCameraId.
		selectFirstAvailableCamera(new int[] { CameraInfo.CAMERA_FACING_BACK, CameraInfo.CAMERA_FACING_FRONT });
		mProfile = VideoHelper.getVideoProfileForQuality(mQuality, mCameraId);

		// When no camera could be opened, onError has already asked the activity to finish, so no
		// views or listeners are wired.
		if(mCamera!=null)
			{
			// initializeCamera() must be called after selectFirstAvailableCamera()
			mCamParams = initializeCamera();
			adaptProfileToCamParams();
			mRecorder = new MediaRecorder();

			mSurface = (SurfaceView)findViewById(R.id.surface);	
			mHolder = mSurface.getHolder();
			initHolder(mHolder);

			mButtonBack = (ImageButton)findViewById(R.id.buttonBack);
			mButtonRecord = (ImageButton)findViewById(R.id.buttonRecord);
			mButtonValidate = (ImageButton)findViewById(R.id.buttonValidate);		

			mRecStatusContainerHz = findViewById(R.id.rec_status_container);
			mRecIconHz = (ImageView) findViewById(R.id.rec_status_icon);
			mTimerTextHz = (TextView)findViewById(R.id.rec_status_time);
			
			mRecStatusContainerVert = findViewById(R.id.rec_status_container_vertical);
			mRecIconVert = (ImageView) findViewById(R.id.rec_status_icon_vertical);
			mTimerTextVert = (TextView)findViewById(R.id.rec_status_time_vertical);
			
			
			try
			{
				// Applies the display's current rotation to the buttons and the recorder's
				// orientation hint, which is why mRecorder is created before this call.
				handleOrientationChange(mDisplay.getRotation());
			}
			catch (RuntimeException e)
			{
				Log.e(LOG, "Could not set the orientation", e);
				ACRA.getErrorReporter().handleException(new Exception("ACRA - Could not set the orientation", e), false);
				onError("Could not set the orientation",true, true);
			}
			
			mButtonBack.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setResult(RESULT_CANCELED);
					CameraActivity.this.finish();
				}
			});

			mButtonRecord.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// The record button starts a take, stops a running one as a normal end, or
					// starts over after a finished take.
					switch(state)
					{
					case START:
						startRecording();
						break;
					case RECORDING:
						stopRecording(false);
						break;
					case RECORDED:
						restartRecording();
						break;
					default:
						break;
					}

				}
			});

			mButtonValidate.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Validation acts only once a take has ended normally.
					switch(state)
					{
					case RECORDED:
						saveVideo();
						break;
					default:
						break;
					}
				}
			});
			mOrientationListener = new OrientationEventListener(this)
			{

				@Override
				public void onOrientationChanged(int orientation)
				{
					// Readings in (35, 325] are sorted into (55,125] for ROTATION_270, (145,215]
					// for ROTATION_180 and (235,305] for ROTATION_90. Readings in the gaps, such
					// as 50 or 130, change nothing, so small wobbles near a boundary do not flip
					// the UI. Readings of 35 or less or above 325, including the listener's -1 for
					// an unknown orientation, select ROTATION_0.
					if(orientation<=360-45+ROTATION_SMOOTHING && orientation>0+45-ROTATION_SMOOTHING)
					{
						if(orientation>90-45+ROTATION_SMOOTHING && orientation<=90+45-ROTATION_SMOOTHING)
						{
							handleOrientationChange(Surface.ROTATION_270);
						}
						else if(orientation>180-45+ROTATION_SMOOTHING && orientation<=180+45-ROTATION_SMOOTHING)
						{
							handleOrientationChange(Surface.ROTATION_180);
						}
						else if(orientation>270-45+ROTATION_SMOOTHING && orientation<=270+45-ROTATION_SMOOTHING)
						{
							handleOrientationChange(Surface.ROTATION_90);
						}
					}
					else
					{
						handleOrientationChange(Surface.ROTATION_0);
					}
				}
			};
			// Enabled only when a camera is open; startRecording disables it and nothing here
			// enables it again.
			mOrientationListener.enable();
			}
		
	}
	
	/**
	 * Replaces the profile's frame size with the nearest size from the camera's video list, so the
	 * recorder is asked for a size the camera reports. Needs mCamParams from initializeCamera.
	 */
	private void adaptProfileToCamParams() {
		
		Log.d(LOG, String.format("Asked video resolution is %dx%d, framerate = %d, codec = %s (before adapting)",
				mProfile.videoFrameWidth, mProfile.videoFrameHeight, 
				mProfile.videoFrameRate, 
				VideoHelper.getEncoderName(mProfile.videoCodec)));
		
		// must take that one as preview can accept any proportion, whereas the recorder has a max ratio
		Camera.Size s = getClosestSupportedVideoSize(getSupportedVideoSizes(mCamParams), mProfile.videoFrameWidth, mProfile.videoFrameHeight);
		mProfile.videoFrameWidth = s.width;
		mProfile.videoFrameHeight = s.height;
	}
	
	/**
	 * Acts only on an actual change. The UI is animated from the old rotation before the new one
	 * is stored, because adaptUIToRotation needs both; the recorder hint is then updated from the
	 * stored mRotation.
	 */
	protected void handleOrientationChange(int surfaceRotation)
	{
		if(mRotation!=surfaceRotation)
		{
			adaptUIToRotation(mRotation, surfaceRotation);
			mRotation=surfaceRotation;
			adaptCameraToOriention();
		}
	}

	/**
	 * Maps a Surface rotation to the angle the buttons are drawn at, (index × 90 + 270) mod 360:
	 * ROTATION_90 gives 0 and ROTATION_0 gives 270.
	 */
	private int getUIRotationDegrees(int rotation)
	{
		int degrees=0;
		switch(rotation)
		{
		case Surface.ROTATION_0: degrees=270;break;
		case Surface.ROTATION_90: degrees=0;break;
		case Surface.ROTATION_180: degrees=90;break;
		case Surface.ROTATION_270: degrees=180;break;
		default: degrees=0; break;//should not happen
		}
		return degrees;
	}


	private void adaptUIToRotation(int rotationBefore, int rotationNow)
	{
		adaptUIToRotation(rotationBefore, rotationNow, false);
	}


	/**
	 * Switches the status views to the landscape or portrait set, then rotates the back, validate
	 * and record buttons from the old angle to the new one with one shared animation that persists
	 * after it ends. With noDuration the turn is instant and the record button is left out.
	 */
	private void adaptUIToRotation(int rotationBefore, int rotationNow,boolean noDuration)
	{
		int degreesNow = getUIRotationDegrees(rotationNow);
		int degreesBefore = getUIRotationDegrees(rotationBefore);
		
		boolean landscape = rotationNow==Surface.ROTATION_90 || rotationNow==Surface.ROTATION_270;
		
		mustDoTextRotation = rotationNow==Surface.ROTATION_180 || rotationNow==Surface.ROTATION_270;
		
		if(landscape) {
			mRecIcon = mRecIconHz;
			mRecStatusContainer = mRecStatusContainerHz;
			mTimerText = mTimerTextHz;
		} else {
			mRecIcon = mRecIconVert;
			mRecStatusContainer = mRecStatusContainerVert;
			mTimerText = mTimerTextVert;
		}
		
		// Cancels a turn still running so that two animations do not act on the same buttons.
		if(mButtonRotation!=null)
			mButtonRotation.cancel();
		
		// as angles may loop over 0, we only want to rotate by the smallest angle
		// looping means that 0 < difference between angles < 270 if difference >0
		if(Math.abs(degreesNow-degreesBefore)==270) {
			// this means we go from 0 to 270 or vice versa
			if(degreesNow>degreesBefore)
				// degreesNow is big (x-360<0)
				degreesNow-=360;
			else
				// degreesBefore is big (y-360<0)
				degreesBefore-=360;
		}
		
		// Example: ROTATION_0 to ROTATION_90 gives 270 to 0; the difference is 270, so
		// degreesBefore becomes -90 and the buttons turn 90 degrees instead of 270.
		mButtonRotation = new RotateAnimation(degreesBefore, degreesNow, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mButtonRotation.setFillAfter(true);
		mButtonRotation.setDuration(noDuration?0:300);

		mButtonBack.startAnimation(mButtonRotation);
		mButtonValidate.startAnimation(mButtonRotation);
		
		if(!noDuration) {
			if(state!=State.RECORDED)
				mButtonRecord.startAnimation(mButtonRotation);
		}
		
	}

	/**
	 * Opens the first camera whose facing matches the earliest possible entry of facingsPriority,
	 * scanning every camera id for each facing. The outer loop runs only while mCamera is null, so
	 * a camera that is already open is kept untouched. After a successful open, mCameraId and
	 * mCamInfo describe the opened camera. Below SDK 9, or when nothing opens, it falls back to
	 * Camera.open() with mCamInfo null, and a final failure calls onError with exit.
	 */
	@SuppressLint("NewApi")
	private void selectFirstAvailableCamera(int[] facingsPriority)
	{
		if(ApplicationHelper.getSDKVersion()>=9)
		{
			for(int facingIndex=0;facingIndex<facingsPriority.length && mCamera==null;facingIndex++)
			{
				for(int i=0; i<Camera.getNumberOfCameras(); i++)
				{
					mCameraId=i;
					mCamInfo  = new CameraInfo();
					Camera.getCameraInfo(mCameraId,mCamInfo);
					if(mCamInfo.facing==facingsPriority[facingIndex])
					{
						if(mCamera!=null)
						{
							mCamera.release();
							mCamera=null;
						}
						try
						{
							mCamera = Camera.open(mCameraId);
							break;
						}
						catch(RuntimeException e)
						{
							Log.e(LOG, "Could not open camera", e);
							// A failed open reports an error, but the scan goes on with the next
							// id and facing.
							onError(getString(R.string.error_opening_camera),true,false);
						}
					}
				}
			}
		}
		if(mCamera==null)
		{
			// fallback on old Camera.open()
			try
			{
				mCamera = Camera.open();
			}
			catch(RuntimeException e)
			{
				Log.e(LOG, "Could not open camera", e);
			}
			mCamInfo=null;
		}
		if(mCamera==null)
		{
			Log.e(LOG, "Could not open camera");
			onError(getString(R.string.error_opening_camera_locked),true,false);
		}
	}

	/**
	 * Turns the display rotation into the angle passed to setOrientationHint. Back-facing: sensor
	 * 90 at ROTATION_0 gives (90 - 0 + 360) % 360 = 90. Front-facing: sensor 270 at ROTATION_0
	 * gives 270, mirrored to (360 - 270) % 360 = 90.
	 */
	@SuppressLint("NewApi")
	private void adaptCameraToOriention()
	{
		if(mCamInfo!=null)
		{
			int degrees = 0;
			switch (mRotation)
			{
			case Surface.ROTATION_0: degrees = 0; break;
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
			}


			int result;
			int camAngle = mCamInfo.orientation;

			if (mCamInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			{
				result = (mCamInfo.orientation + degrees) % 360;
				result = (360 - result) % 360;  // compensate the mirror
			}
			else
			{ // back-facing
				result = (camAngle - degrees + 360) % 360;
			}


			if(ApplicationHelper.getSDKVersion()>=9)
			{
				Log.d(LOG, String.format("camera orientation: %d,  device rotation:%d, so will rotate camera by %d", camAngle,degrees,result));
				mRecorder.setOrientationHint(result);
			}
		}
	}

	/**
	 * Picks the entry with the smallest |w - width| + |h - height|; on a tie the earlier entry is
	 * kept. A request for 1280x720 against 1920x1080 (1000), 1280x768 (48) and 640x480 (880)
	 * returns 1280x768. Returns null for an empty list.
	 */
	private Camera.Size getClosestSupportedVideoSize(List<Camera.Size> supportedSizes, int w, int h)
	{
		if(supportedSizes.size() == 0)
			return null;
		Camera.Size bestSize = supportedSizes.get(0);
		int bestDiff = Integer.MAX_VALUE;

		for(int i=0; i<supportedSizes.size(); i++)
		{
			Camera.Size tested = supportedSizes.get(i);
			int diff = Math.abs(w - tested.width) + Math.abs(h - tested.height);
			if(diff < bestDiff)
			{
				bestSize = tested;
				bestDiff = diff;
			}
		}

		return bestSize;
	}

	/**
	 * On SDK 11 and later it uses the video size list. That call gives null when the camera has no
	 * separate video sizes, so the preview sizes are used in that case and on older SDKs.
	 */
	@SuppressLint("NewApi")
	private List<Camera.Size> getSupportedVideoSizes(Camera.Parameters params)
	{
		List<Camera.Size> list = null;

		if(ApplicationHelper.getSDKVersion() >= 11)
		{
			list = params.getSupportedVideoSizes();
		}

		if(list == null)
			list = params.getSupportedPreviewSizes();

		return list;
	}
	
	/**
	 * On SDK 11 and later it narrows the choice to the camera's preferred preview size for video,
	 * when one is reported; otherwise it returns all preview sizes.
	 */
	@SuppressLint("NewApi")
	private List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters params)
	{
		List<Camera.Size> list;
		if (ApplicationHelper.getSDKVersion() >= 11 && params.getPreferredPreviewSizeForVideo()!=null) {
			list = new ArrayList<Camera.Size>();
			list.add(params.getPreferredPreviewSizeForVideo());
		} else {
			list = params.getSupportedPreviewSizes();
		}
		return list;
	}

	/**
	 * Restarts the preview for the new surface, then unlocks the camera so that
	 * MediaRecorder.setCamera can take it over.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{

		Log.d(LOG, String.format("surface changed %d, %d, %d",format,width,height));
		if(mPreviewRunning)
			mCamera.stopPreview();

		mCamera.startPreview();
		mPreviewRunning = true;

		mCamera.unlock();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Kept because initRecorder later passes this holder's surface to the recorder.
		mHolder = holder;
		adaptCameraToOriention();
		try
		{
			if(mCamera==null)
				onError("Camera is null when surfaceCreated",true, false);
			
			mCamera.setPreviewDisplay(mHolder);
		}
		catch (IOException e)
		{
			Log.e(LOG, "Error creating surface", e);
			e.printStackTrace();
		}
	}

	/**
	 * Stops the preview and releases the camera; onResume opens it again when the activity comes
	 * back.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.d(LOG, "surfaceDestroyed");
		if (mCamera != null)
		{
			mPreviewRunning = false;
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Releases the recorder and the camera and stops orientation callbacks; the camera may already
	 * be null if surfaceDestroyed ran first.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d(LOG, "onDestroy");
		if (mRecorder != null)
			mRecorder.release();
		if(mOrientationListener!=null)
			mOrientationListener.disable();
		if (mCamera != null)
		{
			mCamera.release();
			mCamera = null;
		}
	}


	/**
	 * Needs mCamera and mProfile to be set. Sets the preview size closest to the profile's frame
	 * size, the first supported fps range (or the first frame rate below SDK 9) and a focus mode,
	 * then applies them; a rejected set is reported as a fatal error. Returns the parameters so
	 * adaptProfileToCamParams can fit the profile to the same camera.
	 */
	@SuppressLint("NewApi")
	private Camera.Parameters initializeCamera()
	{
		Camera.Parameters camParams = mCamera.getParameters();
		// preview size must match whathever is sent to the recorder, thus 
		// must take that one as preview can accept any proportion, whereas the recorder has a max ratio
		Camera.Size s;
		if(ApplicationHelper.getSDKVersion()<11)
			s = getClosestSupportedVideoSize(getSupportedPreviewSizes(camParams), mProfile.videoFrameWidth, mProfile.videoFrameHeight);
		else
			s = getClosestSupportedVideoSize(getSupportedVideoSizes(camParams), mProfile.videoFrameWidth, mProfile.videoFrameHeight);
		 
		camParams.setPreviewSize(s.width, s.height);
		
		Log.d(LOG, String.format("Will preview video at resolution %dx%d", s.width,s.height));

		if(ApplicationHelper.getSDKVersion()>=9)
		{
			// r[0] and r[1] are the minimum and maximum of the first listed range, in frames per
			// second times 1000.
			int[] r = camParams.getSupportedPreviewFpsRange().get(0);
			camParams.setPreviewFpsRange(r[0], r[1]);
			Log.d(LOG, String.format("Will preview video at fps rate %d x %d",r[0],r[1]));
		}
		else
		{
			int fr = camParams.getSupportedPreviewFrameRates().get(0);
			camParams.setPreviewFrameRate(fr);
			Log.d(LOG, String.format("Will preview video at frame rate %d",fr));
		}
		// mQuality is the app's setting; 2 is the one recorded with CamcorderProfile.QUALITY_HIGH.
		if(mQuality==2)
			camParams.set("cam_mode", 1);
		
		
		// Uses infinity focus when it is listed, otherwise the first listed mode; an empty list
		// leaves the camera's default.
		List<String> focusModes = camParams.getSupportedFocusModes();
		String wishedFocusMode = Camera.Parameters.FOCUS_MODE_INFINITY;

		if (focusModes.contains(wishedFocusMode))
		{
			camParams.setFocusMode(wishedFocusMode);
		}
		else if(focusModes.size()>0)
			camParams.setFocusMode(focusModes.get(0));


		try
		{
			mCamera.setParameters(camParams);
		}
		catch (RuntimeException e)
		{
			Log.e(LOG, "Error while settings the parameters", e);
			onError("Error while settings the parameters", true, true);
		}

		return camParams;
	}



	/**
	 * Below SDK 11 the push-buffer surface type is set; the screen is kept on while the surface is
	 * shown.
	 */
	private void initHolder(SurfaceHolder holder)
	{
		holder.addCallback(this);
		if(ApplicationHelper.getSDKVersion()<11)
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.setKeepScreenOn(true);
	}

	/**
	 * Configures mRecorder in the order MediaRecorder requires: camera and sources before
	 * setProfile, and output file and preview surface before prepare(). mCamera must already be
	 * unlocked and mHolder set. Failures are only logged; an unprepared recorder then makes
	 * start() in doRun throw, which reports the error.
	 */
	private void initRecorder(boolean firstTime)
	{
		try
		{
			mRecorder.setCamera(mCamera);
			mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);

			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

			mRecorder.setProfile(mProfile);


			Log.d(LOG, String.format("Will record video at resolution %dx%d, framerate = %d, codec = %s, format = %s", 
					mProfile.videoFrameWidth, mProfile.videoFrameHeight, 
					mProfile.videoFrameRate, 
					VideoHelper.getEncoderName(mProfile.videoCodec),
					VideoHelper.getFileFormat(mProfile.fileFormat)
					));

			// Limits are set only when positive (duration in milliseconds, size in bytes);
			// reaching either one triggers onInfo.
			if(mMaxDuration>0)
			{
				mRecorder.setMaxDuration(mMaxDuration);
			}

			if(mMaxSize>0)
			{
				mRecorder.setMaxFileSize(mMaxSize);
			}

			mRecorder.setOnErrorListener(new OnErrorListener()
			{

				@Override
				public void onError(MediaRecorder mr, int what, int extra)
				{
					String error;
					switch (what)
					{
					case MediaRecorder.MEDIA_ERROR_SERVER_DIED:
						error="Server died";
						break;
					case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:
						error = "Recorder unknown error";
						break;
					default:
						error = "Unknown error";
					}

					Log.e(LOG, "error code "+what+" : " + (error!=null && error.length()>0 ? error : "Unknown error")+" (extra: "+extra+")");

					// Any recorder error ends the activity with a fatal error result.
					CameraActivity.this.onError(getString(R.string.error_recording_video), true, true);
				}
			});

			mRecorder.setOnInfoListener(this);

			Log.d(LOG, "File will be recorded in "+getOutputMediaFile().toString());
			mRecorder.setOutputFile(getOutputMediaFile().toString());
			mRecorder.setPreviewDisplay(mHolder.getSurface());
			mRecorder.prepare();
		}
		catch (IOException e)
		{
			Log.e(LOG, "Error initializing recorder", e);
			e.printStackTrace();
		}
		catch (RuntimeException e)
		{
			Log.e(LOG, "Error initializing recorder", e);
			e.printStackTrace();
		}
	}

	/**
	 * Creates the parent folders and an empty file when the path does not exist yet.
	 */
	private File getOutputMediaFile() throws IOException
	{
		File videoFile = new File(mFileName);
		if(!videoFile.exists())
		{
			videoFile.getParentFile().mkdirs();
			videoFile.createNewFile();
		}
		return videoFile;
	}

	/**
	 * Reaching the maximum duration or size ends the take like a normal stop, so the part already
	 * recorded can still be validated.
	 */
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra)
	{
		switch (what)
		{
		case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
		{
			Toast toast = Toast.makeText(CameraActivity.this, R.string.camera_MaximumDurationReached, Toast.LENGTH_SHORT);
			toast.show();
			stopRecording(false);
		}
		break; 
		case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
		{
			Toast toast = Toast.makeText(CameraActivity.this, R.string.camera_MaximumSizeReached, Toast.LENGTH_SHORT);
			toast.show();
			stopRecording(false);
		}
		break; 

		default:
			Log.d(LOG, "unknown media recorder event: "+what + " (extra:" + extra+")");		
		}
	}

	/**
	 * Worker body: it starts the recorder, then waits in 10 ms steps until the UI thread moves
	 * state away from RECORDING, then stops and resets the recorder. The steps after start() run
	 * even when start() failed, because doRun only logs and posts that failure.
	 */
	@Override
	public void run()
	{
		try
		{
			doRun();
			while(state==State.RECORDING)
			{
				Thread.sleep(10);
			}

			try
			{
				// stop() throws when nothing valid was recorded, for example after a failed start;
				// reset() still runs afterwards.
				mRecorder.stop();
			}
			catch (RuntimeException e)
			{
				Log.e(LOG, "Could not stop recorder", e);
			}
			mRecorder.reset();
			mCamera.unlock();
		}
		catch(Throwable t)
		{
			Log.e(LOG, "Error recording video (run)",t);
		}
	}

	/**
	 * A start failure is posted to the main thread, because onError changes views and finishes the
	 * activity. Its stopRecording(true) sets state to START, which ends the worker's wait loop.
	 */
	private void doRun()
	{

		try
		{
			mRecorder.start();
		}
		catch(Throwable t)
		{
			Log.e(LOG, "Error recording video (doRun)", t);
			UIHelper.runOnMainThread(new Runnable()
			{
				@Override
				public void run()
				{
					onError(getString(R.string.error_recording_video), true, true);
				}
			});
		}

	}

	/**
	 * Prepares the recorder, shows the status icon and timer, and hides the back and validate
	 * buttons. It then hands recording to the worker thread and starts a one-second timer.
	 */
	protected void startRecording()
	{
		initRecorder(true);
		// Before any rotation change the status views are still null, so the landscape set is
		// used.
		if(mRecStatusContainer==null) {
			mRecStatusContainer=mRecStatusContainerHz;
			mRecIcon=mRecIconHz;
			mTimerText = mTimerTextHz;
		}
		
		// Stops orientation updates so that the buttons and the recorder hint stay as they were
		// when the take began.
		mOrientationListener.disable();
		mRecStatusContainer.setVisibility(View.VISIBLE);
		mRecIcon.setVisibility(View.VISIBLE);
		mTimerText.setVisibility(View.VISIBLE);
		mButtonBack.setVisibility(View.GONE);
		mButtonValidate.setVisibility(View.GONE);
		mButtonRecord.setSelected(true);
		
		if(mustDoTextRotation)
		{
			RotateAnimation rot = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			rot.setDuration(0);
			rot.setFillAfter(true);
			mRecStatusContainer.startAnimation(rot);
		}

		// Set before the worker starts: it records only while the state is RECORDING.
		state = State.RECORDING;
		ThreadPool.execute(this);

		startDate = ZaldeDor.currentAbscissa();
		
		mCurrentDuration=0;
		// Ticks at once and then every 1000 ms. Each tick shows minutes:seconds before counting
		// up, so 75 shows "1:15", and it toggles the icon's visibility so that it blinks.
		mTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				UIHelper.runOnMainThread(new Runnable()
				{
					@Override
					public void run()
					{
						mTimerText.setText(String.format("%d:%02d", mCurrentDuration/60, mCurrentDuration%60));
						mCurrentDuration++;
						mRecIcon.setVisibility(mRecIcon.getVisibility()==View.VISIBLE?View.INVISIBLE:View.VISIBLE);
					}
				});

			}
		}, 0, 1000);
	}
	
	/**
	 * Changing state is what ends the take: the worker sees the change and stops the recorder. An
	 * error returns to START so that nothing can be validated; otherwise RECORDED enables
	 * validation.
	 */
	private void stopRecording(boolean error)
	{
		if(error)
			state = State.START; // not recorded: must restart
		else
			state = State.RECORDED;
		
		mButtonBack.clearAnimation();
		mButtonRecord.clearAnimation();
		mButtonValidate.clearAnimation();
		
		// With the old animations cleared, passing 0 as the previous rotation together with
		// noDuration just sets the buttons at the current angle.
		adaptUIToRotation(0, mRotation, true);
		
		mTimer.cancel();
		mRecIcon.setVisibility(View.GONE);
		mButtonBack.setVisibility(View.VISIBLE);
		mButtonValidate.setVisibility(View.VISIBLE);
		mButtonRecord.setVisibility(View.GONE);
	}

	/**
	 * Restarts the preview, hands the camera to a fresh MediaRecorder and records again into the
	 * same file; initRecorder runs here and again inside startRecording.
	 */
	protected void restartRecording()
	{

		mCamera.startPreview();
		mCamera.unlock();
		mRecorder=new MediaRecorder();

		initRecorder(false);
		startRecording();
	}

	/**
	 * Reads the recorded file back and treats all-zero duration, width and height as an unreadable
	 * file. The result carries the start value plus duration in milliseconds, width and height. On
	 * failure, onError sets a non-fatal cancelled result, and the activity finishes either way.
	 */
	protected void saveVideo()
	{
		Intent i = new Intent();
		i.putExtra(EXTRA_START_DATE, startDate);


		try
		{
			VideoInfos infos = videoInfosFromFile(new File(mFileName));
			Log.d(LOG, infos.toString());
			if(infos.duration==0 && infos.width==0 && infos.height==0)// could not recover video?
				throw new Exception();	

			i.putExtra(EXTRA_DURATION, infos.duration);
			i.putExtra(EXTRA_WIDTH, infos.width);
			i.putExtra(EXTRA_HEIGHT, infos.height);

			setResult(RESULT_OK, i);
		}
		catch(Throwable t)
		{
			Log.e(LOG, "Error saving video", t);
			onError(getString(R.string.error_saving_video), false, true);
		}
		finish();
	}

	/**
	 * Stops a running take first, then sets RESULT_CANCELED with "error" and "fatalError" extras,
	 * which a later setResult call replaces. exit decides whether the activity also finishes.
	 */
	private void onError(String error, boolean exit,boolean fatalError)
	{
		if(state==State.RECORDING)
			stopRecording(true);
		Intent i = new Intent();
		i.putExtra("error", error);
		i.putExtra("fatalError", fatalError);
		setResult(RESULT_CANCELED, i);
		if(exit)
			finish();
	}

	/**
	 * Any failure is swallowed and leaves the fields at 0, which saveVideo treats as unreadable;
	 * the player is released in both cases.
	 */
	private VideoInfos videoInfosFromFile(File video)
	{
		VideoInfos ret = new VideoInfos();

		MediaPlayer mp = new MediaPlayer();

		try
		{
			mp.setDataSource(video.getPath());
			mp.prepare();
			ret.duration = mp.getDuration();
			ret.height = mp.getVideoHeight();
			ret.width=mp.getVideoWidth();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		mp.release();


		return ret;
	}

	/**
	 * Holder for the values read back; duration is in milliseconds, as MediaPlayer reports it.
	 */
	private class VideoInfos
	{
		public int height;
		public int width;
		public int duration;
		@Override
		public String toString()
		{
			return String.format("VIDEO INFOS : duration=%d, width=%d, height=%d", duration, width, height);
		}
	}

	/**
	 * surfaceDestroyed released the camera, so it is selected again here. If it is still open from
	 * onCreate, selection keeps it and only the parameters and profile size are applied again.
	 * mProfile is not looked up again, only refit to the camera.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// initializeCamera() must be called after selectFirstAvailableCamera()
		selectFirstAvailableCamera(new int[] { CameraInfo.CAMERA_FACING_BACK, CameraInfo.CAMERA_FACING_FRONT });
		if(mCamera==null)
		{
			onError("Could not reselect Camera",true,false);
			return;
		}
		mCamParams = initializeCamera();
		adaptProfileToCamParams();
		

	}
	
}
