package app.lists;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.dravavik.freelogbook.R;

import java.util.List;
import java.util.Set;

import car.Car2;

/**
 * Car rows with a "use this" check box. A car is shown unchecked when its key is in the given
 * set of excluded keys; reading the boxes back is left to the caller. The check box is the row's
 * cbUseThis (car_list_checkitem) or check_box (car_row of the filter dialog).
 */
public class CarCheckAdapter extends CarListAdapter {

    private final Set excluded;

    public CarCheckAdapter(Context context, int layoutId, List items, OnCarClickListener listener, Set excluded) {
        super(context, layoutId, items, listener);
        this.excluded = excluded;
    }

    @Override
    protected View bindCar(Car2 car, View convertView, ViewGroup parent) {
        View row = super.bindCar(car, convertView, parent);
        CheckBox check = checkBoxOf(row);
        if (check != null) {
            check.setChecked(excluded == null || !excluded.contains(car.getPrimeKey()));
        }
        return row;
    }

    /**
     * The row's check box under either of the two ids the check rows use, or null.
     */
    static CheckBox checkBoxOf(View row) {
        View check = row.findViewById(R.id.cbUseThis);
        if (check == null) check = row.findViewById(R.id.check_box);
        return (CheckBox) check;
    }
}
