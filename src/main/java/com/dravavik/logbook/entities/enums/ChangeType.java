/*
 * Lists the kinds of change made to a record, each with a fixed integer code used for storage, and
 * converts codes back with fromInteger.
 */
package com.dravavik.logbook.entities.enums;

public enum ChangeType {
	None(0), TimeStart(1), TimeEnd(2), Description(3), KmStart(4), KmStop(5), Distance(6), AddressStart(7), AddressEnd(8), Car(9), RecordType(10), ManuallyCreated(
			11), InitialStartChanged(12), InitialEndChanged(13), AutomaticFilledGab(14), BackdatedCreated(15), ForeDatedCreated(16), ChangedAfter24(17), Category(18), User(
			19), CompletedAfter24(20), Journey(21), Deleted(22), Restored(23);

	/**
	 * Each code from 0 to 23 returns the constant declared with that code, so 22 gives Deleted;
	 * any other value, such as 24 or -1, falls back to None. A new constant needs both a
	 * constructor code and a matching case here, or its code will read back as None.
	 */
	public static ChangeType fromInteger(final int value) {
		switch (value) {
		case 0:
			return ChangeType.None;
		case 1:
			return ChangeType.TimeStart;
		case 2:
			return ChangeType.TimeEnd;           
		case 3:
			return ChangeType.Description;
		case 4:
			return ChangeType.KmStart;
		case 5:
			return ChangeType.KmStop;
		case 6:
			return ChangeType.Distance;
		case 7:
			return ChangeType.AddressStart;
		case 8:
			return ChangeType.AddressEnd;
		case 9:
			return ChangeType.Car;
		case 10:
			return ChangeType.RecordType;
		case 11:
			return ChangeType.ManuallyCreated;
		case 12:
			return ChangeType.InitialStartChanged;
		case 13:
			return ChangeType.InitialEndChanged;
		case 14:
			return ChangeType.AutomaticFilledGab;
		case 15:
			return ChangeType.BackdatedCreated;
		case 16:
			return ChangeType.ForeDatedCreated;
		case 17:
			return ChangeType.ChangedAfter24;
		case 18:
			return ChangeType.Category;
		case 19:
			return ChangeType.User;
		case 20:
			return ChangeType.CompletedAfter24;
		case 21:
			return ChangeType.Journey;
		case 22:
			return ChangeType.Deleted;
		case 23:
			return ChangeType.Restored;
		default:
			return ChangeType.None;

		}
	}

	private int code;

	private ChangeType(final int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
