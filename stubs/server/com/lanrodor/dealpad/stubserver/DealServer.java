/*
 * Stand-in for the servers DealPad talks to, which can't be reached here: the deals REST API, the
 * today's-hottest feed, the deals' visit links, the link shortener and the images. It serves the
 * deals in stubs/server/deals.json on 127.0.0.1 for real: filtering, sorting, paging and searching
 * them, one line of JSON a response. Test-time code only: the app does not ship it.
 */
package com.lanrodor.dealpad.stubserver;

import com.lanrodor.dealpad.library.BitlyAndroid;
import com.lanrodor.dealpad.library.parser.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves the deals read from stubs/server/deals.json over HTTP on a free loopback port. start()
 * builds one shared instance and points the app's REST, hottest-feed and shortener addresses at
 * it. handle() routes each request by its first path segment to the JSON page builders, redirects,
 * short-link minting or generated single-colour images. Any exception thrown while answering
 * becomes a 500 whose body is the exception text.
 */
public class DealServer implements HttpHandler {
	private static DealServer running;

	private final HttpServer server;
	private final String base;
	private final JSONObject data;
	private final List<JSONObject> deals = new ArrayList<JSONObject>();
	private final long now = System.currentTimeMillis() / 1000;
	private final Map<String, String> shortLinks = new HashMap<String, String>();
	private final Map<String, String> longLinks = new HashMap<String, String>();

	private DealServer() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/deals.json")), StandardCharsets.UTF_8));
		JSONArray all = data.getJSONArray("deals");
		for (int i = 0; i < all.length(); i++) {
			deals.add(all.getJSONObject(i));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Starts the server once, and points the app's server settings at it. */
	public static synchronized DealServer start() throws Exception {
		if (running == null) {
			running = new DealServer();
		}
		JsonParser.restApiUrl = running.base + "/rest_api/v2/";
		JsonParser.todaysHottestUrl = running.base + "/hotAPI.php";
		BitlyAndroid.shortenUrl = running.base + "/shorten";
		return running;
	}

	public String url(String path) {
		return base + path;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		Map<String, String> query = new HashMap<String, String>();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		String[] path = uri.getPath().substring(1).split("/");
		try {
			if (path[0].equals("rest_api")) {
				String auth = exchange.getRequestHeaders().getFirst("Authorization");
				// This checks only that the header contains oauth_consumer_key and never verifies
				// the OAuth signature, unlike an OAuth-signed API, which rejects a request whose
				// signature does not match.
				if (auth == null || !auth.contains("oauth_consumer_key")) {
					send(exchange, 401, "text/plain", "{\"error\":\"not signed\"}".getBytes());
				} else if (path.length == 5 && path[4].equals("comments")) {
					sendJson(exchange, new JSONObject().put("data", comments(path[3])));
				} else {
					sendJson(exchange, new JSONObject().put("data", threads(query, path.length == 4 && path[3].equals("search"))));
				}
			} else if (path[0].equals("hotAPI.php")) {
				sendJson(exchange, new JSONObject().put("deals", new JSONObject().put("items", todaysHottest(query))));
			} else if (path[0].equals("visit")) {
				JSONObject deal = find(path[1]);
				String asin = deal.optString("asin", "");
				redirect(exchange, asin.length() > 0
						? "http://www.amazon.co.uk/" + deal.getString("title").replaceAll("\\W+", "-") + "/dp/" + asin + "/ref=sr_1_1"
						: base + "/product/" + path[1]);
			} else if (path[0].equals("shorten")) {
				shorten(exchange, query.get("longUrl"));
			} else if (path[0].equals("s") && longLinks.containsKey(uri.getPath())) {
				redirect(exchange, longLinks.get(uri.getPath()));
			} else if (path[0].equals("img")) {
				send(exchange, 200, "image/png", image(uri.getPath()));
			} else if (path[0].equals("deal") || path[0].equals("product")) {
				JSONObject deal = find(path[1]);
				send(exchange, 200, "text/html", ("<html><body><h1>" + deal.getString("title") + "</h1>"
						+ deal.getString("description") + "</body></html>").getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes());
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes());
		}
	}

	private JSONObject find(String id) {
		for (JSONObject deal : deals) {
			if (String.valueOf(deal.optInt("id")).equals(id)) {
				return deal;
			}
		}
		throw new IllegalArgumentException("no deal " + id);
	}

	/** A page of deals filtered by forum, topic and expiry, in hot, new or relevance order. */
	private JSONArray threads(Map<String, String> query, boolean search) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		final String words = search ? query.get("query").toLowerCase() : "";
		for (JSONObject deal : deals) {
			if ("0".equals(query.get("expired")) && deal.getBoolean("expired")) {
				continue;
			}
			if (query.containsKey("type_id") && !query.get("type_id").equals(data.getJSONObject("forums").optString(deal.getString("forum")))) {
				continue;
			}
			if (query.containsKey("topic_id") && !query.get("topic_id").equals(data.getJSONObject("topics").optString(deal.getString("category")))) {
				continue;
			}
			if (search && !(deal.getString("title").toLowerCase().contains(words) || deal.getString("description").toLowerCase().contains(words))) {
				continue;
			}
			found.add(deal);
		}
		Comparator<JSONObject> order = "new".equals(query.get("order_by"))
				? Comparator.comparingInt((JSONObject d) -> d.optInt("age_minutes"))
				: Comparator.comparingDouble((JSONObject d) -> -d.optDouble("temperature"));
		if (search) {
			// relevance: matches in the title before matches in the description only
			order = Comparator.comparing((JSONObject d) -> !d.optString("title").toLowerCase().contains(words)).thenComparing(order);
		}
		found.sort(order);
		int limit = Integer.parseInt(query.get("limit"));
		int first = (Integer.parseInt(query.get("page")) - 1) * limit;
		JSONArray page = new JSONArray();
		for (int i = first; i < Math.min(first + limit, found.size()); i++) {
			JSONObject deal = found.get(i);
			String id = String.valueOf(deal.getInt("id"));
			page.put(new JSONObject().put("thread_id", id).put("title", deal.getString("title"))
					.put("description", deal.getString("description")).put("submitted", submitted(deal))
					.put("image", new JSONObject().put("uri", base + "/img/" + id + "_thumb.jpg").put("large_uri", base + "/img/" + id + "_large.jpg"))
					.put("merchant", new JSONObject().put("name", deal.getString("merchant")))
					.put("poster", new JSONObject().put("username", deal.getString("poster")))
					.put("price", deal.get("price")).put("temperature_rating", deal.getDouble("temperature"))
					.put("deal_uri", base + "/deal/" + id).put("expired", deal.getBoolean("expired"))
					.put("visit_uri", base + "/visit/" + id));
		}
		return page;
	}

