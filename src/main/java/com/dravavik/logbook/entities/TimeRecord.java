/*
 * Holds one time or trip record as an ORMLite entity: times, mileage, addresses, linked car, user,
 * category and journey ids, sync version counters and a comma-separated string of change codes.
 * Two records can be compared field by field to get a list of ChangeType values, either exactly or
 * with ChangeDetector's looser comparisons. An MD5 digest of a text summary built by getHashString
 * can be stored in _timeHash. Change codes are turned into readable text using Android string
 * resources, and the results are cached per instance. Timestamp checks against the create date
 * derive the backdated, foredated and outdated flags, while the version counters drive setDirty
 * and isDirty.
 */
package com.dravavik.logbook.entities;

import android.content.Context;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.dravavik.commons.db.MyDatePersister;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.enums.ChangeType;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.IJob;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.route.DateFormats;
import app.route.CrashHandler;
import app.route.DurationUtils;

import app.sort.RecordDateComparator;

import app.trips.ChangeDetector;

import app.data2.Schedule;

import car.Car2;
import car.CarSummary;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

public class TimeRecord implements ITimeRecord {
	/**
	 * Comma-separated integer ChangeType codes with no spaces, parsed by getFormatedChangeString.
	 * Any entry that is not a plain integer makes that method return null.
	 */
	@DatabaseField
    public String _changes;

	/**
	 * Stores the digest of the current field values in _timeHash. getHash returns that stored
	 * array without recomputing it, so this must be called again after any hashed field changes.
	 */
	@Override
	public void generateHash() throws UnsupportedEncodingException, NoSuchAlgorithmException {
		_timeHash = (TimeRecord.generateHash(this));
	}

	/**
	 * This static method generates an MD5 hash of an ITimeRecord.
	 *
	 * @param iTimeRecord the record to hash
	 * @return the generated MD5 hash
	 * @throws UnsupportedEncodingException
	 * @throws NoSuchAlgorithmException
	 */
	public static byte[] generateHash(ITimeRecord iTimeRecord) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		// NoSuchAlgorithmException is thrown by MessageDigest.getInstance("MD5");

		// convert ITimeRecord to byte[]
		byte[] eventByte = iTimeRecord.getHashString().getBytes("UTF-8");

		// Get an MD5 MessageDigest instance
		MessageDigest digest = MessageDigest.getInstance("MD5");

