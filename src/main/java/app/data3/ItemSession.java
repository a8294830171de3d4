/*
 * Declares storage operations on CarSummary records: lookup by key or remote id, listing,
 * deleted-record listing, mapping, creation, insertion and deletion.
 */
package app.data3;

import car.CarSummary;

import java.util.List;
import java.util.Map;

public interface ItemSession {
    List findDeleted();

    void delete(CarSummary carSummary);

    CarSummary findByRemoteId(Long l);

    CarSummary insert(CarSummary carSummary);

    Map getMapped();

    List getAll();

    CarSummary findByKey(long j);

    CarSummary createNew();
}
