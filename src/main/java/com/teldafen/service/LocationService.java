/*
 * Singleton around the platform LocationManager that feeds received fixes into the app's data
 * channels and reports GPS availability to listeners. startGPSProvider runs on the main thread: it
 * selects GPS, shows a dialog when GPS is off, and arms a GPSQualityListener when network location
 * is off. It then replays the last known GPS fix, requests updates from the GPS, network and
 * passive providers through one broadcast PendingIntent, and registers status and NMEA listeners
 * once. onLocationChanged stamps each fix with the current time, appends it to the RAWGPS and
 * RAWGPSEXTRA channels and notifies listeners. fireEvent turns provider and status callbacks into
 * gpsAvailable calls, and two alert flags keep each dialog from being shown twice at once.
 */
package com.teldafen.service;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.teldafen.TKApp;
import com.teldafen.activities.UIHelper;
import com.teldafen.models.DataBuffer;
import com.teldafen.models.DataPoint;
import com.teldafen.models.acq.Channel;
import com.teldafen.models.acq.ChannelManager;
import com.teldafen.utils.TKLog;
import com.trekea.androidapp.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;

public class LocationService implements LocationListener {
    private static final boolean VERBOSE  = false;

    /**
     * Log tag, also used by GPSQualityListener in this package.
     */
    protected static final String LOG = LocationService.class.getSimpleName();

    // Event codes passed to fireEvent
    private static final int NEW_LOCATION_FOUND = 0;
    private static final int GPS_SIGNAL_FOUND = 1;
    private static final int GPS_SIGNAL_LOST = 2;

    public static boolean verbose() {
        return VERBOSE;
    }

    /**
     * Callbacks delivered by fireEvent. gpsAvailable receives whether the selected provider is
     * enabled, except after a loss event, where it is always false.
     */
    public interface Listener {

        public void gpsAvailable(boolean r);

        public void locationModified();
    }

    /**
     * Created when the class loads, so the constructor's call to TKApp.getCtx() must already
     * succeed the first time this class is used.
     */
    private static LocationService instance = new LocationService();
    /**
     * Both listeners are created and registered at most once per instance, by the first
     * startGPSProvider run that reaches them; stopGPSProvider leaves them registered.
     */
    private GpsStatus.Listener gpsStatusListener;
    private GpsStatus.NmeaListener gpsNmeaListener;

    public static void addListener(Listener l) {
        get()._addListener(l);
    }

    public static void removeListener(Listener l) {
        get()._removeListener(l);
    }

    public static LocationService get() {
        return instance;
    }

    /**
     * Periodic single-update timer; it is non-null only between startLocationRequests and
     * stopLocationRequests.
     */
    private Timer mLocationRequestTimer;

    /**
     * Most recent fix passed to onLocationChanged, including fixes whose channel processing later
     * failed.
     */
    private Location location;
    /**
     * Selected provider name. It is null until startGPSProvider sets it to GPS, and
     * isProviderEnabled returns false until then.
     */
    private String provider;

    /**
     * True while the matching dialog is showing; reset by that dialog's cancel listener and by
     * startGPSProvider.
     */
    private boolean
    networkDisabledAlertShown = false,
    gpsDisabledAlertShown     = false;

    private ArrayList<Listener> listeners       = new ArrayList<Listener>();

    private LocationManager locationManager;
    /**
     * Value returned by getCurrentLocation. It is updated only after a fix has been appended to
     * both channels, or through setCurrentLocation.
     */
    private Location currentLocation;

    /**
     * Minimum distance and interval passed to every requestLocationUpdates call in
     * startGPSProvider.
     */
    private static final int LOCATION_MIN_DISTANCE_METERS  = 1;
    private static final int LOCATION_MIN_INTERVAL_MS  = 1000;

    /**
     * Period in milliseconds of the single-update timer in startLocationRequests.
     */
    private int mLocationRequestInterval = 1000;
    /**
     * Satellite log throttling: a count is logged when it changes, or after ten status events with
     * the same count.
     */
    private int satelliteLastCount = 0;
    private int satelliteLogCount = 0;
    /**
     * Starts at -1 so that the first GPS status event is always logged.
     */
    private int lastGpsStatus = -1;

    /**
     * Quality monitor with default settings (6 s windows, 2 satellites). It is activated while the
     * network provider is disabled.
     */
    private GPSQualityListener networkProviderTrigger;

