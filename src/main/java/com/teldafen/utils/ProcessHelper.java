package com.teldafen.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.teldafen.TKApp;

import java.util.List;

/**
 * Handle the application processes
 */

public class ProcessHelper {
	
	/**
	 * Resolved when the class is first loaded, so TKApp.getCtx() must already return a context by
	 * then.
	 */
	public static final String MAIN_PROCESS_NAME = TKApp.getCtx().getPackageName();
	/**
	 * The trip viewer runs in its own process, named after the package plus this suffix.
	 */
	public static final String TRIP_VIEWER_PROCESS_NAME = MAIN_PROCESS_NAME+":teldafen_TripViewer";
	
	/** Returns the current process ID */
	public static int getCurrentProcessId(){
		return Process.myPid();
	}
	
	/** Kills all the instances of the current application*/
	public static void killApp(){
		int pid = getCurrentProcessId();
		String packageName = TKApp.getCtx().getPackageName();
		ActivityManager am = (ActivityManager)TKApp.getCtx().getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> procList = am.getRunningAppProcesses();
		// Other processes of the package are matched by name prefix and killed first; the current
		// one is skipped here so that it is killed last.
		for(RunningAppProcessInfo rapi:procList){
			if(rapi.processName.startsWith(packageName) && rapi.pid!=pid){
				Log.i("Init", "Killing process "+rapi.processName+" ("+rapi.pid+")...");
				Process.killProcess(rapi.pid);
			}
		}
		Log.i("Init", "Killing current process "+pid+"...");
		// Kills the calling process, so no code after this call is expected to run.
		Process.killProcess(pid);
	}

	/** Kills the process of the current application */
	public static void killCurrentProcess() {
		Log.i("Init", "Killing process "+getCurrentProcessId()+"...");
		Process.killProcess(getCurrentProcessId());
	}

	/** Kills the process of the main application */
	public static void killMainProcess() {
		killProcess(MAIN_PROCESS_NAME);
	}

	/** Kills the process of the trip viewer application */
	public static void killTripViewerProcess() {
		killProcess(TRIP_VIEWER_PROCESS_NAME);
	}
	
	private static void killProcess(String processName){
		ActivityManager am = (ActivityManager)TKApp.getCtx().getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> procList = am.getRunningAppProcesses();
		for(RunningAppProcessInfo rapi:procList){
			// Exact name match, unlike killApp, which matches by prefix.
			if(rapi.processName.equals(processName)){
				Log.i("Init", "Killing process "+rapi.processName+" ("+rapi.pid+")...");
				Process.killProcess(rapi.pid);
			}
		}
	}
	
	/** Returns the current process name */
	public static String getCurrentProcessName() {
		// Stays null if the current pid is not in the running process list.
		String result = null;
		int pid = getCurrentProcessId();
		ActivityManager am = (ActivityManager)TKApp.getCtx().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();
		for(ActivityManager.RunningAppProcessInfo info : pids){
			if(info.pid == pid){
				result = info.processName;
				break;
			}
		}
		Log.i("Init", "Current process name is "+result);
		return result;
	}

	/** Check if the current process is the mains' */
	public static boolean isMainProcess() {
		// Returns false when the current process name could not be found.
		return MAIN_PROCESS_NAME.equals(getCurrentProcessName());
	}

	/** Check if the current process is the trip viewer's */
	public static boolean isTripViewerProcess() {
		return TRIP_VIEWER_PROCESS_NAME.equals(getCurrentProcessName());
	}

}
