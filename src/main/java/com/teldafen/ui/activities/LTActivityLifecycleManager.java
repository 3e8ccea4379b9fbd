/*
 * Relays activity lifecycle calls to registered listeners through one lazily created instance
 * reached by static methods. Each onX method logs the event and calls the matching listener method
 * on every listener in the order they were added. A null activity is ignored. Listeners receive
 * events from addListener until removeListener.
 */
package com.teldafen.ui.activities;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;

public class LTActivityLifecycleManager {

	public interface Listener
	{
		void activityStarted(Activity act);
		void activityResumed(Activity act);
		void activityPaused(Activity act);
		void activityStopped(Activity act);
		void activityDestroyed(Activity act);
	}
	
	/**
	 * Empty implementations, so a listener can extend this and override only the events it needs.
	 */
	public static class Adapter implements Listener
	{
		public void activityStarted(Activity act) {}
		public void activityResumed(Activity act) {}
		public void activityPaused(Activity act) {}
		public void activityStopped(Activity act) {}
		public void activityDestroyed(Activity act) {}
	}
	
	/**
	 * Selects which listener method fireEvent calls.
	 */
	private static enum CYCLE_EVENT{STARTED, PAUSED, RESUMED, STOPPED, DESTROYED};
	
	private static LTActivityLifecycleManager instance;
	
	/**
	 * Created on first use of any static method.
	 */
	private static LTActivityLifecycleManager get()
	{
		if (instance == null)
		{
			instance = new LTActivityLifecycleManager();
		}
		return instance;
	}

	public static void onStart(Activity act)
	{
		get()._onStart(act);
	}
	public static void onResume(Activity act)
	{
		get()._onResume(act);
	}
	public static void onPause(Activity act)
	{
		get()._onPause(act);
	}
	public static void onStop(Activity act)
	{
		get()._onStop(act);
	}
	public static void onDestroy(Activity act)
	{
		get()._onDestroy(act);
	}
	
	public static void addListener(Listener l)
	{
		// Adding and removing lock the list itself.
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
	
	private ArrayList<Listener> listeners;
	
	private LTActivityLifecycleManager()
	{
		this.listeners = new ArrayList<Listener>();
	}

	private void _onStart(Activity act) {
		if(act != null) {
	        Log.d("LTActivityManager", "LTActivityLifecycleManager : " + act.getClass().getName()+" started");
	
	        fireEvent(act, CYCLE_EVENT.STARTED);
		}
		
	}

	private void _onResume(Activity act) {
		if(act != null) {
	        Log.d("LTActivityManager", "LTActivityLifecycleManager : " + act.getClass().getName()+" resumed");

	        fireEvent(act, CYCLE_EVENT.RESUMED);
		}
	}

	private void _onPause(Activity act) {
		if(act != null) {
	        Log.d("LTActivityLifecycleManager", "LTActivityLifecycleManager : " + act.getClass().getName()+" paused");

	        fireEvent(act, CYCLE_EVENT.PAUSED);
		}
	}

	private void _onStop(Activity act) {
		if(act != null) {
	        Log.d("LTActivityManager", "LTActivityLifecycleManager : " + act.getClass().getName()+" stopped");

	        fireEvent(act, CYCLE_EVENT.STOPPED);
		}
	}

	private void _onDestroy(Activity act) {
		if(act != null) {
	        Log.d("LTActivityManager", "LTActivityLifecycleManager : " + act.getClass().getName()+" destroyed");

	        fireEvent(act, CYCLE_EVENT.DESTROYED);
		}
	}


	/**
	 * Walks the shared list directly, so each listener receives the event in the order it was
	 * added.
	 */
	private void fireEvent(Activity act, CYCLE_EVENT cycle_event) {
		for(Listener l : listeners)
		{
			switch (cycle_event)
			{
				case STARTED:
					l.activityStarted(act);
					break;
				case RESUMED:
					l.activityResumed(act);
					break;
				case PAUSED:
					l.activityPaused(act);
					break;
				case STOPPED:
					l.activityStopped(act);
					break;
				case DESTROYED:
					l.activityDestroyed(act);
					break;
			}
		}
	}

}
