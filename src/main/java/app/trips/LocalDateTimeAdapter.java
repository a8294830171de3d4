/*
 * Gson adapter that writes a LocalDateTime as a JSON string of epoch milliseconds, treating its
 * fields as UTC, and reads such strings back the same way, so values round-trip to the
 * millisecond. A null value is written as an empty string, which reads back as null.
 */
package app.trips;

import java.lang.reflect.Type;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public class LocalDateTimeAdapter implements com.google.gson.JsonDeserializer, com.google.gson.JsonSerializer {
    @Override
    public LocalDateTime deserialize(com.google.gson.JsonElement json, Type typeOfT, com.google.gson.JsonDeserializationContext context) {
        String asString = json.getAsString();
        if(asString.length() == 0)
            return null;
        // Any other non-numeric text makes parseLong throw NumberFormatException.
        Long millis = Long.parseLong(asString);
        DateTime dateTime = new DateTime(millis, DateTimeZone.UTC);
        return dateTime.toLocalDateTime();
    }

    @Override
    public com.google.gson.JsonElement serialize(Object src, Type typeOfSrc, com.google.gson.JsonSerializationContext context) {
        // The raw interface hands over Object, so this casts and delegates to the typed overload.
        return serialize((LocalDateTime) src, typeOfSrc, context);
    }

    public com.google.gson.JsonElement serialize(LocalDateTime src, Type typeOfSrc, com.google.gson.JsonSerializationContext context) {
        String millis = src == null ? "" : new Long( src.toDateTime(DateTimeZone.UTC).getMillis()).toString();
        return new com.google.gson.JsonPrimitive(millis);
    }
}
