/*
 * Opens the local channel database and registers a fixed set of numerical, textual and binary
 * channels with ChannelManager. Static flags track initialization progress and silent mode.
 * Through setIsInitializing, initModel sends configurationStarted to Listener objects at the start
 * and configurationEnded at the end. isEverythingReady combines the initialized flag with the
 * presence of key channels and the metadata table.
 */
package com.teldafen.models;

import android.util.Log;

import com.teldafen.models.DB.DBChannelManager;
import com.teldafen.models.DB.MetaDataBlogManager;
import com.teldafen.models.acq.Channel;
import com.teldafen.models.acq.ChannelManager;
import com.teldafen.utils.TripUtils;
import com.zaldedor.library.ZaldeDor;
import com.zaldedor.library.data.TKChannel;

import java.util.ArrayList;

public class DataModelHelper {
	public static final String RAWGPS				="RAWGPS";
	public static final String RAWGPSEXTRA			="RAWGPSEXTRA";
	public static final String GPS					="GPS";
	public static final String HEADINGS				="Headings";
	public static final String COMMENT				="Comment";

	public static final String META_BLOG			="MetaBlog";

	public static final String PICTURE				="Picture";
	public static final String VIDEO				="Video";
	public static final String TH_PICTURE			="ThPicture";
	public static final String TH_VIDEO				="ThVideo";
	public static final String AUDIO				="Audio";
	public static final String LOGCHANNEL 			="LOG";
	public static final String TRIPS 				="Trips";

	public static final String PICTURE_MIME			="image/jpeg";
	public static final String VIDEO_MIME			="video/mp4";
	public static final String AUDIO_MIME			="audio/x-caf";


	private static boolean initializing = false;
	private static boolean initialized = false;
	private static boolean isSilent = false;
	private static ArrayList<Listener> listeners = new ArrayList<Listener>();

	public interface Listener
	{
		public void configurationStarted();
		public void configurationEnded();
	}



	public static void addListener(Listener l){
		synchronized (listeners){
			listeners.add(l);
		}
	}

	public static void removeListener(Listener l){
		synchronized (listeners){
			listeners.remove(l);
		}
	}

	public static void initModel(){
		// Initialized is cleared before initializing is set, so listeners told
		// configurationStarted never see a ready model.
		setIsInitialized(false);
		setIsInitializing(true);

		// Prepare/Connect a local DB for the channels
		// --------------------------------------------------------------------
		DBChannelManager.initLocalDB();
		// --------------------------------------------------------------------

		TKChannel tkGpsDef = TKChannel.numericalChannelWithPointSize(GPS,5);
		// Each numerical point size is one more than the quantity count, since the first slot
		// holds the abscissa, as test() fills it: GPS has four quantities and size 5.
		tkGpsDef.setQuantities(new String[] { "longitude", "latitude", "height", "speed" });
		ChannelManager.putChannel(new Channel(tkGpsDef));

		TKChannel tkGpsRawDef = TKChannel.numericalChannelWithPointSize(RAWGPS,5);
		tkGpsRawDef.setQuantities(new String[] { "longitude", "latitude", "height", "speed" });
		ChannelManager.putChannel(new Channel(tkGpsRawDef));

		TKChannel tkGpsRawDefExtra = TKChannel.numericalChannelWithPointSize(RAWGPSEXTRA,3);
		tkGpsRawDefExtra.setQuantities(new String[] { "height", "number" });
		ChannelManager.putChannel(new Channel(tkGpsRawDefExtra));

		TKChannel tkHeadingsDef = TKChannel.numericalChannelWithPointSize(HEADINGS, 2);
		tkHeadingsDef.setQuantities(new String[] { "heading" });
		ChannelManager.putChannel(new Channel(tkHeadingsDef));

		TKChannel tkCommentDef = TKChannel.textualChannel(COMMENT);
		tkCommentDef.setQuantities(new String[] { "text/plain" });
		ChannelManager.putChannel(new Channel(tkCommentDef));

		TKChannel tkMetaDef = TKChannel.textualChannel(META_BLOG);
		tkMetaDef.setQuantities(new String[] { "text/plain" });
		ChannelManager.putChannel(new Channel(tkMetaDef));

		ChannelManager.putChannel(new Channel(TKChannel.binaryChannelForMimeType(PICTURE, PICTURE_MIME)));
		ChannelManager.putChannel(new Channel(TKChannel.binaryChannelForMimeType(AUDIO, AUDIO_MIME)));
		ChannelManager.putChannel(new Channel(TKChannel.binaryChannelForMimeType(VIDEO, VIDEO_MIME)));
		ChannelManager.putChannel(new Channel(TKChannel.binaryChannelForMimeType(TH_PICTURE, PICTURE_MIME)));
		ChannelManager.putChannel(new Channel(TKChannel.binaryChannelForMimeType(TH_VIDEO, PICTURE_MIME)));

		TKChannel tkLogDef = TKChannel.textualChannel(LOGCHANNEL);
		tkLogDef.setQuantities(new String[] { "text/plain" });
		ChannelManager.putChannel(new Channel(tkLogDef));

		// Set before initializing is cleared, so listeners receiving configurationEnded already
		// see isInitialized return true.
		setIsInitialized(true);
		setIsInitializing(false);

		// Trips load only after every channel is registered and the flags are set.
		TripUtils.loadAllTrips();
	}

