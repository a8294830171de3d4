package lists;

import java.util.List;

import app.selection.SecondaryListFragment;
import car.CarSummary;

/**
 * The driver list dialog (action_users of the main screen) under the name MainActivity uses: it is
 * app.selection.SecondaryListFragment, whose listener calls reach the host under the names of Host.
 */
public class UserListDialog extends SecondaryListFragment {

    /**
     * The activity that shows the dialog: it supplies the drivers and opens the driver screen.
     */
    public interface Host extends SecondaryListFragment.SecondaryListListener {
        List getUsers();

        void onUserClicked(CarSummary user);

        void onAddUser();

        @Override
        default List<CarSummary> getItems() {
            return getUsers();
        }

        @Override
        default void onItemSelected2(CarSummary item) {
            onUserClicked(item);
        }

        @Override
        default void onAddUserClicked() {
            onAddUser();
        }
    }

    public static UserListDialog newInstance() {
        return new UserListDialog();
    }
}
