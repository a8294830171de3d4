package com.dravavik.fueltracker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.dravavik.commons.dialogs.InfoDialogFragment;
import com.dravavik.commons.dialogs.MessageDialogFragment;
import com.dravavik.commons.dialogs.MessageDialogFragment.Callback;
import com.dravavik.fueltracker.adapters.CategoryAdapter;
import com.dravavik.fueltracker.dialogs.CategoryDialogFragment;
import com.dravavik.fueltracker.dialogs.CategoryListDialogFragment;
import com.dravavik.fueltracker.model.Category;
import com.dravavik.fueltracker.model.ExpenseRecord;
import com.dravavik.fueltracker.model.ImageRecord;
import com.dravavik.fueltracker.model.RefuelRecord;

import java.io.File;
import java.util.List;

import org.joda.time.LocalDateTime;

public class ExpenseDetailActivity extends BaseActivity implements CategoryListener, CategoryDialogListener {

	private Category selectedCategory = null;

	/**
	 * Spinner to display all the categories
	 */
	private Spinner categorySpinner;

	/**
	 * Adapter for the category spinner
	 */
	private CategoryAdapter categoryAdapter;

	/**
	 * Load all the categories and add them to the category spinner
	 */
	private void loadCategories() {
		// A new adapter is built on every call, so the spinner's previous selection is not carried
		// over.
		List<Category> categories = getDataManager().getCategoryRepository().getAll();
		// Initialize the Adapter
		categoryAdapter = new CategoryAdapter(this, R.layout.category_list_item, categories);
		categorySpinner.setAdapter(categoryAdapter);
	}

	/**
	 * Select the category default. If this is a new entry, no category is selected
	 */
	private void selectCategory() {
		if (getRefuelRecord().getCategoryId() != null) {
			selectedCategory = getDataManager().getCategoryRepository().getById(getRefuelRecord().getCategoryId());
		}
		categorySpinner.setSelection(categoryAdapter.indexOf(selectedCategory));
	}

	/**
	 * Display Delete Confirmation and if confirmed, delete the record
	 */
	private void confirmDelete() {
		MessageDialogFragment confirmDelete = MessageDialogFragment.newInstance(
				R.string.dialogTitle_delete,
				R.string.dialogDelete_message,
				R.string.dialog_yes,
				R.string.dialog_cancel);
		confirmDelete.callback = new Callback() {
			@Override
			public void onConfirm() {
				// The two checks are independent, and the activity finishes even when neither type
				// matches.
				if (record instanceof ImageRecord) {
					getDataManager().getImageRecordRepository().delete((ImageRecord) record);
				}
				if (record instanceof RefuelRecord) {
					getDataManager().getExpenseRepository().delete((RefuelRecord) record);
				}
				finish();
			}

			@Override
			public void onCancel() {
			}

		};
		confirmDelete.show(getSupportFragmentManager(), "YesNoDialogFragment");

	}

	/**
	 * If the image of the record has been replaced and the corresponding file exists, delete it
	 * 
	 * @param oldRefuelRecord
	 * @param refuelRecord
	 */
	public static void deleteReplacedImage(ExpenseRecord oldRefuelRecord, ExpenseRecord refuelRecord) {
		// A null old URL means there is nothing to delete. A null new URL never equals the old
		// one, so clearing the image also deletes the old file. For example, "a.jpg" to "a.jpg"
		// keeps the file, while "a.jpg" to "b.jpg" or to null deletes it.
		if (!(oldRefuelRecord.getImageUrl() == null || oldRefuelRecord.getImageUrl().equals(refuelRecord.getImageUrl()))) {
			File oldImage = new File(oldRefuelRecord.getImageUrl());
			if (oldImage.exists()) {
				oldImage.delete();
			}
		}
	}

	@Override
	public void onCategoryEdit(Category category) {
		CategoryDialogFragment.newInstance(category.getPrimeKey()).show(getSupportFragmentManager(), "CategoryDialogFragment");
	}

