package app.imaging;

/**
 * What one Table.draw call left on its page: the y just below the last row drawn.
 */
public class TableResult {

    private final float bottom;

    TableResult(float bottom) {
        this.bottom = bottom;
    }

    public float getBottom() {
        return bottom;
    }
}
