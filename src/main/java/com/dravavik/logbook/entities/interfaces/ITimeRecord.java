/*
 * Declares a trip record that syncs and has an identity: start and end times and addresses,
 * odometer readings, distance and duration, and links to a journey, a category job, a car and a
 * user, each by object and by id, along with waypoints, pauses and OBD log entries. It also
 * carries versioning data: a previous version by object or by id, a history list, change lists and
 * change texts, a content hash, and flags for deletion, activity, review and automatic start. Many
 * values are boxed, so null is a possible result.
 */
package com.dravavik.logbook.entities.interfaces;

import android.content.Context;

import com.dravavik.logbook.entities.OdbLog;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.TimeWay;
import com.dravavik.logbook.entities.TripPause;
import com.dravavik.logbook.entities.enums.ChangeType;
import com.dravavik.logbook.entities.enums.RecordType;

import sync.SyncEntity;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import app.data2.Schedule;

import car.Car2;

import car.CarSummary;

import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

import schedule.Identified;

public interface ITimeRecord extends SyncEntity, Identified {

    public Long getRemoteId();

    public void setRemoteId(Long remoteId);

    public Long getVersion();

    public void setVersion(Long version);

    public Boolean getIsDeleted();

    public void setIsDeleted(Boolean isDeleted);

    public void setId(Long id);

    public LocalDateTime getCreateDate();

    public LocalDateTime getChangeDate();

    public LocalDateTime getEnd();

    public RecordType getRecordType();

    public Schedule getJourney();

    public Long getJourneyId();

    public Long getPrimeKey();

    public String getDestinationAdress();

    public String getDescription();

    public IJob getCategory();

    public Long getCategoryId();

    boolean getWarning();

    public Integer getDistance();

    public void setCreateDate(LocalDateTime createDate);

    public void setChangeDate(LocalDateTime changeDate);

    public void setJourneyId(Long id);

    public void setPrimeKey(Long primeKey);

    public void setEnd(LocalDateTime end);

    public void setDistance(Integer distance);

    public void setRecordType(RecordType recordType);

    public void setDestinationAdress(String destinationAdress);

    public void setDescription(String description);

    public void setCategory(IJob category);

    public void setCategoryId(Long id);

    public Long getPreviousVersionId();

    /**
     * This setter pairs with getPreviousVersionId, and implementers and callers must use the
     * method names exactly as they are spelled here.
     */
    public void setPresiousVersionId(Long id);

    public Long getCarId();

    public LocalDateTime getFirstCreateDate();

    public void setFirstCreateDate(LocalDateTime firstCreateDate);

    public void setCarId(Long carId);

    public LocalDateTime getStart();

    public void setStart(LocalDateTime start);

    public String getStartAdress();

    public void setStartAdress(String startAdress);

    public void setJourney(Schedule journey);

    public String getChanges();

    public void setChanges(String changes);

    public Integer getKmStart();

    /**
     * This is the setter for getKmStart; note the lowercase k in its name when calling it.
     */
    public void setkmStart(Integer kmStart);

    public Integer getKmStop();

    public void setKmStop(Integer kmStop);

    public Duration getDuration();

    public Car2 getCar();

    public void setCar(Car2 car);

    public String getChangeDescription();

    public void setChangeDescription(String changeDescription);

    public void setUserId(Long id);

    public List<TimeWay> getWayPoints();

    public void setWayPoints(List<TimeWay> wayPoints);

    public void setUser(CarSummary user);

    public CarSummary getUser();

    public Boolean getCompleteDeleted();

    public void setCompleteDeleted(Boolean completeDeleted);

    public void setIsGab(Boolean isGab);

    public Boolean getIsGab();

    void setDataVersionSinceLastSync(Long dataVersion);

    Long getDataVersionSinceLastSync();

    public ITimeRecord getPreviousVersion();

    public void setPresiousVersion(ITimeRecord previousVersion);

    /**
     * Returns a boxed Boolean, so using the result directly in a condition unboxes it and throws
     * NullPointerException if it is null.
     */
    public Boolean isTemplate();

    public Boolean getReviewedByUser();

    public void setReviewedByUser(Boolean reviewedByUser);

    public Long getUserId();

    public List<ChangeType> getChangeList();

    boolean getChangeWithoutHistory();

    boolean getChangeWithoutHistoryIncludingHistory();

    boolean getManuallyCreated();

    boolean isOutdated();

    void setManuallyCreated(boolean automaticallyCreated);

    public String getHashString();

    /**
     * The hash is stored as raw bytes, separate from the String returned by getHashString.
     */
    public void setHash(byte[] hash);

    public byte[] getHash();

    /**
     * This is not Comparable.compareTo: it returns a boolean and accepts only the concrete
     * TimeRecord class, not any ITimeRecord.
     */
    public boolean compareTo(TimeRecord other);

    /**
     * NoSuchAlgorithmException and UnsupportedEncodingException are declared as checked
     * exceptions, so every caller must catch or rethrow both.
     */
    public void generateHash() throws UnsupportedEncodingException, NoSuchAlgorithmException;

    /**
     * An overload of the no-argument getChangeList that takes another TimeRecord to set against
     * this one.
     */
    public List<ChangeType> getChangeList(TimeRecord other);

    /**
     * Both change-text methods need an Android Context, so they can only be called where one is
     * available.
     */
    public String getLatestChanges(Context context);

    public String getCompleteHistoryChangeString(Context context);

    public Boolean getIsActive();

    public void setIsActive(Boolean isActive);

    public Long getReferenceId();

    public void setReferenceId(Long id);

    /**
     * Despite the is- prefix this method returns void and takes a boolean, so it sets a value
     * rather than querying one.
     */
    public void isValid(boolean valid);

    boolean isForedated();

    boolean isBackdated();

    public Boolean getStartedAutomatically();

    public void setStartedAutomatically(Boolean startedAutomatically);

    List<TripPause> getPauses();

    void setPauses(List<TripPause> pauses);

    boolean isDirty();

    /**
     * Takes no argument, so through this interface a record can be marked dirty but never cleared.
     */
    void setDirty();

    public List<OdbLog> getObdData();

    public void setObdData(List<OdbLog> obdData);

    /**
     * History is a list of whole ITimeRecord objects, kept in addition to the single
     * previous-version link above.
     */
    public List<ITimeRecord> getHistory();

    public void setHistory(List<ITimeRecord> history);
}
