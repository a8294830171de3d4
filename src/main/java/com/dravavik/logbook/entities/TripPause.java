/*
 * Stores a pause within a time record as an ORMLite row: start and end times, a mileage reading,
 * an address, a description and sync fields. Several accessors use names that differ from their
 * fields. getKmStart and setkmStart read and write _mileage, and getStartAdress and setStartAdress
 * use _adress.
 */
package com.dravavik.logbook.entities;

import com.j256.ormlite.field.DatabaseField;
import com.dravavik.commons.db.MyDatePersister;

import org.joda.time.LocalDateTime;

public class TripPause {

	public TripPause() {
	}

	@DatabaseField
	private String _adress;

	@DatabaseField
	private Integer _mileage;
	@DatabaseField
	private String _descirption;

	@DatabaseField
	private Boolean _isDeleted = false;


	/**
	 * Initialized to the current local time when the object is built, as is _start, so a new pause
	 * has start and end at almost the same moment until they are set; both are stored through
	 * MyDatePersister.
	 */
	@DatabaseField(persisterClass = MyDatePersister.class)
	private LocalDateTime _end = new LocalDateTime();
	@DatabaseField(generatedId = true)
	private Long _primKey;
	@DatabaseField
	private Long _remoteId;

	@DatabaseField(persisterClass = MyDatePersister.class)
	private LocalDateTime _start = new LocalDateTime();
	@DatabaseField
	private Long _timeRecordId;
	/**
	 * Both sync counters start at zero on a new pause.
	 */
	@DatabaseField
	public Long _version = (long) 0;
	@DatabaseField
	public Long _dataVersionSinceLastSync = (long) 0;

	public String getDescirption() {
		return _descirption;
	}

	public LocalDateTime getEnd() {
		return _end;
	}

	public Boolean getIsDeleted() {
		return _isDeleted;
	}

	public Integer getKmStart() {
		return _mileage;
	}

	public Long getPrimeKey() {
		return _primKey;
	}

	public LocalDateTime getStart() {
		return _start;
	}

	public String getStartAdress() {
		return _adress;
	}

	public Long getTimeRecordId() {
		return _timeRecordId;
	}

	public void setDescirption(final String descirption) {
		this._descirption = descirption;

	}

	public void setEnd(final LocalDateTime time) {
		this._end = time;

	}

	public void setIsDeleted(final Boolean isDeleted) {
		this._isDeleted = isDeleted;

	}

	public void setPrimKey(final Long primKey) {
		this._primKey = primKey;

	}

	public void setStart(final LocalDateTime time) {
		this._start = time;

	}

	public void setStartAdress(final String startAdress) {
		this._adress = startAdress;

	}

	public void setTimeRecordId(final Long timeRecordId) {
		this._timeRecordId = timeRecordId;

	}

	public void setkmStart(final Integer kmStart) {
		this._mileage = kmStart;

	}

	@Override
	public String toString() {
		final StringBuilder returnValue = new StringBuilder();
		returnValue.append("_primKey: ");
		if (_primKey != null) {
			returnValue.append(_primKey);
		}
		returnValue.append("\n");
		returnValue.append("Start: ");
		if (this.getStart() != null) {
			returnValue.append(this.getStart().toString());
		}
		returnValue.append("End: ");
		if (this.getEnd() != null) {
			returnValue.append(this.getEnd().toString());
		}
		returnValue.append("Description: " + _descirption);
		returnValue.append("\n");
		returnValue.append("TimeRecordId: ");
		if (this.getTimeRecordId() != null) {
			returnValue.append(this.getTimeRecordId());
		}
		return returnValue.toString();
	}

}
