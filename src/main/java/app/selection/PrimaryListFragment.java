/*
 * Dialog list of Car2 items whose data and reactions all come from the hosting activity through
 * PrimaryListListener. The activity supplies the items, handles a tapped row and handles the add
 * button. The activity is cast to that interface in onCreate, so hosting this fragment in an
 * activity that does not implement it fails with a ClassCastException. The list is rebuilt from
 * getItems2 every time the fragment resumes, so items the activity added show up when the dialog
 * returns.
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

import car.Car2;
import app.dialog.BaseFragment;
import app.lists.CarListAdapter;
import app.res.styles.Ids;
import app.res.styles.Layouts;

public class PrimaryListFragment
  extends BaseFragment
{
  public PrimaryListListener listener;
  ListView listView;
  
  private CarListAdapter adapter;
  private TextView emptyView;
  
  private void populateList() {
    List<Car2> items = listener.getItems2();

    // A zero-size list shows the empty text; the adapter is replaced either way.
    emptyView.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);

    // This local name hides the listener field, which is why the callback reaches the field
    // through PrimaryListFragment.this. Selecting a row does not dismiss the dialog.
    CarListAdapter.OnCarClickListener listener = new CarListAdapter.OnCarClickListener() {
      @Override
      public void onItemClick(Car2 item) {
        PrimaryListFragment.this.listener.onItemSelected3(item);
      }
    };

    adapter = new CarListAdapter(getActivity(), Layouts.selectionListItem, items, listener);
    listView.setAdapter(adapter);
  }

  public static PrimaryListFragment newInstance() {
    PrimaryListFragment fragment = new PrimaryListFragment();
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set before onCreateView and onResume run, so populateList can call it without a null check.
    listener = (PrimaryListListener) getActivity();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    LayoutInflater l = (LayoutInflater) inflater
        .cloneInContext(getActivity());
    LinearLayout ret = (LinearLayout) l.inflate(Layouts.primaryList, null);
    emptyView = (TextView) ret.findViewById(Ids.primaryEmptyView);

    ((Button) ret.findViewById(Ids.closeButton)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        dismiss();
      }
    });

    listView = (ListView) ret.findViewById(Ids.primaryListView);

    Button addButton = (Button) ret.findViewById(Ids.primaryAddButton);
    addButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onAddClicked();
        }
      }
    });

    setupWindow();

    return ret;
  }

  public static interface PrimaryListListener {
    public void onItemSelected3(Car2 item);
    public void onAddClicked();
    public List<Car2> getItems2();
  }

  @Override
  public void onResume() {
    super.onResume();
    populateList();
  }
}
