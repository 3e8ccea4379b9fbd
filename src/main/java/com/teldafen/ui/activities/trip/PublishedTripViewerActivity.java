/*
 * Shows a published trip that is looked up by id in the featured list first and then in the shared
 * list. A shared trip also gets a server reload that starts chat with the trip's grid alias, and
 * it is the only kind that shows the chat container. The looked-up trip feeds the data module, the
 * start/stop pins, the cover tile and the info panel. A real-time event receiver lives from
 * onCreate to onDestroy and turns each new-binary event into a download event on the matching blog
 * object.
 */
package com.teldafen.ui.activities.trip;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.teldafen.activities.UIHelper;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.models.roulette.PublishedTrip;
import com.teldafen.models.roulette.PublishedTripsManager;
import com.teldafen.models.roulette.SharedTripLoader;
import com.teldafen.service.RealTimeEventReceiver;
import com.teldafen.ui.activities.map.module.PublishedTripModule;
import com.teldafen.ui.activities.map.module.StartStopPinsModule;
import com.teldafen.ui.activities.map.module.TripDataProviderModule;
import com.teldafen.ui.views.blog.TripCoverTile;
import com.zaldedor.library.ZaldeDor;
import com.zaldedor.library.data.TKReading;

import org.apache.http.client.methods.HttpPost;

public class PublishedTripViewerActivity extends BrowserTripViewerActivity implements RealTimeEventReceiver.Listener{

    /**
     * Set only by initTrip; the module factories, getTripId, the cover tile and the info panel
     * dereference it, so they depend on initTrip having returned true.
     */
    protected PublishedTrip publishedTrip;
    private RealTimeEventReceiver mRTEvReceiver;
    private PublishedTripModule mPTModule;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("VBES", "PublishedTripViewerActivity - onCreate");
        super.onCreate(savedInstanceState);

        // The receiver reports to this activity through the Listener methods below, and onDestroy
        // releases it with dispose.
        mRTEvReceiver = new RealTimeEventReceiver(this, this);
        Log.d("VBES", "PublishedTripViewerActivity - onCreate END");
    }

    @Override
    protected void initManagers() {
        PublishedTripsManager.init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRTEvReceiver.dispose();
    }

    @Override
    protected boolean initTrip() {
        boolean tripInitialized = false;
        String tripId = getIntent().getStringExtra("trip");
        Log.e("PUBLISHED TRIP Viewer", "Building View for " + tripId);
        SettingsUtils.setViewedTrip(tripId);
        // Only when the featured lookup misses is the shared list searched. That trip is then
        // reloaded, and the success answer is cast to TKReading to start chat.
        publishedTrip = PublishedTripsManager.getTrip(PublishedTrip.FEATURED_TRIP, tripId);
        if (publishedTrip == null) {
            publishedTrip = PublishedTripsManager.getTrip(PublishedTrip.SHARED_TRIP, tripId);
            SharedTripLoader.reloadShared(publishedTrip, new ZaldeDor.Callback() {
                @Override
                public void onSuccess(Object serverAnswer) {
                    TKReading reading = (TKReading) serverAnswer;
                    mRTChat.initiateChat(true, reading, publishedTrip.getGridAlias());
                }

                @Override
                public void onError(String error) {

                }

                @Override
                public void postingRequest(HttpPost req) {
                }
            });
        }
        // The trip is in neither list, so the manager reloads and the activity closes, and
        // initTrip returns false.
        if (publishedTrip == null) {
            PublishedTripsManager.reload();
            doClose();
        } else {
            // Chat is visible only for SHARED_TRIP. The visibility change is posted to the main
            // thread.
            final boolean showChat = publishedTrip.getType() == PublishedTrip.SHARED_TRIP;
            UIHelper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mContainerChat.setVisibility(showChat ? View.VISIBLE : View.GONE);
                }
            });
            Log.d("VBES", "init Trip End " + System.currentTimeMillis());

            tripInitialized = true;
        }
        return tripInitialized;
    }

    @Override
    protected TripDataProviderModule initTripModule() {
        return new PublishedTripModule(publishedTrip);
    }

    @Override
    protected StartStopPinsModule initPinsModule() {
        return new StartStopPinsModule(publishedTrip);
    }

    @Override
    protected String getTripId() {
        return publishedTrip.getId();
    }

    @Override
    protected void initTripCoverTile(TripCoverTile coverTile) {
        coverTile.setThumbnailSource(publishedTrip.getCover().getPath());
        coverTile.setDescription(publishedTrip.getDescription());
        coverTile.setTitle(publishedTrip.getTitle());
    }

    @Override
    public void newBinaryReceived(String filename) {
        // The module is cached on the first binary event. Events that arrive before tripModule
        // exists are dropped, and the cast requires tripModule to be a PublishedTripModule.
        if (mPTModule == null) {
            if (tripModule == null)
                return;
            mPTModule = (PublishedTripModule)tripModule;
        }
        TKBlogObject blogObject = mPTModule.getBlogObjectFromFileName(filename);
        // A filename with no matching blog object is ignored.
        if (blogObject != null)
            blogObject.fireDownloadEvent(TKBlogObject.EVENT_DL__NEW_BINARY);
    }

    @Override
    public void newDataReceived() {

    }

    @Override
    public void rtEnded() {
        // not a RealTimeTripViewer
    }

    @Override
    protected void setInfoTripPanel() {
        mTripInfoPanel.setTrip(publishedTrip);
    }

    @Override
    protected void initModulesUI() {
        // nothing to do
    }
}
