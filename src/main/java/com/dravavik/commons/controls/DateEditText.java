/*
 * Read-only text field that holds a date as locale long-format text and edits it through a picker
 * dialog. A released touch opens DatePickerFragment seeded with the parsed current date. The
 * chosen date is written back with setDate and then passed to the optional listener. The text is
 * the only store of the date, so getDate reparses it on each call.
 */
package com.dravavik.commons.controls;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import app.dialog.DatePickerFragment;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateEditText extends AppCompatEditText {
    // --- Fields ---------------------------------------------------------------
    private DateTimeFormatter formatter=DateTimeFormat.longDate();
    // --- Interface ------------------------------------------------------------
    public interface DateChangeListener{
         void onDateChanged(LocalDate d);
    }

    public DateChangeListener listener;
    public String dialogTitle="Pick Date";

    private void setupPicker(final Context context){
        // With no input type and no focus, the soft keyboard stays away, so the text changes only
        // through setDate.
        setInputType(InputType.TYPE_NULL);
        setFocusable(false);
        setCursorVisible(false);
        setOnTouchListener(new OnTouchListener(){
            // Opens the date picker when the touch is released
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP){
                    DatePickerFragment dtf = DatePickerFragment.newInstance(getDate(), dialogTitle);
                    dtf.listener=new DatePickerFragment.DateSelectListener(){
                        @Override
                        public void onDateSelected(LocalDate newDate) {
                            setDate(newDate);
                            if (listener!=null){listener.onDateChanged(newDate);}
                        }
                    };
                    // The context given to the constructor must be an AppCompatActivity; any other type throws
                    // ClassCastException here.
                    dtf.show(((AppCompatActivity)context).getSupportFragmentManager(), "PickDateTime");
                }
                // Returning false leaves the event to the view's default handling.
                return false;
            }
        });
    }

    public DateEditText(Context context, AttributeSet attrs){
        super(context, attrs);
        setupPicker(context);
    }

    public LocalDate getDate(){
        LocalDate dt=null;
        try{
            // Empty or unparsable text throws here. The exception is printed, and null is returned
            // and passed on to the picker.
            dt=formatter.parseLocalDate(getText().toString());
        }catch (Exception x){x.printStackTrace();}
        return dt;
    }

    public void setDate(LocalDate d){
        // Null clears the field. This does not call listener.
        setText(d==null?"":formatter.print(d));
    }
}
