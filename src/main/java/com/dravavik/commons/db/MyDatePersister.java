/*
 * Stores Joda LocalDateTime fields in ORMLite as LONG columns holding epoch milliseconds, reading
 * the wall-clock fields as if they were UTC. javaToSqlArg writes the value and sqlArgToJava turns
 * it back, both pinned to UTC, so the stored fields come back unchanged whatever the device time
 * zone is.
 */
package com.dravavik.commons.db;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public class MyDatePersister extends BaseDataType{
		

	/**
	 * One shared instance; the constructor is private, so callers reach it only through
	 * getSingleton.
	 */
	private final static MyDatePersister instance = new MyDatePersister();

	private MyDatePersister() {
		super(SqlType.LONG, new Class[] { LocalDateTime.class });
	}

	public static MyDatePersister getSingleton() {
		return instance;
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) {

		if(javaObject == null) return null;
        LocalDateTime dateTime = (LocalDateTime) javaObject;
		// A value one hour later is stored 3,600,000 larger; null stays null.
		return (dateTime.toDateTime(DateTimeZone.UTC)).getMillis();
	}

	@Override
	public Object parseDefaultString(FieldType fieldType, String defaultStr) {
		// Default strings must be plain decimal milliseconds; anything else throws
		// NumberFormatException.
		return Long.parseLong(defaultStr);
	}
	
	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
		Long sqlDate = (Long) sqlArg;

        if(sqlDate == null) return null;

        // The zone is fixed to UTC before withMillis, so toLocalDateTime yields the same fields
        // that javaToSqlArg wrote.
        DateTime dateTime = new DateTime(DateTimeZone.UTC);
        return (dateTime.withMillis(sqlDate)).toLocalDateTime();
	}

	@Override
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws java.sql.SQLException {
		return results.getLong(columnPos);
	}

}
