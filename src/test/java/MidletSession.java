import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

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
	private final Common emulator;

	private MidletSession(RecordStoreManager stores) throws Exception {
		Headless headless = new Headless();
		emulator = (Common) get(headless, Headless.class, "emulator");
		emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", System.getProperty("suite.jar"))),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		if (stores != null) {
			emulator.setRecordStoreManager(stores);
		}
		// Exit must end the MIDlet, not the test's JVM.
		Field exit = Common.class.getDeclaredField("exitOnMIDletDestroy");
		exit.setAccessible(true);
		exit.setBoolean(emulator, false);
		emulator.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(midlet));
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
		command("Exit");
		return new MidletSession(stores);
	}

	public Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	public void command(String label) {
		((CommandListener) midlet).commandAction(new Command(label, Command.SCREEN, 1), current());
	}

	public void key(int keyCode) throws Exception {
		call("handleKeyPressed", new Class[] {int.class, int.class}, new Object[] {0, keyCode});
	}

	/** Fills the text fields of the form on screen, in order, and presses OK. */
	public void fill(String... values) {
		Form form = (Form) current();
		for (int i = 0, f = 0; i < form.size(); i++) {
			if (form.get(i) instanceof TextField && f < values.length) {
				((TextField) form.get(i)).setString(values[f++]);
			}
		}
		command("OK");
	}

	/** Paints the MIDlet's screen into an image, as the canvas does, and returns the text laid out. */
	public String screen() throws Exception {
		Image image = Image.createImage(176, 208);
		Graphics g = image.getGraphics();
		call("paint", new Class[] {Graphics.class}, new Object[] {g});
		Object layout = field("renderer");
		if (layout == null) {
			return "";
		}
		StringBuffer text = new StringBuffer();
		for (String part : new String[] {"headerSegments", "segments"}) {
			Vector segments = (Vector) get(layout, layout.getClass(), part);
			for (int i = 0; i < segments.size(); i++) {
				Object segment = segments.elementAt(i);
				int length = (Integer) segment.getClass().getMethod("length").invoke(segment);
				Method charAt = segment.getClass().getMethod("charAt", int.class);
				for (int c = 0; c < length; c++) {
					text.append(charAt.invoke(segment, c));
				}
				text.append(' ');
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

	/** Waits up to 20 s for the state the MIDlet reaches when a read or a screen is done. */
	public void waitForState(final int state) throws Exception {
		waitFor(new Callable() {
			public Object call() throws Exception {
				return Boolean.valueOf(state() == state);
			}
		});
	}

	public static void waitFor(Callable condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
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
