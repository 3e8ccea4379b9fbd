/*
 * Wraps a channel definition and tells registered listeners whenever points are stored in or
 * deleted from the channel's database storage. Writes go through DBChannelManager, and each write
 * is followed by a listener event. Range reads also go straight to DBChannelManager. The in-memory
 * buffer is built from the definition's channel type in the one-argument constructor, and
 * getBufferStart and getBufferEnd read from it. The no-argument constructor leaves both definition
 * and buffer null, so setDefinition must come before any call that reads the definition.
 */
package com.teldafen.models.acq;

import android.util.Log;

import com.teldafen.models.DB.DBChannelManager;
import com.teldafen.models.DataBuffer;
import com.teldafen.models.DataPoint;
import com.teldafen.models.TKLogger;
import com.teldafen.service.LocationService;
import com.zaldedor.library.data.TKChannel;

import java.util.ArrayList;

public class Channel {

	private TKChannel definition;
	private DataBuffer buffer;

	/**
	 * Guarded by synchronizing on the list itself. fireEvent holds this lock while it calls each
	 * listener in the order they were registered.
	 */
	private ArrayList<Listener> listeners = new ArrayList<Listener>();

	public interface Listener {
		void newPointsAdded();

		void pointsDeleted();
	}

	public Channel() {
	}

	public Channel(TKChannel def) {
		this();
		this.definition = def;
		this.buffer = bufferForThisChannel();

	}

	public void addListener(Listener l) {
		synchronized (listeners) {
			this.listeners.add(l);
		}
	}

	public void removeListener(Listener l) {
		synchronized (listeners) {
			this.listeners.remove(l);
		}
	}

	final static int EVENT_NEW_POINTS = 0;
	final static int EVENT_DELETE_POINT = 1;

	/**
	 * An event code other than the two constants reaches no listener.
	 */
	protected void fireEvent(int event) {

		synchronized (listeners) {
			for (Listener l : listeners) {
				switch (event) {
				case EVENT_NEW_POINTS:
					l.newPointsAdded();
					break;
				case EVENT_DELETE_POINT:
					l.pointsDeleted();
					break;
				}
			}
		}
	}

	// ///////////////
	// / Buffer Management

	public DataBuffer bufferForThisChannel() {
		// Numerical channels get a buffer sized by the definition's point size. Textual and
		// large-text channels share the text buffer. An unknown type is logged and gives null,
		// which getBufferStart and getBufferEnd tolerate by returning NaN.
		DataBuffer b = null;
		switch (definition.getChannelType()) {
		case TKChannel.TK_CHANNEL_NUMERICAL:
			b = DataBuffer.bufferWithPointSize(definition.getPointSize());
			break;
		case TKChannel.TK_CHANNEL_TEXTUAL:
		case TKChannel.TK_CHANNEL_LARGE_TEXT:
			b = DataBuffer.bufferForText();
			break;
		case TKChannel.TK_CHANNEL_BINARY:
			b = DataBuffer.bufferForBinnary();
			break;
		default:
			TKLogger.logMsg("Error: Unable to create buffer for channel: "
					+ definition.getChannelId(), TKLogger.kTRACEERRORS);
			b = null;
		}
		return b;
	}

	public double getBufferStart() {
		double res = Double.NaN;
		// Returns value[0] of the first point, or NaN when the buffer or its first point is
		// missing or empty. For example, points whose first values are 10, 12 and 15 give a start
		// of 10 here and an end of 15 in getBufferEnd.
		if (buffer != null && buffer.getPoints() != null && buffer.getPoints().size() != 0) {
			DataPoint pt = buffer.getPoint(0);
			if (pt != null && pt.getValues() != null && pt.getValues().length != 0) {
				res = pt.getValues()[0];
			}
		}
		return res;
	}

	public double getBufferEnd() {
		double res = Double.NaN;
		if (buffer != null && buffer.getPoints() != null && buffer.getPoints().size() != 0) {
			DataPoint pt = buffer.getPoint(buffer.getPoints().size() - 1);
			if (pt != null && pt.getValues() != null && pt.getValues().length != 0) {
				res = pt.getValues()[0];
			}
		}
		return res;
	}

	public DataBuffer readPointsFromTo(double fromAbs, double toAbs) {
		return DBChannelManager.readChannelFromTo(definition.getChannelId(), fromAbs, toAbs);
	}

	public void deletePointAt(double abs) {
		DBChannelManager.deletePointFromChannel(abs, definition.getChannelId());
		fireEvent(EVENT_DELETE_POINT);
	}

	// /////////////////
	// / Getters & Setters

	public TKChannel getDefinition() {
		return definition;
	}

	public void setDefinition(TKChannel definition) {
		this.definition = definition;
	}

	/**
	 * In verbose mode, every abscissa is concatenated into one log line. The whole buffer is
	 * stored, then a single new-points event covers the batch.
	 */
	public void appendPoints(DataBuffer buf) {
		if (LocationService.verbose()) {
			String msg = "Channel appendPoints ";
			for (DataPoint dt : buf.getPoints()) {
				msg += "abs:" + dt.getAbscissa();
			}
			Log.w("Channel", msg);
			TKLogger.logMsg(msg, TKLogger.kTRACELOCATIONMANAGER);
		}

		DBChannelManager.storeInChannel(buf, this);
		fireEvent(Channel.EVENT_NEW_POINTS);

	}
	
	public void appendPoint(DataPoint pt) {
		// Unlike appendPoints, this fires one event for each stored point.
		Log.w("Channel","PC");
		if (LocationService.verbose()) {
			TKLogger.logMsg("Channel appendPoint abs:" + pt.getAbscissa(),
					TKLogger.kTRACELOCATIONMANAGER);
		}
		DBChannelManager.storePointInChannel(pt, this);
		fireEvent(Channel.EVENT_NEW_POINTS);
	}

}
