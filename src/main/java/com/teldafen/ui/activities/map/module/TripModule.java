package com.teldafen.ui.activities.map.module;

import com.teldafen.models.DataBuffer;
import com.teldafen.models.DataModelHelper;
import com.teldafen.models.TKLogger;
import com.teldafen.models.acq.ChannelManager;
import com.teldafen.models.blog.BlogObjectManager;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.models.trip.Trip;

import java.util.ArrayList;

/**
 * This class should be used to load and display an existing trip
 */
public class TripModule extends TripDataProviderModule {
	// Trip to load
	private Trip trip;

	/* (non-Javadoc)
	 * @see com.teldafen.ui.activities.map.module.TripDataProviderModule#getModuleName()
	 */
	@Override
	public String getModuleName() {
		return "TripModule";
	}
		
	public TripModule(Trip trip){
		this.trip = trip;
	}


	/**
	 * Blocks the calling thread, polling every 10 ms until the data model is initialized. An
	 * interrupt is printed and the wait goes on.
	 */
	@Override
	public boolean loadData(){
		// check database initialization :
				while(!DataModelHelper.isInitialized()){
					// wait for initialization to complete
					try {
						Thread.sleep(10L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
		// Load Datapoints
			DataBuffer buf = ChannelManager.getChannel("GPS").readPointsFromTo(trip.getFrom(), trip.getTo());
			// Load Blogs		
			BlogObjectManager.loadBlogObjectFromTo(trip.getFrom(), trip.getTo());
			// Blogs are loaded for the range first, then read from the manager.
			ArrayList<TKBlogObject> blogs = BlogObjectManager.getBlogObjectsFromTo(trip.getFrom(), trip.getTo());
			TKLogger.logMsg("Map : TripBlogs : " + blogs.size(),TKLogger.kTRACEMAP);
			displayGPS(buf);
			displayBlogs(blogs);
			// && binds tighter than ||, so this is true when there is at least one GPS point or at
			// least one blog.
			return buf != null && buf.getPointsCount() > 0 || blogs.size() > 0;

	}
}
