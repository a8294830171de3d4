/*
 * Shows one trip record in an editable form and writes the form back into a record. The hosting
 * activity supplies the record through TimeRecordProvider, and every read goes through
 * currentRecord(). onCreate sets the host and the unit converter, and onCreateView wires the
 * widgets and listeners. onResume then fills the car and driver spinners before showRecord copies
 * the record into the widgets. fillRecord converts the widget values back into the record's
 * fields, and updateWarning lists the mileage and trip-type fields still empty on a saved record.
 */
package app.map;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dravavik.commons.controls.DateEditText;
import com.dravavik.commons.controls.FloatEditText;
import com.dravavik.commons.controls.TimeEditText;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.TripDetailsActivity;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.TimeWay;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.IJob;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.export.dialogs.BaseFragment;
import app.route.AppPreferences;
import app.route.DistanceFormatter;
import app.route.BackgroundTask;
import app.trips.LocationUtils;
import app.trip.BaseTripActivity;
import app.trip.TripApplication;
import app.dialog.ConfirmCheckDialogFragment;
import app.category.CategoryChooserFragment;
import app.events.EventListFragment;
import app.data2.Schedule;
import car.Car2;
import car.CarSummary;
import app.lists.CarListAdapter;
import app.lists.UserListAdapter;

import java.util.List;

/**
 * The fragment keeps no record of its own. Each read goes to the host activity, so showRecord
 * redisplays whatever record the activity holds at that moment, including one it has just
 * replaced.
 */
public class TripDetailFragment extends BaseFragment {

    protected DateEditText startDateEdit; // Date of trip start
    protected DateEditText endDateEdit; // Date of trip end
    protected TimeEditText startTimeEdit; // Time of day of trip start
    protected TimeEditText endTimeEdit; // Time of day of trip end
    protected EditText categoryEdit; // EditText showing the current job or category - click to open category chooser
    protected Spinner carSpinner; // contains list of available cars
    protected Spinner userSpinner; // contains list of available users
    protected Spinner tripTypeSpinner; // business or private trip
    protected FloatEditText startKmEdit; // Start mileage
    protected FloatEditText stopKmEdit;
    protected FloatEditText distanceEdit;// trip distance
    protected DistanceFormatter converter;//converts between km,mi,etc
    protected AutoCompleteTextView descriptionEdit;
    protected AutoCompleteTextView startAddressEdit;
    protected AutoCompleteTextView destinationAddressEdit;
    protected Button calculateDistanceButton;
    protected EditText journeyEdit; // EditText showing the current journey - click to choose one
    /**
     * Used both to join the lines of the missing-data message and to count those lines when sizing
     * the warning view, so the two uses must stay the same string.
     */
    final String lineSeparator = "\n";
    /**
     * Set in onCreate from the attaching activity. Every currentRecord() call depends on it.
     */
    private TimeRecordProvider host;
    private TextView carLabel;
    private TextView driverLabel;
    private ImageButton removeTargetButton;
    private ImageButton removeJourneyButton;
    /**
     * Kept because selectUser reads it directly rather than through the spinner. It is null until
     * loadUsers has run.
     */
    private UserListAdapter userAdapter;
    private ImageButton reloadStartButton;
    private ImageButton reloadDestinationButton;
    private TextView missingDataView;
    private View warningFrame;

    public TripDetailFragment() {

    }

    /**
     * Returns the host's record on every call instead of caching it, so a record swapped in by the
     * activity is picked up by the next read.
     */
    private ITimeRecord currentRecord() {
        return host.getTimeRecord();
    }

