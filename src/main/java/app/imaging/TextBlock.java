package app.imaging;

/**
 * One line of text placed on a page: its position is the left end of the baseline. It may be
 * coloured, underlined and made a link to a web address.
 */
public class TextBlock {

    private Font font;
    private String text = "";
    private float x;
    private float y;
    private int color = 0x000000;
    private boolean underline;
    private String link;

    public TextBlock(Font font) {
        this.font = font;
    }

    public TextBlock(Font font, String text) {
        this.font = font;
        setText(text);
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return font.stringWidth(text);
    }

    /**
     * Ascent plus descent of the font.
     */
    public float getHeight() {
        return font.getHeight();
    }

    /**
     * 0xRRGGBB.
     */
    public void setColor(int color) {
        this.color = color;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void draw(PdfPage page) {
        page.drawText(font, x, y, text, color);
        float width = getWidth();
        if (underline) {
            float offset = font.getDescent() / 2;
            page.drawLine(x, y + offset, x + width, y + offset, Math.max(0.5f, font.getSize() / 18f), color);
        }
        if (link != null) {
            page.addLink(x, y - font.getAscent(), width, font.getHeight(), link);
        }
    }
}
