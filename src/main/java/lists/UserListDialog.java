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
import app.lists.UserListAdapter;
import car.CarSummary;

/**
 * Dialog listing the drivers (action_users of the main screen). A tap on a driver and the add
 * button are handed to the host activity, which opens the driver screen.
 */
public class UserListDialog extends BaseFragment {

    /**
     * The activity that shows the dialog: it supplies the drivers and opens the driver screen.
     */
    public interface Host {
        List getUsers();

        void onUserClicked(CarSummary user);

        void onAddUser();
    }

    private Host host;
    private ListView listView;
    private TextView emptyView;

    public static UserListDialog newInstance() {
        return new UserListDialog();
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
                .inflate(R.layout.user_list_dialog, null);

        listView = (ListView) view.findViewById(R.id.lvUsers);
        emptyView = (TextView) view.findViewById(R.id.tvNoUsers);

        ((Button) view.findViewById(R.id.btAddUser)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.onAddUser();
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
     * Rebuilds the list from the host, so a driver saved in the driver screen shows up on return.
     */
    private void populateList() {
        List users = host.getUsers();

        emptyView.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);

        listView.setAdapter(new UserListAdapter(getActivity(), R.layout.selection_list_item, users,
                new UserListAdapter.OnUserClickListener() {
                    @Override
                    public void onItemClick(CarSummary item) {
                        host.onUserClicked(item);
                    }
                }));
    }

    @Override
    public void onResume() {
        super.onResume();
        populateList();
    }
}
