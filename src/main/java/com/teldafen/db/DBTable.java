/*
 * Maps objects of type T to rows of one table. Subclasses supply the column list, the table name
 * and conversions between T and a map keyed by column name. createTable builds the schema from
 * each field's definition, loadAll turns every row into a T, save writes through a cached INSERT
 * OR REPLACE statement, and deleteByID removes rows by their id column. Each operation takes
 * DatabaseHandler's lock and returns quietly if it is unavailable; the finally block calls
 * unlockDB on every exit, including that early return.
 */
package com.teldafen.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.teldafen.models.TKLogger;
import com.teldafen.utils.ApplicationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class DBTable<T> {

    public static final String LOG = DBTable.class.getSimpleName();
    protected abstract ArrayList<DBField> getFields();
    /**
     * This initializer runs during base-class construction, before any subclass field initializers
     * or constructor body, so getFields must not depend on subclass instance fields.
     */
    private ArrayList<DBField> mFields = getFields();

    public abstract String getTableName();
    public abstract void upgradeFromPrevious(SQLiteDatabase db, int to);

    public void createTable(SQLiteDatabase db) {
        try {
            if (!DatabaseHandler.lockDB()) return;

            String tableName = getTableName();
            Log.d(LOG, "will create table " + tableName);

            // The existing table is dropped only when the subclass opts in and the app is in debug
            // mode, so release builds never lose data here.
            if (_doRecreateTable()) {
                if (DatabaseHandler.tableExist(tableName)) {
                    SQLiteStatement stmt = DatabaseHandler.prepareStatement(db, "DROP TABLE " + tableName);
                    stmt.execute();
                    stmt.close();
                }
            }

            // A table with no fields gets no CREATE statement; the finally block still unlocks.
            if (mFields.size() == 0) return;

            StringBuilder sql =
                new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(tableName);
            // With fields "id INTEGER PRIMARY KEY" and "done BOOLEAN NOT NULL DEFAULT 0", the
            // statement becomes "CREATE TABLE IF NOT EXISTS t (id INTEGER PRIMARY KEY, done
            // BOOLEAN NOT NULL DEFAULT 0)".
            sql.append(" (" + mFields.get(0).toDBCreateString() );
            for (int i = 1; i < mFields.size(); ++i) {
                sql.append(", " + mFields.get(i).toDBCreateString());
            }
            sql.append(")");
            Log.d(LOG, "preparing sql statement: " + sql.toString());
            SQLiteStatement stmt = DatabaseHandler.prepareStatement(db, sql.toString());
            stmt.execute();
            stmt.close();
        } finally {
            DatabaseHandler.unlockDB();
        }
    }

    public void checkTableIntegrity(SQLiteDatabase db) {
        Log.w(LOG, "===TABLE INTEGRITY CHECK START (" + getTableName() + ")");
        // Each declared field that the live table lacks is added with ALTER TABLE, so older
        // databases gain new columns without losing rows.
        for (DBField f : DatabaseHandler.fieldsNotExistingInTable(db, mFields, getTableName())) {
            Log.e(LOG, "One field is missing: " + f.getName());
            addField(db, f);
        }
        Log.w(LOG, "===TABLE INTEGRITY CHECK END (" + getTableName() + ")");
    }

    public void addField(SQLiteDatabase db, DBField field) {
        Log.i(LOG, "addField " + field.getName());
        try {
            if (!DatabaseHandler.lockDB()) return;

            String tableName = getTableName();
            StringBuilder sql =
                new StringBuilder("ALTER TABLE ")
                .append(tableName)
                .append(" ADD COLUMN " + field.toDBCreateString());
            Log.d(LOG, "preparing sql statement: " + sql.toString());
            SQLiteStatement stmt = DatabaseHandler.prepareStatement(db, sql.toString());
            stmt.execute();
            stmt.close();
        } finally {
            DatabaseHandler.unlockDB();
        }
    }

    private boolean _doRecreateTable() {
        return doRecreateTable() && ApplicationHelper.isDebugMode();
    }

    protected boolean doRecreateTable() {
        return false;
    }

    protected abstract T instanceFromLine(HashMap<String, Object> wrappedValue);
    protected abstract HashMap<String, Object> lineFromInstance(T element);

    public ArrayList<T> loadAll() {

        ArrayList<T> result = new ArrayList<T>();

        Cursor cursor = null;
        try {
            if (!DatabaseHandler.lockDB()) { return result; }

            String[] colums = new String[mFields.size()];
            for (int i = 0; i < mFields.size(); ++i) {
                colums[i] = mFields.get(i).getName();
            }

            // Rows come back ordered by a column named type, so every table loaded this way needs
            // such a column.
            cursor = DatabaseHandler.getDB().query(getTableName(),
                                                   colums,
                                                   null, null, null, null, " type ASC", null);
            if (cursor.getCount() == 0) {
                return result;
            }

            T instance = null;
            cursor.moveToFirst();
            // Each row becomes a map from column name to the value its field extracts, which
            // instanceFromLine converts into one T.
            do {
                HashMap<String, Object> line = new HashMap<String, Object>();
                for (DBField field : mFields) {
                    String columnName = field.getName();
                    line.put(columnName,
                             field.extractValue(cursor, cursor.getColumnIndex(columnName))
                             );
                }
                instance = instanceFromLine(line);
                result.add(instance);
            } while (cursor.moveToNext());
            // The finally block closes the cursor as well, covering the early empty-table return
            // and exceptions.
            cursor.close();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DatabaseHandler.unlockDB();
        }
        return result;
    }

    public void save(T element) {
        try {
            if (!DatabaseHandler.lockDB()) {
                return;
            }

            // Each single save runs in its own transaction, committed only if the insert succeeds.
            DatabaseHandler.beginTransaction();
            SQLiteStatement stmt = getSaveStatement();

            doSave(element, stmt);
            DatabaseHandler.commit();
        } catch (Throwable t) {
            // Any failure is rolled back and logged but not rethrown, so callers cannot tell that
            // nothing was saved.
            DatabaseHandler.rollback();
            Log.e(LOG, "Error while saving element: " + element, t);
        } finally {
            DatabaseHandler.unlockDB();
        }
    }

    public void save(List<T> elements) {
        T element = null;
        try {
            if (!DatabaseHandler.lockDB()) {
                return;
            }
            // The whole list shares one transaction, so one failing element rolls back every
            // element saved before it.
            DatabaseHandler.beginTransaction();

            SQLiteStatement stmt = getSaveStatement();

            for (T e : elements) {
                element = e;
                doSave(e, stmt);
            }

            DatabaseHandler.commit();
        } catch (Throwable t) {
            // element holds the last item attempted, or null if the failure happened before the
            // loop.
            Log.e(LOG, "Error while saving element: " + getElementString(element), t);
            DatabaseHandler.rollback();
        } finally {
            DatabaseHandler.unlockDB();
        }
    }

    private SQLiteStatement getSaveStatement() {
        String tableName = getTableName();
        // The prepared statement is cached per table under a name such as "InsertTasks_stmt" and
        // reused on later saves.
        String statementName = "Insert" + tableName + "_stmt";
        SQLiteStatement stmt = DatabaseHandler.getKeptStatement(statementName);

        if (stmt == null) {

            // With no fields there is nothing to insert, and null is returned.
            if (mFields.size() == 0) {
                return null;
            }

            // For fields a, b and c this builds "INSERT OR REPLACE INTO t(a, b, c) VALUES (?, ?,
            // ?)".
            StringBuilder values = new StringBuilder(" VALUES (?");
            StringBuilder s =
                new StringBuilder("INSERT OR REPLACE INTO ")
                    .append(tableName);
            s.append("(" + mFields.get(0).getName());
            for (int i = 1; i < mFields.size(); ++i) {
                s.append(", " + mFields.get(i).getName());
                values.append(", ?");
            }
            s.append(")" + values + ")");
            values.append(")");

            Log.d(LOG, "save statement: " + s.toString());
            stmt = DatabaseHandler.prepareStatement(s.toString());
            DatabaseHandler.keepStatement(stmt, statementName);
        }
        // Clears values left from the previous use of the cached statement.
        stmt.clearBindings();
        return stmt;
    }

    private void doSave(final T element, final SQLiteStatement stmt) {
        // Map keys must match field names; a missing key yields null, which binds as SQL NULL.
        final HashMap<String, Object> line = lineFromInstance(element);

        int i = 0;
        for (i = 0; i < mFields.size(); ++i) {
            DBField f = mFields.get(i);
            // SQLite parameters are numbered from 1, so field i binds to placeholder i+1, matching
            // the column order of the INSERT.
            f.bind(stmt, line.get(f.getName()), i+1);
        }
        // INSERT OR REPLACE overwrites an existing row whose key conflicts, so saving an element
        // twice updates it.
        stmt.executeInsert();
    }

    public void deleteByID(final String id) {
    	try {
            if (!DatabaseHandler.lockDB()) {
                return;
            }

            DatabaseHandler.beginTransaction();

            String tableName = getTableName();
            String statementName = "Delete" + tableName + "_stmt";
            SQLiteStatement stmt = DatabaseHandler.getKeptStatement(statementName);
            if (stmt == null) {
                // The table must have an id column; the id is always bound as a string.
                stmt = DatabaseHandler.prepareStatement("DELETE FROM " + tableName + " WHERE id = ?");
                DatabaseHandler.keepStatement(stmt, statementName);
            }
            stmt.clearBindings();
            stmt.bindString(1, id);
	    	try {
	    		stmt.executeInsert();
	    		DatabaseHandler.commit();
	    	}  catch (SQLException e) {
	    		// The error is logged and rethrown so the outer catch rolls back the transaction.
	    		TKLogger.logMsg("Error: Unable to delete " + tableName, TKLogger.kTRACEERRORS);
	    		throw e;
	    	}
        } catch (Throwable t) {
            DatabaseHandler.rollback();
        } finally {
            DatabaseHandler.unlockDB();
        }
    }

    /**
     * Used only to describe the failing element in the log when saving a list.
     */
    protected abstract String getElementString(T element);
}
