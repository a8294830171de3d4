package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ids.LayoutRes;
import app.ids.ResIds;

/**
 * Two-button message dialog. Unlike the confirm dialog, the no button is never hidden.
 */
public class MessageDialogFragment extends BaseFragment {
	
	public MessageListener listener;
	

	public static MessageDialogFragment newInstance(String title, String message, String yes, String no) {
		MessageDialogFragment frag = new MessageDialogFragment();
		Bundle args = new Bundle();
		args.putString("strtitle", title);
		args.putString("strmessage", message);
        args.putString("stryes", yes);
		args.putString("strno", no);
		frag.O1(args);
		return frag;
	}

    @Override
    public void G0(Bundle savedInstanceState) {
        super.G0(savedInstanceState);
    }

    @Override
    public View K0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflater = inflater.cloneInContext(i());

        final LinearLayout ll = (LinearLayout) inflater.inflate(LayoutRes.messageDialog, null);

        TextView title = (TextView) ll.findViewById(ResIds.textTitle);
        TextView msg = (TextView) ll.findViewById(ResIds.textMessage);

        Button yesBtn = (Button) ll.findViewById(ResIds.buttonYes);
        Button noBtn = (Button) ll.findViewById(ResIds.buttonNo);

        String strYes = "";
        String strCancel = "";
        String strTitle = "";
        String strMessage = "";

        if (o().containsKey("strtitle")) {
            strTitle = o().getString("strtitle");
            strMessage = o().getString("strmessage");
            strYes = o().getString("stryes");
            strCancel = o().getString("strno");
        }

        // Id keys take precedence over string keys. When "ititle" is present, "imessage", "iyes"
        // and "ino" must be present too. A missing one reads as 0, which is not a valid string
        // resource. newInstance writes only string keys.
        if (o().containsKey("ititle")) {
            strTitle = X().getString(o().getInt("ititle"));
            strMessage = X().getString(o().getInt("imessage"));
            strYes = X().getString(o().getInt("iyes"));
            strCancel = X().getString(o().getInt("ino"));
        }


        title.setText(strTitle);
        msg.setText(strMessage);
        yesBtn.setText(strYes);
        noBtn.setText(strCancel);

        yesBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener is optional, and f2() runs whether or not one is set.
                if (listener != null) {
                    listener.onYes();
                }
                f2();
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNo();
                }
                f2();
            }
        });
        setupWindow();
        return ll;
    }
	
	@Override
	public void W0() {
		super.W0();

        g2();
	}

    /**
     * Callbacks for the yes and no buttons.
     */
    public interface MessageListener {
        void onYes();
        void onNo();
    }
	
}
