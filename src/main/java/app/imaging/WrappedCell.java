package app.imaging;

import com.pdfjet.Align;
import com.pdfjet.Cell;
import com.pdfjet.Font;
import com.pdfjet.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * A table cell whose text runs over as many lines as it needs, at most maxChars characters a line
 * and never wider than the cell, so the row grows with it. Lines break at spaces where they can and
 * where the text has line breaks.
 */
public class WrappedCell extends Cell {

    private final int maxChars;

    public WrappedCell(Font font, String text, int maxChars) {
        super(font, text == null ? "" : text);
        this.maxChars = Math.max(1, maxChars);
    }

    @Override
    public float getHeight() {
        return lines(getWidth()).size() * font.getBodyHeight() + top_padding + bottom_padding;
    }

    /**
     * Background and borders as a cell draws them, then the lines, each aligned as the cell.
     */
    @Override
    protected void paint(Page page, float x, float y, float w, float h) throws Exception {
        String text = getText();
        setText("");
        super.paint(page, x, y, w, h);
        setText(text);
        page.setBrushColor(getBrushColor());
        float baseline = y + top_padding + font.getAscent();
        for (String line : lines(w)) {
            float left = x + left_padding;
            if (getTextAlignment() == Align.RIGHT) {
                left = x + w - right_padding - font.stringWidth(line);
            } else if (getTextAlignment() == Align.CENTER) {
                left = x + (w - font.stringWidth(line)) / 2;
            }
            page.drawString(font, line, left, baseline);
            baseline += font.getBodyHeight();
        }
    }

    private List<String> lines(float cellWidth) {
        float width = cellWidth - left_padding - right_padding;
        List<String> lines = new ArrayList<>();
        for (String paragraph : getText().replace("\r", "").split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                while (word.length() > 1 && (word.length() > maxChars || font.stringWidth(word) > width)) {
                    if (line.length() > 0) {
                        lines.add(line.toString());
                        line.setLength(0);
                    }
                    int cut = Math.max(1, Math.min(word.length() - 1, maxChars));
                    while (cut > 1 && font.stringWidth(word.substring(0, cut)) > width) {
                        cut--;
                    }
                    lines.add(word.substring(0, cut));
                    word = word.substring(cut);
                }
                if (line.length() > 0 && (line.length() + 1 + word.length() > maxChars
                        || font.stringWidth(line + " " + word) > width)) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
