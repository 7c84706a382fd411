/*
 * Base for character metrics: subclasses set lineHeight and override the width and drawing
 * methods, which return 0 here; canBreakAt is false for the five listed codes and true for every
 * other character.
 */
import javax.microedition.lcdui.Graphics;

public abstract class TextMetrics {
	private static final int[] breakChars = {32, 33, 44, 45, 63};

	public TextMetrics() {
	}

	public int getLineHeight() {
		return lineHeight;
	}

	public int getMaxCharWidth() {return 0;}

	public int getCharWidth(char c) {return 0;}

	public boolean canBreakAt(char c) {
		for (int index = 0; index < breakChars.length; index++) {
			if (breakChars[index] == c) {
				return false;
			}
		}

		return true;
	}

	public int drawChar(Graphics g, int x, int y, char c) {return 0;}

	public boolean hasLineHeight() {
		return (lineHeight > 0);
	}

	protected int lineHeight;
}
