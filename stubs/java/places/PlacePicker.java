// Stand-in for Play services' place picker, which no package registry serves: the picker's
// Intent and the reading of its result, with the members that NearbyPlacesActivity calls. Where
// no picker app answers the Intent (as here), building it throws ServicesUnavailableException.
package places;

import android.content.Context;
import android.content.Intent;

import model.Named;

import services.ServicesRepairException;
import services.ServicesUnavailableException;

public class PlacePicker {

    /** The action a picker app answers; its result Intent carries the picked place's extras. */
    public static final String ACTION_PICK_PLACE = "places.PICK_PLACE";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_DESCRIPTION = "description";
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_ATTRIBUTIONS = "attributions";
    public static final String EXTRA_STATUS = "status";

    public static class PlacePickerBuilder {
        private final int mode;

        public PlacePickerBuilder(int mode) {
            this.mode = mode;
        }

        public Intent build(Context context) throws ServicesUnavailableException, ServicesRepairException {
            Intent intent = new Intent(ACTION_PICK_PLACE).putExtra("mode", mode);
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                throw new ServicesUnavailableException();
            }
            return intent;
        }
    }

    /** The place that a picker's result Intent carries. */
    public static Named getPlace(Context context, Intent data) {
        final String name = data.getStringExtra(EXTRA_NAME);
        final String description = data.getStringExtra(EXTRA_DESCRIPTION);
        final String code = data.getStringExtra(EXTRA_CODE);
        final String attributions = data.getStringExtra(EXTRA_ATTRIBUTIONS);
        return new Named() {
            @Override
            public CharSequence getTitle() {
                return attributions;
            }

            @Override
            public String getCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return description;
            }

            @Override
            public CharSequence getName() {
                return name;
            }
        };
    }

    /** The error status that a picker's failed result carries. */
    public static String getStatus(Context context, Intent data) {
        return String.valueOf(data.getStringExtra(EXTRA_STATUS));
    }
}
