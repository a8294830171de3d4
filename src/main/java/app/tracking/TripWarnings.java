/*
 * Collects the problems found for one trip and turns them into one localized, comma-separated
 * message. The problems are flags, an optional mileage difference and lists of other records.
 * hasWarnings is true exactly when describeWarnings has at least one section to add. The lists
 * hold ITimeRecord objects, whose start dates are printed.
 */
package app.tracking;

import android.content.Context;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.route.AppPreferences;
import app.route.DateFormats;
import app.route.DistanceFormatter;

import java.util.ArrayList;
import java.util.List;

public class TripWarnings {

    public boolean longTrip = false;

    public boolean missingStartMileage = false;

    public boolean missingEndMileage = false;

    /**
     * Null means no mismatch. Any non-null value, zero included, produces a warning.
     */
    public Float mileageDelta = null;
    /**
     * Elements must be ITimeRecord, since describeWarnings casts each one to print its start date.
     */
    public List mileageStartHits = new ArrayList();
    public List mileageEndHits = new ArrayList();
    public List tripSwallows = new ArrayList();
    public ITimeRecord trip;

    public String describeWarnings(Context context) {
        StringBuilder builder = new StringBuilder();
        DistanceFormatter formatter = new DistanceFormatter(AppPreferences.getActiveUnit(context));
        if (missingStartMileage) {
            builder.append(context.getString(R.string.missing_mileage_start));
            builder.append(", ");
        }
        if (missingEndMileage) {
            builder.append(context.getString(R.string.missing_mileage_end));
            builder.append(", ");
        }
        if (mileageDelta != null) {
            // Replaces the "**delta**" placeholder with the delta formatted in the user's active
            // distance unit.
            builder.append(context.getString(R.string.distance_does_not_match_mileage).replace("**delta**", formatter.formatFloatDistance(mileageDelta, context)));
            builder.append(", ");
        }
        if(hasMileageStartHits()) {
            // The label is followed directly by the dates, each ending with ", ", giving label,
            // then "date1, date2, ".
            builder.append(context.getString(R.string.mileage_start_hits));
            for(Object startHit : mileageStartHits) {
                builder.append(DateFormats.getLongDateFormatter().print(((ITimeRecord) startHit).getStart()) + ", ");
            }
        }
        if(hasMileageEndHits()) {
            builder.append(context.getString(R.string.mileage_end_hits));
            for(Object startHit : mileageEndHits) {
                builder.append(DateFormats.getLongDateFormatter().print(((ITimeRecord) startHit).getStart()) + ", ");
            }
        }
        if(hasTripSwallows()) {
            builder.append(context.getString(R.string.trip_swallows));
            for(Object swallow : tripSwallows) {
                builder.append(DateFormats.getLongDateFormatter().print(((ITimeRecord) swallow).getStart()) + ", ");
            }
        }
        if (longTrip) {
            builder.append(context.getString(R.string.trip_verry_long));
            builder.append(", ");
        }

        // drop the trailing separator
        String text = builder.toString();
        return text.length() > 2 ? text.substring(0, text.length() - 2) : text;
    }

    public boolean hasWarnings() {
        return longTrip ||
               missingStartMileage ||
               missingEndMileage ||
               mileageDelta != null ||
               hasMileageStartHits() ||
               hasMileageEndHits() ||
               hasTripSwallows();
    }

    public boolean hasMileageEndHits() {
        return !mileageEndHits.isEmpty();
    }

    public boolean hasMileageStartHits() {
        return !mileageStartHits.isEmpty();
    }

    public boolean hasTripSwallows() {
        return !tripSwallows.isEmpty();
    }
}
