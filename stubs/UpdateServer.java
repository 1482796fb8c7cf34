// Stand-in for the update server at download.updates.example, which can't be had here.
// Run: java stubs/UpdateServer.java PORT DIR, and point the preferences PROXY_HOST/PROXY_PORT at localhost and PORT:
// the program then reaches it as its HTTP proxy. DIR holds release files named PRODUCT-VERSION.OS.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {
	public static void main(String[] arguments) throws IOException {
		File dir = new File(arguments[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(arguments[0])), 0);
		server.createContext("/redirect/", exchange -> {
			Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
			String name = newest(dir, query);
			String host = exchange.getRequestHeaders().getFirst("Host");
			send(exchange, (name == null ? "" : version(name, query) + "\nhttp://" + host + "/files/" + name).getBytes("UTF-8"));
		});
		server.createContext("/files/", exchange -> send(exchange,
				Files.readAllBytes(new File(dir, new File(exchange.getRequestURI().getPath()).getName()).toPath())));
		server.start();
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> result = new HashMap<>();
		for(String pair : query == null ? new String[0] : query.split("&")) {
			String[] parts = pair.split("=", 2);
			result.put(parts[0], parts.length < 2 ? "" : URLDecoder.decode(parts[1], "UTF-8"));
		}
		return result;
	}

	// The file of the asked product and os with the highest version; for an update, of the asked major.minor only.
	private static String newest(File dir, Map<String, String> query) {
		String best = null;
		for(String name : dir.list()) {
			if(!name.startsWith(query.get("product") + "-") || !name.endsWith("." + query.get("os"))) continue;
			String[] parts = version(name, query).split("\\.");
			String[] asked = query.get("version").split("\\.");
			if("1".equals(query.get("update")) && !(parts[0].equals(asked[0]) && parts[1].equals(asked[1]))) continue;
			if(best == null || compare(parts, version(best, query).split("\\.")) > 0) best = name;
		}
		return best;
	}

	private static String version(String name, Map<String, String> query) {
		return name.substring(query.get("product").length() + 1, name.length() - query.get("os").length() - 1);
	}

	private static int compare(String[] v1, String[] v2) {
		for(int i = 0; i < Math.min(v1.length, v2.length); i++) {
			int result = Integer.compare(Integer.parseInt(v1[i]), Integer.parseInt(v2[i]));
			if(result != 0) return result;
		}
		return v1.length - v2.length;
	}

	private static void send(HttpExchange exchange, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