    /**
     * Copies every field of the current record into the widgets. selectUser and selectCar need the
     * adapters that loadUsers and loadCars install, which is why onResume runs those two first.
     * Mileage and distance are divided by the converter's meters per unit. If that returned 1000,
     * a stored 15000 would show as 15.0.
     */
    private void showRecord() {

        selectUser(currentRecord().getUser());
        selectCar(currentRecord().getCar());
        startDateEdit.setDate(currentRecord().getStart().toLocalDate());
        endDateEdit.setDate(currentRecord().getEnd().toLocalDate());
        startTimeEdit.setTime(currentRecord().getStart().toLocalTime());
        endTimeEdit.setTime(currentRecord().getEnd().toLocalTime());
        // A null description leaves the field's existing text in place, whereas null addresses
        // below clear their fields.
        if (currentRecord().getDescription() != null)
            descriptionEdit.setText(currentRecord().getDescription());
        if (currentRecord().getStartAdress() != null)
            startAddressEdit.setText(currentRecord().getStartAdress());
        else
            startAddressEdit.setText("");
        destinationAddressEdit.setText(currentRecord().getDestinationAdress() != null ? currentRecord().getDestinationAdress() : "");

        if (currentRecord().getKmStart() != null)
            startKmEdit.setFloat(currentRecord().getKmStart() / converter.getMetersPerUnit());
        else
            startKmEdit.setFloat(null);
        stopKmEdit.setFloat(currentRecord().getKmStop() != null ? currentRecord().getKmStop() / converter.getMetersPerUnit() : null);
        if (currentRecord().getDistance() != null)
            distanceEdit.setFloat(currentRecord().getDistance() / converter.getMetersPerUnit());
        else
            distanceEdit.setFloat(null);

        // Spinner position 0 means no trip type, so a type's code is shifted up by one. A code of
        // 0 selects position 1. A null type leaves the spinner where it was.
        if (currentRecord().getRecordType() != null)
            tripTypeSpinner.setSelection(currentRecord().getRecordType().getCode() + 1);
        // Both calls also set the widget tags that fillRecord later reads back as ids.
        setCategory(currentRecord().getCategory());
        setJourney(currentRecord().getJourney());

    }


    public static TripDetailFragment newInstance() {
        TripDetailFragment f = new TripDetailFragment();
        return f;
    }


    /**
     * Remembers the selected car before replacing the adapter so the same car can be reselected in
     * the new list. That is null when the spinner had no adapter or an empty one.
     */
    private void loadCars() {
        Car car = carSpinner.getAdapter() == null || carSpinner.getAdapter().isEmpty() ? null : (Car) carSpinner.getSelectedItem();
        List<Car2> cars = getDataManager().getSettings().listAll();
        // With exactly one car there is nothing to choose, so the spinner and its label are
        // hidden. The single car is still the selected item that fillRecord reads.
        int visibility = cars.size() == 1 ? View.GONE : View.VISIBLE;
        carSpinner.setVisibility(visibility);
        carLabel.setVisibility(visibility);
        CarListAdapter adapter = new CarListAdapter(getActivity(), R.layout.car_list_item, cars, null);
        carSpinner.setAdapter(adapter);
        selectCar(car);
        // With no cars the user is told so. Confirming calls the activity's add action and then
        // finishes the activity, which closes the trip form.
        if (cars.isEmpty()) {
            // no cars in the data base!
            new ConfirmCheckDialogFragment();
            // The resource ids are the dialog's title, message and button text.
            ConfirmCheckDialogFragment dlg = ConfirmCheckDialogFragment.newResYesInstance(R.string.info, R.string.no_cars_info, R.string.bt_Ok);
            dlg.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {

                @Override
                public void onYes() {
                    // Both the cast and the finish call require the object returned by getActivity() to be a
                    // BaseTripActivity.
                    BaseTripActivity a = (BaseTripActivity) getActivity();
                    // finish follows onAddClicked, so whatever onAddClicked starts takes over from
                    // the trip form.
                    a.onAddClicked();
                    getActivity().finish();
                }

                @Override
                public void onNo() {

                }
            };
            dlg.show(getFragmentManager(), "YesNoDialogFragment");
        }
    }

    /**
     * Mirrors loadCars for drivers. Unlike cars, the driver spinner and label stay visible
     * whatever the list size. The adapter is stored in userAdapter for selectUser.
     */
    private void loadUsers() {
        CarSummary driver = userSpinner.getAdapter() == null || userSpinner.getAdapter().isEmpty() ? null : (CarSummary) userSpinner.getSelectedItem();

        List<CarSummary> cars = getDataManager().getSettingsRepository().getAll();

        int visibility = View.VISIBLE;
        userSpinner.setVisibility(visibility);
        driverLabel.setVisibility(visibility);
        userAdapter = new UserListAdapter(getActivity(), R.layout.user_list_item, cars, null);
        userSpinner.setAdapter(userAdapter);
        selectUser(driver);
        // With no drivers, confirming calls the activity's add-user action. The activity is not
        // finished here, unlike the car case.
        if (cars.isEmpty()) {
            // no drivers in the data base!
            new ConfirmCheckDialogFragment();
            ConfirmCheckDialogFragment dlg = ConfirmCheckDialogFragment.newResYesInstance(R.string.info, R.string.no_drivers_info, R.string.bt_Ok);
            dlg.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {

                @Override
                public void onYes() {
                    ((BaseTripActivity) getActivity()).onAddUserClicked();
                }

                @Override
                public void onNo() {

                }
            };
            dlg.show(getFragmentManager(), "YesNoDialogFragment");
        }
    }

