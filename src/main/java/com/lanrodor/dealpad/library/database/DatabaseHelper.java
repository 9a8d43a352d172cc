/*
 * Opens the shared dealpad.db file and owns its schema: onCreate runs the create statements of the
 * three table helpers, and onUpgrade drops those three tables and rebuilds them, losing their
 * rows. Every table helper extends this class, so whichever one opens the file first creates all
 * three tables.
 */
package com.lanrodor.dealpad.library.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

  private static final String DATABASE_NAME = "dealpad.db";
  private static final int DATABASE_VERSION = 1;

  public DatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    database.execSQL(DealDBHelper.CREATE_BOOKMARKED_DEALS_TABLE);
    database.execSQL(WatchListDBHelper.createTable);
    database.execSQL(WatchedMatchesDealDBHelper.CREATE_WATCHED_MATCHED_DEALS_TABLE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.w(DatabaseHelper.class.getName(), "Upgrading database from version "
        + oldVersion + " to " + newVersion
        + ", which will destroy all old data");
    db.execSQL("DROP TABLE IF EXISTS " + DealDBHelper.TABLE_BOOKMARKED_DEALS);
    db.execSQL("DROP TABLE IF EXISTS " + WatchListDBHelper.TABLE_NAME);
    db.execSQL("DROP TABLE IF EXISTS "
        + WatchedMatchesDealDBHelper.TABLE_WATCHED_MATCHED_DEALS);
    // Recreating after the drops brings back empty tables with the current schema.
    onCreate(db);
  }

}
