/*
 * Base class for the app-level tests. Before each test it starts a DealServer and keeps the
 * Robolectric application. Its helpers then launch DealPadActivity, pull the deal adapter out of
 * the list and pump the main looper until a condition holds. The waiting helpers alternate two
 * steps: idling the paused main looper runs whatever has been posted to it, and real sleeps give
 * wall-clock time to work that is not on the main looper.
 */
package com.lanrodor.dealpad.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrodor.dealpad.library.layouts.EndlessDealListAdapter;
import com.lanrodor.dealpad.stubserver.DealServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the stand-in server and runs the app the way a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class DealPadTestCase {
	/**
	 * Reassigned before every test; subclasses build expected URLs with its url method.
	 */
	protected DealServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		// Runs before any launch, so the activity has a server to load deals from when it first
		// starts.
		server = DealServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Starts DealPad as the launcher does and waits for page 1. */
	protected DealPadActivity launch() throws InterruptedException {
		// Uses the package's own launch intent, so the activity receives the same intent a
		// launcher would send.
		return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	protected DealPadActivity launch(Intent intent) throws InterruptedException {
		final DealPadActivity activity = Robolectric.buildActivity(DealPadActivity.class, intent).setup().get();
		// Polls until the list holds an EndlessDealListAdapter; until then dealAdapter returns
		// null.
		waitFor(() -> dealAdapter(activity) != null);
		return activity;
	}

	/**
	 * Returns null instead of throwing when there is no list, no adapter yet, or an adapter of
	 * another type, so launch can poll it as a readiness check.
	 */
	protected static EndlessDealListAdapter dealAdapter(DealPadActivity activity) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		ListAdapter adapter = list == null ? null : list.getAdapter();
		// A ListView with header or footer views returns a HeaderViewListAdapter, so the adapter
		// underneath is unwrapped before the type check.
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		return adapter instanceof EndlessDealListAdapter ? (EndlessDealListAdapter) adapter : null;
	}

	/** Titles of the deals in the main list. */
	protected static List<String> titles(DealPadActivity activity) {
		List<String> titles = new ArrayList<String>();
		EndlessDealListAdapter adapter = dealAdapter(activity);
		// Needs a loaded deal adapter: called before launch has returned, dealAdapter gives null
		// and this loop throws a NullPointerException.
		for (int i = 0; i < adapter.getDealListAdapter().getCount(); i++) {
			titles.add(adapter.getDealListAdapter().getItem(i).getTitle());
		}
		return titles;
	}

	protected static String text(View parent, int id) {
		// Throws NullPointerException if no view has the id, and ClassCastException if that view
		// is not a TextView.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The 20-second deadline is measured in wall-clock time, not looper time, because the loop
		// also sleeps for real.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Moves the paused main looper's clock on by 20 ms and runs every task due by then,
			// before the condition is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean()) {
				return;
			}
			// The condition is always checked before the deadline, so a condition met on the final
			// idle still returns instead of failing.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			Thread.sleep(20);
		}
	}

	/** Lets the tasks the app has started run to their end. */
	protected static void settle() throws InterruptedException {
		// Twenty rounds of a 20 ms idle and a 25 ms sleep, roughly half a second of wall time with
		// no condition. Tests use it when late work must finish before they assert.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(25);
		}
	}
}
