/*
 * Keeps a snapshot of a TimeRecord as an ORMLite-mapped row so that a record's earlier states can
 * be stored and rebuilt as TimeRecord objects. fromTimeRecord(TimeRecord) copies a record into a
 * new snapshot stamped with the current time, and fromTimeRecord(TimeRecordHistory) builds a
 * TimeRecord back from a snapshot. Odometer readings and distance are stored as float columns but
 * handled as integers, which convertDistanceAndMileageFloatsToInts fills after loading. Many
 * members mirror the record's API but return null, false or a constant, or ignore their argument.
 */
package com.dravavik.logbook.entities;

import android.content.Context;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.dravavik.commons.db.MyDatePersister;
import com.dravavik.logbook.entities.enums.ChangeType;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.IJob;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.route.DurationUtils;

import java.util.List;

import app.data2.Schedule;

import car.Car2;
import car.CarSummary;

import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

public class TimeRecordHistory {

	@DatabaseField(generatedId = true)
	private Long _primKey;

	@DatabaseField
	private Long _userId;

	public Long getUserId() {
		return _userId;
	}

	/**
	 * Leaves _userId unchanged, so the value fromTimeRecord passes is not kept; the field holds
	 * only what ORMLite loaded from the column.
	 */
	public void setUserId(Long _userId) {
	}

	/**
	 * Primary key of the TimeRecord this snapshot was taken from;
	 * fromTimeRecord(TimeRecordHistory) puts it back as the rebuilt record's key.
	 */
	@DatabaseField
	private Long _timeId;

	/**
	 * Both bounds start at construction time on new objects and are overwritten by fromTimeRecord
	 * or when a row is loaded.
	 */
	@DatabaseField(persisterClass = MyDatePersister.class)
	private LocalDateTime _start = new LocalDateTime();

	@DatabaseField(persisterClass = MyDatePersister.class)
	private LocalDateTime _end = new LocalDateTime();

	@DatabaseField
	private String _descirption;

	@DatabaseField
	private String _startAdress;

	@DatabaseField
	private String _destinationAdress;

	@DatabaseField
	private Float _distance;

	@DatabaseField
	private Boolean _isDeleted = false;

	@DatabaseField
	private Boolean _isTemplate = false;

	/**
	 * Gap flag; getIsGab reads null as false, and getDuration gives no duration for a gap.
	 */
	@DatabaseField
	private Boolean _gab = false;

	/**
	 * Always reports FALSE whatever _isTemplate holds, and the setter below ignores its argument,
	 * so the template flag passed by fromTimeRecord is dropped.
	 */
	public Boolean isTemplate() {
		return Boolean.FALSE;
	}

	public void isTemplate(Boolean _isTemplate) {
	}

	@DatabaseField
	private Long _carId;

	public Long getCarId() {
		return _carId;
	}

	public void setCarId(Long _carId) {
		this._carId = _carId;
	}

	@DatabaseField
	private Long _categoryId;

	public Long getCategoryId() {
		return _categoryId;
	}

	public void setCategoryId(Long categoryId) {
		this._categoryId = categoryId;
	}

	/**
	 * Raw hash bytes passed as given between record and snapshot; generateHash does not fill them.
	 */
	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	private byte[] _timeHash;

	@DatabaseField
	public boolean _isValid = true;

	@DatabaseField
	private Float _kmStart;

	@DatabaseField
	private Float _kmStop;

	/**
	 * Integer views of the float columns _kmStart, _kmStop and _distance; without DatabaseField
	 * they are not saved and are null after loading until convertDistanceAndMileageFloatsToInts
	 * runs, and their setters write only these fields, never the float columns.
	 */
	private Integer _mileageStart;

	private Integer _mileageStop;

	private Integer _distanceTraveled;

	@DatabaseField
	String _changes;

	/**
	 * Category object attached by callers; not stored, unlike _categoryId.
	 */
	IJob _category;

	@DatabaseField
	private Integer _recordType;

	@DatabaseField
	private String _changeDescirption;

