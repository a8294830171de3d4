package http;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * JSON over HTTP with the sync server through HttpURLConnection. The create methods open a
 * connection with the given Basic auth header (none when null); POST and PUT also send the body
 * as JSON. checkResponse then turns a status outside 2xx into an HttpException, and readResponse
 * reads the answer's text.
 */
public abstract class HttpHelper {
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 60000;

    public static HttpURLConnection createGetConnection(String url, String authHeader) throws IOException {
        return open(url, "GET", authHeader);
    }

    public static HttpURLConnection createPostConnection(String url, Object body, String authHeader) throws IOException {
        HttpURLConnection connection = open(url, "POST", authHeader);
        writeJson(connection, body);
        return connection;
    }

    public static HttpURLConnection createPutConnection(String url, Object body, String authHeader) throws IOException {
        HttpURLConnection connection = open(url, "PUT", authHeader);
        writeJson(connection, body);
        return connection;
    }

    /**
     * Sends the request if that has not happened yet and checks the status. A status outside
     * 200..299 throws HttpException with the server's error text; the connection is closed then.
     */
    public static void checkResponse(HttpURLConnection connection) throws IOException, HttpException {
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            String message = connection.getResponseMessage();
            InputStream errorStream = connection.getErrorStream();
            if (errorStream != null) {
                String body = read(errorStream).toString();
                if (!body.isEmpty()) {
                    message = body;
                }
            }
            connection.disconnect();
            throw new HttpException(status, message);
        }
    }

    /**
     * Reads the whole answer as UTF-8 text.
     */
    public static StringBuilder readResponse(HttpURLConnection connection) throws IOException {
        return read(connection.getInputStream());
    }

    private static HttpURLConnection open(String url, String method, String authHeader) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        if (authHeader != null) {
            // Base64.DEFAULT ends the encoded text with a line break (and wraps long text), which
            // is not allowed inside a header value.
            connection.setRequestProperty("Authorization", authHeader.replace("\r", "").replace("\n", ""));
        }
        return connection;
    }

    private static void writeJson(HttpURLConnection connection, Object body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setFixedLengthStreamingMode(bytes.length);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(bytes);
            out.flush();
        } finally {
            out.close();
        }
    }

    private static StringBuilder read(InputStream in) throws IOException {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        return builder;
    }
}
