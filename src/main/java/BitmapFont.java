/*
 * Loads a bitmap font from a bundled resource and draws it one pixel column at a time. The
 * constructor packs every glyph into glyphData as a width followed by that many column bitmasks,
 * and records where each glyph starts in glyphOffsets. glyphIndex turns a char into a glyph
 * number, and drawChar and getCharWidth read the table through it. A lineHeight of 0 or less marks
 * a font that did not load, and the width queries then return 0.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class BitmapFont extends TextMetrics {

    private short [] glyphData;
    private int glyphCount;
    private short [] glyphOffsets;
    // U+0400..U+040F and U+0450..U+045F as the windows-1251 codes the font holds them at; the
    // letters windows-1251 lacks fall back to the same letter without its accent.
    private static char [] cyrillicUpper = new char[] {
        0x0415, 0xA8, 0x80, 0x81, 0xAA, 0xBD, 0xB2, 0xAF, 0xA3, 0x8A, 0x8C, 0x8E, 0x8D, 0x0418, 0xA1, 0x8F
    };
    private static char [] cyrillicLower = new char[] {
        0x0435, 0xB8, 0x90, 0x83, 0xBA, 0xBE, 0xB3, 0xBF, 0xBC, 0x9A, 0x9C, 0x9E, 0x9D, 0x0438, 0xA2, 0x9F
    };

    public BitmapFont(String fname) {
        // Reset before reading, so a failure before the height byte leaves lineHeight at 0 and the
        // width methods return 0.
        lineHeight = 0;

        try {
            // font data structure
            //
            // 1 байт - высота шрифта
            // ----------------------------------------------
            // 2 байта - количество записей
            //
            // 2 байта - размер данных
            // ----------------------------------------------
            // 1 байт - ширина символа #0
            // ** - 2 байта - данные
            // ----------------------------------------------
            // 1 байт - ширина символа #1
            // ** - 2 байта - данные
            // ----------------------------------------------
            // 1 байт - ширина символа #2...

            InputStream in = getClass().getResourceAsStream(fname);
            if (in == null) throw new Exception("file not found");

            DataInputStream s = new DataInputStream(in);
            lineHeight = s.readByte();

            glyphCount = s.readShort();
            glyphOffsets = new short[glyphCount];
            // The second count is the total number of shorts in the packed table, so it must cover
            // one width slot per glyph plus all of their columns.
            glyphData = new short[s.readShort()];
            int pos = 0;
            for (int cn = 0; cn < glyphCount; cn++) {
                short data_size = (short)s.readByte();
                glyphOffsets[cn] = (short) pos;
                // The width sits in front of the glyph's columns, which is what lets
                // getMaxCharWidth walk the table with p += w + 1 and no glyphOffsets.
                glyphData[pos++] = data_size;
                if (data_size > 0) {
                    for (int b = 0; b < data_size; b++) {
                        glyphData[pos++] = s.readShort();
                    }
                }
            }
            s.close();

        } catch (Exception e) {
            System.out.println("font io error "+e);
        }
    }

    /**
     * Chars up to 0xFF are used as glyph numbers directly. U+0410..U+044F map to the code minus
     * 0x0350 plus 64, so U+0430 gives 224 + 64 = 288. A few other code points get fixed slots, and
     * any other char, or any index at or past glyphCount, falls back to glyph 129.
     */
    private int glyphIndex(char ch) {
        if (ch >= 0x0400 && ch <= 0x040F) {
            ch = cyrillicUpper[ch - 0x0400];
        } else if (ch >= 0x0450 && ch <= 0x045F) {
            ch = cyrillicLower[ch - 0x0450];
        }

        int index = (int)ch;

        if (ch > 0xFF) {
            if (ch >= 0x0410 && ch <= 0x044F) {
                index = (int)ch - 0x0350 + 64;
            } else {
                switch (ch) {
                case 0x0490: index = 165; break;
                case 0x0491: index = 180; break;
                case 0x2019: index = 39; break;
                case 0x2013: index = 150; break;
                case 0x2116: index = 185; break;
                default: index = 129; break;
                }                
            }
        }

        if (index >= glyphCount) index = 129;

        return index;
    }

    public int drawChar(Graphics g, int x, int y, char ch) {

        int pos = glyphOffsets[glyphIndex(ch)];
        short charLen = glyphData[pos++];

        // An empty or negative width draws nothing, but it is still returned as the advance.
        if (charLen <= 0 || lineHeight <= 0) return charLen;

        // Each column bitmask is drawn as vertical runs of set bits, with bit 0 as the top row.
        // For lineHeight 4 and column 0b0110, rows 1 and 2 raise voff to 2, and row 3 fills a 1x2
        // rectangle at y+1.
        for (int i = 0; i < charLen; i++) {
            int v = glyphData[pos++];
            int voff = 0;
            int ye;
            for (ye = 0; ye < lineHeight; ye++) {
                if ((v & 0x1) != 0) {
                    voff++;
                } else {
                    if (voff != 0) {
                        g.fillRect(x + i, y + ye - voff, 1, voff);
                        voff = 0;
                    }
                }
                v >>= 1;
            }
            // A run that reaches the bottom row has no clear bit after it, so it is flushed here
            // with ye equal to lineHeight.
            if (voff != 0) {
                g.fillRect(x + i, y + ye - voff, 1, voff); voff = 0;
            }
        }
        return charLen;
    }

    public int getMaxCharWidth() {
        if (lineHeight <= 0) return 0;
        short result = 0;
        int p = 0;
        for (int c = 0; c < glyphCount; c++) {
            short w = glyphData[p];
            if (w > result) result = w;
            p += w + 1;
        }
        return result;
    }

    public int getCharWidth(char ch) {
        if (lineHeight <= 0) return 0;
        return glyphData[glyphOffsets[glyphIndex(ch)]];
    }

}
