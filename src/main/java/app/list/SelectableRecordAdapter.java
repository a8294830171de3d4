/*
 * Shows time records as checkable rows and keeps the checked records in its own list, which starts
 * as a copy of the list passed to the constructor. getView fills a recycled or newly inflated row
 * from one record, then binds its check box to that list. The owner can read the list through
 * getSelected or add to it with addSelected. An optional SelectionListener can veto a change
 * through canSelect and is told after each check change it does not veto. Labels and the distance
 * formatter are prepared once in the constructor, before any row is drawn.
 */
package app.list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dravavik.commons.controls.CircleTextView;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.route.DateFormats;
import app.route.DistanceFormatter;
import app.route.AppPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Item adapter to list time records in vertical list.
 * 
 * 
 */
public class SelectableRecordAdapter extends ArrayAdapter {
	/**
	 * Records currently checked. contains and remove use the records' equals, and every row's
	 * check box handler reads and edits this one list.
	 */
	List selected = new ArrayList();

	/**
	 * Adds the record unless it is already present, so repeated calls keep one entry. Rows already
	 * on screen keep their check state until getView binds them again.
	 */
	public void addSelected(ITimeRecord tr) {
		if (!selected.contains(tr)) {
			selected.add(tr);
		}
	}

	/**
	 * Returns the live list, not a copy. Callers see later check changes, and edits they make
	 * change which rows show as checked.
	 */
	public List getSelected() {
		return selected;
	}

	private String privateLabel;
	private String businessLabel;
	private String invalidLabel;
	private String toWorkLabel;
	private String fromWorkLabel;
	

