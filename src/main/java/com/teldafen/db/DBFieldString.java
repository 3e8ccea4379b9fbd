package com.teldafen.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.EnumSet;

/**
 * A TEXT column written with bindString and read back with getString.
 */
public class DBFieldString extends DBField<String> {

    public DBFieldString(String name) {
        super(name);
    }

    public DBFieldString(String name, EnumSet<DBField.Constraint> constraints) {
        super(name, constraints);
    }

    /**
     * Null never reaches this method because bind() handles it first.
     */
    @Override
    protected void typedBind(SQLiteStatement stmt, String typedValue, int index) {
        stmt.bindString(index, typedValue);
    }

    @Override
    public String extractValue(Cursor c, int i) {
        return c.getString(i);
    }

    @Override
    public String getType() {
        return "TEXT";
    }

    /**
     * The default applies only when NOT NULL is set: the empty SQL string literal.
     */
    @Override
    public String getDefault() {
        return "''";
    }
}