    public LocationService() {

        locationManager = (LocationManager) TKApp.getCtx().getSystemService(Context.LOCATION_SERVICE);

        networkProviderTrigger = new GPSQualityListener(locationManager);
        // A poor satellite average prompts the user to enable network location, but only when a
        // live activity that is not finishing can host the dialog.
        networkProviderTrigger.setCallback(new GPSQualityListener.Callback() {

            @Override
            public void onBadGPSSignal() {

                if(UIHelper.getCurrentActivity() != null && !UIHelper.getCurrentActivity().isFinishing())
                    LocationService.this.showNetworkDisabledAlert();

            }

        });

    }

    /**
     * Readable provider label for logs; any name other than the three platform providers maps to
     * Unknown.
     */
    public static String getProviderName(String provider) {
        return
                provider.equals(LocationManager.GPS_PROVIDER)
                        ? "GPS"
                        : provider.equals(LocationManager.NETWORK_PROVIDER)
                        ? "Network"
                        : provider.equals(LocationManager.PASSIVE_PROVIDER)
                        ? "Passive" : "Unknown";
    }

    private void showGPSDisabledAlertToUser() {
        if(!gpsDisabledAlertShown) {

            // Computed up front so that a failure report can tell a missing activity from a
            // missing theme.
            boolean
                    activityIsNull = (UIHelper.getCurrentActivity() == null),
                    themeIsNull    = (activityIsNull || UIHelper.getCurrentActivity().getTheme() == null);

            AlertDialog.Builder alertDialogBuilder;
            // If building fails with NullPointerException, the cause is reported to ACRA as a
            // handled exception and nothing is shown. The flag stays false, so a later call can
            // try again.
            try { alertDialogBuilder = new AlertDialog.Builder(UIHelper.getCurrentActivity()); }
            catch(NullPointerException e) {
                ACRA.getErrorReporter().handleException(new Exception("[VBES]NullPointerException, activityIsNull:" + String.valueOf(activityIsNull) + ", themeIsNull:" + String.valueOf(themeIsNull)),false);
                return;
            }

            alertDialogBuilder
                    .setMessage(TKApp.getStr(R.string.gps_disabled_message))
                    .setTitle(TKApp.getStr(R.string.gps_disabled_title))
                    .setCancelable(false)
                    .setPositiveButton(TKApp.getStr(R.string.gps_disabled_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent callGPSSettingIntent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            UIHelper.getCurrentActivity().startActivity(callGPSSettingIntent);
                        }
                    });
            alertDialogBuilder.setNegativeButton(TKApp.getStr(R.string.gps_disabled_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    gpsDisabledAlertShown = false;
                }

            });

            AlertDialog alert = alertDialogBuilder.create();
            alert.show();

