/*
 * Describes a schedule entry that has a primary key, a title and description, a start and an end
 * time, and a deletion flag that can only be set.
 */
package app.data2;

import entity.BaseEntity;
import org.joda.time.LocalDateTime;
import schedule.Identified;

public interface Schedule extends BaseEntity, Identified {
    @Override
    Long getPrimeKey();

    String getTitle();
    void setTitle(String title);

    String getDescription();
    void setDescription(String description);

    LocalDateTime getStart();
    void setStart(LocalDateTime start);

    LocalDateTime getEnd();
    void setEnd(LocalDateTime end);

    void setIsDeleted(Boolean isDeleted);
}
