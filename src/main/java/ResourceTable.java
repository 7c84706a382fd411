import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Delivers resources by type and index.
 */
public class ResourceTable {
	/**
	 * The file holds a big-endian short char count, then that many two-byte chars. If the resource
	 * is missing, data stays null.
	 */
	public ResourceTable(String filePath) {
		try {
			final InputStream inputStream = this.getClass().getResourceAsStream(filePath);
			if (inputStream == null) {
				return;
			}

			final DataInputStream stream = new DataInputStream(inputStream);

			final short length = stream.readShort();
			data = new char[length];

			for (int index = 0; index < length; index++) {
				data[index] = stream.readChar();
			}

			stream.close();

		} catch (IOException exc) {
			System.out.println("io error " + exc);
		}
	}

	/**
	 * Reads the strings of all entries of the supplied
	 * type inside the resource file.
	 *
	 * @param resourceType Select only those entries which belong to this type.
	 * @return A Vector of the strings of all entries that match.
	 */
	public Vector findByType(int resourceType) {
		// Each entry is 7 header chars then its text: [length][type][index or header flag][text
		// colour, 2 chars][frame colour, 2 chars]. A length of 0 ends the table, so an entry with
		// empty text also ends the scan.
		final Vector result = new Vector();
		int length = data[0] & 0xFFFF; /* number of chars in the segment */
		int offset = 0; /* start here */

		while (length != 0) {
			if (data[offset + 1] == resourceType) {
				final String text = readString(offset);
				result.addElement(text);
			}

			// Skips the header and text. For example, length 5 at offset 0 puts the next entry at
			// 12.
			offset += length + 7;
			length = data[offset] & 0xFFFF;
		}

		return result;
	}

	/**
	 * Reads all Segments from the resource file which match the supplied
	 * type into a TextLayout Object. Entries flagged as headers are added
	 * as headers. The TextLayout instance gets the supplied bounds.
	 */
	public TextLayout buildView(final int resourceType, final TextMetrics font,
			final int lineSpacing, final int charSpacing,
			final int boundsLeft, final int boundsTop, final int boundsWidth, final int boundsHeight) {
		final TextLayout result = new TextLayout(font, lineSpacing, charSpacing);
		result.setBounds(boundsLeft, boundsTop, boundsWidth, boundsHeight);

		int length = data[0] & 0xFFFF; /* number of chars in the segment */
		int offset = 0; /* start here */

		while (length != 0) {

			if (data[offset + 1] == resourceType) {
				final TextSegment segment;

				// The same slot is the index in findEntry and findString.
				if (data[offset + 2] == 1) {
					segment = readEntry(offset);
					result.addHeader(segment);

				} else {
					segment = readEntry(offset);
					result.addSegment(segment);
				}
			}

			offset += length + 7;
			length = data[offset] & 0xFFFF;
		}

		return result;
	}

	private int readIntAt(final int where) {
		// The second char is the high half: chars 0x5678, 0x1234 give 0x12345678.
		return (data[where + 1] & 0xFFFF) << 16 | (data[where] & 0xFFFF);
	}

	/**
	 * Reads the entry (segment) which belongs to the supplied resource type
	 * and index. When the entry can't be found, an error message is printed
	 * and a white segment holding a single space is returned.
	 */
	public TextSegment findEntry(final int resourceType, final int resourceIndex) {
		int length = data[0] & 0xFFFF;
		int offset = 0;

		while (length != 0) {
			if (data[offset + 1] == resourceType && data[offset + 2] == resourceIndex) {
				return readEntry(offset);
			}

			offset += length + 7;
			length = data[offset] & 0xFFFF;
		}

		System.err.println("not found " + resourceType + "," + resourceIndex);
		return new TextSegment(" ", 0x00FFFFFF, 0);
	}

	public TextSegment findEntryWithHandler(final int resourceType, final int resourceIndex, KeyMatcher keyMatcher) {
		final TextSegment result = findEntry(resourceType, resourceIndex);
		// findEntry returns a new segment each call, so setting the decoration affects only this
		// result.
		result.decoration = keyMatcher;

		return result;
	}

	private TextSegment readEntry(final int position) {
		final int textColor  = readIntAt(position + 3);
		final int frameColor = readIntAt(position + 5);
		final int length     = data[position] & 0xFFFF;

		return new TextSegment(data, position + 7, length, textColor, frameColor);
	}

	/**
	 * Reads a string from a supplied resource type and index. Returns the
	 * string, or an empty string when it can't be found.
	 */
	public String findString(final int resourceType, final int resourceIndex) {
		int length = data[0] & 0xFFFF;
		int offset = 0;

		while (length != 0) {
			if (data[offset + 1] == resourceType && data[offset + 2] == resourceIndex) {
				return readString(offset);
			}

			offset += length + 7;
			length = data[offset] & 0xFFFF;
		}

		return "";
	}

	private String readString(final int position) {
		return new String(data, position + 7, data[position] & 0xFFFF);
	}

	private char[] data;
}
