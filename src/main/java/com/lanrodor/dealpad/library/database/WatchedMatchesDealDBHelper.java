package com.lanrodor.dealpad.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lanrodor.dealpad.library.Deal;

import java.util.ArrayList;

/**
 * 
 * Stores deals matched by watch list items through a sqlite DB
 * 
 * 
 */
public class WatchedMatchesDealDBHelper extends DatabaseHelper {

  public static final String TABLE_WATCHED_MATCHED_DEALS =
      "watched_matched_deals";

  // Table column names
  public static final String COLUMN_ID = "_id";
  /**
   * Holds the watch_items _id of the watch entry that matched this deal.
   */
  public static final String COLUMN_WATCH_LIST_ID = "watch_list_id";

  // Dealpad data
  public static final String COLUMN_TITLE = "title";
  public static final String COLUMN_DESCRIPTION = "description";
  public static final String COLUMN_AMOUNT = "amount";
  public static final String COLUMN_RETAILER = "retailer";
  public static final String COLUMN_THUMBNAIL_URL = "thumbnail_url";
  public static final String COLUMN_LARGE_IMAGE_URL = "large_image_url";
  public static final String COLUMN_DEAL_URL = "deal_url";
  public static final String COLUMN_DEEPLINK = "deeplink";
  public static final String COLUMN_HEAT = "heat";
  public static final String COLUMN_POSTER = "poster";
  /**
   * Column names belong to each table. This table's posted-date name is separate from the
   * bookmarked deals table's.
   */
  public static final String COLUMN_POSTED_DATE = "posted_date";

  // Database creation sql statement
  public static final String CREATE_WATCHED_MATCHED_DEALS_TABLE =
      "create table " + TABLE_WATCHED_MATCHED_DEALS + "( "
          + COLUMN_ID + " integer primary key autoincrement, "
          + COLUMN_WATCH_LIST_ID + " integer, "
          + COLUMN_TITLE + " text not null, "
          + COLUMN_DESCRIPTION + " text, "
          + COLUMN_AMOUNT + " text, "
          + COLUMN_RETAILER + " text, "
          + COLUMN_THUMBNAIL_URL + " text, " 
          + COLUMN_LARGE_IMAGE_URL + " text, "
          + COLUMN_DEAL_URL + " text, " 
          + COLUMN_DEEPLINK + " text, " 
          + COLUMN_HEAT + " text, " 
          + COLUMN_POSTER + " text, "
          + COLUMN_POSTED_DATE + " text, "
          + "FOREIGN KEY (" + COLUMN_WATCH_LIST_ID + ") REFERENCES " 
          + WatchListDBHelper.TABLE_NAME + " ON DELETE CASCADE" + ")";

  public WatchedMatchesDealDBHelper(Context context) {
    super(context);
  }

  /**
   * A matched deal is identified by its title plus amount; the watch item id plays no part. The
   * values are bound as ? parameters, so no escaping is needed.
   */
  private boolean containsDeal(Deal d) {

    SQLiteDatabase db = this.getReadableDatabase();

    String q =
        "SELECT " + COLUMN_ID + " FROM " + TABLE_WATCHED_MATCHED_DEALS
            + " WHERE " + COLUMN_TITLE
            + "= ? AND "
            + COLUMN_AMOUNT + "= ?";

    // build query
    Cursor cursor =
        db.rawQuery(q,
            new String[] { d.getTitle(), d.getAmount() });

    boolean res = cursor.getCount() > 0;
    // close the db connection
    cursor.close();
    db.close();
    Log.d("Contains query", "contained? " + res);
    return res;
  }

  /**
   * Uses the same title-plus-amount key as containsDeal. Returns -1 when there is no match, and
   * the first row's id when there are several.
   */
  public int getDealID(Deal d) {
    SQLiteDatabase db = this.getReadableDatabase();

    String q =
        "SELECT " + COLUMN_ID + " FROM " + TABLE_WATCHED_MATCHED_DEALS
            + " WHERE " + COLUMN_TITLE
            + "= ? AND "
            + COLUMN_AMOUNT + "= ?";

    // build query
    Cursor cursor =
        db.rawQuery(q,
            new String[] { d.getTitle(), d.getAmount() });

    cursor.moveToFirst();
    // -1 signifies no ID found
    int id = -1;
    if (cursor.getCount() > 0) {
      // Use the ID of the first result, it should only be 1 but just to be
      // sure
      id = cursor.getInt(0);
    }

    cursor.close();
    db.close();
    return id;
  }

