/*
 * Stores PublishedTrip objects in the "PublishedTrips" SQLite table by way of the DBTable base
 * class. getFields declares each column with its type and constraints, and instanceFromLine and
 * lineFromInstance convert between a trip and a map from column name to value. The two methods use
 * the same column constants, so a column added to the schema must be handled in both. The bounding
 * box, country codes and categories are stored as strings and parsed back when read.
 * upgradeFromPrevious acts on two schema versions: one creates the table and the next checks its
 * integrity.
 */
package com.teldafen.models.roulette;

import static com.teldafen.db.DBField.Constraint.NOT_NULL;
import static com.teldafen.db.DBField.Constraint.PRIMARY_KEY;
import static java.util.EnumSet.of;

import android.database.sqlite.SQLiteDatabase;

import com.teldafen.db.DBField;
import com.teldafen.db.DBFieldBoolean;
import com.teldafen.db.DBFieldDouble;
import com.teldafen.db.DBFieldInteger;
import com.teldafen.db.DBFieldString;
import com.teldafen.db.DBTable;
import com.zaldedor.library.data.roulette.LTTripCategory;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This DBtable manages DB persitancy for PublishedTrip
 * 
 * 
 */
public class PublishedTripDbTable extends DBTable<PublishedTrip> {

	/**
	 * These constants are both the SQL column names and the keys of the row maps, so renaming one
	 * changes the stored schema.
	 */
	public static final String			TABLE_NAME						= "PublishedTrips";
	public static final String 			COLUMN_NAME__ID 				= "id";
	public static final String 			COLUMN_NAME__TYPE 				= "type";
	public static final String 			COLUMN_NAME__TITLE 				= "title";
	public static final String 			COLUMN_NAME__NB_FILES 			= "nbFiles";
	public static final String 			COLUMN_NAME__NB_BYTES 			= "nbBytes";
	public static final String 			COLUMN_NAME__STACK_INDEX	 	= "stackIndex";
	public static final String 			COLUMN_NAME__SERVER_URL	 		= "serverUrl";
	public static final String 			COLUMN_NAME__LANDING_URL	 	= "landingUrl";
	public static final String 			COLUMN_NAME__GRID_ALIAS 		= "gridAlias";
	public static final String 			COLUMN_NAME__COVER_ABS	 		= "coverAbs";
	public static final String 			COLUMN_NAME__START_ABS	 		= "startAbs";
	public static final String 			COLUMN_NAME__END_ABS	 		= "endAbs";
	public static final String 			COLUMN_NAME__DESCRIPTION	 	= "description";
	public static final String 			COLUMN_NAME__RANK			 	= "rank";
	public static final String 			COLUMN_NAME__PICTURE_COUNT	 	= "picsCount";
	public static final String 			COLUMN_NAME__AUDIO_COUNT	 	= "audiosCount";
	public static final String 			COLUMN_NAME__COMMENT_COUNT	 	= "commentsCount";
	public static final String 			COLUMN_NAME__VIDEO_COUNT	 	= "videos";
	public static final String 			COLUMN_NAME__PUBLICATION_DATE	= "publicationDate";
	public static final String 			COLUMN_NAME__STACK_ADDING_DATE	= "stackAddingDate";
	public static final String 			COLUMN_NAME__LANGUAGE	 		= "language";
	public static final String 			COLUMN_NAME__OWNER_ID	 		= "ownerId";
	public static final String 			COLUMN_NAME__STATUS	 			= "status";
	public static final String 			COLUMN_NAME__BOUNDS		 		= "bounds";
	public static final String 			COLUMN_NAME__COUNTRIES		 	= "countries";
	public static final String 			COLUMN_NAME__CATEGORIES		 	= "categories";
	public static final String 			COLUMN_NAME__SPONSORED		 	= "sponsored";
	
	// * 3 : Introduce PublishedTripDbTable
	public static final int VERSION_ADD_TABLE = 3;
	