	/**
	 * Holds the snapshot's create date: setCreateDate and getCreateDate both use this column.
	 */
	@DatabaseField(persisterClass = MyDatePersister.class)
	private LocalDateTime _originalStopDate;

	@DatabaseField
	private Boolean _manuallyCreated = false;

	String _latestChanges = null;

	public TimeRecordHistory() {

	}

	public String getStartAdress() {
		return _startAdress;
	}

	public Boolean getIsDeleted() {
		return _isDeleted;
	}

	public void setIsDeleted(Boolean _isDeleted) {
		this._isDeleted = _isDeleted;
	}

	public Long getPrimeKey() {
		return _primKey;
	}

	/**
	 * Negates the key, e.g. 42 becomes -42, and returns null while the key is unassigned.
	 */
	public Long getNegativePrimeKey() {
		if (_primKey == null) {
			return null;
		}
		return _primKey * -1L;
	}

	public String getChanges() {
		return _changes;
	}

	public void setChanges(String _changes) {
		this._changes = _changes;
	}

	public IJob getCategory() {
		return _category;
	}

	public void setCategory(IJob _category) {
		this._category = _category;
	}

	public void setPrimeKey(Long _primeKey) {
		this._primKey = _primeKey;
	}

	public Integer getKmStart() {
		return _mileageStart;
	}

	public void setkmStart(Integer _mileageStart) {
		this._mileageStart = _mileageStart;
	}

	public Integer getKmStop() {
		return _mileageStop;
	}

	public void setKmStop(Integer _mileageStop) {
		this._mileageStop = _mileageStop;
	}

	public byte[] getHash() {
		return _timeHash;
	}

	public void setHash(byte[] _timeHash) {
		this._timeHash = _timeHash;
	}

	public LocalDateTime getCompletedDate2() {
		return null;
	}

	public void generateHash() {

	}

	/**
	 * Truncates each non-null float toward zero, e.g. a start reading of 10234.8 becomes 10234 and
	 * a distance of -2.5 becomes -2; a null float leaves its integer field as it was.
	 */
	public void convertDistanceAndMileageFloatsToInts() {
		if (_kmStart != null)
			_mileageStart = _kmStart.intValue();

		if (_kmStop != null)
			_mileageStop = _kmStop.intValue();

		if (_distance != null)
			_distanceTraveled = _distance.intValue();
	}

	/**
	 * Copies the record field by field into a new snapshot whose create date is the current time,
	 * not the record's own. The record's key goes into _timeId, leaving the snapshot's key for
	 * ORMLite to assign. The record's template flag and user id are passed along, but those
	 * setters drop them.
	 */
	public static TimeRecordHistory fromTimeRecord(TimeRecord record) {
		TimeRecordHistory history = new TimeRecordHistory();
		history.setCreateDate(LocalDateTime.now());
		history.setTimeId(record.getPrimeKey());
		history.setStart(record.getStart());
		history.setEnd(record.getEnd());
		history.setDescription(record.getDescription());
		history.setStartAdress(record.getStartAdress());
		history.setDestinationAdress(record.getDestinationAdress());
		history.setDistance(record.getDistance());
		history.setCarId(record.getCarId());
		history.setHash(record.getHash());
		history.isTemplate(record.isTemplate());
		history.setkmStart(record.getKmStart());
		history.setKmStop(record.getKmStop());
		history.setRecordType(record.getRecordType());
		history.setChanges(record.getChanges());
		history.setChangeDescription(record.getChangeDescription());
		history.setManuallyCreated(record.getManuallyCreated());
		history.setIsGab(record.getIsGab());
		history.setCategoryId(record.getCategoryId());
		history.setUserId(record.getUserId());
		return history;
	}

