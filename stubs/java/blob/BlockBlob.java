// Replacement for the Azure storage SDK's blob client, whose classes the first commit names under
// minified names (app.retry c_2, a0_2). The served SDK refuses the code's placeholder account
// keys, so this small client, written for this project with the members its callers use, talks
// to the blob store.
package blob;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import app.retry.StorageException;

/**
 * One block blob: HEAD tells whether it exists, GET downloads it, PUT (x-ms-blob-type BlockBlob)
 * replaces it with the given bytes.
 */
public class BlockBlob {
    private final BlobContainer container;
    private final URI uri;

    BlockBlob(BlobContainer container, URI uri) {
        this.container = container;
        this.uri = uri;
    }

    /**
     * True for 200, false for 404; any other status throws.
     */
    public boolean exists() throws StorageException, IOException {
        HttpURLConnection connection = BlobRequest.open(container.getClient(), uri.toString(), "HEAD", 0, null);
        int status = connection.getResponseCode();
        if (status == HttpURLConnection.HTTP_NOT_FOUND) {
            connection.disconnect();
            return false;
        }
        BlobRequest.check(connection);
        connection.disconnect();
        return true;
    }

    /**
     * Writes the blob's bytes to the stream; the stream is left open.
     */
    public void download(OutputStream out) throws IOException {
        HttpURLConnection connection = BlobRequest.open(container.getClient(), uri.toString(), "GET", 0, null);
        BlobRequest.check(connection);
        InputStream in = connection.getInputStream();
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            connection.disconnect();
        }
    }

    /**
     * Downloads the blob into the file, which is created or replaced.
     */
    public void downloadToFile(String path) throws StorageException, IOException {
        OutputStream out = new FileOutputStream(path);
        try {
            download(out);
        } finally {
            out.close();
        }
    }

    /**
     * Makes sure the container exists, so the upload that follows has a place to go.
     */
    public void prepareUpload() throws StorageException, IOException {
        container.createIfNotExists();
    }

    /**
     * Sends length bytes read from the stream as the blob's new content. The stream is closed
     * afterwards.
     */
    public void upload(InputStream source, long length) throws StorageException, IOException {
        HttpURLConnection connection = BlobRequest.open(container.getClient(), uri.toString(), "PUT", length, "application/octet-stream");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(length);
        OutputStream out = connection.getOutputStream();
        try {
            byte[] buffer = new byte[8192];
            long remaining = length;
            while (remaining > 0) {
                int count = source.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (count == -1) {
                    throw new IOException("The stream ended " + remaining + " bytes before the given length");
                }
                out.write(buffer, 0, count);
                remaining -= count;
            }
        } finally {
            out.close();
            source.close();
        }
        BlobRequest.check(connection);
        connection.disconnect();
    }
}