	// * 4 : fix bug on stackIndex
	public static final int VERSION_BUGFIX_STACKINDEX = 4;
	
	
	/**
	 * The base class uses this name for the SQL table.
	 */
	@Override
	public String getTableName() { return TABLE_NAME; }
	
	
	@Override
	protected ArrayList<DBField> getFields() {
		// A new list is built on each call. Only id carries PRIMARY_KEY, so it must be unique per
		// trip; the columns marked NOT_NULL need a value in every row, and the rest may be null.
		ArrayList<DBField> fields = new ArrayList<DBField>();
		// Trip ids are strings, so the key column is a string column, not an integer.
		fields.add( new DBFieldString(	COLUMN_NAME__ID,			of(PRIMARY_KEY)) );
		fields.add( new DBFieldInteger(	COLUMN_NAME__TYPE,			of(NOT_NULL)) );
		fields.add( new DBFieldString(	COLUMN_NAME__TITLE,			of(NOT_NULL)) );
		fields.add( new DBFieldInteger(	COLUMN_NAME__NB_FILES,		of(NOT_NULL)) );
		fields.add( new DBFieldInteger(	COLUMN_NAME__NB_BYTES,		of(NOT_NULL)) );
		fields.add( new DBFieldInteger(	COLUMN_NAME__STACK_INDEX,	of(NOT_NULL)) );
		fields.add( new DBFieldString(	COLUMN_NAME__SERVER_URL) );
		fields.add( new DBFieldString(	COLUMN_NAME__LANDING_URL) );
		fields.add( new DBFieldString(	COLUMN_NAME__GRID_ALIAS) );
		// Abscissa columns are doubles and have no constraint, so they may be empty.
		fields.add( new DBFieldDouble(	COLUMN_NAME__COVER_ABS) );
		fields.add( new DBFieldDouble(	COLUMN_NAME__START_ABS) );
		fields.add( new DBFieldDouble(	COLUMN_NAME__END_ABS) );
		fields.add( new DBFieldString(	COLUMN_NAME__DESCRIPTION) );
		fields.add( new DBFieldInteger(	COLUMN_NAME__RANK, 			of(NOT_NULL)) );
		fields.add( new DBFieldInteger(	COLUMN_NAME__PICTURE_COUNT, of(NOT_NULL)) );
		fields.add( new DBFieldInteger(	COLUMN_NAME__AUDIO_COUNT, 	of(NOT_NULL)) );
		fields.add( new DBFieldInteger(	COLUMN_NAME__COMMENT_COUNT, of(NOT_NULL)) );
		fields.add( new DBFieldInteger(	COLUMN_NAME__VIDEO_COUNT, 	of(NOT_NULL)) );
		// Both dates are stored as doubles and read back with a Double cast.
		fields.add( new DBFieldDouble(	COLUMN_NAME__PUBLICATION_DATE) );
		fields.add( new DBFieldDouble(	COLUMN_NAME__STACK_ADDING_DATE) );
		fields.add( new DBFieldString(	COLUMN_NAME__LANGUAGE) );
		fields.add( new DBFieldString(	COLUMN_NAME__OWNER_ID) );
		fields.add( new DBFieldInteger(	COLUMN_NAME__STATUS, 		of(NOT_NULL)) );
		fields.add( new DBFieldString(	COLUMN_NAME__BOUNDS) );
		// Holds the text form of PublishedTrip.CountryCodes, read back with
		// CountryCodes.fromString.
		fields.add( new DBFieldString(	COLUMN_NAME__COUNTRIES) ); // Country Codes
		fields.add( new DBFieldString(	COLUMN_NAME__CATEGORIES) );
		// Read back with a Boolean cast in instanceFromLine.
		fields.add( new DBFieldBoolean(	COLUMN_NAME__SPONSORED) );
		return fields;
	}
	@Override
	public void upgradeFromPrevious(SQLiteDatabase db, int to) {
		// Called with the target schema version. Version 3 creates the table, version 4 runs
		// checkTableIntegrity, and any other version leaves this table unchanged.
		switch(to) {
			case VERSION_ADD_TABLE :
				createTable(db);
				break;
			case VERSION_BUGFIX_STACKINDEX :
				checkTableIntegrity(db);
				break;
		}
	}
	

	@Override
	protected PublishedTrip instanceFromLine(HashMap<String, Object> line) {
		// Each cast requires the row map to hold that boxed type for the column; another type
		// throws ClassCastException.
		PublishedTrip trip = new PublishedTrip();
		trip.setId((String) 	line.get(COLUMN_NAME__ID));
		trip.setType((Integer) line.get(COLUMN_NAME__TYPE));
		trip.setTitle((String) 	line.get(COLUMN_NAME__TITLE));
		trip.setNbFiles((Integer) line.get(COLUMN_NAME__NB_FILES));
		trip.setNbBytes((Integer) line.get(COLUMN_NAME__NB_BYTES));
		trip.setStackIndex((Integer) line.get(COLUMN_NAME__STACK_INDEX), false);
		trip.setServerUrl((String) 	line.get(COLUMN_NAME__SERVER_URL));
		trip.setLandingUrl((String)	line.get(COLUMN_NAME__LANDING_URL));
		trip.setGridAlias((String) 	line.get(COLUMN_NAME__GRID_ALIAS));
		trip.setCoverAbscissa((Double)line.get(COLUMN_NAME__COVER_ABS));
		trip.setStartAbs((Double) 	line.get(COLUMN_NAME__START_ABS));
		trip.setEndAbs((Double) 	line.get(COLUMN_NAME__END_ABS));
		trip.setDescription((String) line.get(COLUMN_NAME__DESCRIPTION));
		trip.setRank((Integer) 		line.get(COLUMN_NAME__RANK));
		trip.setPictureCount((Integer) line.get(COLUMN_NAME__PICTURE_COUNT));
		trip.setAudioCount((Integer) line.get(COLUMN_NAME__AUDIO_COUNT));
		trip.setCommentCount((Integer) line.get(COLUMN_NAME__COMMENT_COUNT));
		trip.setVideoCount((Integer) line.get(COLUMN_NAME__VIDEO_COUNT));
		trip.setPublicationDate((Double) line.get(COLUMN_NAME__PUBLICATION_DATE));
		trip.setStackAddingDate((Double) line.get(COLUMN_NAME__STACK_ADDING_DATE));
		trip.setLanguage((String) 	line.get(COLUMN_NAME__LANGUAGE));
		trip.setOwnerId((String) 	line.get(COLUMN_NAME__OWNER_ID));
		trip.setDownloadStatus((Integer) line.get(COLUMN_NAME__STATUS));
		// These three columns are parsed from strings by fromString and fromXml, reversing the
		// toString and toXml calls in lineFromInstance.
		trip.setBoundingBox(PublishedTrip.BoundingBox.fromString((String)line.get(COLUMN_NAME__BOUNDS)));
		trip.setCountryCodes(PublishedTrip.CountryCodes.fromString((String)line.get(COLUMN_NAME__COUNTRIES)));
		trip.setCategories(LTTripCategory.fromXml((String)line.get(COLUMN_NAME__CATEGORIES)));
		trip.setSponsored((Boolean)line.get(COLUMN_NAME__SPONSORED));
		return trip;
	}

