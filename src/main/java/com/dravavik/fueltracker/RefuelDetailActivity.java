/*
 * Edit screen for a single fuel purchase or general expense entry, either loaded by a primary key
 * from the starting intent or prefilled as a new entry. A category spinner switches the form
 * between the two kinds. Its first item can be a refuel pseudo-category keyed
 * Refuel.FACKE_CATEGORY_ID, which shows the fuel inputs; any stored category shows the expense
 * picker instead. Saving copies the form into the entity, stores it through the DAO that matches
 * its type and closes the screen. A complete fill-up may first show a dialog with the average
 * consumption. The refuel field stays null for a new entry until saveEntry creates it. Stored
 * mileage is the shown distance times the formatter's meters-per-unit factor.
 */
package com.dravavik.fueltracker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dravavik.commons.activity.ImageDetailActivity;
import com.dravavik.commons.controls.DateEditText;
import com.dravavik.commons.controls.FloatEditText;
import com.dravavik.commons.controls.TimeEditText;

import app.adapter.CategoryAdapter;
import app.base.ItemActionListener;
import app.base.ItemSelectionListener;
import app.base.LocationActivity;
import com.dravavik.freelogbook.R;
import car.Car2;
import app.lists.CarListAdapter;
import app.ui2.EditItemFragment;
import app.ui2.ItemListFragment;
import app.backup.AppConfig;
import app.dao.DaoProvider;
import app.data2.Expense;
import app.data2.Expense2;
import app.data2.FuelExpense;
import app.data2.ListItem;
import app.data2.Schedule;
import app.dialog.ConfirmCheckDialogFragment;
import app.dialog.ConfirmCheckDialogFragment.ConfirmListener;
import app.dialog.ConfirmDialog;
import app.misc.ImagePicker;
import app.events.EventListFragment;
import app.route.AppPreferences;
import app.route.BitmapUtils;
import app.route.DistanceFormatter;
import app.route.ThemeAttrs;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import com.dravavik.logbook.entities.Refuel;

/**
 * Also receives item selection and action events from the category dialogs it opens. It forwards
 * these to its fragments and rebuilds the category spinner.
 */
public class RefuelDetailActivity extends LocationActivity implements ItemSelectionListener,ItemActionListener{


	private EditText noteField;
	protected DateEditText dateField;
	protected TimeEditText timeField;
	/**
	 * Its tag holds the primary key of the chosen journey, or null. readFieldsIntoRefuel saves
	 * that tag as the journey id, so the visible text alone decides nothing on save.
	 */
	private EditText journeyField;
	protected FloatEditText totalCostField;
	protected FloatEditText litersField;

	private FloatEditText mileageField;
	protected FloatEditText fuelPriceField;
	/**
	 * The entry being edited, or null for a new entry until saveEntry obtains one from a DAO.
	 * Whether it is a FuelExpense or an Expense decides which DAO saves or deletes it and which
	 * fields are read.
	 */
	protected Expense2 refuel;
	protected Spinner carSpinner;
	private TextView dateLabel;
	private Button calculateButton;
	private TextView priceUnitLabel;
	private TextView volumeUnitLabel;
	protected TextView currencyLabel;
	private CheckBox completeRefuelBox;
	/**
	 * Converts between the shown distance and the stored mileage and supplies the unit labels. It
	 * is built at the start of onCreate, before any field is filled.
	 */
	protected DistanceFormatter preferences;
	private ImageButton clearJourneyButton;
	private ImageButton takePhotoButton;
	private ImageButton pickPhotoButton;
	private ImageButton removeImageButton;
	private View expenseContainer, fuelDetailsView;
	private View categoryPickerView;
	private ImageView photoView;
	private LinearLayout addImageLayout;
	private Spinner categorySpinner;
	private CategoryAdapter categoryAdapter;
	private ImagePicker imageHelper;
	/**
	 * Path of the picture currently on the form, or null when there is none. It can differ from
	 * the entry's stored path until readFieldsIntoRefuel copies it over, and it is kept across
	 * recreation through the saved state.
	 */
	private String imageUrl;
	private boolean imageChanged;
	private Spinner fuelTypeSpinner;

	/**
	 * Deletes the previous image, if replaced
	 * @param refuel the stored entry
	 * @param newRefuel the edited entry
	 */
	public static void deleteReplacedImage(Expense2 refuel,
			Expense2 newRefuel) {
		// A null new path counts as a change, so removing the picture also deletes the old file.
		// Example: stored a.jpg and edited b.jpg deletes a.jpg; stored a.jpg and edited a.jpg
		// deletes nothing. The result of delete is ignored.
		if (refuel.getImageUrl() != null && !refuel.getImageUrl().equals(newRefuel.getImageUrl())) {
			File fileToDelete = new File(refuel.getImageUrl());
			if(fileToDelete.exists()){
				fileToDelete.delete();
			}
		}		
	}
	

	/**
	 * Asks before deleting the loaded entry. On yes it removes the entry through the DAO that
	 * matches its runtime type and closes the screen; on no nothing happens. It is reached only
	 * from the delete option, which onCreateOptionsMenu hides while refuel is null.
	 */
	private void showDeleteConfirmation() {

		ConfirmCheckDialogFragment yesNoDialog = ConfirmCheckDialogFragment.newResInstance(
					R.string.deleteEntryTitle, R.string.deleteEntryMessage,
					R.string.yes, R.string.no);
			yesNoDialog.confirmListener = new ConfirmListener() {

				@Override
				public void onYes() {
					// The two type checks are separate ifs, so the runtime type of refuel alone
					// picks the DAO.
					if(refuel instanceof FuelExpense){
					// delete old entry
					getDataManager().getTimeDao().delete((FuelExpense)refuel);
					}
					if(refuel instanceof Expense){
						getDataManager().getItemDao().delete((Expense)refuel);
					}
					finish();
				}

				@Override
				public void onNo() {
				}
			};
			yesNoDialog.show(getSupportFragmentManager(), "YesNoDialogFragment");
		
	}
	
