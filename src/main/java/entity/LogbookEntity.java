package entity;

/**
 * A stored row that is synchronised with the server: local key, server id, versions and an image.
 */
public interface LogbookEntity {
    Long getPrimeKey();

    void setPrimeKey(Long primeKey);

    Long getRemoteId();

    void setRemoteId(Long remoteId);

    Long getVersion();

    void setVersion(Long version);

    Long getDataVersionSinceLastSync();

    void setDataVersionSinceLastSync(Long dataVersion);

    String getImageUrl();

    void setImageUrl(String path);

    String getRemoteImageUrl();

    void setRemoteImageUrl(String url);

    String getName();
}
