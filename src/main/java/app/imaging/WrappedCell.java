package app.imaging;

import java.util.List;

/**
 * A table cell whose text runs over as many lines as it needs, at most maxChars characters a line
 * and never wider than the cell, so the row grows with it.
 */
public class WrappedCell extends Cell {

    private final int maxChars;

    public WrappedCell(Font font, String text, int maxChars) {
        super(font, text);
        this.maxChars = maxChars;
    }

    @Override
    List<String> lines(float width) {
        return wrap(text, Math.max(1, maxChars), drawFont(), width);
    }
}
