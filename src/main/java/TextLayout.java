/*
 * Lays out and paints styled text in one pass, straight onto a Graphics. Header segments are drawn
 * from their start on every paint. Body segments follow from the current page's saved start,
 * word-wrapped to the width, cut off at the bottom and shown with a 4-pixel scrollbar on the
 * right. Call setFont and setBounds, then paint; afterwards pushState makes the stopping point the
 * next page and popState returns to the previous one. The pages form a stack whose slot 0 is never
 * written and so always holds the text start.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TextLayout {

    private TextMetrics font;
    private int cursorX;
    /**
     * Total length of the body segments in characters, not pixels; it is the denominator of the
     * scrollbar fraction.
     */
    private int totalWidth;
    private int cursorY;

    public int contentHeight;
    public int contentWidth;

    private int left;
    private int top;

    /**
     * Right edge of the text and x of the scrollbar; setBounds sets it to width minus 4.
     */
    private int scrollbarOffset;
    private int startOffset;
    private int bottom;
    private int startSegment;
    /**
     * charOffset and segmentIndex hold where the last paint stopped, which pushState saves as the
     * next page start.
     */
    private int charOffset;
    private int segmentIndex;
    private int charSpacing;
    private int lineSpacing;

    private Vector headerSegments = new Vector();
    private Vector segments = new Vector();
    private boolean complete;
    private Graphics g;
    private int [] savedOffsets = new int[100];
    private int [] savedSegments = new int[100];
    private int saveDepth;

    public void addSegment(TextSegment s) {
        segments.addElement(s);
        totalWidth += s.length();
    }

    public void addHeader(TextSegment s) {
        headerSegments.addElement(s);
    }
                                                                                                    
    /**
     * Draws one segment from segOffset line by line and returns how many characters it consumed,
     * skipped spaces included. The count is negated when the next line would not fit above bottom,
     * so 0 means nothing fit or the segment was empty. Each outer pass measures one line, draws up
     * to its break point and then wraps, for at most 2000 lines.
     */
    private int layoutSegment(TextSegment seg, int segOffset, boolean header) {

        boolean breakTooFar = false;
        int nl = 0;
        int lh = font.getLineHeight() + lineSpacing;
        int i_offs = 2;
        int wordWidth;
        int endp;
        int maxX;
        int n = 2000;
        int bp;
        int dp;
        int totalLen = 0;
        int lastIndex = seg.length() - 1;

        cursorX += i_offs;
        if (lastIndex < 0) return 0;

        if (header) maxX = scrollbarOffset + 6;
        else        maxX = scrollbarOffset;

        for (int iter = 1; iter < n; iter++) {
            boolean wrap = false;
            bp = -1;              // break offset
            wordWidth = 0;
            dp = cursorX;         // draw offset
            int tp = segOffset;   // text pointer
            nl = 0;
            endp = 0;

            // breaking using line newline or word boundaries
            for (; ; tp++) {
                boolean skipPointerIncrement = false;
                if (tp > lastIndex) {
                    // reached end of segment
                    break;
                }
                char c = seg.charAt(tp);
                int cw = font.getCharWidth(c);
                dp += cw + charSpacing;
                // When the decoration's press reports a match, the line width is corrected from
                // the matched codes' width to the decoration's drawn width plus 4. The break point
                // is set selectedLength characters back, and the newline, overflow and word checks
                // are skipped for that char.
                if (seg.decoration != null) {
                    if (seg.decoration.press(c, (cw + charSpacing))) {
                        dp += seg.decoration.selectedWidth() + 4 + charSpacing - seg.decoration.selectedCodesWidth();
                        skipPointerIncrement = true;
                        bp = tp - seg.decoration.selectedLength();
                        if (dp > maxX) {
                            bp = tp - seg.decoration.selectedLength();
                            wrap = true;
                            break;
                        }
                    }
                }
                if (skipPointerIncrement) continue;
                if (seg.isNewline(tp)) { 
                    // end of the line reached
                    bp = tp;
                    nl = 1;
                    wrap = true;
                    break;
                }
                // On overflow, a word run wider than a third of the line is cut before the current
                // char; otherwise the line breaks at the last word end. For example, with maxX 120
                // a 50-pixel run is cut, since 50 > 40.
                if (dp > maxX) { 
                    // text overflow
                    if (wordWidth > maxX / 3) {
                        // break current word
                        bp = tp - 1;
                    }
                    wrap = true;
                    break;
                }
                // Characters for which canBreakAt is true extend the current run; any other char
                // ends it and becomes the break point.
                if (font.canBreakAt(c)) {
                    wordWidth += cw + charSpacing;                      
                } else {
                    wordWidth = 0;  // word broken
                    bp = tp;
                }
            }


            if (! wrap) {
                bp = lastIndex;
                endp = 1;
            }

            // bp stays -1 when a short run overflows before any break point. Nothing is drawn
            // then, and the whole run moves to the next line.
            if (bp >= 0) {
                int chk = 1;

                // check if there's pure space
                for (int q = segOffset; q <= bp; q++) {
                    if (! seg.isSpace(q)) {
                        chk = 0;
                        break;
                    }
                }

                g.setColor(seg.fgColor);
                int ww = maxX - cursorX + 4;
                // A line holding only spaces gets no fill. The fill uses fgColor and glyphs are
                // drawn in bgColor, and on the last line that fits the fill runs down to bottom to
                // clear the rest of the area.
                if (chk == 0) {
                    if (cursorY + lh + lh > bottom) {
                        g.fillRect(cursorX + left - i_offs, cursorY + top, ww, bottom - cursorY);
                    } else {
                        g.fillRect(cursorX + left - i_offs, cursorY + top, ww, lh);
                    }
                }
                g.setColor(seg.bgColor);
                if (seg.decoration != null) {
                    seg.decoration.reset();
                }
                for (int i = segOffset; i <= bp; i++) {
                    if (! seg.isNewline(i)) {
                        char c = (seg.charAt(i));

                        int cw = font.drawChar(g, cursorX + left, (cursorY + top), c);
                        cursorX += cw + charSpacing;
                        if (seg.decoration != null) {
                            if (seg.decoration.press(c, (cw + charSpacing))) {
                                int dx = charSpacing + seg.decoration.selectedCodesWidth();
                                cursorX -= dx;
                                g.setColor(seg.fgColor);
                                g.fillRect(cursorX + left, cursorY + top, dx, lh);
                                seg.decoration.draw(g, cursorX + left + 2 , cursorY + top);
                                cursorX += seg.decoration.selectedWidth() + charSpacing + 4;
                                g.setColor(seg.bgColor);
                            }
                        }
                    }
                    totalLen++;
                }
                segOffset = bp + 1;
            }

            if (wrap) {
                cursorY += lh;
                cursorX = i_offs;
                int trimSize = 0;
                // Leading spaces of the next line are skipped but still counted, so the returned
                // count keeps offsets aligned with the text.
                for (int i = segOffset; i <= lastIndex; i++) {
                    if (seg.isSpace(i)) trimSize++; else break;
                }
                if (trimSize > 0) {
                    segOffset += trimSize;
                    totalLen += trimSize;
                }
            }

            if (cursorY + lh > bottom) {
                breakTooFar = true;
                break;
            }
            if (endp != 0) {
                break;
            }
            if (segOffset > lastIndex) {
                break;
            }
        }

        if (nl != 0) cursorX = 0; else cursorX += charSpacing + i_offs;
        if (breakTooFar) totalLen = -totalLen;

        return totalLen;
    }

    private void resetCursor() {
        cursorX = 0;
        cursorY = 0;
        charOffset = 0;
        startSegment = 0;
        startOffset = 0;
        segmentIndex = 0;
        saveDepth = 0;
    }

    public boolean isAtTop() {
        return saveDepth == 0;
    }

    public void paint(Graphics g) {
        this.g = g;
        layout();
    }

    public void setBounds(int left, int top, int width, int bottom) {
        this.bottom = bottom;
        this.scrollbarOffset = width - 4;
        this.top = top;
        this.left = left;
        resetCursor();
    }

    public void setFont(TextMetrics font, int lineSpacing, int charSpacing) {
        this.font = font;
        this.lineSpacing = lineSpacing;
        this.charSpacing = charSpacing;
        resetCursor();
    }

    public void layout() {

        TextSegment s;

        cursorX = 0;
        cursorY = 0;

        for (int i = 0; i < headerSegments.size(); i++) {
            s = ((TextSegment)headerSegments.elementAt(i));
            int res = layoutSegment(s, 0, true);
            if (res > 0) continue;
            break;
        }

        int videoStart = cursorY;
        // The body resumes at the current page's saved segment and offset; at depth 0 both are 0.
        startOffset = savedOffsets[saveDepth];
        startSegment = savedSegments[saveDepth];
        complete = true;

        for (int i = startSegment; i < segments.size(); i++) {
            s = ((TextSegment)segments.elementAt(i));
            int segStart = (startSegment == i) ? startOffset : 0;
            int result = layoutSegment(s, segStart, false);

            if (result < 0) {
                complete = false;
                // The result counts from startOffset only inside the first segment. Starting at
                // offset 30 and consuming 45 gives charOffset 75; in later segments it counts from
                // 0.
                if (startSegment == i) charOffset = startOffset - result;
                else                   charOffset = -result;
                segmentIndex = i;
                // A stop exactly at the segment's end moves on to offset 0 of the next segment.
                if (charOffset >= s.length()) {
                    charOffset = 0;
                    segmentIndex++;
                }
                break;
            }

            if (result == 0) {
                complete = false;
                charOffset = 0;
                segmentIndex = i;
                break;
            }
        }

        if (totalWidth > 0) {
            int scrollPos;
            if (! complete) {
                int ppl = 0;
                for (int i = 0; i < segmentIndex; i++) {
                    ppl += ((TextSegment)segments.elementAt(i)).length();
                }
                ppl += charOffset;
                // The characters already passed, scaled to the bar height: bottom 200, videoStart
                // 20 and 300 of 1200 chars give 180*300/1200 = 45 pixels.
                scrollPos = (bottom - videoStart) * ppl / totalWidth;

            } else {
                scrollPos = (bottom - videoStart);
            }

            // Blue track, green for the part passed, red for the rest, and a 2-pixel black mark at
            // the boundary.
            g.setColor(0xFF);
            g.fillRect(left + scrollbarOffset, top + videoStart, 4, bottom - videoStart);
            g.setColor(0xFF00);
            g.fillRect(left + scrollbarOffset + 1, top + videoStart, 2, scrollPos);
            g.setColor(0xFF0000);
            g.fillRect(left + scrollbarOffset + 1, top + videoStart + scrollPos, 2, bottom - videoStart - scrollPos);
            g.setColor(0);
            g.fillRect(left + scrollbarOffset, top + videoStart + scrollPos - 1, 4, 2);

        }
    }

    public void clear() {
        resetCursor();
    }

    public void pushState() {
        // A page that reached the end has no next page, so the push is ignored.
        if (complete) return;
        // The saved pages grow with the text, so paging down goes on past the first 100 pages.
        if (saveDepth + 2 >= savedOffsets.length) {
            int [] offsets = new int[savedOffsets.length * 2];
            int [] segs = new int[savedSegments.length * 2];
            System.arraycopy(savedOffsets, 0, offsets, 0, savedOffsets.length);
            System.arraycopy(savedSegments, 0, segs, 0, savedSegments.length);
            savedOffsets = offsets;
            savedSegments = segs;
        }
        saveDepth++;
        savedOffsets[saveDepth] = charOffset;
        savedSegments[saveDepth] = segmentIndex;
        savedOffsets[saveDepth+1] = 0;
        savedSegments[saveDepth+1] = 0;
    }

    /**
     * Steps back one page, never below the first, and clears the slot above as pushState does.
     */
    public void popState() {
        if (saveDepth > 0) {
            saveDepth--;
        } else {
            saveDepth = 0;
        }
        savedOffsets[saveDepth+1] = 0;
        savedSegments[saveDepth+1] = 0;
    }

    public TextLayout(TextMetrics f, int _lineSpacing, int _charSpacing) {
        font = f;
        lineSpacing = _lineSpacing;
        charSpacing = _charSpacing;
        resetCursor();
        totalWidth = 0;
    }

}
