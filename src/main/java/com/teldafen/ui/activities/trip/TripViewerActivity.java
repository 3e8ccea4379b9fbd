/*
 * Shows one trip on a map fragment. onCreate sets the layout, prepares the map and resolves the
 * trip, and it closes with RESULT_FAILED when none is found. onStart shows a non-cancellable
 * progress dialog and builds the map modules once. It then loads trip data on a pool thread, and
 * on the main thread it updates the info module, fits the map to the whole trip, and dismisses the
 * dialog. Subclasses change behaviour through the init and getter hooks, and closing clears the
 * viewed-trip setting, hides the map and disposes the modules.
 */
package com.teldafen.ui.activities.trip;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.teldafen.TKApp;
import com.teldafen.activities.UIHelper;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.trip.CurrentTripManager;
import com.teldafen.models.trip.Trip;
import com.teldafen.models.trip.TripManager;
import com.teldafen.ui.activities.LTFragmentActivity;
import com.teldafen.ui.activities.blog.BlogPreviewOverlay;
import com.teldafen.ui.activities.map.MapComponent;
import com.teldafen.ui.activities.map.module.BlogPreviewModule;
import com.teldafen.ui.activities.map.module.BlogsViewModule;
import com.teldafen.ui.activities.map.module.MapGesturesModule;
import com.teldafen.ui.activities.map.module.NetworkAvailabilityModule;
import com.teldafen.ui.activities.map.module.PolylineModule;
import com.teldafen.ui.activities.map.module.StartStopPinsModule;
import com.teldafen.ui.activities.map.module.TripDataProviderModule;
import com.teldafen.ui.activities.map.module.TripModule;
import com.teldafen.ui.activities.map.module.TripViewerInfoModule;
import com.teldafen.ui.views.map.MapTypeButton;
import com.teldafen.utils.ProcessHelper;
import com.zaldedor.library.utils.ThreadPool;
import com.trekea.androidapp.R;

public class TripViewerActivity extends LTFragmentActivity {

	private final String TAG = TripViewerActivity.class.getSimpleName();
	private final int TRIP_VIEWER_TAG = 0;

    /**
     * The trip list checks for this code to show its "unable to display" alert.
     */
    public static final int RESULT_FAILED = RESULT_FIRST_USER+1;

    private Trip trip;
    private MapComponent mapView;
    private TripDataProviderModule tripModule;
    private TripViewerInfoModule tripInfoModule;
    private ProgressDialog pd;
    private ImageView closeView;
    private MapTypeButton.Listener mapTypeListener;

    protected int getMapTag() {
        return TRIP_VIEWER_TAG;
    }

