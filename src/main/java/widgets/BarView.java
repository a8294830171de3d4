/*
 * Builds a vertical view with an OBD command's name above a PercentBar. It keeps the command, so
 * the page can find the bar for each command and push readings through setValue, and a tap reports
 * the command to the host.
 */
package widgets;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravavik.commons.PercentBar.PercentBar;
import com.github.pires.obd.commands.ObdCommand;

import app.dashboard.SpeedometersFragment;

/**
 * One percent value of the displays page (load, throttle, fuel level ...): the command's name
 * over a PercentBar. A tap hands the command to the host, which opens it alone.
 */
public class BarView extends LinearLayout {

    private final ObdCommand command;
    private final PercentBar bar;

    public BarView(Context context, final ObdCommand command, final SpeedometersFragment.SpeedometerHost listener) {
        super(context);
        this.command = command;
        // Sizes are given in dp and scaled by density: at density 2 the 4 dp padding becomes 8 px
        // and the bar is 64 px high.
        float density = getResources().getDisplayMetrics().density;

        setOrientation(VERTICAL);
        int padding = (int) (4 * density);
        setPadding(padding, padding, padding, padding);

        TextView title = new TextView(context);
        title.setText(command.getName());
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        bar = new PercentBar(context);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (32 * density)));

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null host the tap does nothing.
                if (listener != null) {
                    listener.onBarSelected(command);
                }
            }
        });
    }

    public ObdCommand getCommand() {
        return command;
    }

    /**
     * The percent goes to the bar unchanged, with no clamping here.
     */
    public void setValue(int percent) {
        bar.setPercent(percent);
    }
}
