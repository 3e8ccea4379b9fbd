/*
 * Keeps the on-device files of published and shared trips: it picks each trip's directory from its
 * type, builds paths for value channels (".ch" files) and binary media, and parses channel files
 * holding JSON into DataBuffers. Every public static method forwards to one private instance made
 * in the static block, or calls DownloadManager directly. Loading blogs reads "MetaBlog" first to
 * create one object per abscissa. The Comment, Picture, Audio and Video channels then only mark
 * objects that already exist, and GPS supplies their locations. Deleting stops the download, then
 * removes the directory on a pool thread.
 */
package com.teldafen.models.roulette;

import android.util.Log;

import com.teldafen.map.MapHelper;
import com.teldafen.models.DataBuffer;
import com.teldafen.models.DataPoint;
import com.teldafen.models.TKConstants;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.utils.FileHelper;
import com.zaldedor.library.utils.EscapeChars;
import com.zaldedor.library.utils.ThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class provides utility methods to manage published trips data on device (vs comming from
 * server)
 * <p>
 * Note that the files managed here are encoded with {@code DataPoint}s
 * 
 */

public class PublishedTripDataManager {
	

	
	/**
	 * Trip files live in TKConstants.DOCS_FOLDER/TeldaFen/PublishedTrips/<id> or
	 * .../SharedTrips/<id>; getDirFor picks the root from the trip type.
	 */
	public static final File rootDir 				= new File(TKConstants.DOCS_FOLDER+"/TeldaFen");
	public static final File publishedTripsRootDir 	= new File(rootDir, "PublishedTrips");
	public static final File sharedTripsRootDir 	= new File(rootDir, "SharedTrips");
	
	/**
	 * Appended to a channel id to name its values file, so channel "GPS" is read from "GPS.ch" in
	 * the trip directory.
	 */
	public final static String CHANNEL_EXTENSION = ".ch";
	
	/**
	 * When true, delete passes the trip cover to FileHelper.delete in its keep list.
	 */
	private static final boolean WHEN_DELETE_KEEP_COVER = true;
	
	/**
	 * Created once in the static block below; the static API reaches the private methods only
	 * through it.
	 */
	private static PublishedTripDataManager instance;
	
