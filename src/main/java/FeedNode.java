/**
 * Holds one feed item as four text ranges (title, description, link, extra) that index into a
 * shared char array, and moves them to and from a single record-store record. loadFrom reads the
 * record at the store's nextRecordId cursor and unpacks each field into chars at the store's
 * dataOffset cursor, advancing both, so successive loads place items one after another in the
 * buffer. save writes the same layout back in the same field order: a 4-byte length, then two
 * bytes per character. The setters and getters only change or report ranges and copy no text.
 */
public class FeedNode {
	public void loadFrom(RecordStoreWrapper store) {
		
		int offset;
		// The post-increment moves the record cursor even when the read fails, so a missing
		// record's ID is skipped rather than retried.
		byte[] record = store.getRecord(store.nextRecordId++, null);
		// getRecord returns the null default when the store throws; then no range changes and
		// dataOffset stays where it was.
		if (record != null) {
			offset = 0;
			titleLength = RecordStoreWrapper.readInt(record, offset);
			offset += 4;
			RecordStoreWrapper.unpackChars(record, offset, titleLength, chars, store.dataOffset);
			// Each character took two bytes, so a 5-character title moves offset forward by 10.
			offset += titleLength << 1;
			// The range is taken before the cursor moves, so the next field starts right after
			// this one in chars.
			titleOffset = store.dataOffset;
			store.dataOffset += titleLength;
			descrLength = RecordStoreWrapper.readInt(record, offset);
			offset += 4;
			RecordStoreWrapper.unpackChars(record, offset, descrLength, chars, store.dataOffset);
			offset += descrLength << 1;
			descrOffset = store.dataOffset;
			store.dataOffset += descrLength;
			linkLength = RecordStoreWrapper.readInt(record, offset);
			offset += 4;
			RecordStoreWrapper.unpackChars(record, offset, linkLength, chars, store.dataOffset);
			offset += linkLength << 1;
			linkOffset = store.dataOffset;
			store.dataOffset += linkLength;
			extraLength = RecordStoreWrapper.readInt(record, offset);
			offset += 4;
			RecordStoreWrapper.unpackChars(record, offset, extraLength, chars, store.dataOffset);
			extraOffset = store.dataOffset;
			store.dataOffset += extraLength;
		}
	}

	public void describeTo(TextLayout layout) {
		String s = "[title=" + titleOffset + ", " + titleLength + "]\n";
		layout.addSegment(new TextSegment(s, 0xD0FFD0, 0));
		s = "[descr=" + descrOffset + ", " + descrLength + "]\n";
		layout.addSegment(new TextSegment(s, 0xD0FFD0, 0));
		s = "[link=" + linkOffset + ", " + linkLength + "]\n";
		layout.addSegment(new TextSegment(s, 0xD0FFD0, 0));
	}
	
	public void save(RecordStoreWrapper store) {
		int offset;
		// Four 4-byte lengths plus two bytes per character; for example, lengths 3, 5, 2 and 0
		// give 10 * 2 + 16 = 36 bytes.
		byte[] record = new byte[(titleLength + descrLength + linkLength + extraLength) * 2 + 16];
		offset = 0;
		RecordStoreWrapper.writeInt(record, offset, titleLength);
		offset += 4;
		RecordStoreWrapper.packChars(record, offset, chars, titleOffset, titleLength);
		offset += titleLength << 1;
		RecordStoreWrapper.writeInt(record, offset, descrLength);
		offset += 4;
		RecordStoreWrapper.packChars(record, offset, chars, descrOffset, descrLength);
		offset += descrLength << 1;
		RecordStoreWrapper.writeInt(record, offset, linkLength);
		offset += 4;
		RecordStoreWrapper.packChars(record, offset, chars, linkOffset, linkLength);
		offset += linkLength << 1;
		RecordStoreWrapper.writeInt(record, offset, extraLength);
		offset += 4;
		RecordStoreWrapper.packChars(record, offset, chars, extraOffset, extraLength);
		// Index -1 appends a new record instead of overwriting the one this node was loaded from.
		store.saveRecord(-1, record);
	}

	public String getExtraText() {
		String result;
		
		// A zero length gives null, not an empty string.
		if (extraLength > 0) {
			result = new String(chars, extraOffset, extraLength);
		} else {
			result = null;
		}
		
		return result;
	}

	public void setLinkRange(int offset, int length) {
		this.linkOffset = offset;
		this.linkLength = length;
	}

	public void setDescrRange(int offset, int length) {
		this.descrOffset = offset;
		this.descrLength = length;
	}

	public void setExtraRange(int offset, int length) {
		this.extraOffset = offset;
		this.extraLength = length;
	}

	public int getTitleOffset() {
		return titleOffset;
	}

	public int getTitleLength() {
		return titleLength;
	}

	public void setTitleRange(int offset, int length) {
		this.titleOffset = offset;
		this.titleLength = length;
	}

	/**
	 * Each pair is a start index and a character count into chars.
	 */
	protected int titleOffset, titleLength;
	protected int descrOffset, descrLength;
	protected int linkOffset, linkLength; 
	protected int extraOffset, extraLength;

	protected char[] chars;
}
