/*
 * Forwards three application broadcasts to listeners for as long as an activity keeps it
 * registered. The constructor registers it on the given activity once per action, onReceive fans
 * each matching intent out to every listener, and dispose must be called before the activity goes
 * away to drop the registrations.
 */
package com.teldafen.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

public class RealTimeEventReceiver extends BroadcastReceiver
    {

    public static interface Listener
        {
        public void newDataReceived();

        public void newBinaryReceived(String binaryPath);

        public void rtEnded();
        }

    private Activity mActivity;
    private ArrayList<Listener> listeners = new ArrayList<Listener>();

    public static final String ACTION__NEW_DATA_RECEIVED = "com.teldafen.realtime.NEW_DATA_RECEIVED";
    public static final String ACTION__NEW_BINARY_RECEIVED = "com.teldafen.realtime.NEW_BINARY";
    public static final String ACTION__END = "com.teldafen.realtime.END";

    public static final String EXTRA__BINARY_PATH = "binPath";

    //
    // constructor
    //

    public RealTimeEventReceiver(Activity asking)
        {
        mActivity = asking;
        // Three registrations of one receiver; the single unregisterReceiver call in dispose
        // removes them all.
        asking.registerReceiver(this, new IntentFilter(ACTION__NEW_DATA_RECEIVED));
        asking.registerReceiver(this, new IntentFilter(ACTION__NEW_BINARY_RECEIVED));
        asking.registerReceiver(this, new IntentFilter(ACTION__END));
        }

    public RealTimeEventReceiver(Activity asking, Listener l)
        {
        this(asking);
        addListener(l);
        }

    //
    // Receiving events
    //

    @Override
    public void onReceive(Context context, Intent intent)
        {
        // Receivers registered without a handler run on the main thread; the lock keeps the list
        // steady against addListener and removeListener called from other threads.
        synchronized (listeners)
            {
            if (intent.getAction().equals(ACTION__NEW_DATA_RECEIVED))
                {
                for (Listener l : listeners)
                    {
                    l.newDataReceived();
                    }
                }
            else if (intent.getAction().equals(ACTION__NEW_BINARY_RECEIVED))
                {
                for (Listener l : listeners)
                    {
                    // The path is read from the intent extra and is null when the sender attached
                    // none.
                    l.newBinaryReceived(intent.getStringExtra(EXTRA__BINARY_PATH));
                    }
                }
            else if (intent.getAction().equals(ACTION__END))
                {
                for (Listener l : listeners)
                    {
                    l.rtEnded();
                    }
                }
            }
        }

    //
    // Adding listeners
    //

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

    //
    // exit
    //

    public void dispose()
        {
        // Call once, before the owning activity is destroyed; a second call throws, since the
        // receiver is then no longer registered.
        mActivity.unregisterReceiver(this);
        }

    }
