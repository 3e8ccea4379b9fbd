/*
 * Mirrors android.util.Log calls and, while sending is on, also queues each line with its
 * timestamp. One timer moves the queue into the "LOG" channel every 10 s. A second timer queues a
 * snapshot of the shared AppState counters every 60 s and then resets them. willSendLog(true)
 * starts both timers, and nothing is queued until it has been called. Other code records its
 * progress by writing to APP_STATE directly.
 */
package com.teldafen.utils;

import android.util.Log;

import com.teldafen.models.DataPoint;
import com.teldafen.models.acq.Channel;
import com.teldafen.models.acq.ChannelManager;
import com.teldafen.models.acq.LocationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TKLog {
	
	/**
	 * Holds flags and counters set during location acquisition. toString packs them into one short
	 * line, and init clears them between snapshots.
	 */
	public static class AppState {
		public boolean	doAcquireLocation = false,
						locationReceived = false,
						locationManagerDidUpdateToLocationFromLocation_start = false,
						locationManagerDidUpdateToLocationFromLocation_validRaw = false,
						locationManagerDidUpdateToLocationFromLocation_currentLocationChanged = false,
						locationManagerDidUpdateToLocationFromLocation_addedInCurrentLocations = false,
						doAcquireLocationAcqStarted = false,
						doAcquireLocationInsertedPointAndNotNull = false,
						doAcquireLocationWithFilteredLocations = false,
						doAcquireLocationWithLocations = false,
						doRefreshGPSSource = false
						;
		public int		doAcquireLocation_currentLocationsSize = 0,
						insertPtInLastValues_lastValueSize = 0,
						insertPtInLastValues_lastValueSizeAfterDuplic = 0,
						insertPtInLastValues_lastValueSizeAfterSort = 0,
						getLastValues_resSize = 0
						;
		public boolean	doRefreshGPSSource_willGetLastValue = false;
		public int		doRefreshGPSSource_pointsInserted = 0;
		
		/**
		 * Every field must be reset here; a field left out would carry over into later snapshots.
		 */
		public void init() {
			doAcquireLocation = false;
			locationReceived = false;
			locationManagerDidUpdateToLocationFromLocation_start = false;
			locationManagerDidUpdateToLocationFromLocation_validRaw = false;
			locationManagerDidUpdateToLocationFromLocation_currentLocationChanged = false;
			locationManagerDidUpdateToLocationFromLocation_addedInCurrentLocations = false;
			doAcquireLocationAcqStarted = false;
			doAcquireLocationWithLocations = false;
			doAcquireLocationWithFilteredLocations = false;
			doAcquireLocationInsertedPointAndNotNull = false;
			doRefreshGPSSource = false;
			doAcquireLocation_currentLocationsSize = 0;
			insertPtInLastValues_lastValueSize = 0;
			insertPtInLastValues_lastValueSizeAfterDuplic = 0;
			insertPtInLastValues_lastValueSizeAfterSort = 0;
			getLastValues_resSize = 0;
			doRefreshGPSSource_willGetLastValue = false;
			doRefreshGPSSource_pointsInserted = 0;
		}
		
		@Override
		public String toString() {
			String res =
					"locRec:"+booleanString(locationReceived)+
					" - locDUTLFL_start:"+booleanString(locationManagerDidUpdateToLocationFromLocation_start)+
					" - locDUTLFL_validRaw:"+booleanString(locationManagerDidUpdateToLocationFromLocation_validRaw)+
					" - locDUTLFL_CLCh:"+booleanString(locationManagerDidUpdateToLocationFromLocation_currentLocationChanged)+
					" - locDUTLFL_addedInCL:"+booleanString(locationManagerDidUpdateToLocationFromLocation_addedInCurrentLocations)+
					" - doAcqLoc:"+booleanString(doAcquireLocation)+
					" - doAcqLoc_acqStarted:"+booleanString(doAcquireLocationAcqStarted)+
					" - doAcqLoc_curLocS:"+doAcquireLocation_currentLocationsSize+
					" - doAcqLoc_wLoc:"+booleanString(doAcquireLocationWithLocations)+
					" - doAcqLoc_wLocF:"+booleanString(doAcquireLocationWithFilteredLocations)+
					" - doAcqLoc_insertedPoint:"+booleanString(doAcquireLocationInsertedPointAndNotNull)+
					" - insertLV_LVS:"+insertPtInLastValues_lastValueSize+
					" - insertLV_LVSAD:"+insertPtInLastValues_lastValueSizeAfterDuplic+
					" - insertLV_LVSAS:"+insertPtInLastValues_lastValueSizeAfterSort+
					" - doRefGPSSrc:"+booleanString(doRefreshGPSSource)+
					" - doRefGPS_wGLV:"+booleanString(doRefreshGPSSource_willGetLastValue)+
					" - getLV_resS:"+getLastValues_resSize+
					" - doRefGPS_ptsInsS:"+doRefreshGPSSource_pointsInserted+
					" - ";
			// The acquisition timer state is added only when doAcquireLocation is false.
			if (!doAcquireLocation) {
				res += "acqTimer:"+LocationManager.get().acqTimerState()+" - ";
			}
			return res;
		}
		
		private static String booleanString(boolean act) {
			return act ? "T" : "F"; 
		}
	}
	
	/**
	 * logAppState reads and resets this under its own lock, so writers that also lock it land
	 * wholly in one snapshot or the next.
	 */
	public static AppState APP_STATE = new AppState();
	
	static class LogMessage implements Comparable<LogMessage> {
		long time;
		String text;
		/**
		 * The limit applies to the whole formatted line, prefix included: a 2500-character line
		 * keeps its first 2000 characters.
		 */
		int MAX_MSG_SIZE = 2000; // in chars
		public LogMessage(long time, String text) {
			this.time = time;
			this.text = (text.length() > MAX_MSG_SIZE) ? text.substring(0, MAX_MSG_SIZE) : text;
		}
		/**
		 * Orders messages oldest first; equal timestamps compare as 0.
		 */
		public int compareTo(LogMessage o) {
			return (time > o.time) ? 1 : ((time == o.time) ? 0 : -1);
		}
		public DataPoint toDataPoint() {
			// Milliseconds to seconds, kept to the millisecond: lines sharing an abscissa replace each other.
			return DataPoint.textPoint(time / 1000.0, text);
		}
	}
	/**
	 * Guarded by its own lock in both queueMessage and channelMessages.
	 */
	private static ArrayList<LogMessage> pendingMessages = new ArrayList<LogMessage>();
	
	private static Channel logChan = null;
	
	private static Timer logTimer = null;
	private static Timer stateTimer = null;
	private static Timer testTimer = null;
	
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
	
	private static boolean sendLog = false;
	
	/**
	 * Looks the channel up lazily and retries on every timer tick until it exists; messages keep
	 * piling up in the queue meanwhile.
	 */
	public static boolean logChannelReady() {
		if (logChan == null) {
			logChan = ChannelManager.getChannel("LOG");
		}
		return logChan != null;
	}
	
	public static void willSendLog(boolean send) {
		sendLog = send;
		if (sendLog) {
			// Timers are created only when they are null, so repeated calls with true do not stack
			// tasks.
			if (logTimer == null) {
				logTimer = new Timer();
				// The first flush runs after 10 s, then every 10 s after that.
				logTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (logChannelReady()) {
							channelMessages();
						}
					}
				}, 10000, 10000);
			}
			if (stateTimer == null) {
				stateTimer = new Timer();
				// The first snapshot is taken at once (delay 0), then every 60 s.
				stateTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (logChannelReady()) {
							logAppState();
						}
					}
				}, 0, 60000);
			}
		} else if (!sendLog) {
			// Turning sending off cancels both timers. Lines already queued stay in the list,
			// while new ones are dropped by queueMessage.
			if (logTimer != null) {
				logTimer.cancel();
				logTimer = null;
			}
			if (stateTimer != null) {
				stateTimer.cancel();
				stateTimer = null;
			}
		}
	}
	
	/**
	 * Each wrapper queues the line first, then returns whatever Log itself returns.
	 */
	public static int d(String tag, String msg) {
		queueMessage(Log.DEBUG, tag, msg);
	    return Log.d(tag, msg);
	}
	public static int e(String tag, String msg) {
		queueMessage(Log.ERROR, tag, msg);
	    return Log.e(tag, msg);
	}
	public static int i(String tag, String msg) {
		queueMessage(Log.INFO, tag, msg);
	    return Log.i(tag, msg);
	}
	public static int v(String tag, String msg) {
		queueMessage(Log.VERBOSE, tag, msg);
	    return Log.v(tag, msg);
	}
	public static int w(String tag, String msg) {
		queueMessage(Log.WARN, tag, msg);
	    return Log.w(tag, msg);
	}
	
	private static void logAppState() {
		synchronized(APP_STATE) {
			// The snapshot and the reset happen under one lock, so no update can fall between
			// them.
			queueMessage(Log.INFO, "APPSTATE", APP_STATE.toString());
			APP_STATE.init();
		}
	}

	private static void channelMessages() {
		synchronized (pendingMessages) {
			for(LogMessage m : pendingMessages) {
				// Points are appended in queue order; toDataPoint turns milliseconds into seconds.
				logChan.appendPoint(m.toDataPoint());
			}
			pendingMessages.clear();
		}
	}

	private static void queueMessage(int priority, String tag, String msg) {	
		// Checked before taking the lock, so calls made while sending is off cost almost nothing.
		if (!sendLog) {
			return;
		}
		
		synchronized (pendingMessages) {
			long time = System.currentTimeMillis();
			// The line is the priority letter, the time as MM-dd HH:mm:ss.SSS, the tag and the
			// message, joined by semicolons. The shared SimpleDateFormat is only used inside this
			// lock.
			pendingMessages.add(new LogMessage(time, String.format("%s;%s;%s;%s", priorityString(priority), dateFormat.format(time), tag, msg)));
		}
	}

	/**
	 * Any priority not listed maps to "?".
	 */
	private static Object priorityString(int priority) {
		switch (priority) {
			case Log.ASSERT:
				return "A";
			case Log.VERBOSE:
				return "V";
			case Log.DEBUG:
				return "D";
			case Log.INFO:
				return "I";
			case Log.WARN:
				return "W";
			case Log.ERROR:
				return "E";
		}
		return "?";
	}
}
