/*
 * Shows category rows (ListItem) in a list or spinner, optionally with a checkbox on each row
 * whose state is kept in a set of keys given by the caller. getView inflates either the checkable
 * or the plain row layout, depending on whether that set exists. bindView then fills the title,
 * description, colour bar and icon, and wires touch, click and long-click handling to the public
 * listener. setItems replaces the contents, and positionOf finds a row by its prime key. Toggling
 * a box changes the caller's set in place.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.data2.ListItem;
import app.route.ThemeAttrs;
import app.theme.AppTheme;

import java.util.List;
import java.util.Set;
import com.dravavik.freelogbook.R;

public class CategoryAdapter extends ArrayAdapter
{
    /**
     * Holds the keys of records whose box is unchecked; null means rows have no checkbox. The set
     * is the caller's own object and is changed in place by the checkbox listeners, so the changes
     * are visible through any other reference to it.
     */
    private Set selected = null;

    /**
     * Set only by the first constructor; the second constructor leaves it null.
     */
    public List items;

    public CategoryAdapter( Context context, int textViewResourceId, List items)
    {
        super(context, textViewResourceId, items);

        this.items = items;
    }

    /**
     * Clears the adapter and adds the entries one by one. Each entry must be a ListItem, or the
     * cast in the loop throws ClassCastException.
     */
    public void setItems( List items )
    {
        this.clear();

        for (ListItem item : (List<ListItem>) items)
        {
            this.add(item);
        }
    }

    /**
     * Returns the index of the first row whose prime key equals the item's key, compared with
     * equals rather than by identity. A null item, a key found nowhere and a match at the first
     * row all return 0, so the result cannot tell them apart. For example, a key found only at row
     * 3 gives 3, and a key found nowhere gives 0.
     */
    public int positionOf(ListItem item)
    {
        if(item == null)
            return 0;

        for(int i=0; i< this.getCount(); i++)
        {
            ListItem select = (ListItem)this.getItem(i);
            if(select.getPrimeKey().equals(item.getPrimeKey()))
                return i;
        }
        return 0;
    }

    /**
     * Read when a row is bound, so rows bound while it is null get no touch, click or long-click
     * handlers. The click handlers check it again when they fire.
     */
    public OnCategoryClickListener listener;

    /**
     * A non-null set switches getView to the checkable layout and makes bindView manage each row's
     * checkbox.
     */
    public CategoryAdapter(Context context, int textViewResourceId, List objects, Set selected)
    {
        super(context, textViewResourceId, objects);

       this.selected = selected;
    }

    public interface OnCategoryClickListener
    {
        void onItemClick( ListItem item );

        void onItemLongClick( ListItem item);
    }

    /**
     * Fills a possibly recycled row from the record at position. It stores the record as the
     * view's tag, which is what the click handlers later pass to the listener.
     */
    private void bindView(int position, View view)
    {
        ListItem record = (ListItem) getItem(position);
        if (record != null)
        {
            view.setTag(record);

            TextView title = (TextView) view.findViewById(R.id.category_title);
            TextView description = (TextView) view.findViewById(R.id.description);
            View color = view.findViewById(R.id.color_bar);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);

            if (selected != null)
            {
                CheckBox box = (CheckBox) view.findViewById(R.id.check_box);
                // A box is checked when its key is absent from the set, so an empty set shows
                // every row checked.
                boolean isSelect = !selected.contains(record.getPrimeKey());
                // The old listener is detached first. On a recycled row it still holds the
                // previous record's key, and setChecked would otherwise fire it and change the set
                // for the wrong record.
                box.setOnCheckedChangeListener(null);
                box.setChecked( isSelect );
                // A toggle goes into selected at once, so a row scrolled out of view and bound
                // again keeps it.
                final Object key = record.getPrimeKey();
                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        // Checking removes the key and unchecking adds it, so the set always holds
                        // exactly the unchecked keys.
                        if (isChecked)
                            selected.remove(key);
                        else
                            selected.add(key);
                    }
                });
            }

            if (record.getTitle() != null)
            {
                title.setText(record.getTitle());
            }
            // A null or empty description sets the view to GONE, so the row takes no space for it.
            if (record.getDescription() != null &&
                    !record.getDescription().equals(""))
            {
                description.setText(record.getDescription());
                description.setVisibility(View.VISIBLE);
            }
            else{
                description.setVisibility(View.GONE);
            }
            if (record.getColor() != null)
            {
                color.setBackgroundColor(record.getColor());
            }

            if (record.getIcon() != null)
            {
                // The stored icon value is resolved through ThemeAttrs.getThemeResourceId against
                // the context before it is used as an image resource.
                icon.setImageResource(ThemeAttrs.getThemeResourceId(getContext(), record.getIcon()));
            }

            if (listener != null)
            {
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // Returning false leaves the event unconsumed, so click and long-click
                        // detection still run. Both up and cancel remove the highlight, so an
                        // aborted press does not leave the row coloured.
                        switch( event.getAction() )
                        {
                            case MotionEvent.ACTION_DOWN:
                                // highlight the row while it is pressed
                                v.setBackgroundColor(getContext().getResources().getColor(
                                        AppTheme.getInstance(getContext()).getSurfaceBorderColor()));
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                v.setBackgroundDrawable(null);
                                break;
                            case MotionEvent.ACTION_UP:
                                v.setBackgroundDrawable(null);
                                break;
                        }
                        return false;
                    }
                });

                view.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        if (listener != null)
                            listener.onItemClick((ListItem) v.getTag());
                    }

                });
                view.setOnLongClickListener( new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        if (listener != null)
                            listener.onItemLongClick((ListItem) v.getTag());
                        return true;
                    }
                });
            }
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        // Spinner drop-down rows use the same layout and binding as the closed view.
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        if (view == null)
        {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated with no parent. A recycled convertView skips inflation and is
            // only rebound.
            view = vi.inflate(selected != null ? R.layout.category_row_checkable : R.layout.category_row, null);
        }
        bindView(position, view);
        return view;
    }
}
