/*
 * Maps the two trip-category directions to stored integer codes; fromInteger reverses getCode and
 * treats any unknown code as Arrival.
 */
package com.dravavik.logbook.entities.enums;

public enum CategoryDirection {
	Departure(0), Arrival(1);

	public static CategoryDirection fromInteger(final int value) {
		switch (value) {
		case 0:
			return CategoryDirection.Departure;

		case 1:
			return CategoryDirection.Arrival;

		}

		return CategoryDirection.Arrival;
	}

	private int code;

	private CategoryDirection(final int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
