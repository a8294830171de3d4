/*
 * Edits one stored trip pause in a dialog. onCreate loads the pause by the id given to
 * newInstance, and onCreateView finds the date, time, description, address and starting-distance
 * fields and fills them from that pause. The OK handler writes the fields back, saves through the
 * pause repository, dismisses the dialog and then tells the host activity. Distances are stored as
 * integers and converted with the meters-per-unit factor of the user's active unit: divided on
 * load and multiplied on save.
 */
package app.pause;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravavik.commons.controls.DateEditText;
import com.dravavik.commons.controls.FloatEditText;
import com.dravavik.commons.controls.TimeEditText;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.TripPause;

import app.route.DateFormats;
import app.route.AppPreferences;
import app.route.DistanceFormatter;

import app.dialog.BaseFragment;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PauseDialogFragment extends BaseFragment {
    private LinearLayout m_rootView;
    protected TripPause pause = null;
    protected DistanceFormatter units;
    protected Button okButton;
    private Button cancelButton;
    protected TimeEditText startTime;
    protected TimeEditText endTime;
    private DateEditText startDate;
    private DateEditText endDate;
    private DateTimeFormatter dateFormatter = DateTimeFormat.longDate();
    private DateTimeFormatter timeFormatter = DateFormats.getTimeFormatter(true);
    protected FloatEditText startKm;
    protected AutoCompleteTextView startAddress;
    protected AutoCompleteTextView description;
    public PauseDialogFragment.PauseSavedListener listener;

    /**
     * Needs the views found in onCreateView and the pause loaded in onCreate. Start and end are
     * each split into a date picker and a time picker. Description, address and distance are set
     * only when the entity has a value; otherwise the layout defaults stay.
     */
    private void fillFields() {
        this.startDate.setDate(this.pause.getStart().toLocalDate());
        this.endDate.setDate(this.pause.getEnd().toLocalDate());
        this.startTime.setTime(this.pause.getStart().toLocalTime());
        this.endTime.setTime(this.pause.getEnd().toLocalTime());
        if (this.pause.getDescirption() != null) {
            this.description.setText(this.pause.getDescirption());
        }

        if (this.pause.getStartAdress() != null) {
            this.startAddress.setText(this.pause.getStartAdress());
        }

        if (this.pause.getKmStart() != null) {
            // Converts the stored integer to display units, e.g. 15000 with 1000 meters per unit
            // shows 15.
            this.startKm.setFloat(this.pause.getKmStart().intValue() / units.getMetersPerUnit());
        }
    }


    /**
     * The id is kept as a primitive long in the arguments so it survives re-creation of the
     * fragment, and a null timeId fails on unboxing.
     */
    public static PauseDialogFragment newInstance(Long timeId) {
        PauseDialogFragment f = new PauseDialogFragment();

        Bundle args = new Bundle();
        args.putLong("timeId", timeId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per fragment, so loading and saving both use the same conversion factor.
        this.units = new DistanceFormatter(AppPreferences.getActiveUnit(this.getActivity()));
        // The host activity must implement PauseSavedListener, or this cast throws a
        // ClassCastException.
        this.listener = (PauseDialogFragment.PauseSavedListener)this.getActivity();
        // A pause with this id has to exist, since fillFields dereferences it without a check.
        this.pause = this.getDataAccess().getPauseRepository().findPauseById(this.getArguments().getLong("timeId"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cloning the inflater with the activity as its context makes the layout use the
        // activity's theme.
        inflater = inflater.cloneInContext(this.getActivity());
        this.m_rootView = (LinearLayout)inflater.inflate(R.layout.trippause_dialogfragment, (ViewGroup)null);
        this.startTime = (TimeEditText)this.m_rootView.findViewById(R.id.m_etStartTime);
        this.endTime = (TimeEditText)this.m_rootView.findViewById(R.id.m_etEndTime);
        this.startDate = (DateEditText)this.m_rootView.findViewById(R.id.m_etStartDate);
        this.endDate = (DateEditText)this.m_rootView.findViewById(R.id.m_etEndDate);
        this.startDate.dialogTitle = this.getString(R.string.pick_date);
        this.endDate.dialogTitle = this.getString(R.string.pick_date);
        this.startTime.pickerTitle = this.getString(R.string.pick_time);
        this.endTime.pickerTitle = this.getString(R.string.pick_time);
        this.description = (AutoCompleteTextView)this.m_rootView.findViewById(R.id.m_etDescription);
        this.startKm = (FloatEditText)this.m_rootView.findViewById(R.id.et_startKm);
        this.startAddress = (AutoCompleteTextView)this.m_rootView.findViewById(R.id.etStartAdress);
        this.okButton = (Button)this.m_rootView.findViewById(R.id.m_btOk);
        this.cancelButton = (Button)this.m_rootView.findViewById(R.id.m_btCancel);
        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TripPause pause = PauseDialogFragment.this.pause;
                // Joins each picked date with its picked time to form the start and end
                // timestamps.
                pause.setStart(PauseDialogFragment.this.startDate.getDate().toLocalDateTime(PauseDialogFragment.this.startTime.getTime()));
                pause.setEnd(PauseDialogFragment.this.endDate.getDate().toLocalDateTime(PauseDialogFragment.this.endTime.getTime()));
                if (PauseDialogFragment.this.description.getText() != null) {
                    pause.setDescirption(PauseDialogFragment.this.description.getText().toString());
                }

                if (PauseDialogFragment.this.startAddress.getText() != null) {
                    pause.setStartAdress(PauseDialogFragment.this.startAddress.getText().toString());
                }

                // Reverses the load conversion: 15 in the field with 1000 meters per unit stores
                // 15000, and the int cast drops any fraction. An empty field clears the stored
                // distance.
                Float startKmValue = PauseDialogFragment.this.startKm.getFloat();
                if (startKmValue != null) {
                    pause.setkmStart((int)(startKmValue.floatValue() * PauseDialogFragment.this.units.getMetersPerUnit()));
                } else {
                    pause.setkmStart(null);
                }
                 // The save comes before dismiss and the listener call, so the activity is
                 // notified only after the repository holds the new values.
                 PauseDialogFragment.this.getDataAccess().getPauseRepository().savePause(pause);
                PauseDialogFragment.this.dismiss();
                if (listener != null) {
                    listener.onPauseSaved(pause);
                }
            }
        });
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              PauseDialogFragment.this.dismiss();
            }
        });
        // For miles only the label text changes; the value in the field is already converted
        // through units.
        if (this.units.unit.equals(DistanceFormatter.DistanceUnit.Mile)) {
            ((TextView)this.m_rootView.findViewById(R.id.tv_milestart)).setText(R.string.time_popup_Mile_start);
        }

        // setCanceledOnTouchOutside(false) keeps a stray tap outside the dialog from discarding
        // edits. fillFields runs last because it needs the views found above.
        this.setupWindow();
        this.getDialog().setCanceledOnTouchOutside(false);
        this.fillFields();
        return this.m_rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
     }

    /**
     * Implemented by the host activity to react once a pause has been saved.
     */
    public interface PauseSavedListener {
        void onPauseSaved(TripPause pause);
    }
}
