/*
 * Draws a translucent accent-coloured circle at a given point that grows and fades out over a few
 * frames. startGlow places the circle and schedules fadeRunnable on the handler. The runnable
 * reposts itself every 50 ms, changing radius and alpha and invalidating so onDraw repaints with
 * the shared paint. Clearing center ends the drawing. The view's height is 24 times a row value
 * read from preferences.
 */
package com.dravavik.commons.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import app.route.AppPreferences;
import app.theme.AppTheme;

public class Glow extends View {

    Handler handler = new Handler();
    Paint paint = new Paint();
    PointF center = null;
    private int alpha = 50;
    float radius = 20f;
    float density = 1;
    private int contentHeight;

    // Grows and fades the circle step by step until it is gone
    Runnable fadeRunnable = new Runnable() {

        @Override
        public void run() {
            // From startGlow's radius 15 and alpha 75, eight steps reach radius 55 with alpha 3,
            // so the radius test ends the animation before alpha reaches zero.
            if(radius > 50 || alpha <= 0) {
                center = null;
                invalidate();
            } else {
                radius += 5;
                alpha -= 9;
                invalidate();
                handler.postDelayed(this, 50);
            }
        }
    };

    private void setup() {
        configurePaint();

        setWillNotDraw(false);
    }

    private void configurePaint() {
        contentHeight = AppPreferences.getRowMetrics(getContext()).width;
        density = getResources().getDisplayMetrics().density;
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getAccentColor()));
    }

    public void startGlow(PointF event) {
        center = event;
        alpha = 75;
        radius = 15;
        // Dropping a pending step first keeps a restarted glow on one chain of callbacks instead
        // of two.
        handler.removeCallbacks(fadeRunnable);
        handler.postDelayed(fadeRunnable, 40);
    }

    public Glow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public int getFullContentHeight() {
        return getContentHeight() * 24;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(center != null) {
            paint.setAlpha(alpha);
            canvas.drawCircle(center.x, center.y, radius, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getFullContentHeight());
    }
}
