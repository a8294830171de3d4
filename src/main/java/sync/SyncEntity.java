package sync;

/**
 * Sync bookkeeping of a row: local key, server id, version and the data version at the last sync.
 */
public interface SyncEntity {
    Long getPrimeKey();

    void setPrimeKey(Long primeKey);

    Long getRemoteId();

    void setRemoteId(Long remoteId);

    Long getVersion();

    void setVersion(Long version);

    Long getDataVersionSinceLastSync();

    void setDataVersionSinceLastSync(Long dataVersion);

    Boolean getIsDeleted();
}
