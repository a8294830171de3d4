/*
 * Declares callbacks for edit start and end at a date, editing or deleting by id, and saving.
 */
package schedule;

import org.joda.time.LocalDateTime;

public interface ScheduleEditor {

    void onEditStart(LocalDateTime existedDate);

    void onEdit(Long idException);

    void onDelete(Long id);

    void onSave();

    void onEditEnd(LocalDateTime existedDate);

}
