package com.dravavik.logbook.entities.enums;

/**
 * Trip type. The code is stored in the database and is the position in R.array.trip_type_array.
 */
public enum RecordType {
	Bussiness(1), Private(0), ToOffice(2), FromOffice(3), None(-1);

	private final int code;

	RecordType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Returns the type with the given code; an unknown code gives None.
	 */
	public static RecordType fromInteger(final int value) {
		for (RecordType type : values()) {
			if (type.code == value)
				return type;
		}
		return None;
	}
}