	static {
		instance = new PublishedTripDataManager();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// 
	// Public Static API
	//
	///////////////////////////////////////////////////////////////////////////////////////////////

	/** 
	 * Launches the download of this trip
	 * 
	 * @see DownloadManager 
	 */
	public static void downloadTrip(PublishedTrip trip) {
		instance.download(trip);
	}
	/** 
	 * Stops the download of this trip and deletes its files (the cover is kept) in background
	 * 
	 * @see DownloadManager 
	 */
	public static void deleteTrip(PublishedTrip trip) {
		instance.delete(trip);
	}
	/** 
	 * @return true if the trip can be safely displayed.
	 * 
	 */
	public static boolean isTripReady(final PublishedTrip trip) {
		return instance.isReady(trip);
	}
	/** 
	 * @return true if there is already this file on the device.
	 */
	public static boolean fileExist(PublishedTrip trip, String subPath) {
		return getFile(trip, subPath).exists();
	}
	/** 
	 * @return the file for this resource on the device.
	 */
	public static File getFile(PublishedTrip trip, String subPath) {
		// getDirFor throws a RuntimeException when the trip type is neither shared nor featured,
		// so this method throws too.
		return new File(getDirFor(trip), subPath);
	}
	
	// DataBuffer
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	/** 
	 * @return the DataBuffer of this channel, or null if it is not on the device or failed to load
	 */
	public static DataBuffer getValues(final PublishedTrip trip, final String channelId) {
		return instance._getValues(trip,channelId);
	}
	/** 
	 * @return the blog objects of this trip
	 */
	public static ArrayList<TKBlogObject> getBlogs(final PublishedTrip trip, DataBuffer gps) {
		return instance.loadBlogs(trip,gps);
	}
	
	// Binary channels
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	public static File getBinaryFile(PublishedTrip trip, String channelId, double abs) {
		// Binary files sit in a subfolder named after the channel, one per abscissa; for example,
		// channel "Picture" at abs 12.5 gives <tripDir>/Picture/12.5.jpg. The double is turned
		// into text by string concatenation, so 3 becomes "3.0.jpg".
		return new File(new File(getDirFor(trip), channelId), abs+getExtensionFor(channelId));
	}
	
	private static String getExtensionFor(String channelId) {
		// Thumbnails and pictures share ".jpg". An id not matched here falls back to ".bin".
		if("ThVideo".equals(channelId) || "ThPicture".equals(channelId) || "Picture".equals(channelId)) {
			return ".jpg";
		}
		else if("Video".equals(channelId)) {
			return ".mp4";
		}
		else if("Audio".equals(channelId)) {
			return ".caf";
		}
		return ".bin";
	}
	
	// Values Channels
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	/** 
	 * Will delete the channel file (not thumnails or the file with same id for Binary channels)
	 */
	public static boolean removeFile(PublishedTrip trip, String channelId) {
		// Returns File.delete's result, which is false when the file was not there or could not be
		// removed.
		return new File(getDirFor(trip),channelId+CHANNEL_EXTENSION).delete();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// 
	// Other Static API
	//
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	public static File getDirFor(PublishedTrip trip) {
		// Only SHARED_TRIP and FEATURED_TRIP have a root directory; any other type ends in the
		// exception below.
		switch (trip.getType()) {
			case PublishedTrip.SHARED_TRIP : // shared trip
				return new File(sharedTripsRootDir, trip.getId());
			case PublishedTrip.FEATURED_TRIP : // published trip
				return new File(publishedTripsRootDir, trip.getId());
		}
		throw new RuntimeException("Invalid Trip type");
	}
	public static void pauseDownloads() {
		DownloadManager.pauseDownloads();
	}
	public static void resumeDownloads() {
		DownloadManager.resumeDownloads();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// 
	// Private
	//
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	private PublishedTripDataManager() {}
	
	// Download
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	private void download(PublishedTrip trip) {
		DownloadManager.downloadTrip(trip);
	}

	
	// Readiness
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	private boolean isReady(PublishedTrip trip) {
		return true;
	}
	
	// DataBuffer
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	private DataBuffer _getValues(final PublishedTrip trip, final String channelId) {
		// Stays null when the file is absent; fileToValues can also return null for unreadable
		// JSON or a zero count.
		DataBuffer res = null;
		File f = _getFile(trip,channelId);
		if(f.exists()) {
			res = fileToValues(f);
		}
		return res;
	}
	
	private ArrayList<TKBlogObject> loadBlogs(final PublishedTrip trip, DataBuffer gps) {
		// Keyed by abscissa, so a later MetaBlog point with the same abscissa replaces the earlier
		// object. The other channels find their object by exact equality of the double.
		HashMap<Double,PublishedBlogObject> res = new HashMap<Double, PublishedBlogObject>();
		
		DataBuffer buf;
		/*
		 * Metadata
		 */
		buf = fileToValues(_getFile(trip,"MetaBlog"));
		
		if(buf != null && buf.getPointsCount() > 0) {
			for(int i = 0 ; i < buf.getPointsCount() ; i++) {
				DataPoint dp = buf.getPoint(i);
				if(dp != null) {
					PublishedBlogObject blog = new PublishedBlogObject(trip);
					blog.setAbs(dp.getAbscissa());
					blog.setPointIndex(dp.getPointIndex());
					blog.setMetaData(dp.getText());
					res.put(blog.getAbscissa(),blog);
				}
			}
		}
		
		/*
		 * Comments
		 */
		buf = fileToValues(_getFile(trip,"Comment"));
		if(buf != null && buf.getPointsCount() > 0) {
			for(int i = 0 ; i < buf.getPointsCount() ; i++) {
				DataPoint dp = buf.getPoint(i);
				if(dp != null) {
					// A comment whose abscissa matches no MetaBlog point is ignored; the same
					// holds for the picture, audio and video channels below.
					PublishedBlogObject blog = res.get(dp.getAbscissa());
					if(blog != null) {
						blog.setHasText(true);
						blog.getComment().text = dp.getText();
					}
				}
			}
		}
		/*
		 * Pictures
		 */
		buf = fileToValues(_getFile(trip,"Picture"));
		if(buf != null && buf.getPointsCount() > 0) {
			for(int i = 0 ; i < buf.getPointsCount() ; i++) {
				DataPoint dp = buf.getPoint(i);
				if(dp != null) {
					PublishedBlogObject blog = res.get(dp.getAbscissa());
					if(blog != null) {
						blog.setHasPicture(true);
					}
				}
			}
		}
		
		/*
		 * Audios
		 */
		buf = fileToValues(_getFile(trip,"Audio"));
		if(buf != null && buf.getPointsCount() > 0) {
			for(int i = 0 ; i < buf.getPointsCount() ; i++) {
				DataPoint dp = buf.getPoint(i);
				if(dp != null) {
					PublishedBlogObject blog = res.get(dp.getAbscissa());
					if(blog != null) {
						blog.setHasAudio(true);
					}
				}
			}
		}
		/*
		 * Videos
		 */
		buf = fileToValues(_getFile(trip,"Video"));
		if(buf != null && buf.getPointsCount() > 0) {
			for(int i = 0 ; i < buf.getPointsCount() ; i++) {
				DataPoint dp = buf.getPoint(i);
				if(dp != null) {
					PublishedBlogObject blog = res.get(dp.getAbscissa());
					if(blog != null) {
						blog.setHasVideo(true);
					}
				}
			}
		}
		
		
		
		// The caller may pass a GPS buffer it already holds, so the file is not read again;
		// otherwise the "GPS" channel is loaded here.
		if(gps == null) {
			gps = fileToValues(_getFile(trip,"GPS"));
		}
		
		if(gps != null) {
			for(PublishedBlogObject blog : res.values()) {
				// A blog gets a location only when getPointAt returns a point for its abscissa;
				// otherwise its location is left unset.
				DataPoint pt = gps.getPointAt(blog.getAbscissa());
				if(pt != null) {
					blog.setLocation(MapHelper.locationFromDataPoint(pt));
				}
			}
		}
		
		// The order comes from the HashMap iteration, not from the abscissa.
		return new ArrayList<TKBlogObject>(res.values());
	}
	
	private File _getFile(PublishedTrip trip, String channelId) {
		return getFile(trip,channelId+CHANNEL_EXTENSION);
	}
	

	private DataBuffer fileToValues(File f) {
		DataBuffer buffer = null;
		
		// When readAsString gives null, no parsing is tried and null is returned.
		String json = FileHelper.readAsString(f);
		if(json != null) {
			try {
				JSONObject obj = new JSONObject(json); // Throws Exception
				// The JSON must hold pointSize, objectSize, count and a rows array; a missing key
				// throws and ends in the catch below.
				int ptSize = obj.getInt("pointSize");
				int objSize = obj.getInt("objectSize");
				int count = obj.getInt("count");
				
				// A count of zero yields null, not an empty buffer.
				if(count == 0) {
					Log.w("PUBLISHEDTRIP LOAD", "File contains no rows "+f);
				}
				else {
					buffer = new DataBuffer(ptSize,objSize);
					// The count is stored as given, but the loop below runs over rows.length().
					buffer.setReturnedCount(count);
					JSONArray rows = obj.getJSONArray("rows");
					for(int i = 0 ; i < rows.length() ; i++) {
						JSONObject pt = rows.getJSONObject(i);
						
						// Values
						DataPoint dp = DataPoint.pointWithPointSizeAndObjectSize(ptSize,objSize);
						// Slot 0 holds the abscissa; with pointSize 3 a row is read as abs, val1,
						// val2.
						dp.getValues()[0] = pt.getDouble("abs");
						for(int j = 1 ; j < ptSize ; j++) {
							dp.getValues()[j] = pt.getDouble("val"+j);
						}
						// Objects
						for(int j = 0 ; j < objSize ; j++) {
							// Each object string replaces the point's text, so with objectSize 2
							// the point keeps the text of obj1.
							String s = pt.getString("obj"+j);
							if(s != null) {
								dp.setText(EscapeChars.fromTransfert(s)); // To handle multilines strings
							}
						}
						// Point index
						int ptIndex = pt.getInt("index");
						dp.setPointIndex(ptIndex);
						
						buffer.getPoints().add(dp);
					}
				}
			}
			catch (Throwable t) {
				// Any failure, including one partway through the rows, drops the partly filled
				// buffer and returns null.
				Log.e("PUBLISHEDTRIP LOAD", "Unable to parse json string:"+json,t);
				buffer = null;
			}
		}
		
		return buffer;
	}
	
	
	
	private void delete(final PublishedTrip trip) {
		try {
			// The download is stopped before the deletion is scheduled.
			DownloadManager.stopDownload(trip);
			
			final File dir = getDirFor(trip);
			// The directory and cover are captured here and used later on the pool thread.
			final File cover = trip.getCover();
			Runnable toRun = new Runnable() {
				@Override
				public void run() {
					ArrayList<File> keep = new ArrayList<File>();
					if(WHEN_DELETE_KEEP_COVER) {
						keep.add(cover);
					}
					FileHelper.delete(dir, true, keep);
				}
			};
			// Deletion runs in the background, so this method returns, and terminateDownload is
			// called, while the files may still be on disk.
			ThreadPool.execute(toRun);
			
			DownloadManager.terminateDownload(trip);
		}
		catch (Throwable t) {
			// Failures, such as the exception getDirFor throws for an unknown trip type, are
			// logged and not rethrown.
			Log.e("PUBLISHEDTRIP DELETE", "Unable to delete trip files", t);
		}
	}

}
