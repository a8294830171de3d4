/*
 * Shows a message, optionally followed by a clickable link, above a strip in the theme's accent
 * color. The factories store the text, and the url only when one is given. onCreateView checks for
 * the url key to choose between HTML with a link and plain text.
 */
package app.dashboard;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravavik.freelogbook.R;

import app.export.dialogs.BaseFragment;
import app.theme.AppTheme;

public class NoCarFragment extends BaseFragment {

    /**
     * Storing the url key, even with a null value, makes onCreateView take the link branch.
     */
    public static NoCarFragment newMessage(String message, String url) {
        NoCarFragment fragment = new NoCarFragment();
        Bundle args = new Bundle();
        args.putString("message",message);
        args.putString("url",url);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A plain message without a link: no url key is stored, so the text is shown as it is.
     */
    public static NoCarFragment newMessage(String message) {
        NoCarFragment fragment = new NoCarFragment();
        Bundle args = new Bundle();
        args.putString("message",message);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater localInflater = inflater
                .cloneInContext(getActivity());

        LinearLayout v = (LinearLayout) localInflater.inflate(
                R.layout.speedometer_no_car_fragment, null);

        TextView text = (TextView) v.findViewById(R.id.tvMessage);
        if (getArguments().containsKey("url")) {
            String url = getArguments().getString("url");
            // Message and url are inserted as they are, so any markup in them is rendered as HTML;
            // LinkMovementMethod makes the anchor respond to taps.
            text.setText(Html.fromHtml("<p>"+getArguments().getString("message")+" <a href=\""+url+"\" > " + url + " </a ></p> "));
            text.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            text.setText(getArguments().getString("message"));
        }

        AppTheme colorScheme = AppTheme.getInstance(getContext());
        // getAccentColor holds a color resource id, which is resolved here to the actual color.
        v.findViewById(R.id.vColor).setBackgroundColor(getResources().getColor(colorScheme.getAccentColor().intValue()));

        return v;
    }
}
