/*
 * Draws a fixed-width column of labels, each centred above an accent-coloured horizontal line. The
 * labels are evenly spaced upward from the top of a bottom label band, which is sized by the same
 * formula SpeedChart uses. The width comes from a sample speed string rather than from the labels,
 * so setLabels only redraws.
 */
package com.dravavik.commons.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.route.ColorUtils;
import app.theme.AppTheme;

import java.util.List;

public class SpeedHeader extends View {
		
	private int chartHeight;	
	private int labelWidth;
	
	private float density;
	private int labelHeight;
	private int minuteWidth;
	
	private Paint linePaint;

	private Paint textPaint;
	
	List labels;
	
	private void initPaints() {
		
		density = getResources().getDisplayMetrics().density;
		
		linePaint = new Paint();
		linePaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getAccentColor()));
		linePaint.setAntiAlias(true);		
		linePaint.setStrokeWidth(3f * density);
		linePaint.setStyle(Paint.Style.STROKE);
	
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(12 * density);
		textPaint.setFakeBoldText(true);
		textPaint.setColor(ColorUtils.getThemeTextColor(getContext()));
	
		Rect textBounds = new Rect();
		textPaint.getTextBounds("asfd", 0, 1, textBounds);
		labelHeight = (int) (textBounds.height() + 1.5f * textBounds.height()); 
				
	}
	
	public void setLabels(List labels) {		
		this.labels = labels;
		invalidate();
	}
	

	public SpeedHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
				
		if (labels == null) return; 
		if (labels.isEmpty()) return;
		
		// integer division: label spacing is truncated to whole pixels
		float stepY = (chartHeight - labelHeight) / labels.size();
		float pos = chartHeight - labelHeight;
		
		
		for(int i = 0 ; i < labels.size(); i++) {
			
			// Each element must be a String, or the cast throws ClassCastException.
			String s = (String) labels.get(i);
			
			float w = textPaint.measureText(s) /2f;
			// Half the column width minus half the text width centres the label horizontally.
			w = (labelWidth / 2) - w;
						
			canvas.drawLine(0, pos, labelWidth, pos, linePaint);
			
			// The text baseline sits 3 dp above its line.
			canvas.drawText(s, w, pos - (3 * density), textPaint);
			pos = pos - stepY;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		chartHeight = MeasureSpec.getSize(heightMeasureSpec);
		labelWidth = (int) textPaint.measureText("9999km/h");  
		
		if(labels != null)
			minuteWidth = (int) (labelWidth/(60f * density));
		
		setMeasuredDimension(labelWidth, chartHeight);
	}

}
