/*
 * Turns blog objects (text, picture, audio, video) into data points on named acquisition channels
 * and rebuilds them from those channels. recordBlogObject appends each present media item at the
 * blog's abscissa, adds an XML-like metadata string on the MetaBlog channel and then saves the
 * object through MetaDataBlogManager. The loaders read channels over an abscissa range and merge
 * points that share an abscissa into one object through a HashMap keyed by that abscissa.
 * fillBlogObjects then loads stored metadata, attaches the nearest GPS location, sets the transfer
 * state and returns the objects sorted by abscissa. The getMetadata helpers all append attributes
 * to one shared StringBuilder.
 */
package com.teldafen.models.blog;

import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.teldafen.models.DB.MetaDataBlogManager;
import com.teldafen.models.DataBuffer;
import com.teldafen.models.DataPoint;
import com.teldafen.models.TKLogger;
import com.teldafen.models.acq.Channel;
import com.teldafen.models.acq.ChannelManager;
import com.teldafen.models.acq.LocationManager;
import com.teldafen.syncer.SyncerManager;
import com.teldafen.ui.activities.map.MapHelper;
import com.teldafen.utils.DeviceHelper;
import com.teldafen.utils.ImageHelper;
import com.zaldedor.library.ZaldeDor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class BlogObjectHelper {

	public static void addPointInChannel(final DataPoint pt, final Channel ch){
		ch.appendPoint(pt);
	}

	/**
	 * The "Comment" entry is overwritten on every call, but "location" is only set when absent:
	 * the blog's own location wins, the current device location is the fallback, and if both are
	 * null no location key is added.
	 */
	public static void fillPictureMetadata(final TKBlogObject blog){
		if(blog.getPicture().internalMetaData == null)
			blog.getPicture().internalMetaData = new HashMap<String, Object>();
		blog.getPicture().internalMetaData.put("Comment", "Picture made with TeldaFen");
		if(blog.getPicture().internalMetaData.containsKey("location") == false){
			if(blog.getLocation() != null){
				StringBuilder res = new StringBuilder();
				BlogObjectHelper.addLocationMetadata(blog, res);
				blog.getPicture().internalMetaData.put("location", blog.getLocation());
			} else if(LocationManager.getCurrentLocation() != null){
				blog.getPicture().internalMetaData.put("location", LocationManager.getCurrentLocation());
			}
		}
	}

	/**
	 * Returns null when the blog has no picture, and can also return null when a picture exists
	 * but its data is null; that case is only logged.
	 */
	public static byte[] getPictureData(final TKBlogObject blog){
		if(!blog.hasPicture())
			return null;
		if(blog.getPicture().pictureData == null)
			Log.d("BLOGOBJECTHELPER", "Found null PictureData");
		return blog.getPicture().pictureData;
	}

	/**
	 * Each present media type is written in turn: Comment, Picture plus ThPicture, Audio, then
	 * Video plus ThVideo. Every point uses the same abscissa, which is what lets the loaders merge
	 * them back into one object. An IOException from reading a file leaves the points already
	 * appended in place and skips the database save.
	 */
	public static void recordBlogObject(final TKBlogObject blog, boolean delTmpVideo) throws IOException{

		Channel ch = null;

		// ch doubles as a flag: it ends non-null only if at least one media branch ran, which
		// decides whether a MetaBlog point is written.
		if(blog.hasText()){
			ch = ChannelManager.getChannel("Comment");
			BlogObjectHelper.addPointInChannel(DataPoint.textPoint(blog.getAbscissa(), blog.getComment().text), ch);
		}

		if(blog.hasPicture()){
			// add the picture to Picture channel
			ch = ChannelManager.getChannel("Picture");
			BlogObjectHelper.addPointInChannel(DataPoint.binaryPointWithDataAndType(blog.getAbscissa(), blog.getPicture().getPictureData(), "image/jpeg"), ch);

			// jpeg-encode and add the thumbnail to ThPicture channel
			ch = ChannelManager.getChannel("ThPicture");
			// The thumbnail is re-encoded as JPEG with the current compression setting, so
			// ThPicture holds a smaller image at the same abscissa as the full picture.
			byte[] d = ImageHelper.imageToJPEG(blog.getPicture().getThumbnail(), BlogObjectAcqManager.getCurrentJPEGCompression());
			BlogObjectHelper.addPointInChannel(DataPoint.binaryPointWithDataAndType(blog.getAbscissa(), d, "image/jpeg"), ch);
			
			// Cleared only after both the full picture and the thumbnail points are appended,
			// since both reads come from the picture held by the blog.
			blog.clearTmpPicture();
		}

		if(blog.hasSound()){
			ch = ChannelManager.getChannel("Audio");
			Log.e("BOH", "Sound = " + blog.getAudio().getSound().getPath() + " abs = " + blog.getAbscissa());
			// The whole sound file is loaded into memory before the point is built; the file
			// reference is dropped right after, once its bytes are stored in the channel.
			byte[] soundData = getBytesFromFile(blog.getAudio().getSound());
			BlogObjectHelper.addPointInChannel(DataPoint.binaryPointWithDataAndType(blog.getAbscissa(), soundData, "audio/x-caf"), ch);
			blog.getAudio().setSound(null);
		}

		if(blog.hasVideo()){
			//get video file
			ch = ChannelManager.getChannel("Video");
			byte[] b = getBytesFromFile(blog.getVideo().getVideo());
			BlogObjectHelper.addPointInChannel(DataPoint.binaryPointWithDataAndType(blog.getAbscissa(), b, "video/mp4"), ch);

			ch = ChannelManager.getChannel("ThVideo");
			byte[] d = ImageHelper.imageToJPEG(blog.getVideo().getThumbnail(), BlogObjectAcqManager.getCurrentJPEGCompression());
			BlogObjectHelper.addPointInChannel(DataPoint.binaryPointWithDataAndType(blog.getAbscissa(), d, "image/jpeg"), ch);

			blog.getVideo().setVideo(null);
		}

		// A blog with none of the four media types gets no MetaBlog point but is still passed to
		// the database save below.
		if(ch != null){
			//record metadata
			ch = ChannelManager.getChannel("MetaBlog");
			BlogObjectHelper.addPointInChannel(DataPoint.textPoint(blog.getAbscissa(), getMetadata(blog)), ch);
		}

		//save the object in DB
		MetaDataBlogManager.saveObject(blog);
	}

	/**
	 * Always passes true for the flag. An IOException is only printed, so the caller gets no
	 * signal of failure and the object is not saved in that case.
	 */
	public static void recordBlogObject(final TKBlogObject blog){

		try {
			BlogObjectHelper.recordBlogObject(blog, true);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Builds a root element carrying the device manufacturer, model and SDK level, then one child
	 * element per present part in a fixed order: comment, pix, video, sound, location. A blog with
	 * text and a location gives roughly <blog  manufacturer="…" model="…" os="android N"><comment
	 * …/><location …/></blog>. A null blog returns null.
	 */
	public static String getMetadata(final TKBlogObject blog){
		if (blog != null) {
			StringBuilder res = new StringBuilder();
			res.append("<blog ");

			res.append(" manufacturer=\"");
			res.append(DeviceHelper.getManufacturer());
			res.append("\"");
			res.append(" model=\"");
			res.append(DeviceHelper.getPlatformString());
			res.append("\"");
			res.append(" os=\"android ");
			res.append(Build.VERSION.SDK_INT);
			res.append("\"");

			res.append(">");

			if (blog.hasText())
				addCommentMetadata(blog, res);
			if (blog.hasPicture())
				addPictureMetadata(blog, res);
			if (blog.hasVideo())
				addVideoMetadata(blog, res);
			if (blog.hasSound())
				addAudioMetadata(blog, res);
			if (blog.hasLocation())
				addLocationMetadata(blog, res);

			res.append("</blog>");
			
			TKLogger.logMsg("BlogObject format: " + res.toString(), TKLogger.kTRACEBLOGS);
			
			return res.toString();
		} else
			return null;
	}
	
	/**
	 * The location goes through the GPS point conversion at abscissa 0 and slots 1 to 4 of its
	 * values are written as longitude, latitude, altitude and speed. The suffix is added to each
	 * attribute name, so "_start" gives longitude_start="…". A null location appends nothing.
	 */
	public static void addLocationMetadata(Location loc, StringBuilder res, String suffix){
		if(loc != null) {//record loc metadata
			DataPoint dp = LocationManager.pointForLocationAtAbscissa(loc, 0);
			double[] values = dp.getValues();
			
			res.append(" longitude");
			res.append((suffix == null) ? "" : suffix);
			res.append("=\"");
			res.append(values[1]);
			res.append("\"");
			
			res.append(" latitude");
			res.append((suffix == null) ?"":suffix);
			res.append("=\"");
			res.append(values[2]);
			res.append("\"");
			
			res.append(" altitude");
			res.append((suffix == null) ?"":suffix);
			res.append("=\"");
			res.append(values[3]);
			res.append("\"");
			
			res.append(" speed");
			res.append((suffix == null) ?"":suffix);
			res.append("=\"");
			res.append(values[4]);
			res.append("\"");
		}
	}
 	
	/**
	 * The comment element carries only the blog's location attributes, so it is empty apart from
	 * the tag when there is no location.
	 */
	public static void addCommentMetadata(final TKBlogObject blog, StringBuilder res){
		res.append("<comment");
		addLocationMetadata(blog.getLocation(), res, null);
		res.append("/>");
	}

	public static void addPictureMetadata(final TKBlogObject blog, StringBuilder res){
		res.append("<pix");
		// A negative cameraUsed means the camera is unknown, and then both the camera and flash
		// attributes are left out.
		if(blog.getPicture().cameraUsed >= 0){
			res.append(" cameraUsed=\"");
			res.append(blog.getPicture().cameraUsed);
			res.append("\"");
			res.append(" flash=\"");
			res.append(blog.getPicture().withFlash);
			res.append("\"");
		}
		if(blog.getPicture().getResolution() != null){
			res.append(" w=\"");
			// The resolution's right and bottom are written as width and height, which treats the
			// rectangle as anchored at the origin.
			res.append(blog.getPicture().getResolution().right);
			res.append("\" h=\"");
			res.append(blog.getPicture().getResolution().bottom);
			res.append("\"");
		}
		if(blog.getPicture().getPictureSize() > 0){
			res.append(" size=\"");
			res.append(blog.getPicture().getPictureSize());
			res.append("\"");
		}
		// An abscissa, heading, size or resolution of zero or null is treated as unknown and left
		// out.
		if (blog.getPicture().pictureAbs != 0){
			res.append(" abs=\"");
			res.append(blog.getPicture().pictureAbs);
			res.append("\"");
		}
		// record heading
		if (blog.getPicture().getHeading() != 0){
			// The heading is stored in radians and written in whole degrees. For camera 1 it is
			// turned by 180: 30 becomes 210 and 200 becomes 20, which keeps the result within 0 to
			// 359 when the input is in that range.
			int h = (int) Math.round(MapHelper.radToDegree(blog.getPicture().getHeading()));
			if(blog.getPicture().cameraUsed == 1){
				if(h >= 180){
					h -= 180;
				} else {
					h += 180;
				}
			}
			Log.e("HEADING BLOG", "Heading recorded in MetaData : " + h);
			res.append(" heading=\"");
			res.append(h);
			res.append("\"");
		}
		if (blog.getPicture().encoding != null){
			res.append(" enc=" );
			res.append("\"");
			res.append(blog.getPicture().encoding);
			res.append("\"");
		}
		addLocationMetadata(blog.getLocation(), res, null);
		res.append("/>");
	}

	/**
	 * Follows the same rule as the picture element: zero, negative or null values are left out.
	 */
	public static void addVideoMetadata(final TKBlogObject blog, StringBuilder res){
		res.append("<video");
		if(blog.getVideo().cameraUsed >= 0){
			res.append(" cameraUsed=\"");
			res.append(blog.getVideo().cameraUsed);
			res.append("\"");
		}
		if(blog.getVideo().size > 0){
			res.append(" size=\"");
			res.append(blog.getVideo().size);
			res.append("\"");
		}
		if(blog.getVideo().getResolution() != null){
			res.append(" w=\"");
			res.append(blog.getVideo().getResolution().width());
			res.append("\" h=\"");
			res.append(blog.getVideo().getResolution().height());
			res.append("\"");
		}
		if(blog.getVideo().getLength() > 0){
			res.append(" length=\"");
			res.append(blog.getVideo().getLength() / 1000); //length is in ms
			res.append("\"");
		}
		if (blog.getVideo().getStartAbs() != 0){
			res.append(" start=\"");
			res.append(blog.getVideo().getStartAbs());
			res.append("\"");
		}
		if (blog.getVideo().getEndAbs() != 0){
			res.append(" end=\"");
			res.append(blog.getVideo().getEndAbs());
			res.append("\"");
		}
		if (blog.getVideo().encoding != null){
			res.append(" enc=\"" );
			res.append(blog.getVideo().encoding);
			res.append("\"");
		}
		if (blog.getVideo().quality > 0){
			res.append(" quality=\"" );
			res.append(blog.getVideo().quality);
			res.append("\"");
		}
		// Start and end locations get the "_start" and "_end" suffixes so both fit on the one
		// element without clashing attribute names.
		addLocationMetadata(blog.getVideo().startLocation, res, "_start");
		addLocationMetadata(blog.getVideo().endLocation, res, "_end");
		res.append("/>");
	}
	

	/**
	 * Same structure as the video element, with extra sample-rate, bit-rate, channel-count and
	 * format attributes when they are positive or non-null.
	 */
	public static void addAudioMetadata(final TKBlogObject blog, StringBuilder res){
		res.append("<sound");
		if(blog.getAudio().size > 0){
			res.append(" size=\"");
			res.append(blog.getAudio().size);
			res.append("\"");
		}
		if(blog.getAudio().length > 0){
			res.append(" length=\"");
			res.append(blog.getAudio().getLength() / 1000); //length is in ms
			res.append("\"");
		}
		if (blog.getAudio().startAbs != 0){
			res.append(" start=\"");
			res.append(blog.getAudio().startAbs);
			res.append("\"");
		}
		if (blog.getAudio().endAbs != 0){					
			res.append(" end=\"");
			res.append(blog.getAudio().endAbs);
			res.append("\"");
		}
		if(blog.getAudio().encoding != null){
			res.append(" enc=\"");
			res.append(blog.getAudio().encoding);
			res.append("\"");
		}
		if(blog.getAudio().quality > 0){
			res.append(" quality=\"");
			res.append(blog.getAudio().quality);
			res.append("\"");
		}
		if(blog.getAudio().sampleRate > 0){
			res.append(" sampleRate=\"");
			res.append(blog.getAudio().sampleRate);
			res.append("\"");
		}
		if(blog.getAudio().bitRate > 0){
			res.append(" bitRate=\"");
			res.append(blog.getAudio().bitRate);
			res.append("\"");
		}
		if(blog.getAudio().numberOfChannels > 0){
			res.append(" channels=\"");
			res.append(blog.getAudio().numberOfChannels);
			res.append("\"");
		}
		if(blog.getAudio().format != null){
			res.append(" format=\"");
			res.append(blog.getAudio().format);
			res.append("\"");
		}
		addLocationMetadata(blog.getAudio().startLocation, res, "_start");
		addLocationMetadata(blog.getAudio().endLocation, res, "_end");
		res.append("/>");
	}

	/**
	 * Overload chosen by argument type: passing a TKBlogObject wraps its location in its own
	 * location element, while passing a Location writes only the bare attributes.
	 */
	public static void addLocationMetadata(final TKBlogObject blog, StringBuilder res){
		res.append("<location");
		addLocationMetadata(blog.getLocation(), res, null);
		res.append("/>");
	}
	
	/**
	 * Sorts the blog objects by ascending abscissa.
	 */
	private static void sortBlogObjectByAbsAsc(final ArrayList<TKBlogObject> loadedBlogs){
		// Double.compare gives a consistent total order even for NaN or negative zero, which
		// Collections.sort needs.
		Collections.sort(loadedBlogs, new Comparator<TKBlogObject>() {
			@Override
			public int compare(TKBlogObject obj1, TKBlogObject obj2) {
				double abs1 = obj1.getAbscissa();
				double abs2 = obj2.getAbscissa();
				return Double.compare(abs1, abs2);
			}
		});
	}

	/**
	 * Returns whatever the channel read yields, which callers treat as possibly null.
	 */
	public static DataBuffer loadLastBlogsForChannel(final String channelId, final double from, final double to){
		Channel ch = ChannelManager.getChannel(channelId);
		return ch.readPointsFromTo(from, to);
	}

	/**
	 * Keeps one object per abscissa: the first point at an abscissa creates it and later points
	 * from other channels reuse it. Keys are matched by exact double equality, so abscissas that
	 * differ slightly give separate objects. The initial location comes only from a GPS point at
	 * exactly the same abscissa, otherwise it is null.
	 */
	public static TKBlogObject getObjectFor(final double abs, final HashMap<Double, TKBlogObject> res){

		TKBlogObject blog = res.get(abs);
		if(blog == null){
			//create the object
			blog = new TKBlogObject();
			blog.setAbs(abs);
			//find location
			Location loc = null;
			Channel ch = ChannelManager.getChannel("GPS");
			DataBuffer buf = ch.readPointsFromTo(abs, abs);
			if(buf != null && buf.getPointsCount() > 0){
				DataPoint pt = buf.getPoint(0);
				loc = LocationManager.pointToLocation(pt);
			}
			blog.setLocation(loc);
			res.put(abs, blog);
		}
		return blog;
	}

	/**
	 * Loads the 24 hours before the current abscissa (24*60*60 = 86400 abscissa units), which
	 * assumes the abscissa counts seconds.
	 */
	public static Object loadLastBlogs() {

		double baseAbs = ZaldeDor.currentAbscissa();
		return loadBlogObjectsFromTo(baseAbs - 24 * 60 * 60, baseAbs);
	}

	/**
	 * Channel ids are compared case-insensitively. A channel not matched below still creates
	 * objects, but with no media flag set.
	 */
	public static ArrayList<TKBlogObject> loadBlogObjectsFromToForChannel(double from, double to,String channelId) {
		
		HashMap<Double,TKBlogObject> res = new HashMap<Double, TKBlogObject>();
		
		DataBuffer tmp = loadLastBlogsForChannel(channelId, from, to);
		
		//every TKBlogObject which have an entry in this channel for this date will be updated with its location 
		if(tmp != null){
			for(DataPoint pt : tmp.getPoints()){
				//get the object
				TKBlogObject blog = getObjectFor(pt.getAbscissa(), res);
				// update blog infos
				if(channelId.equalsIgnoreCase("Comment")){
					blog.getComment().text = pt.getText();
					blog.setHasText(true);
				} else if(channelId.equalsIgnoreCase("Picture")){
					blog.setHasPicture(true);
				} else if(channelId.equalsIgnoreCase("Audio")){
					blog.setHasAudio(true);
				} else if(channelId.equalsIgnoreCase("Video")){
					blog.setHasVideo(true);
				}
			}
		}

		return fillBlogObjects(res);
	}	

	/**
	 * MetaBlog is read first so objects that have metadata exist before the media channels mark
	 * them. Each later channel only sets flags or text on the shared object for that abscissa.
	 */
	public static ArrayList<TKBlogObject> loadBlogObjectsFromTo(double from, double to) {


		HashMap<Double,TKBlogObject> res = new HashMap<Double, TKBlogObject>();

		// FIRST, restore objects from MetaBlogChannel
		DataBuffer tmp = loadLastBlogsForChannel("MetaBlog", from, to);
		//every TKBlogObject which have an entry in this channel for this date will be added in the result set
		if(tmp != null){
			for(DataPoint pt : tmp.getPoints()){
				//create the object
				TKBlogObject blog = getObjectFor(pt.getAbscissa(), res);
				//update it's metadata
				blog.setMetaData(pt.getText());
			}
		}
		// SECOND, restore text for comment objects
		tmp = loadLastBlogsForChannel("Comment", from, to);

		//every TKBlogObject which have an entry in this channel for this date will be updated with its location 
		if(tmp != null){
			for(DataPoint pt : tmp.getPoints()){
				//get the object
				TKBlogObject blog = getObjectFor(pt.getAbscissa(), res);
				// update blog infos
				blog.setHasText(true);
				blog.getComment().text = pt.getText();
			}
		}

		// THIRD, update picture objects
		tmp = loadLastBlogsForChannel("ThPicture", from, to);

		//every TKBlogObject which have an entry in this channel for this date will be updated with its location 
		if(tmp != null){
			// Presence is taken from the thumbnail channel rather than the full Picture channel,
			// so only the smaller points are read here.
			for(DataPoint pt : tmp.getPoints()){
				//get the object
				TKBlogObject blog = getObjectFor(pt.getAbscissa(), res);
				// update blog infos
				blog.setHasPicture(true);
			}
		}

		// FOURTH, update audio objects
		tmp = loadLastBlogsForChannel("Audio", from, to);

		//every TKBlogObject which have an entry in this channel for this date will be updated with its location 
		if(tmp != null){
			for(DataPoint pt : tmp.getPoints()){
				//get the object
				TKBlogObject blog = getObjectFor(pt.getAbscissa(), res);
				// update blog infos
				blog.setHasAudio(true);
			}
		}

		// FIFTH, update videos objects
		tmp = loadLastBlogsForChannel("ThVideo", from, to);

		//every TKBlogObject which have an entry in this channel for this date will be updated with its location 
		if(tmp != null){
			// As with pictures, the thumbnail channel alone marks an object as having video.
			for(DataPoint pt : tmp.getPoints()){
				//get the object
				TKBlogObject blog = getObjectFor(pt.getAbscissa(), res);
				// update blog infos
				blog.setHasVideo(true);
			}
		}


		return fillBlogObjects(res);
	}

	/**
	 * Loads the stored metadata of each blog object, sets its closest location and transfer state.
	 * @param res the blog objects keyed by abscissa
	 * @return the blog objects sorted by ascending abscissa
	 */
	public static ArrayList<TKBlogObject> fillBlogObjects(final HashMap<Double,TKBlogObject> res){

		// The order of objects taken from the map is undefined, so the sort at the end is what
		// gives callers an ascending order.
		ArrayList<TKBlogObject> blogs = new ArrayList<TKBlogObject>();

		// SIXTH, for every object, find the closest location
		
		int objLocFound = 0;
		Channel gps = ChannelManager.getChannel("GPS");

		for(TKBlogObject obj : res.values()){
			// Stored metadata is loaded first; the location and transfer state set below then
			// override whatever it held.
			MetaDataBlogManager.loadObject(obj);
			// try to get loc for exact abs
			DataPoint pt = null;
			DataBuffer tmp = gps.readPointsFromTo(obj.getAbscissa(), obj.getAbscissa());
			if(tmp != null && tmp.getPointsCount() > 0){
				pt = tmp.getPoint(0);
			}

			if(pt == null){
				//we have to find the closest point in GPS channel
				tmp = gps.readPointsFromTo(obj.getAbscissa() - 300, obj.getAbscissa() + 300);

				// Falls back to a window of 300 units on each side. The starting difference of
				// 10000 is wider than the window, so the first point read is always taken as the
				// first candidate.
				if(tmp != null && tmp.getPointsCount() > 0){
					double currentDif = 10000;
					DataPoint currentPoint = null;

					// Assumes the points come in ascending abscissa, so the distance shrinks and
					// then grows; the loop stops at the first point that is not closer. Target
					// 1000 with points 850, 990, 1020 gives differences 150, 10, 20, so it stops
					// at 1020 and keeps 990.
					for(DataPoint tmpPt : tmp.getPoints()){

						double abs = tmpPt.getAbscissa();
						double diff = Math.abs(abs - obj.getAbscissa());
						if(diff < currentDif){
							currentDif = diff;
							currentPoint = tmpPt;
						} else {
							pt = currentPoint;
							break;
						}
					}
					// Reached when no point broke the loop, such as when every point lies before
					// the target; the last and closest candidate is kept.
					if(pt == null)
						pt = currentPoint;
				}
			}
			// An object with a location waits for transfer; an object without one is marked as
			// sent, so it is not queued.
			if(pt != null){
				obj.setLocation(LocationManager.pointToLocation(pt));
				obj.setTransferState(TKBlogObject.WAITING_STATE);
				objLocFound++;
			} else {
				obj.setTransferState(TKBlogObject.SENT_STATE);
			}

			// Sync status from SyncerManager overrides the location rule, so a synced object is
			// always marked as sent.
			if(SyncerManager.isBlogObjectSynced(obj)){
				obj.setTransferState(TKBlogObject.SENT_STATE);
			}

			blogs.add(obj);
		}//end loop on BlogObjects


		TKLogger.logMsg(objLocFound + " / " + res.size() + " locations found for blogs loaded from last session", TKLogger.kTRACEBLOGS);

		// return ordered objects
		sortBlogObjectByAbsAsc(blogs);

		return blogs;
	}

	/**
	 * read may return fewer bytes than asked, so the loop keeps reading at the new offset until
	 * the array is full or read returns -1 at end of stream.
	 */
	public static byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);

		// Get the size of the file
		long length = file.length();

		// Create the byte array to hold the data
		byte[] bytes = new byte[(int)length];

		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		while (offset < bytes.length
		&& (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
			offset += numRead;
		}

		// Ensure all the bytes have been read in
		if (offset < bytes.length) {
			is.close();
			throw new IOException("Could not completely read file "+file.getName());
		}

		// Close the input stream and return bytes
		is.close();
		return bytes;
	}
}
