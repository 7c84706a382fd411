/*
 * Parses an RSS or RDF feed one byte at a time into a fixed char buffer. It converts the declared
 * charset to code points, decodes entities and strips markup, so only element text is left in the
 * buffer. Titles, descriptions, dates and links are recorded as start and length offsets into that
 * buffer and handed to Feed and FeedItem objects kept in a channel list. feedByte drives all of
 * this: it decodes the byte, appends the char, then either scans text for entities and escaped
 * tags or, on '>', matches the finished tag against the keyword table. After parsing, or after
 * readTree reloads a saved tree, the same position field becomes the selected channel index for
 * rewind, nextNode and previousNode.
 */
import java.util.Vector;

// RSS/RDF parser
public class RssParser {
    /**
     * Stored in currentTagState after an item closes and after the XML declaration; no field
     * switch in feedByte has a case for it, so text seen in this state is not captured as a title,
     * link, description or date.
     */
    private static final int STATE_ITEM_CONTENT = 200;
    /**
     * Same value as TAG_FEED, so the TAG_RSS case in feedByte handles both the "rss " and "rdf:rdf
     * " keywords.
     */
    private static final int TAG_RSS = 106;
    private static final int TAG_CHANNEL = 102;
    /**
     * Held in currentTagState while inside an image element; the field switches have no case for
     * it, so an image's title and link text is not taken as channel data.
     */
    private static final int TAG_IMAGE = 11;
    /**
     * Ids in the entities table; they share numbers with tag ids, but the two tables are searched
     * and switched on separately, so they never meet.
     */
    private static final int TYPE_LT = 1;
    private static final int TYPE_GT = 2;
    private static final int TAG_TITLE = 1;
    private static final int TAG_LINK = 3;
    private static final int TAG_DESC = 5;
    private static final int TAG_INFO = 7;
    private static final int TAG_ITEM = 104;
    private static final int TAG_FEED = 106;
    private static final int TAG_XML = 108;
    private static final int TAG_URL = 13;
    /**
     * TAG_NEWLINE and TAG_SPACE are the char codes of '\n' and ' ': an HTML tag keyword with one
     * of these ids is replaced in the buffer by that single char.
     */
    private static final int TAG_NEWLINE = 10;
    private static final int TAG_SPACE = 32;
    private static final int TAG_COUNT = 9;
    /**
     * Equals the char code of the apostrophe, so "&apos;" goes through the default named-entity
     * branch and is written as that char; ENT_QUOT and ENT_AMP are small ids that get their own
     * branches, and ENT_NUM tags names starting with '#'.
     */
    private static final int ENT_APOS = 39;
    private static final int ENT_QUOT = 4;
    private static final int ENT_AMP = 3;
    private static final int ENT_NUM = 6;
    /**
     * Values held in charset; ENC_NONE is not a case in feedByte's conversion switch, so it falls
     * to default and each byte passes through as a code point from 0 to 255.
     */
    private static final int ENC_1251 = 2;
    private static final int ENC_UTF8 = 4;
    private static final int ENC_8859_2 = 5;
    private static final int ENC_KOI8 = 3;
    private static final int ENC_8859_9 = 6;
    private static final int ENC_NONE = 1;
    private static final int FEED_KEYWORD = 2;
    /**
     * Returned by checkBrTag when an escaped tag names br; any other escaped tag gives 0.
     */
    private static final int BR_MARK = 5;
    private static final int LETTER_MARK = 6;
    /**
     * Values of parseMode: SCAN_TEXT while between tags, SCAN_TAG from a '<' up to the next '>'.
     */
    private static final int SCAN_TEXT = 1;
    private static final int SCAN_TAG = 2;

    // Keyword table for tag matching
    private Vector tags = new Vector();
    /**
     * Entity names mapped to ids; findEntity compares by hash and length without lowercasing, so
     * "Eacute" and "eacute" give different chars.
     */
    private Vector entities;

    // Output storage
    private char[] buffer;
    /**
     * While parsing, the next free slot in buffer; after parsing, navigation reuses it as the
     * index of the selected channel.
     */
    private int position;
    /**
     * Buffer length in chars; feedByte stops as soon as position reaches capacity - 1.
     */
    private int capacity;

    /**
     * SCAN_TEXT or SCAN_TAG; selects which branch of feedByte handles the char just stored.
     */
    private int parseMode;
    /**
     * One of the ENC_ values; starts as ENC_NONE and changes only when setEncoding runs on the XML
     * declaration.
     */
    private int charset;
    /**
     * Buffer index where the current tag's text begins; after a tag has been handled it is the
     * point where following text resumes, and a closing tag's tagStart marks where the element's
     * content ended.
     */
    private int tagStart;

    // Channel/item tracking
    private int channelCount;
    /**
     * Counts channel open tags during parsing, or loaded feeds in readTree.
     */
    private int itemCount;
    /**
     * Items closed since the current channel opened; a closing channel tag calls flushPending only
     * when this is above zero.
     */
    private int itemsInChannel;
    private int consecutiveFF; // count of consecutive 0xFF bytes

    // Current item state
    private int itemTitleStart;
    private int itemTitleLength;
    private int itemLinkStart;
    /**
     * itemDateStart and itemDateLength2 hold the range of the current item's pubdate or
     * lastbuilddate text; whichever of the two closes last wins.
     */
    private int itemDateStart;
    private int itemDateLength2;
    private int itemDescStart;
    private int itemDescLength;
    private int itemDateLength;

