import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Serves test feeds on 127.0.0.1 and counts the requests for each path. */
public class FeedServer {
	private final HttpServer server;
	/**
	 * Handlers run on the server's threads while tests read hits, hence a concurrent map.
	 */
	public final java.util.Map<String, Integer> hits = new java.util.concurrent.ConcurrentHashMap<String, Integer>();

	public FeedServer() throws IOException {
		// Port 0 picks a free port, and url() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Serves body at path. Without a length the answer is chunked, so the reader sees no
	 * Content-Length; with a pause the body trickles out, 64 bytes and then that many ms.
	 */
	public void serve(final String path, final int status, final byte[] body, final boolean withLength, final int pauseMs) {
		server.createContext(path, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Integer count = hits.get(path);
				hits.put(path, count == null ? 1 : count + 1);
				exchange.getResponseHeaders().set("Content-Type", "text/xml");
				exchange.getResponseHeaders().set("Server", "FeedServer");
				// For this server a length of 0 means a chunked body, not an empty one, so
				// withLength false still sends the bytes.
				exchange.sendResponseHeaders(status, withLength ? body.length : 0);
				OutputStream out = exchange.getResponseBody();
				// Without a pause the whole body goes out in one write. Math.max keeps step at
				// least 1, even for an empty body.
				int step = pauseMs > 0 ? 64 : Math.max(body.length, 1);
				try {
					for (int sent = 0; sent < body.length; sent += step) {
						out.write(body, sent, Math.min(step, body.length - sent));
						out.flush();
						// With no pause this sleeps 0 ms.
						Thread.sleep(pauseMs);
					}
				} catch (Exception e) {
					// the reader went away
				}
				// Closing ends the chunked stream, and it runs even after the reader has gone.
				exchange.close();
			}
		});
	}

	public void serve(String path, String body) throws IOException {
		serve(path, 200, body.getBytes("UTF-8"), true, 0);
	}

	public void stop() {
		server.stop(0);
	}
}