	/**
	 * The application's package label; the image picker callback in onCreate returns it as the
	 * prefix for image file names.
	 */
	private String getPreferenceKey() {
		return ((AppConfig) getApplication()).getPackageLabel();
	}

	/**
	 * Copies the loaded entry onto the shared fields of the form. setupCategorySpinner must have
	 * run first, because the category selection goes through categoryAdapter. onCreate fills the
	 * fuel-only fields afterwards.
	 */
	private void populateFields() {
		// load fields
		imageUrl = refuel.getImageUrl();		
		// An expense selects its stored category, if it has one. Any other entry selects position
		// 0, the refuel pseudo-category that setupCategorySpinner puts first.
		if(refuel instanceof Expense){
			if(refuel.getCategoryId()!=null){
				ListItem category = getDataManager().getNoteDao().findByKey(refuel.getCategoryId());
				categorySpinner.setSelection(categoryAdapter.positionOf(category));
			}
		}else{
			// preselect refuels
			categorySpinner.setSelection(0);
		}
		dateLabel.setText(preferences.getDistanceUnitName(this));

		if(refuel.getTime()!=null){
			dateField.setDate(refuel.getTime().toLocalDate());
			timeField.setTime(refuel.getTime().toLocalTime());
		}
	

		if(refuel.getCost()!=null)
			totalCostField.setFloat(refuel.getCost());

		if(refuel.getDescription()!=null){
			noteField.setText(refuel.getDescription());
		}

		Car2 car =getDataManager().getSettings().loadById(refuel.getCarId());
		carSpinner.setSelection(((CarListAdapter)carSpinner.getAdapter()).indexOfCar(car));

		// A mileage of -1 is treated like no mileage. Otherwise the stored int is divided by the
		// meters-per-unit factor: 123500 with a factor of 1000 shows as 123.5.
		if(refuel.getMileage()!=null && refuel.getMileage()!=-1)
			mileageField.setFloat(refuel.getMileage().intValue()/ preferences.getMetersPerUnit());

		if(refuel.getJourneyId()!=null)
			setJourney(getDataManager().getTripDao().findById(
						refuel.getJourneyId()));

		// Place name and address each end with a newline. With neither present, the place text is
		// set to empty.
		String locationText="";
		if(refuel.getPlaceName()!=null){
			locationText=refuel.getPlaceName()+"\n";
		}
		if(refuel.getAdress()!=null){
			locationText=locationText+refuel.getAdress()+"\n";
		}
		placeText.setText(locationText);
	}

	/**
	 * Builds the category list for the current state of refuel. Position 0 matters here: for fuel
	 * entries and new entries it holds the pseudo-category keyed Refuel.FACKE_CATEGORY_ID, which
	 * the spinner listener and saveEntry read as "this is a refuel". This runs again whenever a
	 * category is added, updated or removed.
	 */
	private void setupCategorySpinner() {
		// Captured before any new adapter is set, so the earlier choice can be selected again in
		// the rebuilt list.
		ListItem current = (ListItem) categorySpinner.getSelectedItem();
		// prepare categories
		if (refuel != null){
			// A stored fuel entry can only stay a fuel entry. Its list holds just the
			// pseudo-category, given the refuel colour, title and icon.
			if(refuel instanceof FuelExpense){
				List<ListItem> categories = new ArrayList<ListItem>();
				
				ListItem f = getDataManager().getNoteDao().createNew();
				f.setPrimeKey(Refuel.FACKE_CATEGORY_ID);
				f.setColor(getResources().getColor(R.color.care_red_category));
				f.setTitle(getString(R.string.expense_toolbar_title));
				f.setIcon(R.attr.ic_local_gas_station_black_24px); 
				categories.add(0, f);	
				categoryAdapter = new CategoryAdapter(this,
						R.layout.category_spinner_item, categories);
				categorySpinner.setAdapter(categoryAdapter);
			}
			if(refuel instanceof Expense){
			// expenses choose from the stored categories only
			List<ListItem> categories = getDataManager().getNoteDao().findAll();			
			categoryAdapter = new CategoryAdapter(this,
					R.layout.category_spinner_item, categories);
			categorySpinner.setAdapter(categoryAdapter);
			}
		}
		// new entry: refuel entry first, then the stored categories
		else{
			// The pseudo-category is inserted ahead of the stored categories, so for a new entry
			// position 0 always means refuel.
			List<ListItem> categories = getDataManager().getNoteDao().findAll();
			ListItem f = getDataManager().getNoteDao().createNew();
			f.setPrimeKey(Refuel.FACKE_CATEGORY_ID);
			f.setColor(getResources().getColor(R.color.care_red_category));
			f.setTitle(getString(R.string.expense_toolbar_title));
			f.setIcon(R.attr.ic_local_gas_station_black_24px); 
			categories.add(0, f);			
			categoryAdapter = new CategoryAdapter(this,
					R.layout.category_spinner_item, categories);
			categorySpinner.setAdapter(categoryAdapter);
		}
		// A rebuilt list keeps the category that was selected before.
		if (current != null) {
			categorySpinner.setSelection(categoryAdapter.positionOf(current));
		}
	}

