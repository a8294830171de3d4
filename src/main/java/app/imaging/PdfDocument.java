package app.imaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

/**
 * A PDF file being built: its pages, the standard fonts and images they use, and the document
 * information (title, author, subject, creator). Pages, fonts and images register themselves here;
 * close() writes the whole file (PDF 1.4, compressed content streams, cross-reference table) to the
 * stream given at construction. The stream itself stays open for the caller to close.
 */
public class PdfDocument {

    private static final byte[] HEADER = "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n".getBytes(StandardCharsets.ISO_8859_1);

    private final OutputStream out;
    private final List<PdfPage> pages = new ArrayList<>();
    private final Map<StandardFont, String> fonts = new LinkedHashMap<>();
    private final List<ImageBlock> images = new ArrayList<>();
    private String title;
    private String author;
    private String subject;
    private String creator;
    private boolean closed;

    /**
     * Writes the file header at once; the rest follows on close().
     */
    public PdfDocument(OutputStream out) throws IOException {
        this.out = out;
        out.write(HEADER);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    /**
     * The resource name (F1, F2 ...) under which the pages refer to the font; one per standard font.
     */
    String fontResource(StandardFont font) {
        String name = fonts.get(font);
        if (name == null) {
            name = "F" + (fonts.size() + 1);
            fonts.put(font, name);
        }
        return name;
    }

    String imageResource(ImageBlock image) {
        images.add(image);
        return "Im" + images.size();
    }

    void addPage(PdfPage page) {
        pages.add(page);
    }

    /**
     * Writes the document. Later calls do nothing.
     */
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        Writer w = new Writer(HEADER.length);

        // Object numbers: 1 catalog, 2 page tree, 3 information, 4 shared resources, then the
        // fonts, the images (each followed by its soft mask if it has one) and the pages (each
        // followed by its content stream and its link annotations).
        int next = 5;
        Map<StandardFont, Integer> fontObjects = new LinkedHashMap<>();
        for (StandardFont font : fonts.keySet()) {
            fontObjects.put(font, next++);
        }
        int[] imageObjects = new int[images.size()];
        int[] maskObjects = new int[images.size()];
        for (int i = 0; i < images.size(); i++) {
            imageObjects[i] = next++;
            maskObjects[i] = images.get(i).hasAlpha() ? next++ : 0;
        }
        int[] pageObjects = new int[pages.size()];
        for (int i = 0; i < pages.size(); i++) {
            pageObjects[i] = next;
            next += 2 + pages.get(i).links.size();
        }

        w.begin(1);
        w.raw("<< /Type /Catalog /Pages 2 0 R >>\n");
        w.end();

        w.begin(2);
        StringBuilder kids = new StringBuilder();
        for (int pageObject : pageObjects) {
            kids.append(pageObject).append(" 0 R ");
        }
        w.raw("<< /Type /Pages /Kids [ " + kids + "] /Count " + pages.size() + " >>\n");
        w.end();

        w.begin(3);
        StringBuilder info = new StringBuilder("<<");
        appendInfo(info, "Title", title);
        appendInfo(info, "Author", author);
        appendInfo(info, "Subject", subject);
        appendInfo(info, "Creator", creator);
        info.append(" >>\n");
        w.raw(info.toString());
        w.end();

        w.begin(4);
        StringBuilder resources = new StringBuilder("<< /ProcSet [ /PDF /Text /ImageB /ImageC ]");
        if (!fonts.isEmpty()) {
            resources.append(" /Font <<");
            for (Map.Entry<StandardFont, String> e : fonts.entrySet()) {
                resources.append(" /").append(e.getValue()).append(' ').append(fontObjects.get(e.getKey())).append(" 0 R");
            }
            resources.append(" >>");
        }
        if (!images.isEmpty()) {
            resources.append(" /XObject <<");
            for (int i = 0; i < images.size(); i++) {
                resources.append(" /").append(images.get(i).resourceName).append(' ').append(imageObjects[i]).append(" 0 R");
            }
            resources.append(" >>");
        }
        resources.append(" >>\n");
        w.raw(resources.toString());
        w.end();

        for (Map.Entry<StandardFont, Integer> e : fontObjects.entrySet()) {
            w.begin(e.getValue());
            w.raw("<< /Type /Font /Subtype /Type1 /BaseFont /" + e.getKey().baseFont
                    + " /Encoding /WinAnsiEncoding >>\n");
            w.end();
        }

        for (int i = 0; i < images.size(); i++) {
            ImageBlock image = images.get(i);
            w.begin(imageObjects[i]);
            StringBuilder dict = new StringBuilder("<< /Type /XObject /Subtype /Image /Width " + image.pixelWidth
                    + " /Height " + image.pixelHeight + " /ColorSpace " + image.colorSpace
                    + " /BitsPerComponent 8 /Filter " + image.filter + " /Length " + image.data.length);
            if (maskObjects[i] != 0) {
                dict.append(" /SMask ").append(maskObjects[i]).append(" 0 R");
            }
            dict.append(" >>\n");
            w.stream(dict.toString(), image.data);
            w.end();
            if (maskObjects[i] != 0) {
                w.begin(maskObjects[i]);
                w.stream("<< /Type /XObject /Subtype /Image /Width " + image.pixelWidth + " /Height " + image.pixelHeight
                        + " /ColorSpace /DeviceGray /BitsPerComponent 8 /Filter /FlateDecode /Length "
                        + image.alpha.length + " >>\n", image.alpha);
                w.end();
            }
        }

        for (int i = 0; i < pages.size(); i++) {
            PdfPage page = pages.get(i);
            int pageObject = pageObjects[i];
            StringBuilder annots = new StringBuilder();
            for (int l = 0; l < page.links.size(); l++) {
                annots.append(pageObject + 2 + l).append(" 0 R ");
            }
            w.begin(pageObject);
            w.raw("<< /Type /Page /Parent 2 0 R /MediaBox [ 0 0 " + PdfPage.num(page.getWidth()) + " "
                    + PdfPage.num(page.getHeight()) + " ] /Resources 4 0 R /Contents " + (pageObject + 1) + " 0 R"
                    + (annots.length() > 0 ? " /Annots [ " + annots + "]" : "") + " >>\n");
            w.end();

            byte[] content = deflate(page.content.toString().getBytes(StandardCharsets.ISO_8859_1));
            w.begin(pageObject + 1);
            w.stream("<< /Filter /FlateDecode /Length " + content.length + " >>\n", content);
            w.end();

            for (int l = 0; l < page.links.size(); l++) {
                PdfPage.Link link = page.links.get(l);
                w.begin(pageObject + 2 + l);
                w.raw("<< /Type /Annot /Subtype /Link /Rect [ " + PdfPage.num(link.x1) + " " + PdfPage.num(link.y1) + " "
                        + PdfPage.num(link.x2) + " " + PdfPage.num(link.y2) + " ] /Border [ 0 0 0 ] /A << /S /URI /URI "
                        + asciiString(link.uri) + " >> >>\n");
                w.end();
            }
        }

        long xref = w.size();
        StringBuilder table = new StringBuilder("xref\n0 " + next + "\n0000000000 65535 f \n");
        for (int i = 1; i < next; i++) {
            table.append(String.format("%010d 00000 n \n", w.offsets.get(i)));
        }
        table.append("trailer\n<< /Size ").append(next).append(" /Root 1 0 R /Info 3 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        w.raw(table.toString());

        w.buffer.writeTo(out);
        out.flush();
    }

    private static void appendInfo(StringBuilder info, String key, String value) {
        if (value != null) {
            info.append(" /").append(key).append(' ').append(textString(value));
        }
    }

    /**
     * A PDF text string in UTF-16BE with its byte order mark, written as hex.
     */
    static String textString(String value) {
        StringBuilder hex = new StringBuilder("<FEFF");
        for (byte b : value.getBytes(StandardCharsets.UTF_16BE)) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.append('>').toString();
    }

    private static String asciiString(String value) {
        StringBuilder s = new StringBuilder("(");
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            PdfPage.appendEscaped(s, b & 0xff);
        }
        return s.append(')').toString();
    }

    static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream(Math.max(64, data.length / 2));
        byte[] chunk = new byte[8192];
        while (!deflater.finished()) {
            int n = deflater.deflate(chunk);
            compressed.write(chunk, 0, n);
        }
        deflater.end();
        return compressed.toByteArray();
    }

    /**
     * Collects the file in memory and remembers where each object starts.
     */
    private static class Writer {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final Map<Integer, Integer> offsets = new LinkedHashMap<>();
        /** Bytes already written before the buffer. */
        final int base;

        Writer(int base) {
            this.base = base;
        }

        int size() {
            return base + buffer.size();
        }

        void raw(String text) {
            byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
            buffer.write(bytes, 0, bytes.length);
        }

        void begin(int number) {
            offsets.put(number, size());
            raw(number + " 0 obj\n");
        }

        void stream(String dictionary, byte[] data) {
            raw(dictionary);
            raw("stream\n");
            buffer.write(data, 0, data.length);
            raw("\nendstream\n");
        }

        void end() {
            raw("endobj\n");
        }
    }
}
