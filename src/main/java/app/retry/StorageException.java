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
