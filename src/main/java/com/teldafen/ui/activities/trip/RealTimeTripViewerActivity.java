/*
 * Live version of the published-trip viewer: it adds a live sign module, uses a real-time trip
 * module, and shows the end pin with a walker icon. Each new-data event reloads the trip on a pool
 * thread. When the load reports a change, it refreshes the preview's distance, last location and
 * update time, and it recenters the map while follow mode is on. Selecting start or end in the
 * blog preview turns follow mode on, and selecting a blog turns it off.
 */
package com.teldafen.ui.activities.trip;

import android.app.Activity;
import android.content.Context;

import com.teldafen.activities.UIHelper;
import com.teldafen.ui.activities.blog.BlogPreviewInline;
import com.teldafen.ui.activities.blog.RTBlogPreviewInline;
import com.teldafen.ui.activities.map.module.LiveSignModule;
import com.teldafen.ui.activities.map.module.RealTimeTripModule;
import com.teldafen.ui.activities.map.module.StartStopPinsModule;
import com.teldafen.ui.activities.map.module.TripDataProviderModule;
import com.teldafen.ui.views.blog.RTTripBackCoverTile;
import com.teldafen.ui.views.trip.TripTimeline;
import com.teldafen.ui.widgets.TileSlideshow;
import com.zaldedor.library.ZaldeDor;
import com.zaldedor.library.utils.ThreadPool;
import com.trekea.androidapp.R;

public class RealTimeTripViewerActivity extends PublishedTripViewerActivity implements BlogPreviewInline.Listener{

    RTBlogPreviewInline mRTBlogPreview;
    /**
     * Written by the preview selection callbacks and read from both the pool thread and
     * main-thread runnables.
     */
    private boolean mFollowingUser = false;

    @Override
    protected void initModules() {
        super.initModules();
        mapView.addModule(new LiveSignModule());
    }

    @Override
    public void newDataReceived() {
        if (mRTBlogPreview != null && tripModule!= null) {
            // Elapsed time is the current abscissa minus the trip's start abscissa; for example, a
            // start of 1000 and a current value of 4600 give 3600.
            mRTBlogPreview.setTripDuration(ZaldeDor.currentAbscissa() - publishedTrip.getStartAbscissa());
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // Preview stats are refreshed only when loadData returns true; a false result
                    // leaves the preview as it was.
                    if (tripModule.loadData()) {
                        mRTBlogPreview.setLastUpdateAbscissa(ZaldeDor.currentAbscissa());
                        UIHelper.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                mRTBlogPreview.setLastLocation(tripModule.getEndLocation());
                                mRTBlogPreview.setTripDistance(tripModule.getTripDistance());
                            }
                        });
                        if (mFollowingUser) {
                            UIHelper.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Follow mode is checked again on the main thread, because the
                                    // user may select a blog between posting and running.
                                    if (mFollowingUser)
                                        mapView.centerMapOnLocation(tripModule.getEndLocation(), true);
                                }
                            });
                        }
                    }
                }
            });
        }

    }

    @Override
    protected TripDataProviderModule initTripModule() {
        return new RealTimeTripModule(publishedTrip);
    }

    @Override
    protected TileSlideshow.TileDefinition initBackCover() {
        return new RTTripBackCoverTile(this);
    }

    @Override
    protected StartStopPinsModule initPinsModule() {
        StartStopPinsModule mod = super.initPinsModule();
        mod.setShowend(true);
        mod.setEndIconResId(R.drawable.ic_rt_trekker_guy);
        return mod;
    }

    @Override
    protected BlogPreviewInline initBlogPreview(Context c, Activity a, TileSlideshow s, TripTimeline t) {
        mRTBlogPreview = new RTBlogPreviewInline(c, a, s, t);
        mRTBlogPreview.addListener(this);
        return mRTBlogPreview;
    }

    @Override
    protected void initModulesUI() {
        // This needs mRTBlogPreview and tripModule to be non-null, so initBlogPreview and
        // initTripModule must have run first.
        mRTBlogPreview.setTripDistance(tripModule.getTripDistance());
        mRTBlogPreview.setTripDuration(ZaldeDor.currentAbscissa() - publishedTrip.getStartAbscissa());
        mRTBlogPreview.setLastLocation(tripModule.getEndLocation());
    }

    @Override
    public void rtEnded() {
        // The end-of-trip alert is posted to the main thread, so rtEnded can be called from any
        // thread.
        UIHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                UIHelper.showAlert(getString(R.string.RealTimeTripEnd),
                        getString(R.string.TheRealTimeTripHasEnded));
            }
        });
    }

    @Override
    public void onStartSelected() {
        mFollowingUser = true;
    }

    @Override
    public void onBlogSelected() {
        mFollowingUser = false;
    }

    @Override
    public void onEndSelected() {
        // Unlike start selection, end selection also recenters the map right away on the trip's
        // last location.
        mFollowingUser = true;
        mapView.centerMapOnLocation(tripModule.getEndLocation(), true);
    }


}
