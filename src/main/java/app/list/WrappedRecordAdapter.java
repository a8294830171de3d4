/*
 * Shows trips wrapped in TripWarnings as tappable rows in the time_list_item layout and adds a
 * line listing each trip's warnings. getView unwraps the trip from the item, fills the row with
 * times, mileage, addresses, type label and colored strips, and reports taps through a
 * RecordClickListener. The record passed to the listener is taken from the view tag. The
 * constructor upper-cases the labels, builds the distance formatter and caches the four type
 * colors from AppPreferences. Every item must be a TripWarnings, since getView casts each one.
 */
package app.list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.route.DateFormats;
import app.route.DistanceFormatter;
import app.theme.AppTheme;
import app.tracking.TripWarnings;
import app.route.AppPreferences;

import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Item adapter to list time records in vertical list.
 * 
 */
public class WrappedRecordAdapter extends ArrayAdapter {

	/**
	 * Optional; with null, clicks are ignored.
	 */
	public RecordClickListener listener;

	private String privateLabel;
	private String businessLabel;
	private String toWorkLabel;
	private String fromWorkLabel;

	private DistanceFormatter distanceFormatter;

	/**
	 * Read from AppPreferences once in the constructor, so later preference changes appear only in
	 * a new adapter.
	 */
	int privateColor;
	int businessColor;
	int toOfficeColor;
	int fromOfficeColor;