    // Current channel state
    private int channelTitleStart;
    private int channelTitleLength;
    private int channelLinkStart;
    private int channelDateStart;
    private int channelDateLength;
    private int channelDescStart;
    private int channelDescLength;
    /**
     * Which element captured text belongs to: TAG_CHANNEL, TAG_ITEM, TAG_IMAGE,
     * STATE_ITEM_CONTENT, or TAG_XML before the declaration; only TAG_CHANNEL and TAG_ITEM have
     * cases in the field switches.
     */
    private int currentTagState;

    // Start of an escaped tag written as &lt;...&gt;, or -1
    private int styleStart;
    /**
     * Length of the current item's link text, paired with itemLinkStart.
     */
    private int itemLinkLen;
    /**
     * Keyword matched at the last '>' in tag mode, or null; read only by dumpNode.
     */
    private Keyword currentTag;

    // Feed tree
    private Vector channels;

    // HTML tags replaced by a space or a line break
    private Vector htmlTags;

    // String table and smiley matcher
    private ResourceTable source;
    /**
     * Only stored by setHandler and returned by getHandler; the parser itself never calls it.
     */
    private KeyMatcher handler;

    /**
     * Set by handleBracket when "![cdata[" arrives in tag mode; while set, "]]" is removed and
     * text not matched as a tag is kept instead of being discarded at '>'.
     */
    private boolean inCdata;

    // UTF-8 multi-byte decoder state
    private int utf8Partial;
    /**
     * Continuation bytes still expected for the current UTF-8 sequence; utf8Partial gathers
     * payload bits, six per continuation byte.
     */
    private int utf8Remaining;

    // Last byte fed, for debugging display
    private int lastChar;
    /**
     * The char actually stored after charset conversion, next to the raw byte in lastChar.
     */
    private int lastCodePoint;

    private Feed current;
    private FeedItem currentItem;

    // Windows-1251 (Cyrillic) upper-half byte-to-codepoint table; index = byte - 0x80
    private static final int[] cp1251Table = {
            128, 1027, 130, 1107, 132, 133, 134, 135, 128, 137, 1033, 139, 1034, 1036, 1035, 1039,
            1106, 145, 146, 147, 148, 149, 150, 151, 152, 153, 1113, 155, 1114, 1116, 1115, 1119,
            160, 1038, 1118, 1032, 164, 1168, 166, 167, 1025, 169, 1028, 171, 172, 173, 174, 1031,
            176, 177, 1030, 1110, 1169, 181, 182, 183, 1105, 8470, 1108, 187, 1112, 1029, 1109, 1111
    };

    // KOI8 upper half to Windows-1251 byte; index = byte - 0xA0
    private static final int[] koi8Table = {
            160, 161, 162, 184, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175,
            176, 177, 178, 168, 180, 181, 182, 183, 184, 185, 186, 187, 188, 189, 190, 191,
            254, 224, 225, 246, 228, 229, 244, 227, 245, 232, 233, 234, 235, 236, 237, 238,
            239, 255, 240, 241, 242, 243, 230, 226, 252, 251, 231, 248, 253, 249, 247, 250,
            222, 192, 193, 214, 196, 197, 212, 195, 213, 200, 201, 202, 203, 204, 205, 206,
            207, 223, 208, 209, 210, 211, 198, 194, 220, 219, 199, 216, 221, 217, 215, 218
    };

    // ISO-8859-2 upper-half byte-to-codepoint table; index = byte - 0xA0
    private static final int[] iso88592Table = {
            160, 260, 728, 321, 164, 317, 346, 167, 168, 352, 350, 356, 377, 173, 381, 379,
            176, 261, 731, 322, 180, 318, 347, 711, 184, 353, 351, 357, 378, 733, 382, 380,
            340, 193, 194, 258, 196, 313, 262, 199, 268, 201, 280, 203, 282, 205, 206, 270,
            272, 323, 327, 211, 212, 336, 214, 215, 344, 366, 218, 368, 220, 221, 354, 223,
            341, 225, 226, 259, 228, 314, 263, 231, 269, 233, 281, 235, 283, 237, 238, 271,
            273, 324, 328, 243, 244, 337, 246, 247, 345, 367, 250, 369, 252, 253, 355, 729
    };

