package app.imaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One page of a PdfDocument, added to it on construction. Callers place things with the origin at
 * the top left and y growing downwards; the page turns that into PDF drawing operators (origin at
 * the bottom left) and collects its link areas.
 */
public class PdfPage {

    final PdfDocument document;
    private final float width;
    private final float height;
    final StringBuilder content = new StringBuilder();
    final List<Link> links = new ArrayList<>();

    /**
     * size holds width and height in points (1/72 inch), see PageSizes.
     */
    public PdfPage(PdfDocument document, float[] size) {
        this.document = document;
        this.width = size[0];
        this.height = size[1];
        document.addPage(this);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    void fillRect(float x, float y, float w, float h, int rgb) {
        content.append("q ").append(color(rgb)).append(" rg ")
                .append(num(x)).append(' ').append(num(height - y - h)).append(' ')
                .append(num(w)).append(' ').append(num(h)).append(" re f Q\n");
    }

    void drawLine(float x1, float y1, float x2, float y2, float lineWidth, int rgb) {
        content.append("q ").append(color(rgb)).append(" RG ").append(num(lineWidth)).append(" w ")
                .append(num(x1)).append(' ').append(num(height - y1)).append(" m ")
                .append(num(x2)).append(' ').append(num(height - y2)).append(" l S Q\n");
    }

    /**
     * Draws one line of text with its baseline at y.
     */
    void drawText(Font font, float x, float y, String text, int rgb) {
        content.append("BT /").append(font.resourceName).append(' ').append(num(font.getSize())).append(" Tf ")
                .append(color(rgb)).append(" rg ")
                .append(num(x)).append(' ').append(num(height - y)).append(" Td (");
        for (byte b : Font.encode(text)) {
            appendEscaped(content, b & 0xff);
        }
        content.append(") Tj ET\n");
    }

    /**
     * Everything drawn until endClip stays inside the rectangle.
     */
    void beginClip(float x, float y, float w, float h) {
        content.append("q ").append(num(x)).append(' ').append(num(height - y - h)).append(' ')
                .append(num(w)).append(' ').append(num(h)).append(" re W n\n");
    }

    void endClip() {
        content.append("Q\n");
    }

    void drawImage(String resourceName, float x, float y, float w, float h) {
        content.append("q ").append(num(w)).append(" 0 0 ").append(num(h)).append(' ')
                .append(num(x)).append(' ').append(num(height - y - h)).append(" cm /")
                .append(resourceName).append(" Do Q\n");
    }

    void addLink(float x, float y, float w, float h, String uri) {
        links.add(new Link(x, height - y - h, x + w, height - y, uri));
    }

    static String color(int rgb) {
        return num(((rgb >> 16) & 0xff) / 255f) + " " + num(((rgb >> 8) & 0xff) / 255f) + " " + num((rgb & 0xff) / 255f);
    }

    /**
     * A number as PDF writes it: a dot as decimal separator whatever the locale, at most three
     * decimals, no trailing zeros.
     */
    static String num(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return "0";
        }
        String s = String.format(Locale.US, "%.3f", value);
        if (s.indexOf('.') >= 0) {
            int end = s.length();
            while (s.charAt(end - 1) == '0') {
                end--;
            }
            if (s.charAt(end - 1) == '.') {
                end--;
            }
            s = s.substring(0, end);
        }
        return s.equals("-0") ? "0" : s;
    }

    /**
     * Appends one byte of a literal string, escaping what PDF needs escaped.
     */
    static void appendEscaped(StringBuilder s, int b) {
        if (b == '(' || b == ')' || b == '\\') {
            s.append('\\').append((char) b);
        } else if (b < 32 || b > 126) {
            s.append('\\').append((char) ('0' + ((b >> 6) & 7))).append((char) ('0' + ((b >> 3) & 7)))
                    .append((char) ('0' + (b & 7)));
        } else {
            s.append((char) b);
        }
    }

    /**
     * A link area in PDF coordinates.
     */
    static class Link {
        final float x1;
        final float y1;
        final float x2;
        final float y2;
        final String uri;

        Link(float x1, float y1, float x2, float y2, String uri) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.uri = uri;
        }
    }
}
