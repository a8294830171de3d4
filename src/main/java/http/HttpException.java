package http;

/**
 * Thrown by HttpHelper.checkResponse when the sync server answers with a status outside 2xx. It
 * carries the status code and the text of the server's answer.
 */
public class HttpException extends Exception {
    private final int statusCode;

    public HttpException(int statusCode, String message) {
        super("HTTP " + statusCode + (message == null || message.isEmpty() ? "" : ": " + message));
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
