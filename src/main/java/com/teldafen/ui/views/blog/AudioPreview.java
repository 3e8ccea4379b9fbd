/*
 * Inline audio player view. openAudio shows the layout, prepares a MediaPlayer from a path, and
 * either starts playback or only refreshes the labels. While playing, a java.util.Timer ticks each
 * second and posts to a Handler that updates the position label and, with autoClose, closes once
 * playback has stopped. The start button toggles pause and resume; the stop button and back key
 * call closeAudio, which releases the player and hides the view. Registered listeners hear each
 * open and close.
 */
package com.teldafen.ui.views.blog;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldafen.activities.UIHelper;
import com.trekea.androidapp.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPreview extends RelativeLayout
{
	/**
	 * A no-op implementation of Listener, so callers can override only the callback they need.
	 */
	public static class Adapter implements Listener
	{

		@Override
		public void audioPreviewOpened()
		{

		}

		@Override
		public void audioPreviewClosed(boolean userAction)
		{

		}

	}

	public interface Listener
	{
		public void audioPreviewOpened();

		public void audioPreviewClosed(boolean userAction);
	}

	private TextView audioDuration;

	/**
	 * Shows the current playback position, while audioDuration shows the total length.
	 */
	private TextView audioDurationleft;

	private Button startBtn;

	private MediaPlayer mp;

	private Timer timer;

	private Handler timerHandler;

	private ArrayList<Listener> listeners = new ArrayList<Listener>();

	/**
	 * When true, a timer tick that finds the player stopped closes the preview.
	 */
	private boolean autoClose = true;
	/**
	 * An optional extra view whose visibility follows the preview on open and close.
	 */
	private View mInterceptor;

	public AudioPreview(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Inflating with this as root returns this layout, so view is the preview itself.
		view = View.inflate(context, R.layout.views_blog_audioplayerpreview, this);

		audioDuration = (TextView) findViewById(R.id.audioDuration);
		audioDurationleft = (TextView) findViewById(R.id.audioDurationleft);

		Button stopBtn = (Button) findViewById(R.id.stopAudio);
		startBtn = (Button) findViewById(R.id.startAudio);

		startBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pauseOrResume();
			}
		});

		stopBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeAudio(false, true);
			}
		});

		this.setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean res = false;
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					closeAudio(false, true);
					res = true;
				}
				return res;
			}
		});
	}

	public void addListener(Listener l)
	{
		synchronized (listeners)
		{
			listeners.add(l);
		}
	}

	public void removeListener(Listener l)
	{
		synchronized (listeners)
		{
			listeners.remove(l);
		}
	}

	private View view;

	public void openAudio(String path, final boolean visible, boolean autoPlay, boolean autoClose)
	{
		this.autoClose = autoClose;
		// Visibility changes are posted to the main thread; the media preparation below runs
		// synchronously on the calling thread.
		UIHelper.runOnMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				view.setVisibility(visible ? View.VISIBLE : View.GONE);
				view.invalidate();
				if(mInterceptor != null) {
					mInterceptor.setVisibility(visible ? View.VISIBLE : View.GONE);
					mInterceptor.invalidate();
				}
			}
		});
		
		// closeAudio releases and nulls the player, so a fresh one is made here before
		// setDataSource, which MediaPlayer accepts only in its idle state.
		ensureComponents();
		try
		{
			mp.setDataSource(path);
			mp.prepare();

			if (autoPlay)
			{
				startPlaying();
			}
			else
			{
				updateButtons();
				updateAudioTime();
			}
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
		catch (IOException e)
		{
			Log.e("AUDIO", "Could not play audio", e);
		}

		// Listeners are told the preview opened even if preparation failed and was only logged.
		synchronized (listeners)
		{
			for (Listener l : listeners)
			{
				l.audioPreviewOpened();
			}
		}
	}

	private void ensureComponents()
	{
		if (timer == null)
		{
			timer = new Timer();
		}
		if (timerHandler == null)
		{
			// new Handler() binds to the calling thread's Looper, so timer ticks are handled on
			// the thread that first ran this.
			timerHandler = new Handler();
		}
		if (mp == null)
		{
			mp = new MediaPlayer();
		}
	}

	private void startPlaying()
	{
		ensureComponents();
		if (mp.isPlaying() == false)
		{
			try
			{
				updateAudioTime();
				mp.start();

				// The duration in milliseconds becomes mm:ss with minutes taken modulo 60:
				// 3,725,000 ms is 62 min 5 s and shows as "02:05".
				int minutes = mp.getDuration() / 60000 % 60;
				int secondes = mp.getDuration() / 1000 % 60;

				String strMinutes = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
				String strSecondes = secondes < 10 ? "0" + secondes : String.valueOf(secondes);

				audioDuration.setText(strMinutes + ":" + strSecondes);

				// A TimerTask runs on the timer's own thread, so UI work is posted through
				// timerHandler; ticks start after one second and repeat every second.
				timer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						timerHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								updateAudioTime();
								if (mp != null && mp.isPlaying() == false && autoClose)
								{
									closeAudio(false, false);
								}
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

	private void pauseOrResume()
	{
		// The timer is cancelled before pausing so a pending tick cannot see the paused player and
		// auto-close it. A cancelled Timer cannot be scheduled again, so it is nulled and
		// ensureComponents builds a new one on resume.
		if (timer != null)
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

	private void pausePlaying()
	{
		if (mp != null && mp.isPlaying())
		{
			mp.pause();
			updateButtons();
		}
	}

	private void updateButtons()
	{
		if (mp != null)
		{
			if (mp.isPlaying())
			{
				startBtn.setText(getContext().getResources().getString(R.string.pause));
			}
			else
			{
				startBtn.setText(getContext().getResources().getString(R.string.start));
			}
		}
	}

	private void updateAudioTime()
	{
		if (mp != null)
		{
			int minutes = mp.getCurrentPosition() / 60000 % 60;
			int secondes = mp.getCurrentPosition() / 1000 % 60;

			String strMinutes = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
			String strSecondes = secondes < 10 ? "0" + secondes : String.valueOf(secondes);

			audioDurationleft.setText(strMinutes + ":" + strSecondes);
		}
	}

	public void closeAudio(final boolean visible, boolean userAction)
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}

		if (timerHandler == null)
		{
			timerHandler = null;
		}

		if (mp != null)
		{
			if (mp.isPlaying())
			{
				mp.stop();
			}
			// After release the player is nulled, so later label and button updates do nothing and
			// the next openAudio starts with a new one.
			mp.reset();
			mp.release();
			mp = null;
		}

		UIHelper.runOnMainThread(new Runnable()
		{

			@Override
			public void run()
			{
				view.setVisibility(visible ? View.VISIBLE : View.GONE);
				view.invalidate();

				if(mInterceptor != null) {
					mInterceptor.setVisibility(visible ? View.VISIBLE : View.GONE);
					mInterceptor.invalidate();
				}
			}
		});

		// userAction passes through unchanged: the stop button and back key pass true, and the
		// auto-close tick passes false.
		synchronized (listeners)
		{
			for (Listener l : listeners)
			{
				l.audioPreviewClosed(userAction);
			}
		}
	}

	public void setInterceptor(View interceptor)
	{
		mInterceptor = interceptor;
	}
}
