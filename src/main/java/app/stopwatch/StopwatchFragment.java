/*
 * Drives a stopwatch screen for one car that switches between an editable form and a read-only
 * view of the running trip. onResume loads the car and calls refreshState, which reads the current
 * record from the image repository: with none, resetForm enables the inputs and restores inputs
 * saved for this car; with one for this car, bindRecord locks the inputs and shows edit buttons.
 * Each edit dialog reads the stored record again, changes one field, saves it and rebinds. The
 * clock button starts a record from the form or stops the running one, depending on the recording
 * id kept in AppPreferences. When nothing is running, onPause saves the typed inputs per car.
 */
package app.stopwatch;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Spinner;
import android.widget.Toast;

import com.dravavik.commons.controls.FloatEditText;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.TripDetailsActivity;
import com.dravavik.logbook.controls.ClockFloatingActionButton;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.IJob;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;
import com.dravavik.logbook.service.LocationTrackerService;

import app.route.BitmapUtils;
import app.route.DistanceFormatter;
import app.export.dialogs.BaseFragment;
import app.export.dialogs.ChooseTripTypeFragment;
import app.category.CategoryChooserFragment;
import app.dialog.ConfirmCheckDialogFragment;
import app.dialog.InputDialog;
import app.dialog.NumberInputDialog;
import app.route.AppPreferences;
import app.trips.LocationUtils;
import app.trips.StopwatchInputs;
import car.Car2;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

public class StopwatchFragment extends BaseFragment
{
	/**
	 * Null when no stopwatch runs. The note and mileage edit dialogs use it without a null check;
	 * their buttons become visible only in bindRecord, which runs only while a record exists.
	 */
	private ITimeRecord runningRecord;

	public String title;

	public ClockFloatingActionButton clockButton;

	private ImageView carImage;
	private CheckBox gpsCheckBox;
	public AutoCompleteTextView noteEdit;
	public FloatEditText mileageEdit;
	private Spinner tripTypeSpinner;
	public EditText categoryEdit;


	private ImageButton removeCategoryButton;
	private ImageButton editCategoryButton;
	private ImageButton editNoteButton;
	private ImageButton editMileageButton;
	private ImageButton editTripTypeButton;
	/**
	 * onCreate and onResume overwrite this from the "id" argument, so the bundle value wins over the field set
	 * in newInstance.
	 */
	public Long carId;

	/**
	 * Converts between the stored whole-number meter values and the unit the user sees, through
	 * getMetersPerUnit.
	 */
	private DistanceFormatter distanceUnits;
	private View rootView;
	private Host host;
	private Car2 car;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		distanceUnits = new DistanceFormatter(AppPreferences.getActiveUnit(getActivity()));
		// The object from getActivity() must implement Host, or this cast throws ClassCastException.
		host = (Host) getActivity();

