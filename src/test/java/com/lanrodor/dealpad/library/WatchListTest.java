/*
 * Exercises the watch list end to end. It adds, validates, edits, toggles and deletes items
 * through WatchListActivity's dialog, then runs the background check that WatchListDownloadService
 * makes against the DealServer's deals. The check tests store items directly with
 * WatchListDBHelper, run the service, wait for one notification and read the stored matches with
 * WatchedMatchesDealDBHelper. The dialog helpers always act on ShadowDialog's latest dialog, so
 * each must run right after the action that opens that dialog.
 */
package com.lanrodor.dealpad.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.lanrodor.dealpad.library.database.WatchListDBHelper;
import com.lanrodor.dealpad.library.database.WatchedMatchesDealDBHelper;
import com.lanrodor.dealpad.library.services.WatchListDownloadService;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

public class WatchListTest extends DealPadTestCase {

	/**
	 * Fills the four text fields of the most recently shown dialog and returns it, so a submit
	 * click can be chained on.
	 */
	private static Dialog fill(String phrase, String minPrice, String maxPrice, String minHeat) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.watch_list_dialog_search_term)).setText(phrase);
		((EditText) dialog.findViewById(R.id.watch_list_dialog_min_price_edittext)).setText(minPrice);
		((EditText) dialog.findViewById(R.id.watch_list_dialog_price_edittext)).setText(maxPrice);
		((EditText) dialog.findViewById(R.id.watch_list_dialog_heat_edittext)).setText(minHeat);
		return dialog;
	}

	/**
	 * Returns the error that validation set on that field, or null if none was set.
	 */
	private static CharSequence error(Dialog dialog, int id) {
		return ((EditText) dialog.findViewById(id)).getError();
	}

	/** Opens the row's edit dialog, which must show Active unticked, ticks it and presses Update. */
	private static View tickActiveInDialog(ListView list, View row) {
		// Always passes position 0, so this opens the first item whichever row view is given.
		list.performItemClick(row, 0, 0);
		CheckBox active = (CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.watch_list_dialog_active_checkbox);
		assertFalse(active.isChecked());
		active.setChecked(true);
		ShadowDialog.getLatestDialog().findViewById(R.id.watch_list_dialog_submit_btn).performClick();
		// Builds a fresh view for row 0 so the result reflects the update; the row view passed in
		// is not reused.
		return list.getAdapter().getView(0, null, list);
	}

	@Test
	public void watchListAddsEditsAndDeletesItems() throws Exception {
		DealPadActivity main = launch();
		shadowOf(main).clickMenuItem(R.id.menu_watch_list);
		ActivityController<WatchListActivity> screen = Robolectric.buildActivity(WatchListActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		WatchListActivity watchList = screen.get();
		ListView list = watchList.getListView();

		shadowOf(watchList).clickMenuItem(R.id.menu_add_watch_item);
		// An empty search term, empty min price, max price -1 and empty min heat. Submitting must
		// set all four errors and leave the dialog open.
		Dialog dialog = fill("", "", "-1", "");
		dialog.findViewById(R.id.watch_list_dialog_submit_btn).performClick();
		assertEquals("Search term is required.", error(dialog, R.id.watch_list_dialog_search_term));
		assertEquals("Min price must be 0 or above and is required.", error(dialog, R.id.watch_list_dialog_min_price_edittext));
		assertEquals("Max price must be 0 or above and is required.", error(dialog, R.id.watch_list_dialog_price_edittext));
		assertEquals("Min heat must be 0 or above and is required.", error(dialog, R.id.watch_list_dialog_heat_edittext));
		assertTrue(dialog.isShowing());
		// A min price above Integer.MAX_VALUE (2147483647) gets the same error as an empty or
		// negative one, and the dialog stays open.
		fill("speaker", "3000000000", "50", "100").findViewById(R.id.watch_list_dialog_submit_btn).performClick();
		assertEquals("Min price must be 0 or above and is required.", error(dialog, R.id.watch_list_dialog_min_price_edittext));
		assertTrue(dialog.isShowing());

		// Valid input closes the dialog and adds row 0, shown as the phrase, heat "100°" and the
		// range "£5 - £50".
		fill("speaker", "5", "50", "100").findViewById(R.id.watch_list_dialog_submit_btn).performClick();
		assertFalse(dialog.isShowing());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("speaker", text(row, R.id.watchList_dealTitle_textView));
		assertEquals("100°", text(row, R.id.watchList_dealHeat_textView));
		assertEquals("£5 - £50", text(row, R.id.watchList_dealPrice_textView));
		assertTrue(((CheckBox) row.findViewById(R.id.watchList_enabled)).isEnabled());

		// edit: untick Active, then Update
		list.performItemClick(row, 0, 0);
		// Opened from an existing row, the dialog is in edit mode and its submit button reads
		// "Update".
		dialog = fill("speakers", "5", "60", "100");
		assertEquals("Update", text(dialog.findViewById(android.R.id.content), R.id.watch_list_dialog_submit_btn));
		((CheckBox) dialog.findViewById(R.id.watch_list_dialog_active_checkbox)).setChecked(false);
		dialog.findViewById(R.id.watch_list_dialog_submit_btn).performClick();
		row = list.getAdapter().getView(0, null, list);
		assertEquals("speakers", text(row, R.id.watchList_dealTitle_textView));
		assertEquals("£5 - £60", text(row, R.id.watchList_dealPrice_textView));
		CheckBox active = (CheckBox) row.findViewById(R.id.watchList_enabled);
		assertFalse(active.isChecked());
		// After unticking Active, the row's checkbox shows unchecked but stays enabled.
		assertTrue(active.isEnabled()); // so it can be ticked again

		// the list's checkbox writes the flag too; reopened, the row and its dialog show it unticked; then delete
		WatchItem item = WatchListActivity.watchItemArray.get(0);
		row = tickActiveInDialog(list, row);
		assertTrue(new WatchListDBHelper(app).isActive(item));
		// Clicking the row's own checkbox unticks the item again in the database, without the
		// dialog.
		row.findViewById(R.id.watchList_enabled).performClick();
		assertFalse(new WatchListDBHelper(app).isActive(item));
		// Stops and restarts the screen; the row must still show unticked afterwards.
		screen.pause().stop().restart().start().resume();
		row = list.getAdapter().getView(0, null, list);
		assertFalse(((CheckBox) row.findViewById(R.id.watchList_enabled)).isChecked());
		// tickActiveInDialog also asserts that the reopened dialog shows Active unticked, matching
		// what was stored.
		row = tickActiveInDialog(list, row);
		assertTrue(new WatchListDBHelper(app).isActive(item));
		list.performItemClick(row, 0, 0);
		// Deleting from the dialog empties both the list and the stored watch list.
		ShadowDialog.getLatestDialog().findViewById(R.id.watch_list_dialog_delete_btn).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(new WatchListDBHelper(app).getWatchList().isEmpty());
	}

	@Test
	public void watchCheckNotifiesEachWantedMatchOnce() throws Exception {
		WatchListDBHelper watchList = new WatchListDBHelper(app);
		// The arguments read as phrase, category, forum, max price, min price, min heat and
		// active, as the matches bear out: this speaker item allows up to £50 from heat 100.
		// setDbID stores the id that addWatchItem returned.
		WatchItem speakers = new WatchItem("speaker", "All", "Deals", 50, 0, 100, true);
		speakers.setDbID(watchList.addWatchItem(speakers));
		watchList.addWatchItem(new WatchItem("console", "All", "Deals", 500, 0, 0, false));

		// the alarm set at start fires the receiver, which starts the check
		DealPadActivity main = launch();
		// Launching schedules the repeating watch alarm, here at the default three hours.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(3 * AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
		// Sending the alarm's PendingIntent fires the receiver; settle lets it run before the
		// started service is read.
		alarm.operation.send();
		settle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(WatchListDownloadService.class.getName(), started.getComponent().getClassName());

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Runs the service twice with the same intent. One stored match and one notification
		// afterwards show that a deal already matched is not reported again.
		for (int run = 0; run < 2; run++) {
			Robolectric.buildService(WatchListDownloadService.class, started).create().startCommand(0, run);
			waitFor(() -> shadowOf(notifications).size() == 1);
			settle();
		}
		// the Echo Dot (£19.99, 455°) is wanted; the cold speaker and the inactive item's console are not
		List<Deal> matches = new WatchedMatchesDealDBHelper(app).getMatchedDeals();
		assertEquals(1, matches.size());
		assertEquals("Echo Dot smart speaker at Amazon", matches.get(0).getTitle());
		assertEquals("455˚", matches.get(0).getHeat());
		assertEquals(1, shadowOf(notifications).size());
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// The notification's title names the watch phrase, and its ticker gives the deal title.
		assertEquals("Deal found - speaker", shadowOf(notification).getContentTitle());
		assertEquals("Echo Dot smart speaker at Amazon", notification.tickerText);

		// tapping it opens DealPad on that deal
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
		DealPadActivity opened = launch(tapped);
		waitFor(() -> "Echo Dot smart speaker at Amazon".equals(text(opened.findViewById(R.id.left_fragment_container), R.id.dealDetails_title_textView)));
	}

	@Test
	public void watchCheckSkipsDearColdAndFreeDeals() throws Exception {
		// Three active items. The speaker item caps price at £15, so the Echo Dot at £19.99 is too
		// dear. The free item looks in Freebies, whose free deals are skipped. The bundle item
		// needs heat 920, which the 920° bundle at 299.99 just meets.
		WatchListDBHelper watchList = new WatchListDBHelper(app);
		watchList.addWatchItem(new WatchItem("speaker", "All", "Deals", 15, 0, 0, true));
		watchList.addWatchItem(new WatchItem("free", "All", "Freebies", 100, 0, 0, true));
		watchList.addWatchItem(new WatchItem("bundle", "All", "Deals", 300, 0, 920, true)); // checked last
		// Starts the service directly, without the alarm or an intent, unlike the previous test.
		Robolectric.buildService(WatchListDownloadService.class).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits for the one notification, then settles so the later items are checked and their
		// matches stored before the assertions.
		waitFor(() -> shadowOf(notifications).size() == 1);
		settle();
		List<Deal> matches = new WatchedMatchesDealDBHelper(app).getMatchedDeals();
		assertEquals(1, matches.size());
		assertEquals("Games console bundle with two games", matches.get(0).getTitle());
	}
}