            // Set only after show succeeds. The cancel button clears it again through the cancel
            // listener. The settings button does not cancel the dialog, so after it the flag stays
            // true until startGPSProvider resets it.
            gpsDisabledAlertShown = true;

        }
    }
    /**
     * Shows at most one network-disabled dialog and pauses the quality monitor's counting while it
     * is up. Both buttons cancel the dialog, and the cancel listener clears the flag and unpauses
     * the monitor.
     */
    private void showNetworkDisabledAlert() {
        if(!networkDisabledAlertShown) {

            // Requires a current activity; its only caller, the bad-signal callback, first checks
            // for one that is not finishing.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UIHelper.getCurrentActivity());

            alertDialogBuilder
                    .setMessage(TKApp.getStr(R.string.network_disabled_message))
                    .setTitle(TKApp.getStr(R.string.network_disabled_title))
                    .setCancelable(false)
                    .setPositiveButton(TKApp.getStr(R.string.network_disabled_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent callNetworkSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            UIHelper.getCurrentActivity().startActivity(callNetworkSettingIntent);
                            // Cancelling after launching settings runs the cancel listener, which
                            // clears the flag and resumes monitoring.
                            dialog.cancel();
                        }
                    });
            alertDialogBuilder.setNegativeButton(TKApp.getStr(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    networkDisabledAlertShown = false;
                    networkProviderTrigger.unpause();
                }

            });

            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
            networkDisabledAlertShown = true;
            networkProviderTrigger.pause();
        }
    }

    /**
     * Reports availability to listeners and returns whether the selected provider is enabled;
     * returns false before startGPSProvider has run.
     */
    public boolean checkSignal() {
        boolean activeGps = false;
        if (isProviderEnabled()) {
            fireEvent(GPS_SIGNAL_FOUND);
            activeGps = true;
        } else {
            fireEvent(GPS_SIGNAL_LOST);
        }
        return activeGps;
    }

    public boolean isProviderEnabled() {
        if (locationManager == null || provider == null) return  false;
        return locationManager.isProviderEnabled(provider);
    }

    /**
     * Clears both alert flags so a new start can show the dialogs again, then does the setup on
     * the main thread. Errors inside the posted task are only logged.
     */
    public void startGPSProvider() {

        networkDisabledAlertShown = false;
        gpsDisabledAlertShown     = false;

        try {

            UIHelper.runOnMainThread(new Runnable() {

                @Override
                public void run() {

                    try {

                            provider = LocationManager.GPS_PROVIDER;

                            // Reuses the disabled-provider path: it shows the GPS dialog when a
                            // live activity exists and reports the signal as lost.
                            if(!locationManager.isProviderEnabled(provider)) {
                                onProviderDisabled(provider);
                            }

                            // The quality monitor runs only while network location is off, because
                            // its callback asks the user to turn network location on.
                            if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                networkProviderTrigger.disactivate();
                            }
                            else {
                                networkProviderTrigger.activate();
                            }

                            // Replaying the last known GPS fix gives listeners and channels a
                            // location before the first fresh update arrives.
                            Location location = locationManager.getLastKnownLocation(provider);
                            if (location != null) {

                                Log.d(LOG, "Provider " + LocationService.getProviderName(provider) + " has been selected");

                                onLocationChanged(location);

                            }

                            TKLog.i(LOG, "Requesting location updates ...");

                            // All three providers share one broadcast PendingIntent to
                            // LocationChangeReceiver with request code 0. stopGPSProvider rebuilds
                            // an equal intent so that removeUpdates matches it.
                            Intent activeIntent = new Intent(TKApp.getCtx(),LocationChangeReceiver.class);
                            PendingIntent pIntent = PendingIntent.getBroadcast(TKApp.getCtx(),
                                    0, activeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            locationManager.requestLocationUpdates(provider,
                                    LOCATION_MIN_INTERVAL_MS, LOCATION_MIN_DISTANCE_METERS, pIntent);
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                    LOCATION_MIN_INTERVAL_MS, LOCATION_MIN_DISTANCE_METERS, pIntent);
                            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                                    LOCATION_MIN_INTERVAL_MS, LOCATION_MIN_DISTANCE_METERS, pIntent);
                            TKLog.i(LOG, "Requesting location updates DONE");

                        // The null checks keep repeated starts from registering duplicate status
                        // or NMEA listeners.
                        if (gpsStatusListener == null) {
                            gpsStatusListener = new GpsStatus.Listener() {
                                public void onGpsStatusChanged(int event) {
                                    LocationService.this.onGpsStatusChanged(event);
                                }
                            };
                            locationManager.addGpsStatusListener(gpsStatusListener);
                        }

                        if (gpsNmeaListener == null) {
                            gpsNmeaListener = new GpsStatus.NmeaListener() {
                                public void onNmeaReceived (long timestamp, String nmea) {
                                    LocationService.this.onNmeaReceived(timestamp, nmea);
                                }
                            };
                            locationManager.addNmeaListener(gpsNmeaListener);

                        }

                    } catch (Throwable t) {
                        android.util.Log.e(LOG, "Unable to start simulator", t);
                    }

                }

            });

        } catch (Throwable t) {
            android.util.Log.e(LOG, "Error while starting GPS Provider", t);
        }

    }

    /**
     * Runs immediately and then every mLocationRequestInterval ms, asking each provider for one
     * fix delivered on the main looper to onLocationChanged. The timer thread only issues the
     * requests.
     */
    protected void startLocationRequests() {
        mLocationRequestTimer = new Timer();
        mLocationRequestTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                    locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, LocationService.this, Looper.getMainLooper());
                    locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, LocationService.this, Looper.getMainLooper());
                    locationManager.requestSingleUpdate(LocationManager.PASSIVE_PROVIDER, LocationService.this, Looper.getMainLooper());

            }
        }, 0, mLocationRequestInterval);
    }

    /**
     * Does nothing when the timer is not running; cancelling stops future runs.
     */
    protected void stopLocationRequests() {
        if (mLocationRequestTimer != null) {
            mLocationRequestTimer.cancel();
            mLocationRequestTimer = null;
        }
    }

    /**
     * Stops the timer, removes this object's direct updates, and removes the broadcast
     * registration by matching an equal PendingIntent. The GPS status and NMEA listeners stay
     * registered.
     */
    public void stopGPSProvider() {

        stopLocationRequests();

        if (locationManager != null) {

            locationManager.removeUpdates(this);

            Intent activeIntent = new Intent(TKApp.getCtx(),LocationChangeReceiver.class);
            PendingIntent pIntent = PendingIntent.getBroadcast(TKApp.getCtx(),
                    0, activeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            locationManager.removeUpdates(pIntent);

        }

    }

    @Override
    public void onLocationChanged(Location location) {

        // Null fixes are ignored. Any failure while storing a fix is logged and swallowed, and
        // listeners are then not notified.
        if (location != null) {
            try {

                Log.d(LOG, "======= NEW Location sent by Provider " +
                        location.getProvider() +
                        " : " +
                        location.getLongitude() +
                        "," +
                        location.getLatitude() +
                        ", accuracy = " +
                        location.getAccuracy() +
                        ", alt = " +
                        location.getAltitude() +
                        ", spd = " +
                        location.getSpeed() +
                        ", bearing = " +
                        location.getBearing());

                TKLog.APP_STATE.locationReceived = true;

                this.location = location;

                    // The fix time is replaced by the device clock before conversion, so this
                    // Location, which is also kept in location and currentLocation, carries
                    // receipt time rather than fix time.
                    location.setTime(System.currentTimeMillis());

                    Channel ch = ChannelManager.getChannel("RAWGPS");
                    // A one-point buffer, sized by the RAWGPS channel definition, carries the
                    // converted fix into the channel.
                    DataBuffer buf = DataBuffer.bufferWithPointSize(ch.getDefinition().getPointSize());

                    DataPoint pt = com.teldafen.models.acq.LocationManager.pointForLocation(location);

                    buf.appendPoint(pt);
                    ch.appendPoints(buf);

                    // The companion point reuses the raw point's abscissa and adds accuracy and a
                    // provider code; a network fix with 20 m accuracy gives {abscissa, 20, 2}.
                    double[] vals = new double[]{pt.getAbscissa(), location.getAccuracy(), providerStringToInt(location.getProvider())};
                    pt = DataPoint.numericalPoint(vals);
                    ChannelManager.getChannel("RAWGPSEXTRA").appendPoint(pt);

                        // Updated only after both channels have accepted the fix; listeners then
                        // receive locationModified followed by an availability call.
                        currentLocation = this.location;
                        fireEvent(NEW_LOCATION_FOUND);

            } catch (Throwable t) {
                android.util.Log.e(LOG, "Error processing new Location", t);
            }

        }
    }

    /**
     * Numeric provider code stored in RAWGPSEXTRA: GPS is 1, network 2, passive 3, and anything
     * else 0.
     */
    public static int providerStringToInt(String provider) {
        return
                provider.equals(LocationManager.GPS_PROVIDER)
                        ? 1
                        : provider.equals(LocationManager.NETWORK_PROVIDER)
                        ? 2
                        : provider.equals(LocationManager.PASSIVE_PROVIDER)
                        ? 3 : 0;
    }

    /**
     * GPS being turned off shows its dialog (only when a live activity exists) and reports loss;
     * network being turned off starts the satellite quality monitor.
     */
    @Override
    public void onProviderDisabled(String provider) {

        if (provider.equals(LocationManager.GPS_PROVIDER)) {

            if(UIHelper.getCurrentActivity() != null && !UIHelper.getCurrentActivity().isFinishing())
                showGPSDisabledAlertToUser();

            fireEvent(GPS_SIGNAL_LOST);

        } else if(provider.equals(LocationManager.NETWORK_PROVIDER)) {
            networkProviderTrigger.activate();
        }

    }

    /**
     * GPS being turned on reports found, which still rechecks the selected provider; network being
     * turned on stops the quality monitor.
     */
    @Override
    public void onProviderEnabled(String provider) {

        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            fireEvent(GPS_SIGNAL_FOUND);

        } else if(provider.equals(LocationManager.NETWORK_PROVIDER)) {
            networkProviderTrigger.disactivate();
        }
    }

    @Override
    public void onStatusChanged(String provider,
                                int status,
                                Bundle extras) {
        TKLog.d(LOG, "Provider (" + provider + ") status changed to " + status);

        // Bundle.getInt returns 0 when no satellites extra is present; the value is only logged.
        int satellites = extras.getInt("satellites");
        Log.d(LOG, "Provider Status Changed with satellites = " + satellites);

        // Only the two unavailable states report loss; any other status, such as AVAILABLE,
        // reports found.
        switch (status) {

            case LocationProvider.OUT_OF_SERVICE:
                fireEvent(GPS_SIGNAL_LOST);
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                fireEvent(GPS_SIGNAL_LOST);
                break;
            default:
                fireEvent(GPS_SIGNAL_FOUND);
                break;
        }

    }

    /**
     * Handles raw GPS engine events: start and first fix report found, stop reports loss, and
     * satellite updates are only counted and logged.
     */
    private void onGpsStatusChanged(int status) {

        if (status != lastGpsStatus) {
            TKLog.d(LOG, "GPS Status Changed to " + getGpsStatusString(status));
            lastGpsStatus = status;
        }

        GpsStatus gpsStatus = locationManager.getGpsStatus(null);

        switch (status) {

            case GpsStatus.GPS_EVENT_STARTED:
                Log.d(LOG, "GPS Started!");
                fireEvent(GPS_SIGNAL_FOUND);
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                Log.d(LOG, "GPS Stopped!");
                fireEvent(GPS_SIGNAL_LOST);
                break;
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                Log.d(LOG, "First fix found!");
                fireEvent(GPS_SIGNAL_FOUND);
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:

                int satellites = 0;

                for (GpsSatellite sat : gpsStatus.getSatellites()) {
                    if (sat.usedInFix()) satellites++;
                }

                // With a steady count of 7, events 1, 11, 21 and so on are logged; a change to 8
                // is logged at once and restarts the countdown.
                if (satelliteLogCount <= 0 || satelliteLastCount != satellites) {
                    satelliteLogCount = 10;
                    satelliteLastCount = satellites;
                    Log.d(LocationService.class.getSimpleName() , "Number of satellites = " + satellites);
                }

                satelliteLogCount--;
                break;

        }

    }
    /**
     * Parses only $GPRMC sentences and logs the result. Fields 3 to 6 hold latitude, the N/S flag,
     * longitude and the E/W flag, and field 8 holds the course.
     */
    private void onNmeaReceived(long timestamp, String nmea) {

        if (nmea.startsWith("$GPRMC")) {

            String[] strValues = nmea.split(",");

            // Empty numeric fields make parseDouble throw NumberFormatException, which is
            // swallowed, so nothing is logged for that sentence.
            try {

                // The raw field is scaled by 0.01, so 4807.038 becomes 48.07038; a south or west
                // hemisphere flag negates the value.
                double latitude = Double.parseDouble(strValues[3]) * 0.01;
                if (strValues[4].charAt(0) == 'S') latitude = -latitude;

                double longitude = Double.parseDouble(strValues[5]) * 0.01;
                if (strValues[6].charAt(0) == 'W') longitude = -longitude;

                double course = Double.parseDouble(strValues[8]);

                Log.d(LOG, "New location sent by NMEA : " + latitude + "," + longitude + " with course = " + course);

            } catch (NumberFormatException e) {
                // NOP
            }

        }

    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    /**
     * The same listener may be added more than once; removal drops only the first matching entry.
     */
    private void _addListener(Listener l) {
        synchronized (listeners) {
            listeners.add(l);
        }

    }

    private void _removeListener(Listener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /**
     * Runs every callback while holding the list lock, so a callback must not add or remove
     * listeners. Found events report the selected provider's current enabled state rather than
     * assuming true.
     */
    private void fireEvent(int event) {

        synchronized (listeners) {
            for (Listener l : listeners) {
                switch (event) {
                    case NEW_LOCATION_FOUND:
                        l.locationModified();
                        if (locationManager.isProviderEnabled(provider)) {
                            l.gpsAvailable(true);
                        } else {
                            l.gpsAvailable(false);
                        }
                        break;
                    case GPS_SIGNAL_FOUND:
                        if (locationManager.isProviderEnabled(provider)) {
                            l.gpsAvailable(true);
                        } else {
                            l.gpsAvailable(false);
                        }
                        break;
                    case GPS_SIGNAL_LOST:
                        l.gpsAvailable(false);
                        break;

                }
            }
        }
    }

    /**
     * Name of a GPS status event, for logs; unknown codes give UNKNOWN.
     */
    public static String getGpsStatusString(int status) {
        switch (status) {
            case GpsStatus.GPS_EVENT_STARTED:
                return "GPS_EVENT_STARTED";
            case GpsStatus.GPS_EVENT_STOPPED:
                return "GPS_EVENT_STOPPED";
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                return "GPS_EVENT_FIRST_FIX";
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                return "GPS_EVENT_SATELLITE_STATUS";
                default:
                return "UNKNOWN";
        }
    }

    /**
     * Counts the satellites whose signal was used in the current fix; GPSQualityListener averages
     * this count over its windows.
     */
    public static int getUsedSatellitesCount(GpsStatus gpsStatus) {

        int satellites = 0;

        for (GpsSatellite sat : gpsStatus.getSatellites()) {
            if (sat.usedInFix()) satellites++;
        }

        return satellites;

    }

}
