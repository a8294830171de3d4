package app.imaging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffers the whole stream in memory, then parses the JPEG header from that copy to fill width,
 * height and components.
 */
public class JpegHeaderReader {
    int width;
    int height;
    int components;
    long bytesRead;
    byte[] data;

    /**
     * Consumes and closes the stream. Parse errors leave this constructor unchanged, checked or
     * not, through sneakyThrow.
     */
    public JpegHeaderReader(InputStream in) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        int read = 0;
        byte[] b = new byte[2048];
        try {
            while ((read = in.read(b, 0, 2048)) != -1) {
                bout.write(b, 0, read);
            }
        } finally {
            in.close();
        }
        data = bout.toByteArray();
        ByteArrayInputStream bin = new ByteArrayInputStream(data);
        parseHeader(bin);
    }

    // Skips to the next 0xFF prefix and returns the marker code; fails if any bytes had to be skipped
    private char readMarker(InputStream in) throws Exception {
        int c;
        int markerType = 0;
        c = in.read();
        bytesRead++;
        while (c != 255) {
            if (c == -1) {
                throw new EOFException();
            }
            markerType++;
            c = in.read();
            bytesRead++;
        }
        // Repeated 0xFF bytes are fill; the first byte that is not 0xFF is the marker code.
        do {
            c = in.read();
            bytesRead++;
        } while (c == 255);
        if (c == -1) {
            throw new EOFException();
        }
        // markerType counts the bytes skipped before the 0xFF prefix, so any gap between segments
        // is rejected.
        if (markerType != 0) {
            throw new Exception();
        }
        return (char) c;
    }

    /**
     * Expects the FF D8 start marker, then walks segments until the first frame header.
     */
    private void parseHeader(InputStream in) {
        boolean finished = false;
        try {
            char c = (char) in.read();
            char c2 = (char) in.read();
            bytesRead += 2;
            // in.read() returning -1 becomes 0xFFFF once cast to char, so an empty or one-byte
            // stream fails this check too.
            if (c != 0xFF || c2 != 0xD8) {
                throw new Exception();
            }
            while (!finished) {
                char marker = readMarker(in);
                // Codes 192 to 207 except 196, 200 and 204 are frame headers; those three go to
                // skipSegment like any other segment.
                switch (marker) {
                    case 192: // Baseline
                    case 193: // Extended Sequential
                    case 194: // Progressive
                    case 195: // Lossless
                    case 197: // Differential sequential
                    case 198: // Differential progressive
                    case 199: // Differential lossless
                    case 201: // Extended sequential, arithmetic
                    case 202: // Progressive, arithmetic
                    case 203: // Lossless, arithmetic
                    case 205: // Differential sequential, arithmetic
                    case 206: // Differential progressive, arithmetic
                    case 207: // Differential Lossless arithmetic
                        // Frame header layout: length (2), precision (1), height (2), width (2),
                        // component count (1).
                        in.read(); // 2 byte length
                        in.read();
                        in.read(); // Sample Precision (1 byte)
                        bytesRead += 3;
                        height = readUnsignedShort(in); // Height as unsigned 16-bit value
                        width = readUnsignedShort(in); // Width as unsigned 16-bit value
                        components = in.read(); // Number of color components (1 byte)
                        bytesRead++;
                        finished = true;
                        break;
                    default:
                        skipSegment(in);
                        break;
                }
            }
            // Drains the rest so bytesRead also counts the bytes after the frame header.
            while (in.read() != -1) {
                bytesRead++;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Big-endian: bytes 0x01, 0xE0 give 480. At end of stream both reads return -1, and (-1 << 8)
     * | -1 is -1.
     */
    private int readUnsignedShort(InputStream in) throws IOException {
        int a, b, value;
        a = in.read() << 8;
        b = in.read();
        value = a | b;
        bytesRead += 2;
        return value;
    }

    // Skips a segment whose 2-byte length includes the length field itself
    private void skipSegment(InputStream in) throws Exception {
        // A length of 2 means an empty payload; a length of 16 skips 14 more bytes. The -1 from
        // end of stream falls below 2 and throws.
        int len = readUnsignedShort(in);
        if (len < 2) {
            throw new Exception();
        } else {
            len -= 2;
            while (len > 0) {
                in.read();
                bytesRead++;
                len--;
            }
        }
    }

    protected int getComponents() {
        return components;
    }

    protected byte[] getData() {
        return data;
    }

    protected int getHeight() {
        return height;
    }

    protected int getWidth() {
        return width;
    }

    // Rethrows the original throwable unchanged, even if it is checked
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The caller's T is inferred as RuntimeException, so no throws clause is needed, and the
        // return type lets callers write "throw".
        throw (T) thrown;
    }
}
