/*
 * Draws a scrollable time chart of a GraphSeries: vertical minute lines with hour-minute labels in
 * a bottom label band, evenly spaced horizontal grid lines, and a polyline of values scaled to the
 * series maximum. The optional markers and labels come from the series points. Horizontal position
 * is seconds times scale, which starts at the display density. setData stores the series and asks
 * for layout, because onMeasure widens the view to cover the series duration and sets minuteCount,
 * which onDraw uses for the time labels.
 */
package com.dravavik.commons.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.chart.GraphPoint;
import app.chart.GraphSeries;
import app.route.ColorUtils;
import app.route.DateFormats;
import app.theme.AppTheme;

import java.util.List;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;

public class SpeedChart extends View {
	
	/**
	 * Pixels per second of series time, so one minute spans 60 × scale pixels.
	 */
	public float scale = 1;
	
	public boolean showPoints = true;
	
	/**
	 * Used as an integer divisor in onDraw, so zero throws ArithmeticException once data is set.
	 */
	public int gridLines = 10;
	public boolean showTimeLabels = true;
	
	/**
	 * Stays zero until a series with a nonzero duration is measured, which turns off the time
	 * labels.
	 */
	int minuteCount = 0;
	
	private int chartHeight;
	private int chartWidth;

	private int labelHeight;
	
	private float density;
	
	private Paint gridPaint;
	
	PointF point = new PointF();
	
	private Paint linePaint;
	
	private Paint pointPaint;
	
	GraphSeries data;	
	
	private Paint labelPaint;
	
	private void initPaints() {
		
		density = getResources().getDisplayMetrics().density;
		
		scale = density;
		
		gridPaint = new Paint();
		gridPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getSurfaceColor()));
		gridPaint.setAntiAlias(true);
		
		linePaint = new Paint();
		linePaint.setColor(ColorUtils.getThemeTextColor(getContext()));
		linePaint.setAntiAlias(true);
		
		
		pointPaint = new Paint();
		pointPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getSurfaceColor()));
		pointPaint.setAntiAlias(true);
				
		labelPaint = new Paint();
		labelPaint.setAntiAlias(true);
		labelPaint.setTextSize(12 * density);
		labelPaint.setFakeBoldText(true);
		labelPaint.setColor(ColorUtils.getThemeTextColor(getContext()));
	
		Rect textBounds = new Rect();
		labelPaint.getTextBounds("asfd", 0, 1, textBounds);
		// The band is 2.5 times the height of the glyph "a", measured from the first character
		// only.
		labelHeight = (int) (textBounds.height() + 1.5f * textBounds.height()); 
	}

	public void setData(GraphSeries data) {
		this.data = data;
		requestLayout();
		invalidate();
	}

	public SpeedChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}
	
	
	String sampleText = "fake";
	Rect textBounds = new Rect ();
	
	
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		
		float stepY;
		float initialY;

		// Pixels per percent of the series maximum over the plot area above the label band.
		stepY = ((float) (chartHeight - labelHeight)) / 100f;
		initialY = chartHeight - labelHeight/2;
		
        labelPaint.getTextBounds(sampleText, 0, sampleText.length(), textBounds);
        // exactCenterY is negative for text above the baseline, so this moves the baseline down
        // until the text is centred on the middle of the band.
        float centerY = initialY - textBounds.exactCenterY();
				
		if(showTimeLabels && minuteCount != 0) {
			for(int i = 0; i < minuteCount; i++){
				
				PeriodFormatter formatter = DateFormats.getDurationFormatterHm();
				String time = formatter.print(new Period((long) i * 1000*60));
				
				// Matches the point formula: minute i falls at i × 60 seconds × scale.
				float x = i * 60 * scale;
				
				canvas.drawLine(x, 0, x, chartHeight, gridPaint);
				canvas.drawText(time, x + 3*density, centerY, labelPaint);				
			}
		}
		
		if(data == null) return;
		
		// integer division: grid spacing is truncated to whole pixels
		float gridStep = (chartHeight - labelHeight) / gridLines;
		initialY = chartHeight - labelHeight;
		
		
		// The first segment starts at the bottom-left corner of the plot area.
		Float prevX = 0f, prevY = (float) (chartHeight - labelHeight);

		for(int y =0; y < gridLines; y++) {
			canvas.drawLine(0, initialY, chartWidth, initialY, gridPaint);			
			initialY -= gridStep;
		}
							
		for(GraphPoint p : (List<GraphPoint>) data.points) {
			
			// A value of 30 with a maximum of 120 gives 25, so it sits 25 × stepY above the band;
			// zero or negative values sit on it.
			float sp = (float) (p.value.floatValue() > 0? p.value.floatValue() / data.maxValue.floatValue() * 100 : 0);
			float s = sp * stepY;
			float y = (chartHeight - labelHeight) - s;
			
			// Milliseconds are cut to whole seconds, then to whole pixels: 90,500 ms at scale 2
			// gives 90 and then 180.
			float x = (int) (p.time.getMillis()/1000 * scale);
			
			point.set(x,y);

			canvas.drawLine(prevX, prevY, point.x, point.y, linePaint);
			
			// Markers go on the previous point, so the last point and any point at x 0 get none.
			if(showPoints && prevX != 0) {
				canvas.drawCircle(prevX, prevY, 2* density, pointPaint);
			}	
			
			if(p.label != null) {
				float w = labelPaint.measureText(p.label, 0, p.label.length());
				canvas.drawLine(x, 0, x, chartHeight - labelHeight, gridPaint);
				canvas.drawText(p.label, x - w/2, centerY, labelPaint);
			}
						
 			prevX = x;
			prevY = y;
		}	

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		chartHeight = MeasureSpec.getSize(heightMeasureSpec); 
		chartWidth = MeasureSpec.getSize(widthMeasureSpec);
		
		// A 600,000 ms duration at scale 2 needs 1,200 px; a 1,200 px width then gives minuteCount
		// 10.
		if(data != null && data.duration.getMillis() != 0) {
			int width = (int) (data.duration.getMillis()/1000 * scale);
			chartWidth = Math.max(chartWidth, width);
			minuteCount = (int) (chartWidth / (scale*60f));
		}
		
		
		setMeasuredDimension(chartWidth, 	chartHeight);
	}

}
