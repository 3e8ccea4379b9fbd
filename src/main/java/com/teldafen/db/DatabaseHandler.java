package com.teldafen.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.teldafen.TKApp;
import com.teldafen.models.TKLogger;
import com.teldafen.models.roulette.PublishedTripDbTable;
import com.teldafen.utils.ApplicationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/*
 * Database Handler.<br />
 * This class is a Singleton, accessed by {@link DatabaseHandler#get()}<br />
 * It gives access to the Readable or Writable Database, and allows to lock<br />
 * the DB so that other threads are waiting for the lock to be released.
 * 
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	
	public static final String LOG = DatabaseHandler.class.getSimpleName();
	
	/* Database Version */
	private static final int DATABASE_VERSION = 4;
	/** Debug Database Version */
	private static final int DATABASE_DEBUG_VERSION = 4;
	/* Database Name */
	private static final String DATABASE_NAME = "teldaFen";
	
	private PublishedTripDbTable publishedTripTable = new PublishedTripDbTable();
	
	
    private DBSchema dbSchema;
	
	/**
	 * DatabaseHandler instance is Singleton
	 */
	private static DatabaseHandler instance = null;

	/**
	 * Lock for synchronized mechanism
	 */
	private static ReentrantLock lock = new ReentrantLock();
	
	/**
	 * HashMap for keeping Statements
	 */
	private static HashMap<String, SQLiteStatement> keptStatements = new HashMap<String, SQLiteStatement>();
	
	/**
	 * Get the current instance of the Singleton DB handler class 
	 * @return DatabaseHandler - DatabaseHandler instance
	 */
	public static DatabaseHandler get() {
		
		// Built lazily on first use from the application context in TKApp. Every later call
		// returns the same helper, so all callers share one underlying database connection.
		if (instance == null)
			instance = new DatabaseHandler(TKApp.getCtx());

		return instance;
	}
	
	/*
	 * Init the Database with tables and content
	 */
	public void initDB() {
		
		Log.e(LOG, "init Db");
		
		dbSchema = initDBSchema();
		
        dbSchema.addTable(publishedTripTable);

		// Logs table structure only, not table contents.
		printDB(false);
	}	
	
	/*
	 * Utiliy method to get the Writable Database
	 */
	public static final SQLiteDatabase getDB() {
		return get().getWritableDatabase();
	}
	
	/*
	 * Utiliy method to get the ReadOnly Database
	 */
	public static final SQLiteDatabase getRDB() {
		return get().getReadableDatabase();
	}

	/**
	 * 
	 * @param tableName table to test
	 * @return if table exist in database
	 */
	public static boolean tableExist(String tableName) {
		Cursor cursor = null;
		try {
			// Any row in sqlite_master with this name counts as existing. Any error is logged and
			// reported as not existing.
			cursor = getDB().rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{tableName});
			if (cursor != null) {
				if (cursor.getCount() > 0)
					return true;
			}
			return false;
		} catch (Throwable e) {
			TKLogger.logMsg("Error accessing DB : "+e.getMessage(),TKLogger.kTRACEERRORS);
			Log.e(LOG, e.getMessage(), e);
			return false;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

    /**
     * To test if a column already exists or not in a table
     * @param colName column to test
     * @param tableName table containing the column or not
     * @return if column exist in given table
     * */
	public static boolean columnExistsInTable(String colName, String tableName) {
        Cursor res = null;
		try {
			// LIMIT 0,1 reads at most one row. The cursor still knows the column names when the
			// table is empty, so the lookup works on empty tables. A query error, such as a
			// missing table, yields false.
			res = getDB().rawQuery("SELECT * FROM "+tableName+" LIMIT 0,1 ",null) ;
			android.util.Log.w(LOG, colName+" "+res.getColumnIndex(colName));
			if(res.getColumnIndex(colName) != -1) {
                res.close();
				return true;
			}

		}catch (SQLException e) { // if column does not exist
            android.util.Log.w(LOG, "Error accessing column " + e.toString());
            TKLogger.logMsg("Error accessing column "+e.toString(),TKLogger.kTRACEERRORS);
        } finally {
            if (res != null && !res.isClosed()) res.close();
        }
		return false;
	}

    /**
     * To test if a column already exists or not in a table
     * @param fields : fields whose existence has to be checked
     * @param tableName : table name that should contain the fields
     * @return an array list containing all fields from param field which does not exist in given table
     * */
    public static ArrayList<DBField> fieldsNotExistingInTable(ArrayList<DBField> fields,String tableName) {
        return fieldsNotExistingInTable(getDB(), fields, tableName);
    }

    /**
     * To test if columns already exists or not in a table
     * @param db : db use to execute request
     * @param fields : fields whose existence has to be checked
     * @param tableName : table name that should contain the fields
     * @return an array list containing all fields from param field which does not exist in given table
     * */
    public static ArrayList<DBField> fieldsNotExistingInTable(SQLiteDatabase db,ArrayList<DBField> fields,String tableName) {
        Cursor res = null;
        ArrayList<DBField> notExisting = new ArrayList<DBField>();
        try {
            // If the query throws, the loop never runs and an empty list is returned. A table that
            // cannot be read therefore reports no missing fields.
            res = db.rawQuery("SELECT * FROM "+tableName+" LIMIT 0,1 ",null) ;

            for (DBField f : fields) {
                if(res.getColumnIndex(f.getName()) == -1) {
                    notExisting.add(f);
                }
            }
            return notExisting;
        }catch (SQLException e){ // if column does not exist
            android.util.Log.w(LOG, "Error accessing column " + e.toString());
            TKLogger.logMsg("Error accessing column "+e.toString(), TKLogger.kTRACEERRORS);
        } finally {
            if (res != null) res.close();
        }
        return notExisting;
    }

    public static void printDB(SQLiteDatabase rDB) {
        printDB(rDB, false,Log.DEBUG);
    }

	public static void printDB(boolean printContent) {
		printDB(getRDB(), printContent,Log.DEBUG);
	}
	
	public static void printDB(boolean printContent, int priority) {
		printDB(getRDB(), printContent,priority);
	}

	public static void printDB(SQLiteDatabase rDB, boolean printContent,int priority) {
		Cursor c = rDB.rawQuery("SELECT * FROM sqlite_master WHERE type='table'", null);
		if(c != null) { 
			if (c.moveToNext()) {
				while (c.isAfterLast() == false) {
		
					Log.println(priority, LOG, "=================================================");
					String tableName = c.getString(c.getColumnIndexOrThrow("name"));
					Log.println(priority, LOG, "TABLE: " + tableName);
					Log.println(priority, LOG, "SQL : " + c.getString(c.getColumnIndexOrThrow("sql")));
					Log.println(priority, LOG, "---STRUCTURE-------------------------------------");
					
					Cursor ct = rDB.rawQuery("PRAGMA table_info("+tableName+")", null);
					if(ct != null) {
						if (ct.moveToNext()) {
							while(ct.isAfterLast() == false) {
								Log.println(priority, LOG, "* "+ct.getString(ct.getColumnIndex("cid"))+" : "+ct.getString(ct.getColumnIndex("name"))+" ("+ct.getString(ct.getColumnIndex("type"))+") pk:"+ct.getString(ct.getColumnIndex("pk"))+" notnull:"+ct.getString(ct.getColumnIndex("notnull"))+" def["+ct.getString(ct.getColumnIndex("dflt_value"))+"]");
								ct.moveToNext();
							}
						}
					}
					ct.close();
					if (printContent) {
						Log.println(priority, LOG, "---CONTENT---------------------------------------");
						Cursor cv = rDB.rawQuery("SELECT * FROM " + tableName, null);
						if (cv != null) {
							if (cv.moveToNext()) {
								// The header of column names is printed once, before the content
								// rows of the same cursor.
								String output = "|";
								for (String colName : cv.getColumnNames()) {
									output += colName + "|";
								}
								Log.println(priority, LOG, output + "\n----------------------------------------------");
								
								while (cv.isAfterLast() == false) {
									 output = "|";
									 for (String colName : cv.getColumnNames()) {
										 output += cv.getString(cv.getColumnIndex(colName)) + "|";
									 }
									 Log.println(priority, LOG, output);
									 cv.moveToNext();
								}
								
							}
						}
						cv.close();
					}
					
					Log.println(priority, LOG, "=================================================");
					c.moveToNext();
				} 
			}
		}
		c.close();
	}

	/**
	 * This method should be used to lock the database.
	 * 
     * @return (boolean) Success of DB lock
	 */
	public static boolean lockDB() {
		// Blocks until the lock is free. The lock is reentrant, so the same thread may lock again,
		// but it must then call unlockDB the same number of times. Always returns true.
		lock.lock();
		return true;
	}	

	/**
	 * This method should be used to unlock the database.
	 */
	public static boolean unlockDB() {
		// Must be called by the thread holding the lock, otherwise ReentrantLock throws
		// IllegalMonitorStateException. Always returns false.
		lock.unlock();
		return false;
	}

	/**
	 * Prepare a statement
	 */
	public static SQLiteStatement prepareStatement(String sqlQuery) {
		
		return prepareStatement(getDB(), sqlQuery);
	}	
	
	/**
	 * Prepare a statement
	 */
	public static SQLiteStatement prepareStatement(SQLiteDatabase db, String sqlQuery) {
		
		return db.compileStatement(sqlQuery);
	}	

	/**
	 * Get a statement
	 */
	public static SQLiteStatement getKeptStatement(String marker) {
		
		// Returns null when nothing was kept under this marker.
		return keptStatements.get(marker);
	}

	/**
	 * put a statement with a key
	 */
	public static void keepStatement(SQLiteStatement stmt, String marker) {
		
		// Keeping a second statement under the same marker replaces the first.
		keptStatements.put(marker, stmt);
	}
	
	/**
	 * Begins a DB Transaction
	 */
	public static void beginTransaction() {
		
		getDB().beginTransaction();
	}
	
	/**
	 * Commits the DB Transaction
	 */
	public static void commit() {
		
		// Marking success before endTransaction is what makes the changes commit.
		getDB().setTransactionSuccessful();
		getDB().endTransaction();
	}

	/**
	 * Rollback the DB Transaction
	 */
	public static void rollback() {
		
		// Ending without setTransactionSuccessful discards the changes.
		getDB().endTransaction();

	}
	
	/**
	 * DatabaseHandler constructor
	 * 
	 * @param context Context
	 */
	private DatabaseHandler(Context context) {
		
		// The version passed here is what SQLiteOpenHelper compares with the one stored in the
		// file. A higher value runs onUpgrade on the next open, and a missing database runs
		// onCreate.
		super(context, DATABASE_NAME, null, DATABASE_DEBUG_VERSION);
        if (ApplicationHelper.isDebugMode()) {
        }
	}	
	
    /**
     * @see android.database.sqlite.SQLiteOpenHelper#onOpen(android.database.sqlite.SQLiteDatabase)
     */
	@Override
	public void onOpen(SQLiteDatabase dbRef) {

		super.onOpen(dbRef);

	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {

        // onCreate can run before initDB was called, because the first getWritableDatabase()
        // triggers it. The schema, including publishedTripTable, is then built on demand.
        if (dbSchema == null) {
            dbSchema = initDBSchema();
            dbSchema.addTable(publishedTripTable);
        }

        dbSchema.create(db);

	}

    public PublishedTripDbTable getPublishedTripTable() {
        return publishedTripTable;
    }

    private DBSchema initDBSchema() {
        return new DBSchema();
    }
	
	@Override
	public void	onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Upgrades run one version at a time. For example, from 2 to 4 this calls
		// upgradeFromPrevious(db, 3) and then upgradeFromPrevious(db, 4), and each step must
		// expect the schema the step before it left.
		for (int i=oldVersion; i<newVersion; i++) {
			Log.d(LOG,"will upgrade to "+(i+1));
			dbSchema.upgradeFromPrevious(db, i+1);
			
			Log.d(LOG,"AFTER UPGRADE");
			// Uses the db handed to onUpgrade rather than getRDB(), because the helper is still
			// opening that database here.
			printDB(db);
		}
	}	
}
