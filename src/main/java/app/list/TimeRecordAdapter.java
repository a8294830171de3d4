/*
 * Shows time records as tappable rows with times, mileage, addresses, a type label and colored
 * strips, and can end the list with a row that counts the entries. The constructor upper-cases the
 * labels, builds the distance formatter, may append an empty record and caches the four type
 * colors from AppPreferences. getView then reads those fields instead of the preferences. getView
 * either turns the last row into the count row or fills a record row and wires touch, click and
 * long click handlers. The click handlers read the record back from the view's tag and pass it to
 * the RecordActionListener supplied by the owner.
 */
package app.list;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.route.DateFormats;
import app.route.DistanceFormatter;
import app.theme.AppTheme;
import app.route.AppPreferences;

import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Item adapter to list time records in vertical list.
 * 
 */
public class TimeRecordAdapter extends ArrayAdapter {

	/**
	 * Optional; with null, clicks do nothing and long presses are still consumed.
	 */
	public RecordActionListener listener;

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
	 * Initializes adapter instance.
	 * 
	 * @param context
	 *            The application context.
	 * @param textViewResourceId
	 *            The resource id for single text view entry.
	 * @param objects
	 *            The observed list of objects to be feed to list view.
	 * @param listener
	 *            The interaction listener instance.
	 */
	public TimeRecordAdapter(Context context, int textViewResourceId,
			List objects, RecordActionListener listener) {
		// Passes true for refresh, so lists of two or more records get the count row.
		this(context, textViewResourceId, objects, listener, true);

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
		final ITimeRecord record = (ITimeRecord) getItem(position);

		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.time_list_item, null);
		}

		// The last row becomes the count row when its record has no prime key. With three records
		// plus the appended item, getCount is 4 and the text starts with 3, followed by the
		// entries string.
		if (record.getPrimeKey() == null && position == this.getCount() - 1) {
			((LinearLayout) v.findViewById(R.id.llMain))
					.setVisibility(View.GONE);
			TextView textView = (TextView) v.findViewById(R.id.tvText);
			textView.setVisibility(View.VISIBLE);

			String text = this.getCount() - 1 + " "
					+ this.getContext().getResources().getString(R.string.entries);
			textView.setText(text);
			

			// A recycled record row would keep its handlers, so they are removed to make the count
			// row inert.
			v.setOnTouchListener(null);
			v.setOnLongClickListener(null);
			v.setOnClickListener(null);
		} else {
			// Reset main wrapper.
			LinearLayout llMain = (LinearLayout) v.findViewById(R.id.llMain);
			// A view recycled from the count row still has llMain hidden and tvText shown; both
			// are undone here.
			llMain.setVisibility(View.VISIBLE);

			TextView text = (TextView) v.findViewById(R.id.tvText);
			text.setVisibility(View.GONE);
			
			// Resolves each theme attribute from AppTheme to a color resource id, recycling each
			// TypedArray after reading it. An attribute with no value gives 0.
			TypedArray a = getContext().getTheme().obtainStyledAttributes(R.style.AppTheme, new int[] { R.attr.logboock_background_missing});
            int backgroundMissing = a.getResourceId(0, 0);
            a.recycle();
            a = getContext().getTheme().obtainStyledAttributes(R.style.AppTheme, new int[] { R.attr.logboock_background_editable});
            int backgroundEditable = a.getResourceId(0, 0);
            a.recycle();

			// A warning wins over an unreviewed change without history. A row with neither gets a
			// transparent background, which also clears a color left by recycling.
			if (record.getWarning()) {
				int color = getContext().getResources()
						.getColor(backgroundMissing);
				llMain.setBackgroundColor(color);
			} else if (record.getChangeWithoutHistory()
					&& !record.getReviewedByUser()) {
				int color = getContext().getResources()
						.getColor(backgroundEditable);
				llMain.setBackgroundColor(color);
			} else {
				llMain.setBackgroundColor(Color.TRANSPARENT);
			}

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

			// The Business check's else branch clears the label and both strips first, and the
			// later checks override that for Private, ToOffice and FromOffice. A null type marks
			// only the first strip red.
			if (record.getRecordType() != null) {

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

			// On press the row is tinted with the theme's surface border color, a resource id
			// resolved through getColor. Release or cancel removes the background. Returning false
			// lets the view still detect clicks and long clicks.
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

			// Returning true consumes the long press, so the click handler does not also run for
			// it.
			v.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if (listener != null) {
						// The record comes from the tag set while binding, so a recycled view
						// reports the record it shows now.
						listener.onRecordLongClicked((ITimeRecord) v.getTag());
					}

					return true;

				}
			});

			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onRecordClicked((ITimeRecord) v.getTag());
					}
				}
			});
		}

		return v;
	}

	/**
	 * Instance of interface performed by owner of adapter.
	 * 
	 *
	 */
	public interface RecordActionListener {
		/**
		 * Called when user click on record entry;
		 * 
		 * @param record
		 *            The selected record instance.
		 */
		void onRecordClicked(ITimeRecord record);

		/**
		 * The long click on entry.
		 * 
		 * @param record
		 *            The long clicked record.
		 */
		void onRecordLongClicked(ITimeRecord record);
	}

	private boolean showEntryCount;

	/**
	 * Initializes view adapter.
	 * @param context The application context.
	 * @param textViewResourceId The layout id for single item.
 	 * @param records List of passed records.
	 * @param listener The listener instance.
	 * @param refresh When true, an entry count item is appended to lists with more than one record.
	 */
	public TimeRecordAdapter(Context context, int textViewResourceId,
			List records, RecordActionListener listener, boolean refresh) {
		super(context, textViewResourceId, records);

		// Stored before any row is drawn; the click handlers read this field each time they fire.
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

		// Append an empty record that is shown as the entry count item
		if (this.getCount() > 1 && refresh) {
			this.insert(new TimeRecord(), this.getCount());
		}

		// Cached here and returned by the private getters; getView never queries the preferences
		// itself.
		privateColor = AppPreferences.getPrivateColor(getContext());
		businessColor = AppPreferences.getBusinessColor(getContext());
		toOfficeColor = AppPreferences.getToWorkColor(getContext());
		fromOfficeColor = AppPreferences.getFromWorkColor(getContext());
		
	
	}

	/**
	 * Initializes view adapter with the entry count item always enabled.
	 * 
	 * @param context
	 * @param textViewResourceId
	 * @param records
	 * @param listener
	 * @param refresh
	 * @param showEntryCount
	 */
	public TimeRecordAdapter(FragmentActivity context, int textViewResourceId,
			List records, RecordActionListener listener, boolean refresh,
			boolean showEntryCount) {
		// Goes through the four-argument constructor, which fixes refresh to true.
		this(context, textViewResourceId, records, listener);
		this.showEntryCount = showEntryCount;

	}

}
