/*
 * Dialog that wraps a platform DatePicker and reports the chosen day to a listener. newInstance
 * stores the initial date as an ISO text, and the title, in the arguments. onCreateView reads them
 * back, falling back to today when no date was given. OK converts the picker's fields back to a
 * LocalDate, passes it to listener and closes; Cancel only closes.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ids.ResIds;

import org.joda.time.LocalDate;
import com.dravavik.freelogbook.R;

public class DatePickerFragment extends BaseFragment{
    private String title;
    private Button okButton;
    private Button cancelButton;
    private DatePicker datePicker;
    /**
     * Must be set by the caller before OK is pressed, because the click handler calls it without a
     * null check.
     */
    public DateSelectListener listener;
    private boolean sundayStart;


    public static DatePickerFragment newInstance(LocalDate time, String title){
        DatePickerFragment fragment = new DatePickerFragment();

        Bundle args = new Bundle();
        if(time!=null) {
            // LocalDate.toString gives yyyy-MM-dd, which LocalDate.parse in onCreateView reads
            // back.
            args.putString("time", time.toString());
        }
        args.putString("title", title);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LocalDate time;

        if(getArguments().containsKey("time")){
            time=LocalDate.parse(getArguments().getString("time"));
        }else{
            time=LocalDate.now();
        }

        this.title=getArguments().getString("title");
        this.sundayStart=getArguments().getBoolean("sundayStart");


        LinearLayout container2 = (LinearLayout) inflater.cloneInContext(getActivity()).inflate(R.layout.date_picker, null);
        TextView titleTextView = (TextView) container2.findViewById(ResIds.dialogTitle);

        titleTextView.setText(this.title);

        this.okButton = (Button) container2.findViewById(ResIds.buttonOk);
        this.cancelButton = (Button) container2.findViewById(ResIds.buttonCancel);

        this.datePicker=(DatePicker)container2.findViewById(ResIds.datePicker);
        this.datePicker.updateDate(time.getYear(),time.getMonthOfYear()-1,time.getDayOfMonth());

        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocalDate time=new LocalDate(datePicker.getYear(),datePicker.getMonth()+1, datePicker.getDayOfMonth());
                listener.onDateSelected(time);

                DatePickerFragment.this.dismiss();
            }
        });

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerFragment.this.dismiss();
            }
        });

        this.setupWindow();

        return container2;
    }

    public interface DateSelectListener{
        void onDateSelected(LocalDate time);
    }
}