	private DistanceFormatter distanceFormatter;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) this.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			v = vi.inflate(R.layout.time_list_item_check, null);

		}

		final ITimeRecord record = (ITimeRecord) getItem(position);

		// A null item leaves the row as it was recycled or inflated.
		if (record != null) {
			 v.setTag(record);

			View vColor = v.findViewById(R.id.vColor);

			TextView tvDate = (TextView) v.findViewById(R.id.tvDate);
			TextView tvTime = (TextView) v.findViewById(R.id.tvTime);
			TextView tvKm = (TextView) v.findViewById(R.id.tvMilage);
			TextView tvDistance = (TextView) v.findViewById(R.id.tvDistance);

			TextView tvNotes = (TextView) v.findViewById(R.id.tvDesc);

			TextView tvChanges = (TextView) v.findViewById(R.id.tvChanges);

			CircleTextView tvRecordType = (CircleTextView) v
					.findViewById(R.id.tvType);

			StringBuilder sb = new StringBuilder();
			
			if (record.getStart() != null && record.getEnd() != null) {
				tvDate.setVisibility(View.VISIBLE);
				tvTime.setVisibility(View.VISIBLE);
				
				sb.append(DateFormats.getLongDateFormatter().print(record.getStart()));
				
				// Only the day of year is compared. A record from day 40 to day 41 shows both
				// dates on two lines, while one ending on its start day shows the start date
				// alone.
				if (record.getStart().getDayOfYear() != record.getEnd().getDayOfYear()){
					sb.append(" - \n");
					sb.append(DateFormats.getLongDateFormatter().print(record.getEnd()));
				}
				
				tvDate.setText(sb.toString());
				tvTime.setText(DateFormats.formatTimeRange(record.getStart(), record.getEnd()));
			} else {
				tvDate.setVisibility(View.GONE);
				tvTime.setVisibility(View.GONE);
			}
			

			if (record.getCar() != null && record.getCar().getColor() != null) {
				vColor.setBackgroundColor(record.getCar().getColor());
			} else {
				vColor.setBackgroundColor(Color.TRANSPARENT);
			}

			sb = new StringBuilder();
			
			// A mileage range needs both readings; with one missing the builder stays empty and
			// the view is hidden below.
			if (record.getKmStart() != null && record.getKmStop() != null) {
				sb.append(this.distanceFormatter.formatIntDistance(
						record.getKmStart(), getContext()));
				sb.append(" - ");
				sb.append(this.distanceFormatter.formatIntDistance(
						record.getKmStop(), getContext()));
			}
			
			if (sb.length() > 0){
				tvKm.setVisibility(View.VISIBLE);
				tvKm.setText(sb.toString());
			} else {
				tvKm.setVisibility(View.GONE);
				tvKm.setText("");
			}
			

			if (record.getDistance() != null) {
				tvDistance
						.setVisibility(View.VISIBLE);
				
				tvDistance.setText(this.distanceFormatter.formatIntDistance(
						record.getDistance(), this.getContext()));
			} else {
				tvDistance.setVisibility(View.GONE);
				tvDistance.setText("");
				
			}

			String recordTypeText = "";
			// Reset first so a recycled row never keeps the previous record's type color; a null
			// or unmatched type ends with an empty label.
			tvRecordType.setColor(Color.TRANSPARENT);

			if (record.getRecordType() != null) {

				if (record.getRecordType().equals(RecordType.Bussiness)) {
					recordTypeText = businessLabel;
					tvRecordType.setColor(AppPreferences.getBusinessColor(getContext()));
				}

				if (record.getRecordType().equals(RecordType.Private)) {
					recordTypeText = privateLabel;
					tvRecordType.setColor(AppPreferences.getPrivateColor(getContext()));
				}
				
				if (record.getRecordType().equals(RecordType.ToOffice)) {
					recordTypeText = toWorkLabel;
					tvRecordType.setColor(AppPreferences.getToWorkColor(getContext()));
				}
				
				if (record.getRecordType().equals(RecordType.FromOffice)) {
					recordTypeText = fromWorkLabel;
					tvRecordType.setColor(AppPreferences.getFromWorkColor(getContext()));
				}
			} 

			tvRecordType.setText(recordTypeText);

			// Descritption

			if (record.getDescription() == null
					|| record.getDescription().equals("")) {
				tvNotes.setVisibility(View.GONE);
			} else {
				tvNotes.setText(record.getDescription());
				tvNotes.setVisibility(View.VISIBLE);
			}

			// A null history string hides the view, while an empty but non-null one leaves it
			// visible with no text.
			String changesText = record.getCompleteHistoryChangeString(getContext());

			if (changesText == null) {
				tvChanges.setText("");
				tvChanges.setVisibility(View.GONE);
			} else {
				tvChanges.setText(changesText);
				tvChanges.setVisibility(View.VISIBLE);
			}

			// SELECTION

			final CheckBox checkBox = (CheckBox) v
					.findViewById(R.id.cbCheck);

			// Reset event, so setting value doesnt call event.
			checkBox.setOnCheckedChangeListener(null);
			// A recycled row's old listener still refers to an earlier record. Without clearing
			// it, setChecked here would add or remove that earlier record.
			boolean checked = selected.contains(record);
			checkBox.setChecked(checked);

			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					// A veto flips the box back and returns before the list or onSelectionChanged
					// is touched.
					if (listener != null && !listener.canSelect(record)) {
						checkBox.setChecked(!isChecked);
						return;
					}

					List selected = SelectableRecordAdapter.this.selected;

					// The contains checks keep duplicates out of the list and make removing an
					// absent record a no-op.
					if (isChecked) {
						if (!selected.contains(record)) {
							SelectableRecordAdapter.this.selected.add(record);
						}
					} else {
						if (selected.contains(record)) {
							SelectableRecordAdapter.this.selected.remove(record);
						}
					}

					// Runs after the list is updated, so the listener can read the new state
					// through getSelected.
					if (listener != null) {
						listener.onSelectionChanged(record);
					}

				}
			});

		}

		return v;
	}

	public SelectableRecordAdapter(Context context, int textViewResourceId,
			List records, List selected) {
		super(context, textViewResourceId, records);

		this.privateLabel = getContext().getResources()
				.getString(R.string.private_short);
		this.businessLabel = getContext().getResources()
				.getString(R.string.bussiness_short);
		this.invalidLabel = getContext().getResources()
				.getString(R.string.invalid_short);
		this.toWorkLabel = getContext().getResources()
				.getString(R.string.to_work_short);
		this.fromWorkLabel = getContext().getResources()
				.getString(R.string.from_work_short);

		this.distanceFormatter = new DistanceFormatter(
				app.route.AppSettings.getActiveUnit(getContext()));

		// Copies the given items into the adapter's own list. A null argument starts with nothing
		// selected, and duplicates in the argument are kept.
		if (selected != null) {
			this.selected.addAll(selected);
		}
	}

	/**
	 * Optional; with null every check change is accepted and no one is notified.
	 */
	public SelectionListener listener;

	public interface SelectionListener {

		/**
		 * Called when user change selection;
		 * 
		 * @param record
		 *            The selected record instance.
		 */
		void onSelectionChanged(ITimeRecord record);

		/**
		 * Returning false keeps the record's check box from changing state.
		 */
		boolean canSelect(ITimeRecord record);

	}

}
