/*
 * A single test that launches DealPadActivity against the DealServer and prints the screen. It
 * prints the action bar title, then each laid-out row of the deal list: header rows as their text,
 * deal rows as title, price, heat and retailer. It uses DealPadTestCase's static waiting helpers
 * without extending it, so it starts the server itself.
 */
package com.lanrodor.dealpad.library;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrodor.dealpad.stubserver.DealServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts DealPad as the launcher would, against the stand-in server, and prints what its screen
 * shows: mvn -q test -Dtest=StartDealPad
 */
@RunWith(RobolectricTestRunner.class)
public class StartDealPad {
	@Test
	public void start() throws Exception {
		DealServer.start();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		final DealPadActivity activity = Robolectric.buildActivity(DealPadActivity.class, launch).setup().get();
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Waits until the list's adapter reports more than one item, then settles so late work
		// finishes before any rows are read.
		DealPadTestCase.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		DealPadTestCase.settle();

		System.out.println("== " + activity.getSupportActionBar().getTitle());
		// Only the rows the ListView has laid out as children are printed, not every item in the
		// adapter.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView header = (TextView) row.findViewById(R.id.deal_list_header_title);
			// A row that holds a header title view is printed as that text alone.
			if (header != null) {
				System.out.println(header.getText());
				continue;
			}
			System.out.println(" - " + text(row, R.id.dealList_dealTitle_textView) + " | " + text(row, R.id.dealList_dealPrice_textView)
					+ " | " + text(row, R.id.dealList_dealHeat_textView) + " | " + text(row, R.id.dealList_dealRetailer_textView));
		}
	}

	/**
	 * Unlike DealPadTestCase.text, a missing view yields an empty string, so a deal row lacking
	 * one of the fields still prints.
	 */
	private static CharSequence text(View row, int id) {
		TextView view = (TextView) row.findViewById(id);
		return view == null ? "" : view.getText();
	}
}
