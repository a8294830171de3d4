package com.dravavik.commons.stats;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import app.chart.BaseChartView;
import app.chart.ChartRow;

import app.theme.AppTheme;

import java.util.List;

/**
 * The Class represents a pie chart UI component.
 * <p/>
 * The class abstracts a pie chart by providing an ability to render a number
 * of components defined inside a statistics object. Through this component
 * it is possible to draw geometric shapes representing the interpretation
 * of the data stored within the object used to determine the layout and
 * type of content the component will draw.
 */
public class PieChart extends BaseChartView
{
	/**
	 * When true, the arc labels use fixed pixel offsets instead of offsets multiplied by scale.
	 * The fixed-size constructor sets this.
	 */
	public boolean fixedTextOffset=false;
    /**
     * Rectangle representing each one of the pieces of the pie inside
     * the bounds of the component. This variable enables the reutilisation
     * of already created object.
     */
    final RectF pieRect = new RectF();
    
    //Paint used to superimpose a transparent colour over the main
    //the pie chart
    private Paint outerPaint;

    //Paint to create the colour of the center of the circle inscribed
    //in the pie.
    private Paint innerPaint;

    //Paint of the percentage labels written along the arcs of the slices.
    private Paint arcTextPaint;

    //Multiplier of the label offsets: the screen density, or 1 for the fixed-size chart.
    private float scale;

    
    //METHODS
    private void drawArcLabel(RectF pieRect, float startAngle, float diffAngle, Canvas canvas, String prn, int textCategorySize)
    {
        // The label follows the slice's outer arc, from its start angle across its sweep. A
        // positive vOffset moves the text toward the centre, inside the slice.
        Path path = new Path();
        path.addArc(pieRect, startAngle, diffAngle);

        float hOffset;
        float vOffset;
        
        if (fixedTextOffset)
        {
        	hOffset = 5;
        	vOffset = 15;
        }
        else
        {
        	hOffset = 2*scale;
        	vOffset = 15*scale;
        }
        
        canvas.drawTextOnPath(prn, path, hOffset, vOffset, arcTextPaint);
    }

    //Initialises the two paints used for drawing the chart.
    private void initPaints2()
    {
        innerPaint = new Paint();

        innerPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getBackgroundColor()));
        innerPaint.setAntiAlias(true);

        outerPaint = new Paint();

        outerPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getTextColor()));
        // An alpha of 100 out of 255 makes this ring translucent over the slices.
        outerPaint.setAlpha(100);
        outerPaint.setAntiAlias(true);

        arcTextPaint = new Paint();
        arcTextPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getTextColor()));
        arcTextPaint.setTextSize(textSize);
        arcTextPaint.setAntiAlias(true);

        scale = density;
    }
    
    //Method responsible for drawing the pie chart.
    public void drawPie(Canvas canvas)
    {
        int centerx = viewWidth/2;
        int centery = viewHeight/2;
        // The radius comes from the smaller side so the circle fits. A 400×300 view gives radius
        // 150 and a rect from (50,0) to (350,300).
        int radius = Math.min(viewWidth, viewHeight)/2;

        pieRect.set(centerx-radius, centery-radius, centerx+radius, centery+radius);

        //Start the drawing at angle zero.
        float currentAngle = 0;
        float maximumAngle = 360;
        
        //Iterate the collection of statistics components contained
        //inside the statistics object, and for each of them calculate 
        //the angle the piece of the pie will concern.
        for (ChartRow row: (List<ChartRow>) chartData.rows)
        {
            double hper = row.getValue();
            // The value is a percentage of a full turn: 25 becomes 90 degrees. Rows totalling less
            // than 100 leave a gap, and rows totalling more than 100 overlap earlier slices.
            float angleToDraw = (float) ((hper / 100) * maximumAngle);

            barPaint.setColor(row.getColor());
            canvas.drawArc(pieRect, currentAngle, angleToDraw, true, barPaint);

            //Label the slice only when it is wide enough for the text.
            if(angleToDraw > 35)
            {
                String prn = String.format("%.2f", hper)+"%";
                drawArcLabel(pieRect, currentAngle, angleToDraw, canvas, prn, 0);
            }
            else if (angleToDraw > 20)
            {
                String prn = Integer.valueOf((int)hper).toString()+"%";
                drawArcLabel(pieRect, currentAngle, angleToDraw, canvas, prn, 0);
            }

            // Each slice starts where the previous one ended, measured clockwise from angle zero.
            currentAngle = currentAngle + angleToDraw;
        }
        
        //Draw two circles directly on top of the center of the chart,
        //in order to make it look like a doughnut.
        canvas.drawCircle(centerx, centery, radius * 0.40f, outerPaint);
        canvas.drawCircle(centerx, centery, radius * 0.33f, innerPaint);
    }

    public PieChart(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaints2();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        drawPie(canvas);
    }

    /**
     * Creates a pie chart of a fixed size whose labels are drawn with fixed offsets.
     *
     * @param w The width of the chart.
     * @param h The height of the chart.
     */
    public PieChart(Context context, int w, int h)
    {
        // This constructor is for a chart that never goes through a layout pass, so the size is
        // set directly below.
        super(context);
        initPaints2();
        
        fixedTextOffset = true;
        viewWidth = w;
        viewHeight = h;
        scale = 1;

        arcTextPaint.setTextSize(16);
        textPaint.setTextSize(12);
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);

        Rect bounds = new Rect();

        // Only the first character of the sample string is measured. The label size is 2.5 times
        // its height, so 12 pixels gives 30.
        arcTextPaint.getTextBounds("asfd", 0, 1, bounds);
        textSize = (int) (bounds.height() + bounds.height() * 1.5);
    }
}
