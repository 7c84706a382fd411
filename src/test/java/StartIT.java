/*
 * Starts the suite and checks the feed list it opens on. It then makes a SplashCanvas by
 * reflection and paints it straight away into a 176 by 208 image.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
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
		// a splash painted as soon as it is made draws its background and logo
		Class<?> splash = phone.midlet.getClass().getClassLoader().loadClass("SplashCanvas");
		Constructor<?> make = splash.getDeclaredConstructor(phone.midlet.getClass(), int.class);
		make.setAccessible(true);
		Method paint = splash.getDeclaredMethod("paint", Graphics.class);
		paint.setAccessible(true);
		Image image = Image.createImage(176, 208);
		paint.invoke(make.newInstance(phone.midlet, 0), image.getGraphics());
		int[] corner = new int[1];
		image.getRGB(corner, 0, 1, 0, 0, 1, 1);
		// getRGB returns ARGB, so the alpha byte is masked off before the top-left pixel is
		// compared with the background colour.
		assertEquals(0xFFD080, corner[0] & 0xFFFFFF);
	}
}
