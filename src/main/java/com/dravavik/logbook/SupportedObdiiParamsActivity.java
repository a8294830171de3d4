/*
 * Lists every OBD-II command the app knows as a checkbox for one car, loaded by the "ID" intent
 * extra. Commands the car reported as supported keep the default background and the others are
 * greyed. The car's saved desired commands come back pre-checked. A clear button wipes the
 * reported support, saves the car, and rebuilds the list.
 */
package com.dravavik.logbook;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.obd.ObdCommandRegistry;
import app.trip.BaseTripActivity;

import car.Car2;

import com.github.pires.obd.commands.ObdCommand;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.Car;

import java.util.List;

import com.github.pires.obd.enums.FuelType;

/**
 * Shows which OBD-II commands the selected car supports.
 */
public class SupportedObdiiParamsActivity extends BaseTripActivity {

    private Car2 car;
    private TextView noDataText;
    private TextView vinText;
    private TextView fuelTypeText;
    private Button clearButton;

    private Car2 getCar() {
        return car;
    }

    private Context getActivityContext() {
        return this;
    }

    /**
     * Rebuilds the checkbox list. A null supported list means no data was reported: the no-data
     * text is shown and the clear button is hidden.
     */
    private void populateCheckBoxes(Car2 car, LinearLayout layout) {
        layout.removeAllViews();
        List<ObdCommand> supported = ((Car) car).getSupportedCommands();
        if (supported == null) {
            noDataText.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.GONE);
            return;
        }
        else
        {
            noDataText.setVisibility(View.GONE);
            clearButton.setVisibility(View.VISIBLE);
        }

        List<ObdCommand> all = ObdCommandRegistry.createCommands();
        for (ObdCommand c : all) {
            CheckBox ch = new CheckBox(getActivityContext());
            ch.setText(c.getName());
            // The tag holds the command's class name, which is the key matched against the
            // desired-commands string below.
            ch.setTag(c.getClass().getName());
            boolean isSupported = false;
            for (ObdCommand sc : supported) {
                // Support is decided by class equality, not instance identity, since the registry
                // creates new command objects.
                if (c.getClass().equals(sc.getClass())) isSupported = true;
            }
            if (!isSupported) ch.setBackgroundColor(Color.LTGRAY);
            layout.addView(ch);
        }

        if (car.getDesiredCommands()!=null){
            // The desired commands are stored as comma-separated class names. For "a.B,c.D", the
            // boxes tagged a.B and c.D get checked; names with no matching box are ignored.
            String[] desired = car.getDesiredCommands().split(",");
            for (int i = 0; i < desired.length; i++) {
                for (int j = 0; j < layout.getChildCount(); j++) {
                    CheckBox ch = (CheckBox)layout.getChildAt(j);
                    if (ch.getTag().equals(desired[i])) ch.setChecked(true);
                }
            }
        }


    }

    @Override
	protected int getLayoutResId() {
		return R.layout.activity_supported_obdii_params;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an "ID" extra, the car field is not loaded here.
        if (getIntent().hasExtra("ID")){
            car = getComponent().getSettings().loadById(getIntent().getLongExtra("ID", -1));
        }

        final LinearLayout llCh = findViewById(R.id.llCheckBoxes);
        noDataText = findViewById(R.id.tvNoData);
        vinText = findViewById(R.id.tvVin);
        fuelTypeText = findViewById(R.id.tvFuelType);

        if (car.getVin()!=null) vinText.setText(car.getVin());
        if (car.getFuleTypeFromOBbdii()!=null) {
            // The stored fuel-type value is mapped to the library's FuelType to display its
            // description.
            FuelType fuelType = FuelType.fromValue(car.getFuleTypeFromOBbdii());
            fuelTypeText.setText(fuelType.getDescription());
        }

        clearButton = findViewById(R.id.btClear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The car is saved before the rebuild, so the list reflects what was stored.
                if (getCar()!=null){
                    getCar().clearSupportedObdiiCommands();
                    getComponent().getSettings().insert(getCar());
                    populateCheckBoxes(getCar(), llCh);
                }
            }
        });

        populateCheckBoxes(getCar(), llCh);
    }

}