		// Return digested MD5 result
		return digest.digest(eventByte);
	}

	/**
	 * New records get the current local time as both start and end, and a non-null _timeId, so
	 * isTemplate reports false. Both version counters start at 0, so isDirty is false until
	 * setDirty runs.
	 */
	public TimeRecord() {
		_isTemplate = false;
		_isValid = true;
		_start = new LocalDateTime();
		_end = new LocalDateTime();
		_timeId = 123L;
		_isActive = true;
		_isDeleted = false;
		_completeDeleted = false;
		_manuallyCreated = false;
		_gab = false;
		_version = 0L;
		_dataVersionSinceLastSync = 0L;
		_previousVersionId = 0L;
		_missingData = false;
	}

	/**
	 * Returns the argument itself; no new object is made, so changes to the result affect the
	 * caller's instance.
	 */
	public static TimeRecord fromTimeRecord(TimeRecord tr) {
		return tr;
	}

	/**
	 * Builds the full change log: this record's own entry first, then each history entry, each
	 * followed by a blank line. Entries whose getLatestChanges yields null are left out. With an
	 * empty history the result is just the own entry, or an empty string.
	 */
	private String getCompleteFromatedChangeString(ITimeRecord timeRecord, Context context) {
		List<ITimeRecord> historyEntries = timeRecord.getHistory();

		StringBuilder sb = new StringBuilder();

		String ownEntry = timeRecord.getLatestChanges(context);

		if (ownEntry != null) {
			sb.append(ownEntry).append("\n\n");
		}

		// Collections.sort reorders the list in place, so the list held in History and returned by
		// getHistory is left sorted by RecordDateComparator.
		Collections.sort(historyEntries, new RecordDateComparator());
		for (ITimeRecord entry : historyEntries) {
			// A history entry is listed only when both it and this record have a create date.
			if (entry.getCreateDate() != null && timeRecord.getCreateDate() != null) {

				String entryString = entry.getLatestChanges(context);
				if (entryString != null) {
					sb.append(entryString).append("\n\n");
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Turns the _changes code string into "<long create date> <item>, <item> -> Note:
	 * <description>". Plain codes index R.array.change_array. For example, "2,7" (neither one a
	 * special code) gives changeStrings[2] + ", " + changeStrings[7]. A code beyond the array's
	 * length throws ArrayIndexOutOfBoundsException, which the NumberFormatException catch below
	 * does not handle.
	 */
	private String getFormatedChangeString(ITimeRecord timeRecord, Context context) {

		String[] changeStrings = context.getResources().getStringArray(R.array.change_array);
		String noteLabel = context.getString(R.string.Note) + ": ";
		String createdLabel = context.getString(R.string.created);

		try {
			// Null or empty codes give null. Callers cache the result in a field that is tested
			// for null, so this path runs again on every call.
			if (timeRecord.getChanges() == null || timeRecord.getChanges().equals("")) {
				return null;
			}
			StringBuilder sb = new StringBuilder();

			// Splitting on "," alone means "1, 2" yields " 2". Integer.parseInt rejects it, and
			// the catch returns null for the whole string.
			String[] codes = timeRecord.getChanges().split(",");
			for (int i = 0; i < codes.length; i++) {
				int changeCode = Integer.parseInt(codes[i]);

				// Skip the changed-after-24-hours and manually-created entries.
				if (changeCode == ChangeType.ChangedAfter24.getCode() ||
						changeCode == ChangeType.ManuallyCreated.getCode()) {
					continue;
				} else if (changeCode == ChangeType.CompletedAfter24.getCode()) {
					// The three "created" codes share one label. It is appended only once (the
					// builder is searched for it) and only when a create date exists. A skipped
					// code also skips the ", " separator, so the builder never ends in a doubled
					// separator.
					if (!sb.toString().contains(createdLabel)) {
						if (timeRecord.getCreateDate() != null) {
							sb.append(createdLabel);
						} else {
							continue;
						}
					} else {
						continue;
					}
				} else if (changeCode == ChangeType.BackdatedCreated.getCode() ||
						changeCode == ChangeType.ForeDatedCreated.getCode()) {
					// The backdated and foredated codes share the check above, so "created"
					// appears at most once whichever mix of these codes is present.
					if (!sb.toString().contains(createdLabel)) {
						if (timeRecord.getCreateDate() != null) {
							sb.append(createdLabel);
						} else {
							continue;
						}
					} else {
						continue;
					}

				} else {
					sb.append(changeStrings[changeCode]);
				}
				// Every item that was actually appended is followed by ", ", so exactly two
				// trailing characters are stripped afterwards.
				sb.append(", ");
			}

			// When every code was skipped the builder is empty. Returning here avoids
			// setLength(-2), which would throw.
			if (sb.length() == 0) {
				return null;
			}

			// Delete the last ", "
			sb.setLength(sb.length() - 2);


			StringBuilder formatedChangeString = new StringBuilder();
			LocalDateTime createDate = timeRecord.getCreateDate();
			if (createDate != null) {
				// The date prefix is added only when the create date is set; otherwise the text
				// starts directly with the change items.
				formatedChangeString.append(DateFormats.formatLongDateTime(createDate)).append(" ");
			}
			formatedChangeString.append(sb);

			if (timeRecord.getChangeDescription() != null && !timeRecord.getChangeDescription().equals("")) {
				formatedChangeString.append(" -> ").append(noteLabel).append(timeRecord.getChangeDescription());
			}

			return formatedChangeString.toString();
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Persisted, but isTemplate() decides from _timeId and never reads this field.
	 */
	@DatabaseField
	public Boolean _isTemplate = false;

	/**
	 * Returns true when getChangeList finds no tracked difference. It reports equality of the
	 * tracked fields, not an ordering.
	 */
	@Override
	public boolean compareTo(TimeRecord timeRecord) {
		boolean unchanged = getChangeList(timeRecord).isEmpty();
		return unchanged;
	}

	/**
	 * Copies the float mileage columns into the integer columns the getters read. Float.intValue
	 * truncates toward zero, so 12.9f becomes 12. A null float leaves the matching integer
	 * unchanged.
	 */
	public void convertDistanceAndMileageFloatsToInts() {
		if (_kmStart != null)
			_mileageStart = _kmStart.intValue();
		if (_kmStop != null)
			_mileageStop = _kmStop.intValue();
		if (_distance != null)
			_distanceTraveled = _distance.intValue();

	}

	@Override
	public Car2 getCar() {
		return _carObject;
	}

	@Override
	public Long getCarId() {
		return _carId;
	}

	@Override
	public IJob getCategory() {
		return _category;
	}

	@Override
	public Long getCategoryId() {
		return _categoryId;
	}

	/**
	 * The change date is stored in the _completedDate column.
	 */
	@Override
	public LocalDateTime getChangeDate() {
		return _completedDate;
	}

	@Override
	public String getChangeDescription() {
		return _changeDescirption;
	}

	/**
	 * Treats this record as the newer state and the argument as the older one. Each field is
	 * checked with ChangeDetector.objectsDiffer, and the list follows the order of the checks.
	 * Deleted is reported when this record is deleted and the other is not; Restored in the
	 * reverse case. Neither is reported if either flag is null.
	 */
	@Override
	public List<ChangeType> getChangeList(TimeRecord timeRecord) {
		List<ChangeType> changeList = new ArrayList<>();

		if (ChangeDetector.objectsDiffer(this.getStart(), timeRecord.getStart())) {
			changeList.add(ChangeType.TimeStart);
		}

		if (ChangeDetector.objectsDiffer(this.getEnd(), timeRecord.getEnd())) {
			changeList.add(ChangeType.TimeEnd);
		}

		if (ChangeDetector.objectsDiffer(this.getDescription(), timeRecord.getDescription())) {
			changeList.add(ChangeType.Description);
		}

		if (ChangeDetector.objectsDiffer(this.getStartAdress(), timeRecord.getStartAdress())) {
			changeList.add(ChangeType.AddressStart);
		}

		if (ChangeDetector.objectsDiffer(this.getDestinationAdress(), timeRecord.getDestinationAdress())) {
			changeList.add(ChangeType.AddressEnd);
		}

		if (ChangeDetector.objectsDiffer(this.getDistance(), timeRecord.getDistance())) {
			changeList.add(ChangeType.Distance);
		}

		if (ChangeDetector.objectsDiffer(this.getKmStart(), timeRecord.getKmStart())) {
			changeList.add(ChangeType.KmStart);
		}

		if (ChangeDetector.objectsDiffer(this.getKmStop(), timeRecord.getKmStop())) {
			changeList.add(ChangeType.KmStop);
		}

		if (ChangeDetector.objectsDiffer(this.getCarId(), timeRecord.getCarId())) {
			changeList.add(ChangeType.Car);
		}

		if (ChangeDetector.objectsDiffer(this.getUserId(), timeRecord.getUserId())) {
			changeList.add(ChangeType.User);
		}

		if (ChangeDetector.objectsDiffer(this.getCategoryId(), timeRecord.getCategoryId())) {
			changeList.add(ChangeType.Category);
		}

		if (ChangeDetector.objectsDiffer(this.getJourneyId(), timeRecord.getJourneyId())) {
			changeList.add(ChangeType.Journey);
		}

		if (ChangeDetector.objectsDiffer(this.getRecordType(), timeRecord.getRecordType())) {
			changeList.add(ChangeType.RecordType);
		}


		if (this.getIsDeleted() != null && timeRecord.getIsDeleted() != null) {
			if (this.getIsDeleted() && !timeRecord.getIsDeleted()) {
				changeList.add(ChangeType.Deleted);
			}
			if (!this.getIsDeleted() && timeRecord.getIsDeleted()) {
				changeList.add(ChangeType.Restored);
			}
		}

		return changeList;
	}

	/**
	 * Checks the same fields as getChangeList, except that times, strings and mileage values go
	 * through ChangeDetector's dedicated comparisons. Deletion state is not compared, so Deleted
	 * and Restored never appear here.
	 */
	public List<ChangeType> getChangeListWithTolerance(TimeRecord otherRecord) {

		List<ChangeType> changeList = new ArrayList<>();

		if (ChangeDetector.dateTimesDiffer(this.getStart(), otherRecord.getStart())) {
			changeList.add(ChangeType.TimeStart);
		}

		if (ChangeDetector.dateTimesDiffer(this.getEnd(), otherRecord.getEnd())) {
			changeList.add(ChangeType.TimeEnd);
		}

		if (ChangeDetector.stringsDiffer(this.getDescription(), otherRecord.getDescription())) {
			changeList.add(ChangeType.Description);
		}

		if (ChangeDetector.stringsDiffer(this.getStartAdress(), otherRecord.getStartAdress())) {
			changeList.add(ChangeType.AddressStart);
		}

		if (ChangeDetector.stringsDiffer(this.getDestinationAdress(), otherRecord.getDestinationAdress())) {
			changeList.add(ChangeType.AddressEnd);
		}

		if (ChangeDetector.differsByAtLeast100(this.getDistance(), otherRecord.getDistance())) {
			changeList.add(ChangeType.Distance);
		}

		if (ChangeDetector.differsByAtLeast100(this.getKmStart(), otherRecord.getKmStart())) {
			changeList.add(ChangeType.KmStart);
		}

		if (ChangeDetector.differsByAtLeast100(this.getKmStop(), otherRecord.getKmStop())) {
			changeList.add(ChangeType.KmStop);
		}

		if (ChangeDetector.objectsDiffer(this.getCarId(), otherRecord.getCarId())) {
			changeList.add(ChangeType.Car);
		}

		if (ChangeDetector.objectsDiffer(this.getUserId(), otherRecord.getUserId())) {
			changeList.add(ChangeType.User);
		}

		if (ChangeDetector.objectsDiffer(this.getCategoryId(), otherRecord.getCategoryId())) {
			changeList.add(ChangeType.Category);
		}

		if (ChangeDetector.objectsDiffer(this.getJourneyId(), otherRecord.getJourneyId())) {
			changeList.add(ChangeType.Journey);
		}

		if (ChangeDetector.objectsDiffer(this.getRecordType(), otherRecord.getRecordType())) {
			changeList.add(ChangeType.RecordType);
		}

		return changeList;
	}

	/**
	 * True while less than 24 hours have passed since the first create date. Example: created
	 * 10:00; at 09:00 the next day, 10:00 + 24h is still after now, so true. At exactly 10:00
	 * isAfter is false, so false. With no create date the result is false.
	 */
	@Override
	public boolean getChangeWithoutHistory() {
		if (getFirstCreateDate() == null) {
			return false;
		}
		if (getFirstCreateDate().plusHours(24).isAfter(LocalDateTime.now()))
			return true;
		else
			return false;
	}

	@Override
	public boolean getChangeWithoutHistoryIncludingHistory() {
		return false;
	}

	@Override
	public String getChanges() {
		return _changes;
	}

	@Override
	public Boolean getCompleteDeleted() {
		// A null column value is reported as false.
		return _completeDeleted == null ? Boolean.FALSE : _completeDeleted;
	}

	/**
	 * The first call caches its result. Later calls reuse it regardless of the Context passed, and
	 * no setter in this class clears the cache. If the result was null, it is rebuilt on each
	 * call.
	 */
	@Override
	public String getCompleteHistoryChangeString(Context context) {
		if (_completeFormattedChangeString == null) {
			_completeFormattedChangeString = (getCompleteFromatedChangeString(this, context));
		}
		return _completeFormattedChangeString;
	}

	@Override
	public List<ChangeType> getChangeList() {
		return _lstChanges;
	}

	/**
	 * Returns _originalStopDate, a different column from getFirstCreateDate's _createdDate. This
	 * value feeds the backdated, foredated and outdated checks and the change-text timestamp.
	 */
	@Override
	public LocalDateTime getCreateDate() {
		return _originalStopDate;
	}

	@Override
	public Long getDataVersionSinceLastSync() {
		return _dataVersionSinceLastSync;
	}

	@Override
	public String getDescription() {
		return _descirption;
	}

	@Override
	public String getDestinationAdress() {
		return _destinationAdress;
	}

	@Override
	public Integer getDistance() {
		return _distanceTraveled;
	}

	@Override
	public Duration getDuration() {

		// Returns null when either end is missing or the record is marked as a gap. Otherwise the
		// duration comes from DurationUtils.
		if (_start != null && _end != null && !getIsGab()) {
			return DurationUtils.durationBetween(_start, _end);
		}
		return null;
	}

	@Override
	public LocalDateTime getEnd() {
		return _end;
	}

	@Override
	public LocalDateTime getFirstCreateDate() {
		return _createdDate;
	}

	@Override
	public byte[] getHash() {
		return _timeHash;
	}

	/**
	 * Only start, end, description, kmStart, kmStop, distance and the record type code go into the
	 * hashed text. Car, user, addresses and ids do not. A null value leaves its label empty,
	 * except a null description, which the string concatenation writes as "null".
	 */
	@Override
	public String getHashString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Start: ");
		if (getStart() != null) {
			// Reading the local fields as UTC gives millis that do not depend on the device's time
			// zone, so equal records hash the same everywhere.
			sb.append(getStart().toDateTime(DateTimeZone.UTC).getMillis());
		}
		sb.append("End: ");
		if (getEnd() != null) {
			sb.append(getEnd().toDateTime(DateTimeZone.UTC).getMillis());
		}
		sb.append("Description: " + _descirption).append(" ");
		sb.append("KmStart: ");
		if (getKmStart() != null) {
			sb.append(getKmStart());
		}
		sb.append(" KmStop: ");
		if (getKmStop() != null) {
			sb.append(getKmStop());
		}
		sb.append(" ");
		sb.append(" Distance: ");
		if (getDistance() != null) {
			sb.append(getDistance());
		}
		sb.append(" ");
		sb.append(" Type: ");
		if (getRecordType() != null) {
			sb.append(getRecordType().getCode());
		}

		return sb.toString();
	}

	@Override
	public List<ITimeRecord> getHistory() {
		// Returns the live list, not a copy. getCompleteHistoryChangeString sorts it in place.
		return History;
	}

	public Long getId() {
		return _timeId;
	}

	@Override
	public Boolean getIsActive() {
		return _isActive;
	}

	@Override
	public Boolean getIsDeleted() {
		return _isDeleted;
	}

	@Override
	public Boolean getIsGab() {
		// A null gap flag is read as false, which getDuration relies on.
		return _gab == null ? Boolean.FALSE : _gab;
	}

	@Override
	public Schedule getJourney() {
		return _journey;
	}

	@Override
	public Long getJourneyId() {
		return _journeyId;
	}

	@Override
	public Integer getKmStart() {
		return _mileageStart;
	}

	@Override
	public Integer getKmStop() {
		return _mileageStop;
	}

	@Override
	public String getLatestChanges(Context context) {
		if (_ownFormattedChanges == null) {
			_ownFormattedChanges = getFormatedChangeString(this, context);
		}
		return _ownFormattedChanges;
	}

	@Override
	public boolean getManuallyCreated() {
		return _manuallyCreated == null ? false : _manuallyCreated;
	}

	@Override
	public List<OdbLog> getObdData() {
		return ObdData;
	}

	@Override
	public List<TripPause> getPauses() {
		return Pauses;
	}

	@Override
	public ITimeRecord getPreviousVersion() {
		return _previousVersion;
	}

	@Override
	public Long getPreviousVersionId() {
		return _previousVersionId;
	}

	@Override
	public Long getPrimeKey() {
		return _primKey;
	}

	@Override
	public RecordType getRecordType() {
		if (_recordType == null) {
			return null;
		}
		// The stored integer is mapped back through RecordType.fromInteger. A null column gives
		// null without calling it.
		RecordType type = RecordType.fromInteger(_recordType);
		return type;
	}

	@Override
	public Long getReferenceId() {
		return _referenceId;
	}

	@Override
	public Long getRemoteId() {
		return _remoteId;
	}

	@Override
	public Boolean getReviewedByUser() {
		// An unset column counts as reviewed.
		return _reviewedByUser == null ? Boolean.TRUE : _reviewedByUser;
	}

	@Override
	public LocalDateTime getStart() {
		return _start;
	}

	@Override
	public String getStartAdress() {
		return _startAdress;
	}

	@Override
	public Boolean getStartedAutomatically() {
		return _createdAutomatically;
	}

	@Override
	public CarSummary getUser() {
		return _user;
	}

	@Override
	public Long getUserId() {
		return _userId;
	}

	@Override
	public Long getVersion() {
		return _version;
	}

	@Override
	public boolean getWarning() {
		// True when any of start mileage, stop mileage, distance or record type is missing, or
		// when the record type is None.
		if (_mileageStart == null || _mileageStop == null || _distanceTraveled == null || _recordType == null || _recordType.equals(RecordType.None.getCode())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public List<TimeWay> getWayPoints() {
		return WayPoints;
	}


	@Override
	public boolean isBackdated() {

		// True when the start or the end lies more than 24 hours before the create date. Example:
		// created 20:00; start 18:00 the previous day is 26 hours earlier, so true. An end only 23
		// hours earlier alone gives false. Missing data gives false.
		if (this._start == null || this._end == null || _originalStopDate == null) {
			return false;
		}

		// All three times are read in the same zone (UTC), so each difference is the plain
		// wall-clock difference and no daylight-saving shift applies.
		DateTime createdDate = _originalStopDate.toDateTime(DateTimeZone.UTC);
		DateTime start = getStart().toDateTime(DateTimeZone.UTC);
		DateTime end = getEnd().toDateTime(DateTimeZone.UTC);

		Duration startDiff = new Duration(start, createdDate);
		Duration endDiff = new Duration(end, createdDate);

		boolean startIsBackdated = startDiff.getMillis() > TwentyFourHours;
		boolean EndIsBackdated = endDiff.getMillis() > TwentyFourHours;

		return startIsBackdated || EndIsBackdated;
	}

	@Override
	public boolean isDirty() {
		// Dirty means the local version is ahead of the last synced version. If either value is
		// null the result is false.
		return (getVersion() != null && getDataVersionSinceLastSync() != null && getVersion() > getDataVersionSinceLastSync());
	}

	@Override
	public boolean isForedated() {
		// True when the start or the end lies more than one hour after the create date. A negative
		// difference means the time is later than the create date. Example: created 12:00, end
		// 13:30 gives -90 minutes, so true; an end at 12:45 gives false.
		if (this._start == null || this._end == null || _originalStopDate == null) {
			return false;
		}

		DateTime createdDate = _originalStopDate.toDateTime(DateTimeZone.UTC);
		DateTime start = getStart().toDateTime(DateTimeZone.UTC);
		DateTime end = getEnd().toDateTime(DateTimeZone.UTC);

		Duration startDiff = new Duration(start, createdDate);
		Duration endDiff = new Duration(end, createdDate);

		boolean startIsBackdated = Math.abs(startDiff.getMillis()) > OneHoursDelta && startDiff.getMillis() < 0;
		boolean EndIsBackdated = Math.abs(endDiff.getMillis()) > OneHoursDelta && endDiff.getMillis() < 0;

		return startIsBackdated || EndIsBackdated;
	}

	@Override
	public boolean isOutdated() {
		// True once more than 24 hours have passed since the create date, measured against the
		// current local time. A null create date gives false.
		if (_originalStopDate == null) {
			return false;
		} else {
			DateTime end = _originalStopDate.toDateTime(DateTimeZone.UTC);
			DateTime now = LocalDateTime.now().toDateTime(DateTimeZone.UTC);
			Duration diff = new Duration(end, now);
			if (diff.getMillis() > TwentyFourHours) {
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	public Boolean isTemplate() {
		// Only a null _timeId counts as a template. The constructor sets it to 123L, so a record
		// becomes a template only through setId(null).
		if (_timeId == null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void isValid(boolean valid) {
		_isValid = valid;
	}

	@Override
	public void setCar(Car2 car) {
		_carObject = car;
	}

	@Override
	public void setCarId(Long carId) {
		_carId = carId;
	}

	@Override
	public void setCategory(IJob category) {
		_category = category;
	}

	@Override
	public void setCategoryId(Long categoryId) {
		_categoryId = categoryId;
	}

	@Override
	public void setChangeDate(LocalDateTime changeDate) {
		_completedDate = changeDate;
	}

	@Override
	public void setChangeDescription(String changeDescription) {
		_changeDescirption = changeDescription;
	}

	public void setChangeList(List<ChangeType> lstChanges) {
		_lstChanges = lstChanges;
	}

	public void setChangeWithoutHistoryIncludingHistory(boolean change) {
		_changeWithoutHistoryIncludingParent = change;
	}

	@Override
	public void setChanges(String changes) {
		_changes = changes;
	}

	@Override
	public void setCompleteDeleted(Boolean completeDeleted) {
		this._completeDeleted = completeDeleted;

	}

	@Override
	public void setCreateDate(LocalDateTime createDate) {
		_originalStopDate = createDate;
	}

	@Override
	public void setDataVersionSinceLastSync(Long dataVersionSinceLastSync) {
		_dataVersionSinceLastSync = dataVersionSinceLastSync;
	}

	@Override
	public void setDescription(String description) {
		_descirption = description;
	}

	@Override
	public void setDestinationAdress(String destinationAdress) {
		_destinationAdress = destinationAdress;
	}

	@Override
	public void setDirty() {
		// Raises the version at most one step past the last synced version. Examples: version 3
		// with synced 2 gives 3 >= 3, so no change. Version 2 with synced 2 becomes 3. Repeated
		// calls between syncs therefore do not keep increasing it.
		Long newVersionNumber;
		if (getVersion() != null && getDataVersionSinceLastSync() != null) {
			if (getVersion() >= (getDataVersionSinceLastSync() + 1)) {
				// We already have a higher version number, so do not increase it further.
				return;
			} else {
				newVersionNumber = getDataVersionSinceLastSync() + 1;
			}

		} else {
			// If either counter is null, both are restarted: synced becomes 0 and version becomes
			// 1, so isDirty then returns true.
			setDataVersionSinceLastSync(0L);
			newVersionNumber = 1L;
		}

		setVersion(newVersionNumber);

	}

	@Override
	public void setDistance(Integer distance) {
		_distanceTraveled = distance;
	}

	@Override
	public void setEnd(LocalDateTime End) {
		_end = End;
	}

	@Override
	public void setFirstCreateDate(LocalDateTime createdDate) {
		_createdDate = createdDate;
	}

	@Override
	public void setHash(byte[] timeHash) {
		_timeHash = timeHash;
	}

	@Override
	public void setHistory(List<ITimeRecord> history) {
		History = history;
	}

	@Override
	public void setId(Long id) {
		_timeId = id;
	}

	@Override
	public void setIsActive(Boolean active) {
		_isActive = active;
	}

	@Override
	public void setIsDeleted(Boolean isDeleted) {
		_isDeleted = isDeleted;
	}

	@Override
	public void setIsGab(Boolean gab) {
		_gab = gab;
	}

	@Override
	public void setJourney(Schedule journey) {
		_journey = journey;
	}

	@Override
	public void setJourneyId(Long journeyId) {
		_journeyId = journeyId;
	}

	@Override
	public void setKmStop(Integer kmStop) {
		_mileageStop = kmStop;
	}

	@Override
	public void setManuallyCreated(boolean manuallyCreated) {
		this._manuallyCreated = manuallyCreated;
	}

	@Override
	public void setObdData(List<OdbLog> obdLog) {
		// Logs a breadcrumb through CrashHandler before storing the list.
		CrashHandler.log("TimeRecord.setObdData");
		ObdData = obdLog;
	}

	@Override
	public void setPauses(List<TripPause> pauses) {
		Pauses = pauses;

	}

	@Override
	public void setPresiousVersion(ITimeRecord previousVersion) {
		_previousVersion = previousVersion;
	}

	@Override
	public void setPresiousVersionId(Long previousVersionId) {
		_previousVersionId = previousVersionId;
	}

	@Override
	public void setPrimeKey(Long primaryKey) {
		_primKey = primaryKey;
	}

	@Override
	public void setRecordType(RecordType recordType) {
		// Stores the enum's integer code; null clears the column.
		_recordType = (recordType != null) ? recordType.getCode() : null;
	}

	@Override
	public void setReferenceId(Long referenceId) {
		_referenceId = referenceId;
	}

	@Override
	public void setRemoteId(Long remoteId) {
		_remoteId = remoteId;
	}

	@Override
	public void setReviewedByUser(Boolean reviewedByUser) {
		_reviewedByUser = reviewedByUser;
	}

	@Override
	public void setStart(LocalDateTime start) {
		_start = start;
	}

	@Override
	public void setStartAdress(String startAdress) {
		_startAdress = startAdress;
	}

	@Override
	public void setStartedAutomatically(Boolean automatic) {
		_createdAutomatically = automatic;
	}

	@Override
	public void setUser(CarSummary user) {
		_user = user;
	}

	@Override
	public void setUserId(Long userId) {
		_userId = userId;
	}

	@Override
	public void setVersion(Long version) {
		_version = version;
	}

	@Override
	public void setWayPoints(List<TimeWay> wayPoints) {
		WayPoints = wayPoints;
	}

	@Override
	public void setkmStart(Integer kmStart) {
		_mileageStart = kmStart;
	}

	@Override
	public String toString() {
		// Builds debug text with the raw local times, unlike the UTC millis in getHashString. It
		// also includes the derived isTemplate value rather than the _isTemplate column.
		StringBuilder sb = new StringBuilder();
		sb.append("_primKey: ");
		if (_primKey != null) {
			sb.append(_primKey);
		}
		sb.append("_referenceId: ");
		if (_referenceId != null) {
			sb.append(_referenceId);
		}
		sb.append("_previousVersionId: ");
		if (_previousVersionId != null) {
			sb.append(_previousVersionId);
		}
		sb.append("Active: ");
		if (_isActive != null) {
			sb.append(_isActive);
		}
		sb.append("_timeId: ");
		if (_timeId != null) {
			sb.append(_timeId);
		}
		sb.append("IsTemplate: ");
		sb.append(isTemplate());
		sb.append("\n");
		sb.append(" CarId: ");
		if (getCarId() != null) {
			sb.append(getCarId());
		}
		sb.append("\n");
		sb.append("Start: ");
		if (getStart() != null) {
			sb.append(getStart().toString());
		}
		sb.append("End: ");
		if (getEnd() != null) {
			sb.append(getEnd().toString());
		}
		sb.append("Description: " + _descirption).append("\n");
		sb.append("KmStart: ");
		if (getKmStart() != null) {
			sb.append(getKmStart());
		}
		sb.append(" KmStop: ");
		if (getKmStop() != null) {
			sb.append(getKmStop());
		}
		sb.append("\n");
		sb.append(" Distance: ");
		if (getDistance() != null) {
			sb.append(getDistance());
		}

		return sb.toString();
	}

	/**
	 * ORMLite assigns this key on insert.
	 */
	@DatabaseField(generatedId = true)
	public Long _primKey;

	@DatabaseField
	public Long _referenceId;

	/**
	 * Local edit counter raised by setDirty and compared with _dataVersionSinceLastSync in
	 * isDirty.
	 */
	@DatabaseField
	private Long _version;

	@DatabaseField
	private Long _dataVersionSinceLastSync;

	@DatabaseField
	private Long _previousVersionId;

	@DatabaseField
	private Boolean _isActive;

	/**
	 * First creation time, used for the 24-hour window in getChangeWithoutHistory.
	 */
	@DatabaseField(persisterClass = MyDatePersister.class)
	private LocalDateTime _createdDate;

	@DatabaseField
	private Long _timeId;

	@DatabaseField
	private Boolean _isDeleted;

	@DatabaseField
	private Boolean _completeDeleted;

	@DatabaseField
	private Boolean _manuallyCreated;

	@DatabaseField(persisterClass = MyDatePersister.class)
	private LocalDateTime _originalStopDate;

	@DatabaseField
	public Boolean _createdAutomatically = false;

	@DatabaseField
	private Long _carId;

	@DatabaseField
	private Integer _mileageStart;

	@DatabaseField
	private Integer _mileageStop;

	@DatabaseField
	private Integer _distanceTraveled;

	/**
	 * Float mileage columns are read only by convertDistanceAndMileageFloatsToInts. The getters
	 * and setters use the integer columns.
	 */
	@DatabaseField
	private Float _kmStart;

	@DatabaseField
	private Float _kmStop;

	@DatabaseField
	public Float _distance;

	@DatabaseField
	private Long _userId;

	@DatabaseField
	private Long _journeyId;

	@DatabaseField(persisterClass = MyDatePersister.class)
	private LocalDateTime _start;

	@DatabaseField(persisterClass = MyDatePersister.class)
	private LocalDateTime _end;

	@DatabaseField
	private String _descirption;

	@DatabaseField
	private String _startAdress;

	@DatabaseField
	private String _destinationAdress;

	@DatabaseField
	private Boolean _gab;

	@DatabaseField
	private Integer _recordType;

	/**
	 * Stored MD5 digest, set by generateHash or setHash.
	 */
	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	private byte[] _timeHash;

	@DatabaseField
	private Long _categoryId;

	@DatabaseField
	private Long _remoteId;

	@DatabaseField(persisterClass = MyDatePersister.class)
	private LocalDateTime _completedDate;

	@DatabaseField
	private String _changeDescirption;

	@DatabaseField
	private Boolean _reviewedByUser = true;

	@DatabaseField
	private Boolean _missingData;

	@DatabaseField
	public boolean _isValid;

	/**
	 * The fields below are not ORMLite columns and are filled by setters. The lists start empty
	 * rather than null, so sorting or iterating them works on a fresh record.
	 */
	IJob _category;

	private List<ITimeRecord> History = new ArrayList<>();

	CarSummary _user = null;

	List<TimeWay> WayPoints = new ArrayList<>();

	List<OdbLog> ObdData = new ArrayList<>();

	List<ChangeType> _lstChanges = new ArrayList<>();

	private List<TripPause> Pauses = new ArrayList<>();

	/**
	 * Caches for getCompleteHistoryChangeString and getLatestChanges; null means not yet built.
	 */
	private String _completeFormattedChangeString = null;
	private String _ownFormattedChanges = null;
	Schedule _journey;
	Car2 _carObject;

	private ITimeRecord _previousVersion = null;

	private boolean _changeWithoutHistory;
	/**
	 * Thresholds in milliseconds: 3600000 = 60 × 60 × 1000 (one hour), and 86400000 = 24 × 3600000
	 * (24 hours).
	 */
	public static int OneHoursDelta = 3600000;
	public static int TwentyFourHours = 86400000;
	boolean _changeWithoutHistoryIncludingParent;
}
