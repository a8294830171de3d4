/*
 * Paints soft shadows in one base color fading to transparent, either around an oval arc or along
 * a rectangle, through a caller-given local-to-screen matrix. setBaseColor derives the three alpha
 * levels that both shadow kinds use. The static gradient arrays are refilled by every call on any
 * instance, and both draw methods change the caller's RectF in place.
 */
package app.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowPainter
{
    private int outerColor;
    private int midColor;
    private int innerColor;

    private final Paint colorPaint;
    private final Paint arcPaint;
    private final Paint rectPaint;

    private final Path arcPath = new Path();

    private Paint clearPaint = new Paint();

    private final static int[] radialColors = new int[4];
    private final static int[] linearColors = new int[3];

    private final static float[] radialStops = new float[]{0f, 0f, 0.5f, 1};
    private final static float[] linearStops = new float[]{0f, 0.5f, 1};

    public ShadowPainter()
    {
        this(Color.BLACK);
    }

    public ShadowPainter(int baseColor)
    {
        colorPaint = new Paint();
        // setBaseColor sets colorPaint's color, so colorPaint is created first.
        setBaseColor(baseColor);

        clearPaint.setColor(0);

        arcPaint = new Paint(Paint.DITHER_FLAG);
        arcPaint.setStyle(Paint.Style.FILL);
        rectPaint = new Paint(arcPaint);
    }

    public void drawArcShadow(Canvas canvas, Matrix localToScreen, RectF oval, int shadowRadius, float startAngle, float angle)
    {
        // A negative sweep draws the shadow inside the oval's edge; otherwise a ring is drawn
        // outside it.
        boolean drawInsideArc = (angle < 0);

        Path arcPath = this.arcPath;

        if (!drawInsideArc)
        {
            arcPath.rewind();
            arcPath.moveTo(oval.centerX(), oval.centerY());
            arcPath.arcTo(oval, startAngle, angle);
            arcPath.close();

            // Grows the oval by shadowRadius on every side so the gradient reaches past the
            // original edge.
            oval.inset(-shadowRadius, -shadowRadius);

            // Outward from the original edge the shadow fades from outer, the most opaque, through
            // mid to the transparent inner color.
            int[] colors = radialColors;
            colors[0] = 0;
            colors[1] = outerColor;
            colors[2] = midColor;
            colors[3] = innerColor;
        }
        else
        {
            // The oval keeps its size and the colors reverse, darkening from transparent at the
            // inner stop to outer at the edge.
            int[] colors = radialColors;
            colors[0] = 0;
            colors[1] = innerColor;
            colors[2] = midColor;
            colors[3] = outerColor;
        }

        float radius = oval.width() / 2;
        if (radius <= 0) return;

        float offsetAsRatio = shadowRadius/radius;
        // Example: a 200-wide oval with shadowRadius 20 grows to radius 120, giving stops about
        // 0.833 and 0.917, so outer falls on the original radius 100.
        float shadowInnerStop = 1 - offsetAsRatio;

        float[] stops = radialStops;
        stops[1] = shadowInnerStop;
        stops[2] = shadowInnerStop + ((1 - shadowInnerStop)/2);

        RadialGradient gradient = new RadialGradient(
                oval.centerX(), oval.centerY(), radius,
                radialColors, radialStops, Shader.TileMode.CLAMP);

        Paint paint = arcPaint;
        paint.setShader(gradient);

        canvas.save();
        canvas.concat(localToScreen);
        if (!drawInsideArc)
        {
            // The wedge is clipped out so the gradient fills only outside the arc; the clip is set
            // before scaling, as the wedge already follows the true oval.
            canvas.clipPath(arcPath, Region.Op.DIFFERENCE);
            canvas.drawPath(arcPath, clearPaint);
        }

        // Width is positive here because radius was checked above. The factor is 1 for a circle.
        // Scaling about the centre maps a circle of the oval's width onto the oval.
        canvas.scale(1, oval.height() / oval.width(), oval.centerX(), oval.centerY());
        RectF circle = new RectF(oval.left, oval.centerY() - radius, oval.right, oval.centerY() + radius);

        canvas.drawArc(circle, startAngle, angle, true, paint);
        canvas.restore();
    }

    public void drawRectShadow(Canvas canvas, Matrix localToScreen, RectF rect, int shadowRadius)
    {
        // With the offset below, the top moves up by shadowRadius and the bottom stays: top 100,
        // bottom 150, radius 20 gives top 80, bottom 150.
        rect.bottom += shadowRadius;
        rect.offset(0, -shadowRadius);

        int[] colors = linearColors;
        // The gradient runs downward, transparent at the top to outer at the bottom.
        colors[2] = outerColor;
        colors[1] = midColor;
        colors[0] = innerColor;

        LinearGradient gradient = new LinearGradient(
            rect.left, rect.top,
            rect.left, rect.bottom,
            colors, linearStops, Shader.TileMode.CLAMP);

        Paint paint = rectPaint;
        paint.setShader(gradient);

        canvas.save();
        canvas.concat(localToScreen);
        canvas.drawRect(rect, paint);
        canvas.restore();
    }

    public Paint getColorPaint()
    {
        return colorPaint;
    }

    public void setBaseColor(int baseColor)
    {
        float f = 0.267f;

        // The base color's RGB is kept with alpha 68 for outer, 20 for mid and 0 for inner.
        outerColor = ColorUtils.setAlphaComponent(baseColor, (int)(255 * f));
        f = 0.079f;
        midColor = ColorUtils.setAlphaComponent(baseColor, (int)(255 * f));
        innerColor = ColorUtils.setAlphaComponent(baseColor, 0);
        colorPaint.setColor(outerColor);
    }

}
