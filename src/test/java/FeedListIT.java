/*
 * Drives the feed list through add, edit, delete and import, and checks the rows and commands each
 * leaves. Rows come from the list's strings, and command labels come from reflection on
 * Displayable's private getCommands. Two tests restart the session to check that the rows come
 * back from the record stores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

	/** The labels of the commands on the screen shown. */
	static String commands(MidletSession phone) throws Exception {
		// getCommands is not public, so it is looked up as a declared method and opened with
		// setAccessible.
		java.lang.reflect.Method getCommands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		String labels = "";
		for (Object command : (java.util.Vector) getCommands.invoke(phone.current())) {
			labels += "[" + ((javax.microedition.lcdui.Command) command).getLabel() + "]";
		}
		return labels;
	}

	@Test
	public void addEditAndDeleteLastOverARestart() throws Exception {
		MidletSession phone = MidletSession.start();
		// Trace from the two default rows: Mine is appended as row 2, Edit on row 0 renames
		// Example news, and Delete on row 1 removes Example journal, which leaves Renamed and
		// Mine.
		phone.addFeed("Mine", "http://mine.test/rss");
		phone.choose(0, "Edit");
		phone.fill("Renamed", "http://renamed.test/rss");
		phone.choose(1, "Delete");
		assertArrayEquals(new String[] {"Renamed", "Mine"}, rows(phone));
		phone = phone.restart();
		assertArrayEquals(new String[] {"Renamed", "Mine"}, rows(phone));
		phone.choose(0, "Edit");
		// After the restart the form for row 0 holds the stored name and URL.
		assertArrayEquals(new String[] {"Renamed", "http://renamed.test/rss"}, phone.formValues());
	}

	@Test
	public void deletingTheLastFeedTakesAwayTheCommandsThatReadTheSelection() throws Exception {
		MidletSession phone = MidletSession.start();
		// Both deletes hit row 0, which removes the two default feeds in turn.
		phone.choose(0, "Delete");
		phone.choose(0, "Delete");
		assertEquals(0, rows(phone).length);
		String labels = commands(phone);
		assertTrue(labels, labels.contains("Add") && !labels.contains("View") && !labels.contains("Offline")
				&& !labels.contains("Edit") && !labels.contains("Delete"));
		phone.command("Import");
		labels = commands(phone);
		// Import refills the list, so the commands that read the selection come back.
		assertTrue(labels, labels.contains("View") && labels.contains("Offline") && labels.contains("Delete"));
	}

	@Test
	public void importAddsTheManifestFeedsOnce() throws Exception {
		MidletSession phone = MidletSession.start();
		phone.command("Import");
		// Three rows are appended after the two defaults, and row 2 shares its name with row 0.
		assertArrayEquals(new String[] {"Example news", "Example journal", "Example news", "Example blog",
				"Example weather"}, rows(phone));
		// A second import adds nothing, so five rows remain after the restart.
		phone.command("Import");
		phone = phone.restart();
		assertEquals(5, rows(phone).length);
		phone.choose(2, "Edit");
		assertArrayEquals(new String[] {"Example news", "http://news.example.org/rss.xml"}, phone.formValues());
	}
}
