/*
 * Builds a multi-choice dialog of OBD-II commands for one car and ticks those whose class names
 * appear in the car's comma-separated desired list. A boolean array parallel to the choices list
 * tracks the ticks. OK joins the class names of the ticked entries, stores them on the car and
 * saves it through the session's settings repository. It then calls the host activity when that
 * activity implements OnCarSelectedListener. Without a car id the dialog only lists the commands
 * and cancels.
 */
package obd;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dravavik.logbook.entities.Car;
import com.github.pires.obd.commands.ObdCommand;

import java.util.ArrayList;
import java.util.List;

import app.export.dialogs.BaseFragment;
import app.obd.ObdCommandRegistry;
import car.Car2;

/**
 * Lets the user pick which of the car's supported OBD-II commands the displays, graphs and live
 * text fields show. The choice is stored on the car as its desired commands (class names joined
 * by commas) and the host is told through OnCarSelectedListener.
 */
public class PickObdCommandsDialogFragment extends DialogFragment {

    /** Told after the car's desired commands were saved. */
    public interface OnCarSelectedListener {
        void onCarSelected(Car2 selectedCar);
    }

    /**
     * A null car leaves the arguments without carId, so the dialog offers no OK button and saves
     * nothing.
     */
    public static PickObdCommandsDialogFragment newInstance(Car2 car) {
        PickObdCommandsDialogFragment fragment = new PickObdCommandsDialogFragment();
        Bundle args = new Bundle();
        if (car != null) {
            args.putLong("carId", car.getPrimeKey());
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        // Each time the dialog is created, the car is reloaded by its key from the session rather
        // than taken from the caller's object.
        final Car car = getArguments() != null && getArguments().containsKey("carId")
                ? (Car) BaseFragment.sessionOf(this).getSettings().loadById(getArguments().getLong("carId"))
                : null;

        // The supported commands when the car reported them, otherwise every known command.
        List<ObdCommand> commands = car != null ? car.getSupportedCommands() : null;
        if (commands == null) {
            commands = ObdCommandRegistry.createCommands();
        }
        // A fixed copy, so each index means the same command in the names array, the checked array
        // and the OK handler.
        final List<ObdCommand> choices = new ArrayList<>(commands);

        List<String> desired = new ArrayList<>();
        if (car != null && car.getDesiredCommands() != null) {
            for (String name : car.getDesiredCommands().split(",")) {
                desired.add(name);
            }
        }

        String[] names = new String[choices.size()];
        final boolean[] checked = new boolean[choices.size()];
        for (int i = 0; i < choices.size(); i++) {
            names[i] = choices.get(i).getName();
            // Matched on the command's class name, the form the desired list stores, not on its
            // display name.
            checked[i] = desired.contains(choices.get(i).getClass().getName());
        }

        builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Keeps the shared array current; the OK handler reads this array, not the
                // dialog's own state.
                checked[which] = isChecked;
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        if (car != null) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    StringBuilder selected = new StringBuilder();
                    for (int i = 0; i < choices.size(); i++) {
                        if (checked[i]) {
                            // A comma goes only before the second and later names, so two ticks
                            // give two class names joined by one comma, and no ticks give an empty
                            // string.
                            if (selected.length() > 0) selected.append(",");
                            selected.append(choices.get(i).getClass().getName());
                        }
                    }
                    car.setDesiredCommands(selected.toString());
                    BaseFragment.sessionOf(PickObdCommandsDialogFragment.this).getSettings().insert(car);
                    // A host that does not implement the listener, or a fragment with no activity,
                    // gets no call; the car is already saved by then.
                    if (getActivity() instanceof OnCarSelectedListener) {
                        ((OnCarSelectedListener) getActivity()).onCarSelected(car);
                    }
                }
            });
        }
        return builder.create();
    }
}
