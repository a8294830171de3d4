/*
 * Lists the items of dataSource through an ItemAdapter and offers a close button. dataSource must
 * be assigned before the view is created, because it supplies both the items and the selection
 * listener.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.ids.ResIds;
import app.ui.list.ItemAdapter;
import com.dravavik.freelogbook.R;

public class ItemPickerDialog extends BaseFragment {

    public ItemAdapter.ItemSelectionListener dataSource;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflater = inflater.cloneInContext(getContext());

        final LinearLayout v = (LinearLayout) inflater.inflate(R.layout.dialog_item_picker, null);

        button = (Button) v.findViewById(ResIds.closeButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {dismiss();}
        });

        final ListView listView = (ListView) v.findViewById(ResIds.itemList);

        // Throws NullPointerException if dataSource was never set.
        ItemAdapter adapter = new ItemAdapter(getContext(), R.layout.item_picker_row, dataSource.getItems(), dataSource);
        listView.setAdapter(adapter);

        setupWindow();
        return v;
    }

    private Button button;
}
