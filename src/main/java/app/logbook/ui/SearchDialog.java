/*
 * Shows a small dialog with a description field and a start-address field, each offering
 * autocomplete. When the user presses OK, both texts go to the SearchListener the caller assigned,
 * and the dialog closes. Cancel only closes it.
 */
package app.logbook.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dravavik.freelogbook.R;

import app.dialog.BaseFragment;

public class SearchDialog extends BaseFragment {
    /**
     * Public so the caller can assign it after newInstance; onCreateView reads it only when OK is
     * clicked.
     */
    public SearchListener listener;

    // use to get a new instance of the fragment
    public static SearchDialog newInstance() {
        SearchDialog fragment = new SearchDialog();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout)inflater.cloneInContext(getActivity()).inflate(R.layout.search_dialogfragment, null);

        AutoCompleteTextView startAddy = (AutoCompleteTextView)view.findViewById(R.id.etStartAdress);
        AutoCompleteTextView description = (AutoCompleteTextView)view.findViewById(R.id.m_etDescription);

        // Description suggestions come from findAllPending and start-address suggestions from
        // findAllRecords; ArrayAdapter shows each item's toString text.
        ArrayAdapter descriptionAdapter = new ArrayAdapter(getActivity(), R.layout.autocomplete_item, getDataManager().getTimeRecordDao().findAllPending());
        description.setAdapter(descriptionAdapter);

        ArrayAdapter startAddyAdapter = new ArrayAdapter(getActivity(), R.layout.autocomplete_item, getDataManager().getTimeRecordDao().findAllRecords());
        startAddy.setAdapter(startAddyAdapter);

        Button ok = (Button)view.findViewById(R.id.m_btOk);
        Button cancel = (Button)view.findViewById(R.id.m_btCancel);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, OK still calls dismiss() but reports nothing. Either text may
                // be an empty string.
                if(listener != null)
                    listener.onSearch(description.getText().toString(), startAddy.getText().toString());

                dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setupWindow();
        return view;
    }

    /**
     * Receives the raw text of both fields, in description-then-address order.
     */
    public interface SearchListener {
        void onSearch(String description, String startAddy);
    }
}
