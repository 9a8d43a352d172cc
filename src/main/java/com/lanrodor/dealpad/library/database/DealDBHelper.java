/*
 * Stores bookmarked deals in their own table of dealpad.db and reads them back. addDeal writes
 * each Deal field into a column, and getDeals rebuilds Deal objects from every row. removeDeal and
 * isBookmarked find rows by an exact title match, so the title works as the bookmark key. Each
 * method gets its own database handle from the inherited helper, and the read and delete methods
 * close it when done.
 */
package com.lanrodor.dealpad.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lanrodor.dealpad.library.Deal;

import java.util.ArrayList;

/**
 * 
 * Handles bookmarking of deals through a sqlite DB
 * 
 * 
 */
public class DealDBHelper extends DatabaseHelper {

  public static final String TABLE_BOOKMARKED_DEALS = "bookmarked_deals";

  // Table column names
  public static final String COLUMN_ID = "_id";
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
  public static final String COLUMN_POSTED_DATE = "poated_date";
  public static final String COLUMN_EXPIRED = "expired";

  // Database creation sql statement
  public static final String CREATE_BOOKMARKED_DEALS_TABLE =
      "create table " + TABLE_BOOKMARKED_DEALS + "( " 
          + COLUMN_ID + " integer primary key autoincrement, " 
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
          + COLUMN_EXPIRED + " integer)";

  public DealDBHelper(Context context) {
    super(context);
  }

  /**
   * The title must not be null, as its column is declared not null; the other fields may be null.
   * Nothing here checks for an existing row with the same title, so bookmarking a deal twice gives
   * two rows.
   */
  public void addDeal(Deal d) {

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
    // SQLite has no boolean type, so expired is stored as 1 or 0, and getDeals turns it back with
    // == 1.
    values.put(COLUMN_EXPIRED, d.isExpired() ? 1 : 0);

    // insert
    this.getWritableDatabase().insert(TABLE_BOOKMARKED_DEALS, COLUMN_TITLE,
        values);
    Log.d("Database add", d.toString());
  }

  /**
   * Returns a new list with one Deal per row, and an empty table gives an empty list. The query
   * has no ORDER BY, so the row order is whatever SQLite returns.
   */
  public ArrayList<Deal> getDeals() {

    SQLiteDatabase db = this.getReadableDatabase();

    // build query
    Cursor cursor =
        db.rawQuery("SELECT * FROM " + TABLE_BOOKMARKED_DEALS, null);
    cursor.moveToFirst();
    // Ensure the cursor is at the first position if there are any results
    if (cursor.getCount() > 0) {
      cursor.moveToFirst();
    }

    ArrayList<Deal> list = new ArrayList<Deal>(cursor.getCount());

    // Iterate over the cursor pulling each deal entry into a deal object and
    // then adding it to the list
    for (int i = 0; i < cursor.getCount(); i++) {
      // Columns are found by name, so their order in the table does not matter, but the arguments
      // must follow the Deal constructor's order.
      Deal d = new Deal(
          cursor.getString(cursor.getColumnIndex(DealDBHelper.COLUMN_TITLE)),
          cursor.getString(cursor
              .getColumnIndex(DealDBHelper.COLUMN_DESCRIPTION)),
          cursor.getString(cursor.getColumnIndex(DealDBHelper.COLUMN_AMOUNT)),
          cursor.getString(cursor.getColumnIndex(DealDBHelper.COLUMN_RETAILER)),
          // URL
          cursor.getString(cursor
              .getColumnIndex(DealDBHelper.COLUMN_THUMBNAIL_URL)),
          cursor.getString(cursor
              .getColumnIndex(DealDBHelper.COLUMN_LARGE_IMAGE_URL)),
          cursor.getString(cursor.getColumnIndex(DealDBHelper.COLUMN_DEAL_URL)),
          cursor.getString(cursor.getColumnIndex(DealDBHelper.COLUMN_DEEPLINK)),
          // Stats
          cursor.getString(cursor.getColumnIndex(DealDBHelper.COLUMN_HEAT)),
          cursor.getString(cursor.getColumnIndex(DealDBHelper.COLUMN_POSTER)),
          cursor.getString(cursor
              .getColumnIndex(DealDBHelper.COLUMN_POSTED_DATE)),
          cursor.getInt(cursor.getColumnIndex(DealDBHelper.COLUMN_EXPIRED)) == 1);
      list.add(d);
      // Advancing after each row keeps the cursor in step with i; after the last row the cursor
      // moves past the end, and the loop bound stops before any read there.
      cursor.moveToNext();
    }

    // close the db connection
    cursor.close();
    db.close();
    return list;
  }

  /**
   * Removes a deal from the DB
   * 
   * @param d
   */
  public void removeDeal(Deal d) {
    // db delete deal by title
    SQLiteDatabase db = this.getWritableDatabase();
    // sqlEscapeString wraps the title in single quotes and doubles any quote inside it, so a title
    // such as It's becomes 'It''s' and stays one literal. Every row with that title is deleted, so
    // duplicate bookmarks go together.
    db.execSQL("DELETE FROM " + TABLE_BOOKMARKED_DEALS + " WHERE "
        + DealDBHelper.COLUMN_TITLE + "=" + DatabaseUtils.sqlEscapeString(d.getTitle()));
    db.close();
  }

  public boolean isBookmarked(Deal d) {
    SQLiteDatabase db = this.getReadableDatabase();
    Cursor cursor =
        db.rawQuery("SELECT * FROM " + TABLE_BOOKMARKED_DEALS + " WHERE "
            + DealDBHelper.COLUMN_TITLE + "=" + DatabaseUtils.sqlEscapeString(d.getTitle()), null);

    // A deal counts as bookmarked when at least one row shares its title; no other field is
    // compared.
    boolean isBookmarked = cursor.getCount() > 0;
    cursor.close();
    db.close();
    return isBookmarked;
  }

}
