/*
 * Base view for charts built on WeekLabelView. It holds the ChartData to draw and prepares shared
 * paints from the app theme. It records the measured size in viewWidth and viewHeight so
 * subclasses can read it. setData swaps in new data, sorts its rows by descending value and
 * invalidates the view, so the next draw uses the sorted rows.
 */
package app.chart;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import app.logbook.layout.WeekLabelView;
import app.theme.AppTheme;

public abstract class BaseChartView extends WeekLabelView {

    protected ChartData chartData;
    protected Paint barPaint;
    protected Paint textPaint;
    protected Paint linePaint = new Paint();
    protected Rect textBounds = new Rect();
    protected int grayColor;
    protected int viewWidth;
    protected int viewHeight;

    public boolean loaded = false;

    public BaseChartView(Context context) {
        super(context);
        this.chartData = new ChartData();
        initPaints();
    }

    /**
     * Text is drawn in the theme accent color at the inherited textSize, and the inherited paint
     * takes the theme selected color. Both constructors call this after creating an empty
     * ChartData, so the paints exist before any draw.
     */
    private void initPaints() {

        this.grayColor = getResources().getColor(android.R.color.darker_gray);
        barPaint = new Paint();
        barPaint.setAntiAlias(true);
        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getAccentColor()));
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        paint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getSelectedColor()));
    }

    public void setData(ChartData data) {
        this.chartData = data;
        this.chartData.sortRows();
        invalidate();
    }

    /**
     * Takes both spec sizes as given, whatever the measure mode, so the view claims exactly the
     * space the parent offers.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        viewHeight = height;
        viewWidth = width;
        setMeasuredDimension(width, height);
    }

    public BaseChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.chartData = new ChartData();
        initPaints();
    }

}
