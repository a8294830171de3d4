/*
 * Query and write operations for time records. Lookups work by local key, remote id, reference,
 * previous version, start time, driver, car, category, journey, labels and date ranges, alongside
 * saving, updating, deleting and sync bookkeeping. Records link into version chains through their
 * reference and previous-version keys. TripSyncManager resolves server trips through
 * findByRemoteId, findByReference and findByPreviousVersionId, and picks its upload set with
 * findGroupedByCategory.
 */
package repository;

import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;

public interface TimeRecordDao {
    ITimeRecord findByStart(LocalDateTime date);

    List findBetweenDates(LocalDateTime from, LocalDateTime to, Long driverId);

    ITimeRecord findByPrimeKey(Long imported);

    List findByDriverAndCar(Long driverId, Long carId);

    List findAllActive();

    List findByDeleted(boolean deleted);

    List findByCarAndOdometer(Long carId, Float odometerValue);

    List findAllUnsynced();

    void deleteRecord(ITimeRecord recordId);

    ITimeRecord findPreviousVersion(ITimeRecord previousVersion);

    List findAllSorted();

    ITimeRecord findRecordById(long recordId);

    void deletePermanently(TimeRecord timeRecord);

    List findByUser(Long userId);

    ITimeRecord saveRecord(TimeRecord timeRecord);

    List findByCategory(Long categoryId);

    /**
     * The boxed filter arguments can be passed as null. isDeleted is a primitive, so it always
     * carries a value.
     */
    List findFiltered(LocalDateTime from, LocalDateTime to, Long carId, Long driverId,
                         Boolean hasMoreVersions, Boolean isActive, boolean isDeleted);

    void updateRecord(ITimeRecord timeRecord);

    List findByJourney(Long journeyId);

    /**
     * TripSyncManager reads this map with TimeRecord keys and raw List values. It syncs each key
     * first, then every element of that key's list.
     */
    Map findGroupedByCategory(LocalDateTime from, LocalDateTime to, Long driverId);

    void removeRecord(ITimeRecord record);

    List findAllDirty();

    List findAllPending();

    List findByLabels(String startLabel, String endLabel);

    void markRecordSynced(ITimeRecord record);

    ITimeRecord findLatestBefore(LocalDateTime startTime, Long driverId);

    ITimeRecord findByRemoteId(Long tripId);

    List findActiveBetween(LocalDateTime timeFrom, LocalDateTime pickedDate);

    List findByReferenceId(Long primeKey);

    void saveLocal(ITimeRecord trip);

    List findByIdsAndCar(List mapped, Long carId);

    Long getLatestVersion();

    ITimeRecord findByReference(Long referenceId);

    ITimeRecord findLatest();

    ITimeRecord findByPreviousVersionId(Long previousVersionId);

    List findAllRecords();

    /**
     * Key of the record being recorded now, 0 when none is.
     */
    Long getRunningRecordId();
}
