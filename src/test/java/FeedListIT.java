import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class FeedListIT {
	static String[] rows(MidletSession phone) {
		List list = (List) phone.current();
		String[] rows = new String[list.size()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = list.getString(i);
		}
		return rows;
	}

	@Test
	public void addEditAndDeleteLastOverARestart() throws Exception {
		MidletSession phone = MidletSession.start();
		phone.addFeed("Mine", "http://mine.test/rss");
		phone.choose(0, "Edit");
		phone.fill("Renamed", "http://renamed.test/rss");
		phone.choose(1, "Delete");
		assertArrayEquals(new String[] {"Renamed", "Mine"}, rows(phone));
		phone = phone.restart();
		assertArrayEquals(new String[] {"Renamed", "Mine"}, rows(phone));
		phone.choose(0, "Edit");
		assertArrayEquals(new String[] {"Renamed", "http://renamed.test/rss"}, phone.formValues());
	}

	@Test
	public void importAddsTheManifestFeedsOnce() throws Exception {
		MidletSession phone = MidletSession.start();
		phone.command("Import");
		assertArrayEquals(new String[] {"Example news", "Example journal", "Example news", "Example blog",
				"Example weather"}, rows(phone));
		phone.command("Import");
		phone = phone.restart();
		assertEquals(5, rows(phone).length);
		phone.choose(2, "Edit");
		assertArrayEquals(new String[] {"Example news", "http://news.example.org/rss.xml"}, phone.formValues());
	}
}
