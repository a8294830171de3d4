/*
 * Dialog that asks for a date and hands it to the hosting activity. The view shows a message with
 * a tappable link and a date field preset to one month before today. OK passes the chosen date to
 * the activity when that activity implements DateCallback and then closes; the other button only
 * closes.
 */
package app.dialog;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravavik.commons.controls.DateEditText;

import app.ids.ResIds;

import org.joda.time.LocalDate;
import com.dravavik.freelogbook.R;

public class DateFilterFragment extends BaseFragment {
    DateEditText dateInput;
    private DateCallback calendar;


    /**
     * No arguments are stored, so the dialog keeps no state beyond the field's current value.
     */
    public static DateFilterFragment newInstance(){
        return new DateFilterFragment();
    }

    public interface DateCallback{
        void onDateSelected(LocalDate date);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the host does not implement DateCallback, confirming only closes the dialog.
        if(this.getActivity() instanceof DateCallback){
            calendar=(DateCallback)this.getActivity();
        }
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent, and the dialog window is styled by
        // BaseFragment.setupWindow just before the view is returned.
        LinearLayout content=(LinearLayout) inflater.cloneInContext(getActivity()).inflate(R.layout.date_filter, null);
        TextView titleTextView = (TextView) content.findViewById(ResIds.dialogTitle);
        TextView messageTextView = (TextView) content.findViewById(ResIds.dialogMessage);
        String url="www.product-site.example/"+this.getString(R.string.urlPath);
        // The message is built as HTML, with the same string as the link's target and its text;
        // LinkMovementMethod on the next line is what makes the link respond to taps.
        messageTextView.setText(Html.fromHtml("<p>" + this.getString(R.string.linkIntro) + " <a href=\"" + url+ "\" > " + url + " </a ></p> "));
        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());

        dateInput=(DateEditText)content.findViewById(ResIds.dateInput);
        dateInput.setDate(LocalDate.now().minusMonths(1));

        final Button importButton = (Button) content.findViewById(ResIds.buttonOk);
        final Button closeButton = (Button) content.findViewById(ResIds.buttonNo);

        importButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(calendar!=null) {
                    calendar.onDateSelected(dateInput.getDate());
                }
                DateFilterFragment.this.dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DateFilterFragment.this.dismiss();
            }
        });

        this.setupWindow();
        return content;
    }
}
