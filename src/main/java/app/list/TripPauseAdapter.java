/*
 * Renders trip pauses as list rows showing a date range, a time range, the starting mileage and a
 * description, and hides each field that has no data. The constructor builds one DistanceFormatter
 * from the active unit preference. A unit change therefore shows only in an adapter created
 * afterwards. getView refills recycled rows and tags each row with its TripPause. It also wires a
 * press highlight plus click and long-click callbacks, which read the pause back from the row's
 * tag.
 */
package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.TripPause;

import app.route.AppPreferences;
import app.route.DateFormats;
import app.route.DistanceFormatter;
import app.theme.AppTheme;

import java.util.List;

/**
 * ListAdapter rendering trip pauses.
 */
public class TripPauseAdapter extends ArrayAdapter {

    /**
     * May be null; taps are then ignored, and long presses are still consumed.
     */
    public TripPauseListener listener;
    DistanceFormatter formatter;

    /**
     * Constructor
     *
     * @param context            The context.
     * @param textViewResourceId Id of the hosting resource.
     * @param items              The pauses to display.
     * @param listener           Receives clicks on the pauses.
     */
    public TripPauseAdapter(Context context, int textViewResourceId, List items, TripPauseListener listener) {
        super(context, textViewResourceId, items);
        this.listener = listener;
        // The unit is read once here, and every getView formats mileage with this formatter.
        formatter = new DistanceFormatter(AppPreferences.getActiveUnit(this.getContext()));

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The current view to render
        View viewToRender;

        if (null == convertView) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewToRender = inflater.inflate(R.layout.trippause_list_item, null);
        } else {
            viewToRender = convertView;
        }

        final TripPause item = (TripPause) this.getItem(position);
        if (item != null) {
            viewToRender.setTag(item);

            TextView tvDate = (TextView) viewToRender.findViewById(R.id.tvDate);
            TextView tvTime = (TextView) viewToRender.findViewById(R.id.tvTime);
            TextView tvMileage = (TextView) viewToRender.findViewById(R.id.tvMilage);
            TextView tvDesc = (TextView) viewToRender.findViewById(R.id.tvDesc);

            StringBuilder str = new StringBuilder();

            // Dates and times show only when both start and end are set; otherwise both fields are
            // hidden. Visibility is set explicitly in both branches, so a recycled row never keeps
            // the state of its previous pause.
            if (item.getStart() != null && item.getEnd() != null) {
                tvDate.setVisibility(View.VISIBLE);
                tvTime.setVisibility(View.VISIBLE);
                str.append(DateFormats.getLongDateFormatter().print(item.getStart()));
                // A second date is added on its own line when the day of year differs. For
                // example, a start at 31 Jan 22:00 and an end at 1 Feb 02:00 prints both long
                // dates joined by " - " and a newline.
                if (item.getStart().getDayOfYear() != item.getEnd().getDayOfYear()) {
                    str.append(" - \n");
                    str.append(DateFormats.getLongDateFormatter().print(item.getEnd()));
                }
                tvDate.setText(str.toString());
                tvTime.setText(DateFormats.formatTimeRange(item.getStart(), item.getEnd()));
            } else {
                tvDate.setVisibility(View.GONE);
                tvTime.setVisibility(View.GONE);

            }

            // The builder is reset so the mileage text starts empty. Without kmStart it stays
            // empty, and the mileage field is hidden and cleared.
            str = new StringBuilder();
            // KM START
            if (item.getKmStart() != null) {
                str.append(formatter.formatIntDistance(item.getKmStart(), getContext()));
            }

            if (str.length() > 0) {
                tvMileage.setVisibility(View.VISIBLE);
                tvMileage.setText(str.toString());
            } else {
                tvMileage.setVisibility(View.GONE);
                tvMileage.setText("");
            }


            // Both null and empty descriptions hide the field. The previous text stays in the view
            // but is invisible.
            if (item.getDescirption() == null || item.getDescirption().equals("")) {
                tvDesc.setVisibility(View.GONE);
            } else {
                tvDesc.setText(item.getDescirption());
                tvDesc.setVisibility(View.VISIBLE);
            }


            viewToRender.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        // Pressing highlights the row with the theme's surface border color, and
                        // release or cancel clears it. Returning false keeps click and long-click
                        // detection working.
                        case MotionEvent.ACTION_DOWN:
                            view.setBackgroundColor(getContext().getResources().getColor(AppTheme.getInstance(getContext()).getSurfaceBorderColor()));
                            return false;
                        case MotionEvent.ACTION_UP:
                            view.setBackgroundDrawable(null);
                            return false;
                        case MotionEvent.ACTION_CANCEL:
                            view.setBackgroundDrawable(null);
                            return false;
                    }
                    return false;
                }

            });

            viewToRender.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    if (listener != null) {
                        listener.onPauseLongClicked((TripPause) view.getTag());
                    }
                    // Returning true consumes the long press, so the click listener does not also
                    // fire when the finger lifts.
                    return true;
                }
            });
            viewToRender.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onPauseClicked((TripPause) view.getTag());
                    }
                }
            });
        }

        return viewToRender;
    }

    /**
     * Callbacks for a tap and a long press on a pause row; each receives the TripPause taken from
     * the row's tag.
     */
    public interface TripPauseListener {
        public void onPauseLongClicked(TripPause entry);

        public void onPauseClicked(TripPause entry);
    }

}
