/*
 * Reads a two-channel RSS feed from FeedServer through the MIDlet and checks pages, key
 * navigation, paging, smileys, link opening and offline copies. Before each test, start serves
 * FEED and adds it as Local. The tests drive the session with command and key, then paint with
 * screen to read the laid-out text or count dark pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class ReadingIT {
	/**
	 * The first channel holds three items, and the third has a description of over 1,800
	 * characters, long enough to span more than one page. The second item has no link, and the
	 * second channel holds one item.
	 */
	static final String FEED = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\">\n"
			+ "<channel><title>First channel</title><link>http://a.test/</link>"
			+ "<description>About the first</description><lastBuildDate>Mon, 07 Dec 2026</lastBuildDate>\n"
			+ "<item><title>Item one</title><link>http://a.test/1</link><description>Text one :) ;-)</description>"
			+ "<pubDate>Tue, 08 Dec 2026</pubDate></item>\n"
			+ "<item><title>Item two</title><description>Text two</description><pubDate>Wed, 09 Dec 2026</pubDate></item>\n"
			+ "<item><title>Item three</title><link>http://a.test/3</link><description>Text three" + " and more".repeat(200) + "</description></item>\n"
			+ "</channel>\n<channel><title>Second channel</title><description>About the second</description>\n"
			+ "<item><title>Other item</title><link>http://b.test/1</link><description>Other text</description></item>\n"
			+ "</channel>\n</rss>\n";

	FeedServer server;
	MidletSession phone;

	@Before
	public void start() throws Exception {
		server = new FeedServer();
		server.serve("/feed.xml", FEED);
		phone = MidletSession.start();
		phone.addFeed("Local", server.url("/feed.xml"));
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void viewShowsTheChannelPageWithEveryItem() throws Exception {
		phone.command("View");
		// State 1 with no read thread alive means the channel page is ready.
		phone.waitForState(1);
		String page = phone.screen();
		assertTrue(page, page.contains("First channel"));
		assertTrue(page, page.contains("About the first"));
		assertTrue(page, page.contains("Items: 3"));
		assertTrue(page, page.contains("Mon, 07 Dec 2026"));
	}

	@Test
	public void keysStepThroughItemsAndChannels() throws Exception {
		phone.command("View");
		phone.waitForState(1);
		// From the channel page, '9' goes to the first item. '7' steps back, '6' moves to the next
		// channel and '4' moves to the previous one.
		phone.key('9');
		String item = phone.screen();
		assertTrue(item, item.contains("1:First channel") && item.contains("Item one")
				&& item.contains("Tue, 08 Dec 2026") && item.contains("Text one"));
		phone.key('9');
		assertTrue(phone.screen().contains("Item two"));
		phone.key('9');
		assertTrue(phone.screen().contains("Item three"));
		phone.key('7');
		assertTrue(phone.screen().contains("Item two"));
		phone.key('6');
		String second = phone.screen();
		assertTrue(second, second.contains("Second channel") && second.contains("Items: 1"));
		phone.key('9');
		assertTrue(phone.screen().contains("Other item"));
		// With two channels, '4' from the first channel wraps round to the second.
		phone.key('4');
		assertTrue(phone.screen().contains("First channel"));
		phone.key('4');
		assertTrue(phone.screen().contains("Second channel"));
	}

	@Test
	public void pageKeysAndFontKeyRepaintTheText() throws Exception {
		phone.command("View");
		phone.waitForState(1);
		phone.key('9');
		phone.key('9');
		phone.key('9');
		phone.screen();
		Object layout = phone.field("renderer");
		java.lang.reflect.Method atTop = layout.getClass().getMethod("isAtTop");
		// '2' pages down off the top of item three's long text, and '8' pages back up to it.
		phone.key('2');
		assertEquals(Boolean.FALSE, atTop.invoke(layout));
		phone.key('8');
		assertEquals(Boolean.TRUE, atTop.invoke(layout));
		// '5' swaps the font. After ten presses the item still shows, and the font field holds
		// another object.
		Object font = phone.field("font");
		for (int i = 0; i < 10; i++) {
			phone.key('5');
			assertTrue(phone.screen().contains("Item three"));
		}
		assertNotSame(font, phone.field("font"));
	}

	@Test
	public void pageDownGoesOnPastAHundredPages() throws Exception {
		server.serve("/long.xml", "<rss><channel><title>Long</title><item><title>Long item</title><description>"
				+ "word ".repeat(12000) + "</description></item></channel></rss>");
		phone.addFeed("Long", server.url("/long.xml"));
		phone.command("View");
		phone.waitForState(1);
		phone.key('9');
		Object layout = phone.field("renderer");
		java.lang.reflect.Method atTop = layout.getClass().getMethod("isAtTop");
		// 120 pages down and then 119 up leave the text one page below its top, and the 120th page
		// up reaches it. So no step past the hundredth page is lost.
		for (int i = 0; i < 120; i++) {
			phone.screen();
			phone.key('2');
		}
		for (int i = 0; i < 119; i++) {
			phone.key('8');
		}
		assertEquals(Boolean.FALSE, atTop.invoke(layout));
		phone.key('8');
		assertEquals(Boolean.TRUE, atTop.invoke(layout));
	}

	@Test
	public void smileysAreDrawnInPlaceOfTheirCodes() throws Exception {
		int[] dark = new int[2];
		for (int on = 1; on >= 0; on--) {
			// The third value of the Visual tab is set to 1 and then to 0. The laid-out text keeps
			// the smiley codes either way, so only the pixels differ.
			phone.settings(1, null, null, String.valueOf(on));
			phone.command("View");
			phone.waitForState(1);
			phone.key('9');
			assertTrue(phone.screen().contains("Text one :) ;-)"));
			dark[on] = phone.darkPixels();
			phone.command("Feeds");
		}
		// With smileys on, the page holds fewer dark pixels than when the codes are drawn as text.
		assertTrue(dark[1] + " < " + dark[0], dark[1] < dark[0]);
	}

	@Test
	public void openLinkAsksTheHostForTheItemsOwnLink() throws Exception {
		final List<String> asked = new ArrayList<String>();
		// The host reports the link it is asked to open through Message, and the listener collects
		// each text.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				asked.add(text);
			}
		});
		phone.command("View");
		phone.waitForState(1);
		phone.key('9');
		phone.key('9');
		// Item two has no link, so the one expected message comes from the Open link on item
		// three.
		phone.command("Open link");
		phone.key('9');
		phone.command("Open link");
		MidletSession.waitFor(() -> !asked.isEmpty());
		// The pause gives any second message time to arrive before the count is checked.
		Thread.sleep(300);
		assertEquals(1, asked.size());
		assertTrue(asked.get(0), asked.get(0).endsWith("http://a.test/3"));
	}

	@Test
	public void savedFeedComesBackOffline() throws Exception {
		phone.command("View");
		phone.waitForState(1);
		phone.command("Save");
		phone.command("Feeds");
		phone.command("Offline");
		// Offline shows the saved copy in state 11, with all three items and the second channel.
		assertEquals(11, phone.state());
		assertTrue(phone.screen().contains("Items: 3"));
		phone.key('9');
		phone.key('9');
		phone.key('9');
		assertTrue(phone.screen().contains("Item three"));
		phone.key('6');
		assertTrue(phone.screen().contains("Second channel"));
	}

	@Test
	public void autoSaveKeepsEveryReadForOffline() throws Exception {
		// Setting the RSS tab's third value to 1 keeps each read, so Offline finds a copy without
		// Save.
		phone.settings(0, null, null, "1");
		phone.command("View");
		phone.waitForState(1);
		phone.command("Feeds");
		phone.command("Offline");
		assertEquals(11, phone.state());
		assertTrue(phone.screen().contains("Items: 3"));
	}

	@Test
	public void offlineWithoutASavedCopyShowsTheHelp() throws Exception {
		// With no saved copy, Offline ends in state 5 on a help page with no channel data.
		phone.command("Offline");
		assertEquals(5, phone.state());
		String help = phone.screen();
		assertTrue(help, help.contains("No offline copy"));
		assertFalse(help, help.contains("Items:"));
	}
}
