/*
 * Stores per-blog media metadata (picture size and resolution, audio and video length and size,
 * text size, and a delete flag) in one SQLite table keyed by the blog's abscissa, which is a REAL
 * primary key. Each method that reaches the database takes the DatabaseHandler lock and releases
 * it in a finally block. Writes go through prepared statements that are compiled on first use and
 * then kept by name in DatabaseHandler. saveObject and markObjectForDelete call ensureTableCreated
 * first, while loads and deletes return early when isTableCreated reports no table. Blogs are
 * flagged with markObjectForDelete, listed by blogsToDelete, and removed one at a time with
 * deleteObject or in bulk with removeAllMetadataBefore.
 */
package com.teldafen.models.DB;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.teldafen.db.DatabaseHandler;
import com.teldafen.models.TKLogger;
import com.teldafen.models.blog.TKBlogObject;
import com.zaldedor.library.ZaldeDor;

/**
 * Metadata Blog Manager to get the different metadata
 */

public class MetaDataBlogManager {
    static String tableName = "MetadataBlog";
    /**
     * Cached result of the table-existence check; it is only assigned inside isTableCreated while
     * still false, so once it becomes true it stays true and later checks skip the database.
     */
    static boolean tableCreated = false;

    private MetaDataBlogManager() {

    }

    public static boolean isTableCreated() {
        if (!tableCreated) {
            try {
                // If the lock cannot be taken the table is reported as missing, and callers such
                // as loadObject then return without reading.
                if (!DatabaseHandler.lockDB()) {
                    return false;
                }
                tableCreated = DatabaseHandler.tableExist(tableName);
                return tableCreated;

            } finally {
                DatabaseHandler.unlockDB();
            }
        }

        return tableCreated;
    }

    public static void ensureTableCreated() {
        try {
            if (!DatabaseHandler.lockDB()) {
                return;
            }
            // isTableCreated is entered while this method already holds the lock, so the lock is
            // taken a second time; this method never sets tableCreated itself, so the next
            // isTableCreated call re-checks the table and caches true.
            if (isTableCreated()) {
                return;
            }

            // abs is the REAL primary key, so each abscissa has at most one row; IF NOT EXISTS
            // keeps the statement harmless if the table appeared since the check.
            String sqlRequest = "CREATE TABLE IF NOT EXISTS "+tableName
                    + " (abs REAL PRIMARY KEY, pixSize INTEGER, pixWidth INTEGER, pixHeight INTEGER, audioLength INTEGER,"
                    + "audioSize INTEGER, videoLength INTEGER, videoSize INTEGER, textSize INTEGER,markForDelete BOOLEAN)";

            SQLiteStatement stmt = DatabaseHandler.prepareStatement(sqlRequest);
            // Only a full-disk error is caught and logged here; any other SQLiteException from the
            // CREATE propagates to the caller after the finally block unlocks.
            try {
                stmt.execute();
            } catch (SQLiteFullException e) {
                Log.e("SQL METADATABLOG", e.toString());
            }

        } finally {
            DatabaseHandler.unlockDB();
        }
    }


