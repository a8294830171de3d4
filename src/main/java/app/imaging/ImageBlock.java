package app.imaging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A JPEG or PNG picture placed on pages of a document, one point per pixel. JPEG data goes into
 * the file as it is; PNG data (any colour type and bit depth, interlaced or not) is decoded to RGB
 * with an alpha mask where the picture has transparency. The stream is read to its end and closed.
 * Its position is the top left corner.
 */
public class ImageBlock {

    /**
     * The type argument for JPEG data; 1 is PNG. Data that starts with a JPEG or PNG signature is
     * read as what it is.
     */
    static final int JPEG = 0;

    final String resourceName;
    final int pixelWidth;
    final int pixelHeight;
    final String colorSpace;
    final String filter;
    byte[] data;
    byte[] alpha;
    private float x;
    private float y;

    public ImageBlock(PdfDocument document, InputStream stream, int type) throws IOException {
        byte[] bytes = readAll(stream);
        boolean jpeg = bytes.length > 2 && (bytes[0] & 0xff) == 0xFF && (bytes[1] & 0xff) == 0xD8;
        boolean png = bytes.length > 8 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        if (jpeg || (type == JPEG && !png)) {
            JpegHeaderReader header = new JpegHeaderReader(new ByteArrayInputStream(bytes));
            pixelWidth = header.getWidth();
            pixelHeight = header.getHeight();
            colorSpace = header.getComponents() == 1 ? "/DeviceGray" : header.getComponents() == 4 ? "/DeviceCMYK" : "/DeviceRGB";
            filter = "/DCTDecode";
            data = header.getData();
        } else {
            PngDecoder decoder = new PngDecoder(bytes);
            pixelWidth = decoder.width;
            pixelHeight = decoder.height;
            colorSpace = "/DeviceRGB";
            filter = "/FlateDecode";
            data = PdfDocument.deflate(decoder.rgb);
            alpha = decoder.alpha != null ? PdfDocument.deflate(decoder.alpha) : null;
        }
        resourceName = document.imageResource(this);
    }

