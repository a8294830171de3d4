/*
 * Builds a centred view with an OBD command's name above a Speedometer whose unit, range, decimals
 * and description come from the command's SensorSpec. It keeps the command, so the page can route
 * readings to the dial through setValue, and a tap reports the command to the host.
 */
package widgets;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravavik.commons.speedometer.Speedometer;
import com.github.pires.obd.commands.ObdCommand;

import app.dashboard.SpeedometersFragment;
import app.obd.SensorSpec;

/**
 * One dial of the displays page: the command's name over a Speedometer scaled by the command's
 * SensorSpec. A tap hands the command to the host, which opens it alone.
 */
public class GaugeView extends LinearLayout {

    private final ObdCommand command;
    private final Speedometer speedometer;

    public GaugeView(Context context, final ObdCommand command, final SpeedometersFragment.SpeedometerHost listener) {
        super(context);
        this.command = command;
        float density = getResources().getDisplayMetrics().density;

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (4 * density);
        setPadding(padding, padding, padding, padding);

        TextView title = new TextView(context);
        title.setText(command.getName());
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        speedometer = new Speedometer(context, null);
        SensorSpec spec = command.getCommandConfig();
        // Without a SensorSpec the dial is left unconfigured and keeps whatever scale the
        // Speedometer starts with.
        if (spec != null) {
            speedometer.configure(spec.getUnit(), spec.getMin(), spec.getMax(), spec.getDecimals(), spec.getDescription());
        }
        speedometer.fitToSquare = true;
        speedometer.showValue = true;
        // The dial is 160 dp high: at density 3 that is 480 px, inside 4 dp (12 px) of padding.
        addView(speedometer, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (160 * density)));

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null host makes the tap do nothing.
                if (listener != null) {
                    listener.onGaugeSelected(command);
                }
            }
        });
    }

    public ObdCommand getCommand() {
        return command;
    }

    /**
     * Takes an int, so callers must turn fractional readings into whole numbers before passing
     * them.
     */
    public void setValue(int value) {
        speedometer.setValue(value);
    }
}
