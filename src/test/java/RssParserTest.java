/*
 * Feeds XML byte by byte into RssParser and checks the laid-out text of channels and items. The
 * tests cover entity decoding, each declared charset, RDF items outside their channel, and a
 * stream cut before its closing tag. parse builds a one-channel, one-item feed in a given charset
 * and reads its pages through rewind and nextItem.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RssParserTest {
	/**
	 * The XML declaration goes in as ASCII and its return value is ignored. The body bytes follow
	 * in the named charset until feedByte returns true, which ends the parse.
	 */
	static RssParser parse(String charset, String channelTitle, String itemTitle) throws Exception {
		RssParser parser = new RssParser(8192, new ResourceTable("/strings.dat"));
		String head = "<?xml version=\"1.0\" encoding=\"" + charset + "\"?>\n";
		byte[] body = ("<rss version=\"2.0\"><channel><title>" + channelTitle + "</title><item><title>" + itemTitle
				+ "</title></item></channel></rss>").getBytes(charset);
		for (byte b : head.getBytes("US-ASCII")) {
			// Masking passes each byte as 0 to 255, so bytes above 127 never arrive as negative
			// values such as -1, which the last test uses as end of stream.
			parser.feedByte(b & 0xFF);
		}
		for (byte b : body) {
			if (parser.feedByte(b & 0xFF)) {
				break;
			}
		}
		return parser;
	}

	@Test
	public void entitiesDecodeNamedInTheirOwnCaseAndNumericOnes() throws Exception {
		RssParser parser = parse("UTF-8",
				"&eacute; &Eacute; &#233; &#10004; &#x27; &amp; &lt;br&gt;&lt;b&gt;x &quot;q&quot; &copy;", "i");
		String page = MidletSession.text(parser.rewind());
		// Named entities keep their case, and decimal ones give U+00E9 and U+2714. &#x27; stays as
		// written, an escaped br tag becomes a line break and an escaped b tag is dropped.
		assertTrue(page, page.startsWith("\u00e9 \u00c9 \u00e9 \u2714 &#x27; & \nx \"q\" \u00a9\n"));
	}

	@Test
	public void eachDeclaredCharsetIsDecoded() throws Exception {
		// Each case uses letters outside ASCII in its charset. The channel title starts the first
		// page, and the item title appears on the next.
		String[][] cases = {
			{"UTF-8", "Gr\u00fc\u00dfe \u2714 \u041f\u0440\u0438"},
			{"windows-1251", "\u041f\u0440\u0438\u0432\u0435\u0442 \u0401\u0451 \u0456\u0406 \u2116"},
			{"KOI8-R", "\u041f\u0440\u0438\u0432\u0435\u0442 \u0436\u0443\u0440\u043d\u0430\u043b \u042f\u044f"},
			{"ISO-8859-2", "\u0141\u00f3d\u017a \u0159\u0161\u010d"},
			{"ISO-8859-9", "\u0130stanbul \u011f\u015f\u0131 \u00e7\u00f6\u00fc"},
		};
		for (String[] c : cases) {
			RssParser parser = parse(c[0], c[1], "Item " + c[1]);
			assertTrue(c[0], MidletSession.text(parser.rewind()).startsWith(c[1] + "\n"));
			assertTrue(c[0], MidletSession.text(parser.nextItem()).contains("Item " + c[1] + "\n"));
		}
	}

	@Test
	public void rdfItemsAfterTheirChannelBelongToIt() throws Exception {
		RssParser parser = new RssParser(8192, new ResourceTable("/strings.dat"));
		// The items follow the closing channel tag, which is where RSS 1.0 places them.
		String rdf = "<?xml version=\"1.0\"?><rdf:RDF xmlns:rdf=\"r\" xmlns=\"p\"><channel rdf:about=\"c\">"
				+ "<title>RDF channel</title><link>http://r.test/</link><description>About</description>"
				+ "<items><rdf:Seq><rdf:li resource=\"i\"/></rdf:Seq></items></channel>"
				+ "<item rdf:about=\"1\"><title>First</title><link>http://r.test/1</link></item>"
				+ "<item rdf:about=\"2\"><title>Second</title><description>Two</description></item></rdf:RDF>";
		boolean stopped = false;
		for (byte b : rdf.getBytes("US-ASCII")) {
			stopped = parser.feedByte(b & 0xFF);
		}
		// The closing rdf:RDF tag ends the parse, so the last byte returns true.
		assertTrue(stopped);
		assertTrue(MidletSession.text(parser.rewind()).startsWith("RDF channel\nAbout\nItems: 2"));
		assertEquals("http://r.test/", parser.currentLink());
		assertTrue(MidletSession.text(parser.nextItem()).contains("First"));
		assertEquals("http://r.test/1", parser.currentLink());
		assertTrue(MidletSession.text(parser.nextItem()).contains("Second\nTwo"));
		// The second item has no link, so currentLink gives null there.
		assertEquals(null, parser.currentLink());
	}

	@Test
	public void endOfAUtf8StreamWithoutClosingTagStopsTheParse() throws Exception {
		RssParser parser = new RssParser(8192, new ResourceTable("/strings.dat"));
		byte[] cut = "<?xml version=\"1.0\" encoding=\"utf-8\"?><rss><channel><title>Cut \u00e9</title><item><title>One</title></item>"
				.getBytes("UTF-8");
		for (byte b : cut) {
			assertFalse(parser.feedByte(b & 0xFF));
		}
		int calls = 0;
		// After the last real byte, -1 is fed until the parser finishes. It must finish within 199
		// calls and keep the one channel with its UTF-8 title.
		while (!parser.feedByte(-1)) {
			assertTrue(++calls < 200);
		}
		assertEquals(1, parser.getChannelCount());
		assertTrue(MidletSession.text(parser.rewind()).startsWith("Cut \u00e9\n"));
	}
}