	/**
	 * Hides every fuel-only input and shows the category picker. The category spinner calls this
	 * when a real category is chosen.
	 */
	private void showExpenseViews() {
		fuelPriceField.setVisibility(View.GONE);

		fuelDetailsView.setVisibility(View.GONE);
		volumeUnitLabel.setVisibility(View.GONE);
		priceUnitLabel.setVisibility(View.GONE);
		litersField.setVisibility(View.GONE);
		calculateButton.setVisibility(View.GONE);

		categoryPickerView.setVisibility(View.VISIBLE);
	}

	/**
	 * Brings the image area in line with imageUrl. A path hides the add buttons, shows the remove
	 * button and loads the file. Null shows the add buttons and the theme's placeholder icon.
	 */
	private void updateImageView() {
		if(imageUrl!=null){			
			addImageLayout.setVisibility(View.GONE);
			removeImageButton.setVisibility(View.VISIBLE);
			loadImage(imageUrl);
		}else{
			addImageLayout.setVisibility(View.VISIBLE);
			removeImageButton.setVisibility(View.GONE);
			photoView.setImageResource(ThemeAttrs.getThemeResourceId(this, R.attr.attachImageIcon));
		}
	}

	// The spinner position whose car was last preset. A recreated screen gets it back, so that the
	// spinner's call after the restore keeps what was typed.
	private int presetCarPos = -1;

	/**
	 * Presets mileage and fuel type from the chosen car, but only once per position. A later call
	 * for the same position leaves the user's edits alone. It is attached only for new entries, so
	 * a loaded entry keeps its stored values.
	 */
	private void onCarSelected(int pos) {
		if (pos == presetCarPos)
			return;
		presetCarPos = pos;
		// No selection (position -1) means no car.
		Car2 car = pos < 0 ? null : (Car2) ((CarListAdapter) carSpinner.getAdapter()).getItem(pos);
		if (car != null) {
			// preset the last known mileage and the fuel type of the car
			Integer mileage = getDataManager().getSettings().countOf(car);
			if (mileage != null)
				mileageField.setFloat(mileage / preferences.getMetersPerUnit());
			// The else belongs to this fuel-type check. A car without a fuel type resets the
			// spinner to position 0, while a null car changes neither field.
			if (car.getFuelType() != null) {
				fuelTypeSpinner.setSelection(car.getFuelType());
		} else
			fuelTypeSpinner.setSelection(0);
		}
	}

	/**
	 * Reverse of showExpenseViews: shows the fuel inputs and the calculate button, and hides the
	 * category picker.
	 */
	private void showRefuelViews() {
		fuelPriceField.setVisibility(View.VISIBLE);
		fuelDetailsView.setVisibility(View.VISIBLE);
		volumeUnitLabel.setVisibility(View.VISIBLE);
		priceUnitLabel.setVisibility(View.VISIBLE);
		litersField.setVisibility(View.VISIBLE);
		calculateButton.setVisibility(View.VISIBLE);
		categoryPickerView.setVisibility(View.GONE);
	}

	/**
	 * The journey key goes into the field's tag, which readFieldsIntoRefuel saves as the journey
	 * id. A null journey hides the clear button and drops the key.
	 */
	private void setJourney(Schedule journey) {
		if (journey != null) {
			journeyField.setText(journey.getTitle());
			clearJourneyButton.setVisibility(View.VISIBLE);
			journeyField.setTag(journey.getPrimeKey());
		} else {
			clearJourneyButton.setVisibility(View.GONE);
			journeyField.setTag(null);
		}
	}


	/**
	 * Called through the image picker callback with the new file path. The entry itself changes
	 * only when the form is saved.
	 */
	public void onImageSelected(String path) {
		imageChanged=true;
		imageUrl=path;			
		updateImageView();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_refuel_details;
	}

	/**
	 * Adds icon-only tabs for the general fields, the attachments and the location. A fourth,
	 * journey tab is added depending on the trip DAO; when it is not added, its content view is
	 * set to GONE instead.
	 */
	protected void setupTabs(TabHost mTabHost) {


		TabSpec generalTabSpec = mTabHost.newTabSpec("");

		//General settings
		generalTabSpec.setIndicator("", getResources().getDrawable(ThemeAttrs.getThemeResourceId(this, R.attr.generalProgressIcon)));
		generalTabSpec.setContent(R.id.generalTab);

		// tab two - attachments
		TabSpec moreTabSpec = mTabHost.newTabSpec("");		 
		moreTabSpec.setIndicator("",
				getResources().getDrawable(ThemeAttrs.getThemeResourceId(this, R.attr.attachmentsProgessIcon)));
		moreTabSpec.setContent(R.id.mediaTab);


		// tab three - location
		TabSpec baseTabSpec = mTabHost.newTabSpec("");		 
		baseTabSpec.setIndicator("",
				getResources().getDrawable(ThemeAttrs.getThemeResourceId(this, R.attr.locationProgressIcon)));
		baseTabSpec.setContent(R.id.baseSettings);

		// tab four - journey
		TabSpec expenseTabSpec = mTabHost.newTabSpec("");		 
		expenseTabSpec.setIndicator("",
				getResources().getDrawable(ThemeAttrs.getThemeResourceId(this, R.attr.journeyProgess)));
		expenseTabSpec.setContent(R.id.journeyTab);

		mTabHost.addTab(generalTabSpec);
		mTabHost.addTab(moreTabSpec); 
		mTabHost.addTab(baseTabSpec);
		// The journey tab is added only when isEmpty returns true.
		if(getDataManager().getTripDao().isEmpty())
			mTabHost.addTab(expenseTabSpec);
		else{
			findViewById(R.id.journeyTab).setVisibility(View.GONE);
		}


		// 10 dp converted to pixels and truncated: a density of 2.75 gives 27.
		final int px10 = (int) (10 * getResources().getDisplayMetrics().density);

		// change tab layout
		TabWidget tabWidget = mTabHost.getTabWidget();
		// Pads every tab indicator by the same amount on all four sides.
		for (int i = 0; i < tabWidget.getChildCount(); i++) {

			LinearLayout layout = (LinearLayout) tabWidget.getChildAt(i);

			layout.setPadding(px10, px10, px10, px10);

			AppCompatTextView imageView = (AppCompatTextView) layout.getChildAt(1);
			AppCompatImageView titleView = (AppCompatImageView) layout.getChildAt(0);
		}
	}

