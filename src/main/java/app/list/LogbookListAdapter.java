/*
 * Binds a mixed list of trip records, cars, car summaries, expenses, jobs and schedules to list
 * rows, with getView choosing a row builder by each item's runtime type. Each builder inflates its
 * layout, stores the item as the view's tag, and fills or hides text, colour strips and icons from
 * the item's fields. The constructor reads the type labels, the type colours, the distance
 * formatter and the currency-per-volume text once, and all rows share them. getView then adds a
 * pressed-state highlight and click and long-click handlers that pass the tagged item to the
 * ItemListener.
 */
package app.list;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.IJob;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.route.AppPreferences;
import app.route.DateFormats;
import app.route.DistanceFormatter;
import app.route.ThemeAttrs;
import app.theme.AppTheme;

import car.Car2;
import car.CarSummary;

import app.data2.Expense2;
import app.data2.FuelExpense;
import app.data2.ListItem;
import app.data2.Schedule;

import schedule.Identified;


import java.text.NumberFormat;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LogbookListAdapter extends ArrayAdapter {

	/**
	 * Trip-type colours from AppPreferences, read once in the constructor, so a preference change
	 * only shows up in a newly built adapter.
	 */
	int privateColor;
	int businessColor;
	int toWorkColor;
	int fromWorkColor;
	

    /**
     * Built from the active unit at construction time; it formats distances and supplies the
     * volume label for fuel rows.
     */
    private DistanceFormatter unitFormatter;
    /**
     * Short type labels shown on trip rows, upper-cased with the default locale.
     */
    private String privateLabel;
    private String businessLabel;
    private String toWorkLabel;
    private String fromWorkLabel;
    /**
     * Public, so it can be replaced after construction; the click handlers read it when the click
     * happens, and while it is null a tap only gives the highlight.
     */
    public ItemListener listener;
	

    private final String currencyUnit;
	/**
	 * Used only for expense dates; trip rows use DateFormats.getShortDateFormatter instead.
	 */
	private DateTimeFormatter dateFormatter = DateTimeFormat.shortDate();

	public LogbookListAdapter(Context context, int resourceId, List items, ItemListener listener) {
        super(context, resourceId, items);
        this.listener = listener;

        privateLabel = getContext().getResources().getString(R.string.private_short).toUpperCase();
        businessLabel = getContext().getResources().getString(R.string.bussiness_short).toUpperCase();
        toWorkLabel = getContext().getResources().getString(R.string.to_work_short).toUpperCase();
        fromWorkLabel = getContext().getResources().getString(R.string.from_work_short).toUpperCase();

        // The unit is read once here, so every row this adapter builds uses the same distance and
        // volume units.
        unitFormatter = new DistanceFormatter(AppPreferences.getActiveUnit(getContext()));
        // Joins the default locale's currency symbol and the volume unit label, e.g. "€" and
        // "l" give "€/l". It is appended after the cost per litre.
        currencyUnit = NumberFormat.getCurrencyInstance().getCurrency().getSymbol() + "/" + unitFormatter.getVolumeUnitLabel(getContext());
        privateColor = AppPreferences.getPrivateColor(getContext());
        businessColor = AppPreferences.getBusinessColor(getContext());
        toWorkColor = AppPreferences.getToWorkColor(getContext());
        fromWorkColor = AppPreferences.getFromWorkColor(getContext());
    }

    /**
     * Fills a car row: the colour strip appears only when the car has a colour, and the licence
     * plate and brand appear only when isBlank is false for them.
     */
    private View carView(Car2 itemPos, View convertView) {

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {

            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.car_list_item, null);
        }
        // The tag is what getView's click handlers cast back to Identified and hand to the
        // listener, so it must be the item itself.
        convertView.setTag(itemPos);
        TextView licenceTxt = (TextView) convertView.findViewById(R.id.tvLicence);
        TextView carTxt = (TextView) convertView.findViewById(R.id.tvCar);
        View color = convertView.findViewById(R.id.vColor);
        ImageView icon = (ImageView) convertView.findViewById(R.id.ivIcon);

        Car2 car = itemPos;

        if (car.getColor() != null) {
            color.setBackgroundColor(car.getColor());
            color.setVisibility(View.VISIBLE);
        } else {
            color.setVisibility(View.GONE);
        }
        if (!isBlank(car.getLicencePlate())) {
            licenceTxt.setText(car.getLicencePlate());
            licenceTxt.setVisibility(View.VISIBLE);
        } else {
            licenceTxt.setVisibility(View.GONE);
        }
        if (!isBlank(car.getBrand())) {
            carTxt.setText(car.getBrand());
            carTxt.setVisibility(View.VISIBLE);
        } else {
            carTxt.setVisibility(View.GONE);
        }

        Bitmap thumb = car.getThumb(getContext());
        if (thumb != null) {
            icon.setImageBitmap(thumb);
        } else {
            // With no thumbnail, the icon falls back to the drawable that the current theme maps
            // to its nocar attribute.
            icon.setImageResource(ThemeAttrs.getThemeResourceId(getContext(), R.attr.nocar));
        }
        return convertView;
    }

    /**
     * Shows the job's title and description on two lines of the shared user_list_item layout with
     * the colour strip hidden; a null job returns the inflated view unfilled and untagged.
     */
    private View jobView(IJob itemPos, View convertView) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {

            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.user_list_item, null);
        }
        if (itemPos != null) {
            convertView.setTag(itemPos);
            TextView nameTxt = (TextView) convertView.findViewById(R.id.tvName);
            nameTxt.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
            View color = convertView.findViewById(R.id.vColor);
            ImageView icon = (ImageView) convertView.findViewById(R.id.ivIcon);
            color.setVisibility(View.GONE);

            nameTxt.setText(itemPos.getTitle() + "\n" + itemPos.getDescription());


        }
        return convertView;
    }

    /**
     * Fills a car-summary row with its name, an optional colour strip and a thumbnail, falling
     * back to the theme's nouser drawable.
     */
    private View userView(CarSummary itemPos, View convertView) {

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {

            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.user_list_item, null);
        }
        CarSummary item = null;
        if (itemPos != null) {
            convertView.setTag(itemPos);
            TextView nameTxt = (TextView) convertView.findViewById(R.id.tvName);
            nameTxt.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
            View color = convertView.findViewById(R.id.vColor);
            ImageView icon = (ImageView) convertView.findViewById(R.id.ivIcon);

            item = itemPos;
            if (item.getColor() != null) {
                color.setBackgroundColor(item.getColor());
                color.setVisibility(View.VISIBLE);
            } else {
                color.setVisibility(View.GONE);
            }
            nameTxt.setText("" + item.getName());

            Bitmap thumb = item.getThumb(getContext());
            if (thumb != null) {
                icon.setImageBitmap(thumb);
            } else {
                icon.setImageResource(ThemeAttrs.getThemeResourceId(getContext(), R.attr.nouser));
            }
        }
        return convertView;

    }

    /**
     * Same layout and filling as jobView, applied to a Schedule: the title and description on two
     * lines, with no colour strip.
     */
    private View memoView(Schedule itemPos, View convertView) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {

            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.user_list_item, null);
        }


        if (itemPos != null) {
            convertView.setTag(itemPos);
            TextView nameTxt = (TextView) convertView.findViewById(R.id.tvName);
            nameTxt.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
            View color = convertView.findViewById(R.id.vColor);
            ImageView icon = (ImageView) convertView.findViewById(R.id.ivIcon);
            color.setVisibility(View.GONE);

            nameTxt.setText(itemPos.getTitle() + "\n" + itemPos.getDescription());

        }


        return convertView;
    }


    /**
     * Fills an expense row: the car, the category with its colour and icon, the date, the
     * description, the refuel details for fuel expenses and the cost, each hidden when its value
     * is missing.
     */
    private View expenseView(Expense2 itemPos, View convertView) {

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {

            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.expenses_list_item, null);
        }
        if (itemPos != null) {
            convertView.setTag(itemPos);

            TextView descView = (TextView) convertView.findViewById(R.id.tvDesc);
            View color = convertView.findViewById(R.id.vColor);
            ImageView icon = (ImageView) convertView.findViewById(R.id.ivIcon);
            TextView costView = (TextView) convertView.findViewById(R.id.tvCost);
            TextView carView = (TextView) convertView.findViewById(R.id.tvCar);
            TextView categoryView = (TextView) convertView.findViewById(R.id.tvCategory);
            TextView dateView = (TextView) convertView.findViewById(R.id.tvDate);
            TextView refuelView = (TextView) convertView.findViewById(R.id.tvRefuel);
            Car2 car = null;
            // A car line is shown only when the expense has a car; its text is the car's toString.
            if (itemPos.getCar() != null) {
                carView.setVisibility(android.view.View.VISIBLE);
                car = itemPos.getCar();
                carView.setText(car.toString());
            }
            ListItem category = null;
            if (car == null) {
                carView.setVisibility(android.view.View.GONE);
            }
            if (itemPos.getCategory() != null) {
                categoryView.setVisibility(android.view.View.VISIBLE);
                category = itemPos.getCategory();

                // A null category title leaves whatever text the view already held.
                if (category.getTitle() != null) {
                    categoryView.setText(category.getTitle());
                }
                // A category colour that cannot be resolved only logs the exception, so the row
                // still renders with the strip's previous colour.
                try {
                    if (category.getColor() != null) {
                        color.setBackgroundColor(category.getColor());
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }


                try {
                    // The category icon is a theme attribute, resolved through the theme to a
                    // drawable id before it is set.
                    if (category.getIcon() != null)
                        icon.setImageResource(ThemeAttrs.getThemeResourceId(getContext(), category.getIcon()));
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
            // With no category, the row hides the category text, clears the icon and paints the
            // strip gray, so it never shows a stale look.
            if (category == null) {
                categoryView.setVisibility(android.view.View.GONE);
                icon.setImageDrawable(null);
                color.setBackgroundColor(getContext().getResources().getColor(R.color.gray));

            }

            if (itemPos.getTime() != null) {
                dateView.setVisibility(android.view.View.VISIBLE);
                dateView.setText(dateFormatter.print(itemPos.getTime()));

            } else {
                dateView.setVisibility(android.view.View.GONE);
            }
            // Empty and null descriptions are both hidden.
            if (itemPos.getDescription() != null && !itemPos.getDescription().equals("")) {
                descView.setText(itemPos.getDescription());
                descView.setVisibility(View.VISIBLE);
            } else {
                descView.setVisibility(View.GONE);
            }

            // Only a FuelExpense adds text to sb; for any other expense sb stays empty and the
            // refuel line is hidden below.
            StringBuilder sb = new StringBuilder();
            if (itemPos instanceof FuelExpense) {
                refuelView.setVisibility(View.VISIBLE);

                FuelExpense fuel = (FuelExpense) itemPos;
                // Parts are joined in a fixed order: volume plus unit label and a space, then cost
                // per volume plus currencyUnit, then average consumption plus the Ø sign.
                if (fuel.getLiter() != null) {
                    sb.append(DistanceFormatter.twoDecimalFormat().format(fuel.getLiter()));
                    sb.append(unitFormatter.getVolumeUnitLabel(getContext()));
                    sb.append(" ");
                }

                if (fuel.getCostPerLiter() != null) {
                    sb.append(DistanceFormatter.threeDecimalFormat().format(fuel.getCostPerLiter()));
                    sb.append(currencyUnit);
                }

                if (fuel.getAvgConsumption() != null) {
                    // The line break goes in only when volume or price text comes before it, so a
                    // record with only consumption shows a single line.
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(DistanceFormatter.oneDecimalFormat().format(fuel.getAvgConsumption()));
                    sb.append('Ø');
                }

            }
            if (sb.length() == 0) {
                refuelView.setVisibility(View.GONE);
            } else {
                refuelView.setVisibility(View.VISIBLE);
                refuelView.setText(sb.toString());
            }


            // A fresh builder for the cost, which uses DistanceFormatter's currency symbol rather
            // than the per-volume currencyUnit.
            sb = new StringBuilder();
            if (itemPos.getCost() != null) {
                sb.append(DistanceFormatter.twoDecimalFormat().format(itemPos.getCost()));
                sb.append(DistanceFormatter.currencySymbol());
            }

            if (sb.length() == 0) {
                costView.setVisibility(View.GONE);
            } else {
                costView.setVisibility(View.VISIBLE);
                costView.setText(sb.toString());
            }
        }

        return convertView;
    }

    /**
     * Fills a trip row with departure and arrival time, odometer and address, category,
     * description, type label and colours, distance and date, then attaches its own touch and
     * click handlers.
     */
    private View timeRecordView(ITimeRecord itemPos, View convertView) {

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {

            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.time_list_item, null);
        }
        if (itemPos != null) {
            // The main block is made visible and the plain text line hidden, because this row
            // always shows the detailed trip layout.
            LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.llMain);
            ll.setVisibility(View.VISIBLE);
            TextView tv = (TextView) convertView.findViewById(R.id.tvText);
            tv.setVisibility(View.GONE);
            // Warning takes priority: a flagged record is red even when it also has an unreviewed
            // change without history, and only records with neither get a transparent background.
            if (itemPos.getWarning()) {
                ll.setBackgroundColor(getContext().getResources().getColor(R.color.red3));
            } else if (itemPos.getChangeWithoutHistory() && !itemPos.getReviewedByUser()) {
                ll.setBackgroundColor(getContext().getResources().getColor(R.color.green5));
            } else {
                ll.setBackgroundColor(Color.TRANSPARENT);
            }
            convertView.setTag(itemPos);

            View color = convertView.findViewById(R.id.vColor);
            TextView timeStart = (TextView) convertView.findViewById(R.id.tvTimeDeparture);
            TextView adrStart = (TextView) convertView.findViewById(R.id.tvAdressDeparture);
            TextView timeDest = (TextView) convertView.findViewById(R.id.tvTimeArrival);
            TextView adrDest = (TextView) convertView.findViewById(R.id.tvAdressArrival);
            TextView descView = (TextView) convertView.findViewById(R.id.tvDesc);
            TextView categoryView = (TextView) convertView.findViewById(R.id.tvCategory);
            if (itemPos.getCategory() != null) {
                categoryView.setVisibility(View.VISIBLE);
                categoryView.setText(itemPos.getCategory().getTitle());
            } else {
                categoryView.setVisibility(View.GONE);
            }

            if (itemPos.getStart() != null)
                DateFormats.formatDate(itemPos.getStart().toDateTime(DateTimeZone.UTC));
            if (itemPos.getDistance() != null)
                unitFormatter.formatIntDistance(itemPos.getDistance(), getContext());
            descView.setText(itemPos.getDescription());
            if (itemPos.getDescription() != null && !itemPos.getDescription().equals("")) {
                descView.setVisibility(View.VISIBLE);
            } else {
                descView.setVisibility(View.GONE);
            }


            TextView typeView = (TextView) convertView.findViewById(R.id.tvType);
            TextView dateView = (TextView) convertView.findViewById(R.id.tvDate);
            TextView kmView = (TextView) convertView.findViewById(R.id.tvKm);


            // Times are printed through a UTC DateTime, so the device's time zone does not shift
            // the clock that is shown.
            DateTimeFormatter fmt2 = org.joda.time.format.DateTimeFormat.forPattern("HH:mm");


            // The departure line is written only when both time and start odometer exist, as the
            // time, a vertical bar, then the distance, e.g. 08:15 | followed by the formatted km
            // value.
            if (itemPos.getStart() != null && itemPos.getKmStart() != null) {
                timeStart.setText(fmt2.print(itemPos.getStart().toDateTime(DateTimeZone.UTC)) + " | " + unitFormatter.formatIntDistance(itemPos.getKmStart(), getContext()));

            }

            // The arrival line follows the same rule, using the end time and the stop odometer.
            if (itemPos.getEnd() != null && itemPos.getKmStop() != null) {
                timeDest.setText(fmt2.print(itemPos.getEnd().toDateTime(DateTimeZone.UTC)) + " | " + unitFormatter.formatIntDistance(itemPos.getKmStop(), getContext()));
            }

            adrStart.setText(itemPos.getStartAdress());
            adrDest.setText(itemPos.getDestinationAdress());

            // The car's colour strip is painted only when the trip has a car and that car has a
            // colour.
            if (itemPos.getCar() != null && itemPos.getCar().getColor() != null) {
                color.setBackgroundColor(itemPos.getCar().getColor());
            }
            // Check Type
            String s = "";

            View color2 = convertView.findViewById(R.id.vTypeColor);
            View color3 = convertView.findViewById(R.id.vTypeColor2);

            // Each known type sets its label and paints both type strips in its colour; a type
            // matching none of the four checks leaves the label empty and the strips unchanged.
            if (itemPos.getRecordType() != null) {
                if (itemPos.getRecordType().equals(RecordType.Bussiness)) {
                    s = businessLabel;
                    color2.setBackgroundColor(getBusinessColor());
                    color3.setBackgroundColor(getBusinessColor());

                }
                if (itemPos.getRecordType().equals(RecordType.Private)) {
                    s = privateLabel;
                    color2.setBackgroundColor(getPrivateColor());
                    color3.setBackgroundColor(getPrivateColor());
                }
                if (itemPos.getRecordType().equals(RecordType.ToOffice)) {
                    s = toWorkLabel;
                    color2.setBackgroundColor(getToWorkColor());
                    color3.setBackgroundColor(getToWorkColor());
                }
                if (itemPos.getRecordType().equals(RecordType.FromOffice)) {
                    s = fromWorkLabel;
                    color2.setBackgroundColor(getFromWorkColor());
                    color3.setBackgroundColor(getFromWorkColor());
                }
            } else {
                // A missing type gets a single-space label, and only the first type strip turns
                // red.
                s = " ";
                // warning color
                color2.setBackgroundColor(Color.RED);
            }
            typeView.setText(s);

            if (itemPos.getDistance() != null) {
                kmView.setText(unitFormatter.formatIntDistance(itemPos.getDistance(), getContext()));
            }
            if (itemPos.getStart() != null) {
                dateView.setText(DateFormats.getShortDateFormatter().print(itemPos.getStart().toDateTime(DateTimeZone.UTC)));
            }
            // Highlights the row with the theme's surface border colour while pressed and clears
            // the background on release or cancel; returning false lets click and long-click
            // detection go on.
            convertView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            v.setBackgroundColor(getContext().getResources().getColor(AppTheme.getInstance(getContext()).getSurfaceBorderColor()));
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            v.setBackgroundDrawable(null);
                            break;
                        }
                        case MotionEvent.ACTION_CANCEL: {
                            v.setBackgroundDrawable(null);
                            break;
                        }
                    }
                    return false;
                }
            });
            // Returning true consumes the long press, so a click is not also delivered for the
            // same gesture.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null)
                        listener.onItemLongClicked((ITimeRecord) v.getTag());
                    return true;
                }
            });
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemClicked((ITimeRecord) v.getTag());
                }
            });
        }

        return convertView;

    }

    private int getPrivateColor() {
        return privateColor;
    }

    private int getToWorkColor() {
        return toWorkColor;
    }

    private int getBusinessColor() {
        return businessColor;
    }

    private int getFromWorkColor() {
        return fromWorkColor;
    }

    /**
     * Picks a builder by instanceof; the convertView argument is not passed on, so each builder
     * gets v, which stays null unless an earlier check has already built a view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every item in the list must implement Identified, or this cast throws
        // ClassCastException.
        Identified item = (Identified) getItem(position);

        View v = null;
        if (item instanceof ITimeRecord) {
            v = timeRecordView((ITimeRecord) item, null);
        }
        if (item instanceof Car2) v = carView((Car2) item, v);
        if (item instanceof CarSummary) v = userView((CarSummary) item, v);
        if (item instanceof Expense2) v = expenseView((Expense2) item, v);
        if (item instanceof IJob) v = jobView((IJob) item, v);
        if (item instanceof Schedule) v = memoView((Schedule) item, v);

        // These listeners replace any that a builder set, so every row, trip rows included,
        // reports clicks through the Identified-typed listener methods below.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.setBackgroundColor(getContext().getResources().getColor(AppTheme.getInstance(getContext()).getSurfaceBorderColor()));
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.setBackgroundDrawable(null);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        v.setBackgroundDrawable(null);
                        break;
                    }
                }
                return false;
            }
        });
        // Consuming the long press here stops a short click from firing after it.
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null)
                    listener.onItemLongClicked((Identified) v.getTag());
                return true;
            }
        });
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClicked((Identified) v.getTag());
            }
        });
        return v;
    }


    /**
     * Only null or the empty string count as blank; a whitespace-only string is shown.
     */
    boolean isBlank(String text) {
        if (text == null) return true;
        return text.equals("");
    }

    /**
     * Receives the item that was stored as the tapped row's tag.
     */
    public interface ItemListener {
        void onItemClicked(Identified item);

        void onItemLongClicked(Identified item);
    }

}
