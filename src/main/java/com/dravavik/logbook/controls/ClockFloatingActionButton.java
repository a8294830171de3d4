/*
 * Draws a clock face showing an elapsed Duration on a floating action button, with a start or stop
 * icon chosen by isRunning. The constructor calls init, which registers a one-shot layout
 * listener; only after that listener has run are radius, size and the scaled icon known, so onDraw
 * and setIsRunning skip their work until then. setDuration stores the value and triggers a redraw,
 * and onDraw hands the drawing to ClockFace inside a padded square.
 */
package com.dravavik.logbook.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dravavik.freelogbook.R;

import app.clock.ClockFace;
import app.route.DateFormats;

import org.joda.time.Duration;
import org.joda.time.format.PeriodFormatter;

public class ClockFloatingActionButton extends FloatingActionButton {

    RectF clipBounds = new RectF();
    private Float radius = null;

    /**
     * Inset in pixels on every side, set to 7 dp in init; both the icon size and the clip square
     * are derived from it.
     */
    private float padding = 1;
    private Integer size = null;
    private Paint textPaint;


    Duration duration = null;
    private String elapsedText;
    private float density;
    ClockFace clockDrawer;


    /**
     * When true, the layout sizes from the width instead of the height, and onDraw stops after the
     * base button, drawing no clock.
     */
    public boolean useWidth = false;


    /**
     * duration must not be null, since its period is formatted at once; invalidate schedules
     * onDraw with the new value.
     */
    public void setDuration(Duration duration) {
        this.duration = duration;
        PeriodFormatter fmt = DateFormats.getDurationFormatter();
        this.elapsedText = fmt.print(duration.toPeriod());
        this.invalidate();
    }


    private void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        padding = 7 * density;

        textPaint = new Paint();
        textPaint.setTextSize(5 * density);
        textPaint.setAntiAlias(true);
        int textColor = context.getResources().getColor(R.color.white);

        textPaint.setColor(textColor);
        clockDrawer = new ClockFace(context);

        // Listener, um die tatsächliche Breite und Höhe zu ermitteln
        final ViewTreeObserver vto = this.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Return if the view has not been laid out yet.
                    if (getHeight() == 0) return;

                    // The listener removes itself, so it runs once after the first layout with a
                    // height. This listener is the only place radius and size are set.
                    ClockFloatingActionButton.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    if (useWidth) {
                        // Example: a 56 dp tall button at density 2 is 112 px and padding is 14
                        // px, so radius is 84 and size 112.
                        radius = getWidth() - padding * 2;
                        size = getWidth();
                    } else {
                        radius = getHeight() - padding * 2;
                        size = getHeight();
                    }

                    if (scaledIcon == null) {
                        int res = isRunning ? R.attr.plain_clock_stop : R.attr.plain_clock_start;
                        if (scaledIcon == null) {
                            scaledIcon = createIconBitmap(getContext(), res);
                        }
                    }

                    clockDrawer.setFaceBitmapScaled(scaledIcon, padding);
                }
            });
        }
    }

    Bitmap scaledIcon;

    /**
     * Resolves the theme attribute from AppTheme to a drawable id, decodes it and scales it into a
     * radius by radius square, keeping its aspect ratio centred; the decoded original is recycled
     * and the result is also stored in scaledIcon. Requires radius to be set, since it is unboxed
     * for the target rectangle; both callers ensure that.
     */
    private Bitmap createIconBitmap(Context context, int iconAttributePosition) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{ iconAttributePosition });
        int resource = ta.getResourceId(0, 0);
        ta.recycle();

        Bitmap b = BitmapFactory.decodeResource(context.getResources(), resource);
        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, b.getWidth(), b.getHeight()),
                new RectF(0, 0, radius, radius), Matrix.ScaleToFit.CENTER);
        scaledIcon = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        b.recycle();
        return scaledIcon;
    }

    public ClockFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);


    }

    public boolean isRunning = false;

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);

            if (useWidth) return;

            if (this.radius == null || this.duration == null) return;

            int r = this.radius.intValue();

            // The clip square runs from padding to size minus padding, 14 to 98 px in the example
            // above, and the translate moves the origin to its corner so ClockFace draws within an
            // area of radius pixels.
            clipBounds.set(padding, padding, size - padding, size - padding);

            canvas.clipRect(clipBounds);

            canvas.translate(padding, padding);


            clockDrawer.drawClock(canvas, r, r, this.duration.toPeriod());


        } catch (Exception ex) {

        }

    }


    public void setIsRunning(boolean isRunning) {
        this.isRunning = isRunning;

        // Before the first layout, only the flag is stored. The layout
        // listener then picks the matching icon.
        if (this.radius == null) return;

        // After layout, the icon is rebuilt at the current radius and given to ClockFace.
        int res = isRunning ? R.attr.plain_clock_stop : R.attr.plain_clock_start;

        scaledIcon = createIconBitmap(getContext(), res);
        clockDrawer.setFaceBitmap(scaledIcon);
    }
}
