/*
 * Keeps an in-memory stack of the app's activities, most recently created or resumed first, and
 * tells listeners when the app moves between foreground and background. Activities report create,
 * resume, pause, destroy and finish through static methods on one lazily created instance. Resume
 * moves an activity to the front and applies the keep-screen-on setting, while destroy and finish
 * remove it. Foreground state comes from an asynchronous check of the top running task on each
 * resume and pause, and once at creation with an event forced.
 */
package com.teldafen.ui.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.teldafen.TKApp;
import com.teldafen.activities.UIHelper;
import com.teldafen.models.SettingsUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LTActivityManager {

	public interface Listener
	{
		void appInBackground();
		void appInForeground();
	}
	
	/**
	 * Event codes passed to fireEvent.
	 */
	private static final int BACKGROUND_EVENT = 0;
	private static final int FOREGROUND_EVENT = 1;
	
	private static final boolean DEBUG = false;
	private static final String LOG = LTActivityManager.class.getSimpleName();

	private static LTActivityManager instance;
	
	/**
	 * Creating the instance also starts the first background check, which always notifies
	 * listeners.
	 */
	private static LTActivityManager get()
	{
		if (instance == null)
		{
			instance = new LTActivityManager();
			instance.init();
		}
		return instance;
	}

	public static boolean isActive(Activity act)
	{
		return get()._isActive(act);
	}
	
	/**
	 * Last state set by a completed check; false until the first check ends.
	 */
	public static boolean isInBackground()
	{
		return get().inBackground;
	}

	public static void onCreate(Activity act, boolean isUI)
	{
		get()._onCreate(act, isUI);
	}
	public static void onPause(Activity act)
	{
		get()._onPause(act);
	}
	public static void onResume(Activity act)
	{
		get()._onResume(act);
	}
	public static void onDestroy(Activity act)
	{
		get()._onDestroy(act);
	}
	public static void finish(Activity act)
	{
		get()._pop(act);
	}
	
	public static Activity getCurrentActivity(boolean onlyUIActivity)
	{
		return get()._getCurrentActivity(onlyUIActivity);
	}
	public static View getCurrentView(boolean onlyUIActivity)
	{
		return UIHelper.getActivityRootView(getCurrentActivity(onlyUIActivity));
	}
	
	public static void addListener(Listener l)
	{
		synchronized (get().listeners)
		{
			get().listeners.add(l);
		}
	}
	public static void removeListener(Listener l)
	{
		synchronized (get().listeners)
		{
			get().listeners.remove(l);
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////

	
	private boolean inBackground;
	/**
	 * Front is the latest created or resumed activity; entries match activities by identity.
	 */
	private LinkedList<InternalActivity> stack;
	private ArrayList<Listener> listeners;
	
	private LTActivityManager()
	{
		// With DEBUG false this is always true, so the stack exists and the stack-tracking
		// branches below run.
		if(DEBUG !=true) {
			stack = new LinkedList<InternalActivity>();
		}
		this.listeners = new ArrayList<Listener>();
	}
	private void init()
	{
		// set the current state of the app
		_checkBackground(true);
	}

	private boolean _isActive(Activity act) {
		boolean r = false;
		if (stack != null && act != null)
		{
			for (InternalActivity ia : stack)
			{
				if (ia.getActivity() == act)
				{
					r = true;
					break;
				}
			}
		}
		return r;
	}

	/**
	 * New activities go to the front; isUI decides whether getCurrentActivity(true) may return
	 * this one.
	 */
	private void _onCreate(Activity act, boolean isUI) {
        Log.d(LOG, "LTActivityManager : " + act.getClass().getName()+" created");
		if(DEBUG != true) {
			synchronized (stack)
			{
				stack.addFirst(new InternalActivity(act, isUI));
			}
			if(DEBUG) _prinStack();
		}
	}

	private void _onResume(Activity act) {

        Log.d(LOG, "LTActivityManager : " + act.getClass().getName()+" resumed");

        // Each resume and pause reruns the asynchronous foreground check; listeners hear only of a
        // change.
        _checkBackground(false);

        if(DEBUG != true) {
			InternalActivity ia = getActivityForActivity(act);
			if(ia == null) {
			    Log.e(LOG, "LTActivityManager : no internal activity found for activity " + act);
			} else {
				// add resumed activity
				synchronized (stack) {
					// Moving the entry to the front makes it the current activity.
					stack.remove(ia);
					stack.addFirst(ia);
				}
				if (DEBUG)
					_prinStack();
			}

			// keep the screen on or not, depending on the sleep mode setting, each time an activity is resumed
			boolean sleepModePref = SettingsUtils.getSleepMode();
			Window window = act.getWindow();
			// Sleep mode on keeps the screen awake for this window; off clears the flag, so the
			// setting takes effect on every resume.
			if (sleepModePref) {
				window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}
	

	private void _onPause(Activity act) {

        Log.d(LOG, "LTActivityManager : " + act.getClass().getName()+" paused");

        _checkBackground(false);
	}

	/**
	 * Removes the entry for act; an empty stack or an activity not in it only logs an error.
	 */
	private void _pop(Activity act) {
		if(DEBUG != true) {
			if ((stack != null) && !(stack.isEmpty())) {
				synchronized (stack) {
					InternalActivity ia = getActivityForActivity(act);
					if(ia == null) {
					    Log.e(LOG, "LTActivityManager : no internal activity found for activity " + act);
					} else {
						// finishing act
						stack.remove(ia);
						if (DEBUG)
							_prinStack();
					}
				}
			} else {
			    Log.e(LOG, "LTActivityManager : stack should not be empty");
			}
		}
	}

	private void _onDestroy(Activity act) {

        Log.d(LOG, "LTActivityManager : " + act.getClass().getName()+" destroyed");

		_pop(act);
	}


	/**
	 * Matches by identity; null when the stack is empty or act is not in it.
	 */
	private InternalActivity getActivityForActivity(Activity act) {
		if ((stack != null) && !(stack.isEmpty()))
		{
			synchronized (stack)
			{
				for (InternalActivity ia : stack)
				{
					if (ia.getActivity() == act)
					{
						return ia;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the front entry, or with onlyUIActivity the first entry marked UI; null if there is
	 * none.
	 */
	private Activity _getCurrentActivity(boolean onlyUIActivity) {
		Activity r = null;
		if(DEBUG != true) {
			if ((stack != null) && !(stack.isEmpty())) {
				synchronized (stack) {
					for (InternalActivity ia : stack) {
						if (onlyUIActivity && !ia.isUI())
							continue;
						r = ia.getActivity();
						break;
					}
				}
			}
		}
		return r;
	}

	/**
	 * Logs the stack front first, each entry indented two spaces more than the one before.
	 */
	private void _prinStack() {
		synchronized (stack)
		{
			StringBuilder sb = new StringBuilder("Activity stack is ");
			if ((stack != null) && !(stack.isEmpty()))
			{
				sb.append(":");
				String offset = "\n  ";
				for (InternalActivity act : stack)
				{
					sb.append(offset).append("+ ").append(act.getActivity().getClass().getName()).append(" (UI? ").append(act.isUI()).append(")");
					offset += "  ";
				}
			}
			else
				sb.append("empty");
            Log.i(LOG, sb.toString());
		}
	}

	/**
	 * AsyncTask has to be created and run from the main thread, so the check is posted there;
	 * onPostExecute then updates inBackground on the main thread.
	 */
	private void _checkBackground(final boolean forceEvent)
	{
		UIHelper.runOnMainThread(new Runnable() {
			@Override public void run() {

				// The result is handled on the main thread once the task answers. The app counts as
				// background when the task reports it is not in the foreground.
				new ForegroundCheckTask() {
					@Override
					protected void onPostExecute(Boolean foreground) {
						if (foreground == null)
							return; // the check failed; the last known state stays
						// Example: inBackground is false and the task reports false, so bg is
						// true, fire is true and listeners get BACKGROUND_EVENT; a later check
						// with the same answer fires nothing unless forceEvent.
						boolean bg = foreground ? false : true;
						boolean fire = forceEvent || bg != inBackground;
						inBackground = bg;
						if (fire)
						{
							fireEvent(inBackground ? BACKGROUND_EVENT : FOREGROUND_EVENT);
						}
					}
				}.execute(TKApp.getCtx());
			}
		});
	}

	private class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Context... params) {
			try {
				// Any runtime failure, such as an empty task list, yields null so the state stays
				// unchanged.
				final Context context = params[0].getApplicationContext();
				return isAppOnForeground(context);
			} catch (RuntimeException e) {
				Log.e(LOG, "Could not check activity background state : " + e.getMessage());
				return null;
			}
		}

		/**
		 * True when the package of the top activity in the most recent running task equals this
		 * app's package.
		 */
		private boolean isAppOnForeground(Context context) {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
			String activePackageName = tasks.get(0).topActivity.getPackageName();
			Log.d(LOG, "Foreground package is "+activePackageName);
			return context.getPackageName().equals(activePackageName);
		}

	}


	/**
	 * Pairs a tracked activity with whether it counts as a UI activity.
	 */
	private class InternalActivity
	{
		private Activity activity;
		private boolean isUI;
		public InternalActivity(Activity act, boolean isui)
		{
			this.activity = act;
			this.isUI = isui;
		}
		public Activity getActivity()
		{
			return activity;
		}
		public boolean isUI()
		{
			return isUI;
		}
	}

	/**
	 * Listeners are copied under the lock and called outside it, so a listener may add or remove
	 * listeners during its callback.
	 */
	private void fireEvent(int event){
		Log.d(LOG, "App is now in "+(inBackground ? "background" : "foreground"));
		ArrayList<Listener> snapshot;
		synchronized (listeners)
		{
			snapshot = new ArrayList<Listener>(listeners);
		}
		for(Listener l : snapshot)
		{
			switch (event)
			{
				case BACKGROUND_EVENT:
					l.appInBackground();
					break;
				case FOREGROUND_EVENT:
					l.appInForeground();
					break;
			}
		}
	}
}