	/**
	 * Writes the form into an entity, saves it and, in most cases, closes the screen. For a new
	 * entry the selected category decides the type: the pseudo-category takes its entity from the
	 * time DAO, any other category from the item DAO.
	 */
	protected void saveEntry() {
		if(refuel==null){
			// create new entry
			if (((ListItem)(((CategoryAdapter) categorySpinner.getAdapter()).getItem(categorySpinner
					.getSelectedItemPosition()))).getPrimeKey().equals(Refuel.FACKE_CATEGORY_ID))
				refuel = getDataManager().getTimeDao().getCurrent();
			else
				refuel = getDataManager().getItemDao().getCurrent();
		}
		

		// Shared fields are read first; the branches below add the type-specific ones.
		readFieldsIntoRefuel();

		// The fuel type is stored as the spinner position, the same index onCreate passes back to
		// setSelection when it loads the entry.
		if (refuel instanceof FuelExpense) {
			((FuelExpense)refuel).setCostPerLiter(fuelPriceField.getFloat());
			((FuelExpense)refuel).setLiter(litersField.getFloat());

			((FuelExpense)refuel).setCompleteRefuel(completeRefuelBox.isChecked());
			((FuelExpense)refuel).setFuleType(fuelTypeSpinner
					.getSelectedItemPosition());

			getDataManager().getTimeDao().save((((FuelExpense)refuel)));
		}
		if (refuel instanceof Expense) {
			// No category exists yet
			if(categorySpinner.getChildCount()==0){
				// Returns without saving or finishing, so the user stays on the form after the
				// message.
				ConfirmDialog.newInstanceFromText(getString(R.string.validation_message_title), getString(R.string.validation_expense_message)).show(getSupportFragmentManager(), "");				
				return;
			}
			// The key of the selected ListItem becomes the expense's category.
			Long cat = ((ListItem) categorySpinner.getSelectedItem())
					.getPrimeKey();
			((Expense)refuel).setCagegoryId(cat);
			getDataManager().getItemDao().save(((Expense)refuel));
		}


		// clean up previous image
		if(this.refuel.getPrimeKey()!=null)
			deleteReplacedImage(refuel instanceof FuelExpense ? getDataManager().getTimeDao().findById(this.refuel.getPrimeKey()) : getDataManager().getItemDao().findById(this.refuel.getPrimeKey()),refuel);

		// false while the average consumption dialog decides when to finish
		boolean issaved = true;		
		
		// A complete fill-up that has other entries for the same car can show a consumption dialog
		// instead of closing at once.
		if (refuel instanceof FuelExpense) {
			
			FuelExpense newRefuel = ((FuelExpense) refuel);

			// Entries the DAO returns for this mileage and car. The last element serves as the
			// previous reference refuel.
			List<FuelExpense> refuels = getDataManager().getTimeDao().findByTypeAndOwner(
					newRefuel.getMileage(), newRefuel.getCarId());

			if (newRefuel.getCompleteRefuel()
					&& refuels != null && !refuels.isEmpty()) {

				FuelExpense lastRefuel = ((FuelExpense) refuels.get(refuels.size() - 1));

				// Needs a mileage on both entries and a non-zero fuel amount on both. Otherwise no
				// figure is offered and the screen closes.
				if (lastRefuel.getMileage()!=null && lastRefuel.getLiter() != null && newRefuel.getLiter() != null
						&& newRefuel.getMileage()!=null && !newRefuel.getLiter().equals(0.0f) && !lastRefuel.getLiter().equals(0.0f)) {

					// Consumption() 100l * (new liter + liters of unfilled
					// before) / distance
					float usedFuel = (newRefuel.getLiter());
					// Adds the fuel of every returned entry that was not a complete fill-up,
					// because that fuel was also used over the distance.
					for (FuelExpense ex : refuels) {
						if (!ex.getCompleteRefuel() && ex.getLiter()!=null)
							usedFuel = usedFuel + ex.getLiter();
					}
					// Fuel per 100 distance units. Example: 40 new plus 10 from a partial fill
					// gives 50; a mileage gap of 500000 with a factor of 1000 is 500, so avg = 50
					// / 500 * 100 = 10.
					final float avg = usedFuel / ((Integer.valueOf(newRefuel.getMileage() - lastRefuel.getMileage()).intValue()/ preferences.getMetersPerUnit())) * 100;
					
					String message = getResources().getString(
							R.string.refuel_calc_avg_message);
					// The **value** placeholder in the resource text is replaced by avg with two
					// decimals, followed by the distance rate label.
					message = message.replace("**value**",
							String.format("%.2f", avg) + preferences.getDistanceRateLabel(getApplicationContext()));
					issaved = false;

					// show calculation dialog
					ConfirmCheckDialogFragment dlg = ConfirmCheckDialogFragment
							.newTextInstance(
									getResources().getString(
											R.string.refuel_calculation_avg_c),
									message,
									getResources().getString(R.string.yes),
									getResources().getString(R.string.no));
					// Yes stores avg and saves the entry again. Both answers close the screen, so
					// the dialog takes over the finishing step.
					dlg.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {

						@Override
						public void onYes() {
							((FuelExpense) refuel)
									.setAvgConsumption(avg);
							getDataManager().getTimeDao().save(
									((FuelExpense) refuel));
							finish();
						}

						@Override
						public void onNo() {
							finish();
						}
					};
					dlg.show(getSupportFragmentManager(), "CalcualteAVG_Consumption");

				}
			}
		}
				// Closes the screen unless the consumption dialog has taken over that step.
				if (issaved)
					finish();		
	}


