/*
 * Read-only field that holds a distance number and edits it through a numeric dialog. A released
 * touch parses the current text with a DistanceFormatter built for the unit preference at
 * construction and opens NumberInputDialog with that value. The chosen value is written back
 * through setFloat before being passed to the optional listener. The shown text is formatted by
 * numberFormat, which set_nf can replace.
 */
package com.dravavik.commons.controls;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import app.dialog.NumberInputDialog;
import app.route.AppPreferences;
import app.route.DistanceFormatter;

import java.text.NumberFormat;

public class FloatEditText extends AppCompatEditText  {
    // ---- Fields -----------------------------------------
    private DistanceFormatter converter;
    private NumberFormat numberFormat;
    // ---- Interface --------------------------------------
    public interface FloatChangeListener{
        void onFloatChanged(Float d);
    }

    public FloatChangeListener listener;
    public String dialogTitle="Pick Float";

    private void setupPicker(final Context context){
        // The unit is read only here, so a later preference change has no effect on an existing
        // field.
        converter=new DistanceFormatter(AppPreferences.getActiveUnit(context));
        numberFormat=DistanceFormatter.oneDecimalFormat();
        setInputType(InputType.TYPE_NULL);
        setFocusable(false);
        setCursorVisible(false);
        setOnTouchListener(new OnTouchListener(){
            // Opens the numeric input dialog when the touch is released
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP){
                    Float input = converter.parseDistance(getText().toString());
                    // A null parse result opens the dialog at 0.
                    input = input == null ? 0f : input;
                    // The decimal places offered follow the current format's minimum fraction
                    // digits. They are read on each touch, so a set_nf call takes effect the next
                    // time the dialog opens.
                    NumberInputDialog dtf = NumberInputDialog.newInstanceWithDigits(input, dialogTitle, numberFormat.getMinimumFractionDigits());
                    dtf.callback = new NumberInputDialog.NumberListener() {

                        @Override
                        public void onIntChanged(Integer i) { }

                        @Override
                        public void onFloatChanged(Float d) {
                            setFloat(d);
                            if (listener!=null){listener.onFloatChanged(d);}
                        }
                    };
                    dtf.setNumberFormat(numberFormat);
                    // The context must be an AppCompatActivity, or this cast throws ClassCastException.
                    dtf.show(((AppCompatActivity)context).getSupportFragmentManager(), "NumericInputDialogFragment");
                }
                return false;
            }
        });
    }

    public FloatEditText(Context context, AttributeSet attrs){
        super(context, attrs);
        setupPicker(context);
    }

    public Float getFloat(){
        return converter.parseDistance(getText().toString());
    }

    public void setFloat(Float d){
        // Null clears the field, and no call notifies listener. The text is written with
        // numberFormat but read back by getFloat through the converter.
        setText(d==null?"":numberFormat.format(d));
    }

    public void set_nf(NumberFormat nf){
        numberFormat=nf;
    }
}
