/*
 * Describes one typed table column: its name, its PRIMARY KEY and NOT NULL flags, and how to bind
 * and read its values. bind handles null itself and hands other values to the subclass's
 * typedBind. toDBCreateString turns the column into its CREATE TABLE fragment using the subclass's
 * SQL type and default.
 */
package com.teldafen.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.EnumSet;

public abstract class DBField<T> {

    protected String mName;

    public DBField(String name) {
        mName = name;
    }

    protected boolean mIsPrimaryKey = false;

    public DBField(String name, EnumSet<Constraint> constraints) {
        mName = name;
        // Each constraint in the set only switches its flag on; flags not named keep their false
        // default.
        for (Constraint s : constraints) {
            switch (s) {
                case PRIMARY_KEY: mIsPrimaryKey = true; break;
                case NOT_NULL: mIsNotNull = true; break;
                default : break;
            }
        }
    }

    public void setPrimaryKey(boolean isPrimaryKey) {
        mIsPrimaryKey = isPrimaryKey;
    }

    protected boolean mIsNotNull = false;

    public void setNotNull(boolean isNotNull) {
        mIsNotNull = isNotNull;
    }

    public enum Constraint {
        NOT_NULL, PRIMARY_KEY
    }

    public String getName() { return mName; }

    @SuppressWarnings("unchecked")
    public void bind(SQLiteStatement stmt, Object wrappedValue, int index) {
        if (wrappedValue == null) {
            Log.d(LOG, "Binding " + mName + " to null");
            stmt.bindNull(index);
        } else {
            try {
                Log.d(LOG, "Binding " + mName + " of type " + getType() + " to " + wrappedValue);
                typedBind(stmt, (T) wrappedValue, index);
            } catch (ClassCastException cce) {
                throw new IllegalArgumentException("Error while binding field " + mName + ": Could not parse value(" + wrappedValue + " of type " + wrappedValue.getClass()  + ") into type " + getType(), cce);
            }
        }
    }

    protected abstract void typedBind(SQLiteStatement stmt, T typedValue, int index);

    public abstract T extractValue(Cursor c, int columnIndex);

    public abstract String getType();

    /**
     * For example, a primary-key INTEGER column "id" yields "id INTEGER PRIMARY KEY", and a NOT
     * NULL BOOLEAN "done" yields "done BOOLEAN NOT NULL DEFAULT 0".
     */
    public String toDBCreateString() {
        String res = mName + " " + getType();
        if (mIsPrimaryKey) {
            res += " PRIMARY KEY";
        }
        if (mIsNotNull)  {
            // NOT NULL is always paired with the subclass default, which lets such columns be
            // added by ALTER TABLE to tables that already have rows.
            res += " NOT NULL DEFAULT " + getDefault();
        }
        return res;
    }

    public abstract String getDefault();

    public static final String LOG = DBField.class.getSimpleName();

}
