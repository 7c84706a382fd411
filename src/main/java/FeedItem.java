/**
 * One entry of a Feed, whose text fields are offsets into the parser buffer it shares through its
 * parent. buildLayout(position) makes one page: a header with the position number and the parent
 * feed's title in the same style, then the item title, the link if there is one, and the
 * description. The description segment carries the parser's handler as its decoration, so
 * TextLayout consults it while measuring and drawing. sameAs compares only the lengths of title,
 * description and extra text.
 */
public class FeedItem extends FeedNode {

    public TextLayout buildLayout(int position) {
        ResourceTable src = parent.getContext().getSource();
        TextLayout layout = new TextLayout(null, 0, 0);
        layout.setBounds(0, 0, 0, 0);
        TextSegment style = src.findEntry(23, 0);
        layout.addHeader(new TextSegment(position+":", style));
        layout.addHeader(new TextSegment(chars, parent.getTitleOffset(), parent.getTitleLength(), style));
        layout.addHeader(style);
        style = src.findEntry(23, 1);
        layout.addSegment(new TextSegment(chars, titleOffset, titleLength, style));
        layout.addSegment(style);
        if (linkLength > 0) {
            style = src.findEntry(23, 3);
            layout.addSegment(new TextSegment(chars, linkOffset, linkLength, style));
            layout.addSegment(style);
        }
        style = src.findEntry(23, 4);
        style = new TextSegment(chars, descrOffset, descrLength, style);
        style.decoration = parent.getContext().getHandler();
        layout.addSegment(style);
        return layout;
    }

    public boolean sameAs(FeedItem feedItem) {
        if (feedItem.titleLength != titleLength) return false;
        if (feedItem.descrLength != descrLength) return false;
        if (feedItem.extraLength != extraLength) return false;
        return true;
    }

    public FeedItem(Feed context) {
        parent = context;
        chars = parent.getContext().getBuffer();
        dirty = false;
    }

    private int index;
    private boolean dirty;
    private Feed parent;
}
