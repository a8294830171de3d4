package lists;

import java.util.List;

import app.selection.PrimaryListFragment;
import car.Car2;

/**
 * The car list dialog (action_cars of the main screen) under the name MainActivity uses: it is
 * app.selection.PrimaryListFragment, whose listener calls reach the host under the names of Host.
 */
public class CarListDialog extends PrimaryListFragment {

    /**
     * The activity that shows the dialog: it supplies the cars and opens the car screen.
     */
    public interface Host extends PrimaryListFragment.PrimaryListListener {
        List getCars();

        void onCarClicked(Car2 car);

        void onAddCar();

        @Override
        default List<Car2> getItems2() {
            return getCars();
        }

        @Override
        default void onItemSelected3(Car2 item) {
            onCarClicked(item);
        }

        @Override
        default void onAddClicked() {
            onAddCar();
        }
    }

    public static CarListDialog newInstance() {
        return new CarListDialog();
    }
}
