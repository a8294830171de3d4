/*
 * Blocking dialog that shows an optional message. The "info" argument, when present, is shown on a
 * tinted background in a transparent, untitled window. It cannot be cancelled by touching outside
 * it or by any key, so only code calling dismiss closes it. dismiss goes through
 * dismissAllowingStateLoss so that the call still works after state has been saved.
 */
package app.dialog;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ids.ResIds;
import com.dravavik.freelogbook.R;

public class InfoDialogFragment extends BaseFragment {

    private String infoText;

    public static InfoDialogFragment newInstance() {
        return new InfoDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an "info" argument the message view keeps the visibility set in its layout, and
        // the background stays untinted.
        if (getArguments()!=null && getArguments().containsKey("info")) {
            infoText = getArguments().getString("info");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = (LinearLayout) inflater.cloneInContext(getActivity()).inflate(R.layout.info_dialog, null);

        if (infoText != null) {
            TextView t = v.findViewById(ResIds.messageText);
            t.setVisibility(View.VISIBLE);
            t.setText(infoText);
            v.setBackgroundColor(getResources().getColor(R.color.info_background));
        }

        setupWindow();

        getDialog().requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ColorDrawable colorDrawable
                = new ColorDrawable(0x0);
        getDialog().getWindow().setBackgroundDrawable(colorDrawable);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);
        // Swallow every key, including back, so the dialog cannot be dismissed by the user
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                return true;
            }
        });

        return v;
    }

    @Override
    public void dismiss() {
        // Unlike a plain dismiss, this does not throw IllegalStateException when called after
        // onSaveInstanceState.
        dismissAllowingStateLoss();
    }


}
