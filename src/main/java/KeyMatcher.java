import javax.microedition.lcdui.Graphics;

/**
 * Keeps the most recent character codes pressed in, with their drawn widths, and selects the first
 * added entry whose codes match the end of that history.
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
		codes = widths = 0;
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
	
	public int selectedCodesWidth() {
		if (selected != null) {
			int total = 0;
			int rest = widths;
			
			for (int index = 0; index < selected.getByteCount(); index++) {
				// Sums one low byte per code of the selected entry: the widths of the characters
				// it replaces. For example, widths 0x0102 with a two-byte entry give 1 + 2 = 3.
				total += rest & 0xFF;
				rest >>= 8;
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
	
	public boolean press(int code, int width) {
		// Each press shifts the history one byte left, so an int holds only the last four codes.
		// For example, pressing 0x31 then 0x32 gives 0x3132.
		codes  = codes  << 8 | (code  & 0x00FF);
		widths = widths << 8 | (width & 0x00FF);

		selected = null;
		
		// When several entries match, the earliest added one wins.
		for (int index = 0; index < maxKeys; index++) {
			if (entries[index] != null) {
				if (entries[index].matches(codes)) {
					selected = entries[index];
					return true;
				}
			}
		}
		
		return false;
	}

	private int maxKeys;
	private int codes;
	private int widths;
	private MaskedImage[] entries;
	private MaskedImage selected;
}
