/*
 * Lists addresses and routes that recur across the logbook's time records, so that one of them can
 * be turned into a new category. onCreate groups the records twice, once by single normalized
 * address and once by normalized start-plus-destination pair, and keeps both maps for the
 * activity's lifetime. fillAddressList and fillTripList filter those maps by a count threshold
 * taken from the spinner, and they rebuild the list adapters whenever it changes. A long press
 * stores the chosen group or trip in selectedAddressGroup or selectedTrip and clears the other. It
 * then opens the options dialog, whose item starts CategoryDetailsActivity with the stored
 * addresses as extras.
 */
package com.dravavik.logbook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.theme.AppTheme;

import app.route.AppPreferences;
import app.route.ThemeAttrs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.trips2.TripEntry;
import app.trips2.TripGroup;
import app.trips2.TripListGroup;
import app.trips2.TripsAdapter;

import app.dialog.OptionsFragment;

import app.trip.BaseTripActivity;

/**
 * Most frequently used adresses activity
 */
public class AddressStatisticActivity extends BaseTripActivity {
    private ListView addressList, tripList;
    private TextView manualText;
    private Spinner countSpinner;
    private ExpandableListView tripExpandableList;
    /**
     * List of all addresses grouped
     */
    private Map addressGroups;
    /**
     * List of all Trips grouped
     */
    private Map tripGroups;
    private final int minimumCount = 1;

    /**
     * Trip chosen by the last long press in the trip list; set to null whenever an address row was
     * pressed last.
     */
    private TripEntry selectedTrip;

    /**
     * Address group chosen by the last long press in the address list; set to null whenever a trip
     * was pressed last.
     */
    public TripListGroup selectedAddressGroup;
    private OptionsFragment contextMenuDialog;

    private float density;

    @Override
    protected int getLayoutResId() {
        return R.layout.frequentlyusedadresses_dialogfragment;
    }

    /**
     * Add new address to list of grouped addresses
     */
    private void addToGroup(Map currentGroups, String newAddress) {
        // Raw spellings are stored under their normalized key. "Main St. 5" and "main st 5"
        // therefore share one list of two entries, and both spellings survive for display.
        String key = normalizeAddress(newAddress);
        if (currentGroups.containsKey(key) == false) {
            List<String> newList = new ArrayList<String>();
            newList.add(newAddress);
            currentGroups.put(key, newList);
        } else {
            List<String> list = (List<String>) currentGroups.get(key);
            list.add(newAddress);
        }
    }

    /**
     * Build a grouping key from an address: strips whitespace, dots, commas and dashes,
     * lowercases it and replaces "ß" with "ss".
     */
    String normalizeAddress(String address) {
        // Example: "Ab-Cß 1,\nD" becomes "abcss1d". Lowercasing uses the default locale and
        // happens before the ß replacement.
        String result = address
                .replace(" ", "")
                .replace("\n", "")
                .replace("\r", "")
                .replace("\t", "")
                .toLowerCase()
                .replace(".", "")
                .replace(",", "")
                .replace("ß", "ss")
                .replace("-","");
        return result;
    }

    /**
     * Group each occurence of a start or destination address
     */
    private Map groupByAddress() {
        // Each record adds its start and its destination separately, so an address used as both
        // counts twice; null or empty addresses are skipped.
        List<ITimeRecord> allRecords = getComponent().getTimeRecordDao().findActiveBetween(null, null);
        Map currentGroups = new HashMap();
        // start with startAddress
        for (ITimeRecord rec : allRecords) {
            if (rec.getStartAdress() != null && rec.getStartAdress().isEmpty() == false) {
                addToGroup(currentGroups, rec.getStartAdress());
            }
            if (rec.getDestinationAdress() != null && rec.getDestinationAdress().isEmpty() == false) {
                addToGroup(currentGroups, rec.getDestinationAdress());
            }
        }

        // finished
        return currentGroups;
    }

    /**
     * Group each occurence of a start and destination address
     */
    private Map groupByRoute() {
        // Only records with both addresses set take part. The key joins the two normalized
        // addresses in order, so A to B and B to A form different groups.
        List<ITimeRecord> allRecords = getComponent().getTimeRecordDao().findActiveBetween(null, null);
        Map currentGroups = new HashMap();
        // create key from start and destination address
        for (ITimeRecord rec : allRecords) {
            if (rec.getStartAdress() != null && rec.getStartAdress().isEmpty() == false
                    && rec.getDestinationAdress() != null && rec.getDestinationAdress().isEmpty() == false) {
                //Get group key and create new group if its not yet added
                String key = normalizeAddress(rec.getStartAdress()) + normalizeAddress(rec.getDestinationAdress());
                if (currentGroups.containsKey(key) == false) {
                    List<TripEntry> newList = new ArrayList<TripEntry>();
                    // Each entry keeps the raw spellings together with the shared key, which later
                    // deduplication and display rely on.
                    newList.add(new TripEntry(rec.getStartAdress(), rec.getDestinationAdress(), key));
                    currentGroups.put(key, newList);
                } else {
                    List<TripEntry> list = (List<TripEntry>) currentGroups.get(key);
                    list.add(new TripEntry(rec.getStartAdress(), rec.getDestinationAdress(), key));
                }
            }
        }
        // finished
        return currentGroups;
    }

