// Replacement for the Azure storage SDK's blob client, whose classes the first commit names under
// minified names (app.retry c_2, a0_2). The served SDK refuses the code's placeholder account
// keys, so this small client, written for this project with the members its callers use, talks
// to the blob store.
package app.retry;

import java.io.IOException;

/**
 * A failed request to the blob store: the HTTP status and the store's error text. It is an
 * IOException, so callers that only expect I/O failures still see it.
 */
public class StorageException extends IOException {
    private final int httpStatusCode;

    public StorageException(int httpStatusCode, String message) {
        super("Blob storage request failed with HTTP " + httpStatusCode
                + (message == null || message.isEmpty() ? "" : ": " + message));
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
