/*
 * Shows a title and a message, both taken from string resource ids, with a checkbox and a confirm
 * button. Pressing the button passes the checkbox state to the public listener field, if one is
 * set, and then dismisses the dialog. The resource ids are read from the arguments when the view
 * is created.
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

public class MessageDialog extends BaseFragment {
    public interface MessageListener {
        void onConfirm(boolean isimportant);
    }

    public MessageListener listener;

    static public MessageDialog newInstance(int title, int message) {
        MessageDialog messageDialog = new MessageDialog();

        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        messageDialog.setArguments(args);

        return messageDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        inflater = inflater.cloneInContext(getContext());


        v = (LinearLayout) inflater.inflate(R.layout.dialog_message,null);
        TextView titleView = (TextView) v.findViewById(ResIds.dialogTitle);
        TextView messageView = (TextView) v.findViewById(ResIds.dialogMessage);
        Button okButton = (Button) v.findViewById(ResIds.confirmButton);
        final CheckBox checkBox = (CheckBox) v.findViewById(ResIds.messageCheckBox);

        Bundle args = getArguments();
        // Arguments must come from newInstance, so that both keys hold valid string ids for
        // getString.
        int title = args.getInt("title");
        int message = args.getInt("message");

        titleView.setText(getString(title));
        messageView.setText(getString(message));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read into a local once, so the null check and the call use the same reference.
                MessageListener listener2 = listener;
                if (listener2!=null) listener2.onConfirm(checkBox.isChecked());

                dismiss();
            }
        });

        setupWindow();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
