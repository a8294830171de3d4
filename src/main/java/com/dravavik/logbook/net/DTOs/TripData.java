/*
 * Carries one trip between the app and the network layer as flat public fields, and converts it to
 * and from a TimeRecord. convert(ITimeRecord) fills the fields from a record, turning dates into
 * day.month.year/hour:minute strings and the hash bytes into Base64 text. convert(TripData)
 * reverses each step to build a new TimeRecord. The two static date helpers define the string
 * format both directions rely on. Id, JourneyId, ReferenceId, DriverId, CategoryId, CarId,
 * PreviousVersionId, WayPoints, ObdData and NewerVersion are set by neither convert method.
 */
package com.dravavik.logbook.net.DTOs;

import android.util.Base64;

import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import org.joda.time.LocalDateTime;

public class TripData {
    public Long Id;

    public Long TripId;

    public long JourneyId;

    public Long ReferenceId;

    public long DriverId;

    public long CategoryId;

    public long CarId;

    public Boolean Active;

    public String StartTime;

    public String EndTime;

    public Integer MileageStart;

    public Integer MileageStop;

    public Integer Distance;

    public String Description;

    public Boolean ManuallyCreated;

    public Boolean Gab;

    public Long PreviousVersionId;

    public boolean Valid = true;

    public WayPointDataList WayPoints;
    public ObdLogDataList ObdData;

    public String Changes;
    public String DestinationAdress;
    public String DepartureAdress;

    public Boolean AutomaticallyCreated;

    public String Hash;

    public boolean IsDeleted;

    public Boolean CompleteDeleted;

    public String ChangeNote;

    /**
     * Private with no accessors here, so within this class only the two convert methods write and
     * read these three dates.
     */
    private String CreateDate;
    private String CompleteDate;
    private String FirstCreatedDate;

    public Long Version;

    /**
     * Holds RecordType.getCode() of the record, or -1 when it has no type; convert(TripData) turns
     * -1 back into null and leaves the type unset when this field is null.
     */
    public Integer RecordType_2;

    public TripData NewerVersion;

    private Boolean ReviewedByUser;


    /**
     * Active and ReviewedByUser start true, the other flags false, and both point lists start
     * empty rather than null; convert(ITimeRecord) then overwrites the flags with the record's
     * values.
     */
    public TripData() {
        Active = true;
        Valid = true;
        ManuallyCreated = false;
        Gab = false;
        AutomaticallyCreated = false;
        WayPoints = new WayPointDataList();
        ObdData = new ObdLogDataList();

        ReviewedByUser = true;
    }

    /**
     * Parses the layout written by convertToMyTimeFormat: the text before the slash is split on
     * dots into day, month and year, and the text after it on colons into hour, minute and an
     * optional second that defaults to 0; milliseconds are always 0. Null gives null, while text
     * without a slash, with too few parts or with non-numbers throws.
     */
    public static LocalDateTime convertStringToLocalDateTime(String dateTime) {
        if (dateTime == null) return null;

        String[] parts = dateTime.split("/");
        String[] datePart = parts[0].split("\\.");
        String[] timePart = parts[1].split(":");

        Integer secondOfMinute = 0;

        if (timePart.length == 3) {
            secondOfMinute = Integer.parseInt(timePart[2]);
        }

        LocalDateTime ldt = new LocalDateTime(
                Integer.parseInt(datePart[2]),
                Integer.parseInt(datePart[1]),
                Integer.parseInt(datePart[0]),
                Integer.parseInt(timePart[0]),
                Integer.parseInt(timePart[1]),
                secondOfMinute,
                0);
        return ldt;
    }

    /**
     * Writes numbers without zero padding and drops seconds, so hour 9 and minute 7 become "9:7"
     * after the slash, and a round trip through convertStringToLocalDateTime loses any seconds.
     * Null gives null.
     */
    public static String convertToMyTimeFormat(LocalDateTime localDateTime) {
        if (localDateTime == null) return null;

        return
                localDateTime.getDayOfMonth() + "." +
                        localDateTime.getMonthOfYear() + "." +
                        localDateTime.getYear() + "/" +
                        localDateTime.getHourOfDay() + ":" +
                        localDateTime.getMinuteOfHour();
    }

