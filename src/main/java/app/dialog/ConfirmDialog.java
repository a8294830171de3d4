/*
 * Shows a title, a message and an OK button, optionally with a checkbox whose state goes to a
 * ConfirmListener. The two factories put either string resource ids or literal strings into the
 * arguments, and onCreate resolves them into title and message. onCreateView uses listener and
 * checked to decide whether the checkbox shows, so both must be set before the view is created.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ids.ResIds;
import com.dravavik.freelogbook.R;

public class ConfirmDialog  extends BaseFragment {

    public interface ConfirmListener {
        void onConfirm(boolean check);
    }

    public static ConfirmDialog newInstance(int title, int message) {
        ConfirmDialog confirmDialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        confirmDialog.setArguments(args);
        return confirmDialog;
    }

    public static ConfirmDialog newInstanceFromText(String titleText, String hintText) {
        ConfirmDialog confirmDialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString("strtitle", titleText);
        args.putString("strmessage", hintText);
        confirmDialog.setArguments(args);
        return confirmDialog;
    }

    public boolean checked = false;
    /**
     * Shown as-is when the arguments carry no matching key.
     */
    String title = "not set";
    String message = "not set";
    CheckBox confirmBox;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Resource ids are read first, so if both forms are present the literal strings on the
            // next lines win.
            if (getArguments().containsKey("title")) this.title = getResources().getString(getArguments().getInt("title"));
            if (getArguments().containsKey("message")) this.message = getResources().getString(getArguments().getInt("message"));
            if (getArguments().containsKey("strtitle")) this.title = getArguments().getString("strtitle");
            if (getArguments().containsKey("strmessage")) this.message = getArguments().getString("strmessage");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflater = inflater.cloneInContext(getContext());

        final LinearLayout v = (LinearLayout)inflater.inflate(R.layout.dialog_confirm,null);
        final TextView titleView = (TextView) v.findViewById(ResIds.dialogTitle);
        final TextView messageView = (TextView) v.findViewById(ResIds.dialogMessage);
        confirmBox = (CheckBox) v.findViewById(ResIds.confirmCheckBox);
        // The checkbox shows only with a listener and checked false; setListenerAndChecked(l,
        // true) hides it, and setListener alone leaves it visible.
        int mode = (listener != null && !checked) ? View.VISIBLE : View.GONE;
        confirmBox.setVisibility(mode);
        titleView.setText(title);
        messageView.setText(message);
        final Button okButton = (Button) v.findViewById(ResIds.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK always dismisses; the listener, if any, gets the checkbox state first.
                if (listener != null) listener.onConfirm(confirmBox.isChecked());
                dismiss();}
        });
        setupWindow();
        return v;
    }

    private ConfirmListener listener;

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * checked only affects the checkbox if this runs before onCreateView.
     */
    public void setListenerAndChecked(ConfirmListener listener, boolean checked) {
        this.listener = listener;
        this.checked = checked;
    }

}