	@Override
	public void onCategoryDelete(final Category category) {
		MessageDialogFragment dialog =
				MessageDialogFragment.newInstance(R.string.warning, R.string.dialogDelete_message, R.string.bt_Ok, R.string.bt_Cancel);
		dialog.callback = new Callback() {
			@Override
			public void onConfirm() {
				getDataManager().getCategoryRepository().delete(category);
				for (Fragment f : getSupportFragmentManager().getFragments()) {

					if (f instanceof CategoryListener) {
						((CategoryListener) f).onCategoryRemoved(category);
					}
				}
			}

			@Override
			public void onCancel() {
			}
		};
		dialog.show(getSupportFragmentManager(), "YesNoDialogFragment");
	}

	@Override
	public void onCategoryAdded(Category category) {
		for (Fragment f : getSupportFragmentManager().getFragments()) {
			if (f instanceof CategoryListener) {
				((CategoryListener) f).onCategoryAdded(category);
			}
		}
		loadCategories();
	}

	@Override
	public void onCategoryChanged(Category category) {
		for (Fragment f : getSupportFragmentManager().getFragments()) {
			if (f instanceof CategoryListener) {
				((CategoryListener) f).onCategoryChanged(category);
			}
		}
		loadCategories();
	}

	@Override
	public void onCategoryRemoved(Category category) {
		for (Fragment f : getSupportFragmentManager().getFragments()) {
			if (f instanceof CategoryListener) {
				((CategoryListener) f).onCategoryChanged(category);
			}
		}
		loadCategories();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_expense_details;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Load the existing record if a key was passed
		if (getIntent() != null && getIntent().hasExtra("primeKey")) {
			record = getDataManager().getExpenseRepository().getById(getIntent().getLongExtra("primeKey", 0));
		}

		// Add mode also applies when a key was passed but no stored expense matches it.
		if (record == null) {
			// Add mode
			record = getDataManager().getExpenseRepository().create();
			record.setTime(new LocalDateTime());
		}

		// record is assigned before super.onCreate, so it is already non-null when the base
		// class's onCreate runs.
		super.onCreate(savedInstanceState);

		ImageButton addCategoryBt = (ImageButton) findViewById(R.id.ibt_ChooseCategory);
		addCategoryBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CategoryListDialogFragment.newInstance().show(getSupportFragmentManager(), "CategoryListDialogFragment");
			}
		});

		// Get the Category Spinner
		categorySpinner = (Spinner) findViewById(R.id.spCategory);
		loadCategories();
		initViews();
		// Runs after loadCategories so that categoryAdapter exists for indexOf.
		selectCategory();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_refueldetails, menu);

		// Only show delete option if it's an existing entry.
		if (record.getPrimeKey() == null) {
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).getItemId() == R.id.action_delete) {
					menu.getItem(i).setVisible(false);
				}
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			return true;
		} else if (itemId == R.id.action_save) {
			save();
			return true;
		} else if (itemId == R.id.action_delete) {
			confirmDelete();
			return true;
		}
		// Unhandled items return false so other handlers can process them.
		return false;
	}

	@Override
	protected void save() {
		super.save();
		// With no category shown, the record is not saved and the activity stays open, although
		// super.save() has already run.
		if (this.categorySpinner.getChildCount() == 0) {
			InfoDialogFragment.newInstance(getString(R.string.info), getString(R.string.no_categories_manual)).show(getSupportFragmentManager(), "");
		} else {
			if (categorySpinner.getChildCount() > 0) {
				// The selected spinner item is cast to Category, and its key becomes the record's
				// category.
				Long primeKey = ((Category) categorySpinner.getSelectedItem()).getPrimeKey();
				getRefuelRecord().setCagegoryId(primeKey);
			}

			if (record.getPrimeKey() != null) {
				// Fetched before the save below, so the stored copy still carries the previous
				// image URL to compare against.
				ExpenseRecord oldRefuelRecord = getDataManager().getExpenseRepository().getById(record.getPrimeKey());

				deleteReplacedImage(oldRefuelRecord, record);
			}
			getDataManager().getExpenseRepository().save(getRefuelRecord());
			finish();
		}
	}

	RefuelRecord getRefuelRecord() {
		// Throws ClassCastException if record is not a RefuelRecord.
		return (RefuelRecord) record;
	}

	@Override
	public void onNewCategory() {
		CategoryDialogFragment.newInstance().show(getSupportFragmentManager(), "CategoryDialogFragment");
	}
}
