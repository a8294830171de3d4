/*
 * Draws a circular gauge as an Android View: ticks over a 270° arc, numeric tick labels, a text
 * label, an optional unit, a needle and a centre dot. onMeasure fixes the view to a square and
 * scales text sizes and tick length from the width. onDraw maps the value onto an angle, then
 * calls drawTicks (which also draws the value and unit labels), then the needle, then the dot.
 * configure sets range, label, tick count and unit, and setValue stores the reading and requests a
 * redraw. The helpers share scratch rects and one needle path, each filled right before use within
 * a single draw.
 */
package com.dravavik.commons.speedometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.theme.AppTheme;

import java.util.ArrayList;
import java.util.List;

/**
 * Angles are degrees clockwise from the +x axis because canvas y grows downward, so 135° is
 * lower-left, 270° is straight up and 405° (45°) is lower-right, leaving the gap at the bottom.
 */
public class Speedometer extends View {

    /**
     * Pixels per dp from the display metrics, so every n * density below is a size of n dp.
     */
    protected float density;
    final RectF arcBounds = new RectF();
    /**
     * Shared by drawValueLabel and drawUnitLabel; each sets it fully before reading it.
     */
    final RectF labelBounds = new RectF();
    private Paint accentPaint;
    private Paint centerFillPaint;
    private Paint highlightPaint;
    private Paint majorTickPaint;
    private Paint minorTickPaint;
    private Paint needlePaint;
    private Paint outlinePaint;
    private Paint tickLabelPaint;
    private Paint unitTextPaint;
    private Paint valueTextPaint;
    private Rect textBounds;
    /**
     * Raw reading, not clamped here or in onDraw; 120 on a 0..100 range gives an angle of 459°,
     * past the arc's end.
     */
    private Double value;
    /**
     * Rebuilt at the start of every drawTicks with one string per major tick, read back by index
     * when labels are drawn.
     */
    private List tickLabels;
    /**
     * When null, no unit text is drawn and tick labels are not truncated.
     */
    private String unit;
    protected int viewHeight;
    protected int viewWidth;
    public boolean fitToSquare;
    /**
     * The radius is viewWidth / radiusDivisor, so 2.5 gives a radius of 40% of the width.
     */
    public float radiusDivisor;
    float centerRadius;
    private int innerRingWidth;
    /**
     * Length of minor ticks and inset of the tick-label arc; stays 0 until onMeasure sets it to
     * width / 20.
     */
    private float tickLength;
    Double startAngle;
    Double sweepAngle;
    Double endAngle;
    /**
     * Used both as the number of major ticks and the number of marks per major segment, so
     * tickCount² marks are drawn (100 by default).
     */
    int tickCount;
    public boolean highlighted;
    public String label;
    Rect valueBounds;
    Path needlePath;
    public Double minValue;
    public Double maxValue;
    public boolean showValue;