    /**
     * Builds the three keyword tables and the char buffer; outSize is halved, so outSize 4096
     * gives a 2048-char buffer, and reset then sets the parse state for a fresh feed.
     */
    public RssParser(int outSize, ResourceTable strings) {
        // Tag names are lowercase with a trailing space to match the key findRssTag hashes;
        // pubdate and lastbuilddate share TAG_INFO, so both fill the same date range.
        tags.addElement(new Keyword("title ", TAG_TITLE));
        tags.addElement(new Keyword("description ", TAG_DESC));
        tags.addElement(new Keyword("pubdate ", TAG_INFO));
        tags.addElement(new Keyword("lastbuilddate ", TAG_INFO));
        tags.addElement(new Keyword("item ", TAG_ITEM));
        tags.addElement(new Keyword("link ", TAG_LINK));
        tags.addElement(new Keyword("channel ", TAG_CHANNEL));
        tags.addElement(new Keyword("image ", TAG_IMAGE));
        tags.addElement(new Keyword("rss ", TAG_FEED));
        tags.addElement(new Keyword("rdf:rdf ", TAG_FEED));
        tags.addElement(new Keyword("?xml ", TAG_XML));
        tags.addElement(new Keyword("url ", TAG_URL));

        entities = new Vector();
        entities.addElement(new Keyword("lt", TYPE_LT));
        entities.addElement(new Keyword("gt", TYPE_GT));
        entities.addElement(new Keyword("amp", ENT_AMP));
        entities.addElement(new Keyword("quot", ENT_QUOT));
        entities.addElement(new Keyword("nbsp", 160));
        entities.addElement(new Keyword("iexcl", 161));
        entities.addElement(new Keyword("cent", 162));
        entities.addElement(new Keyword("pound", 163));
        entities.addElement(new Keyword("curren", 164));
        entities.addElement(new Keyword("yen", 165));
        entities.addElement(new Keyword("brvbar", 166));
        entities.addElement(new Keyword("sect", 167));
        entities.addElement(new Keyword("uml", 168));
        entities.addElement(new Keyword("copy", 169));
        entities.addElement(new Keyword("ordf", 170));
        entities.addElement(new Keyword("laquo", 171));
        entities.addElement(new Keyword("not", 172));
        entities.addElement(new Keyword("shy", 173));
        entities.addElement(new Keyword("reg", 174));
        entities.addElement(new Keyword("macr", 175));
        entities.addElement(new Keyword("deg", 176));
        entities.addElement(new Keyword("plusmn", 177));
        entities.addElement(new Keyword("sup2", 178));
        entities.addElement(new Keyword("sup3", 179));
        entities.addElement(new Keyword("acute", 180));
        entities.addElement(new Keyword("micro", 181));
        entities.addElement(new Keyword("para", 182));
        entities.addElement(new Keyword("middot", 183));
        entities.addElement(new Keyword("cedil", 184));
        entities.addElement(new Keyword("sup1", 185));
        entities.addElement(new Keyword("ordm", 186));
        entities.addElement(new Keyword("raquo", 187));
        entities.addElement(new Keyword("frac14", 188));
        entities.addElement(new Keyword("frac12", 189));
        entities.addElement(new Keyword("frac34", 190));
        entities.addElement(new Keyword("iquest", 191));
        entities.addElement(new Keyword("Agrave", 192));
        entities.addElement(new Keyword("Aacute", 193));
        entities.addElement(new Keyword("Acirc", 194));
        entities.addElement(new Keyword("Atilde", 195));
        entities.addElement(new Keyword("Auml", 196));
        entities.addElement(new Keyword("Aring", 197));
        entities.addElement(new Keyword("AElig", 198));
        entities.addElement(new Keyword("Ccedil", 199));
        entities.addElement(new Keyword("Egrave", 200));
        entities.addElement(new Keyword("Eacute", 201));
        entities.addElement(new Keyword("Ecirc", 202));
        entities.addElement(new Keyword("Euml", 203));
        entities.addElement(new Keyword("Igrave", 204));
        entities.addElement(new Keyword("Iacute", 205));
        entities.addElement(new Keyword("Icirc", 206));
        entities.addElement(new Keyword("Iuml", 207));
        entities.addElement(new Keyword("ETH", 208));
        entities.addElement(new Keyword("Ntilde", 209));
        entities.addElement(new Keyword("Ograve", 210));
        entities.addElement(new Keyword("Oacute", 211));
        entities.addElement(new Keyword("Ocirc", 212));
        entities.addElement(new Keyword("Otilde", 213));
        entities.addElement(new Keyword("Ouml", 214));
        entities.addElement(new Keyword("times", 215));
        entities.addElement(new Keyword("Oslash", 216));
        entities.addElement(new Keyword("Ugrave", 217));
        entities.addElement(new Keyword("Uacute", 218));
        entities.addElement(new Keyword("Ucirc", 219));
        entities.addElement(new Keyword("Uuml", 220));
        entities.addElement(new Keyword("Yacute", 221));
        entities.addElement(new Keyword("THORN", 222));
        entities.addElement(new Keyword("szlig", 223));
        entities.addElement(new Keyword("agrave", 224));
        entities.addElement(new Keyword("aacute", 225));
        entities.addElement(new Keyword("acirc", 226));
        entities.addElement(new Keyword("atilde", 227));
        entities.addElement(new Keyword("auml", 228));
        entities.addElement(new Keyword("aring", 229));
        entities.addElement(new Keyword("aelig", 230));
        entities.addElement(new Keyword("ccedil", 231));
        entities.addElement(new Keyword("egrave", 232));
        entities.addElement(new Keyword("eacute", 233));
        entities.addElement(new Keyword("ecirc", 234));
        entities.addElement(new Keyword("euml", 235));
        entities.addElement(new Keyword("igrave", 236));
        entities.addElement(new Keyword("iacute", 237));
        entities.addElement(new Keyword("icirc", 238));
        entities.addElement(new Keyword("iuml", 239));
        entities.addElement(new Keyword("eth", 240));
        entities.addElement(new Keyword("ntilde", 241));
        entities.addElement(new Keyword("ograve", 242));
        entities.addElement(new Keyword("oacute", 243));
        entities.addElement(new Keyword("ocirc", 244));
        entities.addElement(new Keyword("otilde", 245));
        entities.addElement(new Keyword("ouml", 246));
        entities.addElement(new Keyword("divide", 247));
        entities.addElement(new Keyword("oslash", 248));
        entities.addElement(new Keyword("ugrave", 249));
        entities.addElement(new Keyword("uacute", 250));
        entities.addElement(new Keyword("ucirc", 251));
        entities.addElement(new Keyword("uuml", 252));
        entities.addElement(new Keyword("yacute", 253));
        entities.addElement(new Keyword("thorn", 254));
        entities.addElement(new Keyword("yuml", 255));
        entities.addElement(new Keyword("apos", ENT_APOS));

        // Bare names "p" and "br" match ordinary tags; "<p" and "<img" match names whose '<' was
        // stored because it arrived while already in tag mode, as inside CDATA.
        htmlTags = new Vector();
        htmlTags.addElement(new Keyword("p", TAG_SPACE));
        htmlTags.addElement(new Keyword("<p", TAG_SPACE));
        htmlTags.addElement(new Keyword("<img", TAG_SPACE));
        htmlTags.addElement(new Keyword("br", TAG_NEWLINE));

        // Shifting right by one halves outSize, rounding down for odd values.
        capacity = outSize >> 1;
        source = strings;
        buffer = new char[capacity];
        reset();
    }

