/*
 * Calls JsonParser's static fetch and link-resolving methods against the DealServer's deals. It
 * checks which titles come back and how each deal's deeplink and deal URL are filled in. It
 * extends DealPadTestCase only for the server started before each test; no activity is launched.
 */
package com.lanrodor.dealpad.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrodor.dealpad.library.parser.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class JsonParserTest extends DealPadTestCase {

	private static List<String> titles(List<Deal> deals) {
		List<String> titles = new ArrayList<String>();
		for (Deal d : deals) {
			titles.add(d.getTitle());
		}
		return titles;
	}

	@Test
	public void fetchDealsSendsForumCategoryExpiryAndPage() {
		// Capitalised forum and category values ("Vouchers", "Groceries") still narrow the results
		// to the single groceries voucher.
		assertEquals(Arrays.asList("Free delivery voucher for groceries"),
				titles(JsonParser.fetchDeals("hot", "Vouchers", "Groceries", "10", true)));
		// an unknown category adds no filter
		assertEquals(Arrays.asList("10 percent off electricals voucher", "Free delivery voucher for groceries", "5 pounds off games"),
				titles(JsonParser.fetchDeals("hot", "vouchers", "everything", "10", true)));
		assertEquals(Arrays.asList("Phone case 2 for 1"),
				titles(JsonParser.fetchDeals("new", "deals", "mobiles", "2", "2", false)));
		// The same page with expired deals excluded is empty, so the one deal shown there without
		// the exclusion is expired.
		assertTrue(JsonParser.fetchDeals("new", "deals", "mobiles", "2", "2", true).isEmpty());

		// restApiUrl is static. Pointing it at a path the server does not serve makes fetchDeals
		// return an empty list rather than throw.
		JsonParser.restApiUrl = server.url("/missing/");
		assertTrue(JsonParser.fetchDeals("hot", "deals", "all", "10", true).isEmpty());
	}

	@Test
	public void amazonDealsWaitForTheirLinkToBeResolved() {
		// Among the audiovisual deals, sony at index 0 keeps its visit link as the deeplink and a
		// deal page as its URL. echo at index 2 has no deeplink, and its visit link becomes its
		// deal URL.
		List<Deal> deals = JsonParser.fetchDeals("hot", "deals", "audiovisual", "10", true);
		Deal sony = deals.get(0), echo = deals.get(2);
		assertEquals(server.url("/visit/1001"), sony.getDeeplink());
		assertEquals(server.url("/deal/1001"), sony.getDealUrl());
		assertNull(echo.getDeeplink());
		assertEquals(server.url("/visit/1003"), echo.getDealUrl());
	}

	@Test
	public void todaysHottestTakeTheirIdFromTheImageName() {
		// The top hottest deal carries id 1008, heat with a degree sign and a plain amount; a
		// freebie's amount comes back as "null".
		List<Deal> hottest = JsonParser.fetchTodaysHottestDeals("deals", "gaming");
		assertEquals(Arrays.asList("Games console bundle with two games", "Racing game for console at Amazon", "Gaming headset with mic"),
				titles(hottest));
		Deal top = hottest.get(0);
		assertEquals("1008", top.dealID);
		assertEquals("920°", top.getHeat());
		assertEquals("299.99", top.getAmount());
		assertEquals(server.url("/visit/1008"), top.getDeeplink());
		assertEquals("null", JsonParser.fetchTodaysHottestDeals("freebies", "all").get(0).getAmount());
	}

	@Test
	public void resolveAmazonURLFollowsAtMostThreeRedirectsAndAddsTheTag() throws Exception {
		// The expected result for visit link 1003: the Amazon product link with the tag parameter
		// added.
		String tagged = "http://www.amazon.co.uk/gp/product/B07PJV3JPR/ref=as_li_ss_il?ie=UTF8&camp=1634&creative=19450"
				+ "&creativeASIN=B07PJV3JPR&linkCode=as2&tag=AFFILIATE_TAG";
		String visit = server.url("/visit/1003");
		assertEquals(tagged, JsonParser.resolveAmazonURL(visit));
		// short links that lead to the visit link: three redirects reach Amazon, four do not
		String one = new BitlyAndroid("l", "k").getShortUrl(visit);
		String two = new BitlyAndroid("l", "k").getShortUrl(one);
		String three = new BitlyAndroid("l", "k").getShortUrl(two);
		assertEquals(tagged, JsonParser.resolveAmazonURL(two));
		assertEquals(visit, JsonParser.resolveAmazonURL(three));

		// A bare /dp/ link is rewritten to the tagged product form, while a link with a ref
		// segment after its /dp/ part comes back unchanged.
		assertEquals(tagged, JsonParser.resolveAmazonURL("http://www.amazon.co.uk/dp/B07PJV3JPR"));
		assertEquals("http://www.amazon.co.uk/x/dp/B07/ref=1", JsonParser.resolveAmazonURL("http://www.amazon.co.uk/x/dp/B07/ref=1"));
		// a link with no redirect is kept
		assertEquals(server.url("/product/1001"), JsonParser.resolveAmazonURL(server.url("/visit/1001")));
	}
}
