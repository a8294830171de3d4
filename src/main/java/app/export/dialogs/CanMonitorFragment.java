package app.export.dialogs;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.route.AppPreferences;
import app.route.DateFormats;
import app.route.DistanceFormatter;
import can.BusData;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.CanActivity;

import org.joda.time.DateTime;

/**
 * <p>Terminal showing CAN bus traffic and sending typed commands.</p>
 */
public class CanMonitorFragment extends BaseFragment {

    private ScrollView terminalScroll;
    private TextView terminalView;
    private TextView alertOverlayView;
    private EditText commandInput;

    CanActivity activity;

    protected float density;
    protected DistanceFormatter distanceFormatter;
    public boolean isResumed = false;

    public static Fragment newInstance() {
        return new CanMonitorFragment();
    }

    /**
     * Posting defers the scroll to a later pass on the UI thread, after the append that triggered
     * it, so getBottom() includes the new text.
     */
    private void scrollTerminalToBottom() {
        Log.d("CanMonitorFragment", "terminalScroll()");

        terminalScroll.post(new Runnable() {
            public void run() {
                terminalScroll.smoothScrollTo(0, terminalView.getBottom());
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The unit is read once here. A preference change is seen only when this method runs
        // again.
        density = getResources().getDisplayMetrics().density;
        distanceFormatter = new DistanceFormatter(AppPreferences.getActiveUnit(getActivity()));
        // The host must be a CanActivity or this cast throws. Commands are sent through it.
        activity = (CanActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.cloneInContext(getActivity()).inflate(R.layout.can_monitor_fragment, null);

        terminalView = view.findViewById(R.id.txtTerminal);
        terminalScroll = view.findViewById(R.id.scrollView);
        commandInput = view.findViewById(R.id.txtCommand);
        alertOverlayView = view.findViewById(R.id.txtAlertOverlay);

        Button btnSend = view.findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Perform action on click
                activity.sendCommand2(commandInput.getText().toString());
                // The command text is read before the field is cleared. Swapping these two lines
                // would send an empty string.
                commandInput.setText("");
                scrollTerminalToBottom();
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        // The flag is cleared before delegating to super and set after it in onResume, so it is true
        // only between a completed onResume and the next onPause.
        isResumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
    }

    /**
     * Touches terminalView, so this must run on the UI thread. Types other than the three checked
     * below keep the gray default.
     */
    public void appendLogEntry(BusData busData) {
        int color = Color.GRAY; // Default color

        if (busData.type == BusData.Type2.RX_MONITORED) {
            color = Color.GREEN; // Monitored RX text in green
        } else if (busData.type == BusData.Type2.TX) {
            color = Color.WHITE; // Set TX text to white
        } else if (busData.type == BusData.Type2.ERROR) {
            color = Color.RED; // Set error text to red
        }

        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);

        // Get the current timestamp
        DateTime now = DateTime.now();

        // Format the timestamp
        String formattedTimestamp = DateFormats.getMillisTimeFormatter().print(now);

        // Use a separator between timestamp and content
        String timestampSeparator = ": ";

        // Create the log entry content (text format)
        String logEntryContent = formattedTimestamp + timestampSeparator + busData.text + "\n";

        // The span covers the whole entry, including the newline. EXCLUSIVE_EXCLUSIVE keeps the
        // color from spreading to text inserted at either edge.
        SpannableString spannableLogEntry = new SpannableString(logEntryContent);

        // Apply foreground color span to the entire log entry
        spannableLogEntry.setSpan(foregroundColorSpan, 0, logEntryContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Append the log entry to the TextView
        terminalView.append(spannableLogEntry);

        // Scroll to the bottom to show the latest log entry
        scrollTerminalToBottom();
    }
}