	/**
	 * Writes one GPS point at the current abscissa, then three more at currAbs+1 to currAbs+3
	 * through a buffer whose point size 5 matches the GPS channel. It reads back from 0 to
	 * currAbs+15 and logs each point's abscissa and second value.
	 */
	public static void test(){
		Channel tkChannel = ChannelManager.getChannel(GPS);

		double currAbs = ZaldeDor.currentAbscissa();

		DBChannelManager.storePointInChannel(DataPoint.numericalPoint(new double[] { currAbs, 2, 3, 4, 5 }), tkChannel);
		DataBuffer tkDataBuffer = new DataBuffer(5, 0);
        tkDataBuffer.appendNumericalPoint(new double[]{1+currAbs, 20, 30, 40, 50});
        tkDataBuffer.appendNumericalPoint(new double[]{2+currAbs, 20, 30, 40, 50});
        tkDataBuffer.appendNumericalPoint(new double[]{3+currAbs, 20, 30, 40, 50});


		DBChannelManager.storeInChannel(tkDataBuffer,tkChannel);

		DataBuffer test = DBChannelManager.readChannelFromTo(GPS, 0, currAbs + 15);
		if (test != null) {
			Log.e("TEST","Read test points : " + test.getPointsCount());
		}
		if (test != null && test.getPointsCount()>0) {
			for (DataPoint pt : test.getPoints()) {
				Log.e("TEST", " - point : " + pt.getAbscissa() + ", " + pt.getValues()[1]);
			}
		}
	}

	/**
	 * Checks nine channels, leaving out RAWGPS, RAWGPSEXTRA and LOG. Once those exist it asks
	 * MetaDataBlogManager to create its table, so the check can have that side effect, and the
	 * result is whether the table now exists.
	 */
	public static boolean isEverythingReady(){
		boolean channelsReady = initialized &&
				ChannelManager.getChannel(GPS)!=null &&
				ChannelManager.getChannel(HEADINGS)!=null &&
				ChannelManager.getChannel(COMMENT)!=null &&
				ChannelManager.getChannel(META_BLOG)!=null &&
				ChannelManager.getChannel(PICTURE)!=null &&
				ChannelManager.getChannel(AUDIO)!=null &&
				ChannelManager.getChannel(VIDEO)!=null &&
				ChannelManager.getChannel(TH_PICTURE)!=null &&
				ChannelManager.getChannel(TH_VIDEO)!=null;
		if (!channelsReady)
			return false;
		MetaDataBlogManager.ensureTableCreated();
		return MetaDataBlogManager.isTableCreated();
	}

	/**
	 * Notifies every listener on each call, even when the value does not change, while holding the
	 * list lock.
	 */
	public static void setIsInitializing(boolean val)
	{
		initializing = val;
		synchronized (listeners){
			for (Listener l:listeners) {
					if (initializing)
						l.configurationStarted();
					else
						l.configurationEnded();
				}
		}
	}

	public static boolean isInitializing()
	{
		return initializing;
	}

	public static void setIsInitialized(boolean val){
		initialized = val;
	}

	public static boolean isInitialized(){
		return initialized;
	}

	public static boolean isSilent()
	{
		return isSilent;
	}

	/**
	 * Only stored here; other code reads it back through isSilent.
	 */
	public static void setSilentMode(boolean val){
		isSilent = val;
	}
}
