// Replacement for the Azure storage SDK's blob client, whose classes the first commit names under
// minified names (app.retry c_2, a0_2). The served SDK refuses the code's placeholder account
// keys, so this small client, written for this project with the members its callers use, talks
// to the blob store.
package blob;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import app.retry.StorageException;

/**
 * A named container of the blob store, at "&lt;endpoint&gt;/&lt;name&gt;".
 */
public class BlobContainer {
    private final BlobServiceClient client;
    private final URI uri;

    BlobContainer(BlobServiceClient client, URI uri) {
        this.client = client;
        this.uri = uri;
    }

    /**
     * The block blob of that name in this container; nothing is sent until it is used.
     */
    public BlockBlob getBlob(String blobName) throws URISyntaxException {
        String encoded;
        try {
            encoded = URLEncoder.encode(blobName, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new URISyntaxException(blobName, e.getMessage());
        }
        return new BlockBlob(this, new URI(uri.toString() + "/" + encoded));
    }

    /**
     * Creates the container (PUT ?restype=container). An existing container (409) counts as
     * success.
     */
    void createIfNotExists() throws StorageException, IOException {
        HttpURLConnection connection = BlobRequest.open(client, uri.toString() + "?restype=container", "PUT", 0, null);
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(0);
        connection.getOutputStream().close();
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_CONFLICT) {
            BlobRequest.check(connection);
        }
        connection.disconnect();
    }

    BlobServiceClient getClient() {
        return client;
    }
}
