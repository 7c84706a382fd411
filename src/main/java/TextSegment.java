/**
 * A run of text with two colors and an optional KeyMatcher decoration. It is either a whole array,
 * or a window of offset and length into a caller's array. A length field of 0 means the whole of
 * chars is used and offset is ignored. The char[] constructors keep the caller's array, while the
 * String ones copy. Null, empty or out-of-range text becomes a one-space array, so length() is at
 * least 1. A window running past the array end is clipped: offset 5 and length 10 on 12 chars give
 * length 7. isSpace counts every char up to ' ' as space.
 */
public class TextSegment {

    public int fgColor;
    public int bgColor;
    public KeyMatcher decoration = null;
    private char [] chars;
    private int length;
    private int offset;
    public static final char[] spaceChars = new char[] { ' ' };

    public TextSegment(String txt, int fg, int bg) {
        if (txt != null && txt.length() != 0) {
            chars = new char[txt.length()];
            txt.getChars(0, txt.length(), chars, 0);
        } else {
            chars = spaceChars;
        }

        bgColor = bg;
        fgColor = fg;
        length = 0;
    }

    public TextSegment(char [] txt, int fg, int bg) {
        if (txt != null && txt.length != 0) {
            chars = txt;
        } else {
            chars = spaceChars;
        }

        bgColor = bg;
        fgColor = fg;
        length = 0;
    }

    public TextSegment(String txt, TextSegment source) {
        this(txt, source.fgColor, source.bgColor);
    }

    public TextSegment(char [] txt, TextSegment source) {
        this(txt, source.fgColor, source.bgColor);
    }

    public TextSegment(char [] txt, int offs, int len, int fg, int bg) {
        if (txt == null || txt.length == 0 || len <= 0) {
            chars = spaceChars;
            length = 0;
            offset = 0;
        } else {
            chars = txt;
            if (offs >= txt.length) {
                chars = spaceChars;
                length = 0;
                offset = 0;
            } else if (offs + len >= txt.length) {
                length = txt.length - offs; 
                offset = offs;
            } else {
                length = len;
                offset = offs;
            }
        }

        bgColor = bg;
        fgColor = fg;
    }

    public TextSegment(char [] txt, int offs, int len, TextSegment source) {
        this(txt, offs, len, source.fgColor, source.bgColor);
    }

    public char charAt(int index) {
        if (length == 0) return chars[index];
        return chars[index + offset];
    }

    public int length() {
        if (length == 0) return chars.length;
        return length;
    }

    public boolean isNewline(int p) {
        return ((length == 0 ? chars[p] : chars[p + offset]) == '\n');
    }

    public boolean isSpace(int p) {
        char c = length == 0 ? chars[p] : chars[p + offset];
        return (c <= ' ' && c >= 0);
    }

    public String toString() {
        if (length == 0) {
            return "'"+new String(chars)+"', "+length+","+chars.length;
        }
        return "'"+new String(chars, offset, length)+"', "+length+","+chars.length;
    }

}