    /**
     * Copies the pending channel ranges into the most recently added Feed. The date range goes to
     * setLinkRange and the link range to setExtraRange, and currentLink reads the link back
     * through getExtraText. Zeroing channelTitleLength makes a second call do nothing until
     * another channel title is captured; a channel with an empty title is never flushed.
     */
    private void flushPending() {
        if (channelTitleLength > 0) {
            Feed channel = (Feed) channels.lastElement();
            channel.setTitleRange(channelTitleStart, channelTitleLength);
            channel.setDescrRange(channelDescStart, channelDescLength);
            channel.setLinkRange(channelDateStart, channelDateLength);
            channel.setExtraRange(channelLinkStart, channelLinkLength);
            channelTitleLength = 0;
        }
    }

    /**
     * Selects channel 0 and returns its first node; position now means channel index, not buffer
     * offset.
     */
    public TextLayout rewind() {
        position = 0;
        return firstChannelNode();
    }

    public char[] getBuffer() {
        return buffer;
    }

    /**
     * Called for every stored char that neither mode handles itself: 91 is '[' and 93 is ']'.
     */
    private void handleBracket(int ch) {
        switch (ch) {
            case 91:
                // A doubled "[[" becomes one '\n': the earlier '[' is overwritten and the one just
                // stored is dropped by position--.
                if (position > 1) {
                    if (buffer[position - 2] == '[') {
                        buffer[position - 2] = '\n';
                        position--;
                        break;
                    }
                    // With "![cdata[" as the last eight chars, position - 8 is the '!' and
                    // position - 7 the first '['; the whole marker is removed and CDATA mode
                    // begins.
                    if (position > 7 && buffer[position - 7] == '[') {
                        String tag = new String(buffer, position - 8, 8).toLowerCase();
                        if (tag.compareTo("![cdata[") == 0) {
                            position -= 8;
                            inCdata = true;
                        }
                    }
                }
                break;
            case 93:
                // On the second ']' of "]]" both brackets are removed, so the closing '>' of the
                // CDATA section ends tag mode with only the content left.
                if (inCdata && position > 1 && buffer[position - 2] == ']')
                    position -= 2;
                break;
            default:
                break;
        }
    }

    public int getChannelCount() {
        return channelCount;
    }

    /**
     * Called when ';' arrives in text mode, with ';' at position - 1. It walks back at most seven
     * chars looking for '&' and takes the chars between them as the entity name. For "&amp;" the
     * '&' is found at position - 5 and the name is "amp". An '&' at buffer index 0 is never found,
     * because the scan stops above index 0.
     */
    private Keyword findEntity() {
        if (position <= 3) return null;
        int lookback = 9;
        int searchStart = 0;
        int limit = position - lookback;
        if (limit < 0) limit = 0;
        // The '&' is never taken from index position - 1 (the ';'), so the name is at least one
        // char long.
        for (int i = position - 2; i > limit; i--) {
            if (buffer[i] == '&') {
                searchStart = i + 1;
                break;
            }
        }
        // No '&' in range: the ';' stays as ordinary text.
        if (searchStart <= 0) return null;
        String name = new String(buffer, searchStart, position - searchStart - 1);
        int hash = name.hashCode();
        for (int i = 0; i < entities.size(); i++) {
            Keyword kw = (Keyword) entities.elementAt(i);
            if (kw.hashMatches(hash) && kw.getLength() == name.length()) return kw;
        }
        // A name like "#1111" is not in the table; it comes back as an ENT_NUM keyword, and
        // decodeNumericEntity parses the digits.
        return name.startsWith("#") ? new Keyword(name, ENT_NUM) : null;
    }

    public String currentLink() {
        // Indexes channels by position, so it reads the selected channel only while position holds
        // a channel index, as after rewind or readTree.
        return channels.size() > 0 ? ((Feed) channels.elementAt(position)).getExtraText() : null;
    }

    public int getItemCount() {
        return itemCount;
    }

    public TextLayout firstChannelNode() {
        // The channel at position; throws if no channel has been parsed or loaded.
        return ((Feed) channels.elementAt(position)).toFirst();
    }

    /**
     * Match current buffer content against tag keywords.
     */
    private Keyword findRssTag() {
        // The tag text runs from tagStart to position, the '>' having already been removed;
        // lowercasing lets "<Title>" match "title ".
        String name = new String(buffer, tagStart, position - tagStart).toLowerCase().trim();

        boolean isClose = false;
        if (name.startsWith("/")) {
            name = name.substring(1).trim();
            isClose = true;
        }
        // Attributes after the first space are ignored for matching, so "rss version=..." is
        // looked up as "rss".
        int spaceIdx = name.indexOf(' ');
        String key;
        if (spaceIdx > 0) {
            key = name.substring(0, spaceIdx);
        } else {
            key = name;
        }

        // Tag keywords are stored with a trailing space, so the lookup hashes name + " " and
        // compares against length + 1. getLength adds 1 while the keyword is still active from its
        // last closing tag, so that 1 is taken off to compare the keyword's own length.
        int keyHash = new StringBuffer().append(key).append(" ").toString().hashCode();

        for (int i = 0; i < tags.size(); i++) {
            Keyword kw = (Keyword) tags.elementAt(i);
            if (kw.hashMatches(keyHash) && kw.getLength() - (kw.isActive() ? 1 : 0) == key.length() + 1) {
                // Records whether this occurrence is a closing tag; feedByte reads isActive()
                // right after to tell opening tags from closing ones, and the next lookup of this
                // keyword depends on it too.
                kw.setActive(isClose);
                return kw;
            }
        }
        return null;
    }

