/*
 * Builds HTTP requests to a deals REST API and to a separate today's-hottest feed, and turns their
 * JSON replies into lists of Deal and Comment objects. The public fetchDeals and searchDeals
 * overloads all pass to one private fetchDeals. It gathers query parameters in a LinkedHashMap,
 * has hukdSignedRequest encode them into a URL and OAuth-sign the connection, and then parses the
 * "data" array. fetchComments uses the same signing path. Deals flagged by
 * dealContainsPotentialNonResolvedAmazonDeeplink get their deeplink moved into the deal URL, which
 * resolveAmazonURL can then follow through redirects and rewrite with the affiliate tag. Each
 * fetch catches its own exceptions and returns whatever it had parsed up to the failure.
 */
package com.lanrodor.dealpad.library.parser;

import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;

import com.lanrodor.dealpad.library.Comment;
import com.lanrodor.dealpad.library.Deal;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParser {

	/** The deals REST API's and today's-hottest feed's addresses. */
	public static String restApiUrl = "https://www.hotukdeals.com/rest_api/v2/";
	public static String todaysHottestUrl = "http://apps.dealfeed.example/hotAPI.php";

	/**
	 * Lower-case category and forum names mapped to the ids sent as topic_id and type_id; both
	 * maps are unmodifiable once the static block finishes.
	 */
	private static final Map<String, String> categoryMap;
	private static final Map<String, String> forumMap;

	static {
		Map<String, String> aCategoryMap = new HashMap<String, String>();
		aCategoryMap.put("audiovisual", "3");
		aCategoryMap.put("mobiles", "11");
		aCategoryMap.put("gaming", "19");
		aCategoryMap.put("computers", "2");
		aCategoryMap.put("entertainment", "4");
		aCategoryMap.put("home", "10");
		aCategoryMap.put("fashion", "5");
		aCategoryMap.put("kids", "5");
		aCategoryMap.put("groceries", "16");
		aCategoryMap.put("travel", "14");
		aCategoryMap.put("restaurant", "20");
		categoryMap = Collections.unmodifiableMap(aCategoryMap);


		Map<String, String> aForumMap = new HashMap<String, String>();
		aForumMap.put("deals", "1");
		aForumMap.put("vouchers", "2");
		aForumMap.put("freebies", "3");
		forumMap = Collections.unmodifiableMap(aForumMap);
	}

	public static ArrayList<Deal> fetchDeals(String order, String forum,
			String category,String numResults, boolean excludeExpired) {

		// Defaults the page to "1".
		return fetchDeals(order, forum, category,numResults, "1", excludeExpired);
	}

	

	

	public static ArrayList<Deal> fetchTodaysHottestDeals(String forum,String category) 
	{
		ArrayList<Deal> listItems = new ArrayList<Deal>();

		// forum and category are appended without URL encoding, so they must already be safe in a
		// query string.
		String requestUrl = todaysHottestUrl + "?type=" + forum + "&cat=" + category;
		try 
		{
			URL json = new URL(requestUrl);
			URLConnection urlConnection = json.openConnection();
			urlConnection.setConnectTimeout(3000);
			urlConnection.setReadTimeout(5000);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(urlConnection.getInputStream()));


			// Only the first line is read, so the reply must be a JSON document on a single line.
			String line = in.readLine();
			in.close();
			Log.d("Hottest Request  line :",line);

			JSONObject obj = new JSONObject(line );

			JSONObject dealsObj = obj.getJSONObject("deals");

			Log.d("Hottest Request  dealsObj :",dealsObj.toString());

			JSONArray ja = dealsObj.getJSONArray("items");

			Log.d("Hottest Request  ja :",ja.toString());

			for (int i = 0; i < ja.length(); i++) {


				JSONObject jo = (JSONObject) ja.get(i);

				// dealID comes from the image file name: for a last path segment "12345_2.jpg",
				// the part before the first underscore gives "12345". The length checks cover
				// split returning no elements, as for a string made only of separators, which
				// leaves dealID empty.
				String dealID = "";
				String thumbnailURL = jo.getString("deal_image");
				String[] thumbnailURLParts = thumbnailURL.split("/");
				if (thumbnailURLParts.length>0)
				{
					thumbnailURLParts = thumbnailURLParts[thumbnailURLParts.length-1].split("_");
					if (thumbnailURLParts.length>0)			
					{
						dealID = thumbnailURLParts[0];
						
					}
				}

				Deal deal = new Deal(dealID,
						jo.getString("title"),
						jo.getString("description"),
						jo.getString("price"),
						jo.getString("temperature"),
						jo.getString("retailer"),
						thumbnailURL,
						jo.getString("deal_image_highres"),
						jo.getString("mobile_deal_link"),
						jo.getString("poster_name"),
						jo.getString("submit_time"),"false");
			
				
				// deal_link is stored as the deeplink, apart from mobile_deal_link, which goes to
				// the constructor.
				deal.setDeeplink(jo.getString("deal_link"));

				listItems.add(deal); 
				 Log.d("Hottest Request ","new deal added :"+deal);
			}

		} catch (Exception e1) {
			// A missing key or bad reply stops the loop here, and the deals added before the
			// failure are still returned.
			e1.printStackTrace();
		}

		return listItems;

	}



	public static ArrayList<Deal> fetchDeals(String order, String forum,
			 String category,String numResults, String page, boolean excludeExpired) {

		return fetchDeals("thread", order, forum, category, numResults, page,excludeExpired,null);

	}



	public static ArrayList<Deal> searchDeals(String query, String forum, String numResults, 
			String page, boolean excludeExpired) {

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("query",query);
		// Search results are always ordered by relevance and never filtered by category, because
		// category is passed as null.
		return fetchDeals("thread/search", "relevance", forum, null, numResults, page, excludeExpired, params);

	}



	private static ArrayList<Deal> fetchDeals(String endPoint, String order, String forum, 
			String category, String numResults, String page, boolean excludeExpired, Map<String,String> additionalParams) {
		ArrayList<Deal> listItems = new ArrayList<Deal>();
		
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		// LinkedHashMap keeps insertion order, so the query string lists these keys in this order,
		// then any topic, type and extra parameters.
		params.put("order_by",order);
		params.put("limit",numResults);
		params.put("page",page);
		params.put("expired", excludeExpired ? "0" : "1");
		if (category != null)
		{
			// An unknown category is dropped silently, which gives an unfiltered listing rather
			// than an error.
			String categoryID = categoryMap.get(category.toLowerCase());
			if (categoryID != null)
			{
				params.put("topic_id",categoryID);
			}

		}

		// forum must not be null because toLowerCase is called on it unguarded; a name missing
		// from forumMap just omits type_id.
		String forumID = forumMap.get(forum.toLowerCase());
		if (forumID != null)
		{
			params.put("type_id",forumID);
		}
		if (additionalParams != null)
		{
			// putAll runs last, so an extra parameter with the same key replaces the built-in
			// value.
			params.putAll(additionalParams);
		}
		try {
			HttpURLConnection request = hukdSignedRequest(endPoint, params);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(request.getInputStream()));
			
			String line = in.readLine();
			in.close();
			JSONArray dealsJSONArray = new JSONObject(line).getJSONArray("data");
			for (int i = 0; i < dealsJSONArray.length(); i++) {
				JSONObject dealJSON = (JSONObject) dealsJSONArray.get(i);
				Deal deal = new Deal(dealJSON);
				//If we the deeplink is an amazon URL, promote it to the dealURL and set deeplink as null to indicate we need to 
				//resolve it ourselves
				if (dealContainsPotentialNonResolvedAmazonDeeplink(deal))
				{
					deal.setDealUrl(deal.getDeeplink());
					deal.setDeeplink(null);
				}
				listItems.add(deal); 
			}
		} catch (Exception e1) {
			// As in the hottest feed, a failure midway returns the deals parsed so far.
			e1.printStackTrace();
		}

		return listItems;
	}

	/**
	 * Returns a signed HttpURLConnection that has not yet connected. On any error it returns null,
	 * and the caller's getInputStream then throws inside the caller's try, which yields an empty
	 * list.
	 */
	private static HttpURLConnection hukdSignedRequest(String endPoint,
			Map<String,String> params) {
		HttpURLConnection request = null;
		String baseUrl = restApiUrl + endPoint;
		StringBuilder requestUrl = new StringBuilder();
		requestUrl.append(baseUrl);
		Boolean isFirstParam = true;

		try {
			for (Map.Entry<String, String> param : params.entrySet()) {
				// The first pair gets '?' and later ones get '&'. For {limit=40, page=2} this
				// appends "?limit=40&page=2", and an empty map leaves the bare endpoint URL.
				if (isFirstParam)
				{
					requestUrl.append('?');
					isFirstParam = false;
				}
				else
					requestUrl.append('&');
				requestUrl.append(URLEncoder.encode(param.getKey(), "UTF-8"));
				requestUrl.append('=');
				// String.valueOf turns a null value into the text "null" instead of throwing.
				requestUrl.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
			}

			String consumerKey = "YOUR_CONSUMER_KEY";
			String consumerSecret = "YOUR_CONSUMER_SECRET";

			OAuthConsumer consumer = new DefaultOAuthConsumer(
					consumerKey, 
					consumerSecret);
			URL hukdURL = new URL(requestUrl.toString());
			request = (HttpURLConnection) hukdURL.openConnection();
			request.setRequestProperty("Mobile-Go-Pepper", "true");
			// Signing sets a header on the connection, and HttpURLConnection accepts headers only
			// before it connects, so this must come before any getInputStream call.
			consumer.sign(request);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return request;
	}


	
	public static ArrayList<Comment> fetchComments(String dealID, Integer page)
	{
		ArrayList<Comment> comments = new ArrayList<Comment>();
		Integer commentsPerPage = 40;
		String endPoint = "thread/"+dealID+"/comments";
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("limit",commentsPerPage.toString());
		params.put("page",page.toString());
		try {
			HttpURLConnection request = hukdSignedRequest(endPoint, params);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(request.getInputStream()));
			
			String line = in.readLine();
			in.close();
			JSONObject obj = new JSONObject(line );
			JSONArray commentsJSON = obj.getJSONArray("data");
			for (int i = 0; i < commentsJSON.length(); i++) {
				
				JSONObject commentJSON = commentsJSON.getJSONObject(i);
				// optJSONArray returns null when "content" is missing; the inner loop then throws,
				// ending parsing with the comments gathered so far.
				JSONArray commentContentsJSON = commentJSON.optJSONArray("content");
				
				String userComment = "";
				for (int j=0; j<commentContentsJSON.length(); ++j)
				{
					JSONObject commentContentJSON = commentContentsJSON.getJSONObject(j);
					String contentType = commentContentJSON.getString("_type");
					// Only parts typed "string" are kept. Each is stripped of HTML, trimmed and
					// followed by a blank line, and the final trim removes the trailing separator.
					if (contentType.equals("string"))
					{
						String content = Html.fromHtml(commentContentJSON.getString("content")).toString().trim();
						userComment += content + "\n\n";
					}
				}
				
				String commentPosterUsername = commentJSON.getJSONObject("poster").getString("username");
				// posted is in seconds, so it is scaled to milliseconds. At minute resolution, a
				// comment posted 600 seconds ago reads like "10 minutes ago".
				String postedString = DateUtils.getRelativeTimeSpanString(commentJSON.getLong("posted")*1000, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
				Comment comment = new Comment(commentPosterUsername, postedString, userComment.trim());
				
				comments.add(comment);
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return comments;
	}



	private static Boolean isAmazonUrl(String url)
	{
		// A URL counts only if it mentions the retailer domain and is not a hotukdeals URL that
		// merely embeds that domain later on.
		Boolean containsAmazon = url.matches(".*amazon.co.uk.*");
		Boolean hukdRedirectUrl = url.matches(".*hotukdeals.*amazon.co.uk.*");
		return containsAmazon && !hukdRedirectUrl;
	}

	public static String resolveAmazonURL(String url)
	{
		String resolvedURL = url;
		try
		{
			Integer redirectAttempts = 0;
			// Follows at most three redirects by hand through each Location header. It stops early
			// once the URL is a direct retailer link or a response carries no Location.
			while (!isAmazonUrl(resolvedURL) && redirectAttempts < 3)
			{
				HttpURLConnection connection = (HttpURLConnection) new URL(resolvedURL).openConnection();

				connection.setInstanceFollowRedirects(false);
				connection.connect();
				connection.getInputStream();
				String redirectLocation = connection.getHeaderField("Location");
				connection.disconnect();

				if (redirectLocation == null)
					break;
				resolvedURL = redirectLocation;
				redirectAttempts++;
			}

			if (isAmazonUrl(resolvedURL))
			{ //Correct the amazon URL to add in the affiliate tag
				// A path Name/dp/ID/ref=x splits into scheme, empty, host, Name, dp, ID and ref=x,
				// so bits[5] holds the id; a lone "d" in that slot shifts it to bits[6].
				String[] bits = resolvedURL.split("/");

				String amazonProdID = "";
				if (bits.length > 5)
				{
					amazonProdID = bits[5];
					if (amazonProdID.length() <= 1 && amazonProdID.equalsIgnoreCase("d") && bits.length > 6)
					{
						amazonProdID = bits[6];
					}
				}

				// A path Name/ID splits into exactly 5 parts, and for Name/ID/ref=x bits[5] is the
				// ref segment, so both cases take the id from bits[4].
				if (bits.length == 5 || amazonProdID.matches(".*ref=.*"))
				{	
					//it's in the form amazon.co.uk/<product-name>/<product-id>/ref=...
					//so take the product id segment and use that to construct url
					amazonProdID = bits[4];
				}

				// An id of seven characters or fewer leaves the URL unchanged; a longer one
				// rebuilds a product link that carries the affiliate tag.
				if (amazonProdID.length() > 7)
				{
					resolvedURL = "http://www.amazon.co.uk/gp/product/"+amazonProdID+"/ref=as_li_ss_il?ie=UTF8&camp=1634&creative=19450&creativeASIN="+amazonProdID+"&linkCode=as2&tag=AFFILIATE_TAG";
				}
			}
		}
		catch (Exception e)
		{
			// On any network error, the last URL reached is returned.
			e.printStackTrace();
		}

		return resolvedURL;
	}


	/**
	 * Check if a deal contains a non-resolved Amazon deeplink. I.e. A link to an amazon site but is not 
	 * one of our affiliate links (it is not resolved into one of our affiliate deeplinks). 
	 */
	private static Boolean dealContainsPotentialNonResolvedAmazonDeeplink(Deal deal) {
		
		//If it contains our tag (and it will have when we have resolved the amazon url already) then it is not non resolved
		if (deal.getDeeplink().contains("tag=AFFILIATE_TAG"))
		{
			return false;
		}
		
		// Matching is a case-insensitive substring test on the title or retailer, so a retailer
		// "Amazon UK" returns true. The deeplink is only checked for the tag and must be non-null.
		Boolean titleContainsAmazon = deal.getTitle().toLowerCase().contains("amazon");
		Boolean retailerContainsAmazon = deal.getRetailer().toLowerCase().contains("amazon");
		Boolean possibleAmazonDeeplink = titleContainsAmazon || retailerContainsAmazon;
		
		return possibleAmazonDeeplink;
	}

}
