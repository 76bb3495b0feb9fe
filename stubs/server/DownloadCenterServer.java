/*
 * Stand-in for the game's Download Center server. It is not part of the app: run it from the
 * project root with `java stubs/server/DownloadCenterServer.java [port]` (port 80 unless given),
 * and point server.lumengames.example at this machine (stubs/hosts, given to the JVM with
 * -Djdk.net.hosts.file). It serves the items in stubs/server/items.txt, one line a request, in the
 * form DownloadCenter.requestSQLData parses:
 *   POST /finger_runner_2/indexrequest.php  package=0 lists every single level, package=1 every package
 *   POST /finger_runner_2/datarequest.php   id=N answers that item with its data; download=1 also
 *                                           counts one more download for it
 * Download counts are kept in memory only.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadCenterServer {
	// Positions of the fields the server reads, in the order name, designer, id, description,
	// date, downloads, package flag, data; the data may hold backticks of its own.
	private static final int ID = 2, DOWNLOADS = 5, PACKAGE = 6, DATA = 7;
	private static final List<String[]> items = new ArrayList<String[]>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		for (String line : Files.readAllLines(Paths.get("stubs/server/items.txt"), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			// The data runs from the seventh backtick to the end of the line, its own closing
			// backtick included.
			items.add(line.split("`", DATA + 1));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/finger_runner_2/indexrequest.php", exchange -> {
			String flag = form(exchange).get("package");
			StringBuilder answer = new StringBuilder();
			for (String[] item : items)
				if (item[PACKAGE].equals(flag))
					answer.append(fields(item, "`")).append("</br>"); // the index leaves the data empty
			reply(exchange, answer.toString());
		});
		server.createContext("/finger_runner_2/datarequest.php", exchange -> {
			Map<String, String> form = form(exchange);
			String answer = "";
			for (String[] item : items)
				if (item[ID].equals(form.get("id"))) {
					// Requests are handled one at a time, on the server's own thread.
					if ("1".equals(form.get("download")))
						item[DOWNLOADS] = "" + (Integer.parseInt(item[DOWNLOADS]) + 1);
					answer = fields(item, item[DATA]) + "</br>";
				}
			reply(exchange, answer);
		});
		server.start();
		System.out.println("Download Center stand-in on 127.0.0.1:" + port + ", " + items.size() + " items");
	}

	// Every field followed by a backtick; data is the last field's text with its backtick.
	private static String fields(String[] item, String data) {
		String build = "";
		for (int i = 0; i < DATA; i++)
			build += item[i] + "`";
		return build + data;
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0)
				form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static void reply(HttpExchange exchange, String answer) throws IOException {
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		// -1 sends no body: for this server 0 would mean a body of unknown length.
		exchange.sendResponseHeaders(200, bytes.length > 0 ? bytes.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
