package app.lists;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.List;
import java.util.Set;

import car.CarSummary;

/**
 * Driver rows with a "use this" check box. A driver is shown unchecked when its key is in the
 * given set of excluded keys; reading the boxes back is left to the caller.
 */
public class UserCheckAdapter extends UserListAdapter {

    private final Set excluded;

    public UserCheckAdapter(Context context, int layoutId, List items, Set excluded, OnUserClickListener listener) {
        super(context, layoutId, items, listener);
        this.excluded = excluded;
    }

    @Override
    protected View bindUser(CarSummary user, View convertView, ViewGroup parent) {
        View row = super.bindUser(user, convertView, parent);
        CheckBox check = CarCheckAdapter.checkBoxOf(row);
        if (check != null) {
            check.setChecked(excluded == null || !excluded.contains(user.getPrimeKey()));
        }
        return row;
    }
}
