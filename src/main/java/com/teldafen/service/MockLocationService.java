/*
 * Replays a bundled CSV track as fake GPS fixes and keeps the last fix for listeners.
 * startGPSProvider registers a test provider, subscribes this object to it, reads the asset lines
 * and starts a background task that pushes one fix per line. The platform hands each fix back to
 * onLocationChanged, which stores it and pings every Listener. A shared replay position lets a
 * restarted task resume where the last one stopped, and stopGPSProvider cancels the task and
 * removes the provider.
 */
package com.teldafen.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.teldafen.TKApp;
import com.teldafen.activities.UIHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class MockLocationService implements LocationListener
    {
    public static final String LOG_TAG = MockLocationService.class.getSimpleName();

    /**
     * Carries no data: implementers read the new fix through get().getCurrentLocation() when
     * called.
     */
    public static interface Listener
        {
        public void mockLocationModified();
        }

    private ArrayList<Listener> listeners;
    private Location currentLocation;

    public static void addListener(Listener l)
        {
        get()._addListener(l);
        }

    public static void removeListener(Listener l)
        {
        get()._removeListener(l);
        }

    /**
     * Created eagerly when the class loads, so TKApp.getCtx() must already return a context by
     * then, because the constructor asks it for the location service.
     */
    private static MockLocationService instance = new MockLocationService();

    public static MockLocationService get()
        {
        return instance;
        }

    public Location getCurrentLocation()
        {
        return currentLocation;
        }

    public void setCurrentLocation(Location currentLocation)
        {
        this.currentLocation = currentLocation;
        }

    //
    // constructor
    //

    public MockLocationService()
        {
        listeners = new ArrayList<Listener>();
        locationManager = (LocationManager) TKApp.getCtx().getSystemService(Context.LOCATION_SERVICE);
        }

    //
    // Adding listeners
    //

    private void _addListener(Listener l)
        {
        // Guarded because onLocationChanged iterates the same list under this lock.
        synchronized (listeners)
            {
            listeners.add(l);
            }
        }

    private void _removeListener(Listener l)
        {
        synchronized (listeners)
            {
            listeners.remove(l);
            }
        }

    //
    // Mocking location
    //

    private LocationManager locationManager;
    private MockGpsProvider mMockGpsProviderTask = null;
    private Integer mMockGpsProviderIndex = 0;
    public static final String GPS_MOCK_PROVIDER = "GpsMockProvider";

    public void startGPSProvider()
        {
        // Setup runs on the main thread, so location callbacks bind to its Looper and
        // AsyncTask.execute is called from the UI thread.
        UIHelper.runOnMainThread(new Runnable()
        {
        public void run()
            {
            // Registers only when the provider is not enabled yet, so repeated starts do not add
            // it or this listener twice; of the capability flags only altitude support is set.
            if (!locationManager.isProviderEnabled(GPS_MOCK_PROVIDER))
                {
                locationManager.addTestProvider(GPS_MOCK_PROVIDER, false, false, false, false, true, false, false, 0, 5);
                locationManager.setTestProviderEnabled(GPS_MOCK_PROVIDER, true);
                // Zero minimum time and distance delivers every pushed fix.
                locationManager.requestLocationUpdates(GPS_MOCK_PROVIDER, 0, 0, MockLocationService.this);
                }

            try
                {
                List<String> data = new ArrayList<String>();
                // Lines are kept verbatim and parsed later by the task.
                InputStream is = TKApp.getCtx().getAssets().open("mock_gps_data.csv");
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                try
                    {
                    String line = reader.readLine();
                    while (line != null)
                        {
                        data.add(line);
                        line = reader.readLine();
                        }
                    }
                finally
                    {
                    reader.close();
                    }

                String[] coordinates = new String[data.size()];
                data.toArray(coordinates);

                if (mMockGpsProviderTask != null)
                    {
                    mMockGpsProviderTask.cancel(true);
                    }
                mMockGpsProviderTask = new MockGpsProvider();
                mMockGpsProviderTask.execute(coordinates);
                }
            catch (Exception e)
                {
                // A missing or unreadable asset is logged and no task starts; the provider
                // registered above stays in place.
                Log.e(LOG_TAG, "Could not start mock gps provider", e);
                }
            }
        });
        }

    public void stopGPSProvider()
        {
        // With no task the field is null and the exception is swallowed, so provider removal still
        // runs.
        try
            {
            mMockGpsProviderTask.cancel(true);
            mMockGpsProviderTask = null;
            }
        catch (Exception e)
            {
            }

        try
            {
            // Once removed, the provider reads as disabled, so the next start registers it again.
            locationManager.removeTestProvider(GPS_MOCK_PROVIDER);
            }
        catch (Exception e)
            {
            Log.e(LOG_TAG, "Could not stop mock gps provider", e);
            }
        }

    private class MockGpsProvider extends AsyncTask<String, Integer, Void>
        {
        /**
         * Counts every line passed, whether skipped, unparsable or sent.
         */
        public Integer index = 0;

        protected Void doInBackground(String... data)
            {
            for (String coordinate : data)
                {
                if (index < mMockGpsProviderIndex)
                    {
                    index++;
                    }
                else
                    {
                    // Published before parsing, so the saved position names this line even if the
                    // task is cancelled while sleeping after sending it.
                    publishProgress(index);

                    double latitude, longitude, altitude;
                    try
                        {
                        // Uses the first three comma fields as latitude, longitude and altitude;
                        // fewer fields or non-numeric text skips the line, still advancing index,
                        // while a null entry ends the replay.
                        String[] coordinates = coordinate.split(",");
                        latitude = Double.valueOf(coordinates[0]);
                        longitude = Double.valueOf(coordinates[1]);
                        altitude = Double.valueOf(coordinates[2]);
                        }
                    catch (NullPointerException e)
                        {
                        // finished
                        return null;
                        }
                    catch (Exception e)
                        {
                        index++;
                        continue;
                        }

                    // push to service
                    Location loc = new Location(GPS_MOCK_PROVIDER);
                    loc.setLatitude(latitude);
                    loc.setLongitude(longitude);
                    loc.setAltitude(altitude);
                    loc.setTime(System.currentTimeMillis());
                    // Each fix gets the current time, a fixed accuracy in metres and zero bearing.
                    loc.setAccuracy(16.f);
                    loc.setBearing(0);

                    Log.d(LOG_TAG, loc.toString());
                    locationManager.setTestProviderLocation(GPS_MOCK_PROVIDER, loc);

                    // simulate data rate
                    try
                        {
                        // 200 ms per line gives about five fixes per second; cancel(true)
                        // interrupts the sleep and ends the task.
                        Thread.sleep(200);
                        if (Thread.currentThread().isInterrupted())
                            {
                            throw new InterruptedException("");
                            }
                        }
                    catch (InterruptedException e)
                        {
                        // finished
                        return null;
                        }

                    index++;
                    }
                }

            return null;
            }

        protected void onProgressUpdate(Integer... progress)
            {
            Log.d(LOG_TAG, "onProgressUpdate():" + progress[0]);
            // Runs on the main thread and is the only writer of the saved position.
            mMockGpsProviderIndex = progress[0];
            }
        }

    @Override
    public void onLocationChanged(Location location)
        {
        // Null fixes are ignored, keeping the last real one.
        if (location == null)
            {
            return;
            }

        currentLocation = location;

        // Platform callbacks arrive on the main thread with this lock held, so listeners must not
        // add or remove listeners from inside mockLocationModified.
        synchronized (listeners)
            {
            for (Listener l : listeners)
                {
                l.mockLocationModified();
                }
            }
        }

    @Override
    public void onProviderDisabled(String provider)
        {
        }

    @Override
    public void onProviderEnabled(String provider)
        {
        }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }

    }
