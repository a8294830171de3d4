/*
 * Fragment for picking a time of day, built on BaseFragment. Arguments from newInstance carry an
 * optional initial time as an ISO string, a title and a flag. onCreateView reads them back, sets
 * up the picker and wires OK to report a LocalTime through the public listener before closing;
 * Cancel only closes.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import app.ids.ResIds;

import org.joda.time.LocalTime;
import com.dravavik.freelogbook.R;

public class TimePickerFragment extends BaseFragment {
    private Button okButton, cancelButton;
    private TimePicker timePicker;
    private String title;
    private boolean sundayStart;

    public interface OnTimeSetListener {
        void onTimeSet(LocalTime time);
    }

    public OnTimeSetListener listener;

    public static TimePickerFragment newInstance(LocalTime time, String title,
                                                 boolean firstDayOfWeekSunday) {
        TimePickerFragment f = new TimePickerFragment();
        Bundle args = new Bundle();
        // A null time stores no key, so the picker keeps its default time.
        if (time != null) {
            args.putString("time", time.toString());
        }
        args.putString("title", title);
        args.putBoolean("sundayStart", firstDayOfWeekSunday);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LocalTime currentTime = null;
        // Requires the arguments set by newInstance; getArguments would be null otherwise.
        if (getArguments().containsKey("time")) {
            currentTime = LocalTime.parse(getArguments().getString("time"));
        }
        title = getArguments().getString("title");
        sundayStart = getArguments().getBoolean("sundayStart");

        View v = (LinearLayout) inflater.cloneInContext(getActivity()).inflate(R.layout.time_picker_dialog, null);

        TextView t = v.findViewById(ResIds.pickerTitle);
        t.setText(title);

        okButton = v.findViewById(ResIds.pickerOkButton);
        cancelButton = v.findViewById(ResIds.pickerCancelButton);
        timePicker = v.findViewById(ResIds.timePicker);
        // The flag stored as sundayStart picks the clock: false gives a 24-hour view, true keeps
        // the picker's default.
        if (!sundayStart) {
            timePicker.setIs24HourView(true);
        }
        if (currentTime != null) {
            timePicker.setCurrentHour(currentTime.getHourOfDay());
            timePicker.setCurrentMinute(currentTime.getMinuteOfHour());
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Seconds are always zero, so 09:30 becomes 09:30:00.
                LocalTime time = new LocalTime(timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                // listener must be set before OK is pressed; a null listener throws here, and the
                // fragment stays open.
                listener.onTimeSet(time);
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // setupWindow is inherited from BaseFragment and runs after the view is built.
        setupWindow();
        return v;
    }
}
