/*
 * Renders a list of plugins as rows showing icon, title, text, info and price, and forwards row
 * taps to an optional listener. getView reuses a recycled row when one is given and fills it from
 * the Plugin at that position. It stores the Plugin as the row's tag and attaches a touch listener
 * and a click listener on every bind. The touch listener only paints a pressed highlight and
 * returns false, so the tap still reaches the click listener, which reads the Plugin back from the
 * tag.
 */
package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.Plugin;

import app.route.ThemeAttrs;
import app.theme.AppTheme;

import java.util.List;

/**
 * The adapter to handle the plugin lists.
 */
public class PluginAdapter extends ArrayAdapter {

    /**
     * Not set by the constructor; assign it after construction to receive taps. While it is null,
     * taps are ignored.
     */
    public PluginListener listener;

    /**
     * Constructor.
     *
     * @param context            Context where to use this class
     * @param textViewResourceId Id of hosting resource
     * @param items              All items to display
     */
    public PluginAdapter(Context context, int textViewResourceId, List items) {
        super(context, textViewResourceId, items);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Plugin entry = (Plugin) this.getItem(position);

        View mView;
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = vi.inflate(R.layout.plugin_listitem, null);
        } else {
            mView = convertView;
        }

        ImageView ivIcon = (ImageView) mView.findViewById(R.id.ivIcon);
        TextView tvTitle = (TextView) mView.findViewById(R.id.tvTitle);
        TextView tvText = (TextView) mView.findViewById(R.id.tvText);
        TextView tvInfo = (TextView) mView.findViewById(R.id.tvInfo);
        TextView tvPrice = (TextView) mView.findViewById(R.id.tvPrice);

        // The plugin's icon is a theme attribute, resolved here to a drawable resource id for the
        // current theme.
        ivIcon.setImageResource(ThemeAttrs.getThemeResourceId(getContext(), entry.getIcon()));
        tvTitle.setText(entry.getTitle());
        tvText.setText(entry.getText());
        tvInfo.setText(entry.getInfo());
        tvPrice.setText(entry.getPrice());
        // The tag is refreshed on every bind, so a tap on a recycled row reports the plugin now
        // shown rather than the one it held before.
        mView.setTag(entry);

        mView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // ACTION_DOWN highlights the row with the theme's surface border color, and
                // ACTION_UP and ACTION_CANCEL clear the background. Every branch returns false,
                // leaving the event unconsumed so click handling still runs.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setBackgroundColor(getContext().getResources().getColor(AppTheme.getInstance(getContext()).getSurfaceBorderColor()));
                        return false;
                    case MotionEvent.ACTION_UP:
                        view.setBackgroundDrawable(null);
                        return false;
                    case MotionEvent.ACTION_CANCEL:
                        view.setBackgroundDrawable(null);
                        return false;
                }
                return false;
            }

        });


        mView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if (listener != null)
                    listener.onPluginClicked((Plugin) view.getTag());
            }
        });


        return mView;
    }


    /**
     * Callback for a tap on a plugin row; it receives the Plugin stored in the row's tag.
     */
    public interface PluginListener {
        public void onPluginClicked(Plugin plugin);
    }
}
