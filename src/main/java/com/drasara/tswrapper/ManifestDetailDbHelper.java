/*
 * Creates and opens ManifestDetail.db, whose one table keeps the base URL, version and
 * last-updated time of the saved manifest; SQLiteOpenHelper runs onCreate the first time the file
 * is opened for reading or writing.
 */
package com.drasara.tswrapper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database that holds the manifest_detail table
 */
public class ManifestDetailDbHelper extends SQLiteOpenHelper {

    /**
     * onUpgrade is empty, so raising this number would run it and still leave the existing table
     * unchanged.
     */
    public static final int DATABASE_VERSION = 1;

    public static final String DATABASE_NAME = "ManifestDetail.db";

    /**
     * _id INTEGER PRIMARY KEY makes _id the SQLite rowid, the column BaseColumns._ID names.
     */
    private static final String SQL_CREATE_DETAIL =
        "CREATE TABLE manifest_detail (" +
            "_id INTEGER PRIMARY KEY," +
            "base_url TEXT," +
            "manifest_version TEXT," +
            "last_updated_ISO TEXT," +
            "last_updated INTEGER)";

    public ManifestDetailDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_DETAIL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
