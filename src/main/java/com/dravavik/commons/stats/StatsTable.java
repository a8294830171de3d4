package com.dravavik.commons.stats;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * A legend table with one row per entry: a colour swatch, a caption that takes the free width, and
 * two or three right-aligned value columns.
 */
public class StatsTable extends TableLayout
{
    /** Screen density used to scale cell sizes and paddings. */
    private Float density = 1f;

    /** When set, rows use fixed small sizes instead of density-scaled ones. */
    public boolean compact = false;

    /**
     * Constructor.
     */
    public StatsTable(Context context, AttributeSet l)
    {
        super(context, l);

        readDensity(context);
    }

    /**
     * Reads out the current screen density.
     *
     * @param context Context
     */
    private void readDensity(Context context)
    {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        density = metrics.density;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    /**
     * Adds a row made of a colour cell, a caption and the value columns.
     *
     * @param color Background colour of the first cell.
     * @param caption Caption text.
     * @param count Text of the first value column.
     * @param hours Text of the second value column.
     * @param day Text of the optional third value column, or null to omit it.
     */
    public void addRow(int color, String caption, String count, String hours, String day)
    {
        // At density 2 the padding is 10 pixels and the swatch 20 pixels. Compact mode uses raw
        // pixels that do not scale with density.
        int rowSpacing = (int) (5 * density);
        int cellSize = (int) (10 * density);

        if(compact)
        {
            cellSize = 10;
            rowSpacing = 4;
        }

        TextView tvColor = new TextView(getContext());
        tvColor.setBackgroundColor(color);
        tvColor.setLayoutParams(new TableRow.LayoutParams(cellSize, cellSize));
        tvColor.setGravity(Gravity.CENTER_VERTICAL);

        TextView tvCaption = new TextView(getContext());
        tvCaption.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
        tvCaption.setText(caption);

        // This one params object is shared by every right-hand column in the row, so changing it
        // changes all of them.
        TableRow.LayoutParams rightColumnParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        TextView tvCount = new TextView(getContext());
        tvCount.setGravity(Gravity.RIGHT);
        tvCount.setLayoutParams(rightColumnParams);
        tvCount.setText(count);

        TextView tvHours = new TextView(getContext());
        tvHours.setGravity(Gravity.RIGHT);
        tvHours.setLayoutParams(rightColumnParams);
        tvHours.setText(hours);


        TableRow row = new TableRow(getContext());
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        row.setGravity(Gravity.CENTER_VERTICAL);

        row.addView(tvColor);
        row.addView(tvCaption);
        row.addView(tvCount);
        row.addView(tvHours);

        if (day != null)
        {
            TextView tvDay = new TextView(getContext());
            tvDay.setGravity(Gravity.RIGHT);
            tvDay.setLayoutParams(rightColumnParams);
            tvDay.setText(day);

            row.addView(tvDay);
        }

        // Every child is cast to TextView. Adding a view of another type to the row would throw
        // here.
        for (int i = 0; i < row.getChildCount(); i++)
        {
            TextView tv = (TextView) row.getChildAt(i);
            tv.setPadding(rowSpacing, 0, rowSpacing, 0);

            if (compact)
            {
                // TextView.setTextSize takes scaled pixels (sp), unlike the pixel sizes above.
                tv.setTextSize(8);
            }
        }

        addView(row);
    }
}
