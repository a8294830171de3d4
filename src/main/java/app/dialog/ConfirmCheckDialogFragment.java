/*
 * Shows a confirm dialog whose title, message and button texts come either from string resource
 * ids or from literal strings that one of the static factories stores in the fragment's arguments.
 * onCreateView reads those arguments, fills the inflated layout, and hides the no button when no
 * cancel text was given. A click on either button calls the optional confirmListener and
 * checkListener, then dismisses the dialog. The check box state is passed to the check listener.
 */
package app.dialog;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ids.ResIds;
import com.dravavik.freelogbook.R;

public class ConfirmCheckDialogFragment extends BaseFragment {

    /**
     * Set directly on the instance by the caller and not stored in the arguments; may be null.
     */
    public ConfirmListener confirmListener;
    public ConfirmCheckListener checkListener;

    /**
     * Assigned in onCreateView and read by both click handlers when a check listener is present.
     */
    private CheckBox checkBox;

    /**
     * Stores the "html" flag, so the message is parsed as HTML with clickable links; with no
     * "strno" key the no button is hidden.
     */
    public static ConfirmCheckDialogFragment newHtmlInstance(String strtitle, String strmessage, String stryes) {
        ConfirmCheckDialogFragment frag = new ConfirmCheckDialogFragment();
        Bundle args = new Bundle();
        args.putString("strtitle", strtitle);
        args.putString("strmessage", strmessage);
        args.putString("stryes", stryes);
        args.putInt("html", 1);
        frag.setArguments(args);
        return frag;
    }


    /**
     * The ids are resolved with getString in onCreateView; passing "no" keeps the no button
     * visible.
     */
    public static ConfirmCheckDialogFragment newResInstance(int title, int message, int yes,int no) {
        ConfirmCheckDialogFragment frag = new ConfirmCheckDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        args.putInt("yes", yes);
        args.putInt("no", no);
        frag.setArguments(args);
        return frag;
    }

    public static ConfirmCheckDialogFragment newTextInstance(String strtitle, String strmessage, String stryes,String strno) {
        ConfirmCheckDialogFragment frag = new ConfirmCheckDialogFragment();
        Bundle args = new Bundle();
        args.putString("strtitle", strtitle);
        args.putString("strmessage", strmessage);
        args.putString("stryes", stryes);
        args.putString("strno", strno);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Example: newResYesInstance(t, m, y) stores only title, message and yes, so onCreateView
     * hides noBtn in the resource branch and again later because strCancel stays null.
     */
    public static ConfirmCheckDialogFragment newResYesInstance(int title, int message, int yes) {
        ConfirmCheckDialogFragment frag = new ConfirmCheckDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        args.putInt("yes", yes);
        frag.setArguments(args);
        return frag;
    }

    public static ConfirmCheckDialogFragment newTextYesInstance(String strtitle, String strmessage, String stryes) {
        ConfirmCheckDialogFragment frag = new ConfirmCheckDialogFragment();
        Bundle args = new Bundle();
        args.putString("strtitle", strtitle);
        args.putString("strmessage", strmessage);
        args.putString("stryes", stryes);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The copied inflater uses the activity as its context, so the layout is inflated with the
        // activity's theme.
        inflater = inflater.cloneInContext(getActivity());

        final LinearLayout ll = (LinearLayout) inflater.inflate(
                R.layout.confirm_check_dialog, null);

        TextView title = (TextView) ll.findViewById(ResIds.textTitle);
        TextView msg = (TextView) ll.findViewById(ResIds.textMessage);

        Button yesBtn = (Button) ll.findViewById(ResIds.buttonYes);
        Button noBtn = (Button) ll.findViewById(ResIds.buttonNo);
        checkBox = (CheckBox) ll.findViewById(ResIds.checkBox);

        // The box is only ever made visible here, so a check listener must be set before onCreateView runs
        // for the box to appear.
        if(checkListener != null) {
            checkBox.setVisibility(View.VISIBLE);
        }

        String strYes = "";
        // Null, not an empty string, marks that no cancel text was given; the check near the end
        // hides the no button in that case.
        String strCancel = null;
        String strTitle = "";
        String strMessage = "";

        // getArguments() is dereferenced without a check, so the fragment must be made through one
        // of the factories. The resource branch runs first, and the string branch below overwrites
        // its values if both key sets are present.
        if(getArguments().containsKey("title")) {
            int intTitle = getArguments().getInt("title");
            int intMessage = getArguments().getInt("message");
            int intYes = getArguments().getInt("yes");
            if(getArguments().containsKey("no")) {
                int intNo = getArguments().getInt("no");
                strCancel = getString(intNo);
            } else {
                noBtn.setVisibility(View.GONE);
            }
            strYes = getString(intYes);
            strTitle = getString(intTitle);
            strMessage = getString(intMessage);
        }

        if(getArguments().containsKey("strtitle")) {
            strTitle = getArguments().getString("strtitle");
            strMessage = getArguments().getString("strmessage");
            strYes = getArguments().getString("stryes");
            if(getArguments().containsKey("strno")) {
                strCancel = getArguments().getString("strno");
            }
        }

        title.setText(strTitle);
        // Only newHtmlInstance writes "html"; LinkMovementMethod makes links in the parsed message
        // respond to taps.
        if(getArguments().containsKey("html")){
            msg.setText(Html.fromHtml(strMessage));
            msg.setMovementMethod(LinkMovementMethod.getInstance());
        }else{
            msg.setText(strMessage);
        }

        yesBtn.setText(strYes);
        if(strCancel != null) {
            noBtn.setText(strCancel);
        }
        else {
            noBtn.setVisibility(View.GONE);
        }

        yesBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both listeners may be set. confirmListener runs first, then checkListener with
                // the box state, then dismiss().
                if(confirmListener != null) {
                    confirmListener.onYes();
                }
                if(checkListener != null) {
                    checkListener.onYes(checkBox.isChecked());
                }
                dismiss();
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (confirmListener != null) {
                    confirmListener.onNo();
                }
                if(checkListener != null) {
                    checkListener.onNo(checkBox.isChecked());
                }
                dismiss();
            }
        });
        setupWindow();
        return ll;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The dialog does not outlive a pause; dismissAllowingStateLoss lets the dismissal go
        // through even if the state has already been saved, where dismiss would throw.
        dismissAllowingStateLoss();
    }

    /**
     * Must be called before onCreateView runs, or the check box stays hidden.
     */
    public void setCheckListener(ConfirmCheckListener checkListener) {
        this.checkListener = checkListener;
    }

    /**
     * Callbacks for the yes and no buttons.
     */
    public interface ConfirmListener {
        void onYes();
        void onNo();
    }

    /**
     * Callbacks for the yes and no buttons, with the state of the check box.
     */
    public interface ConfirmCheckListener {
        void onYes(boolean checked);
        void onNo(boolean checked);
    }
}
