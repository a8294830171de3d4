/*
 * Shows Schedule records as rows with a title, a description and a hold toggle button. The hold
 * state is a single id read and written through AppSettings.getJourneyStart and setJourneyStart,
 * so at most one row shows the on icon. Toggling writes the setting and redraws every row. Row
 * taps go to the listener given in the constructor, which can also be replaced through the public
 * field.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import app.data2.Schedule;
import app.route.AppSettings;
import app.route.ThemeAttrs;
import app.route.DistanceFormatter;
import app.theme.AppTheme;

import java.util.List;
import com.dravavik.freelogbook.R;

public class VehicleAdapter extends ArrayAdapter
{
    DistanceFormatter formatter;

    public boolean selectable = false;

    public VehicleAdapter(Context context, int textViewResourceId, List objects,
                          OnVehicleClickListener listener)
    {
        super(context, textViewResourceId, objects);

        this.listener = listener;
        formatter = new DistanceFormatter(AppSettings.getActiveUnit(getContext()));
    }

    public OnVehicleClickListener listener;
    public interface OnVehicleClickListener
    {
        void onItemClick( Schedule item );
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        if (view == null)
        {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.vehicle_row, null);
        }

        final Schedule schedule = (Schedule)getItem(position);
        if (schedule != null)
        {
            final ImageButton holdButton = (ImageButton) view.findViewById(R.id.hold_button);
            holdButton.setVisibility(View.VISIBLE);

            // The icon reflects the stored id at bind time. The ids are compared with equals
            // because both are Long objects, and == would compare identity.
            Long holdVehicleId = AppSettings.getJourneyStart( getContext() );
            if(holdVehicleId != null && holdVehicleId.equals(schedule.getPrimeKey()))
            {
                holdButton.setImageResource(ThemeAttrs.getThemeResourceId(getContext(), R.attr.hold_on));
            }
            else
            {
                holdButton.setImageResource(ThemeAttrs.getThemeResourceId(getContext(), R.attr.hold_off));
            }

            holdButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The setting is read again at click time instead of reusing the value from
                    // binding, because another row may have changed it since. Tapping the held row
                    // clears the hold; tapping any other row makes it the held one, which releases
                    // the previous one.
                    Long holdVehicleId = AppSettings.getJourneyStart( getContext() );
                    if( holdVehicleId != null && holdVehicleId.equals( schedule.getPrimeKey()))
                        AppSettings.setJourneyStart( null, getContext() );
                    else
                        AppSettings.setJourneyStart(schedule.getPrimeKey(), getContext());

                    // Rebinds all visible rows, so the previously held row switches its icon back
                    // to off.
                    notifyDataSetChanged();
                }
            });
            view.setTag(schedule);

            TextView title = (TextView) view.findViewById(R.id.title);
            TextView description = (TextView) view.findViewById(R.id.description);

            // A null title or description sets an empty string, so a recycled row does not keep
            // the previous schedule's text.
            if (schedule.getTitle() != null)
            {
                title.setText(schedule.getTitle());
            }
            else title.setText("");

            if (schedule.getDescription() != null)
            {
                description.setText(schedule.getDescription());
            }
            else description.setText("");

            // Returning false keeps the press unconsumed, so the click listener set below still
            // fires.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    switch( event.getAction() )
                    {
                        case MotionEvent.ACTION_DOWN:
                            // highlight the row while it is pressed
                            v.setBackgroundColor(getContext().getResources().getColor(
                                    AppTheme.getInstance(getContext()).getSurfaceBorderColor()));
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            v.setBackgroundDrawable(null);
                            break;
                        case MotionEvent.ACTION_UP:
                            v.setBackgroundDrawable(null);
                            break;
                    }
                    return false;
                }
            });

            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The listener is read when the tap happens, so replacing the public field
                    // also takes effect for rows that are already bound.
                    if (listener != null)
                        listener.onItemClick((Schedule) v.getTag());
                }
            });

        }
        return view;
    }
}
