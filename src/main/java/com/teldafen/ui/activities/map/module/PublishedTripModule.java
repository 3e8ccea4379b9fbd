/*
 * Supplies the map with one published trip's GPS values and blogs, read through
 * PublishedTripDataManager for the trip passed to the constructor. loadData fetches the GPS
 * buffer, derives the blogs from it, sorts them by abscissa and hands both to the inherited
 * display methods. displayBlogs also indexes each blog by the absolute paths of its picture, video
 * and audio files, so getBlogObjectFromFileName can map a media file back to its blog.
 */
package com.teldafen.ui.activities.map.module;

import android.util.Log;

import com.teldafen.models.DataBuffer;
import com.teldafen.models.TKLogger;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.models.roulette.PublishedBlogObject;
import com.teldafen.models.roulette.PublishedTrip;
import com.teldafen.models.roulette.PublishedTripDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class PublishedTripModule extends TripDataProviderModule {

	private PublishedTrip trip;

	/**
	 * Filled by displayBlogs and emptied only by dispose; a path shared by two blogs maps to the
	 * later one.
	 */
	private HashMap<String, TKBlogObject> fileNameToBlogObject = new HashMap<String, TKBlogObject>();

	
	public PublishedTripModule(PublishedTrip trip2) {
		super();
		this.trip = trip2;
	}

	@Override
	public String getModuleName() {
		return "PublishedTripModule";
	}

	protected DataBuffer getGPSValues() {
		return PublishedTripDataManager.getValues(trip, "GPS");
	}

	protected ArrayList<TKBlogObject> getBlogs(DataBuffer buf) {	
		ArrayList<TKBlogObject> blogs = PublishedTripDataManager.getBlogs(trip, buf);
		
		// Ascending abscissa; Collections.sort is stable, so blogs with equal abscissa keep the
		// manager's order.
		Collections.sort(blogs, new Comparator<TKBlogObject>()	{
			@Override
			public int compare(TKBlogObject lhs, TKBlogObject rhs) {
				return (lhs.getAbscissa() == rhs.getAbscissa()) ? 0 : 
					(lhs.getAbscissa() < rhs.getAbscissa() ) ? -1 : 1 ;
			}

		});
		
		return blogs;
	}


	@Override
	public boolean loadData() {		
		
		try {
			DataBuffer buf = getGPSValues();
			ArrayList<TKBlogObject> blogs = getBlogs(buf);

			TKLogger.logMsg("Map : PublishedTripBlogs : "+blogs.size(), TKLogger.kTRACEMAP);
			
			displayGPS(buf);			
			displayBlogs(blogs);
			
			// True when there is at least one GPS point or one blog; any exception, including a
			// failed cast in displayBlogs, gives false.
			return (buf.getPointsCount() > 0 || blogs.size() > 0);
		}
		catch (Throwable t) {
			Log.e("PUBLISHTRIP", "Error loading Trip Data", t);
			return false;
		}
	}
	
	public TKBlogObject getBlogObjectFromFileName(String fileName) {
		return fileNameToBlogObject.get(fileName);
	}

	@Override
	public void displayBlogs(ArrayList<TKBlogObject> newBlogs) {
		super.displayBlogs(newBlogs);

		if (newBlogs == null || newBlogs.size() == 0)
			return;
		
		for (TKBlogObject blogObj : newBlogs) {
			// Each blog passed in must be a PublishedBlogObject, or the cast throws.
			PublishedBlogObject pbo = (PublishedBlogObject)blogObj;
			if (blogObj.hasPicture()) {
				fileNameToBlogObject.put(pbo.getPictureFile().getAbsolutePath(), blogObj);
			}
			if (blogObj.hasVideo()) {
				fileNameToBlogObject.put(pbo.getVideoFile().getAbsolutePath(), blogObj);
			}
			if (blogObj.hasSound()) {
				fileNameToBlogObject.put(pbo.getAudioFile().getAbsolutePath(), blogObj);
			}
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		
		fileNameToBlogObject = new HashMap<String, TKBlogObject>();
	}



}