	/**
	 * Rebuilds a TimeRecord that carries the source record's key and uses the snapshot's create
	 * date as both its create date and its first create date. The gap flag, template flag and
	 * category id are not copied, so the rebuilt record keeps its defaults for them.
	 */
	public static TimeRecord fromTimeRecord(TimeRecordHistory history) {
		TimeRecord record = new TimeRecord();
		record.setPrimeKey(history.getTimeId());
		record.setStart(history.getStart());
		record.setEnd(history.getEnd());
		record.setDescription(history.getDescription());
		record.setStartAdress(history.getStartAdress());
		record.setDestinationAdress(history.getDestinationAdress());
		record.setDistance(history.getDistance());
		record.setCarId(history.getCarId());
		record.setCreateDate(history.getCreateDate());
		record.setFirstCreateDate(history.getCreateDate());
		record.setHash(history.getHash());
		record.setkmStart(history.getKmStart());
		record.setKmStop(history.getKmStop());
		record.setRecordType(history.getRecordType());
		record.setChanges(history.getChanges());
		record.setChangeDescription(history.getChangeDescription());
		record.setManuallyCreated(history.getManuallyCreated());
		record.setUserId(history.getUserId());
		return record;
	}

	public Long getTimeId() {
		return _timeId;
	}

	public Boolean getIsGab() {
		return _gab == null ? false : _gab;
	}

	public void setIsGab(Boolean _gab) {
		this._gab = _gab;
	}

	public void setTimeId(Long _timeId) {
		this._timeId = _timeId;
	}

	public Long getReferenceId() {
		return null;
	}

	public void setReferenceId(Long referenceId) {

	}

	/**
	 * Stored as the enum's integer code; null stays null in both directions, and
	 * RecordType.fromInteger decides how a stored code maps back.
	 */
	public RecordType getRecordType() {
		return _recordType == null ? null : RecordType.fromInteger(_recordType);
	}

	public void setRecordType(RecordType _recordType) {
		this._recordType = _recordType != null ? _recordType.getCode() : null;
	}

	public void setChangeDescription(String desc) {
		this._changeDescirption = desc;
	}

	public String getChangeDescription() {
		return _changeDescirption;
	}

	public void setStartAdress(String _startAdress) {
		this._startAdress = _startAdress;
	}

	public String getDescription() {
		return _descirption;
	}

	public LocalDateTime getStart() {
		return _start;
	}

	public void setStart(LocalDateTime _start) {
		this._start = _start;
	}

	public LocalDateTime getEnd() {
		return _end;
	}

	public void setEnd(LocalDateTime _end) {
		this._end = _end;
	}

	public void setDescription(String _descirption) {
		this._descirption = _descirption;
	}

	public String getDestinationAdress() {
		return _destinationAdress;
	}

	public void setDestinationAdress(String _destinationAdress) {
		this._destinationAdress = _destinationAdress;
	}

	/**
	 * These use the integer field, whereas hasDistance reads the float column, so the two can
	 * disagree until convertDistanceAndMileageFloatsToInts runs.
	 */
	public void setDistance(Integer _distanceTraveled) {
		this._distanceTraveled = _distanceTraveled;
	}

	public Integer getDistance() {
		return _distanceTraveled;
	}

	/**
	 * Returns null when either bound is missing or the entry is marked as a gap; otherwise
	 * DurationUtils computes the span from _start to _end.
	 */
	public Duration getDuration() {
		if (_start != null && _end != null && !getIsGab()) {
			Duration d = DurationUtils.durationBetween(_start, _end);
			return d;
		}
		return null;
	}

	/**
	 * True only for a non-null, positive float column, e.g. 12.5 gives true while null, 0 and -3
	 * give false; the integer field is not consulted.
	 */
	public boolean hasDistance() {
		if (_distance == null) {
			return false;
		}

		if (!_distance.equals(0F) && !(_distance < 0F)) {
			return true;
		}
		return false;
	}

	public boolean hasCar() {
		if (_carId == null) {
			return false;
		}
		return true;
	}

	public List<TimeWay> getWayPoints() {
		return null;
	}

	public void setWayPoints(List<TimeWay> ways) {

	}

	public boolean isOutdated() {
		return false;
	}

	public boolean isForedated() {
		return false;
	}

	public boolean isBackdated() {
		return false;
	}

	public void setCreateDate(LocalDateTime created) {
		_originalStopDate = created;
	}

	public LocalDateTime getCreateDate() {
		return _originalStopDate;
	}

