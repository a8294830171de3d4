/*
 * Shows an options menu with a single Restore item for a record given through setRecord. On
 * Restore, it picks a branch by the record's runtime type, loads a fresh copy by its key, clears
 * the deleted flag, saves the copy through the activity's DataAccess, and notifies the listener.
 * Time records go through restoreRecord instead. That method finds the record by previous-version
 * id and checks its car and driver. If either is deleted, it asks for confirmation, restores it
 * and retries. The constructor builds the menu once; setRecord stores the record and shows the
 * menu.
 */
package trip;

import android.content.res.Resources;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.interfaces.IJob;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.data2.Expense;
import app.data2.FuelExpense;
import app.dialog.BaseFragment;
import app.dialog.ConfirmCheckDialogFragment;
import app.dialog.OptionsFragment;
import app.route.ThemeAttrs;
import app.trip.BaseTripActivity;
import car.Car2;
import car.CarSummary;
import repository.DataAccess;
import schedule.Identified;

public class RecordMenu {
    /**
     * Read when an item is selected, so the handler acts on the record from the latest setRecord.
     */
    protected Identified record;


    private OptionsFragment menu = null;
    protected BaseTripActivity fragment;

    private final int ID_DELETE       =2;
    private final int ID_RESTORE       =4;

    public Listener listener;

    public static interface Listener {
        void onChanged();
    }

    public RecordMenu(BaseTripActivity fragment) {
        this.fragment = fragment;
        buildMenu();
    }

    private void buildMenu() {
        menu = new OptionsFragment();
        // Restore is the only item added to the menu.
        menu.createItem(getResources(), R.string.Restore, ThemeAttrs.getThemeResourceId(getActivity(), R.attr.ctx_restore), ID_RESTORE);
        menu.setListener(new OptionsFragment.ItemSelectListener() {
            @Override
            public void onItemSelected (int ID){
                // The type checks are separate ifs, not else-ifs, so a record matching several
                // types runs every matching branch.
                switch (ID) {
                    case ID_RESTORE:
                        // Time records go through restoreRecord, which may stop at a dialog;
                        // the dialog's yes notifies again after its restore.
                        if (record instanceof ITimeRecord) {
                            restoreRecord();
                        }
                        if (record instanceof Car2) {
                            // Each branch reloads the entity by the record's key and saves that
                            // copy; the record object held by this menu is not changed.
                            Car2 car =  getService().getSettings().loadById(record.getPrimeKey());
                            car.setIsDeleted(false);
                            getService().getSettings().insert(car);
                        }
                        if (record instanceof CarSummary) {
                            CarSummary driverXml =  getService().getSettingsRepository().findByKey(record.getPrimeKey());
                            driverXml.setIsDeleted(false);
                            getService().getSettingsRepository().insert(driverXml);
                        }
                        if (record instanceof FuelExpense) {
                            FuelExpense fuelExpense =  getService().getTimeDao().findById(record.getPrimeKey());
                            fuelExpense.setIsDeleted(false);
                            getService().getTimeDao().save(fuelExpense);
                        }
                        if (record instanceof Expense) {
                            Expense expense =  getService().getItemDao().findById(record.getPrimeKey());
                            expense.setIsDeleted(false);
                            getService().getItemDao().save(expense);
                        }
                        if (record instanceof IJob) {
                            IJob customer =  getService().getJobRepository().findJobById(record.getPrimeKey());
                            customer.setIsDeleted(false);
                            getService().getJobRepository().saveJob(customer);
                        }
                        // Runs once per selection whatever branches matched, including when
                        // restoreRecord stopped at a dialog.
                        notifyListener();
                        break;
                }
        }
    });
}

    private void restoreRecord() {
        // Finds the time record whose previous-version id equals this key; its car and user ids
        // drive the checks below.
        ITimeRecord trip = getService().getTimeRecordDao().findByPreviousVersionId(record.getPrimeKey());
        Car2 car = getService().getSettings().loadById(trip.getCarId());
        // The car is checked before the driver. Example: if both are deleted, yes on the car
        // dialog restores the car, and the retry then shows the driver dialog. Yes there restores
        // the driver, and the next retry reaches the final step.
        if (car.getIsDeleted() == true) {
            BaseFragment df = ConfirmCheckDialogFragment.newResInstance(R.string.info,
                    R.string.uses_deleted_car,
                    R.string.dialog_yes, R.string.dialog_cancel);
            ((ConfirmCheckDialogFragment) df).confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
                @Override
                public void onYes() {
                    car.setIsDeleted(false);
                    getService().getSettings().insert(car);
                    // The retry reads everything from storage again, so it sees the car as
                    // restored.
                    restoreRecord();
                    notifyListener();
                }

                @Override
                public void onNo() {    }
            };
            df.show(getFragmentManager(), "");
            return;
        }

        // With no user id, the driver check is skipped.
        if (trip.getUserId() != null) {
            CarSummary driverXml = getService().getSettingsRepository().findByKey(trip.getUserId());
            if (driverXml.getIsDeleted() == true) {
                BaseFragment df = ConfirmCheckDialogFragment.newResInstance(R.string.info,
                        R.string.uses_deleted_driver,
                        R.string.dialog_yes, R.string.dialog_cancel);
                ((ConfirmCheckDialogFragment) df).confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
                    @Override
                    public void onYes() {
                        driverXml.setIsDeleted(false);
                        getService().getSettingsRepository().insert(driverXml);
                        restoreRecord();
                        notifyListener();
                    }

                    @Override
                    public void onNo() {    }
                };
                df.show(getFragmentManager(), "");
                return;
            }
        }
        // Reached only when the car is not deleted and the driver is either absent or not deleted.
        getService().getTimeRecordDao().removeRecord(trip);
    }

    protected FragmentActivity getActivity(){
        // The cast succeeds only when the activity is a FragmentActivity.
        return (FragmentActivity)fragment;
    }

    protected DataAccess getService(){
        // Fetched on every call, so each repository access goes through the activity's current
        // component.
        return fragment.getComponent();
    }

    protected Resources getResources(){
        return fragment.getResources();
    }

    protected FragmentManager getFragmentManager(){
        return fragment.getSupportFragmentManager();
    }

    protected void notifyListener(){
        if (listener != null) {
            listener.onChanged();
        }
    }

    /**
     * Shows the same OptionsFragment instance each time, with the new record.
     */
    public void setRecord(Identified timeRecord) {
        this.record = timeRecord;
        menu.show(getActivity().getSupportFragmentManager());
    }
}