	@Override
	protected HashMap<String, Object> lineFromInstance(PublishedTrip element) {
		// The keys are the column constants, so each entry lands in the column of the same name.
		HashMap<String, Object> line = new HashMap<String, Object>();
		line.put(COLUMN_NAME__ID, 		 		element.getId());
		line.put(COLUMN_NAME__TYPE,		 		element.getType());
		line.put(COLUMN_NAME__TITLE,	 		element.getTitle());
		line.put(COLUMN_NAME__NB_FILES,			element.getNbFiles());
		line.put(COLUMN_NAME__NB_BYTES, 		element.getNbBytes());
		line.put(COLUMN_NAME__STACK_INDEX, 		element.getStackIndex());
		line.put(COLUMN_NAME__SERVER_URL, 		element.getServerUrl());
		line.put(COLUMN_NAME__LANDING_URL, 		element.getLandingUrl());
		line.put(COLUMN_NAME__GRID_ALIAS, 		element.getGridAlias());
		line.put(COLUMN_NAME__COVER_ABS, 		element.getCoverAbscissa());
		line.put(COLUMN_NAME__START_ABS, 		element.getStartAbscissa());
		line.put(COLUMN_NAME__END_ABS, 			element.getEndAbscissa());
		line.put(COLUMN_NAME__DESCRIPTION, 		element.getDescription());
		line.put(COLUMN_NAME__RANK, 			element.getRank());
		line.put(COLUMN_NAME__PICTURE_COUNT, 	element.getPictureCount());
		line.put(COLUMN_NAME__AUDIO_COUNT, 		element.getAudioCount());
		line.put(COLUMN_NAME__COMMENT_COUNT, 	element.getCommentCount());
		line.put(COLUMN_NAME__VIDEO_COUNT, 		element.getVideoCount());
		line.put(COLUMN_NAME__PUBLICATION_DATE,	element.getPublicationDate());
		line.put(COLUMN_NAME__STACK_ADDING_DATE,element.getStackAddingDate());
		line.put(COLUMN_NAME__LANGUAGE, 		element.getLanguage());
		line.put(COLUMN_NAME__OWNER_ID, 		element.getOwnerId());
		line.put(COLUMN_NAME__STATUS, 			element.getDownloadStatus());
		line.put(COLUMN_NAME__BOUNDS, 			element.getBoundingBox());
		// A trip with no country codes gets a null in this column instead of calling toString on
		// null.
		PublishedTrip.CountryCodes cc = element.getCountryCodes();
		line.put(COLUMN_NAME__COUNTRIES, 		cc == null ? null : cc.toString());
		// The box is stored in its toString form, or null when absent. This put uses the same key
		// as the earlier one and replaces its value, so the string form is what gets stored.
		PublishedTrip.BoundingBox bb = element.getBoundingBox();
		line.put(COLUMN_NAME__BOUNDS, 			bb != null ? bb.toString() : null);
		// Categories are stored as the XML built by LTTripCategory.toXml and read back with
		// fromXml.
		line.put(COLUMN_NAME__CATEGORIES, 		LTTripCategory.toXml(element.getCategories()));
		line.put(COLUMN_NAME__SPONSORED,		element.isSponsored());
		
		return line;
	}

	@Override
	protected String getElementString(PublishedTrip elt) {
		return elt.toFullString();
	}

}