    /**
     * Builds the label strings, strokes every mark with the paint its position calls for, writes
     * each label along a short arc inside the rim, and finally draws the value and unit labels.
     */
    private void drawTicks(Canvas canvas, float radius, float offsetX, float offsetY, Double angleFill) {

        tickLabels.clear();
        Double range = maxValue + (minValue * -1);
        // The step is truncated to an int: 0..100 with 10 ticks gives 10 and labels 0, 10 … 90,
        // while 0..25 gives step 2 and labels 0 … 18.
        Integer step = (int) (range / tickCount);
        Integer value = minValue.intValue();
        for (int i = 0; i < tickCount; i++) {
            String string = value.toString();
            //limit character count for units
            if (unit != null) {
                // Keeps the first three characters, so "1000" becomes "100".
                if (string.length() > 3) {
                    string = string.substring(0, 3);
                }
            }
            tickLabels.add(string);
            value = value + step;
        }

        //draw markings
        Paint tickPaint;
        // With the default 270° sweep and 10 ticks, majors are 27° apart and subAngleStep splits
        // each into 2.7° marks.
        Double angleStep = sweepAngle / tickCount;
        Float angle = null; Double angleLast = null;
        for (int a = 0; a < tickCount; a++) {
            angle = Double.valueOf(startAngle + (a * angleStep)).floatValue();
            angle = normalizeAngle(angle);
            Double subAngleStep = angleStep / tickCount;
            for (int i = 0; i < tickCount; i++) {
                float tickLength = this.tickLength;
                // The first mark of each segment is the major one, fixed at 4dp long with the 2dp
                // stroke; the others use the field length.
                if (i == 0) {
                    tickPaint = majorTickPaint;
                    tickLength = 4 * density;
                } else {
                    tickPaint = minorTickPaint;
                }
                Double tickAngle = (startAngle + (a * angleStep)) + (i * subAngleStep);
                // Only the mark where angleLast < angleFill ≤ tickAngle is highlighted, i.e. the
                // first mark at or past the needle; with angleFill 270° that is the mark 50 steps
                // of 2.7° from 135°. The very first mark never qualifies since angleLast is still
                // null.
                if (angleLast != null) {
                    if (angleFill <= tickAngle && angleFill > angleLast) {
                        tickPaint = highlightPaint;
                    }
                }
                // angleLast carries over the major-segment boundary, so the window check is
                // continuous along the whole arc.
                angleLast = tickAngle;
                tickAngle = tickAngle * Math.PI / 180;
                // Each mark runs radially from radius - tickLength out to the rim.
                canvas.drawLine((float) (offsetX + ((radius - tickLength) * Math.cos((tickAngle.floatValue())))), (float) (offsetY + ((radius - tickLength) * Math.sin((tickAngle.floatValue())))), (float) (offsetX + ((radius) * Math.cos((tickAngle.floatValue())))), (float) (offsetY + ((radius) * Math.sin((tickAngle.floatValue())))), tickPaint);
            }
        }

        // draw tick labels
        Paint p = tickLabelPaint;
        // The height of "1" serves as the line height for the inward offset below.
        p.getTextBounds("1", 0, 1, textBounds);
        int textOffset = textBounds.height() / 2;
        float length = (radius - tickLength);
        arcBounds.set(offsetX - length, offsetY - length, offsetX + length, offsetY + length);
        for (int a = 0; a < tickCount; a++) {
            angle = Double.valueOf(startAngle + (a * angleStep)).floatValue();
            angle = normalizeAngle(angle);

            // Each label gets a 40° arc centred on its major tick; addArc sweeps clockwise from
            // angleBefore.
            Float angleBefore = normalizeAngle(angle - 20f);
            Float angleAfter = normalizeAngle(angle + 20f);

            Path rectPath = new Path();
            rectPath.addArc(arcBounds,angleBefore,40);

            Float fromRad = Double.valueOf(angleBefore * Math.PI / 180).floatValue();
            Float toRad = Double.valueOf(angleAfter * Math.PI / 180).floatValue();

            float xFrom = (float)(offsetX + length * Math.cos(toRad));
            float yFrom = (float)(offsetY + length * Math.sin(toRad));
            float xTo = (float)(offsetX + length * Math.cos(fromRad));
            float yTo = (float)(offsetY + length * Math.sin(fromRad));

            // The chord across that 40° arc (about 0.684 × length) approximates its arc length
            // (about 0.698 × length) for centring the text.
            double p2side = Math.sqrt(Math.pow(xFrom - xTo, 2) + Math.pow(yFrom - yTo, 2));

            String str = (String) tickLabels.get((int) a);
            Float widthStr = tickLabelPaint.measureText(str);

            // hOffset centres the text on the tick angle; the positive vOffset places it below the
            // clockwise path, which is toward the centre.
            canvas.drawTextOnPath(str, rectPath,
                    (float) ((p2side / 2) - (widthStr / 2)),
                    (textBounds.height() + (2 * density)), tickLabelPaint);
        }

        //draw value Text on circle
        drawValueLabel(canvas, radius, offsetX, offsetY);
        //draw unit Text on circle
        if (unit != null) {
            drawUnitLabel(canvas, radius, offsetX, offsetY);
        }
    }

