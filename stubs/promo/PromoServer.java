/*
 * Replacement for the app maker's promo list server behind the `web` string (it can't be had).
 * GET <path>?lang=..&package=.. answers with a JSON array of the promos in promo.json for that
 * language (English when it has none), leaving out the asking package's own entry; each `image`
 * is made into a link to this server. Any other GET serves the file of that name beside it.
 */
package promo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class PromoServer {
	private static final File DIR = new File("stubs/promo");

	/** Starts the server for the list at listUrl (on localhost) and returns it; stop(0) ends it. */
	public static HttpServer start(String listUrl) throws IOException {
		URI uri = URI.create(listUrl);
		final String listPath = uri.getPath();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", uri.getPort()), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					String path = exchange.getRequestURI().getPath();
					if (path.equals(listPath))
						answer(exchange, 200, list(exchange).getBytes("UTF-8"));
					else {
						File file = new File(DIR, new File(path).getName());
						if (file.isFile())
							answer(exchange, 200, Files.readAllBytes(file.toPath()));
						else
							answer(exchange, 404, new byte[0]);
					}
				} catch (Exception e) {
					answer(exchange, 500, new byte[0]);
				}
			}
		});
		server.start();
		return server;
	}

	private static String list(HttpExchange exchange) throws Exception {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		JSONObject all = new JSONObject(new String(Files.readAllBytes(new File(DIR, "promo.json").toPath()), "UTF-8"));
		JSONArray promos = all.optJSONArray(String.valueOf(query.get("lang")));
		if (promos == null)
			promos = all.getJSONArray("en");
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		JSONArray result = new JSONArray();
		for (int i = 0; i < promos.length(); i++) {
			JSONObject promo = promos.getJSONObject(i);
			if (promo.getString("package").equals(query.get("package")))
				continue;
			promo.put("image", base + "/" + promo.getString("image"));
			result.put(promo);
		}
		return result.toString();
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