    /**
     * Create listview adapter
     */
    private ArrayAdapter createAddressAdapter(final List<TripListGroup> groups) {
        ArrayAdapter adapter = new ArrayAdapter(getContext2(), R.layout.frequently_adresses_item, android.R.id.text1, groups) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row;
                // A row is inflated only when the list offers no recycled view; a recycled row
                // gets its text, tag and listeners overwritten.
                if (null == convertView) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.frequently_adresses_item, null);
                } else {
                    row = convertView;
                }
                TextView tv1 = (TextView) row.findViewById(R.id.text1);
                TextView tv2 = (TextView) row.findViewById(R.id.text2);
                TripListGroup record = groups.get(position);
                StringBuilder addresses = new StringBuilder();
                for (Object addr : record.entries) {
                    // Each distinct spelling is shown quoted and followed by a blank line; spaces
                    // are then shown as underscores so they stay visible.
                    addresses.append("\"" + (String) addr + "\"");
                    addresses.append("\n\n");
                }
                tv1.setText(addresses.toString().replace(" ", "_"));
                tv2.setText(record.count.toString());
                // The tag carries the group to the long-click handler, which reads it from the
                // view rather than from the position.
                row.setTag(record);
                // Set touch events
                row.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Press feedback: the row is highlighted with the theme's surface border
                        // color on down and cleared on up or cancel.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_CANCEL:
                                v.setBackgroundDrawable(null);
                                break;
                            case MotionEvent.ACTION_DOWN:
                                v.setBackgroundColor(getContext().getResources().getColor(AppTheme.getInstance(getContext()).getSurfaceBorderColor()));
                                break;
                            case MotionEvent.ACTION_UP:
                                v.setBackgroundDrawable(null);
                                break;
                            default:
                                break;
                        }
                        // Returning false leaves the touch unconsumed, so the long-click and click
                        // listeners still receive it.
                        return false;
                    }
                });
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Clearing the trip makes openCategoryDetails send only this group's
                        // address.
                        selectedTrip = null;
                        selectedAddressGroup = (TripListGroup) view.getTag();
                        contextMenuDialog.show(getSupportFragmentManager(), "Contextmenu");
                        return true;
                    }
                });
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
                return row;
            }
        };
        return adapter;
    }

    /**
     * Open category details activity and transfer addresses of a selected trip
     */
    private void openCategoryDetails(int result) {
            // Add or edit job
            if (result == 1) {
                // Only result 1 is handled, which is the id given to the dialog's single item in
                // onCreate.
                Intent intent = new Intent(AddressStatisticActivity.this, CategoryDetailsActivity.class);
                // Add addresses to intent
                if (selectedAddressGroup != null) {
                    // For an address group, the first distinct spelling is sent as ADDRESS.
                    intent.putExtra("ADDRESS", (String) selectedAddressGroup.entries.get(0));
                }
                if (selectedTrip != null) {
                    // For a trip, the start goes as DEPARTURE_ADDRESS and the destination as
                    // ADDRESS. The long-click handlers clear the other selection, so only one of
                    // these two blocks runs.
                    intent.putExtra("DEPARTURE_ADDRESS", selectedTrip.startAddress);
                    intent.putExtra("ADDRESS", selectedTrip.destinationAddress);
                }
                startActivity(intent);
            }
    }

    public Context getContext2() {
        return this;
    }

    /**
     * Initialize address list
     */
    private void fillAddressList(ListView listView, int minCount) {
        // Builds one row per address group with more than minCount occurrences; rows follow the
        // HashMap's iteration order and are not sorted by count.
        List<TripListGroup> groupList = new ArrayList<TripListGroup>();
        // filter only groups above the minimum
        for (Map.Entry<Object, List<String>> g : (Set<Map.Entry<Object, List<String>>>) addressGroups.entrySet()) {
            // The threshold is exclusive: with minCount 2, a group needs at least 3 occurrences to
            // be listed.
            if (g.getValue().size() > minCount) {
                List<String> addites = new ArrayList<String>();
                // Removes repeated spellings while keeping first-seen order, but the count still
                // includes every occurrence. Example: ["A 1", "A 1", "a 1."] gives entries ["A 1",
                // "a 1."] and a count of 3.
                for (String addr : g.getValue()) {
                    if (addites.contains(addr) == false) {
                        addites.add(addr);
                    }
                }
                groupList.add(new TripListGroup(addites, Integer.valueOf(g.getValue().size())));
            }
        }
        listView.setAdapter(createAddressAdapter(groupList));
    }

    /**
     * Initialize trip list
     */
    private void fillTripList(ExpandableListView listView, int minCount) {
        List<TripGroup> groupList = new ArrayList<TripGroup>();
        // filter only groups above the minimum
        for (Map.Entry<Object, List<TripEntry>> g : (Set<Map.Entry<Object, List<TripEntry>>>) tripGroups.entrySet()) {
            // The same exclusive threshold applies as for addresses, counting every trip in the
            // group.
            if (g.getValue().size() > minCount) {
                // List contains item with that keys
                List<TripEntry> addites = new ArrayList<TripEntry>();
                // Trips are deduplicated by their exact raw start and destination text using a
                // linear search per entry; copies are stored, not the grouped objects.
                for (TripEntry addr : g.getValue()) {
                    boolean exists = false;
                    outerLoop:
                    for (TripEntry t : addites) {
                        if ((t.startAddress + t.destinationAddress).equals(addr.startAddress + addr.destinationAddress)) {
                            exists = true;
                            break outerLoop;
                        }
                    }
                    if (exists == false) {
                        addites.add(new TripEntry(addr.startAddress, addr.destinationAddress, addr.key));
                    }
                }
                groupList.add(new TripGroup(addites, Integer.valueOf(g.getValue().size())));
            }
        }
        // Create adapter
        TripsAdapter adapter = new TripsAdapter(groupList, getContext2(), new TripsAdapter.OnEntryLongClickListener() {
            @Override
            public void onEntryLongClick(TripEntry entry) {
                selectedTrip = entry;
                selectedAddressGroup = null;
                contextMenuDialog.show(getSupportFragmentManager(), "Contextmenu");
            }
        });
        listView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        density = getResources().getDisplayMetrics().density;

        LinearLayout layout = (LinearLayout) findViewById(R.id.llMain);

        addressList = (ListView) layout.findViewById(R.id.lvMain);
        tripList = (ListView) layout.findViewById(R.id.lvTrips);
        tripExpandableList = (ExpandableListView) layout.findViewById(R.id.elvTrips);
        manualText = (TextView) layout.findViewById(R.id.tvManual);
        countSpinner = (Spinner) layout.findViewById(R.id.spMin);

        // Spinner labels come from the string array, and the listener below maps their positions
        // to thresholds.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext2(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.frequent_adresses_count));
        countSpinner.setAdapter(adapter);

        // Both groupings are built only here; the spinner and the menu only refilter these maps,
        // so records changed later appear once onCreate runs again.
        addressGroups = groupByAddress();
        tripGroups = groupByRoute();

        // setup() must run before tabs are added when the TabHost is looked up by id rather than
        // hosted by a TabActivity.
        TabHost tabHost = (TabHost) layout.findViewById(R.id.tabHost1);
        tabHost.setup();
        TabHost.TabSpec tab1 = tabHost.newTabSpec("Addresses");
        tab1.setIndicator("Addresses");
        tab1.setContent(R.id.tab1);
        TabHost.TabSpec tab2 = tabHost.newTabSpec("Trips");
        tab2.setIndicator("Trips");
        tab2.setContent(R.id.tab2);

        tabHost.addTab(tab1);
        tabHost.addTab(tab2);

        countSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions 0, 1 and 2 select thresholds 2, 5 and 5; a position that matches no
                // check keeps 5.
                int minCount = 5;
                // Set the minimum count value
                if (i == 0) {
                    minCount = 2;
                }
                if (i == 1) {
                    minCount = 5;
                }
                if (i == 2) {
                    minCount = 5;
                }
                if (i == 3) {
                    minCount = 10;
                }
                if (i == 3) {
                    minCount = 25;
                }
                // Recreate lists
                fillAddressList(addressList, minCount);
                fillTripList(tripExpandableList, minCount);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The initial threshold is 5, so the lists show groups with six or more occurrences until
        // the spinner reports a selection.
        fillAddressList(addressList, 5);
        fillTripList(tripExpandableList, 5);

        // Initialize dialogs
        contextMenuDialog = new OptionsFragment();
        // The dialog is created after the lists are filled, which works because it is only used by
        // long presses that arrive after onCreate returns. Its single item returns result 1 to
        // openCategoryDetails.
        contextMenuDialog.createItem(getResources(), R.string.new_category, ThemeAttrs.getThemeResourceId(this, R.attr.ctx_add_job), 1);
        contextMenuDialog.setListener(new OptionsFragment.ItemSelectListener() {
            @Override
            public void onItemSelected(int result) {
                openCategoryDetails(result);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.addresse_stats_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.action_spaces_as_dots) {
            // Flips the stored spaces-as-dots preference, then rebuilds both lists with the
            // threshold that matches the spinner's current position.
            AppPreferences.setAddressSpacesAsDots(getContext2(), !AppPreferences.isAddressSpacesAsDots(getContext2()));
            // Recreate adapter in view
            int minCount = 5;
            // Get selected minimum count
            if (countSpinner.getSelectedItemPosition() == 0) {
                minCount = 2;
            }
            if (countSpinner.getSelectedItemPosition() == 1) {
                minCount = 5;
            }
            if (countSpinner.getSelectedItemPosition() == 2) {
                minCount = 5;
            }
            if (countSpinner.getSelectedItemPosition() == 3) {
                minCount = 10;
            }
            if (countSpinner.getSelectedItemPosition() == 3) {
                minCount = 25;
            }
            fillAddressList(addressList, minCount);
            fillTripList(tripExpandableList, minCount);
        }
        return false;
    }
}
