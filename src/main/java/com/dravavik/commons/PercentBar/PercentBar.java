/*
 * Draws a rounded track across the full width, then a rounded fill over the clamped share of it,
 * then the percent text centred on top. The colours are the app theme's surface, accent and text
 * colours, read once when the view is constructed. setPercent stores the value and invalidates.
 * onMeasure always takes the offered width, and a 40 dp height unless the height is exact.
 */
package com.dravavik.commons.PercentBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.theme.AppTheme;

/**
 * A horizontal bar filled to a percentage (0 to 100), with the value written on it.
 */
public class PercentBar extends View {

    /**
     * Starts at 0, so the bar shows "0%" with no fill until setPercent is called.
     */
    private int percent = 0;
    private final Paint trackPaint = new Paint();
    private final Paint fillPaint = new Paint();
    private final Paint textPaint = new Paint();
    private final Rect textBounds = new Rect();
    private final RectF rect = new RectF();
    private float density;

    public PercentBar(Context context) {
        super(context);
        initPaints();
    }

    public PercentBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Both constructors call this; the paints keep these theme colours for the life of the view.
     */
    private void initPaints() {
        density = getResources().getDisplayMetrics().density;
        AppTheme theme = AppTheme.getInstance(getContext());
        trackPaint.setAntiAlias(true);
        trackPaint.setColor(getResources().getColor(theme.getSurfaceColor()));
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(getResources().getColor(theme.getAccentColor().intValue()));
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(16 * density);
        textPaint.setColor(getResources().getColor(theme.getTextColor()));
    }

    /** Values outside 0 to 100 are drawn as 0 or 100; the text shows the value as given. */
    public void setPercent(int percent) {
        this.percent = percent;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // For example, density 2 gives 80 px; an EXACTLY height spec replaces it, while the width
        // is taken from the spec in every mode.
        int height = (int) (40 * density);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Skips drawing before layout has given the view a size.
        if (width == 0 || height == 0) return;

        float radius = 4 * density;
        rect.set(0, 0, width, height);
        canvas.drawRoundRect(rect, radius, radius, trackPaint);

        int clamped = Math.max(0, Math.min(100, percent));
        // The 100f keeps the fraction from truncating: width 300 and percent 25 give a fill of 75;
        // percent 150 is clamped to 100 and fills all 300.
        rect.set(0, 0, width * clamped / 100f, height);
        canvas.drawRoundRect(rect, radius, radius, fillPaint);

        // Uses the unclamped value, so 150 still reads "150%".
        String text = percent + "%";
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        float x = (width - textPaint.measureText(text)) / 2f;
        // exactCenterY is negative for glyphs above the baseline, so subtracting it lowers the
        // baseline until the text's bounds are centred on height / 2.
        float y = height / 2f - textBounds.exactCenterY();
        canvas.drawText(text, x, y, textPaint);
    }
}
