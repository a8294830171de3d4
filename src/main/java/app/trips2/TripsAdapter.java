/*
 * Supplies an ExpandableListView with trip groups: the groups list must hold TripGroup objects,
 * whose entries must be TripEntry objects. A group row shows the first entry's start and
 * destination with the group's count; each child row shows one entry's pair. Every row tags a view
 * with its TripEntry and attaches a touch listener for press highlighting and a long-click
 * listener that hands the tagged entry to the supplied OnEntryLongClickListener. Spaces in
 * addresses become asterisks when the preference read at construction says so.
 */
package app.trips2;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dravavik.freelogbook.R;

import app.theme.AppTheme;

import app.route.AppPreferences;

import java.util.List;

public class TripsAdapter extends BaseExpandableListAdapter
{
    final private List groups;
    final private Context context;

    public interface OnEntryLongClickListener
    {
        public void onEntryLongClick(TripEntry entry);
    }

    private OnEntryLongClickListener listener;
    boolean useAsterisks = false;

    class EntryLongClickListener implements View.OnLongClickListener
    {
        @Override
        public boolean onLongClick(View v)
        {
            // Consumes the long press by returning true, even with no listener set; the tag comes
            // from getChildView or getGroupView.
            if (listener != null) listener.onEntryLongClick((TripEntry) v.getTag());
            return true;
        }
    }

    class EntryTouchListener implements View.OnTouchListener
    {

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // Resolves the theme's surface border color resource for the pressed
                    // highlight.
                    int color = AppTheme.getInstance(getContext()).getSurfaceBorderColor();
                    v.setBackgroundColor(getContext().getResources().getColor(color));
                    break;

                case MotionEvent.ACTION_UP:
                    // Release and cancel both remove the background, ending the highlight.
                    v.setBackgroundDrawable(null);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    v.setBackgroundDrawable(null);
                    break;
            }

            // Returning false leaves the event unconsumed, so long-click detection still runs.
            return false;
        }
    }

    public TripsAdapter(List groups, Context context, OnEntryLongClickListener listener)
    {
        this.groups = groups;
        this.context = context;

        // Read once, so a later preference change needs a new adapter.
        this.useAsterisks = AppPreferences.isAddressSpacesAsDots(context);
        this.listener = listener;
    }

    /**
     * Builds a 1-pixel black line, full width when horizontal and full height otherwise, with
     * 2-pixel margins on each side.
     */
    private LinearLayout createDivider(boolean horizontal)
    {
        LinearLayout.LayoutParams params;

        if (horizontal)
        {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        }
        else
        {
            params = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
        }

        LinearLayout lldiv = new LinearLayout(getContext());
        params.setMargins(2, 2, 2, 2);
        lldiv.setLayoutParams(params);
        lldiv.setBackgroundColor(getContext().getResources().getColor(R.color.black));

        return lldiv;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // Casts without checks; a position outside either list throws.
        return ((TripGroup)groups.get(groupPosition)).entries.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.frequently_trips_item, null);
        // Only child rows get this light gray background; group rows keep the layout's own.
        v.setBackgroundColor(this.getResources().getColor(R.color.lightergray));

        LinearLayout llEntries = (LinearLayout) v.findViewById(R.id.llEntries);
        TripEntry f = (TripEntry)((TripGroup)groups.get(groupPosition)).entries.get(childPosition);

        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Weight 1 on both text views, which share these params, splits the row width evenly
        // between start and destination, with the divider between them.
        TableRow.LayoutParams lParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1);


        TextView tvEntryA = new TextView(getContext());
        tvEntryA.setLayoutParams(lParams);
        // Every space becomes an asterisk when useAsterisks is set, so "A B C" shows as "A*B*C".
        tvEntryA.setText(useAsterisks ? f.startAddress.replace(" ", "*") : f.startAddress );
        row.addView(tvEntryA);


        LinearLayout lldiv = createDivider(false);
        row.addView(lldiv);

        TextView tvEntryB = new TextView(getContext());
        tvEntryB.setLayoutParams(lParams);
        tvEntryB.setText(useAsterisks ? f.destinationAddress.replace(" ", "*") : f.destinationAddress );
        row.addView(tvEntryB);

        llEntries.addView(row);

        LinearLayout lldiv2 = createDivider(true);
        llEntries.addView(lldiv2);

        // The long-click listener reads this tag on the root view back as the entry.
        v.setTag(f);

        v.setOnTouchListener(new EntryTouchListener());
        v.setOnLongClickListener(new EntryLongClickListener());

        return v;
    }

    Context getContext()
    {
        return context;
    }

    Resources getResources()
    {
        return context.getResources();
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return ((TripGroup)groups.get(groupPosition)).entries.size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return 0;
    }

    @Override
    public View getGroupView(int childPosition, boolean children, View arg2, ViewGroup arg3)
    {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.frequently_trips_item, null);

        LinearLayout llEntries = (LinearLayout) v.findViewById(R.id.llEntries);

        // childPosition here is the group index.
        TripGroup fe = (TripGroup) groups.get(childPosition);
        // The group row stands for its first entry, so the group's entries must not be empty.
        TripEntry f = fe.getFirstEntry();

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TableRow.LayoutParams lParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1);

        TextView tvEntryA = new TextView(context);
        tvEntryA.setLayoutParams(lParams);
        tvEntryA.setText(useAsterisks ? f.startAddress.replace(" ", "*") : f.startAddress);
        row.addView(tvEntryA);

        LinearLayout lldiv = createDivider(false);
        row.addView(lldiv);


        TextView tvEntryB = new TextView(context);
        tvEntryB.setLayoutParams(lParams);
        tvEntryB.setText(useAsterisks ? f.destinationAddress.replace(" ", "*") : f.destinationAddress);
        row.addView(tvEntryB);

        llEntries.addView(row);

        LinearLayout lldiv2 = createDivider(true);
        llEntries.addView(lldiv2);

        TextView tvCount = (TextView) v.findViewById(R.id.tvCount);

        // count must be non-null; it is shown as given, not derived from entries.
        tvCount.setText(fe.count.toString());

        // Here the tag and listeners go on llEntries rather than the root, so only that area
        // highlights and answers long presses, and a long press passes the group's first entry.
        llEntries.setTag(f);

        llEntries.setOnTouchListener(new EntryTouchListener());
        llEntries.setOnLongClickListener(new EntryLongClickListener());

        return v;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isChildSelectable(int cPos, int dPos)
    {
        // Returns false for every child; child rows rely on their own touch and long-click
        // listeners.
        return false;
    }
}
