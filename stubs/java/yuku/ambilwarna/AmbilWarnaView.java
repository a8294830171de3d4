// Replacement for the colour-picker library yuku.ambilwarna, which no package registry serves:
// a small colour picker view written for this project with the members its callers use.
package yuku.ambilwarna;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a colour by touch: a saturation/brightness square for the current hue, a hue strip to its
 * right and a preview bar of the chosen colour below. getColor() is null until a colour has been
 * set or picked.
 */
public class AmbilWarnaView extends View {

    private final float[] hsv = new float[]{0f, 1f, 1f};
    private Integer color;

    private final Paint squarePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF squareRect = new RectF();
    private final RectF hueRect = new RectF();
    private final RectF previewRect = new RectF();
    private final float density;
    /** Which part the current touch started in: 0 none, 1 the square, 2 the hue strip. */
    private int dragTarget = 0;

    public AmbilWarnaView(Context context) {
        this(context, null);
    }

    public AmbilWarnaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2 * density);
        markerPaint.setColor(Color.WHITE);
    }

    /**
     * The picked colour (opaque), or null while none has been set or picked.
     */
    public Integer getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
        Color.colorToHSV(this.color, hsv);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = (int) (280 * density);
        }
        int wanted = (int) (width * 0.75f + 40 * density);
        int height = resolveSize(wanted, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float gap = 8 * density;
        float hueWidth = 28 * density;
        float previewHeight = 24 * density;
        squareRect.set(0, 0, Math.max(1, w - hueWidth - gap), Math.max(1, h - previewHeight - gap));
        hueRect.set(squareRect.right + gap, 0, w, squareRect.bottom);
        previewRect.set(0, squareRect.bottom + gap, w, h);
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{360f * i / 6f, 1f, 1f});
        }
        huePaint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int hueColor = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
        Shader saturation = new LinearGradient(squareRect.left, 0, squareRect.right, 0, Color.WHITE, hueColor, Shader.TileMode.CLAMP);
        Shader value = new LinearGradient(0, squareRect.top, 0, squareRect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        squarePaint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(squareRect, squarePaint);
        canvas.drawRect(hueRect, huePaint);

        float x = squareRect.left + hsv[1] * squareRect.width();
        float y = squareRect.top + (1f - hsv[2]) * squareRect.height();
        canvas.drawCircle(x, y, 6 * density, markerPaint);
        float hueY = hueRect.top + hsv[0] / 360f * hueRect.height();
        canvas.drawRect(hueRect.left, hueY - 2 * density, hueRect.right, hueY + 2 * density, markerPaint);

        previewPaint.setColor(color != null ? color : Color.HSVToColor(hsv));
        canvas.drawRect(previewRect, previewPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dragTarget = squareRect.contains(x, y) ? 1 : hueRect.contains(x, y) ? 2 : 0;
            if (dragTarget != 0 && getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        if (dragTarget == 0) {
            return super.onTouchEvent(event);
        }
        if (dragTarget == 1) {
            hsv[1] = clamp((x - squareRect.left) / squareRect.width());
            hsv[2] = 1f - clamp((y - squareRect.top) / squareRect.height());
        } else {
            hsv[0] = Math.min(359.9f, clamp((y - hueRect.top) / hueRect.height()) * 360f);
        }
        color = Color.HSVToColor(hsv);
        invalidate();
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            dragTarget = 0;
        }
        return true;
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
