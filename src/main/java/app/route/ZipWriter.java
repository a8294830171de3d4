/*
 * Writes a zip archive to a fixed output path. Named directory entries come first, then the bytes
 * of each file listed as a ZipEntrySpec. The versioned variant appends a version.txt entry at the
 * end. Entries are written in list order.
 */
package app.route;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipWriter {
    /**
     * Target file. Each zip call opens a new FileOutputStream on it, replacing any earlier archive
     * at the same path.
     */
    private String outputPath;

    public ZipWriter(String outputPath) {
        this.outputPath = outputPath;
    }

    public ZipEntrySpec newEntry(String filePath, String entryName) {
        // ZipEntrySpec is a non-static inner class, so it needs an enclosing ZipWriter instance;
        // this factory supplies the current one.
        return new ZipEntrySpec(filePath, entryName);
    }

    public void zipFiles(List<ZipEntrySpec> entries, List<String> dirs) {
        try {
            int BUFFER = 2048;
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(outputPath);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            try {

            byte data[] = new byte[BUFFER];

            for (String name : dirs) {
                // Names are used as given. ZipEntry only counts a name as a directory when it ends
                // with "/", so callers must add that slash.
                ZipEntry entry = new ZipEntry(name);
                // putNextEntry closes the previous entry itself, which is why these directory
                // entries get no bytes and no closeEntry call.
                out.putNextEntry(entry);
            }

            for (ZipEntrySpec zipEntrySpec : entries) {
                FileInputStream fi = new FileInputStream(zipEntrySpec.filePath);
                // One shared buffer is reused for every file. Each file's stream is kept in origin
                // so the finally block can reach the last one opened.
                origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(zipEntrySpec.entryName);
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            // Closing the ZipOutputStream writes the archive's central directory and closes dest
            // under it. Until this runs, the file is not a readable zip.
            out.close();
            } finally {
                if (origin != null) {
                    origin.close();
                }
                // If an earlier step throws, this releases the file handle even though the zip
                // stream was not closed.
                dest.close();
            }
        } catch (Exception e) {
            // Failures are printed and rethrown, so the caller never takes a broken archive for
            // done.
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

    /**
     * Same flow as zipFiles, with one extra entry holding the version string added after all the
     * files.
     */
    public void zipFilesWithVersion(List<ZipEntrySpec> entries, List<String> dirs, String versionFile, String version) {
        try {
            int BUFFER = 2048;
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(outputPath);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            try {

            byte data[] = new byte[BUFFER];

            for (String name : dirs) {
                ZipEntry entry = new ZipEntry(name);
                out.putNextEntry(entry);
            }

            for (ZipEntrySpec zipEntrySpec : entries) {
                FileInputStream fi = new FileInputStream(zipEntrySpec.filePath);
                origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(zipEntrySpec.entryName);
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            // The entry sits under the versionFile folder name, for example "data" gives
            // "data/version.txt".
            ZipEntry entry = new ZipEntry(versionFile + "/version.txt");
            // Uses the platform default charset for the bytes.
            byte[] bytes = version.getBytes();
            // For a deflated entry with a size set, closeEntry checks that exactly this many bytes
            // were written, so the size must match bytes.length.
            entry.setSize(bytes.length);
            out.putNextEntry(entry);
            out.write(bytes);
            out.closeEntry();

            out.close();
            } finally {
                if (origin != null) {
                    origin.close();
                }
                dest.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

    /**
     * Pairs the path of a file on disk with the name it gets inside the archive.
     */
    public class ZipEntrySpec {
        public String filePath;
        public String entryName;

        public ZipEntrySpec(String filePath, String entryName) {
            this.filePath = filePath;
            this.entryName = entryName;
        }
    }

}
