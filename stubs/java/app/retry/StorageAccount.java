// Replacement for the Azure storage SDK's blob client, whose classes the first commit names under
// minified names (app.retry c_2, a0_2). The served SDK refuses the code's placeholder account
// keys, so this small client, written for this project with the members its callers use, talks
// to the blob store.
package app.retry;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import blob.BlobServiceClient;

/**
 * A blob storage account read from a connection string of the form
 * "DefaultEndpointsProtocol=https;AccountName=...;AccountKey=...[;BlobEndpoint=...]".
 * The blob endpoint is BlobEndpoint when given, otherwise
 * "&lt;protocol&gt;://&lt;AccountName&gt;.blob.core.windows.net".
 */
public class StorageAccount {
    private final String accountName;
    private final String accountKey;
    private final URI blobEndpoint;

    private StorageAccount(String accountName, String accountKey, URI blobEndpoint) {
        this.accountName = accountName;
        this.accountKey = accountKey;
        this.blobEndpoint = blobEndpoint;
    }

    /**
     * Parses "key=value" pairs separated by ';'. Keys are matched without regard to case.
     */
    public static StorageAccount parse(String connectionString) throws URISyntaxException {
        Map<String, String> settings = new HashMap<>();
        for (String part : connectionString.split(";")) {
            int separator = part.indexOf('=');
            if (separator <= 0) {
                continue;
            }
            settings.put(part.substring(0, separator).trim().toLowerCase(Locale.ROOT),
                    part.substring(separator + 1).trim());
        }

        String accountName = settings.get("accountname");
        String accountKey = settings.get("accountkey");
        String endpoint = settings.get("blobendpoint");
        if (endpoint == null || endpoint.isEmpty()) {
            if (accountName == null || accountName.isEmpty()) {
                throw new URISyntaxException(connectionString, "Neither BlobEndpoint nor AccountName is given");
            }
            String protocol = settings.get("defaultendpointsprotocol");
            if (protocol == null || protocol.isEmpty()) {
                protocol = "https";
            }
            endpoint = protocol + "://" + accountName + ".blob.core.windows.net";
        }
        URI blobEndpoint = new URI(endpoint);
        if (!blobEndpoint.isAbsolute()) {
            throw new URISyntaxException(endpoint, "The blob endpoint must be an absolute address");
        }
        return new StorageAccount(accountName, accountKey, blobEndpoint);
    }

    public BlobServiceClient createBlobClient() {
        return new BlobServiceClient(blobEndpoint, accountName, accountKey);
    }
}