    public KeyMatcher getHandler() {
        return handler;
    }

    public ResourceTable getSource() {
        return source;
    }

    /**
     * Only called when styleStart is set and the text ends with "&gt;".
     */
    private int checkBrTag() {
        // Skips the four chars "&lt;" at the start and the four chars "gt;" plus the preceding '&'
        // at the end: for "&lt;br&gt;" at styleStart, len is 10 - 8 = 2, giving "br".
        int len = position - styleStart - 8;
        String s = new String(buffer, styleStart + 4, len);
        // Appending a space lets "br" match when it is the last word: "BR" becomes "br ", which
        // contains "br ".
        if ((new StringBuffer().append(s.toLowerCase()).append(" ").toString()).indexOf("br ") >= 0) {
            return BR_MARK;
        }
        return 0;
    }

    /**
     * Fallback when findRssTag finds nothing; matches the first word by hash alone.
     */
    private Keyword findHtmlTag() {
        String name = new String(buffer, tagStart, position - tagStart).toLowerCase().trim();
        int spaceIdx = name.indexOf(' ');
        if (spaceIdx > 0) {
            name = name.substring(0, spaceIdx);
        }
        int hash = name.hashCode();

        for (int i = 0; i < htmlTags.size(); i++) {
            Keyword kw = (Keyword) htmlTags.elementAt(i);
            if (kw.hashMatches(hash)) return kw;
        }
        return null;
    }

    /**
     * Also called by readTree. Clears counters and the channel list and returns to text mode with
     * no charset, so bytes pass through unconverted until a declaration sets one.
     */
    public void reset() {
        position = 0;
        channelCount = 0;
        itemCount = 0;
        channels = new Vector();
        parseMode = SCAN_TEXT;
        currentTagState = TAG_XML;
        charset = ENC_NONE;
        styleStart = -1;
        consecutiveFF = 0;
    }

    /**
     * With no channels, position becomes -1 and firstChannelNode throws.
     */
    public TextLayout lastNode() {
        position = channels.size() - 1;
        return firstChannelNode();
    }

    /**
     * Rebuild feed tree from serialized storage
     */
    public void readTree(RecordStoreWrapper store) {
        reset();
        // Reading starts from record 1 at offset 0; the post-increment leaves nextRecordId at 2
        // for the feeds that follow the count.
        store.nextRecordId = 1;
        store.dataOffset = 0;
        channelCount = 0;
        itemCount = 0;
        int numChannels = store.getRecordInt(store.nextRecordId++, 0);
        for (int i = 0; i < numChannels; i++) {
            // Each Feed reads its own data from the store in turn, and its item count is added to
            // the parser total.
            Feed channel = new Feed(this);
            channel.loadFrom(store);
            channelCount++;
            itemCount += channel.getItemCount();
            channels.addElement(channel);
        }
    }

    /**
     * Moves to the next channel, wrapping from the last back to channel 0.
     */
    public TextLayout nextNode() {
        position++;
        if (position >= channels.size()) {
            return rewind();
        }
        return firstChannelNode();
    }

    /**
     * Steps within the selected channel; the Feed decides what comes next.
     */
    public TextLayout nextItem() {
        return ((Feed) channels.elementAt(position)).next();
    }

    /**
     * Debug/display: render parser state into text layout
     */
    public void dumpNode(TextLayout display) {
        // Debug view: raw and converted last char, buffer position, last matched tag, current item
        // offsets, then either each channel's own description or, before any channel exists, the
        // raw buffer.
        int white = 16777215;
        int bg = 0;

        String s1 = new StringBuffer().append("[char=").append(lastChar).append(",").append(lastCodePoint).append("]\n").toString();
        display.addSegment(new TextSegment(s1, white, bg));

        String s2 = new StringBuffer().append("[pos=").append(position).append("]\n").toString();
        display.addSegment(new TextSegment(s2, white, bg));

        String s3 = new StringBuffer().append("[tag=").append(currentTag).append("]\n").toString();
        display.addSegment(new TextSegment(s3, white, bg));

        // Item offsets in the order title, description, link, date, then styleStart and
        // itemDateLength.
        String s4 = new StringBuffer().append("[").append(itemTitleStart).append(", ").append(itemTitleLength)
                .append(", ").append(itemDescStart).append(", ").append(itemDescLength)
                .append(", ").append(itemLinkStart).append(", ").append(itemLinkLen)
                .append(", ").append(itemDateStart).append(", ").append(itemDateLength2)
                .append(", ").append(styleStart).append(", ").append(itemDateLength).append("]").toString();
        display.addSegment(new TextSegment(s4, white, bg));

        int total = channels.size();

        String s5 = new StringBuffer().append("[channels=").append(total).append("]\n").toString();
        display.addSegment(new TextSegment(s5, white, bg));

        String s6 = new StringBuffer().append("[ecnt=").append(consecutiveFF).append("]\n").toString();
        display.addSegment(new TextSegment(s6, white, bg));

        if (total > 0) {
            for (int i = 0; i < total; i++) {
                String s7 = new StringBuffer().append("[ch=").append(i).append("]\n").toString();
                display.addSegment(new TextSegment(s7, 16776960, bg));
                ((Feed) channels.elementAt(i)).describeTo(display);
            }
        } else {
            // With no channels parsed yet, the buffer is shown in 200-char slices up to position.
            int chunkSize = 200;
            for (int offset = 0; offset < position; offset += chunkSize) {
                display.addSegment(new TextSegment(buffer, offset, chunkSize, 13684991, 5243008));
            }
        }
    }

