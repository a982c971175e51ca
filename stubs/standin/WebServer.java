// Stand-in for the operator's file and profile-picture server: PUT stores the body under its path
// (answers 201), GET serves it back (404 if absent). Files are kept in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves files kept in memory on a loopback port: PUT stores a body under its path, and GET
 * returns it. HEAD gets 405 here, though HTTP servers must answer it like GET.
 */
public final class WebServer {
	private final HttpServer server;
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();

	/** Starts on a free loopback port; getPort() tells which. */
	public WebServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (method.equals("PUT")) {
			files.put(path, exchange.getRequestBody().readAllBytes());
			exchange.sendResponseHeaders(201, -1);
		} else if (method.equals("GET") && files.containsKey(path)) {
			byte[] body = files.get(path);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} else {
			exchange.sendResponseHeaders(method.equals("GET") ? 404 : 405, -1);
		}
		exchange.close();
	}
}
