/*
 * Maps a Java Boolean onto a BOOLEAN column stored as the number 1 or 0, with 0 as the default.
 */
package com.teldafen.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.EnumSet;

public class DBFieldBoolean extends DBField<Boolean> {

    public DBFieldBoolean(String name) {
        super(name);
    }

    public DBFieldBoolean(String name, EnumSet<DBField.Constraint> constraints) {
        super(name, constraints);
    }

    @Override
    protected void typedBind(SQLiteStatement stmt, Boolean typedValue, int index) {
        // true is written as 1 and false as 0; null never reaches here because DBField.bind binds
        // null itself.
        stmt.bindDouble(index, typedValue ? 1 : 0);
    }

    @Override
    public Boolean extractValue(Cursor c, int i) {
        // Only exactly 1 reads back as true; any other stored number, such as 2, reads as false.
        return c.getInt(i) == 1;
    }

    @Override
    public String getType() {
        return "BOOLEAN";
    }

    @Override
    public String getDefault() {
        return String.valueOf(0);
    }
}
