// Replacement for the Azure storage SDK's blob client, whose classes the first commit names under
// minified names (app.retry c_2, a0_2). The served SDK refuses the code's placeholder account
// keys, so this small client, written for this project with the members its callers use, talks
// to the blob store.
package blob;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.retry.StorageException;

/**
 * Opens requests to the blob store in its REST form (x-ms-date, x-ms-version, BlockBlob uploads)
 * and signs them with the shared key ("SharedKey account:signature") when the client has one.
 */
final class BlobRequest {
    private static final String VERSION = "2019-02-02";
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 60000;

    private BlobRequest() {
    }

    static HttpURLConnection open(BlobServiceClient client, String url, String method, long contentLength,
                                  String contentType) throws IOException {
        URL address = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) address.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setUseCaches(false);

        Map<String, String> msHeaders = new TreeMap<>();
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        msHeaders.put("x-ms-date", format.format(new Date()));
        msHeaders.put("x-ms-version", VERSION);
        if ("PUT".equals(method) && address.getQuery() == null) {
            msHeaders.put("x-ms-blob-type", "BlockBlob");
        }
        for (Map.Entry<String, String> header : msHeaders.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }

        // A request with no decoded key or no account name goes out unsigned, with no
        // Authorization header; the Azure storage SDK instead rejects an account key that is not
        // valid Base64 when the account is parsed.
        if (client.getKey() != null && client.getAccountName() != null) {
            String signature = sign(client, method, address, msHeaders, contentLength, contentType);
            connection.setRequestProperty("Authorization", "SharedKey " + client.getAccountName() + ":" + signature);
        }
        return connection;
    }

    /**
     * Throws StorageException with the store's error text for a status outside 2xx.
     */
    static void check(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            String message = connection.getResponseMessage();
            InputStream error = connection.getErrorStream();
            if (error != null) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = error.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                error.close();
                if (body.size() > 0) {
                    message = new String(body.toByteArray(), StandardCharsets.UTF_8);
                }
            }
            connection.disconnect();
            throw new StorageException(status, message);
        }
    }

    private static String sign(BlobServiceClient client, String method, URL address, Map<String, String> msHeaders,
                               long contentLength, String contentType) throws IOException {
        StringBuilder toSign = new StringBuilder();
        toSign.append(method).append('\n');
        toSign.append('\n');                                               // Content-Encoding
        toSign.append('\n');                                               // Content-Language
        toSign.append(contentLength > 0 ? String.valueOf(contentLength) : "").append('\n');
        toSign.append('\n');                                               // Content-MD5
        toSign.append(contentType == null ? "" : contentType).append('\n');
        toSign.append('\n');                                               // Date (x-ms-date is used)
        toSign.append("\n\n\n\n\n");                                       // If-* and Range
        for (Map.Entry<String, String> header : msHeaders.entrySet()) {
            toSign.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        toSign.append('/').append(client.getAccountName()).append(address.getPath());
        if (address.getQuery() != null) {
            Map<String, String> query = new TreeMap<>();
            for (String pair : address.getQuery().split("&")) {
                int separator = pair.indexOf('=');
                String name = separator < 0 ? pair : pair.substring(0, separator);
                String value = separator < 0 ? "" : pair.substring(separator + 1);
                query.put(name.toLowerCase(Locale.ROOT), value);
            }
            for (Map.Entry<String, String> parameter : query.entrySet()) {
                toSign.append('\n').append(parameter.getKey()).append(':').append(parameter.getValue());
            }
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(client.getKey(), "HmacSHA256"));
            byte[] digest = mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not sign the blob request", e);
        }
    }
}
