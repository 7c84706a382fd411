import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Wraps one RecordStore. Numbers are stored big-endian and characters as two bytes, high byte
 * first. nextRecordId and dataOffset are read cursors that FeedNode.loadFrom advances.
 */
public class RecordStoreWrapper {
	public RecordStoreWrapper(final String name) {
		storeName = name;
	}

	/**
	 * Reads length chars from 2 * length bytes at source[start] into target[dest]. For example,
	 * bytes 0x00 0x41 become 'A'.
	 */
	public static void unpackChars(final byte[] source, int start, int length, 
			final char[] target, int dest) {
		for (int index = 0; index < length; index++) {
			target[index + dest] = (char) 
				((source[(index << 1) + start] & 0xFF) << 8 | (source[(index << 1) + start + 1] & 0xFF));
		}
	}

	/**
	 * Big-endian: bytes 00 00 01 02 give 258.
	 */
	public static int readInt(final byte[] source, int from) {
		int result = 0;
		
		for (int index = 0; index < 4; index++) {
			result = result << 8 | (source[index + from] & 0xFF);
		}
		
		return result;
	}

	/**
	 * Inverse of unpackChars; writes 2 * length bytes starting at target[to].
	 */
	public static void packChars(final byte[] target, int to, final char[] source, int from, int length) {
		for (int index = 0; index < length; index++) {
			final char clear = source[index + from]; 
			target[(index << 1) + to] = (byte) ((clear >> 8) & 0xFF);
			target[(index << 1) + to + 1] = (byte) ((clear >> 0) & 0xFF);
		}
	}
	