    /**
     * Save the abscissa, the sizes of the media and true if the blog is marked for deletion
     */
    public static void saveObject(TKBlogObject blogObject) {
        try {
            if (!DatabaseHandler.lockDB()) {
                return;
            }
            ensureTableCreated();

            // The prepared INSERT is kept under this name, so it is compiled on the first save and
            // reused by later saves.
            SQLiteStatement stmt = DatabaseHandler.getKeptStatement("SaveMetadataBlog_stmt");
            if (stmt == null) {
                // INSERT OR REPLACE means saving a blog whose abscissa already has a row
                // overwrites the whole row, including markForDelete.
                String sqlRequest = "INSERT OR REPLACE INTO " + tableName + " (abs,pixSize, pixWidth, pixHeight, audioLength, audioSize, videoLength, videoSize, textSize, markForDelete) " + "VALUES (?,?,?,?,?,?,?,?,?,?)";
                stmt = DatabaseHandler.prepareStatement(sqlRequest);
                DatabaseHandler.keepStatement(stmt, "SaveMetadataBlog_stmt");
            }
            // Bindings are cleared because the statement is shared between calls; all ten
            // parameters are then bound, with 0 for any missing media, e.g. a text-only blog gets
            // 0 in parameters 2 to 8 and its text size in parameter 9.
            stmt.clearBindings();
            stmt.bindDouble(1, blogObject.getAbscissa());
            // The flag is stored as 1 or 0, which blogsToDelete later matches with
            // markForDelete=1.
            stmt.bindLong(10, blogObject.isMarkedForDelete()?1:0);

            if (blogObject.hasPicture()) {
                stmt.bindLong(2, blogObject.getPicture().getPictureSize());
                stmt.bindLong(3, blogObject.getPicture().getResolution().width());
                stmt.bindLong(4, blogObject.getPicture().getResolution().height());
            } else {
                stmt.bindLong(2, 0);
                stmt.bindLong(3, 0);
                stmt.bindLong(4, 0);
            }

            if (blogObject.hasSound()) {
                stmt.bindLong(5, blogObject.getAudio().getLength());
                stmt.bindLong(6, blogObject.getAudio().getAudioSize());
            } else {
                stmt.bindLong(5, 0);
                stmt.bindLong(6, 0);
            }

            if (blogObject.hasVideo()) {
                stmt.bindLong(7, blogObject.getVideo().getLength());
                stmt.bindLong(8, blogObject.getVideo().getVideoSize());
            } else {
                stmt.bindLong(7, 0);
                stmt.bindLong(8, 0);
            }

            if (blogObject.hasText()) {
                stmt.bindLong(9, blogObject.getComment().getTextSize());
            } else {
                stmt.bindLong(9, 0);
            }

            // A failed insert is only logged; the caller gets no signal that the row was not
            // written.
            try {
                stmt.execute();
            } catch (SQLiteException e) {
                TKLogger.logMsg("Error: unable to record blog metadata in local DB", TKLogger.kTRACEERRORS);
            }

        } finally {
            DatabaseHandler.unlockDB();
        }
    }

