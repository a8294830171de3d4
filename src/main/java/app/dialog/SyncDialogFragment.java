/*
 * Dialog that collects a date range and shows the progress and result of a sync run. The activity
 * must implement SyncListener to receive the range, handle retries and report whether it is ready.
 * The view moves between three states: a form, a progress view and a result view. busy is true
 * only while the progress view is shown. setProgressMessage and showResultAsync post their view
 * updates to the UI thread, so code on other threads can call them; showResult and showContent
 * touch views directly. Outside touches and cancel are disabled, and once progress shows the back
 * key is consumed too.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.ids.ResIds;
import app.route.NetworkChecker;

import com.dravavik.commons.controls.DateEditText;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import com.dravavik.freelogbook.R;

public class SyncDialogFragment extends BaseFragment {
    private String userName, serverAddress;
    private DateEditText startDateEdit, endDateEdit;
    private Button submitButton, retryButton, cancelButton;
    private TextView statusText, headerText, progressText, warningText;
    TextView emailText;
    private LinearLayout contentLayout, formLayout, progressLayout, messageLayout;

    /**
     * Consumes only the back key; every other key passes on.
     */
    DialogInterface.OnKeyListener backKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
            return i == KeyEvent.KEYCODE_BACK;
        }
    };

    /**
     * Set by showProgress and cleared by showResult, showResultAsync and showContent.
     */
    private boolean busy = false;

    public interface SyncListener {
        boolean isReady();

        void onRetry();

        void onDatesChosen(LocalDateTime dtstart, LocalDateTime dtuntil);
    }

    public static SyncDialogFragment newInstance(String emailAddress, String serverAddress) {
        SyncDialogFragment f = new SyncDialogFragment();
        Bundle args = new Bundle();
        args.putString("user", emailAddress);
        args.putString("server", serverAddress);
        f.setArguments(args);
        return f;
    }

    private void showProgress() {
        getDialog().setOnKeyListener(backKeyListener);
        formLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        submitButton.setEnabled(false);
        busy = true;
    }

    private void startSync() {
        ConfirmCheckDialogFragment confirm;
        // A start date after the end date only shows an OK notice; equal dates pass.
        if (startDateEdit.getDate().isAfter(endDateEdit.getDate())) {
            confirm = ConfirmCheckDialogFragment.newResYesInstance(R.string.invalidRangeTitle, R.string.invalidRangeMessage, R.string.bt_Ok);
        } else if (NetworkChecker.isConnected(getActivity())) {
            showProgress();
            FragmentActivity host = getActivity();
            if (host instanceof SyncDialogFragment.SyncListener) {
                ((SyncDialogFragment.SyncListener) host).onDatesChosen(startDateEdit.getDate().toLocalDateTime(new LocalTime(0, 0)),
                        endDateEdit.getDate().plusDays(1).toLocalDateTime(new LocalTime()));
            }
            // Returning here skips the confirm dialog shown at the end.
            return;
        } else {
            confirm = ConfirmCheckDialogFragment.newResInstance(R.string.syncCheckFailedTitle, R.string.syncCheckFailedMessage, R.string.retry, R.string.cancel);
            confirm.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
                @Override
                public void onYes() {
                    startSync();
                }

                @Override
                public void onNo() {

                }
            };
        }
        confirm.show(getFragmentManager(), "YesNoDialogFragment");
    }

    public void setProgressMessage(final String message) {
        // Switches to the progress view first when it is not shown yet; only the text update is
        // posted to the UI thread.
        if (!busy) {
            showProgress();
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressText.setText(message);
            }
        });
    }

    /**
     * Same state change as showResultAsync, but run on the calling thread.
     */
    public void showResult(String statusString) {
        headerText.setText(R.string.resultHeader);
        statusText.setText(statusString);
        progressLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        formLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.GONE);
        busy = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects arguments from newInstance; without them getArguments returns null and this line
        // throws.
        userName = getArguments().getString("user");
        serverAddress = getArguments().getString("server");
    }

    /**
     * Like showResult, but leaves the header and status text unchanged.
     */
    public void showContent() {
        progressLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        formLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.GONE);
        busy = false;
    }

    public void showResultAsync(final String statusString) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                headerText.setText(R.string.resultHeader);
                statusText.setText(statusString);
                progressLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                formLayout.setVisibility(View.GONE);
                messageLayout.setVisibility(View.GONE);
                busy = false;
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = (LinearLayout) inflater.cloneInContext(getActivity()).inflate(R.layout.sync_dialog, null);
        headerText = v.findViewById(ResIds.headerText);
        messageLayout = v.findViewById(ResIds.messageLayout);
        formLayout = v.findViewById(ResIds.formLayout);
        progressLayout = v.findViewById(ResIds.progressLayout);
        progressText = v.findViewById(ResIds.messageText);
        startDateEdit = v.findViewById(ResIds.startDate);
        endDateEdit = v.findViewById(ResIds.endDate);
        // The form starts with the last 14 days through today.
        startDateEdit.setDate(LocalDate.now().minusDays(14));
        endDateEdit.setDate(LocalDate.now());
        submitButton = v.findViewById(ResIds.submitButton);
        retryButton = v.findViewById(ResIds.retryButton);
        warningText = v.findViewById(ResIds.warningText);
        statusText = v.findViewById(ResIds.statusText);
        contentLayout = v.findViewById(ResIds.contentLayout);
        cancelButton = v.findViewById(ResIds.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSync();
            }
        });
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity host = getActivity();
                // Retry does nothing unless the activity is a SyncListener. A ready activity gets
                // onRetry and the warning is shown; otherwise the dialog closes.
                if (host instanceof SyncDialogFragment.SyncListener) {
                    SyncDialogFragment.SyncListener s = (SyncDialogFragment.SyncListener) host;
                    if (s.isReady()) {
                        warningText.setVisibility(View.VISIBLE);
                        s.onRetry();
                    } else {
                        dismiss();
                    }
                }
            }
        });
        emailText = v.findViewById(ResIds.emailText);
        TextView emailAddressText = v.findViewById(ResIds.serverLink);
        // Html.fromHtml turns the server address into underlined link text wrapped in quotes.
        emailAddressText.setText(Html.fromHtml(
                "<a href=" + serverAddress + "><u>\"" + serverAddress + "\"</u><a/>"));

        String user = "<u><b>" + userName + "</b></u>";
        // The "**email**" placeholder in the hint is replaced by the user name, bold and
        // underlined.
        String s = getResources().getString(R.string.emailHint).replace("**email**", user);
        emailText.setText(Html.fromHtml(s));
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);
        setupWindow();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity host = getActivity();
        if (host instanceof SyncDialogFragment.SyncListener) {
            SyncDialogFragment.SyncListener s = (SyncDialogFragment.SyncListener) host;
            // When the activity reports ready on resume, the dialog goes back to the progress
            // view.
            if (s.isReady()) {
                showProgress();
            }
        }
    }

}
