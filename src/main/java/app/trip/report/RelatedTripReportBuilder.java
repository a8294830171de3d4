/*
 * Extends the trip report so that each record's row can be followed by shaded rows for its related
 * records. The related records are looked up by the record's prime key in a map given at
 * construction. The history block of each row is limited to the latest changes.
 */
package app.trip.report;

import android.content.Context;

import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.adapter.Period2;
import app.route.DistanceFormatter;
import app.route.ExportOptions;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;

public class RelatedTripReportBuilder extends TripReportBuilder
{
	/**
	 * Related records keyed by a parent record's prime key; a record whose key is absent gets no
	 * extra rows.
	 */
	Map<Long,List<ITimeRecord>> related;
	public RelatedTripReportBuilder(DistanceFormatter distanceFormatter,Context context, File file, Period2 p, LocalDateTime dt, ExportOptions options, List<ITimeRecord> records,Map<Long,List<ITimeRecord>>  related)
	{
		super(distanceFormatter,context, file, p, dt,options, records);
		
		this.related=related;
	}

	
	@Override
	protected StringBuilder historyText(ITimeRecord d)
	{
		StringBuilder sb = new StringBuilder();
		
		String historyText=d.getLatestChanges(context);
		if(historyText!=null && !historyText.isEmpty() )
		{
			sb.append("----- ");
			sb.append(historyLabel);
			sb.append(" ----");
			sb.append("\n");
			sb.append(historyText);		
		}
		
		return sb;
	}
	
	/**
	 * Called by build right after the parent row is added, so related rows sit directly below it
	 * in the same car group. They are formatted by buildRow, so the anonymous-private rules apply
	 * to them, but build adds nothing from them to the totals.
	 */
	@Override
	protected void addRelated(ITimeRecord d,TripRecord car)
	{
		if(related.containsKey(d.getPrimeKey())){
			
			List<ITimeRecord> rels=related.get(d.getPrimeKey());
			for(ITimeRecord s:rels)
			{
				TripRow t=buildRow(s);
				t.shaded=true;
				car.rows.add(t);
				
			}
		}
	}
	

}
