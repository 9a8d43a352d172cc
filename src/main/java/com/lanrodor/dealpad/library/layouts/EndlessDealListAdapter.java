/*
 * Makes the deal list load one page after another by wrapping a DealListAdapter in EndlessAdapter.
 * When EndlessAdapter's pending row is shown, it runs cacheInBackground on a background thread and
 * then appendCachedData on the UI thread. Each fetch reads the current search, forum, category,
 * sort, page-size and expired settings from DealPadActivity's static fields. The page counter goes
 * up by one per fetch.
 */
package com.lanrodor.dealpad.library.layouts;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrodor.dealpad.library.Deal;
import com.lanrodor.dealpad.library.DealPadActivity;
import com.lanrodor.dealpad.library.R;
import com.lanrodor.dealpad.library.parser.JsonParser;

import java.util.ArrayList;

public class EndlessDealListAdapter extends EndlessAdapter {
	private Activity activ;
	private DealListAdapter wrappedDealListAdapter;
	private ArrayList<Deal> extraDeals;
	/**
	 * The first background fetch asks for page 2; setPage can move it.
	 */
	int page = 2;
	private boolean moreDealsToDownload = true;

	public EndlessDealListAdapter(Activity activ, int resource, ArrayList<Deal> data) {
		super(new DealListAdapter(activ, resource, data));
		this.activ = activ;
		wrappedDealListAdapter = (DealListAdapter) getWrappedAdapter(); // gets wrapped adapter out
																			// of endless adapter
	}

	@Override
	protected View getPendingView(ViewGroup parent) {
		// inflate a "Loading..." row for the ListView
		TextView row = (TextView) activ.getLayoutInflater().inflate(R.layout.pending_list_item, null);
		// Setting a null listener still marks the view clickable. The row then takes its own taps,
		// and the list's item-click handler is not reached for it.
		row.setOnClickListener(null); // don't want clicking on the row to do
										// anything

		return (row);
	}

	@Override
	protected boolean cacheInBackground() {
		// fetch the next page of deals, from the search results if a search is active
		if (DealPadActivity.currentSearchQuery != null && DealPadActivity.currentSearchQuery.length() > 0) {
			Log.d("EndlessAdapter", "Searching string is " + DealPadActivity.currentSearchQuery);
			extraDeals = JsonParser.searchDeals(DealPadActivity.currentSearchQuery, DealPadActivity.forum, DealPadActivity.dealsPerPage,
					"" + page, DealPadActivity.excludeExpired);
		} else {
			Log.d("ROTATED COUNT ON SAVE", "LIST Rotating Cat:" + DealPadActivity.category + " SortBy:" + DealPadActivity.sortBy + " Forum:" + DealPadActivity.forum
					+ "page: " + page);
			extraDeals = JsonParser.fetchDeals(DealPadActivity.sortBy, DealPadActivity.forum, DealPadActivity.category, DealPadActivity.dealsPerPage, ""
					+ page, DealPadActivity.excludeExpired);
		}
		// The page advances whether or not the fetch returned any deals.
		page++;

		// An empty page latches moreDealsToDownload to false, and nothing in this class sets it
		// back to true. Returning false makes EndlessAdapter drop the pending row.
		if (extraDeals.size() == 0) {
			moreDealsToDownload = false;
		}
		return moreDealsToDownload;
	}

	@Override
	protected void appendCachedData() {
		// add extraDeals page to data
		for (Deal d : extraDeals) {
			// Each add goes into the DealListAdapter's backing list, which is the same list its
			// getCount reads.
			wrappedDealListAdapter.add(d);
		}
		Log.d("Added Deals", "" + extraDeals.size());
	}

	public DealListAdapter getDealListAdapter() {
		return (DealListAdapter) getWrappedAdapter();
	}

	public boolean moreDealsToDownload() {
		return moreDealsToDownload;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void setShowPostedTime(boolean show) {
		wrappedDealListAdapter.setShowPostedTime(show);
	}
}
