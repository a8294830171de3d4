/*
 * Holds one log entry's time range, title, description, primary key, sort order, favorite marker
 * and three optional integer flags. Start and end default to the local time at construction. A
 * field-by-field clone and a labelled toString are provided.
 */
package app.logbook.layout;

import org.joda.time.LocalDateTime;

/**
 * A log entry with time range, title and description.
 */
public class LogEntry {

    /**
     * The start time stamp.
     */
    private LocalDateTime start = new LocalDateTime();
    /**
     * The end time stamp.
     */
    private LocalDateTime end = new LocalDateTime();

    /**
     * The sort order.
     */
    public int sortOrder = 0;
    /**
     * Is this entry favorite?
     */
    public Boolean favorite = false;

    /**
     * The entries description.
     */
    private String description;
    /**
     * The entries title.
     */
    private String title;
    /**
     * The entries primary key.
     */
    private Long primKey;

    /**
     * Optional flags, null until set; clone copies all three.
     */
    Integer flagOne;
    Integer flagTwo;
    Integer flagThree;

    /**
     * Builds a new entry through the setters, copying key, times, title, description and the three
     * flags. sortOrder and favorite are not copied and keep their defaults of 0 and false.
     * LocalDateTime is immutable, so sharing the time objects between copy and original cannot let
     * one change the other.
     */
    public @Override

    LogEntry clone() {
        final LogEntry retVal = new LogEntry();
        retVal.setPrimKey(this.getPrimKey());
        retVal.setStart(this.getStart());
        retVal.setEnd(this.getEnd());
        retVal.setTitle(this.getTitle());
        retVal.setDescription(this.getDescription());
        retVal.setFlagOne(this.getFlagOne());
        retVal.setFlagTwo(this.getFlagTwo());
        retVal.setFlagThree(this.getFlagThree());

        return retVal;
    }


    public Integer getFlagOne() {
        return flagOne;
    }

    public Integer getFlagTwo() {
        return flagTwo;
    }

    public String getDescription() {
        return description;
    }

    public LocalDateTime getEnd() {
        return end;
    }

    public Integer getFlagThree() {
        return flagThree;
    }

    public Long getPrimKey() {
        return primKey;
    }

    public LocalDateTime getStart() {
        return start;
    }

    public String getTitle() {
        return title;
    }

    public void setFlagOne(Integer flagOne) {
        this.flagOne = flagOne;
    }

    public void setFlagTwo(Integer flagTwo) {
        this.flagTwo = flagTwo;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEnd(LocalDateTime end) {
        this.end = end;
    }

    public void setFlagThree(Integer flagThree) {
        this.flagThree = flagThree;
    }

    public void setPrimKey(Long primKey) {
        this.primKey = primKey;
    }

    public void setStart(LocalDateTime start) {
        this.start = start;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Each label is written even when its value is null. Null key, title, start or end leave
        // the label empty, while a null description prints "null" through string concatenation. No
        // separators are added, so key 7 and title Trip give "_primKey: 7_title: TripStart: ...".
        StringBuilder str = new StringBuilder();
        str.append("_primKey: ");
        if (primKey != null) {
            str.append(primKey);
        }
        str.append("_title: ");
        if (title != null) {
            str.append(title);
        }
        str.append("Start: ");
        if (getStart() != null) {
            str.append(getStart().toString());
        }
        str.append("End: ");
        if (getEnd() != null) {
            str.append(getEnd().toString());
        }
        str.append("Description: " + description);

        return str.toString();
    }

}
