/*
 * Edits one value, either as text or as a decimal, and reports it through the public callback when
 * OK is pressed. newInstance always builds Text mode with a title and the current string. onCreate
 * reads those arguments and also accepts an optional type and float, which default to Text and -1.
 * The chosen type decides which of the two edit fields is visible and which callback method OK
 * calls. Cancel and OK both dismiss.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ids.ResIds;
import app.route.AppPreferences;
import app.route.DistanceFormatter;
import com.dravavik.freelogbook.R;

public class InputDialog extends BaseFragment {

    public interface InputListener {
        void onTextChanged(String text);
        void onNumberChanged(Float number);
    }

    /**
     * Must be set by the caller before OK is pressed; while it is null nothing is reported.
     */
    public InputListener callback;

    private String titleText;

    public enum InputType {
        Text(0), Decimal(1);
        private int value;

        private InputType(int value) {
            this.value = value;
        }

        /**
         * Any value other than 1 maps to Text; for example 5 gives Text.
         */
        public static InputType fromValue(int value) {
            switch (value) {
                case 1:
                    return Decimal;
                case 0:
                default:
                    return Text;
            }
        }
    }

    private InputType inputType;
    private String currentText;
    private Float floatValue;
    private DistanceFormatter numberFormat;


    public static InputDialog newInstance(String title, String value) {
        // A null value is stored as an empty string, so the text field starts blank.
        if (value == null) value = "";
        InputDialog input = new InputDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("currentString", value);
        args.putInt("type", InputType.Text.value);
        input.setArguments(args);
        return input;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText = getArguments().getString("title");
        currentText = getArguments().getString("currentString");
        // -1 stands for "no value"; in Decimal mode the number field is then left empty.
        floatValue = getArguments().getFloat("currentFloat", -1f);
        this.inputType = InputType.fromValue(getArguments().getInt("type", 0));
        // Built from the active unit preference and used to parse decimal input on OK.
        numberFormat = new DistanceFormatter(AppPreferences.getActiveUnit(getContext()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflater = inflater.cloneInContext(getContext());
        final LinearLayout v = (LinearLayout) inflater.inflate(R.layout.dialog_input, null);

        TextView title = (TextView) v.findViewById(ResIds.inputTitle);
        title.setText(titleText);

        final EditText input = (EditText) v.findViewById(ResIds.textInput);
        final EditText number = (EditText) v.findViewById(ResIds.numberInput);
        if (inputType.equals(InputType.Decimal)) {
            // Float.equals compares exactly, so only the -1 value itself leaves the field blank.
            if (!floatValue.equals(-1f))
                number.setText(DistanceFormatter.oneDecimalFormat().format(floatValue));
            input.setVisibility(View.GONE);
            number.setVisibility(View.VISIBLE);

        } else {
            input.setText(currentText);
            input.setVisibility(View.VISIBLE);
            number.setVisibility(View.GONE);
        }

        Button okButton = (Button) v.findViewById(ResIds.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    if (inputType.equals(InputType.Decimal)) {
                        // The typed text is parsed according to the active unit.
                        Float num = numberFormat.parseDistance(number.getText().toString());
                        callback.onNumberChanged(num);
                    }
                    if (inputType.equals(InputType.Text)) {
                        callback.onTextChanged(input.getText().toString());
                    }
                }
                dismiss();
            }
        });

        Button cancelButton2 = (Button) v.findViewById(ResIds.cancelButton);
        cancelButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Outside taps do not close the dialog; only OK or Cancel do.
        getDialog().setCanceledOnTouchOutside(false);

        setupWindow();
        return v;
    }

}
