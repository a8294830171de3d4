/*
 * Base for views that draw calendar week labels. It prepares an anti-aliased fake-bold paint sized
 * from the row metrics preference and measures the space text needs. Both constructors run setup.
 * In edit mode, setup uses fixed metrics and red text instead of reading preferences and the
 * theme, so a layout editor can render the view.
 */
package app.logbook.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.route.AppPreferences;

import app.theme.AppTheme;

/**
 * Base view holding the paint and text metrics for calendar week labels.
 */
public abstract class WeekLabelView extends View {

    /**
     * Default text size, used only until setup replaces it with the metrics height.
     */
    protected final int TIME_FONT_SIZE = 25;
    protected float density;
    protected Paint paint;
    protected int textWidth;
    protected int lineHeight = 40;
    public FontSpec metrics;
    public int textSize = TIME_FONT_SIZE;


    public WeekLabelView(Context context) {
        super(context);
        setup();
    }

    public WeekLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    protected void setup() {
        this.density = this.getResources().getDisplayMetrics().density;
        if (isInEditMode()) {
            metrics = new FontSpec(50, 12, 0, AppPreferences.HourHeight.Medium);
        } else {
            metrics = AppPreferences.getRowMetrics(this.getContext());
        }
        this.textSize = metrics.height;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        paint.setFakeBoldText(true);


        if (this.isInEditMode()) {
            paint.setColor(Color.RED);
        } else {
            paint.setColor(getResources().getColor(AppTheme.getInstance(this.getContext()).getSelectedColor()));
        }

        // A sample week label is measured to reserve text width, plus 5 pixels of padding.
        String str = "CW: 52";

        this.textWidth = (int) paint.measureText(str) + 5;
        Rect rect = new Rect();
        // Only the first character is measured. The line height is 2.5 times its bounds height, so
        // a 10-pixel glyph gives 25.
        paint.getTextBounds("asfd", 0, 1, rect);
        this.lineHeight = (int) (rect.height() + (rect.height() * 1.5));
    }
}
