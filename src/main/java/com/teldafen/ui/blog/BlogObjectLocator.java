/*
 * Queues blog entries that still need a GPS position and assigns one once a fix is accurate and
 * recent enough. Blogs enter through the static locate, which lazily creates one shared instance.
 * If acquisition is running, the latest known location is tried at once; otherwise location
 * acquisition is started and left running while blogs remain queued. applyLocation tests each
 * queued blog, gives accepted ones the fix, a waiting transfer state and a GPS channel point,
 * notifies listeners and removes them, and an empty queue stops acquisition. Separate GPS
 * availability calls send listeners a message only when availability changes.
 */
package com.teldafen.ui.blog;

import android.location.Location;

import com.teldafen.init.AppState;
import com.teldafen.models.TKLogger;
import com.teldafen.models.acq.AcqManager;
import com.teldafen.models.acq.ChannelManager;
import com.teldafen.models.acq.LocationManager;
import com.teldafen.models.blog.BlogObjectHelper;
import com.teldafen.models.blog.TKBlogObject;

import java.util.ArrayList;
import java.util.HashMap;

public class BlogObjectLocator
{

	public interface Listener
	{
		public void locationFoundForBlog();
		public void showInformationMessage(HashMap<String, String> dic);
	}

	private ArrayList<Listener> listeners = new ArrayList<Listener>();
	private ArrayList<TKBlogObject> blogs = new ArrayList<TKBlogObject>();
	private static BlogObjectLocator instance;

	private boolean lookingForLocation = false;
	private boolean gpsAvailable = true;

	/**
	 * Counts outstanding location requests; acquisition stops only when stopRefreshingPosition
	 * brings this count to zero.
	 */
	private static int positionRequests;
	private static final int VALID_LOCATION_MAX_AGE_SECONDS = 7;
	private static final int MIN_ACCURACY_METERS = 200;
	

	public static void locate(TKBlogObject blog)
	{
		if (instance == null)
			instance = new BlogObjectLocator();
		instance.refreshCurrentLocationForBlogObject(blog);

	}

	public static int getMinAccuracy()
	{
		return MIN_ACCURACY_METERS;
	}

	private BlogObjectLocator()
	{
		positionRequests = 0;
	}

	public void addListener(Listener l)
	{
		listeners.add(l);
	}

	public void removeListener(Listener l)
	{
		listeners.remove(l);
	}

	public void refreshCurrentLocationForBlogObject(TKBlogObject blog)
	{
		blogs.add(blog);

		// GPS acquisition running
		if (AppState.getGPSAcqState() == AppState.STARTED)
			useLatestLocationManagerLocation();

		// Checked after the immediate attempt, which may already have located and removed the new
		// blog. It runs only while some blog is still queued, counting a request and starting
		// acquisition if it is not already running.
		if (blogs.size() > 0)
		{
			positionRequests++;

			if(!lookingForLocation)
			{
				TKLogger.logMsg("Blogs Locator : start listening for new locations", TKLogger.kTRACEBLOGS);
				lookingForLocation = true;
				LocationManager.startAcquiringLocations();
			}
		}
	}

	private boolean useLocationForBlog(Location loc, TKBlogObject blog)
	{
		// Accepts a fix only if it exists, its accuracy is at most 200 m and its time in seconds
		// is at most 7 s after the blog's abscissa. With abscissa 1000, a fix at 1006000 ms passes
		// (6 s) and one at 1008000 ms fails (8 s).
		return (loc != null && !(loc.getAccuracy() > MIN_ACCURACY_METERS) && !((loc.getTime()/(double)1000) - blog.getAbscissa() > VALID_LOCATION_MAX_AGE_SECONDS));
	}

	private boolean discardBlog(TKBlogObject blog)
	{
		return false;
	}

