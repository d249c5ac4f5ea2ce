/*
 * Creates and opens ManifestEntry.db, a separate database file from the detail one, holding one
 * row per manifest file; SQLiteOpenHelper runs onCreate when the file is first opened, and the
 * empty onUpgrade never changes the table.
 */
package com.drasara.tswrapper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database that holds the manifest_entry table
 */
public class ManifestEntryDbHelper extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 1;

    public static final String DATABASE_NAME = "ManifestEntry.db";

    /**
     * bundle_keys keeps the entry's key string as text, such as "initial,extra" in the tests,
     * while last_updated and size are integers.
     */
    private static final String SQL_CREATE_ENTRIES =
        "CREATE TABLE manifest_entry (" +
            "_id INTEGER PRIMARY KEY," +
            "name TEXT," +
            "bundle_keys TEXT," +
            "last_updated_ISO TEXT," +
            "last_updated INTEGER," +
            "md5 TEXT," +
            "size INTEGER)";

    public ManifestEntryDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
