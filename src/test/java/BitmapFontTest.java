import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class BitmapFontTest {
	/** Counts the pixels a glyph fills. */
	static class Pixels extends Graphics {
		int count;

		public void fillRect(int x, int y, int width, int height) {
			count += width * height;
		}
	}

	@Test
	public void fontFileGivesLineHeightAndWidths() {
		// Checks each of /font0.dat, /font1.dat and /font2.dat: a line height of at most 16, 'W'
		// wider than 'i', and a max width that covers 'W'.
		for (int i = 0; i < 3; i++) {
			BitmapFont font = new BitmapFont("/font" + i + ".dat");
			assertTrue(font.hasLineHeight() && font.getLineHeight() <= 16);
			assertTrue(font.getCharWidth('W') > font.getCharWidth('i') && font.getCharWidth('i') > 0);
			assertTrue(font.getMaxCharWidth() >= font.getCharWidth('W'));
		}
	}

	@Test
	public void cyrillicLettersOutsideTheBasicRangeAreDrawn() {
		BitmapFont font = new BitmapFont("/font1.dat");
		for (char c : new char[] {'\u0401', '\u0456', '\u0400', '\u045e'}) {
			Pixels g = new Pixels();
			// The width drawChar returns must equal getCharWidth, and the glyph must fill pixels.
			assertEquals(font.getCharWidth(c), font.drawChar(g, 0, 0, c));
			assertTrue(g.count > 0);
		}
		// U+0401 is drawn from the windows-1251 glyph of byte 0xA8, U+0400 from the plain U+0415
		assertEquals(font.getCharWidth('\u00a8'), font.getCharWidth('\u0401'));
		assertEquals(font.getCharWidth('\u0415'), font.getCharWidth('\u0400'));
		// and U+0490 from the glyph of byte 0xA5, where windows-1251 holds it
		Pixels ghe = new Pixels();
		Pixels a5 = new Pixels();
		font.drawChar(ghe, 0, 0, '\u0490');
		font.drawChar(a5, 0, 0, '\u00a5');
		// Equal widths could match by chance, so the filled pixel counts are compared instead.
		assertEquals(a5.count, ghe.count);
	}
}