    /**
     * Clears the target field at once, then resolves the waypoint's coordinates to an address off
     * the main thread. The result is written on completion only when it is non-null, so a failed
     * lookup leaves the field empty.
     */
    private void lookupAddress(TimeWay timeWay, final AutoCompleteTextView addressEdit) {

        addressEdit.setText(null);

        // Only latitude and longitude are copied from the waypoint, because the lookup reads
        // nothing else.
        Location loc = new Location("");
        loc.setLatitude(timeWay.getLatitude());
        loc.setLongitude(timeWay.getLongitude());

        BackgroundTask task = new BackgroundTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                // Runs on the background thread. The single Location passed to execute arrives as
                // objects[0].
                return resolveAddress((Location[]) objects);
            }

            @Override
            protected void onPostExecute(Object object) {
                // Runs on the UI thread, the only place where addressEdit may be changed.
                applyAddress((String) object);
            }

            protected String resolveAddress(Location... locations) {
                // Passes the fragment's context to LocationUtils.getAddress.
                return LocationUtils.getAddress(locations[0], TripDetailFragment.this.getContext());
            }

            protected void applyAddress(String s) {
                super.onPostExecute(s);

                if (s != null)
                    addressEdit.setText(s);
            }
        };
        task.execute(new Location[]{loc});

    }

    /**
     * The adapter's index lookup decides which row is selected for a given car, including one it
     * does not find. The spinner must already hold a CarListAdapter, or the cast fails.
     */
    private void selectCar(Car2 car2) {
        CarListAdapter adapter = (CarListAdapter) carSpinner.getAdapter();
        int carIndex = adapter.indexOfCar(car2);
        carSpinner.setSelection(carIndex);
    }

    /**
     * The job's prime key is stored as the field's tag, and fillRecord reads that tag back as the
     * category id. With a null job the tag is cleared but the old title text is not.
     */
    private void setCategory(IJob job) {
        if (job != null) {
            categoryEdit.setText(job.getTitle());
            removeTargetButton.setVisibility(View.VISIBLE);
            categoryEdit.setTag(job.getPrimeKey());
        } else {
            removeTargetButton.setVisibility(View.GONE);
            categoryEdit.setTag(null);
        }
    }

    /**
     * Same tag scheme as setCategory, for the journey id.
     */
    private void setJourney(Schedule journey) {
        if (journey != null) {
            journeyEdit.setText(journey.getTitle());
            removeJourneyButton.setVisibility(View.VISIBLE);
            journeyEdit.setTag(journey.getPrimeKey());
        } else {
            removeJourneyButton.setVisibility(View.GONE);
            journeyEdit.setTag(null);
        }
    }

    /**
     * Reload buttons need a waypoint to read. The start uses the first waypoint, so it needs one.
     * The destination uses the last waypoint, so it needs at least two. With one waypoint only the
     * start button is shown.
     */
    public void updateWayPointButtons() {
        List<TimeWay> ways = currentRecord().getWayPoints();
        if (ways.size() > 0)
            reloadStartButton.setVisibility(View.VISIBLE);
        if (ways.size() > 1)
            reloadDestinationButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the object returned by getActivity() to implement TimeRecordProvider. host and
        // converter must be set before showRecord or fillRecord run.
        host = (TimeRecordProvider) getActivity();
        // The unit is read once per fragment creation, so a unit change applies from the next
        // onCreate.
        converter = new DistanceFormatter(AppPreferences.getActiveUnit(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent. The fragment machinery attaches the returned
        // root.
        final View root = inflater.cloneInContext(getActivity()).inflate(R.layout.tripdetail_fragment, null);


        missingDataView = (TextView) root.findViewById(R.id.tvMissingData);
        warningFrame = root.findViewById(R.id.flWarging);

        // The geocoding notice appears only when sync is off, the user has not hidden it, and the
        // free geocoding count is zero or less. All three checks run once, when the view is built.
        if (!((TripApplication) getActivity().getApplication()).isSyncEnabled() && !AppPreferences.isHideGeocoderInfoInTripDetails(getActivity())
                && AppPreferences.getGeocodingFree(getContext()) <= 0) {
            final View geoWarning = root.findViewById(R.id.llGeocodingWarging);

            geoWarning.setVisibility(View.VISIBLE);

            final Button buyButton = (Button) root.findViewById(R.id.btBuyGeocoder);
            buyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    TripDetailsActivity a = (TripDetailsActivity) getActivity();
                    // Requires the host to be a TripDetailsActivity, whose helper starts the
                    // purchase.
                    a.helper.buyGeocodingSubscription();
                }
            });
            Button cancelButton = (Button) root.findViewById(R.id.btHideGeocoderInfo);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stored as a preference, so the notice stays hidden on later openings, not
                    // just for this view.
                    AppPreferences.setHideGeocoderInfoInTripDetails(true, getActivity());
                    geoWarning.setVisibility(View.GONE);

                }
            });
        }
        FloatingActionButton fab = (FloatingActionButton) root.findViewById(R.id.myFab);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                TripDetailsActivity a = (TripDetailsActivity) getActivity();
                // Saving is left to the activity, which owns the record. It is expected to call
                // fillRecord to collect the form's values.
                a.saveRecord();
            }
        });
        categoryEdit = (EditText) root.findViewById(R.id.et_Category);
        removeTargetButton = (ImageButton) root.findViewById(R.id.ibtRemoveKnownTarget);
        journeyEdit = (EditText) root.findViewById(R.id.et_Journey);
        removeJourneyButton = (ImageButton) root.findViewById(R.id.ibtRemoveJourney);
        carSpinner = (Spinner) root.findViewById(R.id.sp_car);
        carLabel = (TextView) root.findViewById(R.id.tvCar);
        tripTypeSpinner = (Spinner) root.findViewById(R.id.sp_type);
        userSpinner = (Spinner) root.findViewById(R.id.sp_user);
        driverLabel = (TextView) root.findViewById(R.id.tvDriver);
        startTimeEdit = (TimeEditText) root.findViewById(R.id.m_etStartTime);
        endTimeEdit = (TimeEditText) root.findViewById(R.id.m_etEndTime);
        startDateEdit = (DateEditText) root.findViewById(R.id.m_etStartDate);
        endDateEdit = (DateEditText) root.findViewById(R.id.m_etEndDate);
        // The titles are passed to the picker dialogs these custom fields open.
        startDateEdit.dialogTitle = getString(R.string.pick_date);
        endDateEdit.dialogTitle = getString(R.string.pick_date);
        startTimeEdit.pickerTitle = getString(R.string.pick_time);
        endTimeEdit.pickerTitle = getString(R.string.pick_time);

        reloadStartButton = (ImageButton) root.findViewById(R.id.ibtReloadStartAddress);
        reloadDestinationButton = (ImageButton) root.findViewById(R.id.ibtReloadDestinationAddress);

        tripTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing or clearing the trip type changes whether "trip type missing" belongs
                // in the warning.
                updateWarning();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {


            }

        });

        reloadStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only reachable once updateWayPointButtons has shown the button, which requires
                // at least one waypoint.
                TimeWay w = currentRecord().getWayPoints().get(0);
                lookupAddress(w, startAddressEdit);
            }
        });
        reloadDestinationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the last waypoint. The button is shown only with two or more, so this
                // differs from index 0.
                TimeWay w = currentRecord().getWayPoints().get(currentRecord().getWayPoints().size() - 1 );
                lookupAddress(w, destinationAddressEdit);
            }
        });

        // Runs when the stop mileage changes. It fills the distance only while the distance is
        // empty, so a typed distance is never overwritten. Start 100 and stop 130 with no distance
        // gives a distance of 30.
        FloatEditText.FloatChangeListener stopChangeListener = new FloatEditText.FloatChangeListener() {
            @Override
            public void onFloatChanged(Float aFloat) {
                try {
                    Float start = startKmEdit.getFloat();
                    Float stop = stopKmEdit.getFloat();
                    Float distance = distanceEdit.getFloat();

                    if (start != null && stop != null) {
                        if (distance == null)
                            distanceEdit.setFloat(stop - start);
                    }
                }catch (Exception ex){
                    // Errors are printed and swallowed so that updateWarning still runs.
                    ex.printStackTrace();
                }
                updateWarning();
            }
        };

        // Runs when the distance changes. It fills the stop mileage only while the stop is empty
        // and a start exists. Start 100 and distance 25 give a stop of 125.
        FloatEditText.FloatChangeListener distanceChangeListener = new FloatEditText.FloatChangeListener() {
            @Override
            public void onFloatChanged(Float aFloat) {
                try {
                    Float start = startKmEdit.getFloat();
                    Float stop = stopKmEdit.getFloat();
                    Float distance = distanceEdit.getFloat();

                    if (distance != null && start != null) {
                        if (stop == null)
                            stopKmEdit.setFloat(start + distance);
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                updateWarning();
            }
        };

        startKmEdit = (FloatEditText) root.findViewById(R.id.et_startKm);
        stopKmEdit = (FloatEditText) root.findViewById(R.id.et_stopKm);
        distanceEdit = (FloatEditText) root.findViewById(R.id.etDistance);
        // Only the stop and distance fields get listeners. Editing the start mileage derives
        // nothing until the calculate button is pressed.
        stopKmEdit.listener = stopChangeListener;
        distanceEdit.listener = distanceChangeListener;

        startKmEdit.dialogTitle = getString(R.string.pick_mileage);
        stopKmEdit.dialogTitle = getString(R.string.pick_mileage);
        distanceEdit.dialogTitle = getString(R.string.pick_distance);
        startAddressEdit = (AutoCompleteTextView) root.findViewById(R.id.etStartAdress);

        destinationAddressEdit = (AutoCompleteTextView) root.findViewById(R.id.etDestiantionAdress);
        descriptionEdit = (AutoCompleteTextView) root.findViewById(R.id.m_etDescription);

        calculateDistanceButton = (Button) root.findViewById(R.id.bt_calculatedistance);

        // Suggestions come from the DAO. The description list uses findAllPending and both address
        // lists use findAllRecords.
        ArrayAdapter<String> descriptions = new ArrayAdapter<String>(getActivity(), R.layout.autocomplete_item, getDataManager().getTimeRecordDao().findAllPending());
        descriptionEdit.setAdapter(descriptions);

        ArrayAdapter<String> addresses = new ArrayAdapter<String>(getActivity(), R.layout.autocomplete_item, getDataManager().getTimeRecordDao().findAllRecords());
        startAddressEdit.setAdapter(addresses);

        // The destination gets its own adapter instance, so it does not share one with the start
        // field.
        destinationAddressEdit.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.autocomplete_item, getDataManager().getTimeRecordDao().findAllRecords()));

        // Unlike the change listeners, this button overwrites the distance when both mileages are
        // set. Otherwise, if a distance is set, it derives whichever mileage is known into the
        // other one. Stop 200 and distance 50 give a start of 150. With only one of the three
        // values set, nothing changes.
        calculateDistanceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    Float start = startKmEdit.getFloat();
                    Float stop = stopKmEdit.getFloat();

                    if (start != null && stop != null) {
                        float distance = stop - start;
                        distanceEdit.setFloat(distance);
                    } else {
                        Float distance = distanceEdit.getFloat();
                        if (distance != null) {
                            if (start != null)
                                stopKmEdit.setFloat(start + distance);
                            if (stop != null)
                                startKmEdit.setFloat(stop - distance);
                        }
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                updateWarning();
            }
        });
        categoryEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The chooser opens on finger lift, so each tap opens it once instead of on both
                // down and up.
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    CategoryChooserFragment chooser = CategoryChooserFragment.newInstance();

                    chooser.jobSelectedListener = new CategoryChooserFragment.JobSelectionListener() {

                        @Override
                        public void onJobSelected(IJob job) {
                            // A chooser entry with no key or the key -1 stands for no category and
                            // clears the selection.
                            if (job.getPrimeKey() == null || job.getPrimeKey().equals(-1L)) {
                                setCategory(null);
                            } else {
                                setCategory(job);
                                // A category can carry a trip type and addresses that prefill the
                                // form. The addresses are applied only when non-empty and the
                                // preference allows it, and they overwrite what is typed.
                                if (job.getRecordType() != null)
                                    tripTypeSpinner.setSelection(job.getRecordType().getCode() + 1);
                                if (job.getAdress() != null && !job.getAdress().isEmpty() && AppPreferences.isTakeAddressFromCategory(getActivity()))
                                    destinationAddressEdit.setText(job.getAdress());
                                if (job.getDepartureAdress() != null && !job.getDepartureAdress().isEmpty() && AppPreferences.isTakeAddressFromCategory(getActivity()))
                                    startAddressEdit.setText(job.getDepartureAdress());
                            }

                        }

                        @Override
                        public void onJobNamed(Long id, String name) {
                        }


                    };
                    chooser.show(getFragmentManager(), "tag");
                }
                // Returning false lets the touch reach the EditText's own handling as well.
                return false;
            }
        });
        journeyEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    EventListFragment chooser = EventListFragment.newInstance();
                    chooser.listener = new EventListFragment.EventSelectionListener() {

                        @Override
                        public void onEventSelected(Schedule journey) {
                            // A null journey from the chooser clears the journey tag, just as
                            // setJourney handles null.
                            setJourney(journey);

                        }


                    };
                    chooser.show(getFragmentManager(), "ChooseJourneyFragment");
                }
                return false;
            }
        });
        // Clears the tag, which fillRecord turns into a null category id, and the visible title.
        removeTargetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                categoryEdit.setTag(null);
                categoryEdit.setText("");
                removeTargetButton.setVisibility(View.GONE);
            }
        });
        removeJourneyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                journeyEdit.setTag(null);
                journeyEdit.setText("");
                removeJourneyButton.setVisibility(View.GONE);
            }
        });
        // When journeys are turned off the whole row is hidden. The tag stays null, so fillRecord
        // saves a null journey id.
        if (!AppPreferences.isJourneysEnabled(getActivity())) {
            root.findViewById(R.id.llJourney).setVisibility(View.GONE);
        }
        // Shows the reload buttons the current record's waypoints allow at the time the view is
        // built.
        updateWayPointButtons();

        final ViewTreeObserver vto = carSpinner.getViewTreeObserver();

        // car changes are only handled after the first layout pass
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removes itself at once, so the car listener is attached on the first layout pass
                // only and never registered twice.
                carSpinner.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                carSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Only an unsaved record, one with no prime key, reacts to a car change.
                        // The activity prepares a new record for the chosen car, and showRecord
                        // then redisplays the record the activity now holds. Saved records keep
                        // their data when the car changes.
                        if (currentRecord().getPrimeKey() == null) {
                            CarListAdapter adapter = (CarListAdapter) carSpinner.getAdapter();

                            Car2 item = (Car2) adapter.getItem(position);

                            TripDetailsActivity a = (TripDetailsActivity) getActivity();
                            a.prepareNewRecord(item);

                            showRecord();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        });


        return root;
    }




    @Override
    public void onResume() {
        super.onResume();
        // Order matters. Both lists must be loaded before showRecord selects the record's car and
        // driver in them. Lists are reloaded on every resume, which picks up cars or drivers added
        // elsewhere.
        loadCars();
        loadUsers();
        showRecord();
        updateWarning();
    }


    /**
     * The warning is shown only for a saved record, one with a prime key, and only if some field
     * is missing. A new record never shows it.
     */
    public void updateWarning() {

        String s;
        if (currentRecord().getPrimeKey() != null && (s = buildMissingDataMessage()).length() > 0) {
            warningFrame.setVisibility(View.VISIBLE);
            missingDataView.setVisibility(View.VISIBLE);
            // Counts the line breaks by comparing the length with and without them. Three missing
            // items give two breaks after the trailing one is trimmed, so maxLines becomes 3.
            int subtractionLength = s.replace(lineSeparator,"").length();
            int modifiedSubtractedLength = s.length() - subtractionLength;
            missingDataView.setMaxLines(modifiedSubtractedLength+1);
            missingDataView.setText(s);
        } else {
            warningFrame.setVisibility(View.GONE);
            missingDataView.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the form into the given record. Mileage and distance are multiplied by meters per
     * unit and cast to int, which truncates. With 1000, 12.3456 becomes 12345. Trip type position
     * 0 writes null, and position n writes the type for code n-1.
     */
    public void fillRecord(ITimeRecord trip) {
        // An empty car list writes a null car id but leaves the record's car object as it was.
        if (carSpinner.getAdapter().isEmpty()) {
            trip.setCarId(null);
        } else {
            trip.setCarId(((Car) carSpinner.getSelectedItem()).getPrimeKey());
            trip.setCar(((Car) carSpinner.getSelectedItem()));
        }
        if (userSpinner.getAdapter().isEmpty()) {
            trip.setUserId(null);
        } else {
            trip.setUserId(((CarSummary) userSpinner.getSelectedItem()).getPrimeKey());
            trip.setUser(((CarSummary) userSpinner.getSelectedItem()));
        }
        if (descriptionEdit.getText() != null)
            trip.setDescription(descriptionEdit.getText().toString());
        if (startAddressEdit.getText() != null)
            trip.setStartAdress(startAddressEdit.getText().toString());
        if (destinationAddressEdit.getText() != null)
            trip.setDestinationAdress(destinationAddressEdit.getText().toString());
        // Each date and time pair is combined into one LocalDateTime, so both parts of each pair
        // are used.
        trip.setStart(startDateEdit.getDate().toLocalDateTime(startTimeEdit.getTime()));
        trip.setEnd(endDateEdit.getDate().toLocalDateTime(endTimeEdit.getTime()));
        if (startKmEdit.getFloat() == null)
            trip.setkmStart(null);
        else
            trip.setkmStart((int) (startKmEdit.getFloat() * converter.getMetersPerUnit()));
        if (stopKmEdit.getFloat() == null)
            trip.setKmStop(null);
        else
            trip.setKmStop((int) (stopKmEdit.getFloat() * converter.getMetersPerUnit()));
        if (distanceEdit.getFloat() == null)
            trip.setDistance(null);
        else
            trip.setDistance((int) (distanceEdit.getFloat() * converter.getMetersPerUnit()));
        if (tripTypeSpinner.getSelectedItemPosition() == 0)
            trip.setRecordType(null);
        else
            trip.setRecordType(RecordType.fromInteger(tripTypeSpinner.getSelectedItemPosition() - 1));
        // Tags are set only by setCategory, setJourney and the remove buttons. They hold the prime
        // key or null, which the Long casts rely on.
        trip.setCategoryId((Long) categoryEdit.getTag());
        trip.setJourneyId((Long) journeyEdit.getTag());
    }



    public void setDestinationAddress(String address) {
        destinationAddressEdit.setText(address);
    }

    /**
     * Requires loadUsers to have run, since userAdapter is null before that.
     */
    protected void selectUser(CarSummary user) {
        int index = userAdapter.indexOfUser(user);
        userSpinner.setSelection(index);
    }

    public void setStartAddress(String address) {
        startAddressEdit.setText(address);
    }

    /**
     * Lists the mileage, distance and trip type fields that are still empty. Each line is followed
     * by a separator, and the last one is trimmed before returning. With nothing missing it
     * returns an empty string, which updateWarning treats as no warning.
     */
    public String buildMissingDataMessage() {


        StringBuilder result = new StringBuilder();

        if (startKmEdit.getFloat() == null) {
            result.append("- " + getContext().getString(R.string.start_mileage_missing));
            result.append(lineSeparator);
        }
        if (stopKmEdit.getFloat() == null) {
            result.append("- " + getContext().getString(R.string.stop_mileage_missing));
            result.append(lineSeparator);
        }
        if (distanceEdit.getFloat() == null) {
            result.append("- " + getContext().getString(R.string.distance_mileage_missing));
            result.append(lineSeparator);
        }
        if (tripTypeSpinner.getSelectedItemPosition() == 0) {
            result.append("- " + getContext().getString(R.string.trip_type_missing));
            result.append(lineSeparator);
        }

        // Any non-empty result ends with the separator, so dropping the last character removes
        // exactly that trailing line break.
        if (result.length() > 1) {
            return result.substring(0, result.length() - 1);
        } else
            return result.toString();

    }



    /**
     * Must be implemented by the activity hosting this fragment, because onCreate casts the
     * activity to it.
     */
    public interface TimeRecordProvider {
        ITimeRecord getTimeRecord();

    }
}