    /**
     * Centres the label text between the gauge's two lower end points, just below the chord
     * joining them.
     */
    private void drawValueLabel(Canvas canvas, float radius, float offsetX, float offsetY) {
        Double angleValue;
        // A fixed 270° offset is added, so with the default start of 135° the second point is
        // 405°, the lower-right end.
        angleValue = (((Double) startAngle).doubleValue() + 270);
        angleValue = angleValue * Math.PI / 180;

        Double angleStart = startAngle;
        angleStart = angleStart * Math.PI / 180;

        float x = (float) (offsetX + ((radius) * Math.cos((angleStart.floatValue()))));
        float y = (float) (offsetY + ((radius) * Math.sin((angleStart.floatValue()))));
        float x2 = (float) (offsetX + ((radius) * Math.cos((angleValue.floatValue()))));
        float y2 = (float) (offsetY + ((radius) * Math.sin((angleValue.floatValue()))));

        String str = label;
        // The value is cut to an int and prefixed, so 42.7 with label "km/h" shows "42 km/h".
        if (showValue) {
            String val = Integer.valueOf(value.intValue()).toString();
            str = val + " " + str;
        }

        valueTextPaint.getTextBounds(str, 0, str.length(), valueBounds);

        // Insets both sides by 30% of the chord width; the text is then centred inside that box.
        float margin = ((x2 - x) * 0.3f);
        float height = (valueBounds.height() + (4 * density)) / 1;

        labelBounds.set(x + margin, y, x2 - margin, y + height);

        // The baseline sits 2dp plus the tick-label paint's descent above the box bottom.
        float heightOffset = ((2 * density) + tickLabelPaint.descent());
        canvas.drawText(str,
                labelBounds.left + (labelBounds.width() / 2) - (valueBounds.width() / 2),
                labelBounds.bottom - heightOffset,
                valueTextPaint);
    }

    // Draws the needle as a thin quad from the center towards the rim
    private void drawNeedle(Canvas canvas, float radius, Float centerX, Float centerY, float value, Paint p, float divisor, float pointWidth) {

        // The tip stops at radius - radius / divisor; onDraw passes 3.5, so the needle reaches 5/7
        // of the radius.
        Float endX = Double.valueOf(centerX + ((radius - (radius / divisor)) * Math.cos(value))).floatValue();
        Float endY = Double.valueOf(centerY + ((radius - (radius / divisor)) * Math.sin(value))).floatValue();

        Double triangleSide = Math.sqrt(Math.pow(centerX - endX, 2) + Math.pow(centerY - endY, 2));

        // (endY - centerY, centerX - endX) / triangleSide is the unit perpendicular to the needle,
        // scaled by pointWidth to each side.
        Float startX1 = (float) (centerX + (pointWidth * (endY - centerY) / triangleSide));
        Float startY1 = (float) (centerY + (pointWidth * (centerX - endX) / triangleSide));
        Float startX2 = (float) (endX + (pointWidth * (endY - centerY) / triangleSide));
        Float startY2 = (float) (endY + (pointWidth * (centerX - endX) / triangleSide));

        // Pushes the tail corners back past the centre by 20% of the needle length.
        startX1 = startX1 - ((startX2 - startX1) * 0.2f);
        startY1 = startY1 - ((startY2 - startY1) * 0.2f);

        Float startX3 = (float) (centerX + ((pointWidth * -1) * (endY - centerY) / triangleSide));
        Float startY3 = (float) (centerY + ((pointWidth * -1) * (centerX - endX) / triangleSide));
        Float startX4 = (float) (endX + ((pointWidth * -1) * (endY - centerY) / triangleSide));
        Float startY4 = (float) (endY + ((pointWidth * -1) * (centerX - endX) / triangleSide));

        startX3 = startX3 - ((startX4 - startX3) * 0.2f);
        startY3 = startY3 - ((startY4 - startY3) * 0.2f);

        // The path is a shared field, so it is cleared before each rebuild.
        needlePath.reset();

        // Corners are joined 1, 2, 4, 3 so the quad's edges do not cross.
        needlePath.moveTo(startX1, startY1);
        needlePath.lineTo(startX2, startY2);
        needlePath.lineTo(startX4, startY4);
        needlePath.lineTo(startX3, startY3);
        needlePath.close();

        canvas.drawPath(needlePath, p);
    }

