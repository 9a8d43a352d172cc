/*
 * Shows the user's watch items from the database in a list, and opens a WatchListAddDialog either
 * to edit a tapped item or to add a new one from the action bar menu. onCreate loads the rows once
 * through WatchListDBHelper into the static watchItemArray and wraps that list in the static
 * watchListAdapter. Both fields are public static, so other code can reach the same list and
 * adapter, and onResume asks the adapter to redraw whatever the list holds at that moment.
 */
package com.lanrodor.dealpad.library;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanrodor.dealpad.library.database.WatchListDBHelper;
import com.lanrodor.dealpad.library.layouts.WatchListAdapter;
import com.lanrodor.dealpad.library.layouts.WatchListAddDialog;

import java.util.ArrayList;

/**
 * This activity allows the user to add or edit a WatchItem. It also
 * displays a list of WatchItems to allow the user to choose one.
 */
public class WatchListActivity extends SherlockListActivity {

  private ListView listView;

  /**
   * Set in onCreate, so it is null until this activity has been created at least once; onResume
   * relies on onCreate having run before it.
   */
  public static WatchListAdapter watchListAdapter;
  public static ArrayList<WatchItem> watchItemArray;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.watch_list_fragment);

    // Customize action bar to match app layout
    ActionBar ab = getSupportActionBar();
    ab.setTitle("Watch List");
    ab.setDisplayShowTitleEnabled(true);
    ab.setDisplayHomeAsUpEnabled(true);
    ab.setDisplayUseLogoEnabled(false);

    listView = getListView();

    WatchListDBHelper db = new WatchListDBHelper(this);

    // Get item list from the database
    watchItemArray = db.getWatchList();

    watchListAdapter = new WatchListAdapter(this, R.layout.watch_list_item,
        watchItemArray);

    listView.setAdapter(watchListAdapter);

  }

  @Override
  public void onResume() {
    super.onResume();
    watchListAdapter.notifyDataSetChanged();
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // launch edit watch item dialog
    final WatchListAddDialog dia = new WatchListAddDialog(this);
    dia.editDialog(watchListAdapter.getItem(position));
    dia.show();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.watch_list_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    int itemId = item.getItemId();
    // The home (up) button closes the activity and the add entry opens an empty dialog, and both
    // return true to mark the event handled; any other item goes to the superclass.
    if (itemId == android.R.id.home) {
      this.finish();
    } else if (itemId == R.id.menu_add_watch_item) {
      WatchListAddDialog dia = new WatchListAddDialog(WatchListActivity.this);
      dia.setTitle("Add new watch item");
      dia.show();
    } else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

}
