import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Creates an image which only matches certain key codes.
 */
public class MaskedImage {
	private int value;
	private int mask;
	private Image image;
	private int byteCount;
	
	/**
	 * Creates an image for the provided key codes. When
	 * the pressed keys end with the provided codes, this instance of
	 * MaskedImage matches.
	 */
	public MaskedImage(String keyCode, Image image) {
		// The string's bytes are taken in the platform default encoding.
		this(keyCode.getBytes(), image);
	}

	public MaskedImage(byte[] keyCode, Image image) {
		byteCount = keyCode.length;
		this.image = image;
		value = 0;
		mask  = 0;
		// Key bytes are packed big-endian with 0xFF in the mask per byte. For example, "12" gives
		// value 0x3132 and mask 0xFFFF. Bytes beyond four shift the earliest out.
		for (int index = 0; index < byteCount; index++) {
			value = value << 8 | (keyCode[index] & 0xFF);
			mask  = mask  << 8 | 0xFF;
		}
	}

	public int getByteCount() {
		return byteCount;
	}
	
	public boolean matches(int keyCode) {
		// Only the last byteCount presses are compared; an empty key code matches any history.
		return ((keyCode & mask) == value);
	}
	
	public void draw(Graphics g, int x, int y) {
		g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
	}

	public int getWidth() {
		return image.getWidth();
	}
}