    private void drawUnitLabel(Canvas canvas, float radius, float offsetX, float offsetY) {
        Double angleValue;
        // Points at 210° and 330° lie in the upper half, so the unit text sits above the centre
        // across a chord of about 1.73 × radius.
        angleValue = 210d;
        angleValue = angleValue * Math.PI / 180;

        Double angleStart = 330d;
        angleStart = angleStart * Math.PI / 180;

        float x = (float) (offsetX + ((radius) * Math.cos((angleValue.floatValue()))));
        float y = (float) (offsetY + ((radius) * Math.sin((angleValue.floatValue()))));
        float x2 = (float) (offsetX + ((radius) * Math.cos((angleStart.floatValue()))));
        float y2 = (float) (offsetY + ((radius) * Math.sin((angleStart.floatValue()))));

        String str = unit;

        // valueBounds is shared with drawValueLabel, which has already drawn by the time this
        // runs.
        unitTextPaint.getTextBounds(str, 0, str.length(), valueBounds);

        float margin = ((x2 - x) * 0.3f);
        float height = (valueBounds.height() + (4 * density)) / 1;

        labelBounds.set(x + margin, y, x2 - margin, y + height);

        float heightOffset = ((2 * density) + tickLabelPaint.descent());
        canvas.drawText(str,
                labelBounds.left + (labelBounds.width() / 2) - (valueBounds.width() / 2),
                labelBounds.bottom - heightOffset,
                unitTextPaint);
    }



