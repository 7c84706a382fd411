import javax.microedition.lcdui.Graphics;

/**
 * Keeps the codes of the most recent key presses and selects the first added entry whose key codes
 * match the end of that history.
 */
public class KeyMatcher {
	public KeyMatcher(int maxPressedKeys) {
		this.maxKeys = maxPressedKeys;
		entries = new MaskedImage[maxPressedKeys];
		selected = null;
	}
	
	public void addEntry(MaskedImage image) {
		for (int index = 0; index < maxKeys; index++) {
			if (entries[index] == null) {
				entries[index] = image;
				return;
			}
		}
	}
	
	public void reset() {
		actionCodes = keyCodes = 0;
	}
	
	public void draw(Graphics g, int x, int y) {
		if (selected != null) {
			selected.draw(g, x, y);
		}
	}
	
	public int selectedLength() {
		if (selected != null) {
			return selected.getByteCount();
		}
		return 0;
	}
	
	public int selectedValue() {
		if (selected != null) {
			int total = 0;
			int oldKeyCode = keyCodes;
			
			for (int index = 0; index < selected.getByteCount(); index++) {
				// Sums one low byte per key of the selected entry. For example, keyCodes 0x0102
				// with a two-byte entry gives 1 + 2 = 3.
				total += oldKeyCode & 0xFF;
				oldKeyCode >>= 8;
			}

			return total;
		}
		
		return 0;
	}

	public int selectedWidth() {
		if (selected != null) {
			return selected.getWidth();
		}
		return 0;
	}
	
	public boolean press(int actionCode, int keyCode) {
		// Each press shifts the history one byte left, so an int holds only the last four codes.
		// For example, pressing 0x31 then 0x32 gives 0x3132.
		actionCodes = actionCodes << 8 | (actionCode & 0x00FF);
		keyCodes    = keyCodes    << 8 | (keyCode    & 0x00FF);

		selected = null;
		
		// When several entries match, the earliest added one wins.
		for (int index = 0; index < maxKeys; index++) {
			if (entries[index] != null) {
				if (entries[index].matches(actionCodes)) {
					selected = entries[index];
					return true;
				}
			}
		}
		
		return false;
	}

	private int maxKeys;
	private int actionCodes;
	private int keyCodes;
	private MaskedImage[] entries;
	private MaskedImage selected;
}
