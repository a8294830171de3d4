/*
 * Holds one positioned piece of a log entry group between a start and an end time. It also holds
 * the rectangles, text layout, title and position that layout code computes for drawing and hit
 * testing. Those values are filled through setters after construction. getGroupTitle reads through
 * to the group entry's description and returns an empty string when any link is null.
 */
package app.logbook.layout;

import android.graphics.PointF;
import android.graphics.RectF;
import android.text.StaticLayout;

import org.joda.time.LocalDateTime;

public class LayoutItem {
    /**
     * Multiplies the width of the hit strip in setFrame. It must be set before setFrame, because
     * the hit rectangle is computed at that moment.
     */
    public float scale = 1f;
    private LocalDateTime start;
    private LocalDateTime end;
    private EntryGroup group;
    private StaticLayout layout;
    private RectF outerRect;
    private RectF innerRect;
    private RectF frame;
    private RectF hitRect;
    private RectF labelRect;
    private String title;
    private PointF position;

    /**
     * The id is stored as the item's index and returned by getIndex.
     */
    public LayoutItem(LocalDateTime start, LocalDateTime end, EntryGroup group, int id) {
        this.start = start;
        this.end = end;
        this.group = group;
        this.index = id;
    }

    public EntryGroup getGroup() {
        return group;
    }

    public StaticLayout getLayout() {
        return layout;
    }

    public String getGroupTitle() {
        if (this.group != null && this.group.getEntry() != null && this.group.getEntry().getDescription() != null) {
            return this.group.getEntry().getDescription();
        }
        return "";
    }

    public void setLayout(StaticLayout layout) {
        this.layout = layout;
    }

    public RectF getLabelRect() {
        return labelRect;
    }

    public void setLabelRect(RectF labelRect) {
        this.labelRect = labelRect;
    }

    public LocalDateTime getEnd() {
        return end;
    }

    public RectF getHitRect() {
        return hitRect;
    }

    /**
     * The hit rectangle copies the frame but is narrowed to a strip 2 * scale wide at the frame's
     * left edge. For example, a frame from 100 to 300 with scale 3 gives a hit rectangle from 100
     * to 106, keeping the frame's top and bottom.
     */
    public void setFrame(RectF frame) {
        this.frame = frame;
        this.hitRect = new RectF(frame);
        hitRect.right = this.frame.left + 2f * scale;
    }

    public RectF getFrame() {
        return frame;
    }

    private int index;

    public int getIndex() {
        return this.index;
    }

    public LocalDateTime getStart() {
        return start;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public RectF getOuterRect() {
        return outerRect;
    }

    public void setOuterRect(RectF outerRect) {
        this.outerRect = outerRect;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    private float width;

    public RectF getInnerRect() {
        return innerRect;
    }

    public void setInnerRect(RectF innerRect) {
        this.innerRect = innerRect;
    }

    public PointF getPosition() {
        return position;
    }

    public void setPosition(PointF position) {
        this.position = position;
    }

    /**
     * True only for a non-null, non-empty title; a title of spaces counts as present.
     */
    public boolean hasTitle() {
        return title != null && !title.equals("");
    }

}
