/*
 * Checks the About, Info and Date pages, a feed read again after its refresh time, and the tone
 * played when a read finishes. The sound test swaps the static pcTone of the emulator's media
 * Manager for a RecordingTone, then restores the old one in finally so that later tests see the
 * original.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Manager;

import org.junit.Test;
import org.microemu.midp.media.audio.PCTone;

public class ScreensIT {
	@Test
	public void aboutInfoAndDateShowTheirText() throws Exception {
		MidletSession phone = MidletSession.start();
		phone.command("About");
		String about = phone.screen();
		// Each page is painted after its command and its text is read; OK goes back to the list
		// before the next command.
		assertTrue(about, about.startsWith("About RSS Reader") && about.contains("Version 1.19")
				&& about.contains("Platform: MicroEmulator"));
		phone.command("OK");
		phone.command("Info");
		String info = phone.screen();
		assertTrue(info, info.startsWith("System info") && info.contains("Total memory: ")
				&& info.contains("Screen: 176*") && info.contains("Media: yes") && info.contains("Content types:"));
		phone.command("OK");
		phone.command("Date");
		String date = phone.screen();
		// A fresh session starts with no received data and no counted launches.
		assertTrue(date, date.startsWith("Date and statistics") && date.contains("Received: 0")
				&& date.contains("Launches: 0"));
	}

	@Test
	public void idleResultIsReadAgainAfterTheRefreshTime() throws Exception {
		FeedServer server = new FeedServer();
		server.serve("/feed.xml", ReadingIT.FEED);
		MidletSession phone = MidletSession.start();
		// The RSS tab's first value is set to 1. After a single View, the server must count two
		// requests for the feed with no further command.
		phone.settings(0, "1");
		phone.addFeed("Local", server.url("/feed.xml"));
		phone.command("View");
		MidletSession.waitFor(() -> Integer.valueOf(2).equals(server.hits.get("/feed.xml")));
		server.stop();
	}

	/** Stands in for the host's tone generator and records what it is asked to play. */
	static class RecordingTone extends PCTone {
		final List<String> played = new ArrayList<String>();

		public void play(double note, double duration, double volume) {
			// The casts truncate, so a note of 70.9 would be recorded as 70.
			played.add((int) note + "," + (int) duration + "," + (int) volume);
		}
	}

	@Test
	public void finishedReadPlaysTheSoundTabsTone() throws Exception {
		RecordingTone tone = new RecordingTone();
		// The static field is read and written through sun.misc.Unsafe's static base and offset
		// rather than Field.set. The old object is kept for the finally block.
		Field field = Manager.class.getDeclaredField("pcTone");
		Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
		Object old = unsafe.getObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field));
		unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), tone);
		FeedServer server = new FeedServer();
		server.serve("/feed.xml", ReadingIT.FEED);
		try {
			MidletSession phone = MidletSession.start();
			// The Sound tab gets 1, then 70, 300 and 40. One finished read must play exactly one
			// tone with those values as note, duration and volume.
			phone.settings(2, "1", "70", "300", "40");
			phone.addFeed("Local", server.url("/feed.xml"));
			phone.command("View");
			phone.waitForState(1);
			assertEquals("[70,300,40]", tone.played.toString());
		} finally {
			unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), old);
			server.stop();
		}
	}
}
