/*
 * Dialog list of CarSummary items driven by the hosting activity through SecondaryListListener,
 * which supplies the items, receives the tapped row and handles the add-user button. onCreate
 * casts the activity to that interface, so an activity that does not implement it makes the cast
 * throw a ClassCastException. populateList runs from onResume, after onCreateView has found the
 * list and empty views, and it rebuilds the adapter from getItems each time.
 */
package app.selection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import car.CarSummary;
import app.dialog.BaseFragment;
import app.lists.UserListAdapter;
import app.res.styles.Ids;
import app.res.styles.Layouts;

public class SecondaryListFragment
  extends BaseFragment
{
  public static interface SecondaryListListener {
    public void onItemSelected2(CarSummary item);
    public void onAddUserClicked();
    public List<CarSummary> getItems();
  }

  ListView listView;
  private UserListAdapter adapter;
  private TextView emptyView;

  /**
   * Set from the activity in onCreate. populateList and the row callback call it without a null
   * check, while the add button checks it first.
   */
  public SecondaryListListener listener;

  private void populateList() {
    List<CarSummary> items = listener.getItems();

    // An empty list shows the empty-view text, and any other list hides it.
    emptyView.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);

    UserListAdapter.OnUserClickListener clickListener = new UserListAdapter.OnUserClickListener() {
      @Override
      public void onItemClick(CarSummary item) {
        // A tap only forwards the item; closing the dialog is left to the listener or the close
        // button.
        SecondaryListFragment.this.listener.onItemSelected2(item);
      }
    };

    adapter = new UserListAdapter(getActivity(), Layouts.selectionListItem, items, clickListener);
    listView.setAdapter(adapter);
  }

  public static SecondaryListFragment newInstance() {
    SecondaryListFragment fragment = new SecondaryListFragment();
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    listener = (SecondaryListListener) getActivity();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LayoutInflater l = inflater.cloneInContext(getActivity());
    LinearLayout ret = (LinearLayout) l.inflate(Layouts.secondaryList, null);
    emptyView = (TextView) ret.findViewById(Ids.secondaryEmptyView);

    listView = (ListView) ret.findViewById(Ids.secondaryListView);

    ((Button) ret.findViewById(Ids.closeButton)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        dismiss();
      }
    });

    ((Button) ret.findViewById(Ids.secondaryAddButton)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onAddUserClicked();
        }
      }
    });

    setupWindow();

    return ret;
  }

  @Override
  public void onResume() {
    super.onResume();
    populateList();
  }
}
