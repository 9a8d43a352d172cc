/*
 * Hosts the deal list and, when the layout has a right container, a details pane. Selected deals
 * open in that pane or in DealDetailsActivity. onCreate copies the saved settings into public
 * static fields that LoadDealsTask and other screens read, builds the fragments, sets the
 * recurring alarm and starts the first load. Every load runs LoadDealsTask, whether it comes from
 * creation, pull-to-refresh, the refresh menu or a search. The task fetches off the UI thread and
 * hands the results to the list fragment on the UI thread. When a notification or widget passes in
 * a deal, the first load does not select the first deal.
 */
package com.lanrodor.dealpad.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanrodor.dealpad.library.database.DealDBHelper;
import com.lanrodor.dealpad.library.lazyimagelist.ImageLoader;
import com.lanrodor.dealpad.library.parser.JsonParser;
import com.lanrodor.dealpad.library.reciever.AlarmReceiver;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * The main screen: the deal list, and in the dual-pane layout the details of the selected deal on
 * the right. The settings below are read by the other screens and kept up to date by
 * SettingsActivity.
 */
public class DealPadActivity extends SherlockFragmentActivity implements DealListFragment.OnDealSelectedListener,
		DealListFragment.PullToRefreshListener, DealDetailsFragment.OnGoToDealListener {
	private static final String DEAL_LIST_TAG = "dealList";

	/**
	 * These are static so other classes can read the settings without a reference to this
	 * activity; every onCreate overwrites them from preferences.
	 */
	public static SharedPreferences preferences;
	public static String forum = "deals";
	public static String category = "all";
	public static String sortBy = "hot";
	public static String dealsPerPage = "30";
	public static boolean excludeExpired = true;
	public static boolean showTopDeals;
	public static boolean openInDefaultBrowser;
	public static boolean showPostedTimeSubtitle;
	/**
	 * True when the inflated layout has a right-hand container; below, this decides whether a deal
	 * opens in that pane or in a new screen.
	 */
	public static boolean mDualFragments;
	/**
	 * Null or empty means browse; a non-empty value makes LoadDealsTask search instead.
	 */
	public static String currentSearchQuery;
	private static ImageLoader imageLoader;

	private DealListFragment dealListFragment;
	private PullToRefreshAttacher mPullToRefreshAttacher;
	// set when the app was opened on one deal (notification or widget), which the first load keeps
	private boolean showingPassedDeal;

	/**
	 * Creates one loader lazily, from the application context, and then returns that same one;
	 * synchronized so that two threads never build two.
	 */
	public static synchronized ImageLoader getImageLoader(Context context) {
		if (imageLoader == null)
			imageLoader = new ImageLoader(context.getApplicationContext());
		return imageLoader;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) currentSearchQuery = null; // a new start shows the deals, a rotation keeps its search

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Forum, category and sort are lowercased, e.g. a stored "Gaming" becomes "gaming"; the
		// deals-per-page count stays a string because it is passed on as text.
		forum = preferences.getString(SettingsActivity.KEY_LIST_FORUM_PREFERENCE, "deals").toLowerCase();
		category = preferences.getString(SettingsActivity.KEY_LIST_CATEGORY_PREFERENCE, "all").toLowerCase();
		sortBy = preferences.getString(SettingsActivity.KEY_LIST_SORT_PREFERENCE, "hot").toLowerCase();
		dealsPerPage = preferences.getString(SettingsActivity.KEY_LIST_DEAL_PER_PAGE_CATEGORY, "30");
		excludeExpired = preferences.getBoolean(SettingsActivity.KEY_CHECKBOX_EXCLUDE_EXPIRED, true);
		showTopDeals = preferences.getBoolean(SettingsActivity.KEY_CHECKBOX_SHOW_TOP_DEALS, true);
		openInDefaultBrowser = preferences.getBoolean(SettingsActivity.KEY_CHECKBOX_OPEN_IN_MAIN_BROWSER, false);
		// Only the value "Posted Time", in any case, switches subtitles to the posting time; any
		// other stored choice gives false.
		showPostedTimeSubtitle = preferences.getString(SettingsActivity.KEY_LIST_SUBTITLE, "Retailer").equalsIgnoreCase("Posted Time");

		mPullToRefreshAttacher = new PullToRefreshAttacher();
		setContentView(R.layout.main);
		// This must follow setContentView, because it inspects the layout just inflated.
		mDualFragments = findViewById(R.id.right_fragment_container) != null;

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// After a rotation the fragment manager restores the list fragment under this tag, so a
		// new one is added only on a first start.
		dealListFragment = (DealListFragment) fm.findFragmentByTag(DEAL_LIST_TAG);
		if (dealListFragment == null) {
			dealListFragment = new DealListFragment();
			transaction.add(R.id.left_fragment_container, dealListFragment, DEAL_LIST_TAG);
		}
		// A notification's deal ("notificationDeal") or a widget item's extras ("dealTitle" ...)
		// are shown by a details fragment that builds the deal from its arguments.
		Bundle extras = getIntent().getExtras();
		// True only on a fresh start; after a rotation the restored fragments already show
		// whatever was open.
		showingPassedDeal = savedInstanceState == null && extras != null
				&& (extras.containsKey("notificationDeal") || extras.containsKey("dealTitle"));
		DealDetailsFragment details = new DealDetailsFragment();
		if (showingPassedDeal)
			details.setArguments(extras);
		// In dual pane the right side gets a new details fragment either to show the passed deal
		// or because it is empty; in single pane a passed deal is stacked over the hidden list, so
		// Back returns to the list.
		if (mDualFragments && (showingPassedDeal || fm.findFragmentById(R.id.right_fragment_container) == null))
			transaction.replace(R.id.right_fragment_container, details);
		else if (showingPassedDeal)
			transaction.hide(dealListFragment).add(R.id.left_fragment_container, details).addToBackStack(null);
		transaction.commit();

		AlarmReceiver.setRecurringAlarm(this);
		updateDeals();
	}

	private void updateDeals() {
		new LoadDealsTask().execute();
	}

	@Override
	public PullToRefreshAttacher getPullToRefreshAttacher() {
		return mPullToRefreshAttacher;
	}

	@Override
	public void onPullToRefresh() {
		updateDeals();
	}

	@Override
	public void onDealSelected(Deal deal) {
		if (deal == null)
			return;
		// The pop must be immediate, because the cast on the next line needs the details fragment
		// back in the right container at once, not after a pending transaction.
		if (mDualFragments) {
			// leave a deal page opened in the right pane
			getSupportFragmentManager().popBackStackImmediate();
			((DealDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.right_fragment_container)).updateDeal(deal);
		} else {
			Intent intent = new Intent(this, DealDetailsActivity.class);
			// The Parcelable cast picks that putExtra overload; DealDetailsActivity gets the deal
			// under the key "Deal".
			intent.putExtra("Deal", (Parcelable) deal);
			startActivity(intent);
		}
	}

	@Override
	public void onGoToSelected(String url) {
		// An empty address, such as a deal stored with "" as its link, only shows a toast.
		if (url.length() == 0) {
			Toast.makeText(this, "No url for deal", Toast.LENGTH_SHORT).show();
		} else if (openInDefaultBrowser || !mDualFragments) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else {
			WebPageFragment page = new WebPageFragment();
			Bundle args = new Bundle();
			args.putString("url", url);
			page.setArguments(args);
			// Put on the back stack so that Back, or the pop in onDealSelected, brings the details
			// fragment back.
			getSupportFragmentManager().beginTransaction().replace(R.id.right_fragment_container, page)
					.addToBackStack(null).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_refresh) {
			updateDeals();
		} else if (itemId == R.id.menu_search) {
			askForSearchQuery();
		} else if (itemId == R.id.menu_bookmarks) {
			// Bookmarks are read once from the database and the helper is closed right away; the
			// list fragment gets them as a plain list.
			DealDBHelper db = new DealDBHelper(this);
			dealListFragment.displayBookmarkedDealsOnly(db.getDeals());
			db.close();
		} else if (itemId == R.id.menu_watch_list) {
			startActivity(new Intent(this, WatchListActivity.class));
		} else if (itemId == R.id.menu_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else if (itemId == R.id.menu_help) {
			startActivity(new Intent(this, HelpActivity.class));
		} else {
			// Unhandled items go to the superclass, and its result is returned instead of true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * A query lists its matches; an empty one returns to the normal list.
	 */
	private void askForSearchQuery() {
		final EditText queryText = new EditText(this);
		queryText.setSingleLine();
		if (currentSearchQuery != null)
			queryText.setText(currentSearchQuery);
		new AlertDialog.Builder(this).setTitle("Search deals").setView(queryText)
				.setPositiveButton("Search", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Trimmed, so a query of only spaces becomes empty and LoadDealsTask goes
						// back to browsing.
						currentSearchQuery = queryText.getText().toString().trim();
						updateDeals();
					}
				}).setNegativeButton("Cancel", null).show();
	}

	/**
	 * Fetches page 1 of the deals (or of the search) and today's top deals off the UI thread.
	 */
	private class LoadDealsTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Written on the background thread and read in onPostExecute, which AsyncTask runs after
		 * doInBackground finishes, on the UI thread.
		 */
		private ArrayList<Deal> deals;
		private ArrayList<Deal> todaysHottestDeals;

		@Override
		protected Void doInBackground(Void... nout) {
			// A search always asks for page 1 and does not take the sort order or category that
			// browsing uses.
			if (currentSearchQuery != null && currentSearchQuery.length() > 0)
				deals = JsonParser.searchDeals(currentSearchQuery, forum, dealsPerPage, "1", excludeExpired);
			else
				deals = JsonParser.fetchDeals(sortBy, forum, category, dealsPerPage, excludeExpired);
			// When the setting is off, todaysHottestDeals stays null and is passed on as null.
			if (showTopDeals)
				todaysHottestDeals = JsonParser.fetchTodaysHottestDeals(forum, category);
			return null;
		}

		@Override
		protected void onPostExecute(Void nout) {
			dealListFragment.updateDealList(deals, todaysHottestDeals);
			mPullToRefreshAttacher.setRefreshComplete();
			// The flag is cleared after the first load, so later refreshes in dual pane select the
			// first deal again.
			if (mDualFragments && !showingPassedDeal)
				dealListFragment.selectFirstDealInList();
			showingPassedDeal = false;
		}
	}

	/**
	 * A deal's page opened inside the app, in the right pane.
	 */
	public static class WebPageFragment extends SherlockFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			WebView webView = (WebView) inflater.inflate(R.layout.basic_webview, container, false);
			// A plain WebViewClient keeps links that are followed inside this view instead of
			// handing them to another app.
			webView.setWebViewClient(new WebViewClient());
			// Reads the "url" argument that onGoToSelected sets.
			webView.loadUrl(getArguments().getString("url"));
			return webView;
		}
	}
}
