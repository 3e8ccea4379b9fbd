/*
 * Writes a text dump of the database for debugging. exportData reads the table names from
 * sqlite_master in name order and hands each to exportTable, which writes a header with the row
 * count, the column names and then one joined line per row into the shared PrintWriter. The tables
 * cursor and the writer are closed in the finally block, and an IOException while creating or
 * opening the file is logged, not thrown. A toast shows the path once every table is written.
 */
package com.teldafen.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import com.teldafen.models.TKConstants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Debug tool: writes every table of the database, as text, to
 * DOCS_FOLDER/TeldaFen/database_export.txt.
 */
public class DatabaseAssistant {

	private static final String LOG = DatabaseAssistant.class.getSimpleName();

	private final Context ctx;
	private final SQLiteDatabase db;

	public DatabaseAssistant(Context ctx, SQLiteDatabase db) {
		this.ctx = ctx;
		this.db = db;
	}

	/**
	 * One section per table: its name, the column names, then one line per row. Values are
	 * separated by ';' and blobs are written as their length.
	 */
	public void exportData() {
		File file = new File(TKConstants.DOCS_FOLDER + "/TeldaFen/database_export.txt");
		PrintWriter out = null;
		Cursor tables = null;
		try {
			FileHelper.ensureFileCreation(file);
			out = new PrintWriter(new FileWriter(file));
			// Filtering on type 'table' leaves views, indexes and triggers out, and ordering by
			// name keeps the table order the same between exports.
			tables = db.query("sqlite_master", new String[] {"name"}, "type = ?", new String[] {"table"}, null, null, "name");
			while (tables.moveToNext()) {
				// Every table shares the one writer, so sections follow each other in the single
				// file.
				exportTable(tables.getString(0), out);
			}
			Log.i(LOG, "Database exported to " + file);
			Toast.makeText(ctx, file.getPath(), Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Log.e(LOG, "Could not export the database", e);
		} finally {
			if (tables != null) tables.close();
			// Closing the PrintWriter flushes its buffered text to the file. PrintWriter's println
			// reports no IOException, so only creating or opening the file can reach the catch
			// above.
			if (out != null) out.close();
		}
	}

	private void exportTable(String table, PrintWriter out) {
		Cursor c = db.query(table, null, null, null, null, null, null);
		try {
			out.println("== " + table + " (" + c.getCount() + " rows)");
			out.println(join(c.getColumnNames()));
			// One array serves every row, since each row overwrites all of its slots.
			String[] values = new String[c.getColumnCount()];
			while (c.moveToNext()) {
				for (int i = 0; i < values.length; i++) {
					// A blob cell becomes its byte count, so a 3-byte blob prints "<blob 3
					// bytes>". A NULL cell gives null from getString, which join prints as "null".
					values[i] = c.getType(i) == Cursor.FIELD_TYPE_BLOB ? "<blob " + c.getBlob(i).length + " bytes>" : c.getString(i);
				}
				out.println(join(values));
			}
			out.println();
		} finally {
			c.close();
		}
	}

	private static String join(String[] values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			// The separator goes only between values: {"a","b"} gives "a;b", and an empty array
			// gives an empty line.
			if (i > 0) sb.append(';');
			sb.append(values[i]);
		}
		return sb.toString();
	}
}