	/**
	 * Sets the flag to true whatever argument is passed.
	 */
	public void isValid(boolean invalid) {
		_isValid = true;
	}

	public boolean compareTo(TimeRecord compareRecord) {

		return false;
	}

	public String getCompleteHistoryChangeString(Context context) {
		return null;
	}

	/**
	 * Labels are always written and values appended only when present, so a null end gives "End: "
	 * followed directly by "Distance: "; no separators are added between parts.
	 */
	public String getHashString() {
		StringBuilder strB = new StringBuilder();

		strB.append("Start: ");
		if (this.getStart() != null) {
			strB.append(this.getStart().toString());
		}

		strB.append("End: ");
		if (this.getEnd() != null) {
			strB.append(this.getEnd().toString());
		}

		strB.append("Distance: ");
		if (this.getDistance() != null) {
			strB.append(this.getDistance());
		}

		return strB.toString();
	}

	public List<ChangeType> getChangeList(TimeRecord record) {
		return null;
	}

	public Boolean getStartedAutomatically() {
		return null;
	}

	public void setStartedAutomatically(Boolean timeStartedAutomatically) {

	}

	/**
	 * A null column reads as false, so the primitive return never throws on unboxing.
	 */
	public boolean getManuallyCreated() {
		if (_manuallyCreated == null) {
			return false;
		}
		return _manuallyCreated;
	}

	public void setManuallyCreated(boolean _manuallyCreated) {
		this._manuallyCreated = _manuallyCreated;
	}

	/**
	 * Like most members below, returns null or does nothing: snapshots keep no sync version,
	 * remote id, car, journey, pauses, user or history of their own.
	 */
	public Long getDataVersionSinceLastSync() {
		return null;
	}

	public void setDataVersionSinceLastSync(Long dataVerionSinceLastSync) {

	}

	public Boolean getCompleteDeleted() {
		return null;
	}

	public void setCompleteDeleted(Boolean isFinallyDeleted) {

	}

	public Boolean getIsActive() {
		return null;
	}

	public void setIsActive(Boolean fromMobile) {

	}

	public ITimeRecord getPreviousVersion() {
		return null;
	}

	public Long getPreviousVersionId() {
		return null;
	}

	public void setPresiousVersionId(Long presiousVersionId) {

	}

	public void setPresiousVersion(ITimeRecord previousVersion) {

	}

	public Long getVersion() {
		return null;
	}

	public void setVersion(Long version) {

	}

	public void setCompletedDate(LocalDateTime pickDate) {

	}

	public String getLatestChanges(Context context) {
		return null;
	}

	public List<OdbLog> getObdData() {
		return null;
	}

	public void setObdData(List<OdbLog> _odbData) {

	}

	public Car2 getCar() {
		return null;
	}

	public void setCar(Car2 _car) {
	}

	public List<TripPause> getPauses() {
		return null;
	}

	public void setPauses(List<TripPause> pauses) {
	}

	public Long getRemoteId() {
		return null;
	}

	public void setRemoteId(Long _primeKey) {

	}

	public CarSummary getUser() {
		return null;
	}

	public void setUser(CarSummary user) {
	}

	public Schedule getJourney() {
		return null;
	}

	public void setJourney(Schedule schedule) {
	}

	public Long getJourneyId() {
		return null;
	}

	public void setJourneyId(Long _journeyid) {
	}

	public List<ITimeRecord> getHistory() {
		return null;
	}

	public void setHistory(List<ITimeRecord> data) {
	}

	/**
	 * Same layout as getHashString plus key and description; a null description prints as
	 * "Description: null" because it is concatenated rather than checked.
	 */
	@Override
	public String toString() {
		StringBuilder strB = new StringBuilder();

		strB.append("_primKey: ");
		if (_primKey != null) {
			strB.append(_primKey);
		}

		strB.append("Start: ");
		if (this.getStart() != null) {
			strB.append(this.getStart().toString());
		}

		strB.append("End: ");
		if (this.getEnd() != null) {
			strB.append(this.getEnd().toString());
		}

		return strB.append("Description: " + _descirption).toString();
	}
}
