/*
 * Records microphone audio into the file path given by the launching intent's "filename" extra,
 * and returns RESULT_OK when stopped or RESULT_CANCELED on cancel or setup failure. onCreate
 * recreates that file empty and wires the three buttons. Start builds and starts a MediaRecorder,
 * then schedules a once-per-second timer task that switches to the main thread to blink the
 * indicator, show the elapsed time and press Stop itself once maxTime is reached. Stop releases
 * the recorder, cancels the timer and finishes. Cancel and onDestroy release the recorder and may
 * delete the file.
 */
package com.teldafen.ui.activities.blog;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teldafen.activities.UIHelper;
import com.teldafen.utils.AudioHelper;
import com.teldafen.utils.UnitUtils;
import com.teldafen.utils.VideoHelper;
import com.zaldedor.library.ZaldeDor;
import com.trekea.androidapp.R;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;

public class AudioRecordingActivity extends Activity {

	/*Recorder vars*/
	private MediaRecorder recorder = null;
	/**
	 * Index into output_formats; with a single entry, 0 is the only valid value.
	 */
	private int currentFormat = 0;
	private int[] output_formats = {MediaRecorder.OutputFormat.THREE_GPP};

	private File file = null;

	private Button startBtn = null;
	private Button stopBtn = null;
	private Button cancelBtn = null;
	private ImageView recording = null;
	private TextView timeRecording = null;
	private Timer timeRecordingTimer = null;
	private TextView maxTimeRecord = null;
	/**
	 * Limit compared in the timer task against the difference of two ZaldeDor.currentAbscissa()
	 * readings, and shown formatted in maxTimeRecord.
	 */
	private int maxTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception in this block is logged and the activity finishes with RESULT_CANCELED.
		try{
			// A missing extras bundle or "filename" key throws here and ends in the catch below.
			String fileName = getIntent().getExtras().getString("filename");
			this.file = new File(fileName);

			// getParentFile() is null for a path with no parent, which also lands in the catch.
			if(!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			// Deleting and then creating the file leaves an empty file, so an earlier recording at
			// the same path is discarded.
			if(file.exists())
				file.delete();
			file.createNewFile();

			setContentView(R.layout.activity_audio_recorder);

			maxTime = AudioHelper.getMaxRecordingTime();

			this.maxTimeRecord = (TextView)findViewById(R.id.timeMaxRecord);

			maxTimeRecord.setText(getResources().getString(R.string.maxTimeRecord)+" "+UnitUtils.formatDuration(maxTime)+" min");

			this.startBtn = (Button)findViewById(R.id.btnStart);
			this.stopBtn = (Button)findViewById(R.id.btnStop);
			this.cancelBtn = (Button)findViewById(R.id.btnCancel);
			this.recording = (ImageView)findViewById(R.id.audioRecording);
			this.timeRecording = (TextView)findViewById(R.id.timeRecord);
			this.timeRecording.setText(UnitUtils.formatDuration(0));
			// One Timer serves the whole activity; Stop cancels it and then finishes, so it is
			// never scheduled again.
			timeRecordingTimer = new Timer();

			setButtonHandlers();
			// Start enabled and Stop disabled until recording begins.
			enableButtons(false);
		}
		catch(Throwable t){
			Log.e("BLOG", "Error building Audio Recorder", t);
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	private void setButtonHandlers() {
		this.startBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enableButtons(true);
				startRecording();
				// Reading taken at start; each tick subtracts it from a new reading to get the
				// elapsed value.
				final double duration = ZaldeDor.currentAbscissa();
				// Delay 0 and period 1000 ms, so the first tick runs at once and the indicator
				// blinks with a two-second cycle.
				timeRecordingTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						UIHelper.runOnMainThread(new Runnable() {
							
							@Override
							public void run() {
								if(recording.getVisibility() == View.VISIBLE)
									recording.setVisibility(View.INVISIBLE);
								else
									recording.setVisibility(View.VISIBLE);
								timeRecording.setVisibility(View.VISIBLE);
								timeRecording.setText(UnitUtils.formatDuration(ZaldeDor.currentAbscissa() - duration));
								// Pressing Stop cancels the timer, stops the recorder and
								// finishes, so the limit fires once; the 300 ms vibration signals
								// it.
								if ((ZaldeDor.currentAbscissa() - duration) >= maxTime){
									stopBtn.performClick();
									((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(300);
								}
								timeRecording.invalidate();
								recording.invalidate();
							}
						});
					}
				}, 0, 1000);
			}
		});

		this.stopBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enableButtons(false);
				stopRecording();
				setResult(Activity.RESULT_OK);
				timeRecordingTimer.cancel();
				finish();
			}
		});

		this.cancelBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelRecording();
				if(file != null && file.exists())
					file.delete();
				enableButtons(true);
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}
	private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
		public void onError(MediaRecorder mr, int what, int extra) {
			String text = VideoHelper.getReadablePlayerErrorMessage(what, extra);
			Log.e("MEDIA", text);
			ACRA.getErrorReporter().handleException(new Exception("[LT] " + text), false);
			Toast.makeText(AudioRecordingActivity.this, text, Toast.LENGTH_SHORT).show();
		}
	};

	private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
		public void onInfo(MediaRecorder mr, int what, int extra) {
			String text = VideoHelper.getReadablePlayerInfoMessage(what, extra);
			Log.w("MEDIA", text);
			Toast.makeText(AudioRecordingActivity.this, text, Toast.LENGTH_SHORT).show();
		}
	};



	/**
	 * Start is enabled only when not recording, Stop only while recording, Cancel always.
	 */
	private void enableButtons(boolean isRecording) {
		this.startBtn.setEnabled(!isRecording);
		this.stopBtn.setEnabled(isRecording);
		this.cancelBtn.setEnabled(true);
	}

	private void startRecording() {
		// MediaRecorder needs the audio source before the output format, and the format before
		// encoder settings, output file and prepare(); prepareRecorder is called after the format
		// is set.
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(output_formats[currentFormat]);
		AudioHelper.prepareRecorder(recorder);
		recorder.setOutputFile(file.getAbsolutePath());
		recorder.setOnErrorListener(errorListener);
		recorder.setOnInfoListener(infoListener);

		// A failed prepare or start prints a stack trace, and the recorder is released and nulled.
		try{
			recorder.prepare();
			recorder.start();
		}catch(IllegalStateException e){
			e.printStackTrace();
			recorder.release();
			recorder = null;
		}catch(IOException e){
			e.printStackTrace();
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * Does nothing when recorder is null, e.g. when startRecording failed and cleared it.
	 */
	private void stopRecording() {
		if(recorder!=null){
			recorder.stop();
			recorder.reset();
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * The file is deleted here only while a recorder exists; the Cancel button deletes it on its
	 * own as well.
	 */
	private void cancelRecording(){
		if(recorder!=null){
			stopRecording();
			if(file != null && file.exists())
				file.delete();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After Stop the recorder is already null, so the finished file is kept; if the activity
		// is destroyed mid-recording, the partial file is deleted.
		cancelRecording();
		if(timeRecordingTimer != null)
			timeRecordingTimer.cancel();
	}
}
