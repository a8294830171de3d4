package com.dravavik.logbook.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.TripDetailsActivity;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import org.joda.time.Duration;

import app.export.dialogs.BaseFragment;
import app.refresh.Refreshable;
import app.route.DateFormats;
import car.Car2;

/**
 * The page of one car on the logbook screen: the car, the duration of the running trip (fed by
 * the screen's ticker through setDuration) and the car's last finished trip, which opens its
 * details on a tap. Coming back from those details reports a data change to the screen.
 */
public class JourneyFragment extends BaseFragment implements Refreshable {

    /**
     * The tab title of the page.
     */
    public String title;

    private Long carId;
    private TextView carText;
    private TextView durationText;
    private TextView lastTripText;
    private Duration duration = new Duration(0);
    private boolean detailsOpened = false;
    private Listener listener;

    /**
     * Implemented by the screen that shows the pages.
     */
    public interface Listener {
        void onDataChanged();
    }

    public static JourneyFragment newInstance(Long carId) {
        JourneyFragment fragment = new JourneyFragment();
        Bundle args = new Bundle();
        args.putLong("carId", carId);
        fragment.setArguments(args);
        return fragment;
    }

    public Long getCarId() {
        if (carId == null && getArguments() != null && getArguments().containsKey("carId")) {
            carId = getArguments().getLong("carId");
        }
        return carId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getCarId();
        if (getActivity() instanceof Listener) {
            listener = (Listener) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.cloneInContext(getActivity()).inflate(R.layout.journey_fragment, container, false);
        carText = (TextView) view.findViewById(R.id.tvCar);
        durationText = (TextView) view.findViewById(R.id.tvTime);
        lastTripText = (TextView) view.findViewById(R.id.tvLastTrip);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
        // The trip may have been changed on its detail screen.
        if (detailsOpened) {
            detailsOpened = false;
            if (listener != null) {
                listener.onDataChanged();
            }
        }
    }

    /**
     * Shows the car and its last finished trip again.
     */
    @Override
    public void refresh() {
        if (carText == null || getActivity() == null || getCarId() == null) {
            return;
        }
        Car2 car = getDataAccess().getSettings().loadById(getCarId());
        carText.setText(car != null ? car.getName() : "");
        showDuration();

        // The finished trip of this car with the latest end.
        final ITimeRecord lastTrip = getDataAccess().getTimeRecordDao().findByPrimeKey(getCarId());
        if (lastTrip == null) {
            lastTripText.setText(getString(R.string.no_finished_trip));
            lastTripText.setOnClickListener(null);
            return;
        }
        StringBuilder text = new StringBuilder();
        text.append(DateFormats.formatTimeRange(lastTrip.getStart(), lastTrip.getEnd()));
        if (lastTrip.getStartAdress() != null) {
            text.append("\n").append(lastTrip.getStartAdress());
        }
        if (lastTrip.getDestinationAdress() != null) {
            text.append("\n").append(lastTrip.getDestinationAdress());
        }
        lastTripText.setText(text.toString());
        lastTripText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailsOpened = true;
                Intent intent = new Intent(getActivity(), TripDetailsActivity.class);
                intent.putExtra("TRIP_ID", lastTrip.getPrimeKey());
                startActivity(intent);
            }
        });
    }

    /**
     * The running trip's duration; zero when no trip runs. A page without a view keeps the value
     * and shows it once its view exists.
     */
    public void setDuration(Duration duration) {
        this.duration = duration;
        showDuration();
    }

    private void showDuration() {
        if (durationText != null) {
            durationText.setText(DateFormats.getDurationFormatter().print(duration.toPeriod()));
        }
    }
}
