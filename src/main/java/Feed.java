/*
 * Holds one parsed feed and its items and pages through them. Position 0 is the feed's own summary
 * page, and position n shows item n-1 through FeedItem.buildLayout. next and previous wrap around
 * at both ends. save and loadFrom write and read the item count, the node's own fields and then
 * each item, in that same order.
 */
import java.util.Vector;

public class Feed extends FeedNode {

    public TextLayout toFirst() {
        currentIndex = 0;
        return buildLayout();
    }

    public String getExtraText() {
        // Page 0 shows the feed's own extra text; any other page shows that of the item on screen.
        if (currentIndex == 0) return super.getExtraText();
        return ((FeedItem) items.elementAt(currentIndex - 1)).getExtraText();
    }

    public int getItemCount() {
        return items.size();
    }

    public TextLayout buildLayout() {
        // Resource group 23 supplies both fixed text segments and style templates. Their colors
        // are copied onto the title, the description, the item count and, only when the feed has
        // one, the link.
        if (currentIndex == 0) {
            ResourceTable src = context.getSource();
            char [] text = context.getBuffer();
            TextLayout layout = new TextLayout(null, 0, 0);
            layout.setBounds(0, 0, 0, 0);
            TextSegment style = src.findEntry(23, 5);
            layout.addSegment(new TextSegment(text, titleOffset, titleLength, style));
            layout.addSegment(src.findEntry(23, 10));
            style = src.findEntry(23, 9);
            layout.addSegment(new TextSegment(text, descrOffset, descrLength, style));
            layout.addSegment(src.findEntry(23, 11));
            style = src.findEntry(23, 6);
            layout.addSegment(new TextSegment(Integer.toString(items.size()), style));
            if (linkLength > 0) {
                layout.addSegment(src.findEntry(23, 12));
                style = src.findEntry(23, 7);
                layout.addSegment(new TextSegment(text, linkOffset, linkLength, style));
            }
            layout.addSegment(style);
            return layout;
        }
        return ((FeedItem) items.elementAt(currentIndex - 1)).buildLayout(currentIndex);

    }

    public RssParser getContext() {
        return context;
    }

    public TextLayout toLast() {
        currentIndex = items.size();
        return buildLayout();
    }

    public void loadFrom(RecordStoreWrapper rs) {
        // Items are cleared first, so a reload replaces them instead of appending. The count is
        // read before the node's own fields, matching the order save writes.
        int count = rs.getRecordInt(rs.nextRecordId++, 0);
        items.removeAllElements();
        super.loadFrom(rs);
        for (int i = 0; i < count; i++) {
            FeedItem item = new FeedItem(this);
            item.loadFrom(rs);
            items.addElement(item);
        }
    }

    public TextLayout next() {
        currentIndex++;
        // Wraps from past the last item to the summary page: with 3 items, index 3 becomes 4 and
        // toFirst resets it to 0.
        if (currentIndex > items.size()) return toFirst();
        return buildLayout();
    }

    public void describeTo(TextLayout txl) {
        String v = "[news="+items.size()+"]\n";
        txl.addSegment(new TextSegment(v, 0xFFFFFF, 0)); // white
        super.describeTo(txl);
        for (int i = 0; i < items.size(); i++) {
            v = ""+i+"]\n";
            txl.addSegment(new TextSegment(v, 0xFF, 0)); // blue
            ((FeedItem)items.elementAt(i)).describeTo(txl);
        }
    }

    public TextLayout previous() {
        currentIndex--;
        // Stepping back from the summary page wraps to the last item, at index items.size().
        if (currentIndex < 0) return toLast();
        return buildLayout();
    }

    public void save(RecordStoreWrapper rs) {
        rs.saveInt(-1, items.size());
        super.save(rs);
        for (int i = 0; i < items.size(); i++) {
            ((FeedItem) items.elementAt(i)).save(rs);
        }
    }

    public Feed(RssParser context) {
        this.context = context;
        items = new Vector();
        // The node's chars share the parser's buffer, so the stored offsets and lengths index into
        // it.
        chars = this.context.getBuffer();
        currentIndex = 0;
    }

    public void addItem(FeedItem item) {
        items.addElement(item);
    }

    private int currentIndex;
    private RssParser context;
    private Vector items;
}
