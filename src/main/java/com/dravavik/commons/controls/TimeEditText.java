package com.dravavik.commons.controls;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import app.dialog.TimePickerDialog;
import app.dialog.TimePickerFragment;

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Time picker attached to EditText
 */
public class TimeEditText extends AppCompatEditText {

    /**
     * Formatter used to format the time string
     */
    private DateTimeFormatter formatter = DateTimeFormat.shortTime();

    /**
     * Title to show for time picker
     */
    public String pickerTitle = "Pick Time";

    /**
     * Create a time EditText control
     *
     * @param context The context to use
     * @param attrs   Attributes to use
     */
    public TimeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupPicker(context);
    }

    /**
     * Setup picker dialog/form UI
     */
    private void setupPicker(final Context context) {
        // With no input type and no focus the keyboard never opens, so the time can only be
        // changed through the picker.
        setInputType(InputType.TYPE_NULL);
        setFocusable(false);
        setCursorVisible(false);

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The picker opens only on ACTION_UP, so one tap opens one picker rather than one
                // per touch event.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // AppCompatActivity is tested first because it is also an Activity. With any
                    // other context the tap does nothing.
                    if (context instanceof AppCompatActivity) {
                        TimePickerFragment datePicker =
                                TimePickerFragment.newInstance(
                                        getTime(), pickerTitle, false);
                        datePicker.listener = new TimePickerFragment.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(LocalTime selectedTime) {
                                setTime(selectedTime);
                            }
                        };

                        datePicker.show(((AppCompatActivity) context).getSupportFragmentManager(), "PickDateTime");
                    } else if (context instanceof Activity) {
                        TimePickerDialog datePicker =
                                TimePickerDialog.newInstance(
                                        getTime(), pickerTitle, false);
                        datePicker.listener = new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(LocalTime selectedTime) {
                                setTime(selectedTime);
                            }
                        };

                        datePicker.show(((Activity) context).getFragmentManager(), "PickDateTime");
                    }
                }

                // Returning false leaves normal touch handling in place.
                return false;
            }
        });
    }

    /**
     * Get time value represented in EditText
     *
     * @return Time value represented in EditText, or null if it can't be parsed
     */
    public LocalTime getTime() {
        LocalTime time = null;
        try {
            // shortTime follows the current locale, so text in another format fails to parse and
            // gives null.
            time = formatter.parseLocalTime(getText().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return time;
    }

    /**
     * Set time value to show in EditText
     *
     * @param time Time value to show in EditText
     */
    public void setTime(LocalTime time) {
        // A null time clears the text.
        String result = "";
        if (time != null) {
            result = formatter.print(time);
        }
        setText(result);
    }
}
