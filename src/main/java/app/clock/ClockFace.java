/*
 * Draws an analog clock onto a caller's Canvas from a Joda Period: the optional face bitmap at the
 * origin, the hour, minute and, when showSeconds is set, second hands, then an accent-colored
 * center dot. The constructor builds the Paints once; drawClock recomputes stroke width, pivot and
 * angles on each call and passes each hand to drawHand, which rebuilds the shared handPath.
 */
package app.clock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import app.theme.AppTheme;

import org.joda.time.Period;

public class ClockFace
{
	public boolean showSeconds = true;
    public Bitmap backgroundBitmap = null;

	Path handPath;
	Context context;
    public int accentColor;
    public int handColor;
    private float density;

	public Paint handPaint;
	public Paint centerPaint;

	private final Paint rimPaint;

    private Paint bitmapPaint;

	float dotRadius;
	private Bitmap faceBitmap;
	private float bitmapScale;

	public ClockFace(Context context)
	{
		this.handPath = new Path();
		this.context = context;
        // The theme gives a color resource id, resolved here into the accent color for the center
        // dot.
        this.accentColor = context.getResources().getColor(AppTheme.getInstance(context).getHintColor());

        this.handColor = Color.WHITE;

        this.density = context.getResources().getDisplayMetrics().density;

        handPaint = new Paint();
        // handPaint copies handColor now, so assigning handColor later does not recolor the hands.
        handPaint.setColor(handColor);
        handPaint.setAntiAlias(true);
        handPaint.setStyle(Paint.Style.FILL);
        handPaint.setDither(true);

        handPaint.setStrokeJoin(Paint.Join.ROUND);
        handPaint.setStrokeCap(Paint.Cap.ROUND);

        handPaint.setPathEffect(new CornerPathEffect(5 * density));

		centerPaint = new Paint();
		centerPaint.setAntiAlias(true);
        centerPaint.setColor(accentColor);

		rimPaint = new Paint();
		rimPaint.setAntiAlias(true);
        rimPaint.setColor(accentColor);
		rimPaint.setStyle(Paint.Style.STROKE);

        this.bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
	}

	// Draws a hand as a quad around the line from the center to its end, offset sideways by thickness
	private void drawHand(Canvas c, float fullSideLength, float centerX, float centerY, float angle, Paint paint, float lengthDivFactor, float thickness)
	{
		// Hand length is fullSideLength times (1 - 1/lengthDivFactor): with 200, factors 2.4, 3
		// and 3.6 give about 117, 133 and 144, so the seconds hand is longest.
		double sideLength = fullSideLength - (fullSideLength / lengthDivFactor);

		float x1 = (float)(centerX + sideLength * Math.cos(angle));
		float y1 = (float)(centerY + sideLength * Math.sin(angle));

		float dx = (centerX - x1) ;
		float dy = (centerY - y1) ;

		// hypotenuse equals sideLength, so the offsets below are thickness times the unit
		// perpendicular (sin a, -cos a) to the hand direction (cos a, sin a).
		double hypotenuse = Math.sqrt(dx * dx + dy * dy);

		float cx1 = (float)(centerX + (thickness * (y1 - centerY)) / hypotenuse);
		float cy1 = (float)(centerY + ((thickness * dx) / hypotenuse));

		float x2 = (float)(x1+(thickness*(y1-centerY))/hypotenuse);
		float y2 = (float)(y1+((thickness*dx)/hypotenuse));

		float strLen = 0.20f;

		// Pushes the back corners past the pivot by 20% of the hand length, giving each hand a
		// short tail.
		float cx2 = cx1 - (x2-cx1)*strLen;
		float cy2 = cy1 - (y2-cy1)*strLen;

		float cx3 = (float)(centerX + ((-1)*(thickness*(y1-centerY)))/hypotenuse);
	    float cy3 = (float)(centerY + ((-1)*(thickness*dx))/hypotenuse);
	    float x3 = (float)(x1+((-1)*(thickness*(y1-centerY)))/hypotenuse);
	    float y3 = (float)(y1+((-1)*(thickness*dx))/hypotenuse);

	    // One path serves every hand, so it is cleared before each is built.
	    handPath.reset();

        handPath.moveTo(cx2, cy2);
        handPath.lineTo(x2, y2);
        handPath.lineTo(x3, y3);
        handPath.lineTo(cx3-(x3-cx3)*strLen, cy3-(y3-cy3)*strLen);
        handPath.close();

	    c.drawPath(handPath, paint);
	}

	public void drawClock(android.graphics.Canvas c, int width, int height, Period p)
	{
		// Zero width stops before drawing, as every size below scales with width.
		if (width == 0) return;

        try
        {
            if (faceBitmap != null)
            {
                c.drawBitmap(faceBitmap, 0, 0, bitmapPaint);
            }

    		// Integer division: a width of 250 gives 2, and widths under 100 give 0, which the
    		// next line raises to 1.
    		float strokeWidth = width / 100;
            if (strokeWidth < 1) strokeWidth = 1;
    		handPaint.setStrokeWidth(strokeWidth);
    		dotRadius = 2 * strokeWidth;


    		float handSideLength = width / 2.5f;
            int atWidth = width / 2;
            float atHeight = (height / 2) + (5 * strokeWidth);
    		// Subtracting 90 puts 0 at 12 o'clock, since canvas angle 0 points right with y
    		// growing down: 3 hours gives 0 degrees, pointing right. The hour hand ignores
    		// minutes.
    		float hDeg = ((p.getHours() * 30) - 90);
    		float mDeg = ((p.getMinutes() * 6) - 90);
    		float sDeg = p.getSeconds() * 6 - 90;

    		float hour = (float)((hDeg * Math.PI) / 180);
    		float minute = (float)((mDeg * Math.PI) / 180);
    		float second = (float)((sDeg * Math.PI) / 180);

			drawHand(c, handSideLength, atWidth, atHeight, hour, handPaint, 2.4f, strokeWidth * 2);
			drawHand(c, handSideLength, atWidth, atHeight, minute, handPaint, 3, strokeWidth * 1.5f);

    		if (showSeconds)
    		{
                drawHand(c, handSideLength, atWidth, atHeight, second, handPaint, 3.6f, strokeWidth);
            }

    		// Drawn last so the dot covers where the hands meet.
    		c.drawCircle(atWidth, atHeight, dotRadius, centerPaint);
        }
        catch (Exception ex)
        {

        }
	}


	public void setFaceBitmap(Bitmap bitmap)
	{
		this.faceBitmap = bitmap;
	}

	public void setFaceBitmapScaled(Bitmap bitmap, float scale)
	{
		this.faceBitmap = bitmap;
		this.bitmapScale = scale;
	}
}
