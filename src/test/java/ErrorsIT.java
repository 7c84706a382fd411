/*
 * Runs the suite against a local FeedServer or a closed port and checks the page each failed read
 * leaves on screen. view adds a feed, gives View, waits for state 5 and returns the laid-out text.
 * Each test gets a fresh server and MIDlet session from start, and stop shuts the server
 * afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ErrorsIT {
	FeedServer server;
	MidletSession phone;

	@Before
	public void start() throws Exception {
		server = new FeedServer();
		phone = MidletSession.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Waiting on state 5 with no read thread alive means the page is painted only after the
	 * failure page is in place.
	 */
	String view(String url) throws Exception {
		phone.addFeed("Bad", url);
		phone.command("View");
		phone.waitForState(5);
		return phone.screen();
	}

	@Test
	public void notFoundShowsTheHttpErrorPage() throws Exception {
		server.serve("/gone.xml", 404, "gone".getBytes(), true, 0);
		String page = view(server.url("/gone.xml"));
		assertTrue(page, page.startsWith("HTTP error"));
		// The page runs the code and its reason text together, and the URL and the host address
		// too, with no separator.
		assertTrue(page, page.contains("Code: 404Not Found"));
		assertTrue(page, page.contains("Server: FeedServer"));
		assertTrue(page, page.contains("URL: " + server.url("/gone.xml") + "127.0.0.1"));
	}

	@Test
	public void nothingListeningShowsTheIoErrorPage() throws Exception {
		// Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
		// so the connection is refused.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		String page = view("http://127.0.0.1:" + port + "/feed.xml");
		assertTrue(page, page.startsWith("Connection failed"));
		assertTrue(page, page.contains("Host: 127.0.0.1"));
		assertTrue(page, page.contains("Message: "));
	}

	@Test
	public void pageThatIsNoFeedEndsInTheParseFailurePage() throws Exception {
		// UTF-8 by its declaration, no closing rss tag, and no Content-Length
		server.serve("/page.html", 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html><body>Caf\u00e9</body></html>"
				.getBytes("UTF-8"), false, 0);
		String page = view(server.url("/page.html"));
		assertTrue(page, page.contains("can't parse XML file"));
	}

	@Test
	public void cancelStopsTheRead() throws Exception {
		byte[] slow = new byte[4000];
		java.util.Arrays.fill(slow, (byte) 'x');
		// The 4000 bytes go out 64 at a time with 200 ms after each write: 63 writes, or about
		// 12.6 s, so the read is still running when Cancel comes.
		server.serve("/slow.xml", 200, slow, false, 200);
		phone.addFeed("Slow", server.url("/slow.xml"));
		phone.command("View");
		assertEquals(9, phone.state());
		Thread.sleep(500);
		long cancelled = System.currentTimeMillis();
		phone.command("Cancel");
		phone.waitForState(5);
		// Cancel must reach state 5 within 5 s, long before the trickled body would have ended.
		assertTrue(System.currentTimeMillis() - cancelled < 5000);
	}
}
