/*
 * Lists either the expenses or the refuels belonging to one schedule, chosen by the factory used,
 * and opens RefuelDetailActivity for a tapped row. onCreate loads the schedule from its "id"
 * argument and reads the "expense" flag. onCreateView only finds the list and empty views.
 * onResume fills the list each time the fragment resumes, so returning from the detail activity
 * reloads the rows. Both kinds of row go through one ExpenseAdapter as Expense2 items.
 */
package app.events;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dravavik.fueltracker.RefuelDetailActivity;

import app.adapter.ExpenseAdapter;
import app.data2.Expense;
import app.data2.Expense2;
import app.data2.FuelExpense;
import app.data2.Schedule;
import app.dialog.BaseFragment;

import java.util.ArrayList;
import java.util.List;
import com.dravavik.freelogbook.R;

public class RefuelListFragment
  extends BaseFragment
{
  private ListView listView;

  private Schedule entity;

  private View emptyView;

  // true: list the schedule's expenses, false: its refuels
  boolean showExpenses = false;

  /**
   * scheduleId is unboxed by putLong, so a null id throws a NullPointerException here.
   */
  public static RefuelListFragment newExpenseInstance(Long scheduleId) {
    RefuelListFragment fragment = new RefuelListFragment();
    Bundle args = new Bundle();
    args.putLong("id", scheduleId);
    args.putBoolean("expense", true);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Leaves out the "expense" key, so showExpenses keeps its default of false.
   */
  public static RefuelListFragment newRefuelInstance(Long scheduleId) {
    RefuelListFragment fragment = new RefuelListFragment();
    Bundle args = new Bundle();
    args.putLong("id", scheduleId);
    fragment.setArguments(args);
    return fragment;
  }

  private void populateList() {

    // Both DAO results are copied into one list of their shared type Expense2, so a single adapter
    // can hold either kind.
    List<Expense2> objectList = new ArrayList<Expense2>();
    if (showExpenses) {
      // Expenses come from the item DAO and refuels from the time DAO, each filtered by the
      // schedule's prime key.
      List<Expense> list = getDataAccess().getItemDao().findByOwner(
          entity.getPrimeKey());
      for (Expense2 expense2 : list) {
        objectList.add(expense2);
      }
    } else {
      List<FuelExpense> list = getDataAccess().getTimeDao()
          .findByOwner(entity.getPrimeKey());
      for (Expense2 expense2 : list) {
        objectList.add(expense2);
      }

    }

    if (objectList.isEmpty()) {
      emptyView.setVisibility(View.VISIBLE);
    } else {
      emptyView.setVisibility(View.GONE);
    }

    ExpenseAdapter adapter = new ExpenseAdapter(getActivity(), R.layout.expense_list_item, objectList);
    adapter.listener = new ExpenseAdapter.OnExpenseClickListener() {
      @Override
      public void onItemLongClick(Expense2 item) {
      }

      @Override
      public void onItemClick(Expense2 item) {
        // The row type picks the extra key the detail activity receives: refuelPrimeKey for a
        // FuelExpense, expensePrimeKey for an Expense.
        if (item instanceof FuelExpense) {
          Intent intent = new Intent(getActivity(), RefuelDetailActivity.class);
          intent.putExtra("refuelPrimeKey", item.getPrimeKey());
          startActivity(intent);
        }

        if (item instanceof Expense) {
          Intent intent = new Intent(getActivity(), RefuelDetailActivity.class);
          intent.putExtra("expensePrimeKey", item.getPrimeKey());
          startActivity(intent);
        }
      }
    };
    listView.setAdapter(adapter);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // getArguments() must be non-null here; both factories always set arguments.
    entity = getDataAccess().getTripDao().findById(
      getArguments().getLong("id"));

    if (getArguments().containsKey("expense")) {
      showExpenses = getArguments().getBoolean("expense", false);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container, Bundle savedInstanceState) {
    LayoutInflater li = inflater
        .cloneInContext(getActivity());

    LinearLayout ret = (LinearLayout) li.inflate(R.layout.refuel_list, null);
    listView = (ListView) ret.findViewById(R.id.refuelListView);
    emptyView = ret.findViewById(R.id.refuelEmptyView);
    return ret;
  }

  @Override
  public void onResume() {
    super.onResume();
    populateList();
  }
}
