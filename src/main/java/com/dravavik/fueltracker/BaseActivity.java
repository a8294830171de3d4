package com.dravavik.fueltracker;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dravavik.commons.controls.DateEditText;
import com.dravavik.commons.controls.FloatEditText;
import com.dravavik.commons.controls.TimeEditText;
import com.dravavik.freelogbook.R;

import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

import app.data2.Expense2;
import app.lists.CarListAdapter;
import app.route.AppPreferences;
import app.route.DistanceFormatter;
import app.trip.TripApplication;
import car.Car2;
import repository.DataAccess;

/**
 * Base of the fuel tracker detail screens. It holds the edited entry in record, shows the
 * screen's layout with its toolbar, fills the common fields (date, time, car, mileage, cost and
 * note) from the entry in initViews and copies them back in save; storing is left to the subclass.
 */
public abstract class BaseActivity extends AppCompatActivity {

	/**
	 * The edited entry. Subclasses set it before calling super.onCreate.
	 */
	protected Expense2 record;

	private DateEditText dateField;
	private TimeEditText timeField;
	private Spinner carSpinner;
	private FloatEditText mileageField;
	private FloatEditText costField;
	private EditText noteField;
	private DistanceFormatter formatter;

	protected abstract int getLayoutId();

	/**
	 * The application's repository session.
	 */
	public DataAccess getDataManager() {
		return ((TripApplication) getApplication()).getSession();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
	}

	/**
	 * Finds the common fields and fills them from record. Mileage is stored in meters and shown in
	 * the active distance unit.
	 */
	protected void initViews() {
		formatter = new DistanceFormatter(AppPreferences.getActiveUnit(this));

		dateField = (DateEditText) findViewById(R.id.dateField);
		timeField = (TimeEditText) findViewById(R.id.timeField);
		carSpinner = (Spinner) findViewById(R.id.carSpinner);
		mileageField = (FloatEditText) findViewById(R.id.mileageField);
		costField = (FloatEditText) findViewById(R.id.totalCostField);
		noteField = (EditText) findViewById(R.id.descriptionField);

		dateField.dialogTitle = getString(R.string.date_time_picker_title);
		timeField.pickerTitle = getString(R.string.time);
		mileageField.dialogTitle = getString(R.string.distance_dialog_title);
		costField.dialogTitle = getString(R.string.currency_label);
		costField.set_nf(DistanceFormatter.twoDecimalFormat());

		List<Car2> cars = getDataManager().getSettings().listAll();
		CarListAdapter carAdapter = new CarListAdapter(this, R.layout.spinner_item_car, cars, null);
		carSpinner.setAdapter(carAdapter);

		if (record.getTime() != null) {
			dateField.setDate(record.getTime().toLocalDate());
			timeField.setTime(record.getTime().toLocalTime());
		}
		if (record.getCarId() != null) {
			Car2 car = getDataManager().getSettings().loadById(record.getCarId());
			if (car != null) {
				carSpinner.setSelection(carAdapter.indexOfCar(car));
			}
		}
		if (record.getMileage() != null && record.getMileage() != -1) {
			mileageField.setFloat(record.getMileage() / formatter.getMetersPerUnit());
		}
		if (record.getCost() != null) {
			costField.setFloat(record.getCost());
		}
		if (record.getDescription() != null) {
			noteField.setText(record.getDescription());
		}
	}

	/**
	 * Copies the common fields into record. An empty date or time keeps the stored time; an empty
	 * mileage or cost clears the value.
	 */
	protected void save() {
		LocalDate date = dateField.getDate();
		LocalTime time = timeField.getTime();
		if (date != null && time != null) {
			record.setTime(date.toLocalDateTime(time));
		}
		Car2 car = (Car2) carSpinner.getSelectedItem();
		if (car != null) {
			record.setCarId(car.getPrimeKey());
		}
		Float mileage = mileageField.getFloat();
		record.setMileage(mileage == null ? null : (int) (mileage * formatter.getMetersPerUnit()));
		record.setCost(costField.getFloat());
		record.setDescription(noteField.getText().toString());
	}
}