    public static TripData convert(ITimeRecord t) {
        TripData tripdata = new TripData();

        // The cast requires t to be a TimeRecord; any other ITimeRecord throws ClassCastException
        // here.
        tripdata.TripId = ((TimeRecord) t).getId();
        tripdata.Active = t.getIsActive();

        tripdata.StartTime = convertToMyTimeFormat(t.getStart());
        tripdata.EndTime = convertToMyTimeFormat(t.getEnd());
        tripdata.CreateDate = convertToMyTimeFormat(t.getCreateDate());
        tripdata.CompleteDate = convertToMyTimeFormat(t.getChangeDate());
        tripdata.FirstCreatedDate = convertToMyTimeFormat(t.getFirstCreateDate());


        tripdata.Description = t.getDescription();
        tripdata.MileageStart = t.getKmStart();
        tripdata.MileageStop = t.getKmStop();
        tripdata.Distance = t.getDistance();
        tripdata.DepartureAdress = t.getStartAdress();
        tripdata.DestinationAdress = t.getDestinationAdress();

        // A null hash stays null; Base64.DEFAULT output may contain line breaks, which the
        // matching DEFAULT decode in convert(TripData) accepts.
        if (t.getHash() != null)
            tripdata.Hash = Base64.encodeToString(t.getHash(), Base64.DEFAULT);

        tripdata.Changes = t.getChanges();
        tripdata.ChangeNote = t.getChangeDescription();

        tripdata.ManuallyCreated = t.getManuallyCreated();
        tripdata.AutomaticallyCreated = t.getStartedAutomatically();
        tripdata.Gab = t.getIsGab();
        tripdata.IsDeleted = t.getIsDeleted();
        tripdata.CompleteDeleted = t.getCompleteDeleted();

        tripdata.Version = t.getVersion();

        tripdata.RecordType_2 = t.getRecordType() != null ? t.getRecordType().getCode() : -1;

        tripdata.ReviewedByUser = t.getReviewedByUser();

        return tripdata;
    }

    public static TimeRecord convert(TripData tripdata) {
        TimeRecord ir = new TimeRecord();
        // A TripId of 0 is read as no id and stored as null; a null TripId leaves the new record's
        // id as TimeRecord starts it.
        if (tripdata.TripId != null) {
            if (tripdata.TripId.equals((long) 0)) {
                ir.setId(null);
            } else {
                ir.setId(tripdata.TripId);
            }
        }
        if (tripdata.RecordType_2 != null) {
            if (tripdata.RecordType_2.equals(-1)) {
                ir.setRecordType(null);
            } else {
                ir.setRecordType(RecordType.fromInteger(tripdata.RecordType_2));
            }
        }
        // Each date string must follow the convertToMyTimeFormat layout, or this conversion throws
        // before any record is returned.
        ir.setStart(convertStringToLocalDateTime(tripdata.StartTime));
        ir.setEnd(convertStringToLocalDateTime(tripdata.EndTime));
        ir.setCreateDate(convertStringToLocalDateTime(tripdata.CreateDate));
        ir.setChangeDate(convertStringToLocalDateTime(tripdata.CompleteDate));
        ir.setFirstCreateDate(convertStringToLocalDateTime(tripdata.FirstCreatedDate));
        ir.setDescription(tripdata.Description);
        ir.setkmStart(tripdata.MileageStart);
        ir.setKmStop(tripdata.MileageStop);
        ir.setDistance(tripdata.Distance);
        ir.setStartAdress(tripdata.DepartureAdress);
        ir.setDestinationAdress(tripdata.DestinationAdress);
        ir.setIsActive(tripdata.Active);
        ir.setManuallyCreated(tripdata.ManuallyCreated);
        ir.setStartedAutomatically(tripdata.AutomaticallyCreated);
        ir.setIsGab(tripdata.Gab);
        ir.setIsDeleted(tripdata.IsDeleted);
        ir.setCompleteDeleted(tripdata.CompleteDeleted);
        ir.setVersion(tripdata.Version);

        if (tripdata.Hash != null) ir.setHash(Base64.decode(tripdata.Hash, Base64.DEFAULT));

        ir.setChanges(tripdata.Changes);
        ir.setChangeDescription(tripdata.ChangeNote);

        ir.setReviewedByUser(tripdata.ReviewedByUser);

        return ir;
    }
}
