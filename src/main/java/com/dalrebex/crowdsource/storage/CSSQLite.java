/*
 * Creates the SQLite table of the crowdsourcing message store; Android's SQLiteOpenHelper calls
 * onCreate for a new database file and onUpgrade when the constructor's version exceeds the stored
 * one.
 */
package com.dalrebex.crowdsource.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the table of {@link CSDatabase}
 */
public class CSSQLite extends SQLiteOpenHelper {

    public CSSQLite(Context context, String name, CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CSDatabase.createDBQuery);
    }

    /**
     * The stored entries are dropped with the old table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + CSDatabase.TABLE_CSDATA + ";");
        // Recreating with the same query leaves an empty table at the new version.
        onCreate(db);
    }
}
