/*
 * Checks how Deal normalises its fields through both constructors: the positional feed constructor
 * and the JSONObject one. The two paths write heat with different marks, a degree sign (°) from
 * the feed and a ring above (˚) from JSON.
 */
package com.lanrodor.dealpad.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DealTest {

	/**
	 * Fixes every other positional argument, so each assertion varies only the amount, heat and
	 * expired values.
	 */
	private static Deal feedDeal(String amount, String heat, String expired) {
		return new Deal("1", "t", "d", amount, heat, "r", "", "", "", "p", "now", expired);
	}

	@Test
	public void feedAmountsAndHeatAreNormalised() {
		// From the feed: "99p" becomes 0.99, a bare "5" gets two decimals and "null" passes
		// through. Heat 123.6 rounds to 124 and -3.4 to -3. Expired matches "true" in any case but
		// not "yes".
		assertEquals("0.99", feedDeal("99p", "1", "false").getAmount());
		assertEquals("5.00", feedDeal("5", "1", "false").getAmount());
		assertEquals("null", feedDeal("null", "1", "false").getAmount());
		assertEquals("124°", feedDeal("5", "123.6", "false").getHeat());
		assertEquals("-3°", feedDeal("5", "-3.4", "false").getHeat());
		assertTrue(feedDeal("5", "1", "TRUE").isExpired());
		assertFalse(feedDeal("5", "1", "yes").isExpired());
	}

	@Test
	public void jsonDealsFallBackToDefaults() throws Exception {
		// From JSON: a missing description falls back to the title, and heat truncates toward zero
		// (45.9 gives 45, -3.7 gives -3), unlike the feed's rounding.
		Deal empty = new Deal(new JSONObject("{\"title\":\"Only a title\"}"));
		assertEquals("Only a title", empty.getDescription());
		assertEquals("0˚", empty.getHeat());
		assertEquals("", empty.getRetailer());
		assertNull(empty.getThumbnailUrl());
		assertFalse(empty.isExpired());
		assertEquals("45˚", new Deal(new JSONObject("{\"temperature_rating\":45.9}")).getHeat());
		assertEquals("-3˚", new Deal(new JSONObject("{\"temperature_rating\":-3.7}")).getHeat());
	}
}
