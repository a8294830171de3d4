package app.trips;

import java.lang.reflect.Type;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public class LocalDateTimeAdapter implements y2.i_2, y2.q_2 {
    @Override
    public LocalDateTime a(y2.j_2 json, Type typeOfT, y2.h_2 context) {
        String asString = json.d();
        // Empty text stands for null, as serialize writes it; any other text must be epoch millis
        // or parseLong throws.
        if(asString.length() == 0)
            return null;
        Long millis = Long.parseLong(asString);
        DateTime dateTime = new DateTime(millis, DateTimeZone.UTC);
        return dateTime.toLocalDateTime();
    }

    @Override
    public y2.j_2 b(Object src, Type typeOfSrc, y2.p_2 context) {
        return serialize((LocalDateTime) src, typeOfSrc, context);
    }

    public y2.j_2 serialize(LocalDateTime src, Type typeOfSrc, y2.p_2 context) {
        // Both sides use UTC, so the wall-clock fields round-trip whatever the device zone.
        String millis = src == null ? "" : new Long( src.toDateTime(DateTimeZone.UTC).getMillis()).toString();
        return new y2.o_2(millis);
    }
}