	/**
	 * Closes the store.
	 */
	public void close() {
		try {
			store.closeRecordStore();
			
		} catch (RecordStoreException e) {
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Deletes the record store with this instance's name.
	 */
	public void deleteStore() {
		try {
			RecordStore.deleteRecordStore(storeName);
			
		} catch (RecordStoreException e) {
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Returns a binary record from the store. On error, returns 
	 * the supplied default.
	 * @param index On which number this record can be found inside the store.
	 * @param defaultValue The default to return on error.
	 */
	public byte[] getRecord(final int index, final byte[] defaultValue) {
		byte[] result;
		
		try {
			// Needs open() to have set the store. Record IDs start at 1. Only RecordStoreException
			// yields the default; a record with no data comes back as null.
			result = store.getRecord(index);
			
		} catch (RecordStoreException e) {
			result = defaultValue;
		}
		
		return result;
	}
	
	/**
	 * Returns a String from a previously saved record. On error,
	 * returns a default.
	 * @param index On which number in this store can this record be found.
	 * @param defaultValue The default to return on error. 
	 * @return the record as a string, or the default.
	 */
	public String getRecordString(final int index, final String defaultValue) {
		String result;
		
		try {
			final byte[] record = store.getRecord(index);
			
			if (record != null && record.length >= 1) {
				// An odd trailing byte is dropped. For example, a 5-byte record gives 2 chars, and
				// a 1-byte record gives an empty string.
				final int length = record.length >> 1;
				final char[] chars = new char[length];
				
				for (int i = 0; i < length; i++) {
					chars[i] = (char) ((record[i << 1] & 0xFF) << 8 | (record[(i << 1) + 1] & 0xFF));
				}
					
				result = new String(chars);
					
			} else {
				result = defaultValue;
			}
		} catch (RecordStoreException e) {
			result = defaultValue;
		}
		
		return result;
	}
	
	/**
	 * Returns a long integer from a previously saved record. On 
	 * error, returns a default.
	 * @param index On which number in this store can this record be found.
	 * @param defaultValue The default to return on error.
	 * @return The read long, or the default.
	 */
	public long getRecordLong(final int index, final long defaultValue) {
		long result;
		
		try {
			final byte[] record = store.getRecord(index);

			// Shorter records give the default, and bytes past the eighth are ignored.
			if (record == null || record.length < 8) {
				result = defaultValue;
				
			} else {
				long total = 0;
				
				for (int index2 = 0; index2 < 8; index2++) {
					total = total << 8 | (record[index2] & 0x00FF);
				}

				result = total;
			}
			
		} catch (RecordStoreException e) {
			result = defaultValue;
		}
		
		return result;
	}

	/**
	 * Returns an integer from a previously saved record. On 
	 * error, returns a default.
	 * @param index On which number in this store can this record be found.
	 * @param defaultValue The default to return on error.
	 * @return The read int, or the default.
	 */
	public int getRecordInt(final int index, final int defaultValue) {
		int result;
		
		try {
			final byte[] record = store.getRecord(index);
			
			// Shorter records give the default, and bytes past the fourth are ignored.
			if (record == null || record.length < 4) {
				result = defaultValue;
				
			} else {
				int total = 0;
				
				for (int index2 = 0; index2 < 4; index2++) {
					total = total << 8 | (record[index2] & 0x00FF);
				}

				result = total;
			}
			
		} catch (RecordStoreException e) {
			result = defaultValue;
		}
		
		return result;
	}

	public static void writeInt(final byte[] target, int dest, int value) {
		int numberExpected = value;
		
		// Inverse of readInt: 258 becomes 00 00 01 02 at target[dest].
		for (int index = 3; index >= 0; index--) {
			target[index + dest] = (byte) (numberExpected & 0x00FF);
			numberExpected >>= 8;
		}
	}
	
	/**
	 * Opens the RecordStore, creating it if needed. Call
	 * this method before using the others.
	 */
	public void open() {
		try {
			// On failure only the message is printed; the other methods need store to be set.
			store = RecordStore.openRecordStore(storeName, true);
			
		} catch (RecordStoreException e) {
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Saves the supplied byte array as a record.
	 * @param index The index into store where to save this record. Use -1 to add
	 * an entry.
	 * @param newEntry The new array to save.
	 */
	public void saveRecord(final int index, final byte[] newEntry) {
		try {
			// A null entry writes nothing.
			if (newEntry != null) {
				// Any negative index appends, and the new record's ID is not returned.
				if (index < 0) {
					store.addRecord(newEntry, 0, newEntry.length);
					
				} else {
					store.setRecord(index, newEntry, 0, newEntry.length);
				}
			}
			
		} catch (RecordStoreException e) {
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Saves the supplied String as a record.
	 * @param index The index into store where to save this record. Use -1 to add
	 * an entry.
	 * @param newEntry The new String to save.
	 */
	public void saveString(final int index, String newEntry) {
		try {
			if (newEntry == null) {
				// A null string is stored as one NUL char (two zero bytes), so it reads back as
				// "\0", not the default.
				newEntry = new String("\0");
			}
			final int numberExpected = newEntry.length();

			final byte[] record = new byte[numberExpected << 1];
			
			for (int index2 = 0; index2 < numberExpected; index2++) {
				final char clear = newEntry.charAt(index2); 
				record[index2 << 1] = (byte) ((clear >> 8) & 0xFF);
				record[(index2 << 1) + 1] = (byte) ((clear >> 0) & 0xFF);
			}

			if (index < 0) {
				store.addRecord(record, 0, record.length);
				
			} else {
				store.setRecord(index, record, 0, record.length);
			}
		} catch (RecordStoreException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Saves the supplied long as a record.
	 * @param index The index into store where to save this record. Use -1 to add
	 * an entry.
	 * @param newEntry The new long to save.
	 */
	public void saveLong(final int index, long newEntry) {
		try {
			final byte[] record = new byte[8];
			long numberExpected = newEntry;
			
			// Eight bytes, big-endian, the layout getRecordLong reads.
			for (int index2 = 7; index2 >= 0; index2--) {
				record[index2] = (byte) (numberExpected & 0x00FF);
				numberExpected >>= 8;
			}
			
			if (index < 0) {
				store.addRecord(record, 0, record.length);
				
			} else {
				store.setRecord(index, record, 0, record.length);
			}
			
		} catch (RecordStoreException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Saves the supplied integer as a record.
	 * @param index The index into store where to save this record. Use -1 to add
	 * an entry.
	 * @param newEntry The new int to save.
	 */
	public void saveInt(final int index, int newEntry) {
		try {
			final byte[] record = new byte[4];
			int numberExpected = newEntry;
			
			for (int index2 = 3; index2 >= 0; index2--) {
				record[index2] = (byte) (numberExpected & 0x00FF);
				numberExpected >>= 8;
			}
			
			if (index < 0) {
				store.addRecord(record, 0, record.length);
				
			} else {
				store.setRecord(index, record, 0, record.length);
			}
			
		} catch (RecordStoreException e) {
			System.out.println(e.getMessage());
		}
	}

	private RecordStore store;
	private String storeName;
	
	/**
	 * Callers set the starting record ID and the first free slot in the shared char buffer;
	 * loadFrom advances both.
	 */
	public int nextRecordId;
	public int dataOffset;
}
