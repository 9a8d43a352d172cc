/*
 * Sends one GET request to the shortening address and reads the first line of the reply as the
 * short link. The login, key and long link go in as URL-encoded query parameters, and format=txt
 * asks for plain text. A status other than 200, or a blank first line, throws an Exception. The
 * address is a public static field, so callers can point it elsewhere before a call.
 */
package com.lanrodor.dealpad.library;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Shortens links through the link-shortening service.
 */
public class BitlyAndroid {
	/** The shortening service's address. */
	public static String shortenUrl = "https://api-ssl.bitly.com/v3/shorten";

	private final String login;
	private final String apiKey;

	public BitlyAndroid(String login, String apiKey) {
		this.login = login;
		this.apiKey = apiKey;
	}

	/**
	 * Returns the short link, or throws when the service answers with an error or nothing.
	 */
	public String getShortUrl(String longUrl) throws Exception {
		// Each value is URL-encoded, so an ampersand or space in the long link cannot split the
		// query into extra parameters.
		URL request = new URL(shortenUrl + "?login=" + URLEncoder.encode(login, "UTF-8") + "&apiKey="
				+ URLEncoder.encode(apiKey, "UTF-8") + "&longUrl=" + URLEncoder.encode(longUrl, "UTF-8") + "&format=txt");
		HttpURLConnection connection = (HttpURLConnection) request.openConnection();
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new Exception("Link shortening failed: " + connection.getResponseCode());
		}
		// Only the first line is read; trim then removes any trailing spaces around the link.
		String shortUrl = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
		connection.disconnect();
		if (shortUrl == null || shortUrl.trim().length() == 0) {
			throw new Exception("Link shortening gave no link");
		}
		return shortUrl.trim();
	}
}