	private void applyLocation(Location loc)
	{
		ArrayList<TKBlogObject> locatedBlogs = new ArrayList<TKBlogObject>();
		ArrayList<TKBlogObject> discardedBlogs = new ArrayList<TKBlogObject>();

		for (TKBlogObject blog : blogs)
		{
			// Because discardBlog returns false, a blog that fails the test stays queued for a
			// later fix.
			if (!useLocationForBlog(loc,blog))
			{
				if (discardBlog(blog))
				{
					//Discard blog
					blog.setTransferState(TKBlogObject.NO_GPS_STATE);
					discardedBlogs.add(blog);
				}
			}
			else
			{
				if (loc != null)
				{
					//if close to GPS fix, set location
					if (!blog.hasLocation())
						blog.setLocation(loc);

					//change state
					blog.setTransferState(TKBlogObject.WAITING_STATE);

					//update the channels
					BlogObjectHelper.addPointInChannel(LocationManager.pointForLocationAtAbscissa(loc, blog.getAbscissa()), ChannelManager.getChannel("GPS"));

					locatedBlogs.add(blog);
				}
			}
		}

		if (locatedBlogs.size() > 0 || discardedBlogs.size() > 0)
		{
			for (Listener l : listeners)
				l.locationFoundForBlog();

			blogs.removeAll(locatedBlogs);
			blogs.removeAll(discardedBlogs);
	
			if (!AppState.isAcqStarted())
				AcqManager.refreshGPSNow("GPS");

			TKLogger.logMsg("BlogsLocatore : "+locatedBlogs.size()+" located, "+discardedBlogs.size()+" discarded, "+blogs.size()+" left("+loc.getAccuracy()+" m)", TKLogger.kTRACEBLOGS);
		}

		// Resetting the counter before stopRefreshingPosition makes its decrement clamp at zero,
		// so acquisition is turned off however many requests were made.
		if (blogs.size() == 0)
		{
			positionRequests = 0;
			stopRefreshingPosition();
		}
	}

	public void useLatestLocationManagerLocation()
	{
		TKLogger.logMsg("Blog Locator : latest LocationManager location used as reference", TKLogger.kTRACEBLOGS);

		// Prefers the good location. A plain current location, or null when none exists, is
		// applied only while blogs are queued.
		if (LocationManager.getCurrentGoodLocation() != null)
			applyLocation(LocationManager.getCurrentGoodLocation());
		else if (blogs.size() > 0 && LocationManager.getCurrentLocation() != null)
			applyLocation(LocationManager.getCurrentLocation());
		else if (blogs.size() > 0)
			applyLocation(null);

	}

	private void stopRefreshingPosition()
	{
		positionRequests--;
		if (positionRequests < 0)
			positionRequests = 0;

		//Turn off LocationListener if needed
		if (positionRequests == 0 && lookingForLocation)
		{
			lookingForLocation = false;
			TKLogger.logMsg("Blogs Locator : stop listening for new locations", TKLogger.kTRACEBLOGS);
			LocationManager.stopAcquiringLocations();

		}

		if (blogs.size() > 0)
			useLatestLocationManagerLocation();
	}


	/**
	 * GPS messages
	 */
	public void gpsAvailable()
	{
		// The flag starts true, so only a return after gpsUnavailable sends a message; repeated
		// calls in the same state send nothing.
		if (!gpsAvailable)
		{
			HashMap<String, String> dic = new HashMap<String, String>();
			dic.put("title", "GPS Signal");
			dic.put("message", "Your current position is available again.");
			dic.put("type", "5");

			for (Listener l : listeners)
				l.showInformationMessage(dic);
		}
		gpsAvailable = true;

	}

	public void gpsUnavailable(String error)
	{
		if (gpsAvailable)
		{
			String msg = "Your current position could not be found.";
			HashMap<String, String> dic = new HashMap<String, String>();
			dic.put("title", "GPS Signal");
			dic.put("message", msg);
			dic.put("type", "3");

			for (Listener l : listeners)
				l.showInformationMessage(dic);

			gpsAvailable = false;

			TKLogger.logMsg("Your current location could not be found", TKLogger.kTRACEERRORS);

		}
	}

}
