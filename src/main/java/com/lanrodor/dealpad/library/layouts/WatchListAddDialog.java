/*
 * Creates, edits and deletes a watch item stored through WatchListDBHelper. By default the dialog
 * validates its form and inserts a new item. editDialog switches it to edit mode: it fills the
 * fields from an existing item, shows the delete button and rebinds the submit button to an
 * update. Every successful insert, update or delete reloads the whole watch list from the database
 * into WatchListActivity's static array and adapter, then dismisses the dialog.
 */
package com.lanrodor.dealpad.library.layouts;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.lanrodor.dealpad.library.R;
import com.lanrodor.dealpad.library.WatchItem;
import com.lanrodor.dealpad.library.WatchListActivity;
import com.lanrodor.dealpad.library.database.WatchListDBHelper;

public class WatchListAddDialog extends Dialog {

	private Spinner categorySpin;
	private Spinner forumSpin;
	private EditText searchTermEditText;
	private EditText maxPriceEditText;
	private EditText minPriceEditText;
	private EditText minHeatEditText;
	private CheckBox isActiveBox;
	private Button deleteBtn;
	private Button submitBtn;
	/**
	 * Database id of the item being edited. editDialog sets it and delete uses it; until then it
	 * holds the long default of 0.
	 */
	private long wid;
	boolean editMode = false;

	public WatchListAddDialog(Context context) {
		super(context);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.watch_list_add_dialog);
		searchTermEditText = ((EditText) findViewById(R.id.watch_list_dialog_search_term));
		maxPriceEditText = ((EditText) findViewById(R.id.watch_list_dialog_price_edittext));
		minPriceEditText = ((EditText) findViewById(R.id.watch_list_dialog_min_price_edittext));
		minHeatEditText = ((EditText) findViewById(R.id.watch_list_dialog_heat_edittext));
		categorySpin = ((Spinner) findViewById(R.id.watch_list_dialog_category_spinner));
		forumSpin = ((Spinner) findViewById(R.id.watch_list_dialog_forum_spinner));
		isActiveBox = ((CheckBox) findViewById(R.id.watch_list_dialog_active_checkbox));
		deleteBtn = (Button) findViewById(R.id.watch_list_dialog_delete_btn);
		// Hidden for a new item; editDialog makes it visible.
		deleteBtn.setVisibility(View.GONE);
		deleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deletePressed();
			}
		});
		submitBtn = (Button) findViewById(R.id.watch_list_dialog_submit_btn);
		submitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSubmit();
			}
		});
	}

	public void setIsActive(boolean active) {
		isActiveBox.setChecked(active);
	}

	private void deletePressed() {
		WatchListDBHelper db = new WatchListDBHelper(this.getContext());
		// Deletes by the id stored in editDialog, then refreshes the shared list before
		// dismissing.
		db.deleteWatchItem(wid);
		db.close();
		updateList();
		dismiss();
	}

	public void onSubmit() {
		if (validateInput()) {
			WatchListDBHelper db = new WatchListDBHelper(this.getContext());
			// validateInput has already checked that each number field parses as an int of 0 or
			// above. The constructor takes category before forum and max price before min price.
			WatchItem wi = new WatchItem(searchTermEditText.getText().toString(), categorySpin.getSelectedItem().toString(), forumSpin.getSelectedItem().toString(), Integer.parseInt(maxPriceEditText.getText().toString()), Integer.parseInt(minPriceEditText.getText().toString()), Integer.parseInt(minHeatEditText.getText().toString()), isActiveBox.isChecked());
			// The id returned by the insert is stored on the item, even though updateList then
			// reloads every item from the database.
			wi.setDbID(db.addWatchItem(wi));
			Log.d("added", "id is:" + wi.getDbID());
			updateList();
			dismiss();
			db.close();
		}
	}

	public void editDialog(final WatchItem wi) {
		wid = wi.getDbID();
		Log.d("editDialog", "" + this.wid);
		setTitle("Edit Item");
		searchTermEditText.setText(wi.getPhrase());
		maxPriceEditText.setText(Integer.toString(wi.getMaxPrice()));
		minPriceEditText.setText(Integer.toString(wi.getMinPrice()));
		minHeatEditText.setText(Integer.toString(wi.getMinHeat()));
		deleteBtn.setVisibility(View.VISIBLE);
		ArrayAdapter catArray = (ArrayAdapter) categorySpin.getAdapter();
		// Each spinner's selection is found by matching the stored text against the entries of
		// that spinner's adapter.
		categorySpin.setSelection(catArray.getPosition(wi.getCategory()));
		ArrayAdapter forumArray = (ArrayAdapter) forumSpin.getAdapter();
		forumSpin.setSelection(forumArray.getPosition(wi.getForum()));
		isActiveBox.setChecked(wi.getIsactive());
		submitBtn.setText("Update");
		// Replaces the insert listener set in the constructor, so from then on the button updates
		// the given item instead of adding a new one.
		submitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updatePressed(wi);
			}
		});
	}

	private void updatePressed(WatchItem wi) {
		if (validateInput()) {
			WatchListDBHelper db = new WatchListDBHelper(this.getContext());
			// The helper call passes forum before category and min price before max, an order
			// unlike the WatchItem constructor in onSubmit.
			db.updateWatchItem(wi, searchTermEditText.getText().toString(), forumSpin.getSelectedItem().toString(), categorySpin.getSelectedItem().toString(), Integer.parseInt(minPriceEditText.getText().toString()), Integer.parseInt(maxPriceEditText.getText().toString()), Integer.parseInt(minHeatEditText.getText().toString()), isActiveBox.isChecked());
			db.close();
			updateList();
			dismiss();
		}
	}

	private void updateList() {
		// populate watch list
		WatchListDBHelper db = new WatchListDBHelper(this.getContext());
		// Reads the whole list afresh into the static array. WatchListActivity's static adapter
		// must already be set before this runs.
		WatchListActivity.watchItemArray = db.getWatchList();
		// Clearing and re-adding keeps the adapter instance the list view holds while replacing
		// its contents.
		WatchListActivity.watchListAdapter.clear();
		for (WatchItem wi : WatchListActivity.watchItemArray) {
			WatchListActivity.watchListAdapter.add(wi);
		}
		WatchListActivity.watchListAdapter.notifyDataSetChanged();
		db.close();
	}

	private boolean validateInput() {
		// Every check runs even after an earlier one fails, so each bad field shows its own error
		// at once.
		boolean valid = true;
		// Only an empty phrase fails here; a phrase of spaces passes.
		if (searchTermEditText.getText().toString().length() == 0) {
			searchTermEditText.setError("Search term is required.");
			valid = false;
		}
		// The empty check short-circuits before parsing. Non-digit text or values beyond int range
		// such as "3000000000" parse as -1, so they show the field's error.
		if (minPriceEditText.getText().toString().length() == 0 || parse(minPriceEditText) < 0) {
			minPriceEditText.setError("Min price must be 0 or above and is required.");
			valid = false;
		}
		// Max price is not compared with min price, so a max below the min passes.
		if (maxPriceEditText.getText().toString().length() == 0 || parse(maxPriceEditText) < 0) {
			maxPriceEditText.setError("Max price must be 0 or above and is required.");
			valid = false;
		}
		if (minHeatEditText.getText().toString().length() == 0 || parse(minHeatEditText) < 0) {
			minHeatEditText.setError("Min heat must be 0 or above and is required.");
			valid = false;
		}
		return valid;
	}

	/** The field's whole number, or -1 when it is not one within int range. */
	private static int parse(EditText field) {
		try {
			return Integer.parseInt(field.getText().toString());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