    private void initPaints(Context context) {
        // getAccentColor yields a colour resource id, resolved through getResources().getColor
        // below.
        int mOuterRimColor = AppTheme.getInstance(getContext()).getAccentColor();

        density = context.getResources().getDisplayMetrics().density;

        minorTickPaint = new Paint();
        minorTickPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getAccentColor()));
        minorTickPaint.setAntiAlias(true);
        minorTickPaint.setStrokeWidth(density);
        minorTickPaint.setStyle(Paint.Style.STROKE);

        majorTickPaint = new Paint();
        majorTickPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getAccentColor()));
        majorTickPaint.setAntiAlias(true);
        majorTickPaint.setStrokeWidth(2 * density);
        majorTickPaint.setStyle(Paint.Style.STROKE);

        highlightPaint = new Paint();
        highlightPaint.setColor(Color.WHITE);
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStrokeWidth(2 * density);
        highlightPaint.setStyle(Paint.Style.STROKE);

        outlinePaint = new Paint();
        // In the layout editor the colour is left at the Paint default.
        if (!isInEditMode()){
            outlinePaint.setColor(Color.WHITE);
        }
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStrokeWidth(1 * density);
        outlinePaint.setStyle(Paint.Style.STROKE);

        needlePaint = new Paint();
        if (!isInEditMode()) {
            needlePaint.setColor(getResources().getColor(mOuterRimColor));
        }
        needlePaint.setAntiAlias(true);
        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setDither(true);
        needlePaint.setStrokeJoin(Paint.Join.ROUND);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
        needlePaint.setPathEffect(new CornerPathEffect(5*density));
        needlePaint.setStrokeWidth(1 * density);

        centerFillPaint = new Paint();
        centerFillPaint.setAntiAlias(true);
        centerFillPaint.setStyle(Paint.Style.FILL);
        if (!isInEditMode()) {
            centerFillPaint.setColor(Color.WHITE);
        }

        accentPaint = new Paint();
        accentPaint.setAntiAlias(true);
        accentPaint.setStyle(Paint.Style.FILL);
        accentPaint.setColor(Color.RED);

        // The centre dot drawn over the needle's pivot is 2dp in radius.
        centerRadius = density * 2;

        tickLabelPaint = new Paint();
        tickLabelPaint.setAntiAlias(true);
        if (!isInEditMode()) {
            tickLabelPaint.setColor(getResources().getColor(mOuterRimColor));
        }
        tickLabelPaint.setFakeBoldText(true);
        // These text sizes apply only until onMeasure sees a non-zero width and replaces them.
        tickLabelPaint.setTextSize(16 * density);

        valueTextPaint = new Paint();
        valueTextPaint.setTextSize(16 * density);
        valueTextPaint.setAntiAlias(true);
        if (!isInEditMode()) {
            valueTextPaint.setColor(getResources().getColor(mOuterRimColor));
        }

        unitTextPaint = new Paint();
        unitTextPaint.setTextSize(20 * density);
        unitTextPaint.setAntiAlias(true);
        unitTextPaint.setFakeBoldText(true);
        if (!isInEditMode()) {
            unitTextPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getSurfaceBorderColor()));
        }
    }

    /**
     * Maps inputs in (-360, 720] into (0, 360]: 495 → 135, -10 → 350, 405 → 45, and 0 → 360.
     */
    private Float normalizeAngle(Float angle) {
        angle = angle < 360f ? angle + 360f : angle;
        angle = ((Float) angle) > 360f ? ((Float) angle - 360f) : angle;
        return angle;
    }

    /**
     * invalidate schedules onDraw, which recomputes the needle angle from the stored value.
     */
    public void setValue(float value){
        this.value = Float.valueOf(value).doubleValue();
        invalidate();
    }

    /**
     * Does not invalidate; the new range and labels appear at the next draw.
     */
    public void configure(String label, Double minValue, Double maxValue, int tickCount, String unit){
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.tickCount = tickCount;
        this.unit = unit;
    }

    public Speedometer(Context c, AttributeSet a) {
        super(c, a);
        value = 0.0;
        showValue = true;
        textBounds = new Rect();
        fitToSquare = false;
        startAngle = 135.0;
        sweepAngle = 270.0;
        // 135 + 270 - 360 = 45°, the lower-right end of the arc.
        endAngle = startAngle + sweepAngle - 360;
        radiusDivisor = 2.5f;
        tickLabels = new ArrayList();
        tickCount = 10;
        highlighted = false;
        valueBounds = new Rect();
        needlePath = new Path();
        label = "";
        minValue = 0.0;
        maxValue = 100.0;
        initPaints(c);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both sizes stay 0 until onMeasure runs, so nothing is drawn before the first measure.
        if (viewWidth != 0 && this.viewHeight != 0) {
            // For a width of 300 the radius is 120 and the centre is (150, 150); the halves use
            // integer division.
            float radius = this.viewWidth / this.radiusDivisor;
            float offsetX = this.viewWidth / 2;
            float offsetY = this.viewHeight / 2;
            Double endα = maxValue;
            Double startα0 = value;
            // Shifts range and value so the minimum sits at 0 on the arc.
            if (minValue != 0) {
                endα = endα + (minValue * -1);
                startα0 = startα0 + (minValue * -1);
            }

            Double α = 0.0;

            // A value at the minimum maps straight to 0°, which also avoids 0 / 0 when max equals
            // min.
            if (startα0 != 0.0) {
               // Maps the shifted value onto the sweep. With min -20, max 80 and value 30, endα is
               // 100, startα0 is 50 and α is 135°, so angleFill is 270°, straight up. When min is
               // 0, the value is divided by max alone.
               α = (startα0 / endα) * sweepAngle;
            }

            Double angleFill = startAngle + α;

            // Drawing order sets layering: ticks and text first, the needle over them, the centre
            // dot on top.
            drawTicks(canvas, radius, offsetX, offsetY, angleFill);

            Double circAng = angleFill * Math.PI / 180;

            drawNeedle(canvas, radius, offsetX, offsetY, circAng.floatValue(), needlePaint, 3.5f, 1 * density);

            canvas.drawCircle(offsetX, offsetY, this.centerRadius, this.centerFillPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure modes are ignored; only the offered sizes are read.
        this.viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        this.viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (this.fitToSquare) {
            this.viewWidth = Math.min(this.viewWidth, this.viewHeight);
        }
        // Height always follows width, so the view is measured square even when fitToSquare is
        // false.
        this.viewHeight = this.viewWidth;
        if (this.viewWidth != 0) {
            // Integer division: a width of 300 gives 20px tick and unit text, 15px value text and
            // 15px tick length.
            tickLabelPaint.setTextSize(this.viewWidth / 15);
            valueTextPaint.setTextSize(this.viewWidth / 20);
            unitTextPaint.setTextSize(this.viewWidth / 15);
            tickLength = this.viewWidth / 20;
            innerRingWidth = this.viewWidth / 50;
        }
        setMeasuredDimension(viewWidth , viewHeight);
    }
}
