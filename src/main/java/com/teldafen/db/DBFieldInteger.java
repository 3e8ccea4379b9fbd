/*
 * Maps a Java Integer onto an INTEGER column, binding it as a long and reading it back as an int,
 * with 0 as the default.
 */
package com.teldafen.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.EnumSet;

public class DBFieldInteger extends DBField<Integer> {

    public DBFieldInteger(String name) {
        super(name);
    }

    public DBFieldInteger(String name, EnumSet<DBField.Constraint> constraints) {
        super(name, constraints);
    }

    @Override
    protected void typedBind(SQLiteStatement stmt, Integer typedValue, int index) {
        // The Integer is unboxed and widened to long for SQLite; null is handled earlier by
        // DBField.bind.
        stmt.bindLong(index, typedValue);
    }

    @Override
    public Integer extractValue(Cursor c, int i) {
        // Values are read back through getInt, so the Java side stays int even though binding used
        // a long.
        return c.getInt(i);
    }

    @Override
    public String getType() {
        return "INTEGER";
    }

    @Override
    public String getDefault() {
        return String.valueOf(0);
    }
}
