package exportdialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.dravavik.freelogbook.R;

import app.route.AppPreferences;

/**
 * The intro shown on the main screen until the user accepts the terms of the trip logbook.
 * Accepting stores the licence acceptance (AppPreferences.setTripLicenceAccepted); closing it
 * without accepting shows it again on the next start of the screen.
 */
public class IntroDialog extends DialogFragment {

    public static IntroDialog newInstance() {
        return new IntroDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.welcome_to_triptracker)
                .setMessage(R.string.intro_message)
                .setPositiveButton(R.string.intro_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppPreferences.setTripLicenceAccepted(getActivity(), true);
                    }
                })
                .setNegativeButton(R.string.close, null)
                .create();
    }
}
