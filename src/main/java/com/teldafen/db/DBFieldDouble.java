/*
 * Maps a Java Double onto a DOUBLE column, binding and reading it as a floating-point value with 0
 * as the default.
 */
package com.teldafen.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.EnumSet;

public class DBFieldDouble extends DBField<Double> {

    public DBFieldDouble(String name) {
        super(name);
    }

    public DBFieldDouble(String name, EnumSet<DBField.Constraint> constraints) {
        super(name, constraints);
    }

    @Override
    protected void typedBind(SQLiteStatement stmt, Double typedValue, int index) {
        // The Double is unboxed for binding; null is handled earlier by DBField.bind and never
        // arrives here.
        stmt.bindDouble(index, typedValue);
    }

    @Override
    public Double extractValue(Cursor c, int i) {
        return c.getDouble(i);
    }

    @Override
    public String getType() {
        return "DOUBLE";
    }

    @Override
    public String getDefault() {
        // Supplies the DEFAULT used when this column is declared NOT NULL.
        return String.valueOf(0);
    }
}
