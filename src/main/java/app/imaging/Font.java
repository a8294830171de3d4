package app.imaging;

import java.nio.charset.Charset;

/**
 * One of the standard fonts at a given size, registered with the document that draws it. Text is
 * measured and written in WinAnsiEncoding; characters outside it come out as '?'.
 */
public class Font {

    static final Charset WIN_ANSI = Charset.forName("windows-1252");

    final PdfDocument document;
    final StandardFont standardFont;
    final String resourceName;
    private float size = 12f;

    public Font(PdfDocument document, StandardFont standardFont) {
        this.document = document;
        this.standardFont = standardFont;
        this.resourceName = document.fontResource(standardFont);
    }

    public void setSize(float size) {
        this.size = size;
    }

    public float getSize() {
        return size;
    }

    /**
     * The bold face of this font at the same size; a bold font answers itself.
     */
    Font bold() {
        if (standardFont == StandardFont.HELVETICA_BOLD) {
            return this;
        }
        Font bold = new Font(document, StandardFont.HELVETICA_BOLD);
        bold.setSize(size);
        return bold;
    }

    static byte[] encode(String text) {
        return (text == null ? "" : text).getBytes(WIN_ANSI);
    }

    float stringWidth(String text) {
        int units = 0;
        for (byte b : encode(text)) {
            units += standardFont.width(b & 0xff);
        }
        return units * size / 1000f;
    }

    float getAscent() {
        return standardFont.ascender * size / 1000f;
    }

    float getDescent() {
        return standardFont.descender * size / 1000f;
    }

    float getHeight() {
        return getAscent() + getDescent();
    }
}
