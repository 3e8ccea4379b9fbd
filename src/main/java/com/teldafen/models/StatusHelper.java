/*
 * Tracks whether the device has, or is getting, a mobile or Wi-Fi connection, and tells registered
 * listeners when that answer flips. init registers one receiver per activity for the system
 * connectivity broadcast and for the "com.teldafen.connection_refresh" action. release must later
 * be called with the same activity to unregister it. onReceive recomputes reachability, compares
 * it with the cached static flag, and calls fireEvent only on a change; the refresh action instead
 * asks ConnectionManager to connect. The listener list and the cached flag are static, so every
 * receiver instance shares them.
 */
package com.teldafen.models;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.teldafen.TKApp;
import com.teldafen.init.UIInitializer;
import com.teldafen.utils.TKLog;

import java.util.ArrayList;
import java.util.Hashtable;

@SuppressWarnings("WeakerAccess")
public class StatusHelper extends BroadcastReceiver {

    /**
     * The callback carries no argument, so an implementation has to query the new reachability
     * state itself.
     */
    public interface Listener {
        void connectivityChanged();
    }

    /**
     * Shared by every receiver instance; add, remove and fireEvent all synchronize on this list
     * object.
     */
    private static ArrayList<Listener> listeners = new ArrayList<>();

    public static void addListener(Listener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    public static void removeListener(Listener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /**
     * Listeners are called on the broadcast's thread while the list lock is held. The loop runs
     * over a copy, so a listener may remove itself from inside connectivityChanged.
     */
    private void fireEvent() {
        synchronized (listeners) {
            for (Listener l : new ArrayList<Listener>(listeners)) {
                l.connectivityChanged();
            }
        }
    }

    /**
     * Computed once when the class loads, from the application context; if TKApp.getCtx() is null
     * at that moment, this starts as true. onReceive keeps it current so that only real
     * transitions fire events.
     */
    private static boolean internetReachable = isInternetReachable(TKApp.getCtx());

    public static boolean isInternetReachable() {
        return isInternetReachable(TKApp.getCtx());
    }

    /**
     * Returns true when either the mobile or the Wi-Fi network is CONNECTED or CONNECTING; both
     * are checked, so Wi-Fi DISCONNECTED with mobile CONNECTING still gives true. A missing
     * ConnectivityManager, or no info for either type, gives false.
     */
    public static boolean isInternetReachable(Context ctx) {
        boolean result = false;

        if (ctx != null) {

            ConnectivityManager conMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (conMan != null) {
                NetworkInfo netInfo;
                NetworkInfo.State mobile;
                NetworkInfo.State wifi;

                // Test mobile network
                netInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (netInfo != null) {
                    mobile = netInfo.getState();
                    if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
                        result = true;  // returns true if connected or currently trying to connect
                    }
                }

                // Test wifi network
                netInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo != null) {
                    wifi = netInfo.getState();
                    if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
                        result = true;  // returns true if connected or currently trying to connect
                    }
                }
            }

        } else {
            result = true; // without a context, assume the Internet is reachable
        }

        return result;
    }


	/* **************************************************************************** */
	/*   BroadcastReceiver					                                        */
	/* **************************************************************************** */

    /* Tracks connectivity changes and notifies listeners; a refresh event triggers a reconnection */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Two actions arrive here because init registered the same receiver instance under two
        // filters.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // The main activity is used as the context, not the received one; if it is null, the
            // check reports the Internet as reachable.
            boolean reachable = isInternetReachable(UIInitializer.getMainActivity());
            // A repeated broadcast with an unchanged result is dropped, so listeners hear only of
            // transitions.
            if (reachable != internetReachable) {
                TKLog.i(getClass().getSimpleName(), "Connectivity changed, Internet is now " + reachable);
                internetReachable = reachable;
                fireEvent();
            }

        } else if (action.equals("com.teldafen.connection_refresh")) {
            ConnectionManager.connect();
        }
    }


    /**
     * Maps each activity to the receiver registered for it, so release can unregister that exact
     * instance.
     */
    private static Hashtable<Activity, StatusHelper> actyToStatusHelper = new Hashtable<>(); // keeps each receiver until release is called

    /**
     * Call once per activity and pair it with release; the stored instance is the only handle used
     * to unregister.
     */
    public static void init(Activity activity) {
        StatusHelper sh = new StatusHelper();
        activity.registerReceiver(sh, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        activity.registerReceiver(sh, new IntentFilter("com.teldafen.connection_refresh"));
        actyToStatusHelper.put(activity, sh);
    }

    /**
     * Must follow init for the same activity; the entry is removed after unregistering, so the map
     * stops referencing the activity.
     */
    public static void release(Activity activity) {
        activity.unregisterReceiver(actyToStatusHelper.get(activity));
        actyToStatusHelper.remove(activity);
    }
}
