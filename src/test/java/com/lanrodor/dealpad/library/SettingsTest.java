/*
 * Drives SettingsActivity and HelpActivity as a user reaches them from DealPadActivity's menu.
 * Each preference change is checked on the preference's own summary and on its effect elsewhere:
 * DealPadActivity's static fields, the alarm schedule, a toast or the image cache. The preference
 * listeners are therefore what is under test.
 */
package com.lanrodor.dealpad.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.webkit.WebView;

import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends DealPadTestCase {

	@Test
	public void settingsUpdateSummariesAndTheAppsValues() throws Exception {
		DealPadActivity main = launch();
		// Waits until the image loader has cached something, so the clear-cache button later has a
		// non-zero size to clear.
		waitFor(() -> DealPadActivity.getImageLoader(app).getCacheSize() > 0);
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		// Built from the intent the menu click started, as the menu itself would open it.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// DealPadActivity.mDualFragments is not set yet, so this preference is absent; it is set
		// at the end of the test.
		assertNull(settings.findPreference("open_deal_in_main_browser_preference")); // single pane

		// Each pair is a preference key and the value to choose. The summary echoes the chosen
		// value, while the app's fields receive it in lower case ("Gaming" gives "gaming").
		// "Posted Time" sets showPostedTimeSubtitle.
		String[][] lists = { { "deals_per_page_list_preference", "10" }, { "category_list_preference", "Gaming" },
				{ "forum_list_preference", "Vouchers" }, { "sort_list_preference", "New" }, { "list_item_subtitle", "Posted Time" } };
		for (String[] list : lists) {
			ListPreference preference = (ListPreference) settings.findPreference(list[0]);
			preference.setValue(list[1]);
			assertEquals(list[1], preference.getSummary());
		}
		assertEquals("10", DealPadActivity.dealsPerPage);
		assertEquals("gaming", DealPadActivity.category);
		assertEquals("vouchers", DealPadActivity.forum);
		assertEquals("new", DealPadActivity.sortBy);
		assertTrue(DealPadActivity.showPostedTimeSubtitle);
		((CheckBoxPreference) settings.findPreference("exclude_expired_preference")).setChecked(false);
		assertFalse(DealPadActivity.excludeExpired);
		((CheckBoxPreference) settings.findPreference("show_todays_hottest_Top_preference")).setChecked(false);
		// Switching off today's hottest only shows a toast asking for a relaunch.
		assertEquals("Relaunch DealPad to see this change.", ShadowToast.getTextOfLatestToast());
		((ListPreference) settings.findPreference("watchlist_frequency_list_preference")).setValue("6 hours");
		// Choosing "6 hours" reschedules the repeating alarm at six times INTERVAL_HOUR.
		assertEquals(6 * AlarmManager.INTERVAL_HOUR,
				shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().getIntervalMs());

		final Preference clearCache = settings.findPreference("clearCacheButton");
		// The regex accepts only a size below 1 with a non-zero digit, such as "0.05mb". It waits
		// for the summary to count the images loaded earlier.
		waitFor(() -> String.valueOf(clearCache.getSummary()).matches("Current cache size: 0\\.0*[1-9][0-9]*mb"));
		// Calls the listener directly, as a click would; both the clearing and the new summary are
		// then awaited.
		clearCache.getOnPreferenceClickListener().onPreferenceClick(clearCache);
		waitFor(() -> "Current cache size: 0.0mb".equals(String.valueOf(clearCache.getSummary())));
		assertEquals(0.0, DealPadActivity.getImageLoader(app).getCacheSize(), 0);

		// A static field, so the change stays visible to later code in the same process. A
		// settings screen built without an intent then includes the dual-pane preference.
		DealPadActivity.mDualFragments = true;
		SettingsActivity dualPane = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertNotNull(dualPane.findPreference("open_deal_in_main_browser_preference"));
	}

	@Test
	public void helpShowsTheBundledPage() throws Exception {
		DealPadActivity main = launch();
		shadowOf(main).clickMenuItem(R.id.menu_help);
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Checks the URL the WebView was last asked to load, then reads that asset directly to
		// confirm it covers the watch list.
		assertEquals("file:///android_asset/help.html", shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
		// Using "\A" as the delimiter makes next() return the whole stream as one token.
		assertTrue(new Scanner(app.getAssets().open("help.html")).useDelimiter("\\A").next().contains("Watch list"));
	}
}
