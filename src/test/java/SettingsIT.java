/*
 * Sets all three settings tabs, restarts on the same record stores and checks the values each
 * tab's form shows. It also checks that exit keeps the launch count and running time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsIT {
	/**
	 * The first Back leaves the tab and the second leaves the settings list, returning to the
	 * feeds.
	 */
	String[] tab(MidletSession phone, int tab) throws Exception {
		phone.command("Settings");
		phone.choose(tab, "Select");
		String[] values = phone.formValues();
		phone.command("Back");
		phone.command("Back");
		return values;
	}

	@Test
	public void threeTabsKeepTheirClampedValuesOverARestart() throws Exception {
		MidletSession phone = MidletSession.start();
		phone.settings(0, "", "", "1");
		phone.settings(1, "1", "2", "1");
		phone.settings(2, "1", "200", "", "555");
		phone = phone.restart();
		// On the RSS tab, the empty fields come back as 0 and 4. On the Sound tab, 200 is held at
		// 127, and both the empty field and 555 show 100.
		assertArrayEquals(new String[] {"0", "4", "1"}, tab(phone, 0));
		assertArrayEquals(new String[] {"1", "2", "1"}, tab(phone, 1));
		assertArrayEquals(new String[] {"1", "127", "100", "100"}, tab(phone, 2));
		// the smallest parse buffer the form takes still gives a parser
		assertNotNull(phone.field("feedManager"));
	}

	@Test
	public void exitKeepsTheLaunchCountAndRunningTime() throws Exception {
		MidletSession phone = MidletSession.start();
		phone.command("Date");
		assertTrue(phone.screen().contains("Launches: 0"));
		phone.command("OK");
		// Sleeping 1.1 s before exit makes the stored running time at least one second, so it
		// shows a single nonzero seconds digit.
		Thread.sleep(1100);
		phone = phone.restart();
		phone.command("Date");
		String page = phone.screen();
		// The first start counts 0 launches and the restart counts 1.
		assertTrue(page, page.contains("Launches: 1"));
		assertTrue(page, page.contains("Running time: 00:00:0") && !page.contains("Running time: 00:00:00"));
	}
}
