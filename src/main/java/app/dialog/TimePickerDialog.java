/*
 * Dialog for picking a time of day. newInstance stores an optional initial time as an ISO string,
 * together with a title and a flag. onCreateView reads them back, sets the title, picks the clock
 * format and preselects the hour and minute. OK builds a LocalTime from the picker, hands it to
 * the public listener and closes; Cancel only closes.
 */
package app.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import app.ids.ResIds;
import app.theme.AppTheme;

import org.joda.time.LocalTime;
import com.dravavik.freelogbook.R;

public class TimePickerDialog extends DialogFragment {
    private Button okButton, cancelButton;
    private TimePicker timePicker;
    private String title;
    private boolean sundayStart;

    public interface OnTimeSetListener {
        public void onTimeSet(LocalTime time);
    }

    public OnTimeSetListener listener;

    public static TimePickerDialog newInstance(LocalTime time, String title,
                                               boolean firstDayOfWeekSunday) {
        TimePickerDialog f = new TimePickerDialog();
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

    protected void setupWindow() {
        getDialog().requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The theme's secondary text colour id is used as a drawable resource for the window
        // background.
        getDialog().getWindow().setBackgroundDrawable(getResources().getDrawable(AppTheme.getInstance(getActivity()).getSecondaryTextColor()));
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

        TextView t = (TextView) v.findViewById(ResIds.pickerTitle);
        t.setText(title);

        okButton = (Button) v.findViewById(ResIds.pickerOkButton);
        cancelButton = (Button) v.findViewById(ResIds.pickerCancelButton);
        timePicker = (TimePicker) v.findViewById(ResIds.timePicker);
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
                // Seconds are always zero: 14:05 in the picker becomes 14:05:00.
                LocalTime time = new LocalTime(timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                // listener must be set before OK is pressed; a null listener throws
                // NullPointerException here, before dismiss runs.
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

        // Runs here because requestWindowFeature must be called before the dialog's content is
        // set.
        setupWindow();
        return v;
    }
}