    /**
     * Moves to the previous channel, wrapping from channel 0 to the last.
     */
    public TextLayout previousNode() {
        position--;
        if (position < 0) {
            return lastNode();
        }
        return firstChannelNode();
    }

    public TextLayout previousItem() {
        return ((Feed) channels.elementAt(position)).previous();
    }

    /**
     * Feed a byte into the RSS/RDF parser.
     * Handles charset conversion, consecutiveFF stop, tag/entity matching.
     *
     * @return true if parsing should stop (buffer full, end of feed or too many 0xFF bytes)
     */
    public boolean feedByte(int raw) {
        // The raw argument is kept for dumpNode; masking with 0xFF turns a negative byte such as
        // -1 into 255.
        lastChar = raw;
        int ch = raw & 0xFF;

        // Charset-specific byte-to-codepoint conversion
        switch (charset) {
            case 0:
            default:
                break;
            case ENC_1251:
                // Bytes 192 to 255 map linearly: 192 + 848 = 1040, 255 + 848 = 1103; bytes 128 to
                // 191 use the table, and bytes below 128 pass unchanged.
                if (ch >= 192) {
                    ch += 848;
                } else if (ch >= 128) {
                    ch = cp1251Table[ch - 128];
                }
                break;
            case ENC_KOI8:
                // Two steps: the KOI8 byte is first turned into the matching Windows-1251 byte
                // through koi8Table, then that byte goes through the same 1251 conversion; bytes
                // 128 to 159 skip the first step.
                if (ch >= 160 && ch <= 255) {
                    ch = koi8Table[ch - 160];
                }
                if (ch >= 192) {
                    ch += 848;
                } else if (ch >= 128) {
                    ch = cp1251Table[ch - 128];
                }
                break;
            case ENC_UTF8:
                if ((ch & 128) == 0 || ch == 255) {
                    // ASCII — pass through, and so does the 0xFF fed at the end of the stream, so
                    // that it reaches the count below
                } else if ((ch & 64) == 0) {
                    // Continuation byte: 10xxxxxx
                    utf8Partial = ((utf8Partial << 6) | (ch & 63));
                    utf8Remaining--;
                    if (utf8Remaining == 0) {
                        ch = utf8Partial;
                    } else {
                        // Mid-sequence bytes store nothing and return early, skipping the 0xFF
                        // count and the parse switch.
                        return false;
                    }
                } else {
                    // Leading byte: 11xxxxxx
                    utf8Remaining = 0;
                    // Counts the 1 bits after the first one by shifting left and testing bit 7:
                    // 0xD0 gives 1 and 0xE3 gives 2. The leading byte itself always returns
                    // without storing anything.
                    for (int i = 1; i < 6; i++) {
                        ch <<= 1;
                        if ((ch & 128) == 0) break;
                        utf8Remaining++;
                    }
                    if (utf8Remaining > 0) {
                        // Keeps the payload bits to the right of the length prefix: for 0xE3,
                        // (0x18 >> 3) = 3, the low bits 0011.
                        utf8Partial = (((ch & 255) >> (utf8Remaining + 1)) & 255);
                    }
                    return false;
                }
                break;
            case ENC_8859_2:
                // Bytes below 160 pass through as their own code points.
                if (ch >= 160 && ch <= 255) {
                    ch = iso88592Table[ch - 160];
                }
                break;
            case ENC_8859_9:
                // Only these six byte values are remapped; every other byte passes through as its
                // own code point.
                switch (ch) {
                    case 208:
                        ch = 286;
                        break;
                    case 221:
                        ch = 304;
                        break;
                    case 222:
                        ch = 350;
                        break;
                    case 240:
                        ch = 287;
                        break;
                    case 253:
                        ch = 305;
                        break;
                    case 254:
                        ch = 351;
                        break;
                }
                break;
        }

        // Too many 0xFF bytes in a row: drop them and stop
        if (ch == 255) {
            consecutiveFF++;
        } else {
            consecutiveFF = 0;
        }

        if (consecutiveFF > 128) {
            // The first 128 bytes of the run were already stored, so stepping back 128 removes
            // them; the 129th is never stored.
            position = Math.max(position - 128, 0);
            flushPending();
            return true;
        }

        lastCodePoint = ch;
        buffer[position++] = (char) ch;

        // Checked after each store, so position never passes capacity - 1 and the write above
        // stays inside the buffer as long as parsing stops here.
        if (position >= capacity - 1) {
            flushPending();
            return true;
        }

        switch (parseMode) {
            case SCAN_TEXT:
                switch (ch) {
                    case ';':
                        // End of entity reference (&...;)
                        Keyword ref = findEntity();
                        if (ref != null) {
                            switch (ref.getId()) {
                                case TYPE_LT:
                                    // Start of an escaped tag (&lt;)
                                    styleStart = position - 4;
                                    break;
                                case TYPE_GT:
                                    // End of an escaped tag: drop it, keeping a line break for br
                                    if (styleStart >= 0) {
                                        switch (checkBrTag()) {
                                            case BR_MARK:
                                                buffer[styleStart++] = '\n';
                                                break;
                                        }
                                        // Everything from &lt; up to &gt; is dropped, so an
                                        // escaped br keeps only its line break and any other
                                        // escaped tag leaves nothing.
                                        position = styleStart;
                                        styleStart = -1;
                                    }
                                    break;
                                case ENT_AMP:
                                    // Literal & in plain text
                                    int ampLen = ref.getLength();
                                    // "&amp;" is five chars: position minus the name length (3)
                                    // minus 2 lands on the '&', which is then overwritten with a
                                    // literal '&', leaving one char.
                                    position = position - ampLen - 2;
                                    buffer[position++] = '&';
                                    break;
                                case ENT_QUOT:
                                    // With "&quot;" as the last six chars, position - 6 is the
                                    // '&', which becomes '"'; the following position - 5 keeps
                                    // that one char and drops "quot;".
                                    buffer[position - 6] = '"';
                                    position = position - 3 - 2;
                                    break;
                                case ENT_NUM:
                                    // Numeric char reference like &#128;
                                    decodeNumericEntity();
                                    break;
                                default:
                                    // Named entity — replace with char
                                    int refLen = ref.getLength();
                                    // A named entity is replaced in place by its code point:
                                    // "&copy;" is 6 chars, position - 4 - 2 points at the '&',
                                    // which becomes char 169.
                                    position = position - refLen - 2;
                                    buffer[position++] = (char) ref.getId();
                                    break;
                            }
                        }
                        break;
                    case '<':
                        // Start of XML tag — transition to scan-tag mode
                        position--;
                        inCdata = false;
                        styleStart = -1;
                        parseMode = SCAN_TAG;
                        tagStart = position;
                        break;
                    default:
                        handleBracket(ch);
                        break;
                }
                break;
            case SCAN_TAG:
                switch (ch) {
                    case '>':
                        // End of XML tag — finalize and store
                        position--;
                        // Tries the RSS keywords first; an unknown name falls through to the HTML
                        // table below.
                        Keyword tag = findRssTag();
                        currentTag = tag;
                        if (tag != null) {
                            inCdata = false;

                            if (tag.getId() != TAG_XML)
                                position = position - tag.getLength() + 1;

                            switch (tag.getId()) {
                                case TAG_CHANNEL:
                                    // Opening channel: starts a new Feed and zeroes its pending
                                    // field lengths, so fields left from the previous channel are
                                    // not flushed into it.
                                    if (!tag.isActive()) {
                                        channelTitleLength = 0;
                                        channelDescLength = 0;
                                        channelDateLength = 0;
                                        channelLinkLength = 0;
                                        currentTagState = TAG_CHANNEL;
                                        itemsInChannel = 0;
                                        channelCount++;
                                        Feed channel = new Feed(this);
                                        channels.addElement(channel);
                                    } else if (itemsInChannel > 0) {
                                        flushPending();
                                    }
                                    break;
                                case TAG_LINK:
                                    // Opening tags record where the content starts. Closing tags
                                    // measure up to tagStart, where the closing tag began. For
                                    // "<title>Hi</title>" starting at 0, the start is 0 and the
                                    // length is 2 - 0 = 2.
                                    switch (currentTagState) {
                                        case TAG_CHANNEL:
                                            if (tag.isActive()) {
                                                channelLinkLength = tagStart - channelLinkStart;
                                            } else {
                                                channelLinkStart = position;
                                            }
                                            break;
                                        case TAG_ITEM:
                                            if (tag.isActive()) {
                                                itemLinkLen = tagStart - itemLinkStart;
                                            } else {
                                                itemLinkStart = position;
                                            }
                                            break;
                                    }
                                    break;
                                case TAG_TITLE:
                                    switch (currentTagState) {
                                        case TAG_CHANNEL:
                                            if (tag.isActive()) {
                                                channelTitleLength = tagStart - channelTitleStart;
                                            } else {
                                                channelTitleStart = position;
                                            }
                                            break;
                                        case TAG_ITEM:
                                            if (tag.isActive()) {
                                                itemTitleLength = tagStart - itemTitleStart;
                                            } else {
                                                itemTitleStart = position;
                                            }
                                            break;
                                    }
                                    break;
                                case TAG_ITEM:
                                    // Opening item: bumps the count and zeroes the item lengths,
                                    // so a field missing from this item stays empty rather than
                                    // reusing the previous item's range.
                                    if (!tag.isActive()) {
                                        itemCount++;
                                        itemTitleLength = 0;
                                        itemDescLength = 0;
                                        itemDateLength2 = 0;
                                        itemLinkLen = 0;
                                        currentTagState = TAG_ITEM;
                                        // Resetting to tagStart also drops attribute text such as
                                        // "item rdf:about=...", which the keyword-length rewind
                                        // above does not fully remove; returning early skips the
                                        // tagStart update, which already equals position.
                                        position = tagStart;
                                        parseMode = SCAN_TEXT;
                                        return false;
                                    } else {
                                        // Closing item: builds a FeedItem from the gathered ranges
                                        // and attaches it to the most recently opened channel.
                                        // Switching to STATE_ITEM_CONTENT stops later fields from
                                        // overwriting this item's ranges before the next item
                                        // opens.
                                        itemsInChannel++;
                                        currentTagState = STATE_ITEM_CONTENT;
                                        // Store completed item in current channel
                                        Feed ch2 = (Feed) channels.lastElement();
                                        FeedItem item = new FeedItem(ch2);
                                        item.setTitleRange(itemTitleStart, itemTitleLength);
                                        item.setDescrRange(itemDescStart, itemDescLength);
                                        // As in flushPending, the date range goes to setLinkRange
                                        // and the link range to setExtraRange.
                                        item.setLinkRange(itemDateStart, itemDateLength2);
                                        item.setExtraRange(itemLinkStart, itemLinkLen);
                                        ch2.addItem(item);
                                    }
                                    break;
                                case TAG_DESC:
                                    switch (currentTagState) {
                                        case TAG_CHANNEL:
                                            if (tag.isActive()) {
                                                channelDescLength = tagStart - channelDescStart;
                                            } else {
                                                channelDescStart = position;
                                            }
                                            break;
                                        case TAG_ITEM:
                                            if (tag.isActive()) {
                                                itemDescLength = tagStart - itemDescStart;
                                            } else {
                                                itemDescStart = position;
                                            }
                                            break;
                                    }
                                    break;
                                case TAG_INFO:
                                    switch (currentTagState) {
                                        case TAG_CHANNEL:
                                            if (tag.isActive()) {
                                                channelDateLength = tagStart - channelDateStart;
                                            } else {
                                                channelDateStart = position;
                                            }
                                            break;
                                        case TAG_ITEM:
                                            if (tag.isActive()) {
                                                itemDateLength2 = tagStart - itemDateStart;
                                            } else {
                                                itemDateStart = position;
                                            }
                                            break;
                                    }
                                    break;
                                case TAG_RSS:
                                    // The closing root tag, rss or rdf:rdf, ends the parse after
                                    // flushing the last channel.
                                    if (tag.isActive()) {
                                        flushPending();
                                        return true;
                                    }
                                    break;
                                case TAG_IMAGE:
                                    // Closing an image returns to channel state, so channel fields
                                    // after the image are captured again.
                                    if (tag.isActive()) {
                                        currentTagState = TAG_CHANNEL;
                                    } else {
                                        currentTagState = TAG_IMAGE;
                                    }
                                    break;
                                case TAG_XML:
                                    // The whole declaration text, from tagStart to the char before
                                    // '>', is searched for a charset name; resetting position to 0
                                    // then discards everything up to and including the
                                    // declaration.
                                    setEncoding(new String(buffer, tagStart, position - tagStart));
                                    currentTagState = STATE_ITEM_CONTENT;
                                    position = 0;
                                    parseMode = SCAN_TEXT;
                                    return false;
                            }
                        } else {
                            // Known HTML tags such as p and br shrink to one space or newline, so
                            // words on either side stay apart.
                            Keyword htmlTag = findHtmlTag();
                            if (htmlTag != null) {
                                position = tagStart;
                                buffer[position++] = (char) htmlTag.getId();
                            } else if (!inCdata) {
                                position = tagStart;
                            }
                        }
                        // Every '>' in tag mode returns to text mode, and following text starts
                        // where the tag's replacement ended.
                        parseMode = SCAN_TEXT;
                        tagStart = position;
                        break;
                    default:
                        // CDATA markers are spotted here, because "<![CDATA[" switches to tag mode
                        // at its '<'.
                        handleBracket(ch);
                        break;
                }
                break;
        }
        return false;
    }

