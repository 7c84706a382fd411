/**
 * Couples a keyword with an ID.
 */
public class Keyword {
	public Keyword(String key, int id) {
		// Stored in its own case, so an entity name matches only in that case (the tag keywords
		// are all lower case). Equal hashes alone do not prove equal text.
		this.text = key;
		this.hash = text.hashCode();
		this.id   = id;
	}

	public boolean hashMatches(int hash) {
		return this.hash == hash;
	}
	
	public boolean matchesText(String compare) {
		if (compare != null) {
			// Exact, case-sensitive equality.
			return compare.compareTo(text) == 0;
		}
		return false;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public int getId() {
		return id;
	}
	
	/**
	 * Returns the length of this keyword's String.
	 * If the keyword is active, adds 1 to our length.
	 */
	public int getLength() {
		if (active) {
			return text.length() + 1;
		} else {
			return text.length();
		}
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public boolean startsWithText(String compare) {
		if (compare != null) {
			// True when compare begins with the keyword, not the reverse.
			return compare.startsWith(text);
		}
		return false;
	}

	public String toString() {
		return text + ", " + id + ", " + active;
	}

	private String text;
	private int hash;
	private int id;
	private boolean active;
}
