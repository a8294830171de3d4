package app.imaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One cell of a Table: a line of text in a font, with its alignment flags, text colour, optional
 * background and the number of columns it spans. A bold cell draws its text in the bold face, a
 * shaded one gets a light grey background unless it has its own.
 */
public class Cell {

    /** Alignment flags: 0 is left aligned. */
    static final int CENTER = 0x00100000;
    static final int RIGHT = 0x00200000;

    final Font font;
    final String text;
    int flags;
    int colSpan = 1;
    int color = 0x000000;
    Integer background;

    public boolean bold;
    public boolean shaded;

    public Cell(Font font, String text) {
        this.font = font;
        this.text = text == null ? "" : text;
    }

    /**
     * 0 (left), 0x00100000 (centre) or 0x00200000 (right).
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setColSpan(int colSpan) {
        this.colSpan = Math.max(1, colSpan);
    }

    /**
     * Text colour, 0xRRGGBB.
     */
    public void setColor(int color) {
        this.color = color;
    }

    public void setBackgroundColor(int color) {
        this.background = color;
    }

    Font drawFont() {
        return bold ? font.bold() : font;
    }

    /**
     * The text lines of the cell for the given text width; a plain cell keeps its text on one line,
     * clipped at the cell border.
     */
    List<String> lines(float width) {
        return Collections.singletonList(text.replace("\r", "").replace('\n', ' '));
    }

    /**
     * Splits text into lines of at most maxChars characters that fit width in font, breaking at
     * spaces where it can and keeping the line breaks the text has.
     */
    static List<String> wrap(String text, int maxChars, Font font, float width) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.replace("\r", "").split("\n", -1)) {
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