    protected String getLogTag() {
		return TAG;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TKApp.ensureMainActivity(this);

        setContentView(getLayout());

        mapView = (MapComponent) getSupportFragmentManager().findFragmentById(R.id.tripmap);
        mapView.setUpMapIfNeeded();

        // The close button, map-type listener and progress dialog are set up only when a trip was
        // resolved; on failure initTrip has already called doClose.
        if (initTrip()) {
            closeView = (ImageView) findViewById(R.id.closeview);

            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doClose();
                }
            });

            mapTypeListener = new MapTypeButton.Listener() {
                @Override
                public void itemSelected(int index) {
                    mapView.setMapType(index);
                }
            };
            // The listener is registered through a static method, so onDestroy has to remove it
            // again.
            MapTypeButton.addListener(mapTypeListener);

            pd = new ProgressDialog(this);
        }
    }

    protected int getLayout() {
		return R.layout.activities_trip_tripviewer;
	}

	protected boolean initTrip() {
        boolean tripInitialized = false;
        String tripId = getIntent().getStringExtra("trip");
        Log.d(getLogTag(), "Building View for " + tripId);
        // The id is stored here and cleared in close; onLowMemory kills the viewer process only
        // while this setting is null.
        SettingsUtils.setViewedTrip(tripId);
        trip = TripManager.getTrip(tripId);
        // A trip missing from TripManager is taken from CurrentTripManager when its id equals the
        // current trip id.
        if (trip == null && tripId != null && tripId.equals(CurrentTripManager.getCurrentTripId()))
            trip = CurrentTripManager.get().getCurrentTrip();
        if (trip == null) {
            setResult(RESULT_FAILED);
            doClose();
        }
        else
            tripInitialized = true;
        return tripInitialized;
	}

    protected String getTripId() {
        return (trip == null) ? null : trip.getTripId();
    }

    @Override
	public void onStart() {
		super.onStart();
        Log.d(getLogTag(), "Starting View for " + getTripId());
        final long start = System.currentTimeMillis();
		// lock UI and show spinner
        pd.setTitle(getResources().getString(R.string.loading_trip_title));
        pd.setMessage(getResources().getString(R.string.loading_trip_message));
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        UIHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                pd.show();
            }
        });

        // Modules are built only on the first start; later starts reuse them and only clear and
        // reload their data.
        if (tripModule == null)
            initModules();
        // extract trip information data
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The data is cleared before loading, so each start rebuilds the trip data from
                // scratch.
                tripModule.clear();
                tripModule.loadData();
                UIHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        double tripDistance = tripModule.getTripDistance();
                        Log.d(getLogTag(), "Distance = " + tripDistance);
                        if (tripInfoModule != null)
                            tripInfoModule.update(tripDistance);
                        showAllTrip();
                    }
                });
                // Map visibility is set from the pool thread after the zoom runnable is posted,
                // and the dialog dismissal is posted after that, so the fit happens before the
                // dialog goes away.
                setShown();
                UIHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        pd.dismiss();
                    }
                });
                Log.d(getLogTag(), "Initial trip loading took " + (System.currentTimeMillis() - start) + "ms");
            }
        });
	}

    private void setShown() {
        mapView.setViewVisible(true);
    }

	/**
	 * Modules are added in a fixed order, with the map tag set before the trip-specific ones. The
	 * pins and info hooks may return null and are then skipped, and the trip module is kept in a
	 * field because onStart uses it.
	 */
	protected void initModules() {

        // add gesture module and blog preview module
        mapView.addModule(MapGesturesModule.get());
        mapView.addModule(new BlogPreviewModule(new BlogPreviewOverlay(this, mapView.getActivity())));

        // add polyline module + blog marker module
        mapView.addModule(PolylineModule.get());
        mapView.addModule(BlogsViewModule.get());

        // network availability
        mapView.addModule(NetworkAvailabilityModule.get());

        // set map tag
        mapView.setMapTag(getMapTag());

        // add start stop pins
        StartStopPinsModule ssMod = initPinsModule();
        if (ssMod != null)
            mapView.addModule(ssMod);

        // add trip module
        tripModule = initTripModule();
        mapView.addModule(tripModule);

		// add trip info module
        tripInfoModule = initTripInfoModule();
        if (tripInfoModule != null)
            mapView.addModule(tripInfoModule);
	}

    protected TripDataProviderModule initTripModule() {
        return new TripModule(trip);
    }

    protected StartStopPinsModule initPinsModule() {
        StartStopPinsModule mod = new StartStopPinsModule(trip);
        // The end pin is shown only for the trip currently being recorded.
        mod.setShowend(trip.isCurrent());
        return mod;
    }

    protected TripViewerInfoModule initTripInfoModule() {
        return TripViewerInfoModule.get(trip);
    }

    private void showAllTrip() {
        // The initial zoom is flagged as set, and the map then fits the full trip region.
        mapView.setInitialZoomSet(true);
        tripModule.showFullTripRegion(true);
    }

    private void close() {
        SettingsUtils.setViewedTrip(null);
        // hide map view
        mapView.setViewVisible(false);
        mapView.setMapActive(false);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The viewer process is killed only when no trip is recorded as being viewed.
        if (SettingsUtils.getViewedTrip() == null)
            ProcessHelper.killTripViewerProcess();
    }

    /**
     * The map is hidden and deactivated first, then the modules and map are released, and only
     * then does the activity finish.
     */
    protected void doClose() {
        close();
        dispose();
        finish();
    }

    private void dispose() {
        if (tripModule != null)
            tripModule.dispose();
        if (tripInfoModule != null)
            tripInfoModule.dispose();

        if (mapView != null)
            mapView.dispose();
    }

    @Override
    protected void onDestroy() {
        // The static map-type listener is removed before the activity is torn down.
        MapTypeButton.removeListener(mapTypeListener);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        close();
        doClose();
    }


}