		// Bundle.getLong returns 0 when the key is absent. newInstance always writes this key.
		carId = getArguments().getLong("id");
	}

	@Override
	public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState)
	{
		inflater = inflater.cloneInContext(getActivity());
		rootView = inflater.inflate(R.layout.stopwatchnew , null);

		mileageEdit = (FloatEditText) rootView.findViewById(R.id.et_km_abfahrt);
		mileageEdit.dialogTitle = getString(R.string.mileage);

		tripTypeSpinner = (Spinner) rootView.findViewById(R.id.sp_type);
		editTripTypeButton = rootView.findViewById(R.id.ibtEditTripType);

		editTripTypeButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ChooseTripTypeFragment diag = ChooseTripTypeFragment.newInstance();
				diag.listener = new ChooseTripTypeFragment.TripTypeListener()
				{
					@Override
					public void onTripTypeSelected(int id)
					{
						// The stored trip is read again, so what services wrote since the start (the
						// start address) stays. A chosen trip type is dropped when no record is
						// running.
						runningRecord = getRepositories().getImageRepository().getCurrentRecord();
						if (runningRecord != null)
						{
							runningRecord.setRecordType(RecordType.fromInteger(id));
							getRepositories().getTimeRecordDao().saveLocal(runningRecord);
							bindRecord(runningRecord, gpsCheckBox.isChecked());
						}
					}
				};
				diag.show(StopwatchFragment.this.getFragmentManager() , "ChooseTripType");
			}
		});


		rootView.findViewById(R.id.flImageBorder);
		noteEdit = (AutoCompleteTextView) rootView.findViewById(R.id.et_notiz);
		carImage = (ImageView) rootView.findViewById(R.id.ivCar);
		gpsCheckBox = (CheckBox) rootView.findViewById(R.id.cb_recordWay);


		// Pending descriptions become suggestions in the note field's dropdown.
		List<String> allDescriptions = getRepositories().getTimeRecordDao().findAllPending();
		ArrayAdapter<String> adaptbav = new ArrayAdapter<String>(getActivity() , R.layout.autocomplete_item , allDescriptions);
		noteEdit.setAdapter(adaptbav);

		clockButton = (ClockFloatingActionButton) rootView.findViewById(R.id.fabStartStop);
		clockButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The Host contract lets the activity block both starting and stopping.
				if (!host.checkTrial()) {
					return;
				}
				// -1 means no timer is running
				Long timerecId = Long.valueOf(AppPreferences.getRecordingTimerecordId(getActivity()));
				if (!timerecId.equals(-1L))
				{
					stopAndShowDetails();
				} else
				{
					startNewRecord();
				}
			}
		});


		editNoteButton = (ImageButton) rootView.findViewById(R.id.ibtEditNote);
		editMileageButton = (ImageButton) rootView.findViewById(R.id.ibtEditMileage);
		editNoteButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				InputDialog dlg = InputDialog.newInstance(getString(R.string.enter_new_description) , runningRecord.getDescription());
				dlg.callback = new InputDialog.InputListener()
				{

					@Override
					public void onTextChanged(String newDescription)
					{
						// Read again, as for the trip type.
						runningRecord = getRepositories().getImageRepository().getCurrentRecord();
						runningRecord.setDescription(newDescription);
						getRepositories().getTimeRecordDao().saveLocal(runningRecord);
						bindRecord(runningRecord, gpsCheckBox.isChecked());
					}

					@Override
					public void onNumberChanged(Float newDescription)
					{
					}
				};
				dlg.show(getFragmentManager() , "InputDialogFragment");
			}
		});
		editMileageButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The stored start mileage is shown in display units. With 12500 stored and 1000
				// meters per unit, the dialog opens at 12.5; the float cast keeps the fraction. A
				// null mileage opens the dialog empty.
				NumberInputDialog diag = NumberInputDialog.newInstance(runningRecord.getKmStart() != null ? (float) runningRecord.getKmStart() / distanceUnits.getMetersPerUnit() : null , getString(R.string.distance));
				diag.callback = new NumberInputDialog.NumberListener()
				{

					@Override
					public void onIntChanged(Integer newValue)
					{
					}

					@Override
					public void onFloatChanged(Float newValue)
					{
						mileageEdit.setFloat(newValue);
						// The edit field keeps display units, and the record (read again, as for the
						// trip type) gets the converted stored value.
						runningRecord = getRepositories().getImageRepository().getCurrentRecord();
						runningRecord.setkmStart(distanceUnits.toBaseUnits(newValue));
						getRepositories().getTimeRecordDao().saveLocal(runningRecord);
						bindRecord(runningRecord, gpsCheckBox.isChecked());
					}
				};
				diag.show(StopwatchFragment.this.getFragmentManager() , "NumericInputDialogFragment");
			}
		});

		categoryEdit = (EditText) rootView.findViewById(R.id.et_Category);
		removeCategoryButton = (ImageButton) rootView.findViewById(R.id.ibtRemoveKnownTarget);
		editCategoryButton = (ImageButton) rootView.findViewById(R.id.ibtEditCategory);

		editCategoryButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CategoryChooserFragment cc = CategoryChooserFragment.newInstance();
				cc.jobSelectedListener = new CategoryChooserFragment.JobSelectionListener()
				{

					@Override
					public void onJobSelected(IJob selectedJob)
					{
						// A job whose key is -1 stands for no category, so it is stored as null,
						// like a null selection.
						Long categoryId = selectedJob != null ? selectedJob.getPrimeKey() : null;
						if (categoryId != null && categoryId.equals(-1L))
						{
							categoryId = null;
						}
						// Read again, as for the trip type.
						runningRecord = getRepositories().getImageRepository().getCurrentRecord();
						if (runningRecord != null && runningRecord != null)
						{
							runningRecord.setCategoryId(categoryId);
							getRepositories().getTimeRecordDao().saveLocal(runningRecord);
							bindRecord(runningRecord, gpsCheckBox.isChecked());
						}
					}

					@Override
					public void onJobNamed(Long jobId , String jobTitle)
					{
						;
					}
				};
				cc.show(getFragmentManager() , "ChooseCategoryFragment");
			}
		});
		categoryEdit.setOnTouchListener(new OnTouchListener()
		{

			@Override
			public boolean onTouch(View v , MotionEvent e)
			{
				// Acting only on ACTION_UP opens one dialog per tap. Returning false leaves normal
				// touch handling to the EditText.
				if (e.getAction() == MotionEvent.ACTION_UP)
				{
					CategoryChooserFragment cc = CategoryChooserFragment.newInstance();

					cc.jobSelectedListener = new CategoryChooserFragment.JobSelectionListener()
					{

						@Override
						public void onJobSelected(IJob selectedJob)
						{
							// A null or -1 key clears the category; any other key fills the field
							// and its tag.
							if (selectedJob.getPrimeKey() == null || selectedJob.getPrimeKey().equals(-1L))
							{
								applyCategoryJob(null);
							} else
							{
								applyCategoryJob(selectedJob);
								RecordType recordType = selectedJob.getRecordType();
								if (recordType != null)
								{
									// The spinner position is used as the RecordType code, here
									// and in startNewRecord and bindRecord, so the spinner entries
									// must be in code order.
									tripTypeSpinner.setSelection(recordType.getCode());
								}
							}
						}

						@Override
						public void onJobNamed(Long jobId , String jobTitle)
						{
							;
						}
					};
					cc.show(StopwatchFragment.this.getFragmentManager() , "tag");
				}


				return false;
			}
		});
		removeCategoryButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// startNewRecord and onPause read the tag as the category id, so clearing only the text
				// would keep the old id.
				categoryEdit.setTag(null);
				categoryEdit.setText("");

				removeCategoryButton.setVisibility(View.GONE);
			}
		});

		return rootView;
	}


	/**
	 * Needs runningRecord to be set. refreshState or startNewRecord sets it before the clock
	 * button can reach this path.
	 */
	private void stopAndShowDetails()
	{

		getRepositories().getImageRepository().stopCurrent(getActivity());

		Intent viewTripIntent = new Intent(getActivity() , TripDetailsActivity.class);
		viewTripIntent.putExtra("TRIP_ID" , runningRecord.getPrimeKey());
		startActivity(viewTripIntent);

	}

	private void startNewRecord()
	{
		// With recording on and the GPS provider off, only a warning is shown and no record
		// starts. The user must tap the clock again after enabling GPS.
		if (gpsCheckBox.isChecked() && !Boolean.valueOf(LocationUtils.isProviderEnabled(LocationManager.GPS_PROVIDER , getActivity())))
		{
			ConfirmCheckDialogFragment frag = ConfirmCheckDialogFragment.newResYesInstance(R.string.stopwatch_warn_gps_title ,
			        R.string.stopwatch_warn_gps_summary ,
			        R.string.bt_Ok);
			frag.show(getFragmentManager() , "YesNoDialogFragment");
		} else
		{
			TimeRecord newTrip = new TimeRecord();
			// Milliseconds are zeroed so the stored start time is whole seconds.
			newTrip.setStart(new LocalDateTime().withMillisOfSecond(0));
			newTrip.setDescription(noteEdit.getText().toString());
			newTrip.setCategoryId((Long) categoryEdit.getTag());
			// The display value is converted to whole meters by truncation. For example, 12.57 at
			// 1000 meters per unit gives 12570; an empty field stores null.
			newTrip.setkmStart(mileageEdit.getFloat() == null ? null : (int) (mileageEdit.getFloat() * distanceUnits.getMetersPerUnit()));
			// Requires car to be loaded, which onResume does.
			newTrip.setCarId(car.getPrimeKey());
			newTrip.setRecordType(RecordType.fromInteger(tripTypeSpinner.getSelectedItemPosition()));

			// The repository's returned record replaces runningRecord, so later stop and edit
			// calls use the stored record.
			runningRecord = getRepositories().getImageRepository().startStopwatch(getActivity() , newTrip , gpsCheckBox.isChecked());
		}
	}


	/**
	 * Implemented by the object from getActivity(). Returning false makes the clock button do nothing.
	 */
	public interface Host
	{
		boolean checkTrial();
	}


	/**
	 * carId is unboxed by putLong, so it must not be null.
	 */
	public static StopwatchFragment newInstance(Long carId)
	{
		StopwatchFragment f = new StopwatchFragment();

		f.carId = carId;
		Bundle args = new Bundle();
		args.putLong("id" , carId);
		f.setArguments(args);

		return f;
	}


	private void showRecord(ITimeRecord tr)
	{
		bindRecord(tr, false);
	}

	/**
	 * Switches the form to read-only mode. Fields are cleared first, so a record missing a value
	 * never shows an older value.
	 */
	private void bindRecord(ITimeRecord tr, boolean isRecordWay)
	{
		tripTypeSpinner.setEnabled(false);
		rootView.requestFocus();
		mileageEdit.setFloat(null);
		noteEdit.setText("");
		if (tr != null)
		{
			// A start mileage of -1 counts as unset, like null, and leaves the field empty.
			if (tr.getKmStart() != null && tr.getKmStart() != -1)
			{
				mileageEdit.setFloat(tr.getKmStart() / distanceUnits.getMetersPerUnit());
			}
			if (tr.getRecordType() != null)
			{
				tripTypeSpinner.setSelection(tr.getRecordType().getCode());
			}
			if (tr.getDescription() != null)
			{
				noteEdit.setText(tr.getDescription());
			}
		}
		noteEdit.setEnabled(false);
		mileageEdit.setEnabled(false);
		categoryEdit.setEnabled(false);
		removeCategoryButton.setEnabled(false);
		tripTypeSpinner.setEnabled(false);
		gpsCheckBox.setEnabled(false);

		// The category is looked up as a job by id and shown through applyCategoryText, which also
		// sets the tag that edits and onPause read.
		if (runningRecord.getCategoryId() != null)
		{
			applyCategoryText(getRepositories().getJobRepository().findJobById(runningRecord.getCategoryId()));
		} else
		{
			applyCategoryText(null);
		}

		removeCategoryButton.setVisibility(View.GONE);
		editMileageButton.setVisibility(View.VISIBLE);
		editNoteButton.setVisibility(View.VISIBLE);
		editCategoryButton.setVisibility(View.VISIBLE);
		editTripTypeButton.setVisibility(View.VISIBLE);

		gpsCheckBox.setEnabled(false);
		// When the caller did not ask for a recorded way, the box shows whether the location
		// tracker service is currently running.
		gpsCheckBox.setChecked(isRecordWay ? true : LocationTrackerService.running);
		// Dropping the listener stops toggles from writing the record-way preference while a
		// record is shown.
		gpsCheckBox.setOnCheckedChangeListener(null);

		clockButton.setIsRunning(true);
	}

	/**
	 * Unlike applyCategoryText, this also shows or hides the remove button, which the editable
	 * form uses.
	 */
	private void applyCategoryJob(IJob selectedJob)
	{
		if (selectedJob != null)
		{
			categoryEdit.setText(selectedJob.getTitle());
			removeCategoryButton.setVisibility(View.VISIBLE);
			categoryEdit.setTag(selectedJob.getPrimeKey());
		} else
		{
			categoryEdit.setText("");
			removeCategoryButton.setVisibility(View.GONE);
			categoryEdit.setTag(null);
		}
	}

	/**
	 * Leaves the remove button alone; bindRecord hides it.
	 */
	private void applyCategoryText(IJob job)
	{
		if (job != null)
		{
			categoryEdit.setText(job.getTitle());
			categoryEdit.setTag(job.getPrimeKey());
		} else
		{
			categoryEdit.setText("");
			categoryEdit.setTag(null);
		}
	}

	/**
	 * Switches the form to editable mode for a new trip. Defaults come from a stored record's stop
	 * mileage and type, then saved note and category inputs are applied over them.
	 */
	private void resetForm()
	{

		applyCategoryJob(null);

		noteEdit.setText("");
		mileageEdit.setFloat(null);
		if (car != null)
		{
			ITimeRecord tr = getRepositories().getTimeRecordDao().findByPrimeKey(car.getPrimeKey());
			if (tr != null)
			{
				Integer mileage = tr.getKmStop();
				if (mileage != null)
				{
					mileageEdit.setFloat((float) mileage / distanceUnits.getMetersPerUnit());
				}
				if (tr.getRecordType() != null)
				{
					tripTypeSpinner.setSelection(tr.getRecordType().getCode());
				}
			}
		}

		editMileageButton.setVisibility(View.GONE);
		editNoteButton.setVisibility(View.GONE);
		editCategoryButton.setVisibility(View.GONE);
		editTripTypeButton.setVisibility(View.GONE);
		noteEdit.setEnabled(true);
		mileageEdit.setEnabled(true);
		categoryEdit.setEnabled(true);
		removeCategoryButton.setEnabled(true);
		tripTypeSpinner.setEnabled(true);
		gpsCheckBox.setEnabled(true);

		applyCategoryJob(null);

		boolean recordWay = AppPreferences.isRecordWay(getActivity());
		gpsCheckBox.setChecked(recordWay);
		gpsCheckBox.setEnabled(true);
		// The listener is attached after setChecked, so loading the preference does not write it
		// back. Each later toggle saves it at once.
		gpsCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView , boolean isChecked)
			{
				AppPreferences.setRecordWay(getActivity() , gpsCheckBox.isChecked());
			}
		});

		// load inputs
		StopwatchInputs saved = StopwatchInputs.loadInputs(getContext() , carId);
		if (saved != null)
		{
			if (saved.label != null)
			{
				noteEdit.setText(saved.label);
			}
			if (saved.timerecordId != null)
			{
				// Inputs saved in onPause put the category tag in timerecordId, which is looked up as a
				// job here.
				applyCategoryJob(getRepositories().getJobRepository().findJobById(saved.timerecordId));
			}
		}

		clockButton.setIsRunning(false);
	}

	@Override
	public void onPause()
	{
		// Cleared first so refreshState calls made while paused return early.
		isResumed = false;

		ITimeRecord r = getRepositories().getImageRepository().getCurrentRecord();

		// Inputs are saved only while no record runs, because a running record already holds its
		// values in storage.
		if (r == null)
		{
			StopwatchInputs saved = null;

			if (categoryEdit.getTag() != null)
			{
				// The object is created only when at least one field has a value, so saveInputs is
				// not called for an empty form.
				saved = new StopwatchInputs();
				saved.timerecordId = (Long) categoryEdit.getTag();
			}

			if (noteEdit.getText().length() > 0)
			{
				if (saved == null)
				{
					saved = new StopwatchInputs();
				}
				saved.label = noteEdit.getText().toString();
			}

			if (mileageEdit.getFloat() != null)
			{
				if (saved == null)
				{
					saved = new StopwatchInputs();
				}
				saved.distance = mileageEdit.getFloat();
			}

			if (saved != null)
			{
				saved.carId = carId;
				StopwatchInputs.saveInputs(getContext() , carId , saved);
			}
		}
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Car is re-read on every onResume, so edits made elsewhere to the car show up.
		carId = getArguments().getLong("id");
		car = getRepositories().getSettings().loadById(carId);
		isResumed = true;
		refreshState();
	}

	public boolean isResumed;

	/**
	 * Public and guarded by isResumed, so outside callers can ask for a refresh at any time. Any
	 * exception is shown as a toast rather than thrown.
	 */
	public void refreshState()
	{
		try
		{
			if (!isResumed)
			{
				return;
			}
			runningRecord = getRepositories().getImageRepository().getCurrentRecord();

			if (runningRecord == null)
			{
				resetForm();
			} else
			{
				// A running record for another car leaves the form as it is, neither reset nor
				// bound.
				if (runningRecord.getCarId().equals(car.getPrimeKey()))
				{
					showRecord(runningRecord);
				}
			}
			loadCarImage(car.getImageUrl());

		} catch (Exception exc)
		{
			Toast.makeText(getActivity() , exc.getMessage() , Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * CENTER is set first so a missing file keeps the default image centred. CENTER_CROP is
	 * applied only after a bitmap is loaded.
	 */
	public void loadCarImage(String filePath)
	{
		carImage.setScaleType(ScaleType.CENTER);
		if (filePath != null)
		{
			File imgFile = new File(filePath);
			if (imgFile.exists())
			{
				Bitmap myBitmap = BitmapUtils.decodeFile(imgFile.getAbsolutePath());
				ExifInterface exif;
				// Stays -1 when the EXIF data cannot be read or has no orientation tag; the bitmap
				// is then shown without rotation.
				int orientation = -1;
				try
				{
					exif = new ExifInterface(filePath);
					orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION , -1);
				} catch (IOException e)
				{
					e.printStackTrace();
				}

				if (orientation != -1)
				{

					Bitmap bitmap = BitmapUtils.rotateBitmap(myBitmap , orientation);
					carImage.setImageBitmap(bitmap);
				} else
				{
					carImage.setImageBitmap(myBitmap);
				}
				carImage.setScaleType(ScaleType.CENTER_CROP);
			}
		}
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		// Parts are joined without separators; the placeholder strings mark a missing car or
		// record.
		b.append(getClass().getName())
		 .append(car != null ? car.getName() : "cSelected == null")
		 .append(runningRecord != null ? runningRecord.getStart() : "_trRunning == null");
		return b.toString();
	}


	/**
	 * The null check lets callers push elapsed time before onCreateView has created the button.
	 */
	public void updateElapsed(Duration elapsedTime)
	{
		if (clockButton != null)
		{
			clockButton.setDuration(elapsedTime);
		}
	}

}