	/**
	 * Shows the picture at url, rotated by its EXIF orientation. If the orientation is missing or
	 * cannot be read it stays -1, and the bitmap is shown as decoded. A missing file leaves the
	 * image as it was, but the tap handler that opens the detail screen is still installed.
	 */
	public void loadImage(String url) {	
		// Clears any earlier tap handler, including the one onCreate installs, before a new one is
		// possibly set.
		photoView.setOnClickListener(null);
		if (url != null) {
			File file = new File(url);
			if (file.exists()) {				
				Bitmap img = BitmapUtils.decodeFile(file
						.getAbsolutePath());

				int rotation = -1;
				try {
					ExifInterface exif = new ExifInterface(url);

					rotation = exif.getAttributeInt(
							ExifInterface.TAG_ORIENTATION,
							-1);
				} catch (IOException e) {
					e.printStackTrace();
				}

				if(rotation!=-1){
					Bitmap rotatedImage = BitmapUtils.rotateBitmap(img,
							rotation);
					photoView.setImageBitmap(rotatedImage);
				}
				else{
					photoView.setImageBitmap(img);
				}
			}
			photoView.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					openImageDetail(url);
				}
			});
		}

	}

	/**
	 * Forwards the new category to every fragment that listens for item actions. It then rebuilds
	 * the spinner so the new category can be chosen.
	 */
	@Override
	public void onItemAdded(ListItem item) {
		// Communicate this kind of event to all fragments
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ItemActionListener)
				((ItemActionListener) fragment).onItemAdded(item);
		}
		setupCategorySpinner();
		
	}

	/**
	 * Opens the full-size image screen and passes the path under the ImageUrl extra.
	 */
	public void openImageDetail(String url) {
		Intent intent = new Intent(this,
				ImageDetailActivity.class);
		intent.putExtra("ImageUrl", url);
		startActivity(intent);
		
	}

	/**
	 * Copies every shared form value into refuel, which must be non-null. Values missing from the
	 * form mostly leave the entry alone. Mileage and journey id are always overwritten, with null
	 * when empty.
	 */
	protected void readFieldsIntoRefuel() {
		// This timestamp is replaced further down by the picker date and time.
		refuel.setTime(new LocalDateTime());
		
		if (imageUrl != null) {
			// A changed path also clears the remote image URL.
			if(!imageUrl.equals(refuel.getImageUrl())){
				refuel.setImageUrl(imageUrl);
				refuel.setRemoteImageUrl(null);
			}
		} else if (refuel.getImageUrl() != null) {
			// The picture was removed on the form.
			refuel.setImageUrl(null);
			refuel.setRemoteImageUrl(null);
		}

		// location and selectedPlace are inherited, and each is applied only when present.
		if (location != null) {
			refuel.setLatitude(location.getLatitude());
			refuel.setLongitude(location.getLongitude());
			refuel.setAltitute(location.getAltitude());		
		}
		
		if(selectedPlace!=null){
			if(selectedPlace.getCode()!=null){
				refuel.setPlaceId(selectedPlace.getCode().toString());
			}
			if(selectedPlace.getName()!=null){
				refuel.setPlaceName(selectedPlace.getName().toString());
			}
			if(selectedPlace.getDescription()!=null){
				refuel.setAdress(selectedPlace.getDescription().toString());
			}
		}
				
		// Both pickers must hold a value here; a null date makes the next line throw.
		LocalDate date = dateField.getDate();
		LocalTime time = timeField.getTime();

		refuel.setTime(date.toLocalDateTime(time));
	
		// If reading the cost throws, the exception is logged and the previous cost is kept.
		try {
			refuel.setCost(totalCostField.getFloat());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// With an empty car list the car id is left unchanged.
		if(carSpinner.getChildCount()>0){
			Long car = ((Car2)carSpinner.getSelectedItem())
					.getPrimeKey();
			refuel.setCarId(car);
		}

		if(noteField.getText()!=null)
			refuel.setDescription(noteField.getText().toString());

		// The shown distance times the factor, truncated to int: 123.5 with a factor of 1000
		// becomes 123500. An empty field stores null.
		refuel.setMileage(mileageField.getFloat() == null ?
				null : (int)(mileageField.getFloat() * preferences.getMetersPerUnit()));
		// This is the tag set by setJourney or cleared by the clear button; null removes the
		// journey.
		refuel.setJourneyId((Long) journeyField
					.getTag());

	}

	/**
	 * Same pattern as onItemAdded, for an edited category.
	 */
	@Override
	public void onItemUpdated(ListItem item) {
		// Communicate this kind of event to all fragments
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ItemActionListener)
				((ItemActionListener) fragment).onItemUpdated(item);
		}
		setupCategorySpinner();
	}


	/**
	 * Every DAO comes from the application session cast to DaoProvider, and each call fetches that
	 * session again.
	 */
	public DaoProvider getDataManager() {
		return (DaoProvider) ((AppConfig) getApplication()).getSession();
	}

	/**
	 * Selecting a category in the list dialog is taken as a request to delete it. After
	 * confirmation the DAO removes it and each listening fragment is told through onItemRemoved.
	 */
	@Override
	public void onItemSelected(final ListItem item) {
		// Ask for confirmation
				ConfirmCheckDialogFragment yesNoDialog = ConfirmCheckDialogFragment.newResInstance(
							R.string.remove_category_title, R.string.deleteEntryMessage,
							R.string.delete, R.string.cancel);
					yesNoDialog.confirmListener = new ConfirmListener() {

						@Override
						public void onYes() {
							getDataManager().getNoteDao().delete(item);

							// Communicate to all fragments the deletion
							for (Fragment fragment : getSupportFragmentManager().getFragments()) {
								if (fragment instanceof ItemActionListener)
									((ItemActionListener) fragment).onItemRemoved(item);
							}
						}						

						@Override
						public void onNo() {
						}
					};
					yesNoDialog.show(getSupportFragmentManager(), "YesNoDialogFragment");	
	}

	/**
	 * Opens the category editor without a key, for a new category.
	 */
	@Override
	public void onSelectionCleared() {
		EditItemFragment editItemFragment = EditItemFragment.newInstance();
		editItemFragment.show(getSupportFragmentManager(), "CategoryDialogFragment");
		
	}

	/**
	 * Tells the listening fragments through onItemUpdated, then rebuilds the spinner.
	 */
	@Override
	public void onItemRemoved(ListItem item) {
		// Communicate this kind of event to all fragments
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ItemActionListener)
				((ItemActionListener) fragment).onItemUpdated(item);
		}
		setupCategorySpinner();
	}

	/**
	 * Opens the category editor for the given item's key.
	 */
	@Override
	public void onItemDeselected(ListItem item) {
		EditItemFragment editItemFragment = EditItemFragment.newInstanceForKey(item.getPrimeKey());
		editItemFragment.show(getSupportFragmentManager(), "CategoryDialogFragment");
	}
	
	/**
	 * The image picker handles the result first, then the activity's normal handling runs.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		imageHelper.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Wires up the whole form. The order matters: views and adapters are found and set before the
	 * entry is loaded, setupCategorySpinner runs before populateFields, and the saved state is
	 * applied last so it overrides loaded or preset values.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// read preferences
		preferences = new DistanceFormatter(
				AppPreferences.getActiveUnit(this));

		FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.save_fab);
		fab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				saveEntry();
			}
		});
		expenseContainer = findViewById(R.id.parent_layout_expense);
		fuelDetailsView = findViewById(R.id.fuelLayout);
		priceUnitLabel = (TextView) findViewById(R.id.unitLabel1);
		volumeUnitLabel = (TextView) findViewById(R.id.unitLabel);
		completeRefuelBox = (CheckBox) findViewById(R.id.completeRefuelBox);
		fuelPriceField = findViewById(R.id.fuelPriceField);
		fuelPriceField
				.dialogTitle = getString(R.string.currency_label);
		fuelPriceField.set_nf(DistanceFormatter.threeDecimalFormat());
		litersField = findViewById(R.id.litersField);
		calculateButton = (Button) findViewById(R.id.calculateButton);
		// The tab host must be set up before tabs can be added.
		TabHost mTabHost = (TabHost) findViewById(R.id.tabHost);
		mTabHost.setup();
		setupTabs(mTabHost);

		journeyField = (EditText) findViewById(R.id.journeyField);
		clearJourneyButton = (ImageButton) findViewById(R.id.clearJourneyBtn);
		dateField = findViewById(R.id.dateField);
		timeField = findViewById(R.id.timeField);
		dateField.dialogTitle = getString(R.string.date_time_picker_title);
		timeField.pickerTitle = getString(R.string.time);

		// note
		noteField = (EditText) findViewById(R.id.descriptionField);

		// cost field
		totalCostField = findViewById(R.id.totalCostField);
		totalCostField.set_nf(DistanceFormatter.twoDecimalFormat());
		totalCostField.dialogTitle =getString(R.string.currency_label);
		currencyLabel = (TextView) findViewById(R.id.unitLabel2);

		// entry
		mileageField = findViewById(R.id.mileageField);
		photoView = (ImageView) findViewById(R.id.photoView);
		addImageLayout = (LinearLayout) findViewById(R.id.addImageLayout);
		takePhotoButton = (ImageButton) findViewById(R.id.takePhotoButton);
		pickPhotoButton = (ImageButton) findViewById(R.id.pickPhotoButton);
		removeImageButton = (ImageButton) findViewById(R.id.removeImageButton);

		categoryPickerView = findViewById(R.id.clickableView);
		fuelTypeSpinner = (Spinner) findViewById(R.id.fuelTypeSpinner);
		mileageField.dialogTitle =getString(R.string.distance_dialog_title);
		dateLabel = (TextView) findViewById(R.id.dateLabel);
		// car setup
		carSpinner = (Spinner) findViewById(R.id.carSpinner);		
		categorySpinner = (Spinner) findViewById(R.id.catSpinner);

		// loading the list of cars
		List<Car2> cars = getDataManager().getSettings().listAll();
	
		
		// Cars are read once here, and the spinner positions follow this list.
		CarListAdapter carListAdapter = new CarListAdapter(this,
				R.layout.spinner_item_car, cars,null);
		carSpinner.setAdapter(carListAdapter);

		// Releasing a touch opens the journey chooser. Returning false lets the field handle the
		// touch as usual.
		journeyField.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {

					EventListFragment editDialog = EventListFragment
							.newInstance();
					editDialog.listener = new EventListFragment.EventSelectionListener() {

						@Override
						public void onEventSelected(Schedule event) {
							setJourney(event);
						}
					};
					editDialog.show(getSupportFragmentManager(), "ChooseJourneyFragment");
				}
				return false;
			}
		});

		clearJourneyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				journeyField.setTag(null);
				journeyField.setText("");
				clearJourneyButton.setVisibility(View.GONE);
			}
		});

		// Switches the visible inputs depending on whether the chosen item is the refuel
		// pseudo-category.
		categorySpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						ListItem item = (ListItem) ((CategoryAdapter) categorySpinner
								.getAdapter()).getItem(arg2);
						// refuel
						if (item.getPrimeKey().equals(Refuel.FACKE_CATEGORY_ID)) {
							showRefuelViews();
						} else {
							showExpenseViews();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		
		
		categoryPickerView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ItemListFragment editDialog = ItemListFragment
						.newInstance();
				editDialog.show(getSupportFragmentManager(),
						"CategoryListDialogFragment");				
			}
		});
		
		// Fills in a missing value from the other two. When price and liters are both present, the
		// cost is always recomputed: 1.5 per unit times 40 gives 60. Otherwise, with a cost of 60,
		// a price of 1.5 gives 40 liters and 40 liters gives a price of 1.5.
		calculateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Float fuelPrice = fuelPriceField.getFloat();
				Float liters = litersField.getFloat();

				if (fuelPrice != null && liters != null) {
					totalCostField.setFloat(fuelPrice
							* liters);
				} else {
					Float totalCost = totalCostField.getFloat();
					if (totalCost != null) {
						if (fuelPrice != null)
							litersField
									.setFloat(totalCost / fuelPrice);
						if (liters != null)
							fuelPriceField.setFloat(totalCost
									/ liters);
					}
				}
			}
		});

		// IMAGE
		takePhotoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// imageHelper is assigned later in onCreate, and the button can only be tapped
				// once onCreate has finished.
				imageHelper.captureImage();
			}
		});

		pickPhotoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				imageHelper.pickImage();
			}
		});

		removeImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				imageUrl = null;
				updateImageView();
			}
		});
		// loadImage replaces this handler once a picture is shown.
		photoView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (imageUrl != null){
					imageHelper.openDetail(imageUrl);
				}
			}
		});

		// CALLBACK
		imageHelper = new ImagePicker(this, new ImagePicker.Callback() {

			@Override
			public void onImageReady(String filePath) {
				onImageSelected(filePath);

			}

			@Override
			public String getFilePrefix() {

				return getPreferenceKey();
			}

			@Override
			public String getImageTag() {
				return null;
			}
		});

		// Restores the picker state after a recreation; savedInstanceState is null on a fresh
		// start.
		imageHelper.onRestoreState(savedInstanceState);
		
		String symbol = NumberFormat.getCurrencyInstance()
		.getCurrency().getSymbol();	
		String unitLabel = preferences
				.getVolumeUnitLabel(this);
		// The price label reads as currency per volume unit, using the default locale's currency
		// symbol.
		priceUnitLabel.setText(symbol+ "/" + unitLabel);
		
		volumeUnitLabel.setText(preferences
				.getVolumeUnitLabel(this));
		
		
		
		// Each of the three listeners below fills only empty fields. Once the changed field and
		// one other field have values, the third is computed. Example: a price of 2 and a cost of
		// 30 with no liters sets liters to 15.
		FloatEditText.FloatChangeListener priceChangeListener = new FloatEditText.FloatChangeListener() {

			@Override
			public void onFloatChanged(Float result) {
				try {
					Float fPrice = fuelPriceField.getFloat();
					if (fPrice == null)
						return;
					Float liters = litersField.getFloat();
					Float totalCost = totalCostField.getFloat();

					if (liters == null && totalCost != null) {
						litersField
								.setFloat(totalCost / fPrice);
					}
					if (totalCost == null && liters != null)
						totalCostField
								.setFloat(fPrice * liters);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		FloatEditText.FloatChangeListener literPriceChangeListener = new FloatEditText.FloatChangeListener() {

			@Override
			public void onFloatChanged(Float result) {
				try {
					Float liters = litersField.getFloat();
					if (liters == null)
						return;
					Float fPrice = fuelPriceField.getFloat();
					Float totalCost = totalCostField.getFloat();

					if (fPrice == null && totalCost != null) {
						fuelPriceField
								.setFloat(totalCost / liters);
					}
					if (totalCost == null && fPrice != null) {
						totalCostField
								.setFloat(fPrice * liters);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		FloatEditText.FloatChangeListener overallPriceChangeListener = new FloatEditText.FloatChangeListener() {

			@Override
			public void onFloatChanged(Float result) {
				try {
					Float totalCost = totalCostField.getFloat();
					if (totalCost == null)
						return;
					Float fPrice = fuelPriceField.getFloat();
					Float liters = litersField.getFloat();

					if (fPrice == null && liters != null) {
						fuelPriceField
								.setFloat(totalCost / liters);
					}
					if (liters == null && fPrice != null)
						litersField
								.setFloat(totalCost / fPrice);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		litersField.set_nf(DistanceFormatter.twoDecimalFormat());
		litersField
				.dialogTitle = getString(R.string.litres);
		// The listeners are attached only after all three fields are configured.
		fuelPriceField.listener = priceChangeListener;
		litersField.listener = literPriceChangeListener;
		totalCostField.listener = overallPriceChangeListener;

		fuelTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int pos, long arg3) {
				String unitLabel;
				// Position 4 switches both unit labels to kWh. Every other position uses the
				// volume unit from the preferences.
				if (pos == 4) {
					String symbol = NumberFormat.getCurrencyInstance()
							.getCurrency().getSymbol();
					unitLabel = "kWh";
					priceUnitLabel.setText(symbol + "/" + unitLabel);
					volumeUnitLabel.setText(unitLabel);
				} else {
					String symbol = NumberFormat.getCurrencyInstance()
							.getCurrency().getSymbol();
					unitLabel = preferences
							.getVolumeUnitLabel(RefuelDetailActivity.this);
					priceUnitLabel.setText(symbol + "/" + unitLabel);
					volumeUnitLabel.setText(preferences
							.getVolumeUnitLabel(RefuelDetailActivity.this));
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		
		// set currency label
		currencyLabel.setText(NumberFormat.getCurrencyInstance()
				.getCurrency().getSymbol());
		
					// The expense key is checked after the refuel key, so when both extras are
					// present the expense wins.
					if (getIntent() != null){
						// get refuel
						if (getIntent()
								.hasExtra("refuelPrimeKey")) {
							refuel = getDataManager().getTimeDao()
									.findById(getIntent().getLongExtra("refuelPrimeKey",
											0));							
						}
						// or expense
						if (getIntent()
								.hasExtra("expensePrimeKey")) {							
							 refuel = getDataManager().getItemDao()
									.findById(getIntent().getLongExtra("expensePrimeKey",
											0));
						}
					}
						
				// This must run after refuel is known, because the list depends on its type, and
				// before populateFields.
				setupCategorySpinner();
				
				if (refuel != null) {

					populateFields();

					// Fuel-only values are filled here, after populateFields. The stored fuel type
					// is used directly as the spinner position.
					if(refuel instanceof FuelExpense){
						// Set initial values (on load)
						completeRefuelBox
								.setChecked(((FuelExpense)refuel).getCompleteRefuel());
	
						if (((FuelExpense)refuel).getCostPerLiter() != null)
							fuelPriceField
									.setFloat(((FuelExpense)refuel).getCostPerLiter());
						
						if (((FuelExpense)refuel).getLiter() != null)
							litersField
									.setFloat(((FuelExpense)refuel).getLiter());
						
						if (((FuelExpense)refuel).getFuelType() != null) {
	
							fuelTypeSpinner
									.setSelection(((FuelExpense)refuel).getFuelType()
											.intValue());					
							
						}
					}
				} else {
					// Only new entries preset values from the chosen car and start location
					// updates.
					carSpinner
							.setOnItemSelectedListener(new OnItemSelectedListener() {

								@Override
								public void onItemSelected(
										AdapterView<?> parent, View view,
										int pos, long id) {
									onCarSelected(pos);
								}

								@Override
								public void onNothingSelected(
										AdapterView<?> parent) {
								}
							});
					startLocationUpdates();
	
					// getPage supplies the car that is preselected for a new entry.
					Car2 car = getDataManager()
							.getPageBuilder().getPage();
					carSpinner.setSelection(((CarListAdapter)carSpinner.getAdapter()).indexOfCar(car));
	
					// check if there is an ongoing journey
					Long journeyStart = AppPreferences
							.getJourneyStart(this);
					if (journeyStart != null) {
						Schedule journey = getDataManager()
								.getTripDao().findById(journeyStart);
						if (journey != null) {
							setJourney(journey);
						}
					}
	
					// find the latest expense and the latest refuel
					Expense2 lastExpense = getDataManager().getItemDao()
							.getNew();
					Expense2 lastRefuel = getDataManager().getTimeDao()
							.getNew();
	
					// When either lookup gives null, the category stays at position 0, the refuel
					// pseudo-category.
					if (lastRefuel != null && lastExpense != null) {
						// set refuel as default, if it is more recently than the
						// last expense
						if (lastRefuel.getTime().isAfter(lastExpense.getTime())) {
							categorySpinner.setSelection(0);
						} else {
							// select last selected from category list
							CategoryAdapter categoryAdapter = (CategoryAdapter) categorySpinner
									.getAdapter();
							// Stops at the first category whose key matches the last expense's
							// category. With no match the selection is unchanged.
							for (int j = 0; j < categoryAdapter.getCount(); j++) {
								if (((ListItem)categoryAdapter.items.get(j)).getPrimeKey()
										.equals(lastExpense.getCategoryId())) {
									categorySpinner.setSelection(j);
									break;
								}
							}
						}
					}
					// set default values
					dateField.setDate(LocalDateTime.now().toLocalDate());
					timeField.setTime(LocalDateTime.now().toLocalTime());
				}
		// After a recreation the picture chosen or removed on the form wins over the stored one.
		if (savedInstanceState != null) {
			imageUrl = savedInstanceState.getString("imageUrl");
			presetCarPos = savedInstanceState.getInt("presetCarPos", -1);
		}
		// update remove button etc
		updateImageView();
		// Keeps the keyboard closed when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.refuel_detail, menu);

		// Hides the delete option for a new entry, since nothing is stored yet.
		if (refuel == null) {
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).getItemId() == R.id.deleteRefuelOption)
					menu.getItem(i).setVisible(false);
			}
		}		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		if (id == R.id.deleteRefuelOption) {
			showDeleteConfirmation();
			return true;
		}

		// Other items are left to the default handling.
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		 // Saves the picker state that onCreate restores through onRestoreState, the form's
		 // picture and the car last preset.
		 imageHelper.onSaveState(outState);
		 outState.putString("imageUrl", imageUrl);
		 outState.putInt("presetCarPos", presetCarPos);
		super.onSaveInstanceState(outState);
	}
}
