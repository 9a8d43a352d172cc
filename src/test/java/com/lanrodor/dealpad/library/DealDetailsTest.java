/*
 * Robolectric tests drive the details screen from the main list. They cover the shown fields and
 * comments, the go-to-deal link, opening links in the app or the browser in the large landscape
 * layout, bookmarks, and sharing. Each test launches DealPadActivity, taps a list row and builds
 * DealDetailsActivity from the intent that tap recorded, because Robolectric records started
 * activities instead of starting them. Asynchronous loads are awaited with waitFor on a condition.
 * Static settings such as openInDefaultBrowser, todaysHottestUrl and shortenUrl are changed
 * directly inside the tests that need them.
 */
package com.lanrodor.dealpad.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrodor.dealpad.library.database.DealDBHelper;
import com.lanrodor.dealpad.library.parser.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class DealDetailsTest extends DealPadTestCase {

	/** Taps the row of this deal in the main list; single pane opens DealDetailsActivity. */
	private DealDetailsActivity openFromList(DealPadActivity main, String title) throws InterruptedException {
		ListView list = (ListView) main.findViewById(android.R.id.list);
		// Header views such as the top-deals strip take the first positions, so the row position
		// is the title's index in the adapter plus their count.
		int position = list.getHeaderViewsCount() + titles(main).indexOf(title);
		// Even with no view passed, performItemClick reaches the list's item-click listener with
		// this position and id.
		list.performItemClick(null, position, position);
		Intent opened = shadowOf(main).getNextStartedActivity();
		// setup() runs create, start and resume, so the details screen starts loading as it would
		// when opened normally.
		final DealDetailsActivity details = Robolectric.buildActivity(DealDetailsActivity.class, opened).setup().get();
		// Comments load after the screen appears; the test waits until the text no longer starts
		// with "Comments Loading".
		waitFor(() -> !text(details.findViewById(android.R.id.content), R.id.dealDetails_comments_textView).startsWith("Comments Loading"));
		return details;
	}

	@Test
	public void detailsShowTheDealAndItsComments() throws Exception {
		DealPadActivity main = launch();
		DealDetailsActivity details = openFromList(main, "Sony 55in 4K Smart TV");
		View page = details.findViewById(android.R.id.content);

		Spanned title = (Spanned) details.getSupportActionBar().getTitle();
		assertEquals("Sony 55in 4K Smart TV", title.toString());
		// The title is a Spanned that carries exactly one TypefaceSpan, so the custom font is
		// applied to it.
		assertEquals(1, title.getSpans(0, title.length(), TypefaceSpan.class).length);
		assertEquals("£499", text(page, R.id.dealDetails_price_textView));
		// The heat shows with a degree-style sign and, at this value, in the red colour.
		assertEquals("812˚", text(page, R.id.dealDetails_heat_textView));
		assertEquals(app.getResources().getColor(R.color.hukd_red), ((TextView) page.findViewById(R.id.dealDetails_heat_textView)).getCurrentTextColor());
		assertEquals("Currys", text(page, R.id.dealDetails_retailer_textView));
		String description = text(page, R.id.dealDetails_desc_textView);
		assertTrue(description.startsWith("Great price on this 4K TV.") && description.contains("Smart apps built in.") && description.contains("Free delivery."));
		// U+FFFC is the object replacement character that an image tag leaves in HTML converted to
		// text; none may remain in the description.
		assertFalse(description.contains("\uFFFC")); // no picture left in the text
		assertEquals("tvfan", text(page, R.id.dealDetails_poster_textView));
		assertTrue(text(page, R.id.dealDetails_date_textView).endsWith("ago"));
		String comments = text(page, R.id.dealDetails_comments_textView);
		assertTrue(comments.contains("bargainbob") && comments.contains("Bought one, great picture.") && comments.contains("Was cheaper"));
		// Quoted text inside a comment must be left out.
		assertFalse(comments.contains("ignored quote"));
		final ImageView image = (ImageView) page.findViewById(R.id.dealDetails_imageView);
		// The details image is loaded at full size, which ImageLoader decodes without sampling, so
		// the bitmap keeps the 400-pixel width.
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 400);

		DealDetailsActivity quiet = openFromList(main, "Air fryer 5.5L");
		// A deal with no comments shows a fixed message instead of an empty area.
		assertEquals("No comments yet", text(quiet.findViewById(android.R.id.content), R.id.dealDetails_comments_textView));
	}

	/** Waits for the dual pane's right side to show a deal, and gives its title. */
	private static String openedOnTheRight(DealPadActivity main) throws InterruptedException {
		// Waits until the right container's details title is non-empty, which happens once the
		// first load has selected a deal.
		waitFor(() -> text(main.findViewById(R.id.right_fragment_container), R.id.dealDetails_title_textView).length() > 0);
		return text(main.findViewById(R.id.right_fragment_container), R.id.dealDetails_title_textView);
	}

	@Test
	public void goToDealOpensTheLinkResolvingAmazonOnes() throws Exception {
		DealPadActivity main = launch();
		DealDetailsActivity details = openFromList(main, "Sony 55in 4K Smart TV");
		details.findViewById(R.id.dealDetails_goToDeal).performClick();
		Intent view = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// An ordinary deal opens its own link, unchanged, as an ACTION_VIEW intent.
		assertEquals(server.url("/visit/1001"), view.getDataString());

		final DealDetailsActivity amazon = openFromList(main, "Echo Dot smart speaker at Amazon");
		amazon.findViewById(R.id.dealDetails_goToDeal).performClick();
		// The second deal's link is produced asynchronously, so the test waits for the started
		// activity before checking the final address.
		waitFor(() -> shadowOf(amazon).peekNextStartedActivity() != null);
		assertEquals("http://www.amazon.co.uk/gp/product/B07PJV3JPR/ref=as_li_ss_il?ie=UTF8&camp=1634&creative=19450"
				+ "&creativeASIN=B07PJV3JPR&linkCode=as2&tag=AFFILIATE_TAG", shadowOf(amazon).getNextStartedActivity().getDataString());

		// Built with an empty link and passed straight into the intent, this deal exercises the
		// toast for a missing url.
		Deal noLink = new Deal("No link", "<p>x</p>", "1.00", "Shop", "", "", "", "", "5°", "me", "now", false);
		DealDetailsActivity empty = Robolectric.buildActivity(DealDetailsActivity.class,
				new Intent(app, DealDetailsActivity.class).putExtra("Deal", (android.os.Parcelable) noLink)).setup().get();
		empty.findViewById(R.id.dealDetails_goToDeal).performClick();
		assertEquals("No url for deal", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "large-land")
	public void dualPaneOpensTheDealInTheAppOrTheMainBrowser() throws Exception {
		DealPadActivity main = launch();
		// In dual pane the first listed deal opens on the right without a tap.
		assertEquals("Games console bundle with two games", openedOnTheRight(main));
		// With openInDefaultBrowser off, go-to-deal replaces the right pane with an in-app WebView
		// that loads the link.
		main.findViewById(R.id.dealDetails_goToDeal).performClick();
		settle();
		WebView page = (WebView) main.findViewById(R.id.webview);
		assertEquals(server.url("/visit/1008"), shadowOf(page).getLastLoadedUrl());

		// Set directly on the static field; onGoToSelected reads it at call time, so the same link
		// now goes out as an ACTION_VIEW intent.
		DealPadActivity.openInDefaultBrowser = true;
		main.onGoToSelected(server.url("/visit/1008"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

		// with no top deals the header goes, and the first deal is still the one opened
		JsonParser.todaysHottestUrl = server.url("/none");
		assertEquals("Games console bundle with two games", openedOnTheRight(launch()));
	}

	@Test
	public void bookmarksAreAddedListedAndRemoved() throws Exception {
		DealPadActivity main = launch();
		DealDetailsActivity details = openFromList(main, "Sony 55in 4K Smart TV");
		// The star menu item saves the deal, which the test checks through the first stored title.
		shadowOf(details).clickMenuItem(R.id.menu_starredItem);
		assertEquals("Sony 55in 4K Smart TV", new DealDBHelper(app).getDeals().get(0).getTitle());

		shadowOf(main).clickMenuItem(R.id.menu_bookmarks);
		ListView list = (ListView) main.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Sony 55in 4K Smart TV", ((Deal) list.getAdapter().getItem(0)).getTitle());
		// Refresh replaces the bookmark-only list with fetched deals, detected by the adapter
		// having more than one row.
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> dealAdapter(main) != null && titles(main).size() > 1);

		// reopened, the checkbox shows the bookmark, and unticking it removes the bookmark
		CheckBox favourite = (CheckBox) openFromList(main, "Sony 55in 4K Smart TV").findViewById(R.id.dealDetails_favourite_button);
		assertTrue(favourite.isChecked());
		// Unticking deletes the bookmark straight away, leaving the table empty.
		favourite.performClick();
		assertTrue(new DealDBHelper(app).getDeals().isEmpty());
	}

	@Test
	public void shareSendsTheShortLinkOrTheLongOne() throws Exception {
		DealPadActivity main = launch();
		final DealDetailsActivity details = openFromList(main, "Sony 55in 4K Smart TV");
		shadowOf(details).clickMenuItem(R.id.menu_share);
		waitFor(() -> shadowOf(details).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// The shared text is the title, a short link on the test server's /s/ path with any
		// number, and a fixed footer.
		assertTrue(text, text.matches("Sony 55in 4K Smart TV - " + server.url("/s/\\d+") + "\n\nSent from DealPad for Android."));

		// With the static shortening address pointed at a path that refuses, getShortUrl throws,
		// and sharing must fall back to the deal's full link.
		BitlyAndroid.shortenUrl = server.url("/refused");
		shadowOf(details).clickMenuItem(R.id.menu_share);
		waitFor(() -> shadowOf(details).peekNextStartedActivity() != null);
		text = ((Intent) shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertEquals("Sony 55in 4K Smart TV - " + server.url("/visit/1001") + "\n\nSent from DealPad for Android.", text);
	}
}
