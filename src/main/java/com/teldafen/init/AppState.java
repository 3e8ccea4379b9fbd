package com.teldafen.init;

import com.teldafen.models.SettingsUtils;

import java.util.ArrayList;

public class AppState
{
    /**
     * Holds STARTED (0), STOPPED (1) or PAUSED (2). The static block below seeds it from the
     * "AppState_GPS" setting.
     */
    private static      int gpsAcqState;
    public static final int PAUSED  = 2;
    public static final int STARTED = 0;
    public static final int STOPPED = 1;
    public static final long ACQUISITION_REFRESH_DELAY = 1;

    //listeners for app state
    public interface Listener
    {
        // first param is the new state & second is the old one
        void gpsAcqStateChangedTo(int newGPSstate, int prevGPSstate);
    }

    private static ArrayList<Listener> listeners = new ArrayList<Listener>();

    /**
     * Sets the GPS acquisition state, stores it and notifies the listeners
     * with the previously stored state
     *
     * @param _state
     */
    public static void setGPSAcqState(int _state)
    {
        // Setting the current state again writes nothing and notifies no one.
        if ( gpsAcqState != _state )
        {
            AppState.gpsAcqState = _state;

            // The previous state is read from the setting because the field is already
            // overwritten. With nothing stored it is 1 (STOPPED).
            int prevState = STOPPED;
            String s = SettingsUtils.getValue("AppState_GPS");

            if( s != null )
            {
                prevState = Integer.parseInt(SettingsUtils.getValue("AppState_GPS"));
            }

            // Written before notifying, so listeners that read the setting see the new state.
            SettingsUtils.setValue("AppState_GPS", Integer.toString(gpsAcqState));

            // Listeners run on the caller's thread while the list is locked. Adding or removing a
            // listener inside a callback changes the list mid-iteration and throws
            // ConcurrentModificationException.
            synchronized ( listeners )
            {
                for ( Listener l : listeners )
                {
                    l.gpsAcqStateChangedTo(AppState.gpsAcqState, prevState);
                }
            }
        }
    }

    /**
     * Returns the GPS acquisition state
     *
     * @return gpsAcqStates The current state
     */
    public static int getGPSAcqState()
    {
        return gpsAcqState;
    }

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

    // restore the last stored state
    static
    {
        // The stored value must parse as an integer, or class initialization fails here.
        String s = SettingsUtils.getValue("AppState_GPS");

        if( s != null )
        {
            gpsAcqState = Integer.parseInt(SettingsUtils.getValue("AppState_GPS"));
        }
        else
        {
            gpsAcqState = STOPPED;
        }
    }

    /**
     * Indicates whether GPS acquisition state is STARTED
     *
     * @return true if acquisition state is STARTED, otherwise false
     */
    public static boolean isGPSAcqStarted()
    {
        return getGPSAcqState() == STARTED;
    }

    /**
     * Indicates whether GPS acquisition state is PAUSED
     *
     * @return true if acquisition state is PAUSED, otherwise false
     */
    public static boolean isGPSAcqPaused()
    {
        return getGPSAcqState() == PAUSED;
    }

    /**
     * Indicates whether GPS acquisition state is STOPPED
     *
     * @return true if acquisition state is STOPPED, otherwise false
     */
    public static boolean isGPSAcqStopped()
    {
        return getGPSAcqState() == STOPPED;
    }

    /**
     * Indicates whether acquisition state is STARTED
     *
     * @return true if acquisition state is STARTED, otherwise false
     */
    public static boolean isAcqStarted()
    {
        return isGPSAcqStarted();
    }

    /**
     * Indicates whether acquisition state is PAUSED
     *
     * @return true if acquisition state is PAUSED, otherwise false
     */
    public static boolean isAcqPaused()
    {
        return isGPSAcqPaused();
    }

    /**
     * Indicates whether acquisition state is STOPPED
     *
     * @return true if acquisition state is STOPPED, otherwise false
     */
    public static boolean isAcqStopped()
    {
        return isGPSAcqStopped();
    }
}