	/**
	 * Returns view for passed position.
	 * 
	 * @param position
	 *            The position to get view for.
	 * @param convertView
	 *            The view to be converted to adapter view.
	 * @param parent
	 *            The parent view group.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The item must be a TripWarnings with a non-null trip; any other type fails this cast.
		TripWarnings tripWarnings = (TripWarnings) getItem(position);
		final ITimeRecord record = tripWarnings.trip;

		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.time_list_item, null);
		}

		// A last item whose trip has no prime key is shown as a count row. With four items the
		// text starts with 3, followed by the entries string. This adapter never appends such an
		// item itself.
		if (record.getPrimeKey() == null && position == this.getCount() - 1) {
			((LinearLayout) v.findViewById(R.id.llMain))
					.setVisibility(View.GONE);
			TextView textView = (TextView) v.findViewById(R.id.tvText);
			textView.setVisibility(View.VISIBLE);

			String text = this.getCount() - 1 + " "
					+ this.getContext().getResources().getString(R.string.entries);
			textView.setText(text);
			

			// Removing the handlers keeps a recycled record row's click handling off the count
			// row.
			v.setOnTouchListener(null);
			v.setOnLongClickListener(null);
			v.setOnClickListener(null);
		} else {
		
			TextView textView2 = (TextView) v.findViewById(R.id.tvText2);
			
			// An empty description hides the warnings line and clears its text, so a recycled row
			// shows none of another trip's warnings.
			String warnings = tripWarnings.describeWarnings(getContext());
			
			if (!warnings.isEmpty()){
				textView2.setText(warnings);
				textView2.setVisibility(View.VISIBLE);
				
			} else {
				textView2.setText("");
				textView2.setVisibility(View.GONE);
			}
			
			// Reset main wrapper.
			LinearLayout llMain = (LinearLayout) v.findViewById(R.id.llMain);
			// A view recycled from the count row still has llMain hidden and tvText shown; both
			// are undone here.
			llMain.setVisibility(View.VISIBLE);

			TextView text = (TextView) v.findViewById(R.id.tvText);
			text.setVisibility(View.GONE);

			// Fixed color resources mark warnings first and unreviewed changes without history
			// second. Otherwise the background is cleared, removing any color left by recycling.
			if (record.getWarning()) {
				llMain.setBackgroundColor(getContext().getResources().getColor(R.color.red3));
			} else if (record.getChangeWithoutHistory()
					&& !record.getReviewedByUser()) {
				llMain.setBackgroundColor(getContext().getResources().getColor(R.color.green5));
			} else {
				llMain.setBackgroundColor(Color.TRANSPARENT);
			}

			// The click handler reads the record back from this tag, so a recycled view reports
			// the trip it shows now.
			v.setTag(record);

			View vColor = v.findViewById(R.id.vColor);

			TextView tvTimeFrom = (TextView) v
					.findViewById(R.id.tvTimeDeparture);
			TextView tvFromAdress = (TextView) v
					.findViewById(R.id.tvAdressDeparture);
			TextView tvTimeTo = (TextView) v.findViewById(R.id.tvTimeArrival);
			TextView tvToAdress = (TextView) v.findViewById(R.id.tvAdressArrival);

			TextView tvNotes = (TextView) v.findViewById(R.id.tvDesc);
			TextView tvCategory = (TextView) v.findViewById(R.id.tvCategory);

			if (record.getCategory() != null) {
				tvCategory.setVisibility(View.VISIBLE);
				tvCategory.setText(record.getCategory().getTitle());
			} else {
				tvCategory.setVisibility(View.GONE);
			}

			String text1 = "";
			String text2 = "";
			

			if (record.getStart() != null) {
				text1 = DateFormats.formatDate(record.getStart()
						.toDateTime(DateTimeZone.UTC));
			}

			if (record.getDistance() != null) {
				text2 = this.distanceFormatter.formatIntDistance(
						record.getDistance(), getContext());
			}

			tvNotes.setText(record.getDescription());

			if (record.getDescription() == null
					|| record.getDescription().equals("")) {
				tvNotes.setVisibility(View.GONE);
			} else {
				tvNotes.setVisibility(View.VISIBLE);
			}

			TextView tvRecordType = (TextView) v.findViewById(R.id.tvType);
			TextView tvDate = (TextView) v.findViewById(R.id.tvDate);

			TextView tvKm = (TextView) v.findViewById(R.id.tvKm);

			// Times are converted to UTC and printed as 24-hour hours and minutes, for example
			// 07:05. Each side needs both its time and its mileage reading, otherwise its text is
			// cleared.
			DateTimeFormatter dtf = DateTimeFormat.forPattern("HH:mm");

			if (record.getStart() != null && record.getKmStart() != null) {
				tvTimeFrom.setText(dtf.print(record.getStart().toDateTime(
						DateTimeZone.UTC))
						+ " | "
						+ this.distanceFormatter.formatIntDistance(
								record.getKmStart(), getContext()));
			} else {
				tvTimeFrom.setText("");
			}

			if (record.getEnd() != null && record.getKmStop() != null) {
				tvTimeTo.setText(dtf.print(record.getEnd().toDateTime(
						DateTimeZone.UTC))
						+ " | "
						+ this.distanceFormatter.formatIntDistance(
								record.getKmStop(), getContext()));
			} else {
				tvTimeTo.setText("");
			}

			tvFromAdress.setText(record.getStartAdress());
			tvToAdress.setText(record.getDestinationAdress());

			// A null type keeps this single space as the label, while a non-null type that matches
			// no case ends with an empty label.
			String recordTypeText = " ";

			if (record.getCar() != null && record.getCar().getColor() != null) {
				vColor.setBackgroundColor(record.getCar().getColor());
			} else {
				vColor.setBackgroundColor(Color.TRANSPARENT);
			}

			View vTypeColor = v.findViewById(R.id.vTypeColor);
			View vTypeColor2 = v.findViewById(R.id.vTypeColor2);
			
			
			if (record.getRecordType() != null) {

				// The else branch clears the label and both strips, and the checks below override
				// that for Private, ToOffice and FromOffice. A null type marks only the first
				// strip red.
				if (record.getRecordType().equals(RecordType.Bussiness)) {
					recordTypeText = businessLabel;
					vTypeColor.setBackgroundColor(getBusinessColor());
					vTypeColor2.setBackgroundColor(getBusinessColor());
				} else {
					recordTypeText = "";
					vTypeColor.setBackgroundColor(Color.TRANSPARENT);
					vTypeColor2.setBackgroundColor(Color.TRANSPARENT);
				}

				if (record.getRecordType().equals(RecordType.Private)) {
					recordTypeText = privateLabel;
					vTypeColor.setBackgroundColor(getPrivateColor());
					vTypeColor2.setBackgroundColor(getPrivateColor());
				}

				if (record.getRecordType().equals(RecordType.ToOffice)) {
					recordTypeText = toWorkLabel;
					vTypeColor.setBackgroundColor(getToOfficeColor());
					vTypeColor2.setBackgroundColor(getToOfficeColor());
				}
				
				if (record.getRecordType().equals(RecordType.FromOffice)) {
					recordTypeText = fromWorkLabel;
					vTypeColor.setBackgroundColor(getFromOfficeColor());
					vTypeColor2.setBackgroundColor(getFromOfficeColor());
				}
			} else {
				vTypeColor.setBackgroundColor(Color.RED);
				vTypeColor2.setBackgroundColor(Color.TRANSPARENT);
			}

			tvRecordType.setText(recordTypeText);

			if (record.getDistance() != null) {
				tvKm.setText(this.distanceFormatter.formatIntDistance(
						record.getDistance(), this.getContext()));
			} else {
				tvKm.setText("");
			}

			if (record.getStart() != null) {
				tvDate.setText(DateFormats.getShortDateFormatter().print(
						record.getStart().toDateTime(DateTimeZone.UTC)));

			} else {
				tvDate.setText("");
			}

			// On press the row is tinted with the theme's surface border color, and release or
			// cancel removes the background. Returning false leaves click detection to the view.
			v.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:

						int color = getContext()
								.getResources()
								.getColor(
										AppTheme.getInstance(getContext())
												.getSurfaceBorderColor());

						v.setBackgroundColor(color);

						return false;
					case MotionEvent.ACTION_UP:

						v.setBackgroundDrawable(null);
						return false;
					case MotionEvent.ACTION_CANCEL:
						v.setBackgroundDrawable(null);
						return false;

					default:
						return false;
					}
				}
			});
			
		
			v.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:

						int color = getContext()
								.getResources()
								.getColor(
										AppTheme.getInstance(getContext())
												.getSurfaceBorderColor());

						v.setBackgroundColor(color);

						return false;
					case MotionEvent.ACTION_UP:

						v.setBackgroundDrawable(null);
						return false;
					case MotionEvent.ACTION_CANCEL:
						v.setBackgroundDrawable(null);
						return false;

					default:
						return false;
					}
				}
			});

			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// No long click handler is set here, so a long press is left to the view's
					// default handling.
					if (listener != null) {
						listener.onRecordClicked((ITimeRecord) v.getTag());
					}
				}
			});
			
		
		}

		return v;
	}

	/**
	 * The records list goes to ArrayAdapter as given, with no count item added.
	 */
	public WrappedRecordAdapter(Context context, int textViewResourceId,
			List records, RecordClickListener listener) {
		super(context, textViewResourceId, records);

		this.listener = listener;

		this.privateLabel = getContext().getResources()
				.getString(R.string.private_short).toUpperCase();
		this.businessLabel = getContext().getResources()
				.getString(R.string.bussiness_short).toUpperCase();
		this.toWorkLabel = getContext().getResources()
				.getString(R.string.to_work_short).toUpperCase();
		this.fromWorkLabel = getContext().getResources()
				.getString(R.string.from_work_short).toUpperCase();
		
		
		// These full trip names are upper-cased with the default locale's rules and are the label
		// values getView shows.
		this.privateLabel = getContext().getResources()
				.getString(R.string.private_trip).toUpperCase();
		this.businessLabel = getContext().getResources()
				.getString(R.string.bussiness_trip).toUpperCase();
		this.toWorkLabel = getContext().getResources()
				.getString(R.string.to_work).toUpperCase();
		this.fromWorkLabel = getContext().getResources()
				.getString(R.string.from_work).toUpperCase();

		this.distanceFormatter = new DistanceFormatter(
				app.route.AppSettings.getActiveUnit(getContext()));

		

		// Cached here and returned by the private getters, so binding a row never queries the
		// preferences.
		privateColor = AppPreferences.getPrivateColor(getContext());
		businessColor = AppPreferences.getBusinessColor(getContext());
		toOfficeColor = AppPreferences.getToWorkColor(getContext());
		fromOfficeColor = AppPreferences.getFromWorkColor(getContext());
		
	}

	private int getBusinessColor() {
		return businessColor;
	}

	private int getFromOfficeColor() {
		return fromOfficeColor;
	}

	private int getPrivateColor() {
		return privateColor;
	}

	private int getToOfficeColor() {
		return toOfficeColor;
	}
	
	/**
	 * Instance of interface performed by owner of adapter.
	 * 
	 *
	 */
	public interface RecordClickListener {
		/**
		 * Called when user click on record entry;
		 * 
		 * @param record
		 *            The selected record instance.
		 */
		void onRecordClicked(ITimeRecord record);

		
	}

}
