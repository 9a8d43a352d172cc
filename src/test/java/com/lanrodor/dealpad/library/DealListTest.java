/*
 * Robolectric tests of the deal list on DealPadActivity cover which deals page one holds under
 * given settings and how its rows look. They also cover endless paging up to the end, the
 * top-deals header, search and refresh. Settings are written to shared preferences before each
 * launch, because onCreate reads them only when the activity is created. Row views are built
 * straight from the adapter, and asynchronous loading is awaited with waitFor conditions.
 */
package com.lanrodor.dealpad.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrodor.dealpad.library.layouts.EndlessDealListAdapter;

import it.sephiroth.android.library.widget.HListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DealListTest extends DealPadTestCase {

	@Test
	public void browseShowsPageOneBySettings() throws Exception {
		// Values are stored in the settings screen's casing, e.g. "Gaming" and "New", which
		// onCreate lowercases; "4" deals per page limits page one to four rows.
		prefs().edit().putString("category_list_preference", "Gaming").putString("sort_list_preference", "New")
				.putBoolean("exclude_expired_preference", false).putString("deals_per_page_list_preference", "4")
				.putString("list_item_subtitle", "Posted Time").putBoolean("show_todays_hottest_Top_preference", false).commit();
		DealPadActivity activity = launch();
		EndlessDealListAdapter adapter = dealAdapter(activity);
		assertEquals(Arrays.asList("Games console bundle with two games", "Racing game for console at Amazon",
				"Gaming headset with mic", "Old strategy game download"), titles(activity));

		ListView list = (ListView) activity.findViewById(android.R.id.list);
		View hot = adapter.getView(0, null, list);
		// Row 0 shows the price and the red heat colour, and, with the subtitle set to "Posted
		// Time", its age in place of the retailer.
		assertEquals("£299.99", text(hot, R.id.dealList_dealPrice_textView));
		assertEquals(app.getResources().getColor(R.color.hukd_red), ((TextView) hot.findViewById(R.id.dealList_dealHeat_textView)).getCurrentTextColor());
		assertEquals("1 hour ago", text(hot, R.id.dealList_dealRetailer_textView));
		View cold = adapter.getView(2, null, list);
		// Row 2, a colder deal, gets the blue heat colour.
		assertEquals(app.getResources().getColor(R.color.hukd_blue), ((TextView) cold.findViewById(R.id.dealList_dealHeat_textView)).getCurrentTextColor());
		final ImageView thumbnail = (ImageView) hot.findViewById(R.id.dealList_dealImage_imageView);
		// List rows load thumbnails at reduced size, so 100 is the width after ImageLoader's
		// sampling, not necessarily the served image's width.
		waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 100);
		View expired = adapter.getView(3, null, list);
		// With expired deals included, row 3's title is struck through.
		assertTrue((((TextView) expired.findViewById(R.id.dealList_dealTitle_textView)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
	}

	@Test
	public void endlessPagingStopsAtAnEmptyPage() throws Exception {
		// At two deals per page, the three freebies need more than one page, so the adapter must
		// page on and then stop by itself.
		prefs().edit().putString("forum_list_preference", "Freebies").putString("deals_per_page_list_preference", "2").commit();
		DealPadActivity activity = launch();
		EndlessDealListAdapter adapter = dealAdapter(activity);
		// scrolledToEnd always returns true; it sits in the condition so that each check scrolls
		// to the last row again, asking for the next page until the adapter reports no more.
		waitFor(() -> scrolledToEnd(activity) && !adapter.moreDealsToDownload());
		settle();
		assertEquals(Arrays.asList("Free coffee with the app", "Free sample of shampoo", "Free ebook download"), titles(activity));
		// A count of three shows that the later pages added no extra or repeated rows.
		assertEquals(3, adapter.getCount());
	}

	@Test
	public void todaysTopDealsHeaderOpensTheTappedDeal() throws Exception {
		DealPadActivity activity = launch();
		// The header text carries the number of top deals, which matches the five items in the
		// horizontal list.
		assertEquals("TODAY'S TOP  5 DEALS", text(activity.findViewById(R.id.header_layout_root), R.id.deal_list_header_title));
		HListView top = (HListView) activity.findViewById(R.id.todays_hottest_list);
		assertEquals(5, top.getAdapter().getCount());
		((ViewGroup) top.getChildAt(0)).getChildAt(1).performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(DealDetailsActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Sony 55in 4K Smart TV", ((Deal) opened.getParcelableExtra("Deal")).getTitle());
	}

	@Test
	public void todaysTopDealsHeaderGoesWhenNoneCameBack() throws Exception {
		prefs().edit().putString("forum_list_preference", "Vouchers").putString("category_list_preference", "Gaming").commit();
		DealPadActivity activity = launch();
		assertEquals(Arrays.asList("5 pounds off games"), titles(activity));
		// When the top-deals fetch returns nothing, no header view is added, so the header count
		// is zero.
		assertEquals(0, ((ListView) activity.findViewById(android.R.id.list)).getHeaderViewsCount());
	}

	@Test
	public void searchListsMatchesAndPagesThroughThem() throws Exception {
		prefs().edit().putString("deals_per_page_list_preference", "10").commit();
		DealPadActivity activity = launch();
		// The browse list is paged to its end first, so the search must replace every page already
		// loaded.
		waitFor(() -> scrolledToEnd(activity) && !dealAdapter(activity).moreDealsToDownload());
		search(activity, "headphones");
		// Waits until the search results are shown and have also been paged to their end.
		waitFor(() -> titles(activity).get(0).startsWith("Wireless") && scrolledToEnd(activity) && !dealAdapter(activity).moreDealsToDownload());
		settle();
		// title matches first; page 2 came from the search too, and was empty
		assertEquals(Arrays.asList("Wireless Noise Cancelling Headphones", "Budget Bluetooth Speaker"), titles(activity));
		// starting DealPad anew shows the deals, not the last search
		assertEquals("Games console bundle with two games", titles(launch()).get(0));

		// An empty query takes the list back to browsing, here at ten deals per page.
		search(activity, "");
		waitFor(() -> titles(activity).size() == 10);
		assertEquals("Games console bundle with two games", titles(activity).get(0));
	}

	@Test
	public void refreshReloadsPageOne() throws Exception {
		DealPadActivity activity = launch();
		settle();
		// Changed directly on the static field; LoadDealsTask reads it when the refresh runs, so
		// the new forum applies without relaunching.
		DealPadActivity.forum = "freebies";
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> titles(activity).get(0).equals("Free coffee with the app"));
		assertEquals(3, titles(activity).size());
	}

	/** Scrolls the list to its last row, as a user reaching the "Loading..." row does. */
	private static boolean scrolledToEnd(DealPadActivity activity) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		list.setSelection(list.getCount() - 1);
		// Always true, so inside a waitFor condition it never decides the outcome by itself.
		return true;
	}

	private static void search(DealPadActivity activity, String query) {
		shadowOf(activity).clickMenuItem(R.id.menu_search);
		// The search dialog is the latest one shown, and its custom view is the EditText built in
		// askForSearchQuery.
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(query);
		// Tapping the positive button runs the dialog's search action, which trims the query and
		// starts a load.
		dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
	}
}