    /**
     * Persist feed tree to storage
     */
    public void writeTo(RecordStoreWrapper store) {
        // The channel count is written first and the feeds follow in list order, which is the
        // order readTree reads them back.
        store.saveInt(-1, channels.size());
        for (int i = 0; i < channels.size(); i++) {
            ((Feed) channels.elementAt(i)).save(store);
        }
    }

    /**
     * Detect character encoding from XML declaration
     */
    public void setEncoding(String xmlDecl) {
        // Checked in order, so a declaration naming 1251 wins over any later match; indexOf > 0
        // ignores a match at index 0, which the declaration's leading "?xml" already rules out.
        String lower = xmlDecl.toLowerCase();
        charset = ENC_NONE;
        if (lower.indexOf("1251") > 0) {
            charset = ENC_1251;
        } else if (lower.indexOf("utf") > 0) {
            charset = ENC_UTF8;
        } else if (lower.indexOf("koi-8") > 0 || lower.indexOf("koi8") > 0) {
            charset = ENC_KOI8;
        } else if (lower.indexOf("8859-2") > 0) {
            charset = ENC_8859_2;
        } else if (lower.indexOf("8859-9") > 0 || lower.indexOf("1254") > 0) {
            charset = ENC_8859_9;
        }
    }

    /**
     * Length of the current channel's link text, paired with channelLinkStart and zeroed when a
     * channel opens.
     */
    private int channelLinkLength;