  /**
   * Returns false without writing when a row with the same title and amount already exists. A deal
   * matched by a second watch item therefore stays linked to the first. Otherwise it returns true
   * after the insert call.
   */
  public boolean addMatchedDeal(Deal d, long watchListItemID) {
    // Check if the deals already exists
    if (containsDeal(d)) {
      return false;
    }

    // create ContentValues to add key "column"/value
    ContentValues values = new ContentValues();
    values.put(COLUMN_TITLE, d.getTitle());
    values.put(COLUMN_DESCRIPTION, d.getDescription());
    values.put(COLUMN_AMOUNT, d.getAmount());
    values.put(COLUMN_RETAILER, d.getRetailer());

    values.put(COLUMN_THUMBNAIL_URL, d.getThumbnailUrl());
    values.put(COLUMN_LARGE_IMAGE_URL, d.getLargeImageUrl());
    values.put(COLUMN_DEAL_URL, d.getDealUrl());

    values.put(COLUMN_DEEPLINK, d.getDeeplink());
    values.put(COLUMN_HEAT, d.getHeat());
    values.put(COLUMN_POSTER, d.getPoster());

    values.put(COLUMN_POSTED_DATE, d.getPostedDate());

    // Link this matched deal to a watch list entry
    values.put(COLUMN_WATCH_LIST_ID, watchListItemID);

    // insert
    SQLiteDatabase db = this.getWritableDatabase();
    db.insert(TABLE_WATCHED_MATCHED_DEALS,
        COLUMN_TITLE,
        values);
    Log.d("Database add", d.toString());
    db.close();

    return true;
  }

  /**
   * Returns the matched deals for all watch items together. The watch_list_id column is not read
   * back, so the link is dropped here.
   */
  public ArrayList<Deal> getMatchedDeals() {

    SQLiteDatabase db = this.getReadableDatabase();

    // build query
    Cursor cursor =
        db.rawQuery("SELECT * FROM " + TABLE_WATCHED_MATCHED_DEALS, null);
    cursor.moveToFirst();
    // Ensure the cursor is at the first position if there are any results
    if (cursor.getCount() > 0) {
      cursor.moveToFirst();
    }

    ArrayList<Deal> list = new ArrayList<Deal>(cursor.getCount());

    // Iterate over the cursor pulling each deal entry into a deal object and
    // then adding it to the list
    for (int i = 0; i < cursor.getCount(); i++) {
      // The column values follow the constructor's order; stored matches are not expired.
      Deal d = new Deal(
          cursor.getString(cursor
              .getColumnIndex(WatchedMatchesDealDBHelper.COLUMN_TITLE)),
          cursor.getString(cursor
              .getColumnIndex(WatchedMatchesDealDBHelper.COLUMN_DESCRIPTION)),
          cursor.getString(cursor
              .getColumnIndex(WatchedMatchesDealDBHelper.COLUMN_AMOUNT)),
          cursor.getString(cursor
              .getColumnIndex(WatchedMatchesDealDBHelper.COLUMN_RETAILER)),
          // URL
          cursor.getString(cursor
              .getColumnIndex(WatchedMatchesDealDBHelper.COLUMN_THUMBNAIL_URL)),
          cursor.getString(cursor
              .getColumnIndex(WatchedMatchesDealDBHelper.COLUMN_LARGE_IMAGE_URL)),
          cursor.getString(cursor
              .getColumnIndex(WatchedMatchesDealDBHelper.COLUMN_DEAL_URL)),
          cursor.getString(cursor
              .getColumnIndex(WatchedMatchesDealDBHelper.COLUMN_DEEPLINK)),
          // Stats
          cursor.getString(cursor
              .getColumnIndex(WatchedMatchesDealDBHelper.COLUMN_HEAT)),
          cursor.getString(cursor
              .getColumnIndex(WatchedMatchesDealDBHelper.COLUMN_POSTER)),
          cursor.getString(cursor
              .getColumnIndex(WatchedMatchesDealDBHelper.COLUMN_POSTED_DATE)), false);
      list.add(d);
      cursor.moveToNext();
    }

    // close the db connection
    cursor.close();
    db.close();
    return list;
  }

  /**
   * Removes a matched deal from the DB
   * 
   * @param d
   */
  public void removeMatchedDeal(Deal d) {
    // Remove this matched deal
    SQLiteDatabase db = this.getWritableDatabase();

    // Deletes every row sharing this title and amount, the same key that containsDeal and
    // getDealID use.
    String q =
        "DELETE FROM " + TABLE_WATCHED_MATCHED_DEALS + " WHERE " + COLUMN_TITLE + "= ? AND "
            + COLUMN_AMOUNT + "= ?";

    db.execSQL(q, new String[] { d.getTitle(), d.getAmount() });

    db.close();
  }
}
