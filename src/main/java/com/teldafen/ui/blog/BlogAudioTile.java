/*
 * Plays a blog entry's audio file inside a tile, with a play/pause button, a stop button and
 * labels for elapsed and total time. onShow creates the MediaPlayer, Timer and Handler through
 * ensureComponents and prepares the file, and onHide releases them, so the player exists only
 * between those two calls. Play starts the player and a one-second Timer. Its task posts
 * updateAudioTime to the Handler, because the Timer runs on its own thread and the labels must be
 * changed on the Handler's thread. For published blogs playback waits until the audio file exists.
 * The download callback newBinary then hides the wait indicator and prepares the player.
 */
package com.teldafen.ui.blog;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.teldafen.activities.UIHelper;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.models.roulette.PublishedBlogObject;
import com.teldafen.utils.ViewHelper;
import com.trekea.androidapp.R;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class BlogAudioTile extends BlogTile implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, TKBlogObject.DownloadListener
{

	private Button mBtnStart, mBtnStop;
	private TextView mTxtCurrentTime, mTxtTotalTime;
	private File mAudioFile;

	private MediaPlayer mp;
	private Timer timer;
	private Handler timerHandler;

	/**
	 * Registers the tile as a download listener so newBinary is called when the blog's audio
	 * arrives; the Handler is bound to the thread that builds the tile.
	 */
	public BlogAudioTile(Context ctx, TKBlogObject mBlog, int width, int height)
	{
		super(ctx, mBlog, width, height);
		mAudioFile = mBlog.getAudio().getSound();
		mBlog.addDownloadListener(this);
		timerHandler = new Handler();
	}

	@Override
	public View buildTile(TKBlogObject mBlog)
	{
		LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.view_blog_audio_tile, null);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = UIHelper.dpToPixel(mCtx, 16);
		lp.gravity = Gravity.CENTER;
		v.setLayoutParams(lp);

		mBtnStart = (Button) v.findViewById(R.id.btn_play);
		mBtnStop = (Button) v.findViewById(R.id.btn_stop);
		mTxtCurrentTime = (TextView) v.findViewById(R.id.txt_current);
		mTxtTotalTime = (TextView) v.findViewById(R.id.txt_total);

		mBtnStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				pauseOrResume();
			}
		});

		mBtnStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				stopPlaying();
			}
		});

		return v;
	}

	/**
	 * Button state follows the player: with no player both buttons are disabled, and while playing
	 * Start shows pause. When paused or stopped, Start shows start and Stop is enabled only once
	 * the position is past zero, so a track rewound to 0 ms disables Stop.
	 */
	private void updateButtons()
	{
		if (mp == null)
		{
			mBtnStart.setEnabled(false);
			mBtnStop.setEnabled(false);
		}
		else
		{
			if (mp.isPlaying())
			{
				mBtnStart.setEnabled(true);
				mBtnStart.setText(mCtx.getResources().getString(R.string.pause));
				ViewHelper.setBackgroundResource(mBtnStart, R.drawable.btn_red_layout);
				mBtnStart.setCompoundDrawablesWithIntrinsicBounds (mCtx.getResources().getDrawable(R.drawable.icon_audio_pause), null, null, null);

				mBtnStop.setEnabled(true);
			}
			else
			{
				mBtnStart.setEnabled(true);
				mBtnStart.setText(mCtx.getResources().getString(R.string.start));
				ViewHelper.setBackgroundResource(mBtnStart, R.drawable.blue_button);
				mBtnStart.setCompoundDrawablesWithIntrinsicBounds (mCtx.getResources().getDrawable(R.drawable.icon_audio_play), null, null, null);

				mBtnStop.setEnabled(mp.getCurrentPosition() > 0);
			}
		}
	}

	private void pauseOrResume()
	{
		if (!isFullMediaReady())
		{
			showWait();
		}
		else
		{
			// A cancelled Timer cannot schedule tasks again, so it is dropped here and
			// startPlaying gets a fresh one from ensureComponents.
			if(timer != null)
			{
				timer.cancel();
				timer = null;
			}

			if (mp != null)
			{
				if (mp.isPlaying())
				{
					pausePlaying();
				}
				else
				{
					startPlaying();
				}
			}
		}
	}

	private void pausePlaying()
	{
		if (mp != null && mp.isPlaying())
		{
			mp.pause();
			updateButtons();
		}
	}

	private void stopPlaying()
	{
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}

		if (mp != null)
		{
			if (mp.isPlaying())
			{
				mp.pause();
			}
			// Rewinding a paused player instead of calling stop keeps it prepared, so the next
			// start plays from the beginning without another prepare.
			mp.seekTo(0);
		}
		updateAudioTime();
		updateButtons();
	}

	private void startPlaying()
	{
		ensureComponents();

		if (!mp.isPlaying())
		{
			try
			{
				updateAudioTime();
				mp.start();
				String strMinutes, strSecondes;

				int minutes = mp.getDuration()/60000%60;
				int secondes = mp.getDuration()/1000%60;
				
				if(minutes < 10)
					strMinutes = "0"+minutes;
				else
					strMinutes = String.valueOf(minutes);

				if(secondes < 10)
					strSecondes = "0"+secondes;
				else
					strSecondes = String.valueOf(secondes);

				mTxtTotalTime.setText(strMinutes+":"+strSecondes);


				// The first label refresh comes one second after start, then every second until
				// pause, stop, completion or onHide cancels the timer.
				timer.schedule(new TimerTask() {

					public void run()
					{
						timerHandler.post(new Runnable() {

							public void run()
							{
								updateAudioTime();
							}
						});
					}
				}, 1000, 1000);

			}
			catch (IllegalStateException e)
			{
				Log.e("AUDIO", "Could not play audio", e);
			}
			finally
			{
				updateButtons();
			}
		}
	}
	
	/**
	 * Formats milliseconds as mm:ss. For 125000, minutes are 125000/60000%60 = 2 and seconds are
	 * 125%60 = 5, giving "02:05". The hour part is not shown, so 3725000 also gives "02:05".
	 */
	private String durationToTimeString(int duration)
	{
		String strMinutes, strSecondes;
	    int minutes = duration/60000%60;
		int secondes = duration/1000%60;
		
		if(minutes < 10)
			strMinutes = "0"+minutes;
		else
			strMinutes = String.valueOf(minutes);

		if(secondes < 10)
			strSecondes = "0"+secondes;
		else
			strSecondes = String.valueOf(secondes);
		
		return strMinutes+":"+strSecondes;
	}

	private void updateAudioTime()
	{
		if (mp != null)
			mTxtCurrentTime.setText(durationToTimeString(mp.getCurrentPosition()));
	}

	private void updateTotalTime()
	{
		if (mp != null)
			mTxtTotalTime.setText(durationToTimeString(mp.getDuration()));
	}
	
	private void ensureComponents()
	{
		if(timer == null)
			timer = new Timer();
		if(timerHandler == null)
			timerHandler = new Handler();
		if(mp == null)
			mp = new MediaPlayer();
	}

	public void onShow()
	{
		// The player, timer and handler are recreated here because onHide sets the player and
		// timer to null.
		ensureComponents();
		
		try
		{
			prepareMedia();
			updateButtons();
			mp.setOnPreparedListener(this);
			mp.setOnCompletionListener(this);
		}
		catch (IllegalArgumentException e)
		{
			Log.e("AUDIO", "Could not play audio", e);
		}
		catch (SecurityException e)
		{
			Log.e("AUDIO", "Could not play audio", e);
		}
		catch (IllegalStateException e)
		{
			Log.e("AUDIO", "Could not play audio", e);
		}
	}

	private void prepareMedia()
	{
		if (mp != null)
		{
			try
			{
				// Takes its path from the file captured in the constructor; an IOException from
				// reading it is only logged, leaving the player unprepared.
				mp.setDataSource(mAudioFile.getPath());
				mp.prepare();
			}
			catch (IOException e)
			{
				Log.e("AUDIO", "Could not play audio", e);
			}
		}
	}

	public void prepare()
	{

	}

	public void onHide()
	{
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}
		
		if (mp != null)
		{
			// Teardown runs stop, reset, release, then null, so updateButtons and the time labels
			// treat the tile as having no player until the next onShow.
			if (mp.isPlaying())
				mp.stop();
			mp.reset();
			mp.release();
			mp = null;
		}
	}

	public boolean onTap()
	{
		return false;
	}

	public void onPrepared(MediaPlayer mp)
	{
		updateButtons();
		updateTotalTime();
	}
	
	public void onCompletion(MediaPlayer mp)
	{
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}
		
		updateAudioTime();
		updateButtons();
	}

	@Override
	public boolean isFullMediaReady()
	{
		// Only published blogs have to wait for the audio file on disk; any other blog counts as
		// ready.
		if(mBlog instanceof PublishedBlogObject)
		{
			PublishedBlogObject publishedBlog = (PublishedBlogObject) mBlog;
			return publishedBlog.getAudioFile().exists();
		}
		else
			return true;
	}

	@Override
	public void newBinary()
	{
		// Preparation runs only once the file exists, so a download callback that comes earlier
		// leaves the wait indicator showing.
		if(isFullMediaReady())
		{
			hideWait();
			try
			{
				prepareMedia();
			}
			catch (IllegalStateException e)
			{
				Log.e("AUDIO", "Could not play audio", e);
			}
		}			
	}

	@Override
	public void newVideoThumbnail()
	{

	}

	@Override
	public void newPictureThumbnail()
	{

	}
}
