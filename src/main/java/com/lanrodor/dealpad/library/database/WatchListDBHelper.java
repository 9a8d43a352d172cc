package com.lanrodor.dealpad.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lanrodor.dealpad.library.WatchItem;

import java.util.ArrayList;

/**
 * 
 * Handles storage of items on a users watch list.
 * 
 * 
 * 
 */
public class WatchListDBHelper extends DatabaseHelper {

  public static final String TABLE_NAME = "watch_items";
  public static final String COLUMN_ID = "_id";
  public static final String colforum = "_forum";
  public static final String colphrase = "_phrase";
  public static final String colcategory = "_category";
  public static final String COLUMN_MAX_PRICE = "max_price";
  public static final String COLUMN_MIN_PRICE = "min_price";
  public static final String COLUMN_MIN_HEAT = "_heat";

  public static final String COLUMN_IS_ACTIVE = "_isactive";

  /**
   * Forum, phrase and category are required. The price and heat limits and the active flag may be
   * null.
   */
  public static final String createTable =
      "CREATE TABLE " + TABLE_NAME + " ( " + COLUMN_ID
          + " INTEGER PRIMARY KEY AUTOINCREMENT, " + colforum + " TEXT NOT NULL, " + colphrase
          + " TEXT NOT NULL, " + colcategory + " TEXT NOT NULL, " + COLUMN_MAX_PRICE
          + " INTEGER, " + COLUMN_MIN_PRICE + " INTEGER, " + COLUMN_MIN_HEAT + " INTEGER, "
          + COLUMN_IS_ACTIVE + " INTEGER)";

  public WatchListDBHelper(Context context) {
    super(context);

  }

  /**
   * Copies the new row id onto the item and returns it. SQLiteDatabase.insert returns -1 when the
   * row could not be added, so the item then holds -1.
   */
  public long addWatchItem(WatchItem w) {
    // create ContentValues to add key "column"/value
    ContentValues values = new ContentValues();
    values.put(colforum, w.getForum());
    values.put(colphrase, w.getPhrase());
    values.put(colcategory, w.getCategory());
    values.put(COLUMN_MAX_PRICE, w.getMaxPrice());
    values.put(COLUMN_MIN_PRICE, w.getMinPrice());
    values.put(COLUMN_MIN_HEAT, w.getMinHeat());
    values.put(COLUMN_IS_ACTIVE, w.intIsActive());

    // insert
    SQLiteDatabase db = this.getWritableDatabase();
    long dbID = db.insert(TABLE_NAME, colforum, values); // keys = column names, values = column values
    w.setDbID(dbID);
    Log.d("Database add", w.toString());
    db.close();

    return w.getDbID();
  }
  
  /**
   * The row is chosen by w.getDbID(), so w must come from addWatchItem or getWatchList. The active
   * flag is stored as 1 or 0, as setActive does. Only the row changes: w keeps its old field
   * values.
   */
  public void updateWatchItem(WatchItem w, String phrase, String forum, String category, int minPrice, int maxPrice,
      int minHeat, boolean isActive) {

    Log.d("Database updating", phrase);
    
    ContentValues values = new ContentValues();
    values.put(colforum, forum);
    values.put(colphrase, phrase);
    values.put(colcategory, category);
    values.put(COLUMN_MAX_PRICE, maxPrice);
    values.put(COLUMN_MIN_PRICE, minPrice);
    values.put(COLUMN_MIN_HEAT, minHeat);
    values.put(COLUMN_IS_ACTIVE, isActive ? 1 : 0);
    
    SQLiteDatabase db = this.getWritableDatabase();
    
    db.update(TABLE_NAME, values,
        COLUMN_ID + "=" + w.getDbID(), null);
    
    Log.d("Database updated", phrase);
    db.close();
  }

  public ArrayList<WatchItem> getWatchList() {
    // get reference to readable DB
    SQLiteDatabase db = this.getReadableDatabase();

    // build query
    Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
    // Ensure the cursor is at the first position if there are any results
    if (cursor.getCount() > 0) {
      cursor.moveToFirst();
    }

    ArrayList<WatchItem> list = new ArrayList<WatchItem>(cursor.getCount());

    // Iterate over the cursor pulling each watch entry into a watch item and
    // then adding it to the list
    for (int i = 0; i < cursor.getCount(); i++) {
      // The constructor takes forum, category, phrase, active, min price, max price, min heat.
      // This is not the table's column order, so keep the two in step.
      WatchItem wi =
          new WatchItem(cursor.getString(cursor.getColumnIndex(colforum)),
              cursor.getString(cursor.getColumnIndex(colcategory)),
              cursor.getString(cursor.getColumnIndex(colphrase)),
              cursor.getLong(cursor.getColumnIndex(COLUMN_IS_ACTIVE)),
              cursor.getLong(cursor.getColumnIndex(COLUMN_MIN_PRICE)),
              cursor.getLong(cursor.getColumnIndex(COLUMN_MAX_PRICE)),
              cursor.getLong(cursor.getColumnIndex(COLUMN_MIN_HEAT))
              );
      // The id is not a constructor argument. Without it, update, delete, isActive and setActive
      // cannot find the row.
      wi.setDbID(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
      list.add(wi);
      // Move to the next entry in the db
      cursor.moveToNext();
    }

    // close the db connection
    cursor.close();
    db.close();
    return list;
  }

  /**
   * Deletes only the watch_items row with this id; an unknown id changes nothing.
   */
  public void deleteWatchItem(long wid) {
    // get reference to writable DB
    SQLiteDatabase db = this.getWritableDatabase();

    String q = "DELETE FROM " + TABLE_NAME + " WHERE " + COLUMN_ID + "=" + wid;
    // delete
    db.execSQL(q);
    Log.d("deleteDB", q);

    db.close();
  }

  /**
   * Reads the flag from the database, not from the item. Gives false when no row has this id.
   */
  public boolean isActive(WatchItem wi) {
    SQLiteDatabase db = this.getReadableDatabase();
    Cursor cursor =
        db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE "
            + COLUMN_IS_ACTIVE + "= " + 1 + " AND " + COLUMN_ID + "="
            + wi.getDbID(), null);

    boolean isActive = cursor.getCount() > 0;
    cursor.close();
    db.close();
    return isActive;
  }

  public void setActive(WatchItem wi, boolean active) {
    // Stored as 1 or 0; isActive tests for 1.
    long act = active ? 1 : 0;

    // Get a reference to the DB so we can mutate it
    SQLiteDatabase db = this.getWritableDatabase();
    // Build query to update the active flag in the db
    String q =
        "UPDATE " + TABLE_NAME + " SET " + COLUMN_IS_ACTIVE + "=" + act
            + " WHERE " + COLUMN_ID + "=" + wi.getDbID();
    db.execSQL(q);
    db.close();
  }

}
