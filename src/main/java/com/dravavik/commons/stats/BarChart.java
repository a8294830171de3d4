package com.dravavik.commons.stats;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import app.chart.BaseChartView;
import app.chart.ChartRow;

import app.theme.AppTheme;

import java.util.List;

/**
 * Draws one vertical bar per row. Bars share the view width equally and sit flush left to right;
 * each bar's height is its value as a percentage of the view height.
 */
public class BarChart extends BaseChartView
{
    //STATE
    //Rectangle definining the area by a bar
    RectF barRect = new RectF();

    //Rectangle that defines the size of a chart text.
    Rect textBounds2 = new Rect();

    //Paint utilised for drawing the contour of a bar in the chart
    private Paint outlinePaint;

    //Paint utilised for drawing the percentage label of a bar in the chart
    private Paint labelPaint;

    
    //METHODS
    //Initialises the two paints used for drawing the chart.
    private void initPaints()
    {
        outlinePaint = new Paint();
        outlinePaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getTextColor()));
        outlinePaint.setStrokeWidth(1);
        outlinePaint.setStyle(Paint.Style.STROKE);

        labelPaint = new Paint();
        labelPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getTextColor()));
        labelPaint.setTextSize(textSize);
        labelPaint.setAntiAlias(true);
    }
    
    //Iterates the collection of statistics components and draws each one of
    //them to a specific area of the chart.
    private void drawBars(Canvas canvas)
    {
        //Discard the request if there are no components to draw.
    	if(chartData.rows.size() == 0)
        {
            return;
        }
    	
        // Each bar gets an equal share of the width. For example, 4 rows in a 400-pixel view give
        // 100-pixel bars.
        float dx = viewWidth/chartData.rows.size();
        float offset = 0;
        
        //Iterate over all the components stored inside the statistics object and 
        //draw each of them in the chart area.
        for (ChartRow row: (List<ChartRow>) chartData.rows)
        {
            String prn;
            int textCategorySize;
          
            double percentage = row.getValue();
            // The value is read as a percentage of the full height. A value of 25 in a 200-pixel
            // view gives a 50-pixel bar whose top is at 150. Values above 100 put the top above
            // the view.
            double hperc = (percentage/100.0)*viewHeight;
            float left = 0 + offset;
            float top = viewHeight - (float)hperc;
            float right = dx + offset;
            float bottom = viewHeight;
            
            //Draw the rectangle associated with each one of the statistics bar elements.
            barPaint.setColor(row.getColor());
            barRect.set(left, top, right, bottom);

            //Draw the contour separately to the interior of the statistic bar representation
            //in order to ensure consistency whenever the bars are positioned flush to one another.
            canvas.drawRect(barRect, barPaint);
            // The outline is drawn after the fill so that the neighbouring bar's fill cannot cover
            // it.
            canvas.drawRect(barRect, outlinePaint);
            
            //Determine the size of the text each one of the labels contains.
            prn = String.format("%.2f", percentage) + "%";
            // The size is reset for every row because the shrinking loop below leaves labelPaint
            // at a reduced size. Without the reset, the shrink would carry over to later bars.
            labelPaint.setTextSize(textSize);
            // breakText returns how many leading characters of the label fit within the bar width.
            textCategorySize = labelPaint.breakText(prn, true, barRect.width(), null);

            boolean allowDraw = true;
            int minChars = Math.min(6, prn.length());

            //If fewer than 6 characters of the label (or the whole label, if shorter) fit, attempt
            //to reduce the size of the label and repeat the text sieve procedure
            //up to five times. 
            if(textCategorySize < minChars)
            {
                int attemptsMax = 5;
                int attemptsCount = 0;
                // Each attempt is 5 pixels smaller than the last. With a textSize of 40, the
                // attempts use 35, 30, 25, 20 and 15.
                int stepSize = 5;

                int iterationSize = textSize - stepSize;
                int charCount = textCategorySize;

                boolean resizeCondition = attemptsCount != attemptsMax && charCount < minChars;

                //Keep attempting to resize the text until at least
                //6 characters (or the whole label, if shorter) fit.
                while(resizeCondition)
                {
                    labelPaint.setTextSize(iterationSize);
                    // Inside the loop the text is measured against the bar width minus 20 pixels,
                    // which is stricter than the first check.
                    charCount = labelPaint.breakText(prn, true, barRect.width()-20, null);

                    //After every iteration, the procedure shrinks the text by a determined
                    //number of pixels (5 in this case).
                    iterationSize = iterationSize - stepSize;
                    attemptsCount++;

                    resizeCondition = attemptsCount != attemptsMax && charCount < minChars;
                }

                //If the text still does not fit after every attempt
                //disable the draw of the text.
                if(charCount < minChars)
                {
                    allowDraw = false;
                }
            }

            if(allowDraw)
            {
                //Calculate the bounds of the textual description
                //of each of the bars that are inside the chart.
                labelPaint.getTextBounds(prn, 0, prn.length(), textBounds2);

                //If the available height for drawing the bar is > the height of the text
                //proceed to draw the text inside the area in the interior of the bar.
                if (barRect.height() > textBounds2.height())
                {
                    float startx = barRect.left + (barRect.width() - textBounds2.width())/2;
                    // starty is the text baseline, placed so the text box is centred in the bar.
                    // For a bar from 200 to 300 with text 20 high: 300 - (50 - 10) = 260, so the
                    // text spans 240 to 260.
                    float starty = barRect.bottom - (barRect.height()/2 - textBounds2.height()/2);
                    canvas.drawText(prn, startx, starty, labelPaint);
                }
            }

            offset = offset + dx;
        }
    }

    public BarChart(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The paints read theme colours through the context, so they can only be built after the
        // super constructor has run.
        initPaints();
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // The bars are drawn after the base view's drawing so they appear on top of it.
        drawBars(canvas);
    }
}
