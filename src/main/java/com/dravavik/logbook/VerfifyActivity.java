/*
 * Lists one car's trip records returned by findByCarAndOdometer for a chosen odometer threshold.
 * The threshold spinner offers four fixed distances shown in the active unit, and a car spinner
 * appears only when more than one car exists. Each selection change rebuilds the list through
 * loadRecords, which also swaps in an empty-state text and opens TripDetailsActivity for a tapped
 * record.
 */
package com.dravavik.logbook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.list.WrappedRecordAdapter;
import app.route.AppPreferences;
import app.route.DistanceFormatter;
import app.trip.BaseTripActivity;
import car.Car2;
import app.lists.CarListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerfifyActivity extends BaseTripActivity {
    private Spinner thresholdSpinner;
    private Spinner carSpinner;
    private CarListAdapter carAdapter;
    private List cars;
    /**
     * Maps spinner position to threshold: 0 to 100, 1 to 250, 2 to 500, 3 to 1000; the labels are
     * built in the same order, so picking position 2 queries with 500.
     */
    Map thresholds = new HashMap<>();
    private ListView resultList;
    private List records;
    private TextView emptyView;
    private DistanceFormatter formatter;
    private WrappedRecordAdapter tripAdapter;

    /**
     * Lets the anonymous listeners reach the activity as a Context.
     */
    private Context getContext(){
        return  this;
    }

    private  Car2 selectedCar(){
        // Null when there are no cars; with one car, the spinner is hidden and has no adapter, so
        // the only list entry is used.
        if (cars.isEmpty()) return null;
        Car2 car = cars.size() > 1 ? (Car2) carSpinner.getSelectedItem(): (Car2) cars.get(0);
        return car;
    }

    private void loadRecords(Car2 car){
        // Without cars, the list is empty and the null car is never dereferenced.
        if (cars.isEmpty()) {
            records = new ArrayList<>();
        }else {
            Float threshold = (Float) thresholds.get(thresholdSpinner.getSelectedItemPosition());
            records = getComponent().getTimeRecordDao().findByCarAndOdometer(car.getPrimeKey(), threshold);
        }

        // Exactly one of the empty text and the list is visible.
        if (records.size() == 0){
            emptyView.setVisibility(View.VISIBLE);
            resultList.setVisibility(View.GONE);
        }else{
            emptyView.setVisibility(View.GONE);
            resultList.setVisibility(View.VISIBLE);
        }
        WrappedRecordAdapter.RecordClickListener listener = new WrappedRecordAdapter.RecordClickListener() {
            @Override
            public void onRecordClicked(ITimeRecord record) {
                Intent intent = new Intent(getContext(), TripDetailsActivity.class);
                intent.putExtra("TRIP_ID", record.getPrimeKey());
                getContext().startActivity(intent);
            }
        };
        // A new adapter is built on every load rather than updating the previous one.
        tripAdapter = new WrappedRecordAdapter(getContext(), R.layout.time_list_item, records, listener);
        resultList.setAdapter(tripAdapter);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_verfify;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        formatter = new DistanceFormatter(AppPreferences.getActiveUnit(getContext()));
        thresholds.put(0,100f);
        thresholds.put(1,250f);
        thresholds.put(2,500f);
        thresholds.put(3,1000f);
        resultList = (ListView) findViewById(R.id.lvResult);
        emptyView = findViewById(R.id.tvManual);

        ArrayList<String> list = new ArrayList<>();
        // The labels are formatted from the same map values, so the shown distance and the queried
        // threshold match.
        list.add(formatter.formatFloatDistance((Float) thresholds.get(0), this.getContext()));
        list.add(formatter.formatFloatDistance((Float) thresholds.get(1), this.getContext()));
        list.add(formatter.formatFloatDistance((Float) thresholds.get(2), this.getContext()));
        list.add(formatter.formatFloatDistance((Float) thresholds.get(3), this.getContext()));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        thresholdSpinner = (Spinner) findViewById(R.id.sp_threshold);
        thresholdSpinner.setAdapter(dataAdapter);
        thresholdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                loadRecords(selectedCar());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        cars =  getComponent().getSettings().listAll();
        carSpinner = (Spinner) findViewById(R.id.sp_car);
        // Only with several cars is the car spinner filled, with a listener that reloads on
        // selection; otherwise it is hidden and records load once here.
        if (cars.size() > 1) {
            carAdapter = new CarListAdapter(getContext(), R.layout.car_list_item, cars, null);
            carSpinner.setAdapter(carAdapter);
            carSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    loadRecords(selectedCar());
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }else {
            carSpinner.setVisibility(View.GONE);
            loadRecords(selectedCar());
        }
    }
}
