/*
 * Numeric entry dialog that uses its own keypad instead of the system keyboard. onCreate reads the
 * initial int or float, the title and an optional digit count from the arguments, picks a
 * NumberFormat and takes the locale's decimal separator. onCreateView fills the field and
 * suppresses the soft keyboard. It sends every keypad button to onKeyPressed, which edits the text
 * at the cursor through insertText and deleteChar. OK parses the text back and reports through
 * callback: an int if intValue is set, a float if floatValue is set. Both factories store fNumber,
 * so dialogs they create take the float path.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ids.ResIds;
import app.route.AppPreferences;
import app.route.DistanceFormatter;
import app.theme.AppTheme;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import com.dravavik.freelogbook.R;

public class NumberInputDialog extends BaseFragment {


    public interface NumberListener {
        void onIntChanged(Integer i);
        void onFloatChanged(Float f);
    }
    /**
     * Replaced in onCreate by the default locale's separator.
     */
    String separator = ",";

    NumberFormat numberFormat;

    public NumberListener callback;
    /**
     * Must be called before onCreate; a digits argument of 1, 2 or 3 then overrides it.
     */
    public void setNumberFormat(NumberFormat format) {
        this.numberFormat = format;
    }
    private String title;
    Float floatValue = null;
    Integer intValue = null;

    public static NumberInputDialog newInstance(Float value, String title) {
        NumberInputDialog input = new NumberInputDialog();
        Bundle args = new Bundle();
        // A null value is stored as 0, which later leaves the field empty.
        args.putFloat("fNumber", ((value==null) ? 0 : value));
        args.putString("title", title);
        input.setArguments(args);
        return input;
    }


    public static NumberInputDialog newInstanceWithDigits(Float value, String title, int digit) {
        NumberInputDialog input = new NumberInputDialog();
        Bundle args = new Bundle();
        args.putFloat("fNumber", ((value==null) ? 0 : value));
        args.putInt("digits", digit);
        args.putString("title", title);
        input.setArguments(args);
        return input;
    }

    private DistanceFormatter formatter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        formatter = new DistanceFormatter(AppPreferences.getActiveUnit(getContext()));
        if (this.numberFormat == null) this.numberFormat = DistanceFormatter.oneDecimalFormat();
        // Any digit count other than 1, 2 or 3 keeps the current format.
        if (getArguments().containsKey("digits")) {
            int decimals = getArguments().getInt("digits");
            if (decimals == 1) this.numberFormat = DistanceFormatter.oneDecimalFormat();
            if (decimals == 2) this.numberFormat = DistanceFormatter.twoDecimalFormat();
            if (decimals == 3) this.numberFormat = DistanceFormatter.threeDecimalFormat();
        }

        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Neither factory writes iNumber, so intValue is set only when arguments are built
        // elsewhere.
        if (getArguments().containsKey("iNumber")) intValue = getArguments().getInt("iNumber");
        if (getArguments().containsKey("fNumber")) floatValue = getArguments().getFloat("fNumber");
        this.title = getArguments().getString("title");
        //get decimal separator character
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // Uses the default locale, for example '.' in US English or ',' in German.
        char sep = symbols.getDecimalSeparator();
        this.separator = Character.valueOf(sep).toString();

    }

    private EditText editText;
    private Button okButton, cancelButton;
    InputMethodManager inputMethodManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflater = inflater.cloneInContext(getContext());

        int resId = R.layout.dialog_number;
        final LinearLayout v = (LinearLayout)inflater.inflate(resId,null);
        TextView titleText = (TextView)v.findViewById(ResIds.inputTitle);
        titleText.setText(title);
        okButton = (Button) v.findViewById(ResIds.confirmButton);
        cancelButton = (Button) v.findViewById(ResIds.numberCancelButton);

        final EditText editText = this.editText = (EditText) v.findViewById(ResIds.textInput);
        editText.setBackgroundColor(getResources().getColor(AppTheme.getInstance(getActivity()).getRippleColor()));
        if (this.intValue!=null) editText.setText(this.intValue.toString());
        // A zero float leaves the field empty. This runs after the int line, so a float replaces
        // any int text.
        if (this.floatValue!=null && !this.floatValue.equals(0f)) editText.setText(numberFormat.format(this.floatValue));
        // Puts the cursor at the end so keypad input appends.
        editText.setSelection(editText.length());

        int sdk = android.os.Build.VERSION.SDK_INT;

        // From Lollipop on, the soft keyboard is disabled on focus. Earlier versions pass the
        // touch to the field so the cursor still moves, then hide the keyboard and consume the
        // event.
        if(sdk >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            editText.setShowSoftInputOnFocus(false);
        } else {
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    view.onTouchEvent(motionEvent);
                    if (inputMethodManager!=null)
                        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    return true;
                }
            });
        }

        final Button kb1 = (Button) v.findViewById(ResIds.key1);
        final Button kb2 = (Button) v.findViewById(ResIds.key2);
        final Button kb3 = (Button) v.findViewById(ResIds.key3);
        final Button kb4 = (Button) v.findViewById(ResIds.key4);
        final Button kb5 = (Button) v.findViewById(ResIds.key5);
        final Button kb6 = (Button) v.findViewById(ResIds.key6);
        final Button kb7 = (Button) v.findViewById(ResIds.key7);
        final Button kb8 = (Button) v.findViewById(ResIds.key8);
        final Button kb9 = (Button) v.findViewById(ResIds.key9);
        final Button kb0 = (Button) v.findViewById(ResIds.key0);
        final Button kbd = (Button) v.findViewById(ResIds.keyDelete);
        final TextView kbp = (Button) v.findViewById(ResIds.keySeparator);

        kbp.setText(this.separator);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onKeyPressed(view.getId());
            }
        };

        List controls = new ArrayList();
        controls.add(kb1); controls.add(kb2); controls.add(kb3); controls.add(kb4); controls.add(kb5);
        controls.add(kb6); controls.add(kb7); controls.add(kb8); controls.add(kb9); controls.add(kb0);
        controls.add(kbd);
        controls.add(kbp);

        // All twelve keys share one listener that dispatches on the view id.
        for (Object o : controls) ((View)o).setOnClickListener(listener);


        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback!=null) {
                    if (intValue!=null) {
                        intValue = Integer.parseInt(editText.getText().toString());
                        callback.onIntChanged(intValue);
                    }
                    if (floatValue!=null) {
                        // Parsed with the unit-aware DistanceFormatter, not with numberFormat.
                        floatValue = formatter.parseDistance(editText.getText().toString());
                        callback.onFloatChanged(floatValue);
                    }
                }
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        setupWindow();
        return v;
    }

    /**
     * Maps a key id to the character to insert. Delete and the separator are handled separately,
     * and unknown ids are ignored.
     */
    private void onKeyPressed(int rid) {
        String key = "";
        if (rid == ResIds.key0) key = "0";
        else if (rid == ResIds.key1) key = "1";
        else if (rid == ResIds.key2) key = "2";
        else if (rid == ResIds.key3) key = "3";
        else if (rid == ResIds.key4) key = "4";
        else if (rid == ResIds.key5) key = "5";
        else if (rid == ResIds.key6) key = "6";
        else if (rid == ResIds.key7) key = "7";
        else if (rid == ResIds.key8) key = "8";
        else if (rid == ResIds.key9) key = "9";
        else if (rid == ResIds.keyDelete) {
            if (editText.getText().toString().length()>0) deleteChar();
            return;
        }
        else if (rid == ResIds.keySeparator) {
            // Allows only one separator; pressing it on "12,5" changes nothing.
            if (!editText.getText().toString().contains(separator)) key =  separator;
            else return;
        }
        else return;

        insertText(key);

    }


    /**
     * Handles three cases. With a selection, it removes the selection: "1234" with 1..3 selected
     * becomes "14" with the cursor at 1. With the cursor at the end, it removes the last char:
     * "123" becomes "12" with the cursor at 2. Otherwise it removes the char after the cursor:
     * "123" with the cursor at 1 becomes "13".
     */
    private void deleteChar() {
        String text = editText.getText().toString();
        if (text.isEmpty()) return;
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start != end) {
            String newText = text.substring(0, start) + text.substring(end, text.length());
            editText.setText(newText);
            editText.setSelection(start);
        }
        else if (end == text.length()) {
            String newText = text.substring(0, end - 1);
            editText.setText(newText);
            editText.setSelection(end - 1);
        }
        else {
            String newText = text.substring(0, start) + text.substring(end + 1, text.length());
            editText.setText(newText);
            editText.setSelection(start);
        }
    }

    /**
     * Inserts at the selection start and leaves the cursor one past the new char; "12" with the
     * cursor at 1 plus "5" gives "152" with the cursor at 2.
     */
    private void insertText(String value) {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        String currentText = editText.getText().toString();
        String newText = insertAt(currentText, value, start);
        editText.setText(newText);
        editText.setSelection(start + 1);
    }

    /**
     * location must lie between 0 and origin.length(), or substring throws
     * StringIndexOutOfBoundsException.
     */
    public static String insertAt(String origin, String insert, int location) {
        String value = origin.substring(0, location) + insert + origin.substring(location);
        return value;
    }

}
