/*
 * Lists the OBD trouble codes from the latest OdbLog passed to updateWithLog, or shows a no-codes
 * message when there are none. Clearing goes through a confirmation dialog and then to the host
 * activity via ClearCodesListener, and the list is hidden at once. Each row shows the code, a
 * placeholder description and a button that opens a web search for that code.
 */
package com.dravavik.logbook.fragments.obd.speedometer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.OdbLog;

import app.route.CrashHandler;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import app.dashboard.LogFragment;

import app.dialog.ConfirmCheckDialogFragment;

public class TroubleCodesFragment extends LogFragment {
    public interface ClearCodesListener {
        void onClearCodes();
    }

    private ListView codesList;
    private TextView timeText;
    private TextView noCodesText;
    private ClearCodesListener listener;

    public static Fragment newInstance() {
        return new TroubleCodesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the host activity does not implement
        // ClearCodesListener; a null activity gives a null listener, which clearTroubleCodes
        // checks for.
        listener = (ClearCodesListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LayoutInflater localInflater = inflater.cloneInContext(getActivity());
        LinearLayout ll = (LinearLayout) localInflater.inflate(R.layout.troublecodes_fragment, null);

        codesList = ll.findViewById(R.id.lvCodes);
        timeText = ll.findViewById(R.id.tvTime);
        noCodesText = ll.findViewById(R.id.tvNoCodes);

        Button button = ll.findViewById(R.id.btClearCodes);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                ConfirmCheckDialogFragment.ConfirmListener confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
                    @Override
                    public void onYes() {
                        clearTroubleCodes();
                    }

                    @Override
                    public void onNo() {

                    }
                };

                ConfirmCheckDialogFragment dialog = ConfirmCheckDialogFragment.newTextInstance("Warning", "Are you sure you want to clear the codes?", "Yes", "No");
                // Only onYes acts on the answer, so answering no leaves the codes untouched.
                dialog.confirmListener = confirmListener;
                dialog.show(getFragmentManager(), "");
            }
        });

        return ll;
    }

    private void clearTroubleCodes() {
        CrashHandler.log("clearCodes()");
        // The views are switched right after the listener is called, without waiting for a new
        // log; the next updateWithLog call redraws from whatever codes that log holds.
        if (listener != null) {
            listener.onClearCodes();
            codesList.setVisibility(View.GONE);
            noCodesText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void updateWithLog(OdbLog log) {
        List<String> list = new ArrayList<>();
        // This stamps the device's current time, not a time taken from the log.
        timeText.setText(DateTime.now().toString());
        if (log.TroubleCodes != null) {
            // Lines are split on newlines only, so carriage returns stay on the lines that are
            // kept. For example, "P0300\r\n\r\nP0171" yields "P0300\r", "\r" and "P0171": the lone
            // "\r" is dropped as empty and the other two are listed. Lines made only of spaces are
            // kept.
            for(String line : log.TroubleCodes.split("\n"))
                if (line.replace("\n", "").replace("\r", "").length() > 0)
                    list.add(line);
        }
        // A fresh adapter is built for every log, replacing the previous list contents.
        if (list.size() > 0) {
            TroubleCodesAdapter troubleCodesAdapter = new TroubleCodesAdapter(getActivity(), R.layout.troublecode_list_item, list);
            codesList.setAdapter(troubleCodesAdapter);
            codesList.setVisibility(View.VISIBLE);
            noCodesText.setVisibility(View.GONE);
        } else {
            codesList.setVisibility(View.GONE);
            noCodesText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This is an inner (non-static) class, so openUrl can call the fragment's own startActivity.
     */
    private class TroubleCodesAdapter extends ArrayAdapter {

        private void openUrl(String url) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // This throws ActivityNotFoundException if no app on the device can view the URL.
            startActivity(intent);
        }

        public TroubleCodesAdapter(Context context, int textViewResourceId, List items) {
            super(context, textViewResourceId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final String code = (String) getItem(position);

            // Rows are recycled, so every field and the click listener below must be reset for
            // each position.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.troublecode_list_item, null);
            }

            TextView pidView = (TextView) convertView.findViewById(R.id.tvPid);
            TextView descriptionView = (TextView) convertView.findViewById(R.id.tvDescription);
            Button googleButton = (Button) convertView.findViewById(R.id.btAskGoogle);

            pidView.setText(code);
            // The description is always this fixed text, because no lookup of the code is done
            // here.
            descriptionView.setText("Not available");

            googleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The code text is appended to the search URL as it stands.
                    openUrl("https://www.google.com/search?q=" + code);
                }
            });

            return convertView;
        }
    }

}
