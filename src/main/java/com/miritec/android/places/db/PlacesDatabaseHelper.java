/*
 * Creates and upgrades a local SQLite database holding one alert table.
 */
package com.miritec.android.places.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PlacesDatabaseHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this with the file's stored version, and an older file goes
     * through onUpgrade when opened.
     */
    private static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "places.db";

    public PlacesDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        // ON CONFLICT REPLACE means inserting an existing circle, member and place triple deletes
        // the old row and stores the new one rather than failing.
        db.execSQL("CREATE TABLE alert (_id INTEGER PRIMARY KEY, circle_id TEXT NOT NULL, member_id TEXT NOT NULL, place_id TEXT NOT NULL, place_name TEXT NOT NULL, place_type INTEGER, arrives INTEGER NOT NULL, leaves INTEGER NOT NULL, dirty INTEGER NOT NULL DEFAULT 0, UNIQUE(circle_id, member_id, place_id) ON CONFLICT REPLACE)");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Add the place_type column to the alert table
        if (oldVersion == 1) {
            // Fresh installs already get place_type from onCreate, so only version 1 needs the
            // column added.
            db.execSQL("ALTER TABLE alert ADD COLUMN place_type INTEGER");
        }
    }

}
