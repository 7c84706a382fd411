import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the packaged suite in MicroEmulator's Headless host, as Headless.main does, and drives
 * the MIDlet through its javax.microedition screens. A restart keeps the in-memory record stores.
 */
public class MidletSession {
	public final MIDlet midlet;
	private Image image;
	private final Common emulator;

	private MidletSession(RecordStoreManager stores) throws Exception {
		Headless headless = new Headless();
		// emulator is read from Headless by reflection so it can be set up before the MIDlet
		// starts.
		emulator = (Common) get(headless, Headless.class, "emulator");
		// "--rms memory" keeps the record stores in memory; the suite.jar system property must
		// name the packaged suite.
		emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", System.getProperty("suite.jar"))),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		// restart passes the previous manager, so saved feeds carry over; start passes null for
		// empty stores.
		if (stores != null) {
			emulator.setRecordStoreManager(stores);
		}
		// Exit must end the MIDlet, not the test's JVM.
		Field exit = Common.class.getDeclaredField("exitOnMIDletDestroy");
		exit.setAccessible(true);
		exit.setBoolean(emulator, false);
		emulator.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		// Sets the MIDlet's context on the test thread, which then calls into the MIDlet directly.
		MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(midlet));
		// The constructor returns only once a List screen is shown, or fails after 20 s.
		waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(current() instanceof javax.microedition.lcdui.List);
			}
		});
	}

	public static MidletSession start() throws Exception {
		return new MidletSession(null);
	}

	/** Exit, then start the suite again on the same record stores. */
	public MidletSession restart() throws Exception {
		RecordStoreManager stores = emulator.getRecordStoreManager();
		((CommandListener) midlet).commandAction(new Command("Exit", Command.SCREEN, 1), current());
		return new MidletSession(stores);
	}

	public Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Gives the command to the screen on show, then waits until the host has shown the next one. */
	public void command(final String label) throws Exception {
		onEventThread(new Callable() {
			public Object call() {
				((CommandListener) midlet).commandAction(new Command(label, Command.SCREEN, 1), current());
				return null;
			}
		});
	}

	/** Runs the action where the host runs commands, keys and paints, and rethrows its failure. */
	private void onEventThread(final Callable action) throws Exception {
		// The array lets the Runnable hand its failure back to the waiting thread.
		final Exception[] failure = new Exception[1];
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				try {
					action.call();
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		});
		// The first settle waits for the action itself. The second waits for whatever the action
		// posted, such as a screen change, after the failure check.
		settle();
		if (failure[0] != null) {
			throw failure[0];
		}
		settle();
	}

	/** Waits until the host's event queue has run what was posted so far, a screen change too. */
	public void settle() throws Exception {
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		// After 20 s the wait returns without failing, and the caller goes on.
		done.await(20, java.util.concurrent.TimeUnit.SECONDS);
	}

	/** Add on the feed list, then the form's two fields and OK. */
	public void addFeed(String name, String url) throws Exception {
		command("Add");
		fill(name, url);
	}

	public void key(final int keyCode) throws Exception {
		onEventThread(new Callable() {
			public Object call() throws Exception {
				// handleKeyPressed gets 0 as its first argument and the key code as its second.
				return MidletSession.this.call("handleKeyPressed", new Class[] {int.class, int.class},
						new Object[] {0, keyCode});
			}
		});
	}

	/**
	 * Fills the form on screen in order, a text for each text field and a choice index for each
	 * choice group (null leaves an item as it is), and presses OK.
	 */
	public void fill(String... values) throws Exception {
		Form form = (Form) current();
		// Stops at the shorter of the form and values; extra values are ignored.
		for (int i = 0; i < form.size() && i < values.length; i++) {
			if (values[i] == null) {
				continue;
			}
			if (form.get(i) instanceof TextField) {
				((TextField) form.get(i)).setString(values[i]);
			} else {
				((ChoiceGroup) form.get(i)).setSelectedIndex(Integer.parseInt(values[i]), true);
			}
		}
		command("OK");
	}

	/** The form's items as fill takes them: texts, and choice indexes. */
	public String[] formValues() {
		Form form = (Form) current();
		String[] values = new String[form.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = form.get(i) instanceof TextField ? ((TextField) form.get(i)).getString()
					: String.valueOf(((ChoiceGroup) form.get(i)).getSelectedIndex());
		}
		return values;
	}

	/** Selects a row of the list on screen and gives it the command. */
	public void choose(int row, String label) throws Exception {
		((javax.microedition.lcdui.List) current()).setSelectedIndex(row, true);
		command(label);
	}

	/** Settings, then the tab (0 RSS, 1 Visual, 2 Sound), Select, the form's values and OK. */
	public void settings(int tab, String... values) throws Exception {
		command("Settings");
		choose(tab, "Select");
		fill(values);
		command("Back");
	}

	/** Paints the MIDlet's screen into an image, as the canvas does, and returns the text laid out. */
	public String screen() throws Exception {
		// 176 by 208 is the size darkPixels scans.
		image = Image.createImage(176, 208);
		Graphics g = image.getGraphics();
		call("paint", new Class[] {Graphics.class}, new Object[] {g});
		// The text comes from the renderer field after paint, so screen() must run before the
		// layout is read.
		return text(field("renderer"));
	}

	/** How many pixels of the last screen are dark. */
	public int darkPixels() {
		int[] rgb = new int[176 * 208];
		image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
		int dark = 0;
		for (int i = 0; i < rgb.length; i++) {
			// A pixel counts as dark when blue, green and red add up to under 200. For example,
			// 0x404040 gives 192 and counts, while 0x505050 gives 240 and does not.
			dark += (rgb[i] & 0xFF) + (rgb[i] >> 8 & 0xFF) + (rgb[i] >> 16 & 0xFF) < 200 ? 1 : 0;
		}
		return dark;
	}

	/** The text of a TextLayout's headers and segments, in order. */
	public static String text(Object layout) throws Exception {
		StringBuffer text = new StringBuffer();
		// Header segments come first, then the body segments.
		for (String part : new String[] {"headerSegments", "segments"}) {
			Vector segments = (Vector) get(layout, layout.getClass(), part);
			for (int i = 0; i < segments.size(); i++) {
				Object segment = segments.elementAt(i);
				// Segments are read only through public length and charAt.
				int length = (Integer) segment.getClass().getMethod("length").invoke(segment);
				Method charAt = segment.getClass().getMethod("charAt", int.class);
				for (int c = 0; c < length; c++) {
					text.append(charAt.invoke(segment, c));
				}
			}
		}
		return text.toString();
	}

	public Object field(String name) throws Exception {
		return get(midlet, midlet.getClass(), name);
	}

	public int state() throws Exception {
		return ((Integer) field("state")).intValue();
	}

	public Object call(String name, Class[] types, Object[] args) throws Exception {
		Method method = midlet.getClass().getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(midlet, args);
	}

	/** Waits up to 20 s for the state a read or a screen ends in, and for the read to be over. */
	public void waitForState(final int state) throws Exception {
		waitFor(new Callable() {
			public Object call() throws Exception {
				Object task = field("readingTask");
				// Both must hold: the state is reached and no read thread is alive. A null
				// readingTask counts as no read.
				return Boolean.valueOf(state() == state
						&& (task == null || !((Thread) get(task, task.getClass(), "worker")).isAlive()));
			}
		});
		// Lets a screen change posted as the read ended show before returning.
		settle();
	}

	public static void waitFor(Callable condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// Polls every 20 ms for up to 20 s; the condition must return a Boolean.
		while (!((Boolean) condition.call()).booleanValue()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	private static Object get(Object target, Class type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}
}