    boolean hasAlpha() {
        return alpha != null;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getWidth() {
        return pixelWidth;
    }

    public float getHeight() {
        return pixelHeight;
    }

    public void draw(PdfPage page) {
        page.drawImage(resourceName, x, y, pixelWidth, pixelHeight);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Decodes a PNG file into 8-bit RGB samples and, when the picture has any transparency, 8-bit
     * alpha samples.
     */
    static class PngDecoder {
        /** Start row, start column, row step and column step of the seven interlace passes. */
        private static final int[][] ADAM7 = {
                {0, 0, 8, 8}, {0, 4, 8, 8}, {4, 0, 8, 4}, {0, 2, 4, 4}, {2, 0, 4, 2}, {0, 1, 2, 2}, {1, 0, 2, 1}};

        int width;
        int height;
        byte[] rgb;
        byte[] alpha;

        private int bitDepth;
        private int colorType;
        private byte[] palette;
        private byte[] transparency;

        PngDecoder(byte[] png) throws IOException {
            int pos = 8;
            int interlace = 0;
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            while (pos + 8 <= png.length) {
                int length = readInt(png, pos);
                String chunk = new String(png, pos + 4, 4, "ISO-8859-1");
                int start = pos + 8;
                if (length < 0 || start + length > png.length) {
                    throw new IOException("Broken PNG chunk " + chunk);
                }
                if (chunk.equals("IHDR")) {
                    width = readInt(png, start);
                    height = readInt(png, start + 4);
                    bitDepth = png[start + 8] & 0xff;
                    colorType = png[start + 9] & 0xff;
                    interlace = png[start + 12] & 0xff;
                } else if (chunk.equals("PLTE")) {
                    palette = copy(png, start, length);
                } else if (chunk.equals("tRNS")) {
                    transparency = copy(png, start, length);
                } else if (chunk.equals("IDAT")) {
                    idat.write(png, start, length);
                } else if (chunk.equals("IEND")) {
                    break;
                }
                pos = start + length + 4;
            }
            if (width <= 0 || height <= 0) {
                throw new IOException("Not a PNG image");
            }
            byte[] raw = inflate(idat.toByteArray());
            rgb = new byte[width * height * 3];
            alpha = new byte[width * height];
            int channels = colorType == 2 ? 3 : colorType == 4 ? 2 : colorType == 6 ? 4 : 1;
            int bitsPerPixel = channels * bitDepth;
            int filterUnit = Math.max(1, bitsPerPixel / 8);
            int offset = 0;
            int[][] passes = interlace == 1 ? ADAM7 : new int[][] {{0, 0, 1, 1}};
            for (int[] pass : passes) {
                int passWidth = (width - pass[1] + pass[3] - 1) / pass[3];
                int passHeight = (height - pass[0] + pass[2] - 1) / pass[2];
                if (passWidth <= 0 || passHeight <= 0) {
                    continue;
                }
                int rowBytes = (passWidth * bitsPerPixel + 7) / 8;
                byte[] previous = new byte[rowBytes];
                byte[] row = new byte[rowBytes];
                for (int r = 0; r < passHeight; r++) {
                    if (offset + 1 + rowBytes > raw.length) {
                        throw new IOException("PNG data too short");
                    }
                    int filterType = raw[offset] & 0xff;
                    System.arraycopy(raw, offset + 1, row, 0, rowBytes);
                    offset += 1 + rowBytes;
                    unfilter(filterType, row, previous, filterUnit);
                    int py = pass[0] + r * pass[2];
                    for (int c = 0; c < passWidth; c++) {
                        setPixel(row, c, channels, (pass[1] + c * pass[3]) + py * width);
                    }
                    byte[] swap = previous;
                    previous = row;
                    row = swap;
                }
            }
            boolean opaque = true;
            for (byte a : alpha) {
                if (a != (byte) 0xff) {
                    opaque = false;
                    break;
                }
            }
            if (opaque) {
                alpha = null;
            }
        }

        private void setPixel(byte[] row, int column, int channels, int index) {
            int[] samples = new int[channels];
            for (int s = 0; s < channels; s++) {
                samples[s] = sample(row, column * channels + s);
            }
            int r;
            int g;
            int b;
            int a = 255;
            if (colorType == 3) {
                int i = samples[0];
                r = palette != null && i * 3 + 2 < palette.length ? palette[i * 3] & 0xff : 0;
                g = palette != null && i * 3 + 2 < palette.length ? palette[i * 3 + 1] & 0xff : 0;
                b = palette != null && i * 3 + 2 < palette.length ? palette[i * 3 + 2] & 0xff : 0;
                if (transparency != null && i < transparency.length) {
                    a = transparency[i] & 0xff;
                }
            } else if (colorType == 0 || colorType == 4) {
                r = g = b = scale(samples[0]);
                if (colorType == 4) {
                    a = scale(samples[1]);
                } else if (transparency != null && transparency.length >= 2 && samples[0] == readShort(transparency, 0)) {
                    a = 0;
                }
            } else {
                r = scale(samples[0]);
                g = scale(samples[1]);
                b = scale(samples[2]);
                if (colorType == 6) {
                    a = scale(samples[3]);
                } else if (transparency != null && transparency.length >= 6 && samples[0] == readShort(transparency, 0)
                        && samples[1] == readShort(transparency, 2) && samples[2] == readShort(transparency, 4)) {
                    a = 0;
                }
            }
            rgb[index * 3] = (byte) r;
            rgb[index * 3 + 1] = (byte) g;
            rgb[index * 3 + 2] = (byte) b;
            alpha[index] = (byte) a;
        }

        /** The n-th sample of a row at full precision. */
        private int sample(byte[] row, int n) {
            if (bitDepth == 8) {
                return row[n] & 0xff;
            }
            if (bitDepth == 16) {
                return ((row[n * 2] & 0xff) << 8) | (row[n * 2 + 1] & 0xff);
            }
            int bit = n * bitDepth;
            int shift = 8 - bitDepth - (bit % 8);
            return ((row[bit / 8] & 0xff) >> shift) & ((1 << bitDepth) - 1);
        }

        /** A full precision sample as 8 bits. */
        private int scale(int value) {
            if (bitDepth == 8) {
                return value;
            }
            if (bitDepth == 16) {
                return value >> 8;
            }
            return value * 255 / ((1 << bitDepth) - 1);
        }

        private static void unfilter(int type, byte[] row, byte[] previous, int unit) throws IOException {
            for (int i = 0; i < row.length; i++) {
                int left = i >= unit ? row[i - unit] & 0xff : 0;
                int up = previous[i] & 0xff;
                int upLeft = i >= unit ? previous[i - unit] & 0xff : 0;
                int value = row[i] & 0xff;
                switch (type) {
                    case 0:
                        break;
                    case 1:
                        value += left;
                        break;
                    case 2:
                        value += up;
                        break;
                    case 3:
                        value += (left + up) / 2;
                        break;
                    case 4: {
                        int p = left + up - upLeft;
                        int pa = Math.abs(p - left);
                        int pb = Math.abs(p - up);
                        int pc = Math.abs(p - upLeft);
                        value += pa <= pb && pa <= pc ? left : pb <= pc ? up : upLeft;
                        break;
                    }
                    default:
                        throw new IOException("Unknown PNG filter " + type);
                }
                row[i] = (byte) value;
            }
        }

        private static byte[] inflate(byte[] data) throws IOException {
            Inflater inflater = new Inflater();
            inflater.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
            byte[] buffer = new byte[16384];
            try {
                while (!inflater.finished()) {
                    int n = inflater.inflate(buffer);
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                        break;
                    }
                    out.write(buffer, 0, n);
                }
            } catch (DataFormatException e) {
                throw new IOException("Broken PNG data", e);
            } finally {
                inflater.end();
            }
            return out.toByteArray();
        }

        private static int readInt(byte[] b, int pos) {
            return ((b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
        }

        private static int readShort(byte[] b, int pos) {
            return ((b[pos] & 0xff) << 8) | (b[pos + 1] & 0xff);
        }

        private static byte[] copy(byte[] b, int start, int length) {
            byte[] c = new byte[length];
            System.arraycopy(b, start, c, 0, length);
            return c;
        }
    }
}
