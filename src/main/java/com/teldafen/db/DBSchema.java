/*
 * Holds tables in the order they were added and runs creation or upgrade on each in that order.
 */
package com.teldafen.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DBSchema {

    private ArrayList<DBTable> mDbTables = new ArrayList<DBTable>();

    /**
     * The same target version is passed unchanged to every table, each deciding what it needs to
     * do.
     */
    public void upgradeFromPrevious(SQLiteDatabase db, int to) {
        for (DBTable table : mDbTables) {
            table.upgradeFromPrevious(db, to);
        }
    }

    public void addTable(DBTable n) {
        mDbTables.add(n);
    }

    public void create(SQLiteDatabase db) {
        for (DBTable table : mDbTables) {
            table.createTable(db);
        }
    }
}
