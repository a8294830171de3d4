/*
 * Ties a LogEntry to the layout items drawn for it and computes the whole-pixel rectangle that
 * those items cover.
 */
package app.logbook.layout;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class EntryGroup {
    public List items = new ArrayList();
    private LogEntry entry;

    public EntryGroup(LogEntry e) {
        this.entry = new LogEntry();
        this.entry = e;
    }

    /**
     * Starts from the first item's frame and widens it to enclose each item's inner rectangle. It
     * then truncates to int and grows by one pixel per side. For example, inner rectangles
     * spanning 10.7 to 50.2 horizontally give left 9 and right 51. It needs at least one item,
     * since get(0) throws on an empty list.
     */
    public Rect getBounds() {
        RectF first = ((LayoutItem) items.get(0)).getFrame();
        RectF frame = new RectF(first.left, first.top, first.right, first.bottom);
        for (LayoutItem item : (List<LayoutItem>) items) {
            RectF rect = item.getInnerRect();
            if (rect.left < frame.left) {
                frame.left = rect.left;
            }
            if (rect.top < frame.top) {
                frame.top = rect.top;
            }
            if (rect.right > frame.right) {
                frame.right = rect.right;
            }
            if (rect.bottom > frame.bottom) {
                frame.bottom = rect.bottom;
            }
        }
        return new Rect((int) frame.left - 1, (int) frame.top - 1, (int) frame.right + 1, (int) frame.bottom + 1);
    }

    public LogEntry getEntry() {
        return entry;
    }
}
