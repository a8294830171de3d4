package app.route;

import android.content.ContentResolver;
import android.content.Context;

import documents.ImportSource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
    /**
     * Writes the current zip entry to the given file.
     */
        private void writeEntry(ZipInputStream zipInputStream, String filePath) throws IOException {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(
                    filePath));
            byte[] bytesIn = new byte[4096];
            int read = 0;
            try {
                while ((read = zipInputStream.read(bytesIn)) != -1) {
                    bos.write(bytesIn, 0, read);
                }
            } finally {
                bos.close();
            }

        }

        /**
         * Extract zip file to given destination
         *
         * @param importSource source of the zip file
         * @param dest         destination of the final product after unzipping
         * @param context      context used to open the source
         */
        public void unzip(ImportSource importSource, String dest, Context context)
                throws IOException {
            File destinationFolder = new File(dest);
            if (!destinationFolder.exists()) {
                // mkdir creates only the last level, so the parent of dest must already exist.
                destinationFolder.mkdir();
            }

            ContentResolver contentResolver = context.getContentResolver();
            InputStream inputStream = contentResolver.openInputStream(importSource.getUri());

            // Create a ZipInputStream from the InputStream
            ZipInputStream zipInputStream = new ZipInputStream(inputStream);

            try {
            ZipEntry entry = null;
            while ((entry = zipInputStream.getNextEntry()) != null) {

                String entryName = entry.getName();
                // Removes every occurrence of the folder prefix, not only a leading one:
                // "TripTracker/trips/a.json" becomes "trips/a.json".
                if (entryName.contains("TripTracker/")) {
                    entryName = entryName.replace("TripTracker/", "");
                }
                String filePath = dest + File.separator + entryName;
                // The path must lie strictly below the destination, so an entry resolving to the
                // destination itself (an empty name after stripping) is skipped as well.
                if (!new File(filePath).getCanonicalPath()
                        .startsWith(destinationFolder.getCanonicalPath() + File.separator)) {
                    // Skip entries that would land outside the destination folder
                    zipInputStream.closeEntry();
                    continue;
                }
                // writeEntry creates no parent folders, so a file's directory entry must come
                // before it; ZipWriter writes directories first.
                if (!entry.isDirectory()) {
                    // if the entry is a file, extract it
                    writeEntry(zipInputStream, filePath);
                } else {
                    // If the entry is a directory, make the directory
                    File dir = new File(filePath);
                    dir.mkdirs();
                }

                // Ends the current entry so getNextEntry starts at the next one.
                zipInputStream.closeEntry();
            }
            } finally {
            // Close the ZipInputStream
            zipInputStream.close();
            }

        }

}
