/*
 * Holds one process-wide status value, starting as UNKNOWN, and pushes each real change to
 * registered listeners. setStatus stores the new value before notifying, so a listener calling
 * getCurrentStatus sees it; callbacks run on the caller's thread while the listener list is
 * locked.
 */
package com.teldafen.init;

import java.util.ArrayList;

public class AppStatus
{
    public static final  int UNKNOWN   = -1;
    public static final  int CREATED   = 0;
    public static final  int INVISIBLE = 1;
    public static final  int VISIBLE   = 2;

    private static int currentStatus = UNKNOWN;

    public static void setStatus(int newStatus)
    {
        // Setting the current value again does nothing, so listeners never hear a repeat.
        if ( currentStatus !=newStatus )
        {
            currentStatus = newStatus;
            synchronized ( listeners )
            {
                for ( Listener l : listeners )
                {
                    l.statusChangedTo(currentStatus);
                }
            }

        }
    }

    public static int getCurrentStatus()
    {
        return currentStatus;
    }

    //listeners for app status
    public interface Listener
    {
        void statusChangedTo(int newStatus);
    }

    private static ArrayList<Listener> listeners = new ArrayList<Listener>();

    public static void addListener(Listener l)
    {
        synchronized ( listeners )
        {
            listeners.add(l);
        }
    }

    public static void removeListener(Listener l)
    {
        synchronized ( listeners )
        {
            listeners.remove(l);
        }
    }
}
