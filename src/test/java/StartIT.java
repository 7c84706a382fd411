import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartIT {
	@Test
	public void startShowsTheDefaultFeeds() throws Exception {
		MidletSession phone = MidletSession.start();
		List feeds = (List) phone.current();
		assertEquals("Feeds", feeds.getTitle());
		assertEquals(2, feeds.size());
		assertEquals("Example news", feeds.getString(0));
		assertEquals("Example journal", feeds.getString(1));
	}
}
