/*
 * Text view that fills a half-ellipse behind its text in the color given to setColor.
 */
package com.dravavik.commons.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CircleTextView extends AppCompatTextView {

    private Paint paint=new Paint();
    private int color;
    private RectF bounds;

    public CircleTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        bounds=new RectF();

    }

    public int getColor(){
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas){
        // The oval is centred on the left edge and is twice as wide as the view, so the 180-degree
        // sweep starting at the top fills the visible right half. Painting before super.onDraw
        // keeps the text on top.
        bounds.set(-this.getWidth(), 0 ,this.getWidth(),this.getHeight());
        canvas.drawArc(bounds, 270, 180, true, paint);
        super.onDraw(canvas);
    }

    public void setColor(int c){
        this.color=c;
        paint.setColor(c);
    }
}