    /**
     * Decode numeric character reference like &#128; &#1111;
     */
    private void decodeNumericEntity() {
        try {
            // Reaches the '#' of the longest name findEntity hands on, six chars such as "#12354".
            int lookback = 8;
            // The walk stops above limit, so a digit run too long for the window never reaches its
            // '#' and nothing is changed.
            int limit = position - lookback;
            if (limit < 0) limit = 0;

            // Walks back from the char before ';' over digits; the first non-digit must be '#',
            // and the '&' before it is overwritten with the decoded char. Anything else, such as
            // the 'x' of a hex reference, leaves the text unchanged.
            for (int i = position - 2; i > limit; i--) {
                if (!Character.isDigit(buffer[i])) {
                    if (buffer[i] != '#') return;
                    // For "&#1111;" the digits are "1111", giving char 1111 at the '&' slot and
                    // position just past it; a non-numeric body or a missing digit throws and
                    // leaves the text unchanged.
                    int codePoint = Integer.parseInt(new String(buffer, i + 1, position - i - 2));
                    // The char before the '#' is the '&' that findEntity found, so the decoded
                    // char replaces it and everything after it is dropped.
                    buffer[i - 1] = (char) codePoint;
                    position = i;
                    return;
                }
            }
        } catch (Exception e) {
            // ignore malformed numeric entities
        }
    }

    /**
     * Replaces the matcher returned by getHandler; nothing else in the parser reads it.
     */
    public void setHandler(KeyMatcher handler) {
        this.handler = handler;
    }
}
