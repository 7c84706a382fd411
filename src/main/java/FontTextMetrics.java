/*
 * Measures and draws single characters with a system-face font of the given style and size, taking
 * the line height from that font and the width of 'W' as the widest width.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class FontTextMetrics extends TextMetrics {
	public FontTextMetrics(int style, int size) {
		font = Font.getFont(Font.FACE_SYSTEM, style, size);
		lineHeight = font.getHeight();
	}

	public int drawChar(Graphics g, int x, int y, char c) {
		g.setFont(font);
		g.drawChar(c, x, y, Graphics.LEFT | Graphics.TOP);

		return font.charWidth(c);
	}

	public int getMaxCharWidth() {
		return font.charWidth('W');
	}

	public int getCharWidth(char c) {
		return font.charWidth(c);
	}

	private Font font;
}
