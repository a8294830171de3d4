/*
 * Edits one Schedule record in a dialog fragment. onCreate loads the record by the optional "id"
 * argument, or falls back to the trip DAO's current record. onCreateView copies its title,
 * description, start and end into the input fields. saveEvent writes the fields back into the same
 * object, saves it through the trip DAO and notifies the hosting activity. saveEvent reads the
 * field references that onCreateView assigns, so it needs the view to have been created first.
 */
package app.events;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dravavik.commons.controls.DateEditText;
import com.dravavik.commons.controls.TimeEditText;

import app.data2.Schedule;
import app.dialog.BaseFragment;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import com.dravavik.freelogbook.R;

public class EventEditFragment
    extends BaseFragment {

  private EditText titleEdit;
  private EditText descriptionEdit;

  /**
   * Loaded once in onCreate and reused; saveEvent changes and saves this same instance, so the
   * listener receives the object that was just saved.
   */
  private Schedule event;

  private TimeEditText startTimeEdit;
  private DateEditText startDateEdit;

  private TimeEditText endTimeEdit;
  private DateEditText endDateEdit;

  public interface EventSavedListener {
    void onEventSaved(Schedule event);
  }

  /**
   * Set only when the hosting activity implements EventSavedListener; otherwise it stays null and
   * saving notifies no one.
   */
  private EventSavedListener listener;

  /**
   * A null id leaves the fragment without arguments, which onCreate treats like an unknown id and
   * uses the DAO's current record.
   */
  public static EventEditFragment newInstance(Long id) {
    EventEditFragment fragment = new EventEditFragment();

    if (id != null) {
      Bundle arguments = new Bundle();
      arguments.putLong("id", id);
      fragment.setArguments(arguments);
    }
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Both checks are needed because getArguments() is null when newInstance got no id.
    if (getArguments() != null && getArguments().containsKey("id")) {
      event = getDataAccess().getTripDao().findById(
        getArguments().getLong("id"));
    }

    // No id given or not found: start with a new event
    if (event == null) {
      event = getDataAccess().getTripDao().getCurrent();
    }

    if (getActivity() instanceof EventSavedListener) {
      listener = (EventSavedListener) getActivity();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflates through a clone bound to the activity, so the inflated views use the activity as
    // their context; the layout is inflated without a parent and returned as the fragment's root.
    LayoutInflater li = inflater
        .cloneInContext(getActivity());

    LinearLayout ret = (LinearLayout) li.inflate(R.layout.event_edit, null);
    titleEdit = (EditText) ret.findViewById(R.id.titleField);
    descriptionEdit = (EditText) ret.findViewById(R.id.descriptionField);

    startTimeEdit = (TimeEditText) ret.findViewById(R.id.startTimeField);
    endTimeEdit = (TimeEditText) ret.findViewById(R.id.endTimeField);
    startDateEdit = (DateEditText) ret.findViewById(R.id.startDateField);
    endDateEdit = (DateEditText) ret.findViewById(R.id.endDateField);

    startDateEdit.dialogTitle = getString(R.string.pick_date);
    endDateEdit.dialogTitle = getString(R.string.pick_date);
    startTimeEdit.pickerTitle = getString(R.string.pick_time);
    endTimeEdit.pickerTitle = getString(R.string.pick_time);

    // A date and time pair is filled only when the stored value exists, so a record without an end
    // leaves both end fields empty and saveEvent keeps it without an end.
    if (event.getStart() != null) {
      startDateEdit.setDate(event.getStart().toLocalDate());
      startTimeEdit.setTime(event.getStart().toLocalTime());
    }
    if (event.getEnd() != null) {
      endDateEdit.setDate(event.getEnd().toLocalDate());
      endTimeEdit.setTime(event.getEnd().toLocalTime());
    }

    if (event != null) {
      if (event.getTitle() != null) {
        titleEdit.setText(event.getTitle());
      }

      if (event.getDescription() != null) {
        descriptionEdit.setText(event.getDescription());
      }
    }

    return ret;
  }

  public void saveEvent() {
    // Title and description are always written, so a cleared field stores an empty string rather
    // than null.
    event.setTitle(titleEdit.getText().toString());
    event.setDescription(descriptionEdit.getText().toString());

    LocalDate startDate = startDateEdit.getDate();
    LocalTime startTime = startTimeEdit.getTime();
    // Date and time combine into a LocalDateTime without a zone, e.g. a start time of 14:30 gives
    // 14:30 on the chosen start day. Like the end, the start is stored only when both fields have a
    // value.
    event.setStart(startDate != null && startTime != null
        ? startDate.toLocalDateTime(startTime) : null);
    LocalDate endDate = endDateEdit.getDate();
    LocalTime endTime = endTimeEdit.getTime();
    // The end is optional and is stored only when both end fields have a value. The end is not
    // compared with the start.
    event.setEnd(endDate != null && endTime != null ? endDate.toLocalDateTime(endTime) : null);

    // The save comes before the callback, so the activity is notified only after the record is
    // stored.
    getDataAccess().getTripDao().save(event);

    if (listener != null) {
      listener.onEventSaved(event);
    }
  }
}
