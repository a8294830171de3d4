package lists;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dravavik.freelogbook.R;

import java.util.List;

import app.dialog.BaseFragment;
import app.lists.CarListAdapter;
import car.Car2;

/**
 * Dialog listing the cars (action_cars of the main screen). A tap on a car and the add button are
 * handed to the host activity, which opens the car screen.
 */
public class CarListDialog extends BaseFragment {

    /**
     * The activity that shows the dialog: it supplies the cars and opens the car screen.
     */
    public interface Host {
        List getCars();

        void onCarClicked(Car2 car);

        void onAddCar();
    }

    private Host host;
    private ListView listView;
    private TextView emptyView;

    public static CarListDialog newInstance() {
        return new CarListDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement Host, otherwise this cast throws.
        host = (Host) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.cloneInContext(getActivity())
                .inflate(R.layout.car_list_dialog, null);

        listView = (ListView) view.findViewById(R.id.lvCars);
        emptyView = (TextView) view.findViewById(R.id.tvNoCars);

        ((Button) view.findViewById(R.id.btAddCar)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.onAddCar();
            }
        });

        ((Button) view.findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setupWindow();

        return view;
    }

    /**
     * Rebuilds the list from the host, so a car saved in the car screen shows up on return.
     */
    private void populateList() {
        List cars = host.getCars();

        emptyView.setVisibility(cars.isEmpty() ? View.VISIBLE : View.GONE);

        listView.setAdapter(new CarListAdapter(getActivity(), R.layout.selection_list_item, cars,
                new CarListAdapter.OnCarClickListener() {
                    @Override
                    public void onItemClick(Car2 item) {
                        host.onCarClicked(item);
                    }
                }));
    }

    @Override
    public void onResume() {
        super.onResume();
        populateList();
    }
}
