// Replacement for the Azure storage SDK's blob client, whose classes the first commit names under
// minified names (app.retry c_2, a0_2). The served SDK refuses the code's placeholder account
// keys, so this small client, written for this project with the members its callers use, talks
// to the blob store.
package blob;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Base64;

/**
 * Client of one blob store endpoint. It hands out containers and signs their requests with the
 * account's shared key when the key is a valid Base64 key; otherwise requests go out unsigned.
 */
public class BlobServiceClient {
    private final URI endpoint;
    private final String accountName;
    private final byte[] key;

    public BlobServiceClient(URI endpoint, String accountName, String accountKey) {
        this.endpoint = endpoint;
        this.accountName = accountName;
        this.key = decodeKey(accountKey);
    }

    public BlobContainer getContainer(String name) throws URISyntaxException {
        String base = endpoint.toString();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return new BlobContainer(this, new URI(base + "/" + name));
    }

    String getAccountName() {
        return accountName;
    }

    byte[] getKey() {
        return key;
    }

    private static byte[] decodeKey(String accountKey) {
        if (accountKey == null || accountKey.isEmpty()) {
            return null;
        }
        try {
            return Base64.getDecoder().decode(accountKey);
        } catch (IllegalArgumentException notBase64) {
            return null;
        }
    }
}
