/*
 * Shows one expense record in a form with a category spinner, and saves it, deletes it after
 * confirmation, or closes it from the options menu. The record lives in the inherited record
 * field. onCreate fills it from the "primeKey" extra, or for a new entry from the item DAO's
 * current record stamped with the present time. Category dialogs report back through the listener
 * methods. These forward each add, update or removal to every attached fragment that is an
 * ItemActionListener, then rebuild the spinner with loadCategories.
 */
package com.dravavik.fueltracker;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.dravavik.freelogbook.R;

import app.adapter.CategoryAdapter;
import app.base.ItemActionListener;
import app.base.ItemSelectionListener;
import app.data2.Expense;
import app.data2.Expense2;
import app.data2.FuelExpense;
import app.data2.ListItem;
import app.dialog.ConfirmCheckDialogFragment;
import app.dialog.ConfirmCheckDialogFragment.ConfirmListener;
import app.dialog.ConfirmDialog;
import app.ui2.EditItemFragment;
import app.ui2.ItemListFragment;

import java.io.File;
import java.util.List;

import org.joda.time.LocalDateTime;

public class ExpenseDetailActivity extends BaseActivity implements ItemActionListener, ItemSelectionListener {

	private ListItem selectedCategory = null;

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
		// A new adapter is built on every call, and the spinner's previous selection is restored
		// on it.
		ListItem current = (ListItem) categorySpinner.getSelectedItem();
		List<ListItem> categories = getDataManager().getNoteDao().findAll();
		// Initialize the Adapter
		categoryAdapter = new CategoryAdapter(this, R.layout.category_list_item, categories);
		categorySpinner.setAdapter(categoryAdapter);
		if (current != null) {
			categorySpinner.setSelection(categoryAdapter.positionOf(current));
		}
	}

	/**
	 * Select the category default. If this is a new entry, no category is selected
	 */
	private void selectCategory() {
		// When the record has no category id, selectedCategory keeps its earlier value (null on a
		// new entry), and that value is passed to positionOf.
		if (getRefuelRecord().getCategoryId() != null) {
			selectedCategory = getDataManager().getNoteDao().findByKey(getRefuelRecord().getCategoryId());
		}
		categorySpinner.setSelection(categoryAdapter.positionOf(selectedCategory));
	}

	/**
	 * Display Delete Confirmation and if confirmed, delete the record
	 */
	private void confirmDelete() {
		ConfirmCheckDialogFragment confirmDelete = ConfirmCheckDialogFragment.newResInstance(
				R.string.dialogTitle_delete,
				R.string.dialogDelete_message,
				R.string.dialog_yes,
				R.string.dialog_cancel);
		confirmDelete.confirmListener = new ConfirmListener() {
			@Override
			public void onYes() {
				// The two type checks are independent, so a record matching both types goes to
				// both DAOs. finish() runs whether or not either check matched.
				if (record instanceof FuelExpense) {
					getDataManager().getTimeDao().delete((FuelExpense) record);
				}
				if (record instanceof Expense) {
					getDataManager().getItemDao().delete((Expense) record);
				}
				finish();
			}

			@Override
			public void onNo() {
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
	public static void deleteReplacedImage(Expense2 oldRefuelRecord, Expense2 refuelRecord) {
		// An image file is removed only when the old path is non-null and differs from the new
		// one. Old "a.jpg" and new "b.jpg" deletes a.jpg. Old "a.jpg" and new null also deletes
		// it, since equals(null) is false. An old null path deletes nothing.
		if (!(oldRefuelRecord.getImageUrl() == null || oldRefuelRecord.getImageUrl().equals(refuelRecord.getImageUrl()))) {
			File oldImage = new File(oldRefuelRecord.getImageUrl());
			if (oldImage.exists()) {
				oldImage.delete();
			}
		}
	}

	@Override
	public void onItemDeselected(ListItem category) {
		EditItemFragment.newInstanceForKey(category.getPrimeKey()).show(getSupportFragmentManager(), "CategoryDialogFragment");
	}

	@Override
	public void onItemSelected(final ListItem category) {
		ConfirmCheckDialogFragment dialog =
				ConfirmCheckDialogFragment.newResInstance(R.string.warning, R.string.dialogDelete_message, R.string.bt_Ok, R.string.bt_Cancel);
		dialog.confirmListener = new ConfirmListener() {
			@Override
			public void onYes() {
				// The category is removed from storage before the fragments are told, so any list
				// they reload no longer contains it.
				getDataManager().getNoteDao().delete(category);
				for (Fragment f : getSupportFragmentManager().getFragments()) {

					if (f instanceof ItemActionListener) {
						((ItemActionListener) f).onItemRemoved(category);
					}
				}
			}

			@Override
			public void onNo() {
			}
		};
		dialog.show(getSupportFragmentManager(), "YesNoDialogFragment");
	}

	@Override
	public void onItemAdded(ListItem category) {
		for (Fragment f : getSupportFragmentManager().getFragments()) {
			if (f instanceof ItemActionListener) {
				((ItemActionListener) f).onItemAdded(category);
			}
		}
		loadCategories();
	}

	@Override
	public void onItemUpdated(ListItem category) {
		for (Fragment f : getSupportFragmentManager().getFragments()) {
			if (f instanceof ItemActionListener) {
				((ItemActionListener) f).onItemUpdated(category);
			}
		}
		loadCategories();
	}

	@Override
	public void onItemRemoved(ListItem category) {
		for (Fragment f : getSupportFragmentManager().getFragments()) {
			if (f instanceof ItemActionListener) {
				((ItemActionListener) f).onItemUpdated(category);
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
			// The extra is read only when present, so the default 0 never applies here.
			record = getDataManager().getItemDao().findById(getIntent().getLongExtra("primeKey", 0));
		}

		// A null record means either no key was passed or no row matched it, so the entry opens in
		// add mode.
		if (record == null) {
			// Add mode
			record = getDataManager().getItemDao().getCurrent();
			record.setTime(new LocalDateTime());
		}

		super.onCreate(savedInstanceState);

		ImageButton addCategoryBt = (ImageButton) findViewById(R.id.ibt_ChooseCategory);
		addCategoryBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ItemListFragment.newInstance().show(getSupportFragmentManager(), "CategoryListDialogFragment");
			}
		});

		// Get the Category Spinner
		categorySpinner = (Spinner) findViewById(R.id.spCategory);
		// loadCategories must run before selectCategory, which uses the categoryAdapter built
		// there.
		loadCategories();
		initViews();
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
		return false;
	}

	@Override
	protected void save() {
		super.save();
		// getChildCount counts the spinner's displayed child views. When it is zero, only an info
		// dialog is shown and the activity stays open without saving.
		if (this.categorySpinner.getChildCount() == 0) {
			ConfirmDialog.newInstanceFromText(getString(R.string.info), getString(R.string.no_categories_manual)).show(getSupportFragmentManager(), "");
		} else {
			if (categorySpinner.getChildCount() > 0) {
				Long primeKey = ((ListItem) categorySpinner.getSelectedItem()).getPrimeKey();
				getRefuelRecord().setCagegoryId(primeKey);
			}

			if (record.getPrimeKey() != null) {
				// The stored copy is read before saving so its image path can be compared with the
				// edited one.
				Expense2 oldRefuelRecord = getDataManager().getItemDao().findById(record.getPrimeKey());

				deleteReplacedImage(oldRefuelRecord, record);
			}
			// The record is saved after any replaced image file has been removed, and finish()
			// closes the screen only on this path.
			getDataManager().getItemDao().save(getRefuelRecord());
			finish();
		}
	}

	Expense getRefuelRecord() {
		// Throws ClassCastException if record is not an Expense.
		return (Expense) record;
	}

	@Override
	public void onSelectionCleared() {
		EditItemFragment.newInstance().show(getSupportFragmentManager(), "CategoryDialogFragment");
	}
}
