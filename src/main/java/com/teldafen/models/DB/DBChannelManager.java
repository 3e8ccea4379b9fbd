/*
 * Persists channel data points in the local SQLite database, one table per channel with a REAL abs
 * primary key and a TEXT value, behind static methods that forward to a single private instance.
 * Writes first call ensureChannelCreated. They then run a kept INSERT OR REPLACE statement inside
 * a transaction while DatabaseHandler's lock is held, so storing at an existing abscissa
 * overwrites that row. Each point is flattened to text by pointToDBValueFromChannel, which may
 * also write binary payloads to disk through FileManager, and rebuilt on reads by
 * pointFromDBValueForChannel. The instance keeps a list of channel ids whose tables are known to
 * exist.
 */
package com.teldafen.models.DB;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.teldafen.db.DatabaseHandler;
import com.teldafen.models.DataBuffer;
import com.teldafen.models.DataPoint;
import com.teldafen.models.TKLogger;
import com.teldafen.models.acq.Channel;
import com.teldafen.models.acq.ChannelManager;
import com.zaldedor.library.data.TKChannel;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class DBChannelManager {
	/**
	 * Eagerly created sole instance; the private constructor and private get() keep all access
	 * going through the static methods.
	 */
	private static DBChannelManager instance = new DBChannelManager();
	/**
	 * Cache of channel ids already confirmed to have a table; only positive lookups are added, so
	 * a missing table is queried again on every check.
	 */
	private ArrayList<String> channels = new ArrayList<String>();
	
	private static DBChannelManager get() {
		return instance;
	}
	
	private DBChannelManager() {
	}

	// *************************************************** LOCAL DATABASE *************************************//
	public static void initLocalDB() {
		// Both steps must be done before any store or read, since binary encoding builds file
		// paths from the folders FileManager sets up.
		DatabaseHandler.get().initDB();
		FileManager.initFileManager();
	}
	
	//************************************************** STORAGE IN DB ***************************************//
	public static void storeInChannel(DataBuffer buf, Channel channel) {
		// The trailing lastAbs is the abscissa of the buffer's last point, or -1.0 when the buffer
		// is empty.
		TKLogger.logMsg("DB: " + buf.getPointsCount() + "new point" + (buf.getPointsCount()>1 ? "s" : "") + "stored in channel " + channel.getDefinition().getChannelId() + " lastAbs=" + (buf.getPointsCount()>0 ? buf.getPoint(buf.getPointsCount()-1).getAbscissa() : -1.0), TKLogger.kTRACEACQUISITION);
		DBChannelManager.get()._storeInChannel(buf, channel);
	}
	
	public static void storePointInChannel(DataPoint pt, Channel channel) {
		TKLogger.logMsg("DB : New point stored in channel " + channel.getDefinition().getChannelId(), TKLogger.kTRACEACQUISITION);
		DBChannelManager.get()._storePointInChannel(pt, channel);
	}
	
	
	
	//********************************************* READ FROM DB *********************************//
	
	public static DataBuffer readChannelFromTo(String channelId, double from, double to) {
		return DBChannelManager.get()._readChannelFromTo(channelId, from, to);
	}
	
	//*********************************************** ERASING *****************************//
	
	public static void deletePointFromChannel(double abs, String channelId) {
		DBChannelManager.get()._deletePointFromChannel(abs, channelId);
	}
	
	
	
	//***************************************************************** TABLE NAMES AND VALUE ENCODING ************************************************//
	
	public static String getTableNameFromChannel(String channelId) {
		// The channel id is used unchanged as the table name and concatenated into SQL text, so it
		// must be a valid SQLite identifier.
		return channelId;
	}
	
	/**
	 * Reverses pointToDBValueFromChannel: the part before the first ")_" holds the ";"-separated
	 * ordinates, then comes the mime type up to the next ";", then the text. For example
	 * "1.5;2.0)_;" at abs 5.0 gives values [5.0, 1.5, 2.0] with empty mime type and text, so a
	 * numerical point. A non-empty text wins over a mime type, and null is returned when either
	 * separator is missing.
	 */
	public static DataPoint pointFromDBValueForChannel(double abs, String value, Channel channel) {
		DataPoint point = null;
		int idx1 = value.indexOf(")_");
		if (idx1 >= 0) {
			StringTokenizer tok = new StringTokenizer(value.substring(0, idx1), ";");
			// One extra slot so the abscissa sits at index 0; with nothing before ")_" the array
			// holds only the abscissa.
			double vals[] = new double[tok.countTokens() + 1];
			vals[0] = abs;
			for (int i = 1; i < vals.length; i++)
				vals[i] = Double.parseDouble(tok.nextToken());
			// manage text
			int idx2 = value.indexOf(";", idx1+2);
			if (idx2 < 0) {
				TKLogger.logMsg("Error: Unable to parse DB texts value : " + value, TKLogger.kTRACEERRORS);
				return null;
			}
			String mimeType = value.substring(idx1+2, idx2);
			// Everything after the separator is taken as text, so text may itself contain ";" but
			// a mime type may not.
			String comment = value.substring(idx2+1);
			if (comment != null && comment.length()>0)
				point = DataPoint.textPoint(abs, comment);
			else if (mimeType != null && mimeType.length()>0) {
				point = DataPoint.binaryPointWithTypeLoadedFrom(abs, mimeType, channel.getDefinition().getChannelId());
			} else {
				point = DataPoint.numericalPoint(vals);
			}
		} else {
			TKLogger.logMsg("Error: Unable to parse DB value : " + value, TKLogger.kTRACEERRORS);
		}
		
		return point;
	}
		
	/**
	 * Skips values[0] since the abscissa is the row key; values [5.0, 1.5, 2.0] in a numerical
	 * channel give "1.5;2.0)_;". Binary channels add the mime type between ")_" and ";", textual
	 * and large-text channels add the text after ";".
	 */
	public static String pointToDBValueFromChannel(DataPoint pt, Channel channel) {
		StringBuilder res = new StringBuilder();
		for (int i=1; i<pt.getValues().length; i++) {
			res.append(pt.getValues()[i]);
			if (i<pt.getValues().length-1)
				res.append(";");
		}
		res.append(")_");
		if (channel.getDefinition().getChannelType()==TKChannel.TK_CHANNEL_BINARY) {
			
			// This sets the text on the caller's point object itself.
			if (pt.getText()==null) { 
				pt.setText(channel.getDefinition().getChannelId()); // make sure we have a text created for new pics
			}
			
			if (pt.getBinary() != null) {
				boolean success = false;
				int nbTries = 0;
				// At most 10 write attempts, with a 100 ms sleep after each failure.
				while (!success && nbTries<10) {
					success = FileManager.storeBinaryDataInChannel(pt.getBinary(), pt.getAbscissa(), channel.getDefinition().getChannelId());
					if (!success) {
						try {
							Thread.sleep(100L);
						} catch (Throwable e) {
						}
						nbTries++;
					}
				}
				res.append(pt.getMimeType());
			} 
		}
		// This ";" is written for every channel type, even with no mime type or text, since the
		// parser needs it to split mime type from text.
		res.append(";");
		if (channel.getDefinition().getChannelType()==TKChannel.TK_CHANNEL_TEXTUAL || channel.getDefinition().getChannelType()==TKChannel.TK_CHANNEL_LARGE_TEXT) {
			if (pt.getText() != null) {
				res.append(pt.getText());
			}
		}
			
		return res.toString();
	}
	
	
	//****************************************************************** IMPLEMENTATION *********************************************************//
	private  boolean isChannelCreated(String channelId) {
		// add synchronize if needed
		if (channels.contains(channelId))
			return true;
		
		boolean res = false;
		try {
			if (DatabaseHandler.lockDB()) {
				// A table found to exist is remembered so later checks skip the database.
				res = DatabaseHandler.tableExist(DBChannelManager.getTableNameFromChannel(channelId));
				if (res)
					channels.add(channelId);
			}
		} finally {
			DatabaseHandler.unlockDB();
		}
		return res;
	}
	
	private  void ensureChannelCreated(TKChannel channel) {
		if (!DBChannelManager.get().isChannelCreated(channel.getChannelId())) {
				// IF NOT EXISTS keeps this harmless if the table was created after the cache
				// check; the new table is not cached here, so the next isChannelCreated call
				// queries and caches it.
				String sql = "CREATE TABLE IF NOT EXISTS " + DBChannelManager.getTableNameFromChannel(channel.getChannelId()) + " (abs REAL PRIMARY KEY, value TEXT NOT NULL)";
				try {
					if (DatabaseHandler.lockDB()) {
						SQLiteStatement stmt = DatabaseHandler.prepareStatement(sql);
						stmt.execute();
						stmt.close();
					}
				} finally {
					DatabaseHandler.unlockDB();
				}	
				
			}
	}
	
	/**
	 * Writes a whole buffer in one transaction: a failing insert, or any other throwable, rolls
	 * back every point of the buffer. If lockDB returns false nothing is written.
	 */
	private  void _storeInChannel(DataBuffer buf, Channel channel) {
		
		ensureChannelCreated( channel.getDefinition() );
		
		String tableName = DBChannelManager.getTableNameFromChannel(channel.getDefinition().getChannelId());
		// DatabaseHandler keeps the prepared statement under this per-table key for reuse across
		// calls; _storePointInChannel uses the same key, so whichever prepares first provides the
		// statement for both.
		String key = "InsertPoint_stmt_" + tableName;
			
		
		if (DatabaseHandler.lockDB()) {
			try {
				SQLiteStatement stmt = DatabaseHandler.getKeptStatement( key );
				if (stmt==null) {
					String sql = "INSERT OR REPLACE INTO " + tableName + " (abs, value) VALUES (?,?)";  
					stmt = DatabaseHandler.prepareStatement( sql );
					DatabaseHandler.keepStatement( stmt, key );
				}
				// store the buffer
				DatabaseHandler.beginTransaction();
				for (DataPoint pt : buf.getPoints()) {
	
					double abs = pt.getAbscissa();

					// Needed because the same kept statement is reused for every point and every
					// call.
					stmt.clearBindings();
					stmt.bindDouble(1, abs);
					// Encoding can write binary files to disk; those writes are not part of the
					// transaction and stay in place if it is rolled back.
					String value = DBChannelManager.pointToDBValueFromChannel(pt, channel);
					stmt.bindString(2, value);
					Log.w("DB","Inserting in "+ channel.getDefinition().getChannelId() + " point at " + pt.getAbscissa() + " with value = " + value);

					try {
						stmt.executeInsert();
					} catch (SQLException e) {
						TKLogger.logMsg("Error: Unable to insert point in table: " + e, TKLogger.kTRACEERRORS);
						// Rethrown so the outer catch rolls back the whole transaction.
						throw e;
					}
				}
				DatabaseHandler.commit();
			} catch (Throwable e) {
				DatabaseHandler.rollback();
			} finally {
				DatabaseHandler.unlockDB();
			}
			
		} 
	}

	/**
	 * Single-point variant: the row key is taken from values[0] rather than getAbscissa(), and a
	 * failure rolls back just this point.
	 */
	private  void _storePointInChannel(DataPoint pt, Channel channel) {
		
		ensureChannelCreated( channel.getDefinition() );
		
		String tableName = DBChannelManager.getTableNameFromChannel(channel.getDefinition().getChannelId());
		String key = "InsertPoint_stmt_" + tableName;
			
		try {	
			if (DatabaseHandler.lockDB()) {
				DatabaseHandler.beginTransaction();
				SQLiteStatement stmt = DatabaseHandler.getKeptStatement( key );
				if (stmt==null) {
					String sql = "INSERT OR REPLACE INTO " + tableName + "(abs, value) VALUES (?,?)";
					stmt = DatabaseHandler.prepareStatement( sql );
					DatabaseHandler.keepStatement( stmt, key );
				}
				
				stmt.clearBindings();
				stmt.bindDouble(1, pt.getValues()[0]);
				String value = DBChannelManager.pointToDBValueFromChannel(pt, channel);
				stmt.bindString(2, value);

				Log.w("DB","Inserting in "+ channel.getDefinition().getChannelId() + " point at " + pt.getAbscissa() + " with value = " + value);
				stmt.executeInsert();
				DatabaseHandler.commit();
			}
		}	catch (Throwable e) {
			DatabaseHandler.rollback();
		} finally {
			DatabaseHandler.unlockDB();
		}
	}
	
	
	

	/**
	 * Returns the points whose abscissa lies in the inclusive range [from, to], in ascending
	 * order, in a buffer made by the channel found in ChannelManager; returns null when the table
	 * does not exist or no row falls in range.
	 */
	private  DataBuffer _readChannelFromTo(String channelId, double from, double to) {
		if (!isChannelCreated(channelId))
			return null;
		
		Channel ch = ChannelManager.getChannel(channelId);
		
		Cursor cursor = null;
		String tableName = DBChannelManager.getTableNameFromChannel(channelId);
		DataBuffer res = null;
		
		try {
			if (DatabaseHandler.lockDB()) {
				// The bounds are written into the SQL text as Java double strings rather than
				// bound as arguments.
				cursor = DatabaseHandler.getDB().query(tableName, new String[]{"abs", "value"}, "abs >= " + from + " AND abs <= " + to, null, null, null, " abs ASC",null);
				if (cursor.getCount() == 0) {
					// Returning here still runs the finally block, which closes the cursor and
					// releases the lock.
					return null;
				}
				res = ch.bufferForThisChannel();	
				cursor.moveToFirst();
				do {
					double abs = cursor.getDouble(0);
					String value = cursor.getString(1);
					try {
						DataPoint pt = DBChannelManager.pointFromDBValueForChannel(abs,value, ch);
						res.appendPoint(pt);
					} catch (NumberFormatException nfe) {
						Exception e = new Exception("[ACRA] Error parsing value " + value, nfe);
						Log.e("DB", "Error while getting point from DB value", e);
					}
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null)
				cursor.close();
			DatabaseHandler.unlockDB();
		}
		return res;
			
	}

	/**
	 * Removes the row whose abs equals the given value exactly, using its own kept DELETE
	 * statement inside a transaction; does nothing when the table does not exist. Only the table
	 * row is touched, not any binary file stored for that abscissa.
	 */
	private void _deletePointFromChannel(double abs, String channelId) {
		if (isChannelCreated(channelId)) {	
			String tableName = DBChannelManager.getTableNameFromChannel(channelId);
			String key = "DeletePointInChannel_stmt" + tableName;
		
			try {
				if (DatabaseHandler.lockDB()) {
					Log.w("DB","Deleting in "+ channelId + " point at " + String.valueOf(abs));
					DatabaseHandler.beginTransaction();
					SQLiteStatement stmt = DatabaseHandler.getKeptStatement( key );
					if (stmt==null) {
						String sql = "DELETE FROM " + tableName + " WHERE abs = ?";  
						stmt = DatabaseHandler.prepareStatement( sql );
						DatabaseHandler.keepStatement( stmt, key );
					}
					stmt.clearBindings();
					stmt.bindDouble(1, abs);
					try {
						// executeInsert runs the DELETE here; a failure is logged then rethrown so
						// the outer catch rolls back.
						stmt.executeInsert();
						DatabaseHandler.commit();
					} catch (SQLException e) {
						TKLogger.logMsg("Error: Unable to delete point " + abs + " from table" + tableName , TKLogger.kTRACEERRORS);
						throw e;
					}
				}
			} catch (Throwable e) {
				DatabaseHandler.rollback();
			} finally {
				DatabaseHandler.unlockDB();
			}
			
		} 
	}
		      
}