    /**
     * Load the metadata
     */
    public static void loadObject(TKBlogObject blog) {
        Cursor cursor = null;
        try {
            // The null check comes after lockDB, so the finally block still unlocks for a null
            // blog.
            if (!DatabaseHandler.lockDB() || blog == null) {
                return;
            }
            if (!isTableCreated()) {
                return;
            }

            try {

                // The abscissa is written into the WHERE clause as text rather than bound as a
                // parameter; the cursor column indices 0 to 8 used below follow the order of this
                // array.
                cursor = DatabaseHandler.getDB().query(tableName, new String[]{
                        "pixSize",
                        "pixWidth",
                        "pixHeight",
                        "audioLength",
                        "audioSize",
                        "videoLength",
                        "videoSize",
                        "textSize",
                        "markForDelete"
                }, "abs == "+blog.getAbscissa(), null, null, null, null);

                // With no row for this abscissa the blog is left unchanged; otherwise only media
                // the blog already has are updated, e.g. a blog without video ignores columns 5
                // and 6.
                if (cursor.moveToFirst()) {
                    if (blog.hasPicture()) {
                        blog.getPicture().setPictureSize(cursor.getLong(0));
                        blog.getPicture().setResolution(cursor.getInt(1), cursor.getInt(2));
                    }
                    if (blog.hasVideo()) {
                        blog.getVideo().setLength(cursor.getInt(5));
                        blog.getVideo().size = cursor.getInt(6);
                    }

                    if (blog.hasText()) {
                        blog.getComment().size = cursor.getInt(7);
                    }

                    if (blog.hasSound()) {
                        blog.getAudio().setLength(cursor.getInt(3));
                        blog.getAudio().size = cursor.getLong(4);
                    }

                    // The flag is read as an int, so any positive stored value counts as marked.
                    blog.markForDelete(cursor.getInt(8) > 0, true);
                }
            } catch (SQLiteException e) {
                Log.e("METADTABLOG", "error unable to load blog metadata");
                TKLogger.logMsg("Error: unable to load blog metadata for abascissa: "+blog.getAbscissa(), TKLogger.kTRACEERRORS);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DatabaseHandler.unlockDB();
        }
    }

    public static void markObjectForDelete(TKBlogObject blog) {
        // A null blog returns before the lock is taken, so unlike loadObject no unlock runs
        // either.
        if (blog==null){
            return;
        }

        try {
            if (!DatabaseHandler.lockDB()) {
                return;
            }
            ensureTableCreated();

            SQLiteStatement stmt = DatabaseHandler.getKeptStatement("MarkForDeleteMetadataBlog_stmt");
            if (stmt == null) {
                // UPDATE changes nothing when no row exists for the abscissa, so the flag is
                // recorded only for blogs saved earlier with saveObject.
                String sqlRequest = "UPDATE " + tableName + " SET markForDelete=1 WHERE abs=?";
                stmt = DatabaseHandler.prepareStatement(sqlRequest);
                DatabaseHandler.keepStatement(stmt, "MarkForDeleteMetadataBlog_stmt");
            }
            stmt.clearBindings();
            stmt.bindDouble(1, blog.getAbscissa());

            try {
                stmt.execute();
            } catch (SQLiteException e) {
                Log.e("MetadataBlog", "error unable to markForDelete blog at abscissa"+blog.getAbscissa());
                TKLogger.logMsg("Error: Unable to markForDelete blog at abscissa: "+blog.getAbscissa(), TKLogger.kTRACEERRORS);
            }

        } finally {
            DatabaseHandler.unlockDB();
        }
    }

    public static void deleteObject(double abs) {
        try {
            if (!DatabaseHandler.lockDB()) {
                return;
            }
            // Without the table there is nothing to delete, so the table is not created here.
            if (!isTableCreated()) {
                return;
            }

            SQLiteStatement stmt = DatabaseHandler.getKeptStatement("DeleteMetadataBlog_stmt");
            if (stmt == null) {
                String sqlRequest = "DELETE FROM " + tableName + " WHERE abs=?";
                stmt = DatabaseHandler.prepareStatement(sqlRequest);
                DatabaseHandler.keepStatement(stmt, "DeleteMetadataBlog_stmt");
            }

            stmt.clearBindings();
            // The row is matched by equality of the bound double with the stored REAL key.
            stmt.bindDouble(1, abs);

            try {
                stmt.execute();
            } catch (SQLiteException e) {
                TKLogger.logMsg("Error: Unable to Delete blog metadata at abscissa: "+abs, TKLogger.kTRACEERRORS);
            }


        } finally {
            DatabaseHandler.unlockDB();
        }
    }


    /**
     * Returns an array of marked for delete blogs
     */
    public static double[] blogsToDelete() {
        // Stays null when the lock fails or the table does not exist; callers must tell that apart
        // from an empty array, which means no blog is marked.
        double[] res = null;
        try {
            if (!DatabaseHandler.lockDB()) {
                return res;
            }
            if (!isTableCreated()) {
                return res;
            }

            Cursor cursor = DatabaseHandler.getDB().query(tableName, new String[]{"abs"}, "markForDelete=1", null, null, null, null);
            // The array is sized from the row count up front and filled in cursor order, so for
            // three marked rows i runs 0, 1, 2.
            res = new double[cursor.getCount()];
            int i = 0;
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    res[i] = cursor.getDouble(0);
                    i++;
                    cursor.moveToNext();
                }
            }
            cursor.close();

        } finally {
            DatabaseHandler.unlockDB();
        }
        return res;
    }



    /**
     * Removes all metadata of Blogs stored before abscissa
     * @param abscissa abscissa limit
     */
    public static void removeAllMetadataBefore(double abscissa) {
        // Two abscissa readings bracket the purge so the log can report their difference scaled by
        // 1000.
        double timeStart = ZaldeDor.currentAbscissa();

        try {
            if (!DatabaseHandler.lockDB()) {
                return;
            }
            if (!isTableCreated()) {
                return;
            }

            SQLiteStatement stmt = DatabaseHandler.getKeptStatement("PurgeMetadataBlog_stmt");
            if (stmt == null) {
                // Strict less-than: a row whose abs equals the limit is kept, e.g. with limit
                // 100.0 a row at 99.5 is deleted and one at 100.0 stays.
                String sqlRequest = "DELETE FROM " + tableName + " WHERE abs < ?";
                stmt = DatabaseHandler.prepareStatement(sqlRequest);
                DatabaseHandler.keepStatement(stmt, "PurgeMetadataBlog_stmt");
            }

            stmt.clearBindings();
            stmt.bindDouble(1, abscissa);

            try {
                stmt.execute();
            } catch (SQLiteException e) {
                TKLogger.logMsg("Error: Unable to purge Blog Metadata: " + e.toString(), TKLogger.kTRACEERRORS);
            }


        } finally {
            DatabaseHandler.unlockDB();
        }

        double timeEnd = ZaldeDor.currentAbscissa();

        // Reached only when the purge ran, since an early return inside the try leaves the method
        // right after the finally block.
        TKLogger.logMsg("Remove all blogs metadata before "+abscissa+" time: "+(timeEnd-timeStart)*1000, TKLogger.kTRACEERRORS);
    }
}
