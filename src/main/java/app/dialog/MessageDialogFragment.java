/*
 * Shows a two-button message dialog whose title, message and button texts come either from literal
 * strings or from string resource ids that one of the newInstance overloads stores in the
 * arguments. onCreateView resolves those texts, sets them on the inflated layout, and wires both
 * buttons to the optional listener followed by dismissal. The dialog is dismissed whenever the
 * fragment pauses.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ids.ResIds;
import com.dravavik.freelogbook.R;

public class MessageDialogFragment extends BaseFragment {
	
	/**
	 * Not stored in the arguments, so it is set on the instance after newInstance returns.
	 */
	public MessageListener listener;
	

	/**
	 * Writes all four string keys; onCreateView reads them only when "strtitle" is present.
	 */
	public static MessageDialogFragment newInstance(String title, String message, String yes, String no) {
		MessageDialogFragment frag = new MessageDialogFragment();
		Bundle args = new Bundle();
		args.putString("strtitle", title);
		args.putString("strmessage", message);
        args.putString("stryes", yes);
		args.putString("strno", no);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * The same dialog with its texts given as string resource ids.
	 */
	public static MessageDialogFragment newInstance(int title, int message, int yes, int no) {
		MessageDialogFragment frag = new MessageDialogFragment();
		Bundle args = new Bundle();
		args.putInt("ititle", title);
		args.putInt("imessage", message);
		args.putInt("iyes", yes);
		args.putInt("ino", no);
		frag.setArguments(args);
		return frag;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The copied inflater uses the activity as its context, so the layout gets the activity's
        // theme.
        inflater = inflater.cloneInContext(getActivity());

        // Inflated with a null root, so the layout is returned detached and becomes the fragment's
        // view.
        final LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.message_dialog, null);

        TextView title = (TextView) ll.findViewById(ResIds.textTitle);
        TextView msg = (TextView) ll.findViewById(ResIds.textMessage);

        Button yesBtn = (Button) ll.findViewById(ResIds.buttonYes);
        Button noBtn = (Button) ll.findViewById(ResIds.buttonNo);

        // Each text defaults to an empty string, so arguments with neither key set give a blank
        // title, message and buttons; getArguments() itself must be non-null, since it is
        // dereferenced unchecked.
        String strYes = "";
        String strCancel = "";
        String strTitle = "";
        String strMessage = "";

        if (getArguments().containsKey("strtitle")) {
            strTitle = getArguments().getString("strtitle");
            strMessage = getArguments().getString("strmessage");
            strYes = getArguments().getString("stryes");
            strCancel = getArguments().getString("strno");
        }

        // Id keys take precedence over string keys. When "ititle" is present, "imessage", "iyes"
        // and "ino" must be present too. A missing one reads as 0, which is not a valid string
        // resource. The int newInstance writes all four.
        if (getArguments().containsKey("ititle")) {
            strTitle = getResources().getString(getArguments().getInt("ititle"));
            strMessage = getResources().getString(getArguments().getInt("imessage"));
            strYes = getResources().getString(getArguments().getInt("iyes"));
            strCancel = getResources().getString(getArguments().getInt("ino"));
        }


        title.setText(strTitle);
        msg.setText(strMessage);
        yesBtn.setText(strYes);
        // Unlike ConfirmCheckDialogFragment, this class never hides the no button; it is always
        // shown with strCancel.
        noBtn.setText(strCancel);

        yesBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener is optional, and dismiss() runs whether or not one is set.
                if (listener != null) {
                    listener.onYes();
                }
                dismiss();
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNo();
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

        // The dialog does not outlive a pause; dismissAllowingStateLoss does not throw if the
        // state was already saved.
        dismissAllowingStateLoss();
	}

    /**
     * Callbacks for the yes and no buttons.
     */
    public interface MessageListener {
        void onYes();
        void onNo();
    }
	
}