	/** When a deal or comment was posted, from its age in minutes. */
	private long submitted(JSONObject posted) {
		return now - 60L * posted.optInt("age_minutes");
	}

	private JSONArray comments(String id) throws Exception {
		JSONArray comments = new JSONArray();
		JSONArray stored = find(id).optJSONArray("comments");
		for (int i = 0; stored != null && i < stored.length(); i++) {
			JSONObject comment = stored.getJSONObject(i);
			comments.put(new JSONObject().put("content", comment.getJSONArray("content"))
					.put("poster", new JSONObject().put("username", comment.getString("poster")))
					.put("posted", submitted(comment)));
		}
		return comments;
	}

	/** The five hottest deals of a forum (and category, unless "all") posted in the last day. */
	private JSONArray todaysHottest(Map<String, String> query) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject deal : deals) {
			if (deal.getString("forum").equalsIgnoreCase(query.get("type")) && deal.getInt("age_minutes") < 24 * 60
					&& ("all".equalsIgnoreCase(query.get("cat")) || deal.getString("category").equalsIgnoreCase(query.get("cat")))) {
				found.add(deal);
			}
		}
		found.sort(Comparator.comparingDouble((JSONObject d) -> -d.optDouble("temperature")));
		JSONArray items = new JSONArray();
		for (JSONObject deal : found.subList(0, Math.min(5, found.size()))) {
			String id = String.valueOf(deal.getInt("id"));
			items.put(new JSONObject().put("deal_image", base + "/img/" + id + "_thumb.jpg").put("title", deal.getString("title"))
					.put("description", deal.getString("description")).put("price", deal.get("price"))
					.put("temperature", deal.getDouble("temperature")).put("retailer", deal.getString("merchant"))
					.put("deal_image_highres", base + "/img/" + id + "_large.jpg").put("mobile_deal_link", base + "/deal/" + id)
					.put("poster_name", deal.getString("poster")).put("submit_time", deal.getInt("age_minutes") + " minutes ago")
					.put("deal_link", base + "/visit/" + id));
		}
		return items;
	}

	private void shorten(HttpExchange exchange, String longUrl) throws IOException {
		if (longUrl == null || !longUrl.matches("https?://[^\\s/]+.*")) {
			send(exchange, 500, "text/plain", "INVALID_URI".getBytes());
			return;
		}
		synchronized (shortLinks) {
			if (!shortLinks.containsKey(longUrl)) {
				String path = "/s/" + (shortLinks.size() + 1);
				shortLinks.put(longUrl, base + path);
				longLinks.put(path, longUrl);
			}
			send(exchange, 200, "text/plain", shortLinks.get(longUrl).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A small PNG in one colour that depends on the address: larger for the large images. */
	private byte[] image(String path) throws IOException {
		boolean large = path.contains("_large");
		BufferedImage img = new BufferedImage(large ? 400 : 100, large ? 300 : 100, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		send(exchange, 302, "text/plain", location.getBytes(StandardCharsets.UTF_8));
	}

	private void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
		send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
