/*
 * Dialog for choosing a start time and an end time. newInstance stores both date-times as ISO
 * strings, and only when both are given; onCreate parses them back, and onCreateView fills the two
 * time fields from them. OK reports both values through the public listener field and then closes;
 * Cancel only closes. Only the time part of the passed values survives, since the result always
 * carries today's date.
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

import app.ids.ResIds;
import app.theme.AppTheme;

import com.dravavik.commons.controls.TimeEditText;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import com.dravavik.freelogbook.R;

public class DateRangeDialog extends DialogFragment {
    private LocalDateTime start, end;

    public interface OnRangeSetListener {
        public void onRangeSet(LocalDateTime dtstart, LocalDateTime dtend);
    }

    public OnRangeSetListener listener;

    public static DateRangeDialog newInstance(LocalDateTime dtstart, LocalDateTime dtend) {
        DateRangeDialog f = new DateRangeDialog();
        // If either value is null, no arguments are stored and both fields keep their layout
        // defaults.
        if (dtstart != null && dtend != null) {
            Bundle args = new Bundle();
            args.putString("start", dtstart.toString());
            args.putString("end", dtend.toString());
            f.setArguments(args);
        }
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments()!=null && getArguments().containsKey("start") &&
                getArguments().containsKey("end")) {
            start = LocalDateTime.parse(getArguments().getString("start"));
            end = LocalDateTime.parse(getArguments().getString("end"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = (LinearLayout) inflater.cloneInContext(getActivity()).inflate(R.layout.time_range_dialog, null);
        final TimeEditText fromEdit = (TimeEditText) v.findViewById(ResIds.fromTime);
        final TimeEditText toEdit = (TimeEditText) v.findViewById(ResIds.toTime);
        // Both fields are filled only when both values were parsed, matching newInstance's rule.
        if (start != null && end!=null) {
            fromEdit.setTime(start.toLocalTime());
            toEdit.setTime(end.toLocalTime());
        }
        Button okButton = (Button) v
                .findViewById(ResIds.rangeOkButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Both values use today's date, so a to time earlier than the from time gives
                    // an end before the start.
                    listener.onRangeSet(LocalDate.now().toLocalDateTime(fromEdit.getTime()),
                            LocalDate.now().toLocalDateTime(toEdit.getTime()));
                }
                // Closes whether or not a listener was set.
                dismiss();
            }
        });
        Button cancelButton = (Button) v.findViewById(ResIds.rangeCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Runs here because requestWindowFeature must be called before the dialog's content is
        // set.
        setupWindow();
        return v;
    }
}
